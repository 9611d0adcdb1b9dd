/*
 * Shows a fixed piece of text, taken from the summary attribute, as a padded small-text row in a
 * preference screen.
 */
package ru.priralor.android.handyclockwidget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class LabelPreference extends Preference
{
	public LabelPreference( Context context, AttributeSet attrs ) 
	{ 
		super( context, attrs ); 
		String s =  attrs.getAttributeValue( "http://schemas.android.com/apk/res/android", "summary" );
		// a summary given as a resource reference comes as "@<resource id>"
		if( s.contains( "@" ) ) {
			// Drops the leading "@", e.g. "@123" becomes id 123; a summary without "@" leaves Text
			// empty, and a missing summary makes s null.
			s = s.substring( 1 );
			int aID = Integer.parseInt( s );
			Text = context.getString( aID );
		}
	}
	/**
	 * Field initializers run right after super(), before the rest of the constructor body, so this
	 * "" does not overwrite the text set above.
	 */
	String Text = "";
	
	@Override
	protected View onCreateView(ViewGroup parent) 
	{
		LinearLayout aLayout = new LinearLayout( getContext() );	
		aLayout.setPadding( 10, 10, 10, 10 );
		Event.AddSmallText( aLayout, null, 3, null, Text );
		return aLayout;
	}

}
