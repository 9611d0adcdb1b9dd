package ru.priralor.android.handyclockwidget.free;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference whose summary is the chosen entry, or the XML summary while nothing is chosen.
 */
public class AutoSummaryListPreference extends ListPreference {

	public AutoSummaryListPreference( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}

	@Override
	public CharSequence getSummary() {
		final CharSequence entry = getEntry();
		return entry != null ? entry : super.getSummary();
	}
}
