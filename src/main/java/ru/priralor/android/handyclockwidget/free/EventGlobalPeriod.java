/*
 * Computes the date window that events must fall into. With the full-interval flag set, the bounds
 * come from the event-list period preferences. Otherwise they come from the largest values among
 * enabled event sources: the days-ago side uses their days-after values, and the days-in-advance
 * side uses their days-before values plus the month calendar. Set saves the current effective
 * bounds in static fields before writing new preferences, and Restore writes those saved bounds
 * back.
 */
package ru.priralor.android.handyclockwidget.free;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class EventGlobalPeriod {
	
	
	/**
	 * Stays 100 until Set runs, so a Restore before any Set writes 100.
	 */
	private static int StoredDaysAgo = 100;
	private static int StoredDaysInAdvance = 100;	

	/**
	 * Guards the flag so that readers and writers on different threads see a consistent value.
	 */
	private static final Object mSync = new Object();
	private static boolean mIsFullInterval = false;

	static boolean IsFullInterval() {
		synchronized(mSync) { return mIsFullInterval; } 
	}
	
	static void SetFullInterval(boolean value) {
		synchronized(mSync) { mIsFullInterval = value; } 
	}

	private static int DaysAfterInWidget() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		// Seeding with 0 keeps the result at or above zero and stops Collections.max from
		// receiving an empty list, which would throw.
		list.add( 0 );
		if ( CalendarEvent.ShowEventType() )
			list.add( CalendarEvent.GetDaysAfter() );
		if ( ContactEvent.ShowEventType() )
			list.add( ContactEvent.GetDaysAfter() );
		if ( Orthodoxy.ShowEventType() )
			list.add( Orthodoxy.GetDaysAfter() );
		if ( TaskEvent.ShowEventType() )
			list.add( TaskEvent.GetDaysAfterStatic() );
		return Collections.max(list);
	}
	private static int DaysBeforeInWidget() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		list.add( 0 );
		if ( CalendarEvent.ShowEventType() )
			list.add( CalendarEvent.GetDaysBeforeStatic() );
		if ( ContactEvent.ShowEventType() )
			list.add( ContactEvent.GetDaysBeforeStatic() );
		if ( Orthodoxy.ShowEventType() )
			list.add( Orthodoxy.GetDaysBeforeStatic() );
		if ( TaskEvent.ShowEventType() )
			list.add( TaskEvent.GetDaysBeforeStatic() );
		// The month calendar, shown by default, widens only the days-in-advance side.
		if ( Global.GetPref("showMonthCalendar", true) )
			list.add( MonthCalendarView.GetDaysBeforeStatic() );
		return Collections.max(list);
	}

	public static int DaysAgo() {
		if ( IsFullInterval() )
			return Global.GetPrefIntDefID("eventListPeriodDaysAgo", R.string.constDefaultEventListPeriodDaysAgo);
		else
			return DaysAfterInWidget();
	}
	public static int DaysInAdvance() {
		if ( IsFullInterval() )
			return Global.GetPrefIntDefID("eventListPeriodDaysInAdvance", R.string.constDefaultEventListPeriodDaysInAdvance);
		else
			return DaysBeforeInWidget();
	}

	public static Calendar GetStart() {
		Calendar cal = DateTime.Today();
		cal.add(Calendar.DAY_OF_MONTH, - EventGlobalPeriod.DaysAgo());
		return cal;
	}
	public static Calendar GetEnd() {
		Calendar cal = DateTime.Today();
		// One extra day makes the end midnight after the last day. Example: today is day 10 and
		// DaysInAdvance is 7, so the end is day 18 at 00:00, covering through day 17.
		cal.add(Calendar.DAY_OF_MONTH, EventGlobalPeriod.DaysInAdvance() + 1);
		return cal;
	}
	public static long GetStartLong() {
		// Based on the saved today value, so it stays aligned with other code using SavedTodayLong
		// even if the date has changed since.
		return DateTime.AddDays( DateTime.SavedTodayLong, -EventGlobalPeriod.DaysAgo() );
	}
	public static long GetEndLong() {
		return DateTime.AddDays( DateTime.SavedTodayLong, EventGlobalPeriod.DaysInAdvance() + 1); 
	}

	public static boolean Set( int daysAgo, int daysInAdvance ) {
		// The effective values are stored, which are widget-derived when the full-interval flag is
		// off.
		StoredDaysInAdvance = DaysInAdvance();
		StoredDaysAgo = DaysAgo();
		
		SharedPreferences.Editor editor = Global.Prefs_2.edit();
		editor.putString( "eventListPeriodDaysAgo", String.valueOf(daysAgo) );
		editor.putString( "eventListPeriodDaysInAdvance", String.valueOf(daysInAdvance) );
		// commit writes synchronously and returns whether the write succeeded.
		return editor.commit();
	}
	
	public static boolean Restore() {
		SharedPreferences.Editor editor = Global.Prefs_2.edit();
		editor.putString( "eventListPeriodDaysAgo", String.valueOf(StoredDaysAgo) );
		editor.putString( "eventListPeriodDaysInAdvance", String.valueOf(StoredDaysInAdvance) );
		return editor.commit();
	}
	
	public static boolean Include( Calendar cal ) {
		return DateTime.Between(EventGlobalPeriod.GetStart(), cal, EventGlobalPeriod.GetEnd());
	}
	public static boolean IncludeInWidget( long longTime ) {
		// Ignores the full-interval flag and, unlike GetEndLong, adds no extra day to the upper
		// bound.
		return DateTime.Between(DateTime.AddDays(DateTime.SavedTodayLong, -DaysAfterInWidget()), longTime, DateTime.AddDays(DateTime.SavedTodayLong, DaysBeforeInWidget()));
	}
	/**
	 * The start bound is inclusive, the end bound (midnight after the last day) exclusive.
	 */
	static boolean Include( long longTime ) {
		// Example: with DaysAgo 3 and DaysInAdvance 0, times from three days before today up to
		// just before tomorrow's midnight pass.
		return 
			GetStartLong() <= longTime &&
			longTime < GetEndLong();
	}
}
