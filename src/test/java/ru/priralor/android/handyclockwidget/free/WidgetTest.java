/*
 * Robolectric tests that each widget provider draws its content once placed on the home screen.
 * Each test inserts one calendar event, "Dentist", and may set preferences first. It then places
 * the providers and reads their text back through Views.Text and Views.Shown. The scrolling
 * widgets get their rows only from a remote views factory, unless eventListViewWithoutScroll draws
 * them as plain views. The last test also checks that remembered views are redrawn when the events
 * change.
 */
package ru.priralor.android.handyclockwidget.free;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	/**
	 * One local calendar with one timed event on the next day; every event list check below looks
	 * for its title.
	 */
	static final String EVENTS = "{ \"content://com.android.calendar/calendars\": [ { \"account_name\": \"me\", \"account_type\": \"LOCAL\", \"name\": \"Home\","
			+ " \"calendar_displayName\": \"Home\", \"calendar_access_level\": 700, \"visible\": 1, \"sync_events\": 1 } ],"
			+ " \"content://com.android.calendar/events\": [ { \"calendar_id\": 1, \"title\": \"Dentist\", \"dtstart\": \"@day+1 10:00\", \"dtend\": \"@day+1 11:00\","
			+ " \"eventTimezone\": \"UTC\", \"allDay\": 0 } ] }";

	static final Class<?>[] CLOCKS = { WidgetTime21.class, WidgetTime31.class, WidgetTime41.class };
	/**
	 * Twelve event list providers; each must show "Dentist" without any list factory being filled.
	 */
	static final Class<?>[] EVENT_LISTS = { WidgetDateEventList41.class, WidgetEventList31.class, WidgetEventList41.class, WidgetEventList42.class,
			WidgetEventList44.class, WidgetEventList52.class, WidgetTimeEventList42.class, WidgetTimeEventList43.class, WidgetTimeEventList44.class,
			WidgetTimeEventList52.class, WidgetTimeEventList53.class, WidgetTimeEventListLocker.class };

	/** Each declared provider, placed on the home screen, draws its content: clock, month calendar, the event list, the scrolling list. */
	@Test
	public void eachProviderDrawsItsContent() throws Exception {
		Steps.Insert( EVENTS );
		// The set merges the groups and the three single providers, so each class is placed once
		// in the single call below.
		Set<Class<?>> all = new HashSet<>( Arrays.asList( CLOCKS ) );
		all.addAll( Arrays.asList( EVENT_LISTS ) );
		all.addAll( Arrays.asList( WidgetMonthCalendar21.class, WidgetTimeEventListScroll.class, WidgetEventListScroll.class ) );

		Steps.Place( all.toArray( new Class<?>[0] ) );
		// The day as a number without a leading zero, for example "7", matching how it is compared
		// below.
		String today = String.valueOf( DateTime.Today().get( java.util.Calendar.DAY_OF_MONTH ) );
		for ( Class<?> clock : CLOCKS ) {
			View time = Steps.Widget( clock ).findViewById( R.id.labelTime );
			// Requires the label to be shown and exactly two digits, a colon and two digits:
			// "09:45" passes, "9:45" fails.
			assertTrue( clock.getSimpleName(), Views.Shown( time ) && ( (android.widget.TextView) time ).getText().toString().matches( "\\d\\d:\\d\\d" ) );
		}
		String month = Views.Text( Steps.Widget( WidgetMonthCalendar21.class ) );
		// The surrounding newlines make the check match a whole day cell: for day 7, the text
		// "\n17\n" does not pass.
		assertTrue( month, month.contains( DateTime.ToMonthIP( DateTime.Today() ) ) && month.contains( "\n" + today + "\n" ) );
		for ( Class<?> list : EVENT_LISTS )
			assertTrue( list.getSimpleName() + "\n" + Views.Text( Steps.Widget( list ) ), Views.Text( Steps.Widget( list ) ).contains( "Dentist" ) );
		// The date-only list must hide the time label while the time-and-events list shows it, so
		// layouts sharing the id differ only in visibility.
		assertFalse( Views.Shown( Steps.Widget( WidgetDateEventList41.class ).findViewById( R.id.labelTime ) ) );
		assertTrue( Views.Shown( Steps.Widget( WidgetTimeEventList42.class ).findViewById( R.id.labelTime ) ) );

		for ( Class<?> scroll : new Class<?>[] { WidgetTimeEventListScroll.class, WidgetEventListScroll.class } ) {
			View view = Steps.Widget( scroll );
			assertNotNull( view.findViewById( R.id.widgetListView ) );
			// Before FillLists the list view exists but has no rows, so the title must not yet
			// appear.
			assertFalse( Views.Text( view ).contains( "Dentist" ) );
			// Each scrolling class is filled from its own factory; swapping them would test the
			// wrong rows.
			Steps.FillLists( view, scroll == WidgetEventListScroll.class ? Global.ScrollRemoteViewsFactory_2 : Global.ScrollRemoteViewsFactoryWithTime );
			assertTrue( Views.Text( view ), Views.Text( view ).contains( "Dentist" ) );
			// Only the time variant has a labelTime view at all.
			assertEquals( scroll == WidgetTimeEventListScroll.class, view.findViewById( R.id.labelTime ) != null );
		}
	}

	/** With eventListViewWithoutScroll the scrolling widgets are drawn as plain views: no list view, the rows in place. */
	@Test
	public void scrollWidgetsWithoutScroll() throws Exception {
		Steps.Insert( EVENTS );
		Steps.Prefs( "eventListViewWithoutScroll", true );
		Steps.Place( WidgetTimeEventListScroll.class, WidgetEventListScroll.class );
		for ( View view : new View[] { Steps.Widget( WidgetTimeEventListScroll.class ), Steps.Widget( WidgetEventListScroll.class ) } ) {
			// With the preference set there is no list view, and the rows must be drawn in place
			// without any factory.
			assertNull( view.findViewById( R.id.widgetListView ) );
			assertTrue( Views.Text( view ), Views.Text( view ).contains( "Dentist" ) );
		}
		assertTrue( Views.Shown( Steps.Widget( WidgetTimeEventListScroll.class ).findViewById( R.id.labelTime ) ) );
		// The plain scrolling variant has no time label even when drawn without scroll.
		assertNull( Steps.Widget( WidgetEventListScroll.class ).findViewById( R.id.labelTime ) );
	}

	/** With remembered views (widgetSourceRemeberLastRemoteViews) the event lists drawn without scrolling are drawn, and drawn again when the events change. */
	@Test
	public void rememberedViews() throws Exception {
		Steps.Insert( EVENTS );
		Steps.Prefs( "widgetSourceRemeberLastRemoteViews", true, "eventListViewWithoutScroll", true );
		Steps.Place( WidgetEventList42.class, WidgetTimeEventListScroll.class );
		for ( Class<?> provider : new Class<?>[] { WidgetEventList42.class, WidgetTimeEventListScroll.class } )
			assertTrue( Views.Text( Steps.Widget( provider ) ), Views.Text( Steps.Widget( provider ) ).contains( "Dentist" ) );
		// A second event two days out; Settle then lets the change reach the widgets before the
		// text is checked again.
		Steps.Insert( "{ \"content://com.android.calendar/events\": [ { \"calendar_id\": 1, \"title\": \"Plumber\","
				+ " \"dtstart\": \"@day+2 10:00\", \"dtend\": \"@day+2 11:00\", \"eventTimezone\": \"UTC\", \"allDay\": 0 } ] }" );
		Steps.Settle();
		for ( Class<?> provider : new Class<?>[] { WidgetEventList42.class, WidgetTimeEventListScroll.class } )
			assertTrue( Views.Text( Steps.Widget( provider ) ), Views.Text( Steps.Widget( provider ) ).contains( "Plumber" ) );
	}
}
