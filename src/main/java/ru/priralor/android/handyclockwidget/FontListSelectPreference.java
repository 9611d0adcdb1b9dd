/*
 * A font picker preference that lists a Default entry followed by every file in the app's "fonts"
 * asset folder, and appends a preview image of the current time to the preference row. The preview
 * is drawn through TimeView in white, with the typeface looked up by this preference's key, and is
 * redrawn after the dialog closes with a positive result.
 */
package ru.priralor.android.handyclockwidget;

import android.content.Context;
import android.graphics.Color;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;

public class FontListSelectPreference extends ListPreference {

    final String FontsDir = "fonts";
    public static final String DefaultFontFamily = "Default";
    public FontListSelectPreference( Context context,
            AttributeSet attrs ) {
        super( context, attrs );
        try {
                String[] list = new String[0];
                try {
                        // An IOException leaves the list empty, so only the Default entry is
                        // offered.
                        list = getContext().getAssets().list(FontsDir);
                } catch (IOException e) {}
                // The extra slot holds the Default entry at index 0.
                CharSequence[] entries = new CharSequence[ list.length + 1 ];
                CharSequence[] entryValues = new CharSequence[ list.length + 1 ];
                int i = 0;
                entries[ i ] = getContext().getString( R.string.defaultFontFamily );
                entryValues[ i++ ] = DefaultFontFamily;
                for ( String font: list ) {
                        // The value is the asset path and the label is the file name without
                        // ".ttf": "Clock.ttf" gives the value "fonts/Clock.ttf" and the label
                        // "Clock".
                        entryValues[ i ] = FontsDir + '/' + font;
                        entries[i++] = font.replace(".ttf", "");
                }
                setEntries( entries );
                setEntryValues( entryValues );
        } catch ( Exception e ) {
                DebugApp.AddErrorToLog( null, e );              
        }
    }


    private ImageView mImage = null;
    @Override
        protected View onCreateView(ViewGroup parent) {
            ViewGroup result = (ViewGroup) super.onCreateView(parent);
            try {
                mImage = new ImageView(getContext());
                UpdateImage();
                result.addView(mImage);
            } catch ( Exception e ) {
                    DebugApp.AddErrorToLog( null, e );              
            }
            return result;
        }    

    private void UpdateImage() {
            try {
                if ( mImage != null )
                        mImage.setImageBitmap( TimeView.TextToImg(  TimeView.TimeToString( DateTime.Now() ), 40, TimeView.GetTypeFace( getKey() ), Color.WHITE, TimeView.IsTimeBold(), false, 1.2, false ) );
            } catch ( Exception e ) {
                    DebugApp.AddErrorToLog( null, e );              
            }
    }
        
        @Override
        protected void onDialogClosed(boolean positiveResult) {
            // ListPreference saves a positive choice inside super, so the preview is redrawn only
            // after the new value is stored.
            super.onDialogClosed(positiveResult);
            if ( positiveResult )
                UpdateImage();
        }                
}
