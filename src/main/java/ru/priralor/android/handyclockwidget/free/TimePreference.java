/*
 * Preference that stores a time of day as a long date-time on a fixed reference day. It edits the
 * time in a 24-hour TimePicker dialog and shows the stored value as text in the preference row.
 * The static Get reads a value stored this way and applies its hour and minute to a given date.
 */
package ru.priralor.android.handyclockwidget.free;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePreference extends DialogPreference {
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    TextView mviewTime = null;
	TimePicker mviewPicker = null;
	long mDefaultValue;
	
	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The XML android:defaultValue is taken as an hour (1 when absent) on minute 0, then
		// replaced by the persisted value if one exists.
		mDefaultValue = GetDateTime( attrs.getAttributeIntValue(ANDROID_NS, "defaultValue", 1), 0);
		mDefaultValue = getPersistedLong( mDefaultValue );

	}
	static long GetDateTime(int Hour, int Min) { 
		return DateTime.ToLong( DateTime.GetCalendar( 1971, 1, 1, Hour, Min, 0) ); 
	}
	/**
	 * Saves the picker's time only when the dialog was confirmed, then refreshes the row text if
	 * the row view exists.
	 */
	@Override protected void onDialogClosed(boolean positiveResult) { 
		if (positiveResult) {
			persistLong( GetCurrentTime() );
			if ( mviewTime != null )
				mviewTime.setText( DateTime.TimeToStringMin( getPersistedLong(mDefaultValue)) );

		}
	}
	@Override
	protected View onCreateView( ViewGroup parent) {
		ViewGroup root = (ViewGroup) super.onCreateView(parent);
		mviewTime = new TextView( getContext() );
		mviewTime.setText( DateTime.TimeToStringMin( getPersistedLong(mDefaultValue) ) );
		root.addView(mviewTime);
		return root;
	}
	@Override protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		mviewPicker = new TimePicker(getContext());
		mviewPicker.setIs24HourView(true);
		layout.addView(mviewPicker);

		// The picker starts at the stored time, or the default; a null calendar leaves the
		// picker's own initial time.
		Calendar time = DateTime.ToCalendar( getPersistedLong(mDefaultValue) );
		if ( time != null ) {
			mviewPicker.setCurrentHour( time.get( Calendar.HOUR_OF_DAY ) );
			mviewPicker.setCurrentMinute( time.get( Calendar.MINUTE ) );
		}

		return layout; 
	}

	/**
	 * Needs the dialog view, since mviewPicker is created in onCreateDialogView.
	 */
	long GetCurrentTime() {
		return GetDateTime( mviewPicker.getCurrentHour(), mviewPicker.getCurrentMinute() );
	}
	/**
	 * An unreadable stored value falls back to DefaultHour:00. The result is the start of Date's
	 * day plus the stored hour and minute; e.g. with DefaultHour 20 and nothing stored it gives
	 * that day at 20:00.
	 */
	static public Calendar Get(String key, Calendar Date, int DefaultHour) {
		Calendar Time = DateTime.ToCalendar(GetDateTime(DefaultHour, 0));
		try {
			Time = DateTime.ToCalendar( Global.Prefs_2.getLong(key, DateTime.ToLong( Time ) ) );
			if ( Time ==  null )
				Time = DateTime.ToCalendar( GetDateTime(DefaultHour, 0) );
		} catch(Exception e){}


		Calendar result = DateTime.GetDate( Date );
		result.add( Calendar.HOUR_OF_DAY,  Time.get(Calendar.HOUR_OF_DAY) );
		result.add( Calendar.MINUTE,  Time.get(Calendar.MINUTE) );
		return result;
	}
}
