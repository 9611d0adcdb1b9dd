/*
 * Decides whether a calendar day is a day off. Per-date overrides, keyed by month and day so they
 * repeat every year, are loaded from preferences when a DayOffArray is built and are saved back
 * after each change. A static set of exact dates, filled through its add and clear methods,
 * replaces the weekend rule whenever it is non-empty. A context-menu checkbox shows the current
 * state and, when toggled, closes the host activity and stores the override.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

class DayOff implements Serializable {
	class DayOffItem implements Serializable {
		int Month = 1;
		int Day = 1;
		Boolean DayOff = false;
		DayOffItem( final int aMonth, final int aDay, final boolean aDayOff ) {
			Month = aMonth;
			Day = aDay;
			DayOff = aDayOff;
		}
		/**
		 * Parses the "month;day;dayOff;" form that toString writes; with fewer than three fields
		 * the defaults of 1, 1 and false stay, and a non-numeric month or day throws
		 * NumberFormatException.
		 */
		DayOffItem( final String aStr ) {
			final String[] t = TextUtils.split(aStr, ";");
			if ( t.length >= 3 ) {
				Month = Integer.parseInt( t[0] );
				Day = Integer.parseInt( t[1] );
				DayOff = Boolean.parseBoolean( t[2] );
			}
		}
		@Override
		public String toString() {
			StringBuilder result = new StringBuilder();
			result.append( String.valueOf( Month ) + ";" );
			result.append( String.valueOf( Day ) + ";" );
			result.append( DayOff.toString() + ";" );
			return result.toString();
		}
	}
	public class DayOffArray extends ArrayList<DayOffItem> {
		private static final long serialVersionUID = 2L;
		public DayOffArray() {
			final TextUtils.SimpleStringSplitter t = new TextUtils.SimpleStringSplitter('_');
			t.setString(Global.Prefs_2.getString(PrefsKey, ""));
			for ( String s : t )
				add( new DayOffItem(s) );
		}
		void SetDayOff( final Calendar day, final boolean dayOff ) {
			// Calendar.MONTH is zero-based, so adding 1 gives 1 to 12, which matches the stored
			// items; for example, March 8 is stored as 3 and 8.
			final int m = day.get(Calendar.MONTH) + 1;
			final int d = day.get(Calendar.DAY_OF_MONTH);
			boolean found = false;
			for ( DayOffItem item: this ) {
				if ( item.Month == m && item.Day == d ) {
					item.DayOff = dayOff;
					found = true;
					break;
				}
			}
			// The year is ignored, so one entry covers that date in every year, and updating the
			// first match avoids duplicate entries.
			if ( !found )
				add( new DayOffItem( m, d,	dayOff ) );
			// stored as "month;day;dayOff;" items separated by '_'
			final StringBuilder sl = new StringBuilder();
			for ( DayOffItem item: this )
				sl.append( item.toString() + "_" );
			// The whole list is rewritten each time, for example "3;8;true;_5;1;false;_".
			Global.SetPrefAsync( PrefsKey, sl.toString() );
			Global.EventList().NotifyToDraw( "SetDayOff", true, true );
		}
		boolean GetDayDayOff( final Calendar aDay ) {
			boolean result = false;
			if ( aDay != null ) {
				// A non-empty schedule set makes weekends outside it working days.
				if ( !mVocShiftSchedulteDateDayOff.isEmpty() )
					result = mVocShiftSchedulteDateDayOff.contains(DateTime.ToLong( aDay ) );
				else {
					final int week = aDay.get(Calendar.DAY_OF_WEEK);
					result = week == Calendar.SATURDAY || week == Calendar.SUNDAY;
				}
				final int m = aDay.get(Calendar.MONTH) + 1;
				final int d = aDay.get(Calendar.DAY_OF_MONTH);
				// This loop runs last, so a stored override beats both the schedule set and the
				// weekend rule.
				for ( DayOffItem item: this) {
					if ( item.Month == m && item.Day == d ) {
						result = item.DayOff;
						break;
					}
				}
			}
			return result;
		}
		void ClearVocShiftScheduleDateDayOff() {
			mVocShiftSchedulteDateDayOff.clear();
		}
		void AddDateToVocShiftScheduleDateDayOff( final long aDate ) {
			mVocShiftSchedulteDateDayOff.add( aDate );
		}
		public boolean GetDayDayOff(long aDate ) {
			return GetDayDayOff( DateTime.ToCalendar( aDate ) );
		}

	}
	private static final String PrefsKey = "dayOffList";
	/**
	 * This set is static, so it is shared by every DayOffArray, and it is not saved to
	 * preferences.
	 */
	private static final HashSet<Long> mVocShiftSchedulteDateDayOff = new HashSet<>();

	public static void CreateContextMenuView(LinearLayout aList, ContextMenu menu, Calendar aDate ) {
		CheckBox dayOff = Event.AddCheckBox( aList, null, R.string.dayOff );
		dayOff.setChecked( Global.EventList().DayOffArray.GetDayDayOff( aDate ) );
		class DayOffCheckedChangeListener implements CheckBox.OnCheckedChangeListener {
			Calendar Date;
			Activity ContextActivity;
			DayOffCheckedChangeListener( Calendar aDate, Activity aContextActivity ) {
				Date = aDate;
				ContextActivity = aContextActivity;
			}
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ContextActivity.setResult(Activity.RESULT_OK);
				ContextActivity.finish();
				Global.EventList().DayOffArray.SetDayOff( Date, isChecked );
			}
		}
		// menu is passed where an Activity is expected, so ContextMenu must be an Activity
		// subtype.
		dayOff.setOnCheckedChangeListener( new DayOffCheckedChangeListener(aDate, menu) );
	}
}
