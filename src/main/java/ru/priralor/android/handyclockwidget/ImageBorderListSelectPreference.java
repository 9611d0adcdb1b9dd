/*
 * Offers a choice of five image border drawables as a list preference and shows the chosen one as
 * an image beside the preference. The static ImageList is built once by CreateImageList and shared
 * by every instance, the constructor's entries and GetCurrentID. Each entry's caption and value
 * are the same digit string, "0" to "4", which is what the preference stores.
 */
package ru.priralor.android.handyclockwidget;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

public class ImageBorderListSelectPreference extends ListPreference
{
	private static final String cDefaultValue = "0";
	private static final String cKey = "imageBorder";
	/**
	 * Null until CreateImageList runs; GetImageID and GetCurrentID need it filled.
	 */
	private static ArrayList<Image> ImageList = null;
	
	class Image {
		int ID;
		String Caption;
		String Value;
		Image( String aCaption, int aID ) {
			ID = aID;
			Caption = aCaption;
			Value = Caption;
		}
	}
	
	private ImageView mImage = null;

	/**
	 * Used only to supply an outer instance for Image objects; it needs Global.Context already
	 * set.
	 */
	public ImageBorderListSelectPreference()
	{
		super( Global.Context );
	}
	public ImageBorderListSelectPreference( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		try {
			CreateImageList();
			CharSequence[] aCaptionList = new CharSequence[ImageList.size()];
			CharSequence[] aValueList = new CharSequence[ImageList.size()];
			for( Image aImage : ImageList ) {
				aValueList[ ImageList.indexOf( aImage ) ] = aImage.Caption;
				aCaptionList[ ImageList.indexOf( aImage ) ] = aImage.Value;
			}
			setDefaultValue( cDefaultValue );
			setEntries ( aCaptionList );
			setEntryValues ( aValueList );
		} catch( Exception e ) {
	    	DebugApp.AddErrorToLog( null, e );
	    }
	}
	
	static void CreateImageList() {
		if( ImageList == null ) {
			// Image is an inner class, so a throwaway preference serves as its enclosing instance.
			ImageBorderListSelectPreference aItem = new ImageBorderListSelectPreference();
			ImageList = new ArrayList<Image>();
			ImageList.add( aItem.new Image( "0", R.drawable.image_border_0 ) );
			ImageList.add( aItem.new Image( "1", R.drawable.image_border_1 ) );
			ImageList.add( aItem.new Image( "2", R.drawable.image_border_2 ) );
			ImageList.add( aItem.new Image( "3", R.drawable.image_border_3 ) );
			ImageList.add( aItem.new Image( "4", R.drawable.image_border_4 ) );
		}
	}
	@Override
	protected View onCreateView(ViewGroup parent) 
	{
		ViewGroup aLayout = (ViewGroup) super.onCreateView( parent );        
		try {
				mImage = new ImageView( getContext() );
		        UpdateImage();
		        aLayout.addView( mImage );
		} catch( Exception e ) {
	    	DebugApp.AddErrorToLog( null, e );
	    }
        return aLayout;
	}
	
	private void UpdateImage() {
		try {
			if( mImage != null ) {
				int aID = GetImageID();
				// -1 means the stored value matched no entry, and the view then keeps whatever
				// image it had.
				if( aID != -1 )
					mImage.setImageResource( aID );
			}
		} catch( Exception e ) {
	    	DebugApp.AddErrorToLog( null, e );
	    }
	}

	private int GetImageID() {
		int aResult = -1;
		String aValue = Global.Prefs_2.getString( getKey(), cDefaultValue );
		for( Image aItem: ImageList ) 
			if( aItem.Value.equals( aValue ) ) {
				try {
					aResult = aItem.ID;
				} catch( Exception ex ) {
				}
				break;
			}
		return aResult;
	}

	@Override
	protected void onDialogClosed( boolean positiveResult )
	{
		super.onDialogClosed( positiveResult );
		// Only a confirmed choice changes the stored value, so only then is the image redrawn.
		if( positiveResult )
			UpdateImage();
		
	}
	
	static int GetCurrentID() {
		// Falls back to the first border when the stored value matches no entry; the lookup uses
		// cKey directly rather than getKey, so it works without an instance.
		int aResult = ImageList.get( 0 ).ID;
		String aValue = Global.Prefs_2.getString( cKey, cDefaultValue ); 
		for( Image aItem: ImageList ) 
			if( aItem.Value.equals( aValue ) ) {
				aResult = aItem.ID;
				break;
			}
		return aResult;
	}
}
