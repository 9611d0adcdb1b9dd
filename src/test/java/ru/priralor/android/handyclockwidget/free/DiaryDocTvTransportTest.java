/*
 * Robolectric tests feed web-load and BalanceBY data into the app and check the events it builds:
 * school diary lessons, doctor appointments, TV schedules, bus timetables and suburban trips.
 * Web-load tests serve provider balances from a local Steps.Server and refresh account 1.
 * BalanceBY tests instead insert accounts and balances rows under BalancesTest.BALANCEBY and start
 * the app. setUp sets the clock to 12:00 and tearDown closes the server. Results are read from the
 * store lists, the held events and the text of the scrolling widget.
 */
package ru.priralor.android.handyclockwidget.free;

import android.content.ContentValues;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DiaryDocTvTransportTest {
	/**
	 * One server per test, made in setUp and closed in tearDown; the web-load tests pass it to
	 * Steps.WebLoad.
	 */
	Steps.Server mServer;

	@Before
	public void setUp() throws Exception {
		// At noon every offset used here, from "@now-10m" to "@now+40m", stays on the same day, so
		// the now-relative times do not wrap past midnight.
		Steps.Clock( 12, 0 );
		mServer = new Steps.Server();
	}

	@After
	public void tearDown() {
		mServer.close();
	}

	static String Balance( String id, String name, String value ) {
		// One text balance element, single-quoted; the web-load provider answers in these tests
		// are made of such elements.
		return "<balance id='" + id + "' name='" + name + "' type='text' value='" + value + "'/>";
	}

	static String Date( String time, String pattern ) {
		// Locale.US keeps month names and digits the same whatever the device locale.
		return new SimpleDateFormat( pattern, Locale.US ).format( Steps.Time( time ) );
	}

	/** A school diary account of the web-load list: its lessons with marks, tasks and times become events in the widget. */
	@Test
	public void diaryShowsLessons() throws Exception {
		Steps.Prefs( "showBalanceBYDairy", true );
		// Lesson headers name the day in "D MMMMMM" form from DateTime.ToDate, then " - " and the
		// lesson number.
		String today = DateTime.ToDate( Steps.Time( "@day" ), "D MMMMMM", false );
		// h__l1 and h__l2 are lessons 1 and 2 of today; the h__d balance keyed by today's date and
		// _1 gives lesson 1 its teacher, room and the time 10:00-10:45.
		Steps.WebLoad( mServer, "other_ru_schoolmosreg.xml", Balance( "h__l1", today + " - 1", "Maths -  - 5 -  - page 10" )
				+ Balance( "h__d" + Date( "@day", "yyyyMMdd" ) + "_1", "info", "\"Maths\" \"Teacher: Smith\" \"Время: 10:00-10:45\" \"Room: 19\"" )
				+ Balance( "h__l2", today + " - 2", "History -  -  -  - read#minus#retell" ), "<account name='Anna' provider='other_ru_schoolmosreg.xml' id='1'/>" );
		Steps.Refresh( 1 );
		BalanceByDiary.Diary diary = Global.BalanceByDiary().List.get( 1L );
		assertEquals( 2, diary.DiaryEventList.size() );
		// Lesson 1 takes its start and end from that info time range.
		assertEquals( Steps.Time( "@day 10:00" ), diary.DiaryEventList.get( 0 ).EventDate );
		assertEquals( Steps.Time( "@day 10:45" ), diary.DiaryEventList.get( 0 ).EndDate );
		String widget = Steps.ScrollWidgetText();
		// The widget line joins the account name and subject, and shows the mark 5.
		assertTrue( widget, widget.contains( "Anna: Maths" ) && widget.contains( "5" ) );
	}

	/** A doctor account of the web-load list: its free slots, booked visits and reception hours become events; booked visits reach the widget. */
	@Test
	public void docShowsAppointments() throws Exception {
		Steps.Prefs( "showBalanceBYDoc", true );
		// The dated balances use three date forms: Pos in yyyy-M-d'T'HH:mm, Order in
		// dd.MM.yyyy'T'HH:mm, and Range as two such times joined by " - ".
		Steps.WebLoad( mServer, "other_ru_zdravmosreg.xml", Balance( "h__Pos1", Date( "@day+1 14:30", "yyyy-M-d'T'HH:mm" ), "Ivanov - 1111 - 0 - {}" )
				+ Balance( "h__Order1", Date( "@day+1 15:50", "dd.MM.yyyy'T'HH:mm" ), "Therapist - Petrov - 12 - Clinic 1 - 77 - 5555" )
				+ Balance( "h__Range1", Date( "@day+2 09:00", "dd.MM.yyyy'T'HH:mm" ) + " - " + Date( "@day+2 13:00", "dd.MM.yyyy'T'HH:mm" ), "Sidorov" )
				+ Balance( "h__nPol", "polis", "1234567890" ) + Balance( "h__loadOrder", "load", "1" ) + "<plan value='Ivanova A.'/>",
				"<account name='Clinic' provider='other_ru_zdravmosreg.xml' id='1'/>" );
		Steps.Refresh( 1 );
		BalanceByDoc.Doc doc = Global.BalanceByDoc().List.get( 1L );
		assertEquals( "1234567890", doc.mNPol );
		assertTrue( doc.mLoadOrder );
		// DocEventList has two entries, while the held BaseDocEvent list checked below carries all
		// three captions.
		assertEquals( 2, doc.DocEventList.size() );
		StringBuilder captions = new StringBuilder();
		for ( Event e : Steps.Events( BalanceByDoc.BaseDocEvent.class ) )
			captions.append( DateTime.ToString( e.EventDate ) ).append( ' ' ).append( e.GetEventCaption( true, false, false ) ).append( '\n' );
		// Each line is the date, a space and the caption with time: a free slot reads "Clinic
		// Ivanov", a booked visit "Clinic - Petrov".
		assertTrue( captions.toString(), captions.toString().contains( Date( "@day+1 14:30", "yyyy-MM-dd HH:mm" ) + ":00 " + DateTime.TimeToStringMin( Steps.Time( "@day+1 14:30" ) ) + " Clinic Ivanov" ) );
		assertTrue( captions.toString(), captions.toString().contains( Date( "@day+1 15:50", "yyyy-MM-dd HH:mm" ) + ":00 " + DateTime.TimeToStringMin( Steps.Time( "@day+1 15:50" ) ) + " Clinic - Petrov" ) );
		// The reception range is matched by its end time only, after " - ".
		assertTrue( captions.toString(), captions.toString().contains( " - " + DateTime.TimeToStringMin( Steps.Time( "@day+2 13:00" ) ) + " Clinic - Sidorov" ) );
		String widget = Steps.ScrollWidgetText();
		// Only the booked visit reaches the widget; the free slot for Ivanov does not.
		assertTrue( widget, widget.contains( "Clinic - Petrov" ) && !widget.contains( "Ivanov" ) );
	}

	/** A TV listing account of BalanceBY: the show on now reaches the widget. */
	@Test
	public void tvShowsSchedule() throws Exception {
		Steps.Prefs( "showBalanceBYTVShedule", true );
		Steps.Insert( BalancesTest.BALANCEBY + "accounts", Steps.Row( "_id", 5, "account_name", "TV", "account_provider_type", "other_ru_tvyandex", "account_status", 1, "account_update_time", "@now-5m" ) );
		String f = "yyyy-MM-dd'T'HH:mm";
		// Each balance name is a start and end time, then '.' and the channel; each value is
		// title, genre and description split by " - ".
		Steps.Insert( BalancesTest.BALANCEBY + "balances", BalancesTest.Balance( 1, 5, "s1", Date( "@now-10m", f ) + " - " + Date( "@now+20m", f ) + ".First", 0, "", "balance_type", 1, "balance_value_string", "News - инфо - Daily news" ),
				BalancesTest.Balance( 2, 5, "s2", Date( "@day+1 20:00", f ) + " - " + Date( "@day+1 22:00", f ) + ".Second", 0, "", "balance_type", 1, "balance_value_string", "Movie - фильмы - 2016 [\"Россия\"] 12+" ) );
		Steps.StartApp();
		assertEquals( 2, Steps.Events( BalanceByTV.Shedule.TVEvent.class ).size() );
		String widget = Steps.ScrollWidgetText();
		// Only the show on now, First from ten minutes ago to twenty minutes on, is checked in the
		// widget; Second is tomorrow evening.
		assertTrue( widget, widget.contains( "и.News" ) && widget.contains( "[First]" ) );
	}

	/** Two TV listing accounts: the shows on now of both reach the widget, not only the last read one's. */
	@Test
	public void tvShowsTwoSchedules() throws Exception {
		Steps.Prefs( "showBalanceBYTVShedule", true );
		Steps.Insert( BalancesTest.BALANCEBY + "accounts", Steps.Row( "_id", 5, "account_name", "TV", "account_provider_type", "other_ru_tvyandex", "account_status", 1, "account_update_time", "@now-5m" ),
				Steps.Row( "_id", 6, "account_name", "TV2", "account_provider_type", "other_ru_tvyandex", "account_status", 1, "account_update_time", "@now-5m" ) );
		String f = "yyyy-MM-dd'T'HH:mm";
		Steps.Insert( BalancesTest.BALANCEBY + "balances", BalancesTest.Balance( 1, 5, "s1", Date( "@now-10m", f ) + " - " + Date( "@now+20m", f ) + ".First", 0, "", "balance_type", 1, "balance_value_string", "News - инфо - Daily news" ),
				BalancesTest.Balance( 2, 6, "s2", Date( "@now-5m", f ) + " - " + Date( "@now+30m", f ) + ".Second", 0, "", "balance_type", 1, "balance_value_string", "Match - спорт - Football" ) );
		Steps.StartApp();
		assertEquals( 2, Steps.Events( BalanceByTV.Shedule.TVEvent.class ).size() );
		String widget = Steps.ScrollWidgetText();
		// Both titles must appear; the widget showing only one account's show would lose News or
		// Match.
		assertTrue( widget, widget.contains( "News" ) && widget.contains( "Match" ) );
	}

	/** A bus timetable file in the transport folder: a shown route's next departures reach the widget. */
	@Test
	public void transportShowsDepartures() throws Exception {
		// Route 1 is marked shown through its EventListFilter preference.
		Steps.Prefs( "eventListWidgetShowSuburban", true, "EventListFilter_2_Route_1_IsShown", true );
		// A line is the route, a day code, the stop names, then '=' and the departure times; '*'
		// runs every day.
		Steps.Write( "transport/12.txt", "12 * Depot Center=" + Date( "@now+10m", "HH:mm" ) + " " + Date( "@now+40m", "HH:mm" ) + "\n" );
		Steps.StartApp();
		// Two times on a '*' line give four events, each time today and tomorrow, as
		// transportRules also shows.
		assertEquals( 4, Steps.Events( Transport.BusEvent.class ).size() );
		String widget = Steps.ScrollWidgetText();
		// The widget line is the time, then "# 12 to Center", the last stop being the destination.
		assertTrue( widget, widget.contains( DateTime.TimeToStringMin( Steps.Time( "@now+10m" ) ) + " # 12 to Center" ) );
	}

	/** Diary lessons: marks, time info before its lesson is lost, a short entry shows its error, a task's
	 * "#minus#", and with the diary's schedule shown the lessons without marks appear. */
	@Test
	public void diaryRules() throws Exception {
		Steps.Prefs( "showBalanceBYDairy", true, "EventListFilter_10_BalanceByDiary_1_IsShown", true );
		// Lessons are for tomorrow; prefix is h__d plus tomorrow's date, and _N after it names
		// lesson N's info.
		String day = DateTime.ToDate( Steps.Time( "@day+1" ), "D MMMMMM", false ), prefix = "h__d" + Date( "@day+1", "yyyyMMdd" );
		Steps.WebLoad( mServer, "other_ru_schoolmosreg.xml", Balance( "h__l1", day + " - 1", "Maths -  - 4 - minus - page 10" )
				+ Balance( prefix + "_1", "i1", "\"Maths\" \"Время: 08:30-09:15\"" )
				+ Balance( prefix + "_3", "i3", "\"Art\" \"Время: 11:00-11:45\"" ) + Balance( "h__l3", day + " - 3", "Art -  -  -  - draw" )
				+ Balance( "h__l2", day + " - 2", "History -  -  -  - read#minus#retell" ) + Balance( "h__l4", day + " - 4", "Bad" ),
				"<account name='Anna' provider='other_ru_schoolmosreg.xml' id='1'/>" );
		Steps.Refresh( 1 );
		java.util.Map<Integer, BalanceByDiary.Diary.DiaryEvent> lessons = new java.util.HashMap<>();
		for ( BalanceByDiary.Diary.DiaryEvent e : Global.BalanceByDiary().List.get( 1L ).DiaryEventList )
			lessons.put( e.Number, e );
		assertEquals( 4, lessons.size() );
		assertEquals( "Maths", lessons.get( 1 ).Subject );
		// The mark and the "minus" field are joined by a space.
		assertEquals( "4 minus", lessons.get( 1 ).Mark );
		assertEquals( Steps.Time( "@day+1 08:30" ), lessons.get( 1 ).EventDate );
		// Art's info came before its h__l3 lesson and is lost, so lesson 3 keeps tomorrow's
		// midnight; Maths' info came after h__l1 and gave 08:30.
		assertEquals( Steps.Time( "@day+1" ), lessons.get( 3 ).EventDate );
		// "#minus#" in a task becomes " - ".
		assertEquals( "read - retell", lessons.get( 2 ).Task );
		// "Bad" has too few fields; its caption carries an error text with "length".
		assertTrue( lessons.get( 4 ).GetEventCaption( true, false, false ), lessons.get( 4 ).GetEventCaption( true, false, false ).contains( "length" ) );
		String widget = Steps.ScrollWidgetText();
		// Lesson 2 has no mark yet appears, numbered "2.", since the diary filter of account 1 is
		// shown.
		assertTrue( widget, widget.contains( "2. History" ) && widget.contains( "read - retell" ) && widget.contains( "1. " ) );
	}

	/** Bus timetable lines for every day ("*"), days off ("в") and working days, on a day marked off; and a BalanceBY suburban route's trips:
	 * departure and destination, duration and express, a trip past midnight, a time that does not read. */
	@Test
	public void transportRules() throws Exception {
		java.util.Calendar today = DateTime.ToCalendar( Steps.Time( "@day" ) ), tomorrow = DateTime.ToCalendar( Steps.Time( "@day+1" ) );
		Steps.Prefs( "eventListWidgetShowSuburban", true, "EventListFilter_2_Route_6_IsShown", true, "EventListFilter_2_Route_7_IsShown", true );
		// Today is marked a day off and tomorrow a working day, so lines with day codes land on
		// different days.
		Global.EventList().DayOffArray.SetDayOff( today, true );
		Global.EventList().DayOffArray.SetDayOff( tomorrow, false );
		// Three lines of one route, each with its own day code: '*' at 23:58, 'в' at 23:57, 'р' at
		// 23:56.
		Steps.Write( "transport/12.txt", "12 * Depot Center=23:58\n12 в Depot Center=23:57\n12 р Depot Center=23:56\n" );
		// The link's departure date is tomorrow, and the trips are expected on that day.
		String url = " - https://rasp.example/search?departure=" + Date( "@day+1", "yyyy-MM-dd" );
		Steps.Insert( BalancesTest.BALANCEBY + "accounts", Steps.Row( "_id", 6, "account_name", "Tver", "account_provider_type", "trans_ru_yandex_rasp", "account_status", 1, "account_update_time", "@now-5m" ) );
		// Trip t2 leaves at 23:50 and arrives at 00:20; t3 has two departure times, "10:15,
		// 10:20".
		Steps.Insert( BalancesTest.BALANCEBY + "balances",
				BalancesTest.Balance( 1, 6, "t1", "Москва — Тверь", 0, "", "balance_type", 1, "balance_value_string", "08:15 - 09:00 - 45 мин экспресс - 5 -  - Москва — Тверь" + url ),
				BalancesTest.Balance( 2, 6, "t2", "Москва — Тверь", 0, "", "balance_type", 1, "balance_value_string", "23:50 - 00:20 - 30 мин - 9 -  - Москва — Тверь" + url ),
				BalancesTest.Balance( 3, 6, "t3", "Москва — Тверь", 0, "", "balance_type", 1, "balance_value_string", "10:15, 10:20 - 11:00 - 45 мин - 5 -  - Москва — Тверь" + url ) );
		Steps.StartApp();
		java.util.Set<Long> buses = new java.util.HashSet<>();
		for ( Transport.BusEvent e : Steps.Events( Transport.BusEvent.class ) )
			buses.add( e.EventDate );
		// Expected: 23:58 on both days, 23:57 only today as a day off, 23:56 only tomorrow as a
		// working day.
		assertEquals( new java.util.HashSet<>( java.util.Arrays.asList( Steps.Time( "@day 23:58" ), Steps.Time( "@day 23:57" ), Steps.Time( "@day+1 23:58" ), Steps.Time( "@day+1 23:56" ) ) ), buses );
		Transport.SuburbanEvent express = null, night = null;
		for ( Transport.SuburbanEvent e : Global.Store.Transport.RouteIDList.get( 6L ).SheduileList )
			if ( e.EventDate == Steps.Time( "@day+1 08:15" ) )
				express = e;
			else if ( e.EventDate == Steps.Time( "@day+1 23:50" ) )
				night = e;
		// The destination is the stop after "—" in the route text.
		assertEquals( "Тверь", express.Destination );
		assertEquals( "45 мин", express.Duration );
		assertTrue( express.GetEventCaption( false, true, false ), express.GetEventCaption( false, true, false ).contains( "[экспресс] " + Global.String( R.string.to ) + " Тверь" ) );
		// The night trip leaves tomorrow at 23:50 and ends the day after at 00:20.
		assertEquals( Steps.Time( "@day+2 00:20" ), night.EndDate );
		// Of three trips two are kept; t3, whose time does not read, is left out.
		assertEquals( 2, Global.Store.Transport.RouteIDList.get( 6L ).SheduileList.size() );
	}

	/** A BalanceBY suburban route with a single trip keeps it when the provider's new update makes the app read the route again. */
	@Test
	public void transportSingleTripReread() throws Exception {
		Steps.Prefs( "eventListWidgetShowSuburban", true, "EventListFilter_2_Route_6_IsShown", true );
		String trip = "13:15 - 14:00 - 45 мин - 5 -  - Москва — Тверь - https://rasp.example/search?departure=" + Date( "@day", "yyyy-MM-dd" );
		Steps.Insert( BalancesTest.BALANCEBY + "accounts", Steps.Row( "_id", 6, "account_name", "Tver", "account_provider_type", "trans_ru_yandex_rasp", "account_status", 1, "account_update_time", "@now-5m" ) );
		Steps.Insert( BalancesTest.BALANCEBY + "balances", BalancesTest.Balance( 1, 6, "t1", "Москва — Тверь", 0, "", "balance_type", 1, "balance_value_string", trip ) );
		Steps.StartApp();
		// A newer account_update_time with the same balance value is the provider's new update
		// that makes the app read route 6 again.
		ContentValues account = new ContentValues(), balance = new ContentValues();
		account.put( "account_update_time", Steps.Time( "@now" ) );
		balance.put( "balance_value_string", trip );
		Steps.App().getContentResolver().update( Uri.parse( BalancesTest.BALANCEBY + "accounts/6" ), account, null, null );
		Steps.App().getContentResolver().update( Uri.parse( BalancesTest.BALANCEBY + "balances/1" ), balance, null, null );
		Steps.Settle();
		// The re-read must keep exactly the one trip, neither dropping nor doubling it.
		assertEquals( 1, Global.Store.Transport.RouteIDList.get( 6L ).SheduileList.size() );
		String widget = Steps.ScrollWidgetText();
		assertTrue( widget, widget.contains( DateTime.TimeToStringMin( Steps.Time( "@day 13:15" ) ) ) );
	}
}
