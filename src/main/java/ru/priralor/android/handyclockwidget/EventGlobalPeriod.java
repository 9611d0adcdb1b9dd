/*
 * Defines the event list's global date window from two preferences: the number of days before
 * today and the number of days after it. Start is today minus DaysAgo, and end is today plus
 * DaysInAdvance plus one, used as an exclusive bound. Set copies the current values into the
 * static fields before writing new ones, and Restore writes those fields back. Restore without an
 * earlier Set writes 100 and 100.
 */
package ru.priralor.android.handyclockwidget;

import android.content.SharedPreferences;

import java.util.Calendar;

public class EventGlobalPeriod {	
	static int StoredDaysAgo = 100;
	static int StoredDaysInAdvance = 100;
	public static int DaysAgo() {
		return Global.GetPrefIntDefID( "eventListPeriodDaysAgo", R.string.constDefaultEventListPeriodDaysAgo );
	}
	public static int DaysInAdvance() {
		return Global.GetPrefIntDefID( "eventListPeriodDaysInAdvance", R.string.constDefaultEventListPeriodDaysInAdvance );
	}
	public static Calendar GetStart() {
		Calendar result = DateTime.Today();
		result.add( Calendar.DATE, -DaysAgo() );
		return result;
	}
	public static Calendar GetEnd() {
		Calendar result = DateTime.Today();
		// The +1 makes the end one day past the last included day, so that whole day falls inside
		// the range.
		result.add( Calendar.DATE, DaysInAdvance() + 1 );
		return result;
	}
	public static long GetStartLong() {
		// Based on DateTime.SavedTodayLong rather than a fresh Today, so the long bounds follow
		// that saved value.
		return DateTime.AddDays( DateTime.SavedTodayLong, -DaysAgo()  );
	}
	public static long GetEndLong() {
		return DateTime.AddDays( DateTime.SavedTodayLong, DaysInAdvance() + 1  );
	}
	public static boolean Set( int daysAgo, int daysInAdvance ) {
		EventGlobalPeriod.StoredDaysInAdvance = EventGlobalPeriod.DaysInAdvance();
		EventGlobalPeriod.StoredDaysAgo = EventGlobalPeriod.DaysAgo();
		SharedPreferences.Editor editor = Global.Prefs_2.edit();
		editor.putString( "eventListPeriodDaysAgo", String.valueOf( daysAgo ) );
		editor.putString( "eventListPeriodDaysInAdvance", String.valueOf( daysInAdvance ) );
		// commit writes synchronously and returns whether the write succeeded.
		return editor.commit();
	}
	public static boolean Restore() {
		SharedPreferences.Editor editor = Global.Prefs_2.edit();
		editor.putString( "eventListPeriodDaysAgo", String.valueOf( EventGlobalPeriod.StoredDaysAgo ) );
		editor.putString( "eventListPeriodDaysInAdvance", String.valueOf( EventGlobalPeriod.StoredDaysInAdvance ) );
		return editor.commit();
	}
	public static boolean Include(Calendar date) {
		return DateTime.Between( GetStart(), date, GetEnd() );		
	}
	/**
	 * Start bound inclusive, end bound exclusive.
	 */
	static boolean Include(long date) {
		// With DaysAgo 2 and DaysInAdvance 3, a date counts when it falls on or after today minus
		// 2 days and before today plus 4 days.
		return GetStartLong() <= date && date < GetEndLong();		
	}
}
