package ru.priralor.android.handyclockwidget.free;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EventListRowsTest {
	static final int TODAY_BORDER = 0xFFFFFF00;

	/** Calendar rows: a local calendar and these events ({title, dtstart, dtend, allDay}). */
	static void Events( Object... events ) throws Exception {
		StringBuilder rows = new StringBuilder();
		for ( int i = 0; i < events.length; i += 4 )
			rows.append( i > 0 ? "," : "" ).append( String.format( "{ \"calendar_id\": 1, \"title\": \"%s\", \"dtstart\": \"%s\", \"dtend\": \"%s\", \"eventTimezone\": \"UTC\", \"allDay\": %s }",
					events[i], events[i + 1], events[i + 2], events[i + 3] ) );
		Steps.Insert( "{ \"content://com.android.calendar/calendars\": [ { \"account_name\": \"me\", \"account_type\": \"LOCAL\","
				+ " \"name\": \"Home\", \"calendar_displayName\": \"Home\", \"calendar_access_level\": 700, \"visible\": 1, \"sync_events\": 1 } ],"
				+ " \"content://com.android.calendar/events\": [ " + rows + " ] }" );
	}

	/** The rows of the placed scrolling event list, set up again (as its provider's update does), as the launcher shows them. */
	static List<View> Rows() {
		Context context = Steps.App();
		Global.ScrollRemoteFactorySetNeedUpdate();
		Global.ScrollRemoteViewsFactory_2.SetupListView( context );
		View view = Steps.Widget( WidgetEventListScroll.class );
		View list = view.findViewById( R.id.widgetListView );
		ViewGroup parent = (ViewGroup) list.getParent();
		int at = parent.indexOfChild( list );
		Steps.FillLists( view, Global.ScrollRemoteViewsFactory_2 );
		ViewGroup shown = (ViewGroup) parent.getChildAt( at );
		List<View> rows = new ArrayList<>();
		for ( int i = 0; i < shown.getChildCount(); i++ )
			rows.add( shown.getChildAt( i ) );
		return rows;
	}

	static String Text( View row ) {
		return Views.Text( row ).trim().replaceAll( "\\s+", " " );
	}

	/** Index of the first row whose text contains this, or -1. */
	static int Row( List<View> rows, String text ) {
		for ( int i = 0; i < rows.size(); i++ )
			if ( Text( rows.get( i ) ).contains( text ) )
				return i;
		return -1;
	}

	static int Count( View view, int id ) {
		int n = 0;
		for ( View v : All( view, id ) )
			n += Views.Shown( v ) ? 1 : 0;
		return n;
	}

	static int Count( List<View> rows, int from, int to, int id ) {
		int n = 0;
		for ( int i = from; i < to; i++ )
			n += Count( rows.get( i ), id );
		return n;
	}

	static String Day( int days ) {
		return Event.GetDateString( DateTime.AddDays( DateTime.SavedTodayLong, days ), false );
	}

	static boolean Framed( View row ) {
		View border = row.findViewById( R.id.leftBorder );
		return border != null && Views.Shown( border ) && border.getBackground() instanceof ColorDrawable && ( (ColorDrawable) border.getBackground() ).getColor() == TODAY_BORDER;
	}

	/** The scrolling event list: day headers (today framed), each day's events under its header, empty days between. */
	@Test
	public void rows() throws Exception {
		Events( "Dentist", "@day+1 10:00", "@day+1 11:00", 0, "Trip", "@day+4", "@day+5", 1 );
		Steps.Place( WidgetEventListScroll.class );
		List<View> rows = Rows();
		int today = Row( rows, Day( 0 ) ), tomorrow = Row( rows, Day( 1 ) ), dentist = Row( rows, "Dentist" ), day4 = Row( rows, Day( 4 ) ), trip = Row( rows, "Trip" );
		assertTrue( today >= 0 && today < tomorrow && tomorrow + 1 == dentist && dentist < day4 && day4 + 1 == trip );
		assertEquals( Day( 1 ), Text( rows.get( tomorrow ) ) );
		assertEquals( 2, Count( rows, dentist + 1, day4, R.id.emptyDayRoot ) );
		assertEquals( day4 - dentist - 1, Count( rows, dentist + 1, day4, R.id.emptyDayRoot ) );
		assertTrue( Framed( rows.get( today ) ) );
		assertFalse( Framed( rows.get( tomorrow ) ) || Framed( rows.get( dentist ) ) );
	}

	static int Captions( List<View> rows, String month ) {
		int n = 0;
		for ( View row : rows )
			n += Text( row ).equals( month ) ? 1 : 0;
		return n;
	}

	/** Empty days: off, or with their dates; a month's name before the first row of the next month, once, with or without empty days. */
	@Test
	public void emptyDaysAndMonthCaption() throws Exception {
		Calendar second = DateTime.Today();
		second.add( Calendar.MONTH, 1 );
		second.set( Calendar.DAY_OF_MONTH, 2 );
		int party = (int) ( ( DateTime.ToLong( second ) - DateTime.SavedTodayLong ) / DateTime.MillsInDay );
		Events( "Dentist", "@day+1 10:00", "@day+1 11:00", 0, "Trip", "@day+4", "@day+5", 1, "Party", "@day+" + party + " 18:00", "@day+" + party + " 19:00", 0 );
		Steps.Prefs( "eventListWidgetCalendarDaysBefore", "40", "eventListShowEmptyDayDate", true );
		Steps.Place( WidgetEventListScroll.class );
		String month = new java.text.SimpleDateFormat( "LLLL" ).format( second.getTime() );
		month = month.substring( 0, 1 ).toUpperCase() + month.substring( 1 );

		List<View> rows = Rows();
		assertEquals( Row( rows, Day( 2 ) ) + 1, Row( rows, Day( 3 ) ) );
		assertEquals( 1, Count( rows.get( Row( rows, Day( 2 ) ) ), R.id.emptyDayRoot ) );
		int caption = Row( rows, month );
		assertTrue( caption > Row( rows, "Trip" ) && caption < Row( rows, "Party" ) && Text( rows.get( caption ) ).equals( month ) );
		assertEquals( 1, Captions( rows, month ) );

		Steps.Prefs( "eventListViewShowEmptyDays", false );
		rows = Rows();
		assertEquals( 0, Count( rows, 0, rows.size(), R.id.emptyDayRoot ) );
		caption = Row( rows, month );
		assertEquals( Row( rows, Day( party ) ) - 1, caption );
		assertEquals( 1, Captions( rows, month ) );
	}

	/** Compact view: one row per day, the day's events after its date; no event rows, no empty days. */
	@Test
	public void compactView() throws Exception {
		Events( "Dentist", "@day+1 10:00", "@day+1 11:00", 0, "Lunch", "@day+1 13:00", "@day+1 14:00", 0, "Trip", "@day+4", "@day+5", 1 );
		Steps.Prefs( "eventListCompactView", true );
		Steps.Place( WidgetEventListScroll.class );
		List<View> rows = Rows();
		String tomorrow = Text( rows.get( Row( rows, Day( 1 ) ) ) );
		assertTrue( tomorrow, tomorrow.matches( java.util.regex.Pattern.quote( Day( 1 ) + ": " ) + ".*Dentist, .*Lunch" ) );
		assertEquals( Row( rows, Day( 1 ) ), Row( rows, "Dentist" ) );
		assertTrue( Text( rows.get( Row( rows, Day( 4 ) ) ) ).endsWith( "Trip" ) );
		assertEquals( 0, Count( rows, 0, rows.size(), R.id.emptyDayRoot ) );
		assertEquals( 0, Count( rows, 0, rows.size(), R.id.eventLayout ) );
	}

	/** The date view of the day row with this date text, in a fixed-size widget (its rows carry their own taps). */
	static View DateView( View widget, String day ) {
		for ( View v : widget.getTouchables() )
			if ( v.getId() == R.id.eventDateView && Views.Text( v ).trim().equals( day ) )
				return v;
		throw new AssertionError( day );
	}

	/** Hidden events: a hidden event and one not yet due (lead interval) stay out; the latter marks its day; tapping a day shows its hidden events, tapping again hides them. */
	@Test
	public void hiddenEvents() throws Exception {
		Events( "Dentist", "@day+1 10:00", "@day+1 11:00", 0, "Secret", "@day+1 15:00", "@day+1 16:00", 0, "Plumber", "@day+2 12:00", "@day+2 13:00", 0,
				"Trip", "@day+4", "@day+5", 1 );
		Steps.Prefs( "eventListShowEmptyDayDate", true );
		Steps.Place( WidgetEventList44.class );
		Global.EventList().VisibilityArray.SetEventVisibility( Steps.Event( "Secret" ), EventVisibility.Hide, true );
		Global.EventList().IntervalArray.SetEventInterval( Steps.Event( "Plumber" ), 0 );
		Global.EventList().NotifyToDraw( "test", false, true );
		Steps.Settle();
		View widget = Steps.Widget( WidgetEventList44.class );
		String text = Views.Text( widget );
		assertTrue( text, text.contains( "Dentist" ) && !text.contains( "Secret" ) && !text.contains( "Plumber" ) );
		assertEquals( 1, Count( DateView( widget, Day( 2 ) ), R.id.hidden_day_root ) );
		assertEquals( 0, Count( DateView( widget, Day( 1 ) ), R.id.hidden_day_root ) );

		DateView( widget, Day( 1 ) ).performClick();
		Steps.Settle();
		widget = Steps.Widget( WidgetEventList44.class );
		assertTrue( Views.Text( widget ).contains( "Secret" ) );
		assertTrue( Views.Shown( DateView( widget, Day( 1 ) ).findViewById( R.id.btnHideHiddenEvent ) ) );
		DateView( widget, Day( 1 ) ).findViewById( R.id.btnHideHiddenEvent ).performClick();
		Steps.Settle();
		assertFalse( Views.Text( Steps.Widget( WidgetEventList44.class ) ).contains( "Secret" ) );

		DateView( Steps.Widget( WidgetEventList44.class ), Day( 2 ) ).performClick();
		Steps.Settle();
		assertTrue( Views.Text( Steps.Widget( WidgetEventList44.class ) ).contains( "Plumber" ) );
	}

	/** A filter set off its default (a calendar's events made opt-in, then shown) is named in a notice row above the list. */
	@Test
	public void filterNotice() throws Exception {
		Events( "Dentist", "@day+1 10:00", "@day+1 11:00", 0 );
		Steps.Prefs( "EventListFilter_8_Calendar_1_IsDefault", false, "EventListFilter_8_Calendar_1_IsShown", true );
		Steps.Place( WidgetEventListScroll.class );
		List<View> rows = Rows();
		String notice = Steps.App().getString( R.string.eventFilterSelected ) + ": Home";
		assertTrue( Row( rows, notice ) >= 0 && Row( rows, notice ) < Row( rows, "Dentist" ) );
	}

	/** Today's events: framed with the today border (the frame closes under the last one); the nearest one (running or within the hour) is the notification's nearest-event row, not a home widget's. */
	@Test
	public void todayBorderAndNearestEvent() throws Exception {
		Calendar now = Calendar.getInstance();
		boolean early = now.get( Calendar.HOUR_OF_DAY ) == 0 && now.get( Calendar.MINUTE ) < 10;
		Events( "Meeting", early ? "@now+5m" : "@now-10m", "@now+80m", 0, "Dentist", "@day+1 10:00", "@day+1 11:00", 0 );
		Steps.Place( WidgetEventListScroll.class );
		List<View> rows = Rows();
		View meeting = rows.get( Row( rows, "Meeting" ) );
		assertTrue( Framed( meeting ) && Views.Shown( meeting.findViewById( R.id.bottomBorderLayout ) ) );
		assertFalse( Framed( rows.get( Row( rows, "Dentist" ) ) ) );

		Context context = Steps.App();
		assertNull( Global.WSNearestEvent.CreateRemoteViews( WidgetSource.WidgetType.Home ) );
		assertTrue( Views.Text( Global.WSNearestEvent.CreateRemoteViews( WidgetSource.WidgetType.Notification ).apply( context, new FrameLayout( context ) ) ).contains( "Meeting" ) );

		Steps.Prefs( "eventListShowTodayBorder", false );
		rows = Rows();
		assertFalse( Framed( rows.get( Row( rows, "Meeting" ) ) ) || Framed( rows.get( Row( rows, Day( 0 ) ) ) ) );
	}

	static List<View> All( View view, int id ) {
		List<View> found = new ArrayList<>();
		for ( View v : Views.All( view, View.class ) )
			if ( v.getId() == id )
				found.add( v );
		return found;
	}

	/** Beside a fixed-size event list, the scrolling list's empty days keep the list's taps (fill-ins for its template), and the fixed list its own. */
	@Test
	public void scrollListBesideFixedList() throws Exception {
		Context context = Steps.App();
		Events( "Dentist", "@day+1 10:00", "@day+1 11:00", 0, "Trip", "@day+4", "@day+5", 1 );
		Steps.Place( WidgetEventList42.class, WidgetEventListScroll.class );
		View scroll = Steps.Widget( WidgetEventListScroll.class );
		Steps.FillLists( scroll, Global.ScrollRemoteViewsFactory_2 );
		List<View> listDays = All( scroll, R.id.emptyDayRoot ), fixedDays = All( Steps.Widget( WidgetEventList42.class ), R.id.emptyDayRoot );
		assertEquals( 2, listDays.size() );
		assertEquals( 2, fixedDays.size() );
		for ( int i = 0; i < 2; i++ ) {
			assertFalse( listDays.get( i ).hasOnClickListeners() );
			assertTrue( fixedDays.get( i ).hasOnClickListeners() );
		}
	}
}
