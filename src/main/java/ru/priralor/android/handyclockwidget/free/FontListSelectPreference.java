/*
 * Offers a font choice built from fonts bundled in the app's assets plus .ttf files in
 * Global.FontsDirName, with a Default entry first and an add-custom entry last. UpdateList
 * rebuilds the entries and resets the preference to Default when the stored value is not among the
 * font entries. onCreateView adds a preview of the current time drawn in the chosen typeface.
 * Picking the add-custom entry opens a file picker, and addCustom then copies the chosen file into
 * the fonts folder, selects it and refreshes the list and preview.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class FontListSelectPreference extends ListPreference {

	private ImageView mImage = null;
	public static final String ADD_CUSTOM = "AddCustom";
	public static final String DefaultFontFamily = "Default";
	static final String FontsDir = "fonts";
	static final String KEY = "fontFamily";
	
	public FontListSelectPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		UpdateList();
	}

	void UpdateList() {
		try {
			// If the asset listing fails, this stays empty and only the user's fonts are offered.
			String[] array = new String[ 0 ];
			try {
				array = getContext().getAssets().list( FontsDir );
			} catch ( IOException ex ) {
			}
			ArrayList<String> arrayList = new ArrayList<String>();
			Collections.addAll( arrayList, array );
			try {
				// listFiles returns null when the folder cannot be listed; the loop's exception is
				// then logged and the bundled fonts remain.
				File[] fileList = ( new File ( Global.FontsDirName ) ).listFiles( new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						return filename.endsWith( ".ttf" );
					}
				});

				for ( File file: fileList)
					arrayList.add( file.getName() );
			} catch ( Exception e ) {
				DebugApp.AddErrorToLog( null, e );
			}
		
			boolean valueFoundInList = false;
			String[] entries = new String[arrayList.size() + 2];
			String[] entryValues = new String[arrayList.size() + 2];
			entries[0] = getContext().getString( R.string.defaultFontFamily );
			entryValues[0] = DefaultFontFamily;
			int count = 1;
			for ( String i: arrayList ) {
				entryValues[ count ] = FontsDir + "/" + i;
				entries[ count ] = i.replace( ".ttf", "" );
				if ( entryValues[count].equals( Global.GetPrefString( getKey() ) ) )
					valueFoundInList = true;
				count++;
			}
			entryValues[ count ] = ADD_CUSTOM;
			entries[ count ] = getContext().getString( R.string.addFontFile );
			
            setEntries(entries);
            setEntryValues(entryValues);
            // Only font entries set the flag, so a stored Default value is written back as
            // Default, which leaves it unchanged.
            if ( !valueFoundInList )
            	Global.SetPrefAsync( getKey(), DefaultFontFamily );
        } catch (Exception e) {
        	DebugApp.AddErrorToLog( null, e );
        }
	}
	
    @Override
    protected View onCreateView(ViewGroup parent) {
        ViewGroup newView = (ViewGroup) super.onCreateView( parent );
        try {
	        mImage = new ImageView( getContext() );
	        UpdateImage(); 
        	newView.addView( mImage );
        } catch (Exception e) {
        	DebugApp.AddErrorToLog( null, e );
        }
        return newView;
    }
	
	private void UpdateImage() {
		try {
			if ( mImage != null ) {
				// Draws the current time at size 40 in white, using the typeface stored under this
				// preference's key.
				mImage.setImageBitmap( TimeView.TextToImg( TimeView.TimeToString( DateTime.Now() ), 40.0f, 
						 TimeView.GetTypeFace( this.getKey() ), Color.WHITE, TimeView.IsTimeBold(), false, 1.2f, false, true ) );
			}
		} catch ( Exception e ) {
			DebugApp.AddErrorToLog( null, e );
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if ( positiveResult ) {
			// The dialog has already stored ADD_CUSTOM as the value, so the picker opens straight
			// away.
			if ( Global.GetPrefString( getKey() ).equals( FontListSelectPreference.ADD_CUSTOM ) )
				MainPreferenceActivity.mAddCustomFileSelectDialog.startFilePickerIntent( MainPreferenceActivity.mActivity, null );
			UpdateImage();
		}
	}
	static public void addCustom(Activity activity, Event event, String fileUri, boolean isContentUri ) {
		String destFileName;
		// For a path URI ending in /MyFont.TTF, the last segment is MyFont.TTF, which lacks a
		// lowercase .ttf ending and becomes MyFont.TTF.ttf. Content URIs keep the provider's
		// display name, and the check below rejects any that do not end in .ttf in any case.
		if ( isContentUri ) {
			destFileName = FileSelectDialog.Companion.getFileName( Uri.parse( fileUri ) );
		} else {
			String[] fPathArray = TextUtils.split( Global.FontsDirName + "/" + Uri.parse(fileUri).getLastPathSegment(), "/" );
			destFileName = fPathArray[fPathArray.length - 1];
			if (!destFileName.endsWith(".ttf"))
				destFileName += ".ttf";
		}
		if ( !destFileName.toLowerCase().endsWith( ".ttf" ) )	{
			Toast.makeText( activity, R.string.wrongFontFileSelected, Toast.LENGTH_LONG ).show();
			return;			
		}
		String fileName = Global.FontsDirName + "/" + destFileName;
		boolean res = FileSelectDialog.Companion.copyFile( fileUri, fileName, isContentUri );
		if ( res ) {
			String prefValue = FontsDir + "/" + destFileName;
			Global.SetPrefAsync( KEY, prefValue );
			// This cast assumes the activity is a PreferenceActivity that holds this preference
			// under KEY.
			FontListSelectPreference preference = (FontListSelectPreference)( (PreferenceActivity)activity ).findPreference( KEY );
			preference.UpdateList();
			preference.UpdateImage();
			preference.setValue( prefValue );
		}
	}
}
