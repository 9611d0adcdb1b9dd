/*
 * Writes calendars and events into the Android calendar provider, then checks the
 * GoogleCalendarEvent pieces that the service holds. It also drives the quick-add dialog and the
 * event context menu and checks the rows they write back. Add, UtcDay and Steps.Time build the
 * rows, and Ev, Days, Titles and Long read back the held events or provider columns. Recurring
 * events are expanded by the app's own code or, with useGoogleRFC2445Lib on, by the rfc-2445
 * library, and several tests run both. Every test reads the two calendars that calendars() inserts
 * before it.
 */
package ru.priralor.android.handyclockwidget.free;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.priralor.android.handyclockwidget.free.CalendarEvent.GoogleCalendarEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
	static final String EVENTS = "content://com.android.calendar/events";
	/**
	 * One hour and one day in milliseconds: 3,600,000 and 86,400,000.
	 */
	static final long HOUR = 3600000L, DAY = 24 * HOUR;

	@Before
	public void calendars() throws Exception {
		// The tests refer to these calendars as 1 (Home, with an owner account) and 2 (Work, with
		// an empty ownerAccount).
		Steps.Insert( "{'content://com.android.calendar/calendars': [ { 'account_name': 'me', 'account_type': 'LOCAL', 'calendar_displayName': 'Home', 'ownerAccount': 'me' },"
				+ " { 'account_name': 'me', 'account_type': 'LOCAL', 'calendar_displayName': 'Work', 'ownerAccount': '' } ] }" );
	}

	/** An event row as a calendar app writes it: all-day ones at UTC midnight of their days (end exclusive). */
	static void Add( String title, long start, Long end, boolean allDay, String rrule, String duration, String syncId, int calendar ) {
		ContentValues v = new ContentValues();
		v.put( "calendar_id", calendar );
		v.put( "title", title );
		v.put( "dtstart", start );
		v.put( "dtend", end );
		v.put( "allDay", allDay ? 1 : 0 );
		v.put( "rrule", rrule );
		v.put( "duration", duration );
		v.put( "_sync_id", syncId );
		// All-day rows go in as UTC and timed rows in the default zone, so all-day start and end
		// must be UTC midnights, as UtcDay gives.
		v.put( "eventTimezone", allDay ? "UTC" : java.util.TimeZone.getDefault().getID() );
		// dtend may be null, as it is for recurring rows, whose length comes from duration.
		Steps.App().getContentResolver().insert( Uri.parse( EVENTS ), v );
	}

	static long UtcDay( int days ) {
		// UTC midnight of the local date plus days. With local date D, UtcDay(2) is D+2 at 00:00Z.
		// The date comes from the default zone, so a test that changes the zone changes the day.
		return LocalDate.now().plusDays( days ).atStartOfDay( ZoneOffset.UTC ).toInstant().toEpochMilli();
	}

	/**
	 * First held event with this title; a negative daysTo matches any day. Returns null when
	 * nothing matches.
	 */
	static GoogleCalendarEvent Ev( String title, int daysTo ) {
		for ( GoogleCalendarEvent e : Steps.Events( GoogleCalendarEvent.class ) )
			if ( e.Title.equals( title ) && ( daysTo < 0 || e.GetDaysTo() == daysTo ) )
				return e;
		return null;
	}

	/** "days caption" of each held piece of the titled event. */
	static List<String> Days( String title ) {
		List<String> result = new ArrayList<>();
		for ( GoogleCalendarEvent e : Steps.Events( GoogleCalendarEvent.class ) )
			if ( e.Title.equals( title ) )
				result.add( e.GetDaysTo() + ( e.AllDay ? " " + e.GetEventCaption( true, false, false ) : "" ) );
		return result;
	}

	/** The context menu a tap on the event's row opens. */
	static View Menu( Event e ) {
		return Views.Screen( Views.Menu( e ) );
	}

	static long Long( String title, String column ) {
		// Reads the column of the first row with this title and throws if no row has it.
		return Long.parseLong( Steps.Rows( EVENTS, "title = ?", new String[]{ title }, column ).get( 0 ) );
	}

	/** Calendar rows reach the event list, recurring ones expanded; an event added in the quick dialog lands in the calendar and in the list. */
	@Test
	public void readAndAdd() throws Exception {
		Add( "Dentist", Steps.Time( "@day+1 16:00" ), Steps.Time( "@day+1 17:00" ), false, null, null, null, 1 );
		// A weekly event that began ten days ago recurs at -10, -3 and +4 days, and only the +4
		// occurrence is expected to be held. P3600S gives it one hour.
		Add( "Team", Steps.Time( "@day-10 10:00" ), null, false, "FREQ=WEEKLY", "P3600S", null, 1 );
		Steps.StartService();
		assertEquals( Arrays.asList( "1" ), Days( "Dentist" ) );
		assertEquals( Arrays.asList( "4" ), Days( "Team" ) );
		assertEquals( HOUR, Ev( "Team", 4 ).EndDate - Ev( "Team", 4 ).EventDate );

		// The quick dialog with only a title filled in writes an all-day event for today, as
		// checked at 249.
		View dialog = Robolectric.buildActivity( CalendarEventDialog.class ).setup().get().getWindow().getDecorView();
		Views.<EditText>Get( dialog, R.string.title ).setText( "Gym" );
		Views.Click( dialog, R.string.add );
		Steps.Settle();
		assertNotNull( Ev( "Gym", 0 ) );
		assertEquals( Arrays.asList( "1" ), Steps.Rows( EVENTS, "title = ?", new String[]{ "Gym" }, "allDay" ) );
	}

	/** Keys typed on the time keypad shown last. */
	static void Type( String digits ) {
		// Each character clicks the key with that text on the latest dialog.
		for ( char c : digits.toCharArray() )
			Views.Click( Views.Dialog(), String.valueOf( c ) );
	}

	/** A timed event added in the quick dialog from 23:00 to 00:30 ends the next day. */
	@Test
	public void addedEndPastMidnight() throws Exception {
		Steps.StartService();
		View dialog = Robolectric.buildActivity( CalendarEventDialog.class ).setup().get().getWindow().getDecorView();
		Views.<EditText>Get( dialog, R.string.title ).setText( "Party" );
		// The dialog starts as all-day, so this click turns it into a timed event and shows the
		// start keypad.
		Views.Click( dialog, R.string.allDay );
		Type( "2300" );
		Views.Click( dialog, R.string.end );
		Type( "0030" );
		Views.Click( dialog, R.string.add );
		Steps.Settle();
		assertEquals( Steps.Time( "@day 23:00" ), Long( "Party", "dtstart" ) );
		// 23:00 to 00:30 the next day is 90 minutes. An end on the same day would give a negative
		// length.
		assertEquals( 90 * 60000L, Long( "Party", "dtend" ) - Long( "Party", "dtstart" ) );
	}

	/** Edit in the quick dialog (the start time's keypad opened and backed out of keeps the time), move and copy to other days, delete: each lands in the calendar and the list follows. */
	@Test
	public void editMoveCopyDelete() throws Exception {
		Add( "Dentist", Steps.Time( "@day+1 16:00" ), Steps.Time( "@day+1 17:00" ), false, null, null, null, 1 );
		Steps.StartService();

		View menu = Menu( Ev( "Dentist", 1 ) );
		Views.Click( menu, R.string.edit );
		Intent edit;
		// Skips other started activities until the intent for CalendarEventDialog; it throws if
		// none was started.
		do
			edit = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
		while ( !edit.getComponent().getClassName().equals( CalendarEventDialog.class.getName() ) );
		View dialog = Robolectric.buildActivity( CalendarEventDialog.class, edit ).setup().get().getWindow().getDecorView();
		Views.<EditText>Find( dialog, "Dentist" ).setText( "Dentist Bob" );
		Views.Tap( dialog, "16:00" );
		// Backing out of the start-time keypad must keep 16:00. idleMainLooper runs the dismissal
		// before Save.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		ShadowLooper.idleMainLooper();
		Views.Click( dialog, R.string.save );
		Steps.Settle();
		assertNotNull( Ev( "Dentist Bob", 1 ) );
		// The edit updates the existing row instead of adding one.
		assertEquals( 1, Steps.Rows( EVENTS, null, null, "title" ).size() );
		assertEquals( Steps.Time( "@day+1 16:00" ), Long( "Dentist Bob", "dtstart" ) );
		assertEquals( HOUR, Long( "Dentist Bob", "dtend" ) - Long( "Dentist Bob", "dtstart" ) );

		Views.Click( Menu( Ev( "Dentist Bob", 1 ) ), R.string.moveCalendarEvent );
		Views.Click( Views.Dialog(), R.string.moveCalendarEventTheNextDay );
		Steps.Settle();
		assertNull( Ev( "Dentist Bob", 1 ) );
		assertNotNull( Ev( "Dentist Bob", 2 ) );
		assertEquals( Steps.Time( "@day+2 16:00" ), Long( "Dentist Bob", "dtstart" ) );
		// The move shifts the start by one day and keeps the one-hour length.
		assertEquals( HOUR, Long( "Dentist Bob", "dtend" ) - Long( "Dentist Bob", "dtstart" ) );

		Views.Click( Menu( Ev( "Dentist Bob", 2 ) ), R.string.moveCalendarEvent );
		// With copy checked, the same move keeps the day 2 event and adds a day 3 copy.
		Views.<CheckBox>Get( Views.Dialog(), R.string.copy ).setChecked( true );
		Views.Click( Views.Dialog(), R.string.moveCalendarEventTheNextDay );
		Steps.Settle();
		assertNotNull( Ev( "Dentist Bob", 2 ) );
		assertNotNull( Ev( "Dentist Bob", 3 ) );

		Views.Click( Menu( Ev( "Dentist Bob", 2 ) ), R.string.delete );
		Views.Ok();
		Steps.Settle();
		assertNull( Ev( "Dentist Bob", 2 ) );
		// Only the copy at day+3 16:00 is left in the provider.
		assertEquals( Arrays.asList( String.valueOf( Steps.Time( "@day+3 16:00" ) ) ), Steps.Rows( EVENTS, null, null, "dtstart" ) );
	}

	/** A recurring event: one instance deleted (read back by both expansions), one copied as a single event, then the whole series deleted. */
	@Test
	public void recurringInstanceAndSeries() throws Exception {
		// A daily series that began three days ago, with a sync id, expected at days 0 to 6.
		Add( "Standup", Steps.Time( "@day-3 09:00" ), null, false, "FREQ=DAILY", "P3600S", "standup", 1 );
		Steps.StartService();
		assertEquals( Arrays.asList( "0", "1", "2", "3", "4", "5", "6" ), Days( "Standup" ) );

		Views.Click( Menu( Ev( "Standup", 1 ) ), R.string.deleteInstance );
		Views.Ok();
		Steps.Settle();
		// Deleting the day 1 instance removes only that day.
		assertEquals( Arrays.asList( "0", "2", "3", "4", "5", "6" ), Days( "Standup" ) );

		Steps.Prefs( "useGoogleRFC2445Lib", true );
		Steps.Update();
		// The rfc-2445 expansion also leaves day 1 out, so it reads the deleted instance too; here
		// it holds days 0 to 5.
		assertEquals( Arrays.asList( "0", "2", "3", "4", "5" ), Days( "Standup" ) );
		Views.Click( Menu( Ev( "Standup", 2 ) ), R.string.deleteInstance );
		Views.Ok();
		Steps.Settle();
		assertEquals( Arrays.asList( "0", "3", "4", "5", "6" ), Days( "Standup" ) );

		Views.Click( Menu( Ev( "Standup", 3 ) ), R.string.additionalActions );
		Views.Click( Views.Dialog(), R.string.copy );
		Steps.Settle();
		// The copy is a single event: a new row with an empty rrule at the day+3 start.
		assertEquals( Arrays.asList( String.valueOf( Steps.Time( "@day+3 09:00" ) ) ), Steps.Rows( EVENTS, "rrule = ?", new String[]{ "" }, "dtstart" ) );

		Views.Click( Menu( Ev( "Standup", 4 ) ), R.string.additionalActions );
		Views.Click( Views.Dialog(), R.string.deleteAllSeria );
		Views.Ok();
		Steps.Settle();
		assertEquals( Arrays.asList( "3" ), Days( "Standup" ) );
		// Deleting the series removes its row and the instance deletions; the single copy at day 3
		// stays.
		assertEquals( 1, Steps.Rows( EVENTS, null, null, "title" ).size() );
	}

	/** All-day events cover their days, end exclusive, in both expansions: one day once, longer ones a piece per day. */
	@Test
	public void allDayEvents() throws Exception {
		// Start and end are UTC midnights with an exclusive end: One covers day 1 only, Two days 2
		// and 3, Three days 3 to 5.
		Add( "One", UtcDay( 1 ), UtcDay( 2 ), true, null, null, null, 1 );
		Add( "Two", UtcDay( 2 ), UtcDay( 4 ), true, null, null, null, 1 );
		Add( "Three", UtcDay( 3 ), UtcDay( 6 ), true, null, null, null, 1 );
		// Started about three years back on the month and day that fall two days from now, so the
		// yearly rule recurs at day 2, lasting one day (P1D).
		Add( "Yearly", UtcDay( 2 - 365 * 3 ), null, true, "FREQ=YEARLY;BYMONTH=" + LocalDate.now().plusDays( 2 ).getMonthValue()
				+ ";BYMONTHDAY=" + LocalDate.now().plusDays( 2 ).getDayOfMonth(), "P1D", null, 1 );
		// Both expansions must give the same pieces.
		for ( boolean rfc : new boolean[] { false, true } ) {
			Steps.Prefs( "useGoogleRFC2445Lib", rfc );
			Steps.Update();
			assertEquals( Arrays.asList( "1 One" ), Days( "One" ) );
			assertEquals( Arrays.asList( "2 Two (1/2)", "3 Two (2/2)" ), Days( "Two" ) );
			assertEquals( Arrays.asList( "3 Three (1/3)", "4 Three (2/3)", "5 Three (3/3)" ), Days( "Three" ) );
			assertEquals( Arrays.asList( "2 Yearly" ), Days( "Yearly" ) );
		}
	}

	/** An all-day event added east of UTC+4 is written at UTC midnight of its own day, as the calendar keeps all-day events. */
	@Test
	public void allDayAddedEastOfUtc() throws Exception {
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		// Asia/Novosibirsk is UTC+7, so local midnight falls on the previous day in UTC. The
		// all-day row must still start at UTC midnight of the local date.
		java.util.TimeZone.setDefault( java.util.TimeZone.getTimeZone( "Asia/Novosibirsk" ) );
		try {
			Steps.StartService();
			View dialog = Robolectric.buildActivity( CalendarEventDialog.class ).setup().get().getWindow().getDecorView();
			Views.<EditText>Get( dialog, R.string.title ).setText( "Holiday" );
			Views.Click( dialog, R.string.add );
			Steps.Settle();
			assertEquals( UtcDay( 0 ), Long( "Holiday", "dtstart" ) );
			assertEquals( Arrays.asList( "0 Holiday" ), Days( "Holiday" ) );
		} finally {
			// Restores the default zone even if an assert fails, so later tests keep their days.
			java.util.TimeZone.setDefault( zone );
		}
	}

	/** Which rows are read: the title exclude filter, the chosen calendars, calendars without an owner account. */
	@Test
	public void selection() throws Exception {
		Add( "Lunch", Steps.Time( "@day+1 12:00" ), Steps.Time( "@day+1 13:00" ), false, null, null, null, 1 );
		Add( "Private lunch", Steps.Time( "@day+1 13:00" ), Steps.Time( "@day+1 14:00" ), false, null, null, null, 1 );
		Add( "Review", Steps.Time( "@day+2 12:00" ), Steps.Time( "@day+2 13:00" ), false, null, null, null, 2 );
		// The exclude filter drops "Private lunch", whose title contains "Private".
		Steps.Prefs( "calendarEventExcludeFilter", "Private" );
		Steps.Update();
		assertEquals( Arrays.asList( "Lunch", "Review" ), Titles() );
		// Review is in calendar 2, which has no owner account, so turning this off drops it.
		Steps.Prefs( "showEventsWithoutAccount", false );
		Steps.Update();
		assertEquals( Arrays.asList( "Lunch" ), Titles() );
		// Only calendar 2 is chosen, with ownerless calendars shown again, so only Review is left
		// in both expansions.
		Steps.Prefs( "showEventsWithoutAccount", true, "allCalendars", false, "selectedCalendars", "2" );
		for ( boolean rfc : new boolean[] { false, true } ) {
			Steps.Prefs( "useGoogleRFC2445Lib", rfc );
			Steps.Update();
			assertEquals( Arrays.asList( "Review" ), Titles() );
		}
	}

	static List<String> Titles() {
		List<String> result = new ArrayList<>();
		for ( GoogleCalendarEvent e : Steps.Events( GoogleCalendarEvent.class ) )
			result.add( e.Title );
		return result;
	}

	/** The rfc-2445 expansion: RFC durations, COUNT and UNTIL, the cap on occurrences. */
	@Test
	public void rfcExpansion() throws Exception {
		Steps.Prefs( "useGoogleRFC2445Lib", true );
		// Weekly from five days ago recurs at +2. PT1H is an RFC duration giving one hour.
		Add( "Weekly", Steps.Time( "@day-5 10:00" ), null, false, "FREQ=WEEKLY", "PT1H", null, 1 );
		Add( "Twice", Steps.Time( "@day+1 08:00" ), null, false, "FREQ=DAILY;COUNT=2", "P1800S", null, 1 );
		// UNTIL is the date three days ahead as yyyyMMdd (dashes removed) at 23:59:59Z, so
		// occurrences on days 1 to 3 count.
		Add( "Until", Steps.Time( "@day+1 07:00" ), null, false, "FREQ=DAILY;UNTIL=" + LocalDate.now().plusDays( 3 ).toString().replace( "-", "" ) + "T235959Z", "P600S", null, 1 );
		Add( "Daily", Steps.Time( "@day+1 06:00" ), null, false, "FREQ=DAILY", "P600S", null, 1 );
		// Caps each series at three occurrences: the endless Daily gets days 1, 2 and 3.
		Steps.Prefs( "recurrentEventsMaxCount", "3" );
		Steps.Update();
		assertEquals( Arrays.asList( "2" ), Days( "Weekly" ) );
		assertEquals( HOUR, Ev( "Weekly", 2 ).EndDate - Ev( "Weekly", 2 ).EventDate );
		assertEquals( Arrays.asList( "1", "2" ), Days( "Twice" ) );
		assertEquals( Arrays.asList( "1", "2", "3" ), Days( "Until" ) );
		assertEquals( Arrays.asList( "1", "2", "3" ), Days( "Daily" ) );
		// COUNT=2 stops Twice after days 1 and 2.
		assertNull( Ev( "Twice", 3 ) );
		assertTrue( Ev( "Daily", 1 ).IsReccurent() );
	}
}
