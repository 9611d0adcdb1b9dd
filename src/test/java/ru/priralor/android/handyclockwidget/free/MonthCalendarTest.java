/*
 * Renders the month calendar widget, placed or drawn straight from its remote views, and reads its
 * cells back to check colours, markers, borders and titles. Helpers find a day's text cell by its
 * number and climb to the enclosing dayRoot. From there they read the background colour, the
 * schedule marker or today's frame. Preferences are written with Steps.Prefs and taken in by
 * Global.WSMonthCalendarView.ReturnFromPrefs before a widget is placed or redrawn. Navigation
 * tests click the tap zones, let the app settle, and re-read the widget, because each redraw
 * yields a new view tree.
 */
package ru.priralor.android.handyclockwidget.free;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MonthCalendarTest {
	/**
	 * The background expected on a day-off cell, compared as an exact ColorDrawable colour.
	 */
	static final int DAY_OFF = 0x40FF0000;

	/** The day cell of this day of the shown month (days of other months are blank). */
	static TextView Cell( View view, int day ) {
		// Depth-first search; the first matching cell in child order wins, and null comes back
		// when no cell shows that number.
		if ( view instanceof TextView && view.getId() == R.id.day && ( (TextView) view ).getText().toString().equals( String.valueOf( day ) ) )
			return (TextView) view;
		if ( view instanceof ViewGroup )
			for ( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ ) {
				TextView cell = Cell( ( (ViewGroup) view ).getChildAt( i ), day );
				if ( cell != null )
					return cell;
			}
		return null;
	}

	/**
	 * Precondition: the cell must lie inside a view with id dayRoot, since the loop only stops
	 * there.
	 */
	static View Root( View cell ) {
		View v = cell;
		while ( v.getId() != R.id.dayRoot )
			v = (View) v.getParent();
		return v;
	}

	static int Background( View cell ) {
		// A missing or non-colour background reads as 0, the same value the tests use for "no
		// colour".
		return Root( cell ).getBackground() instanceof ColorDrawable ? ( (ColorDrawable) Root( cell ).getBackground() ).getColor() : 0;
	}

	/**
	 * Keeps today's year, month and time of day and replaces only the day; a number past the
	 * month's end rolls into the next month, as lenient Calendar does.
	 */
	static Calendar Day( int n ) {
		Calendar c = DateTime.Today();
		c.set( Calendar.DAY_OF_MONTH, n );
		return c;
	}

	/** A day of this month that is a Monday-to-Friday weekday (first = true) or a Saturday/Sunday, other than today. */
	static int Find( boolean weekday, int not ) {
		// Unbounded; it relies on the month holding a matching day that is neither today nor
		// `not`. Example: if the 1st is a Wednesday and today, Find(true, 0) skips 1 and returns 2
		// (Thursday); Find(true, 2) returns 3; Find(false, 0) returns 4 (Saturday).
		for ( int n = 1; ; n++ ) {
			int w = Day( n ).get( Calendar.DAY_OF_WEEK );
			if ( n != DateTime.Today().get( Calendar.DAY_OF_MONTH ) && n != not && weekday == ( w != Calendar.SATURDAY && w != Calendar.SUNDAY ) )
				return n;
		}
	}

	/** The month calendar widget shows the month: an event's day in its colour, weekends as days off, today framed. */
	@Test
	public void monthWithEventsDaysOffAndToday() throws Exception {
		Context context = Steps.App();
		// The three days are kept apart from today so that today's frame does not mix into their
		// checks, and eventDay differs from weekday.
		int eventDay = Find( true, 0 ), weekday = Find( true, eventDay ), weekend = Find( false, 0 );
		// Ten hours after the time of day Day returns, lasting one hour, so the event stays inside
		// a single day.
		long start = Day( eventDay ).getTimeInMillis() + 10 * DateTime.MillsInHour;
		Steps.Insert( "{ \"content://com.android.calendar/calendars\": [ { \"account_name\": \"me\", \"account_type\": \"LOCAL\","
				+ " \"name\": \"Home\", \"calendar_displayName\": \"Home\", \"calendar_access_level\": 700, \"visible\": 1, \"sync_events\": 1 } ],"
				+ " \"content://com.android.calendar/events\": [ { \"calendar_id\": 1, \"title\": \"Dentist\", \"dtstart\": " + start + ", \"dtend\": " + ( start + DateTime.MillsInHour )
				+ ", \"eventTimezone\": \"UTC\", \"allDay\": 0, \"eventColor\": " + Color.RED + " } ] }" );
		Steps.Prefs( "calendarEventDefaultColorIsFixed", false, "monthCalendarFromMonthStart", true, "eventListWidgetCalendarDaysAfter", "31", "monthCalendarDaysInAdvance", "31" );
		// Reloads the settings before placement, so the placed widget is drawn with them.
		Global.WSMonthCalendarView.ReturnFromPrefs();
		Steps.Place( WidgetMonthCalendar21.class );
		View view = Steps.Widget( WidgetMonthCalendar21.class );

		// The whole widget text is the failure message, to show what was drawn instead of the
		// month name.
		assertTrue( Views.Text( view ), Views.Text( view ).contains( DateTime.ToMonthIP( DateTime.Today() ) ) );
		assertEquals( Color.RED, Cell( view, eventDay ).getCurrentTextColor() );
		assertEquals( Color.WHITE, Cell( view, weekday ).getCurrentTextColor() );
		assertEquals( 0, Background( Cell( view, weekday ) ) );
		assertEquals( DAY_OFF, Background( Cell( view, weekend ) ) );
		View today = Root( Cell( view, DateTime.Today().get( Calendar.DAY_OF_MONTH ) ) );
		assertTrue( Views.Shown( today.findViewById( R.id.leftBorder ) ) && Views.Shown( today.findViewById( R.id.bottomBorder ) ) );
		assertFalse( Views.Shown( Root( Cell( view, weekday ) ).findViewById( R.id.leftBorder ) ) );
	}

	static View Draw() {
		// Builds the Home widget's remote views and inflates them, without needing a placed
		// widget.
		return Views.Apply( Global.WSMonthCalendarView.CreateRemoteViews( WidgetSource.WidgetType.Home ) );
	}

	static int Marker( View cell ) {
		View marker = Root( cell ).findViewById( R.id.timeScheduleColor );
		// Reads 0 when the marker is hidden, so "no marker" and "no colour" compare alike.
		return Views.Shown( marker ) ? ( (ColorDrawable) marker.getBackground() ).getColor() : 0;
	}

	/** Shift schedule (a day-1 colour, a day-2 day off, repeating from the start date): marked days, its days off instead of weekends, whole-day colouring, a day set off by hand. */
	@Test
	public void shiftScheduleAndDaysOff() {
		Calendar first = Day( 1 );
		// Calendar.MONTH counts from zero, hence the +1 in the start text. With one day of each
		// kind, odd days fall on day 1 of the cycle and even days on day 2.
		Steps.Prefs( "monthCalendarFromMonthStart", true, "fontColorsNotFromTheme", true, "shiftScheduleStart", first.get( Calendar.YEAR ) + "." + ( first.get( Calendar.MONTH ) + 1 ) + ".1",
				"shiftScheduleDayCount1", "1", "shiftScheduleColorDay1", Color.GREEN, "shiftScheduleDayCount2", "1", "shiftScheduleDayDayOff2", true );
		Global.WSMonthCalendarView.ReturnFromPrefs();
		View view = Draw();
		int weekendOdd = 1;
		// && binds tighter than ||, so the loop runs on while the day is a weekday or is even.
		// Example: if the 6th is a Saturday, the 7th (Sunday, odd) is chosen.
		while ( Day( weekendOdd ).get( Calendar.DAY_OF_WEEK ) != Calendar.SATURDAY && Day( weekendOdd ).get( Calendar.DAY_OF_WEEK ) != Calendar.SUNDAY || weekendOdd % 2 == 0 )
			weekendOdd++;
		assertEquals( Color.GREEN, Marker( Cell( view, 1 ) ) );
		assertEquals( 0, Background( Cell( view, 1 ) ) );
		assertEquals( 0, Marker( Cell( view, 2 ) ) );
		assertEquals( DAY_OFF, Background( Cell( view, 2 ) ) );
		assertEquals( Color.GREEN, Marker( Cell( view, 3 ) ) );
		// An odd weekend day is a schedule work day, so it is expected not to be shown as a day
		// off.
		assertEquals( 0, Background( Cell( view, weekendOdd ) ) );

		// With whole-day colouring on, the day-1 colour moves from the marker to the cell
		// background.
		Steps.Prefs( "colorMonthCalendarDayInTimeSchedule", true );
		view = Draw();
		assertEquals( Color.GREEN, Background( Cell( view, 1 ) ) );
		assertEquals( 0, Marker( Cell( view, 1 ) ) );

		Steps.Prefs( "colorMonthCalendarDayInTimeSchedule", false );
		// Day 3 is a schedule work day; setting it off by hand is expected to give it the day-off
		// background.
		Global.EventList().DayOffArray.SetDayOff( Day( 3 ), true );
		assertEquals( DAY_OFF, Background( Cell( Draw(), 3 ) ) );
	}

	/** Back from the settings, the placed month calendar is drawn with the new shift schedule at once. */
	@Test
	public void shiftScheduleDrawnOnReturnFromSettings() throws Exception {
		Steps.Place( WidgetMonthCalendar21.class );
		Calendar first = Day( 1 );
		// This schedule has no day-off flag on its second day; only the day-1 marker is checked.
		Steps.Prefs( "monthCalendarFromMonthStart", true, "fontColorsNotFromTheme", true, "shiftScheduleStart", first.get( Calendar.YEAR ) + "." + ( first.get( Calendar.MONTH ) + 1 ) + ".1",
				"shiftScheduleDayCount1", "1", "shiftScheduleColorDay1", Color.GREEN, "shiftScheduleDayCount2", "1" );
		// The widget was placed before the settings changed, so only this call can bring the new
		// schedule into it.
		Global.WSMonthCalendarView.ReturnFromPrefs();
		assertEquals( Color.GREEN, Marker( Cell( Steps.Widget( WidgetMonthCalendar21.class ), 1 ) ) );
	}

	static String TapAndTitle( int zone ) throws Exception {
		// The view is fetched fresh for each tap, because a redraw replaces the previous tree.
		Steps.Widget( WidgetMonthCalendar21.class ).findViewById( zone ).performClick();
		Steps.Settle();
		View view = Steps.Widget( WidgetMonthCalendar21.class );
		return ( (TextView) view.findViewById( R.id.textText ) ).getText().toString();
	}

	static String Title( int months ) {
		Calendar c = DateTime.Today();
		c.set( Calendar.DAY_OF_MONTH, 1 );
		c.add( Calendar.MONTH, months );
		// The year is appended only when it differs from this year. Example: in December, Title(1)
		// is January's name followed by the next year.
		return DateTime.ToMonthIP( c ) + ( c.get( Calendar.YEAR ) != DateTime.Today().get( Calendar.YEAR ) ? " " + c.get( Calendar.YEAR ) : "" );
	}

	static List<TextView> Days( View view, List<TextView> found ) {
		// Collects every day-id view depth-first, in layout order, and appends into the list
		// passed in.
		if ( view.getId() == R.id.day )
			found.add( (TextView) view );
		if ( view instanceof ViewGroup )
			for ( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ )
				Days( ( (ViewGroup) view ).getChildAt( i ), found );
		return found;
	}

	/** By default the calendar runs from last week's Monday, a blank week before the next month; taps on its sides: the first back tap shows this month from its start, then previous and next months; the middle returns to this month. */
	@Test
	public void monthNavigation() throws Exception {
		Steps.Place( WidgetMonthCalendar21.class );
		// Drops the first seven day views and keeps the next 42.
		List<TextView> cells = Days( Steps.Widget( WidgetMonthCalendar21.class ), new ArrayList<>() ).subList( 7, 49 );
		Calendar monday = DateTime.Today();
		// Moves back to last week's Monday. Example: if GetWeekDay gives 3 for a Wednesday, the
		// shift is 1 - 3 - 7 = -9 days.
		monday.add( Calendar.DAY_OF_MONTH, 1 - DateTime.GetWeekDay( monday ) - 7 );
		int blank = 0, first = -1;
		for ( int i = 0; i < cells.size(); i++ )
			if ( cells.get( i ).getText().length() == 0 )
				blank++;
			else if ( first < 0 )
				first = i;
		// Exactly one week of the kept cells is blank; the first filled cell is that Monday.
		assertEquals( 7, blank );
		assertEquals( String.valueOf( monday.get( Calendar.DAY_OF_MONTH ) ), cells.get( first ).getText().toString() );

		assertEquals( Title( 0 ), TapAndTitle( R.id.monthCalendarTapZoneLeft ) );
		assertNotNull( Cell( Steps.Widget( WidgetMonthCalendar21.class ), 1 ) );
		assertEquals( Title( -1 ), TapAndTitle( R.id.monthCalendarTapZoneLeft ) );
		assertEquals( Title( 0 ), TapAndTitle( R.id.monthCalendarTapZoneRight ) );
		assertEquals( Title( 1 ), TapAndTitle( R.id.monthCalendarTapZoneRight ) );
		assertEquals( Title( 0 ), TapAndTitle( R.id.monthCalendarTapZoneCenter ) );
	}

	/** With the month title off, twelve taps ahead the calendar shows this month of next year with its title and year. */
	@Test
	public void titleOffShownTwelveMonthsAhead() throws Exception {
		Steps.Prefs( "showMonthCalendarTitle", false );
		Steps.Place( WidgetMonthCalendar21.class );
		for ( int i = 0; i < 12; i++ ) {
			Steps.Widget( WidgetMonthCalendar21.class ).findViewById( R.id.monthCalendarTapZoneRight ).performClick();
			Steps.Settle();
		}
		String text = Views.Text( Steps.Widget( WidgetMonthCalendar21.class ) );
		// Twelve months ahead lands in next year, so Title(12) carries the year number.
		assertTrue( text, text.contains( Title( 12 ) ) );
	}
}
