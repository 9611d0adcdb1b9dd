/*
 * A list preference for choosing one of five border drawables, with a preview image added beside
 * the standard row. A static list, built lazily, maps each stored string value "0" to "4" to a
 * drawable ID. The constructor fills the dialog choices from that list. The preview and the static
 * GetCurrentID both read the stored value from Global.Prefs_2 and look up the matching drawable.
 * CreateImageList must run before GetCurrentID, which reads the list's first element without a
 * null check.
 */
package ru.priralor.android.handyclockwidget.free;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

public class ImageBorderListSelectPreference extends ListPreference {
	class Image
	{
		int ID;
		String Caption;
		String Value;
		Image( String theValue, int theID )
		{
			ID = theID;
			Caption = theValue;
			Value = theValue;
		}
	};
	/**
	 * Used by CreateImageList as the enclosing instance that the non-static inner Image class
	 * needs.
	 */
	public ImageBorderListSelectPreference()
	{
		super( Global.Context );
	}
	public ImageBorderListSelectPreference(Context theContext, AttributeSet attrs) {
		super(theContext, attrs);
        try {
			CreateImageList();
			CharSequence[] entries = new CharSequence[ImageList.size()];
			CharSequence[] entryValues = new CharSequence[ImageList.size()];
			for ( Image aImage: ImageList ) {
					// indexOf gives each image its own slot because the captions are distinct.
					// Caption and Value hold the same string, so both arrays end up with identical
					// text.
					entryValues[ImageList.indexOf(aImage)] = aImage.Caption;
					entries[ImageList.indexOf(aImage)] = aImage.Value;
			}
			setDefaultValue( cDefaultValue );
			setEntries( entries );
			setEntryValues( entryValues );
        	
		} catch (Exception e) {
			DebugApp.AddErrorToLog(null, e);
		}
	}
	static void CreateImageList()
	{
		// The list is built once and shared by every instance; later calls reuse it.
		if ( ImageList == null ) {
			ImageBorderListSelectPreference aStub = new ImageBorderListSelectPreference();
			ImageList = new ArrayList<>();
			ImageList.add ( aStub.new Image ( "0", R.drawable.image_border_0 ) );
			ImageList.add ( aStub.new Image ( "1", R.drawable.image_border_1 ) );
			ImageList.add ( aStub.new Image ( "2", R.drawable.image_border_2 ) );
			ImageList.add ( aStub.new Image ( "3", R.drawable.image_border_3 ) );
			ImageList.add ( aStub.new Image ( "4", R.drawable.image_border_4 ) );
		}
	}

	private ImageView mImage = null;
	@Override
	protected View onCreateView(ViewGroup parent) {
		ViewGroup aView = (ViewGroup) super.onCreateView(parent);

        try {
            mImage = new ImageView( getContext() );

            UpdateImage();

            aView.addView( mImage );
		} catch (Exception e) {
			DebugApp.AddErrorToLog(null, e);
		}
		return aView;
	}

	private void UpdateImage() {
		try {
			if ( mImage != null) {
			    int aImageID = GetImageID();
			    // A result of -1 means the stored value matched no image, so the preview keeps
			    // whatever it showed before.
			    if ( aImageID != -1 )
                    mImage.setImageResource( aImageID );
            }
		} catch (Exception e) {
			DebugApp.AddErrorToLog(null, e);
		}
	}

	private int GetImageID() {
        // Reads this preference's own key, whereas GetCurrentID always reads the fixed cKey.
        String aValue = Global.Prefs_2.getString( getKey(), cDefaultValue );
        for ( Image aImage: ImageList ) {
            if ( aImage.Value.equals( aValue )) {
                try {
                    return aImage.ID;
                } catch (Exception e) {
                    return -1;
                }
            }
        }
        return -1;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// The preview is refreshed only when the user confirmed a choice.
		if ( positiveResult )
    		UpdateImage();
	}

	static private ArrayList<Image> ImageList = null;
	
	static private final String cKey = "imageBorder";
	static private final String cDefaultValue = "0";

	static int GetCurrentID()
	{
		// Starts with the first image, so an unmatched stored value such as "7" yields
		// image_border_0.
		int aResult = ImageList.get( 0 ).ID;
        String aValue = Global.Prefs_2.getString( cKey, cDefaultValue );
        for ( Image aImage: ImageList ) {
            if ( aImage.Value.equals( aValue )) {
                aResult = aImage.ID;
                break;
            }
        }
        return aResult;
	}
}
