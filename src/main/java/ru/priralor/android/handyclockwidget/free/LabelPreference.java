/*
 * A preference row that shows only text, taken from its android:summary attribute when that is a
 * resource reference, inside a layout padded by 10 pixels.
 */
package ru.priralor.android.handyclockwidget.free;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class LabelPreference extends Preference {
	private String Text = "";
	
	public LabelPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		String aSummary = attrs.getAttributeValue(AppSelectPreference.ANDROID_NS, "summary");
		
		// the summary is only shown when given as a resource reference ("@<id>")
		if ( aSummary.contains( "@" ) ) {
			// Drops the leading character, so "@123" parses to resource ID 123, which is then
			// resolved to its string.
			int aResID = Integer.parseInt(aSummary.substring( 1 ));
			Text = context.getString( aResID );
		}
	}  
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		LinearLayout aLayout = new LinearLayout ( getContext() );
		aLayout.setPadding( 10, 10, 10, 10 );
		Event.AddSmallText ( aLayout , null, Gravity.LEFT, null, Text  );
		return aLayout;
	}
}
