/*
 * Robolectric tests drive the ContextMenu activity from each kind of tap that opens it: an event
 * row, a date, a web-load balance and a contact notification. Most tests first seed content
 * provider rows through Events, which inserts the JSON and starts the app. They then open the menu
 * with Views.Menu and click its buttons by string resource. Results are checked three ways: on the
 * activities the menu starts, on whether it finishes, and on the state it writes. That state
 * covers visibility, interval and colour arrays, day-off marks, moved calendar rows and
 * preferences. DialogsTest reuses CALENDAR, Events, Find and EventMenu from here.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Color;
import android.widget.CheckBox;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.priralor.android.handyclockwidget.free.webload.WebLoadAccountListActivity;
import ru.priralor.android.handyclockwidget.free.webload.WebLoadRefreshService;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContextMenuTest {
	static final String CALENDAR = "{ 'content://com.android.calendar/calendars': [ { account_name: 'me', account_type: 'LOCAL', calendar_displayName: 'Home',"
			+ " calendar_access_level: 700, visible: 1, sync_events: 1 } ],"
			+ " 'content://com.android.calendar/events': [ { calendar_id: 1, title: 'Dentist', dtstart: '@day+0 16:00', dtend: '@day+0 17:00', eventTimezone: 'UTC', allDay: 0 },"
			+ " { calendar_id: 1, title: 'Trip', dtstart: '@day+2', dtend: '@day+3', eventTimezone: 'UTC', allDay: 1 } ] }";

	/** The phone with these rows, after the app started and read them. */
	static void Events( String json ) throws Exception {
		// The rows go in before the app starts, so its first read already holds them and callers
		// can look events up straight after.
		Steps.Insert( json );
		Steps.StartApp();
	}

	/**
	 * Fails with the caption as message when no held event matches, so callers use the result
	 * without a null check.
	 */
	static Event Find( String caption ) {
		Event event = Steps.Event( caption );
		assertNotNull( caption, event );
		return event;
	}

	/** The menu a tap on the event's widget row opens. */
	static ContextMenu EventMenu( String caption ) {
		// Builds the menu from the held event itself; the date, balance and notification tests
		// hand Views.Menu an Intent instead.
		return Views.Menu( Find( caption ) );
	}

	/** A tap on an event row of the widget opens its menu; its buttons open the settings, the event list, the quick add dialog and the more-actions dialog. */
	@Test
	public void widgetTapOpensTheEventMenu() throws Exception {
		Events( CALENDAR );
		ContextMenu menu = EventMenu( "Dentist" );
		// The menu's header is the caption in the form GetEventCaption( false, true, false )
		// gives, the form every menu check here uses.
		assertNotNull( Views.Find( Views.Screen( menu ), Find( "Dentist" ).GetEventCaption( false, true, false ) ) );
		Views.Click( Views.Screen( menu ), R.string.setup );
		// Settings is started for a result, so it is read with getNextStartedActivityForResult,
		// while the event list below is a plain start.
		assertEquals( MainPreferenceActivity.class.getName(), shadowOf( menu ).getNextStartedActivityForResult().intent.getComponent().getClassName() );
		Views.Click( Views.Screen( menu ), R.string.addCalendarEventDialog );
		Intent add = shadowOf( menu ).getNextStartedActivityForResult().intent;
		assertEquals( CalendarEventDialog.class.getName(), add.getComponent().getClassName() );
		// The quick add dialog gets the day as an mDate string; from a menu of today's event that
		// day is today.
		assertEquals( DateTime.GetStringFromDate( DateTime.SavedTodayLong ), add.getStringExtra( "mDate" ) );
		Views.Click( Views.Screen( menu ), R.string.eventListView );
		assertEquals( AllEventList.class.getName(), shadowOf( menu ).getNextStartedActivity().getComponent().getClassName() );
		// After the event-list click the menu is finishing, so the remaining buttons are tried on
		// a freshly opened menu.
		assertTrue( menu.isFinishing() );

		menu = EventMenu( "Dentist" );
		Views.Click( Views.Screen( menu ), R.string.additionalActions );
		// Update data lives in the more-actions dialog, not in the menu, so this click goes to
		// Views.Dialog().
		Views.Click( Views.Dialog(), R.string.updateData );
		assertTrue( menu.isFinishing() );
		Steps.Settle();
		menu = EventMenu( "Dentist" );
		Views.Click( Views.Screen( menu ), R.string.back );
		assertTrue( menu.isFinishing() );
		// Back starts the home screen through the application, so its intent is read from the
		// app's shadow, not the menu's.
		assertTrue( shadowOf( Steps.App() ).getNextStartedActivity().hasCategory( Intent.CATEGORY_HOME ) );
	}

	/** The event's rows store its visibility, lead interval and colour. */
	@Test
	public void eventRowsStoreVisibilityIntervalAndColour() throws Exception {
		Events( CALENDAR );
		ContextMenu menu = EventMenu( "Dentist" );
		( (CheckBox) Views.Get( Views.Screen( menu ), R.string.eventVisibilityHide ) ).setChecked( true );
		// Ticking hide alone closes the menu; no confirming click is needed.
		assertTrue( menu.isFinishing() );
		assertTrue( EventVisibility.IsHidden( Find( "Dentist" ) ) );

		menu = EventMenu( "Dentist" );
		// The interval row is found by its full label: the caption, a newline, and the current
		// value -1 as IntervalToString renders it for this event.
		Views.Find( Views.Screen( menu ), Global.String( R.string.eventInterval ) + ":\n" + EventIntervalArray.IntervalToString( -1, false, Find( "Dentist" ) ) ).performClick();
		Views.Item( ShadowAlertDialog.getLatestAlertDialog(), EventIntervalArray.IntervalToString( 1000, false, Find( "Dentist" ) ) );
		// The picked item is read back as 1000 from the list's IntervalArray; the zero delta picks
		// the floating-point assertEquals.
		assertEquals( 1000, Global.EventList().IntervalArray.GetEventInterval( Find( "Dentist" ) ), 0 );

		menu = EventMenu( "Dentist" );
		// The colour control is the view labelled "A"; Swatch picks red and Ok confirms.
		Views.Find( Views.Screen( menu ), "A" ).performClick();
		Views.Swatch( Color.RED );
		Views.Ok();
		// The colour is kept under the class name and the caption for colour, and the held event's
		// mColorTB changes too, so both are checked.
		assertEquals( Color.RED, Global.EventList().ColorArray.GetEventColor( "CalendarEvent", Find( "Dentist" ).GetCaptionForColor() ).Text );
		assertEquals( Color.RED, Find( "Dentist" ).mColorTB.Text );
	}

	/** A date tap opens the day's menu (day off); "choose the day" of an event's Move, then Paste in the menu of the day tapped in the event list moves the event there. */
	@Test
	public void dateMenuMarksDayOffAndPastesTheMovedEvent() throws Exception {
		Events( CALENDAR );
		long day = DateTime.AddDays( DateTime.SavedTodayLong, 5 );
		// Builds the intent a widget date tap sends, with action openContextMenu and the day five
		// days ahead as a string.
		ContextMenu menu = Views.Menu( AppSelectPreference.GetActionIntent( "eventListWidgetDateTapAction", "openContextMenu", DateTime.GetStringFromDate( day ), null, 0 ) );
		assertNotNull( Views.Find( Views.Screen( menu ), Event.DaysToToString( day ) ) );
		( (CheckBox) Views.Get( Views.Screen( menu ), R.string.dayOff ) ).setChecked( true );
		// The day-off box writes straight into DayOffArray for that day.
		assertTrue( Global.EventList().DayOffArray.GetDayDayOff( day ) );

		long trip = Find( "Trip" ).ID;
		menu = EventMenu( "Trip" );
		Views.Click( Views.Screen( menu ), R.string.moveCalendarEvent );
		Views.Click( Views.Dialog(), R.string.chooseTheDay );
		// Choose the day records the Trip's ID in MovedCalendarEventID and then starts the event
		// list.
		assertEquals( trip, EventList.MovedCalendarEventID );
		Intent list = shadowOf( menu ).getNextStartedActivity();
		assertEquals( AllEventList.class.getName(), list.getComponent().getClassName() );
		AllEventList events = Robolectric.buildActivity( AllEventList.class, list ).setup().get();
		assertNotNull( Views.Find( Views.Screen( events ), Global.String( R.string.tapOnDayToPasteCalendarEvent ) ) );

		// The intent a day tap in the event list sends, built by hand: FromWidget false plus the
		// day as mDate.
		Intent dayTap = new Intent( events, ContextMenu.class ).setAction( "dateContextMenu" ).putExtra( "FromWidget", false )
				.putExtra( "ShowShopperListVisibility", false ).putExtra( "mDate", DateTime.GetStringFromDate( day ) );
		menu = Views.Menu( dayTap );
		Views.Click( Views.Screen( menu ), R.string.paste );
		// Paste sets MovedCalendarEventID back to -1.
		assertEquals( -1, EventList.MovedCalendarEventID );
		Steps.Settle();
		List<String> trips = Steps.Rows( "content://com.android.calendar/events", "title = ?", new String[]{ "Trip" }, "dtstart" );
		assertEquals( 1, trips.size() );
		// The single Trip row's dtstart, reduced to its date by GetDate, equals the tapped day.
		assertEquals( day, DateTime.GetDate( Long.parseLong( trips.get( 0 ) ) ) );
	}

	/** A tap on a web-load balance opens the balance menu: the accounts screen, the account's refresh, marking the balances read. */
	@Test
	public void balanceMenuRefreshesAndMarksRead() throws Exception {
		Steps.StartService();
		// Account 3, named Bank, with one balance main_1; the tap intent below is built for that
		// first balance.
		Steps.WebLoadAccount( 3, "Bank", "bank.xml", "main_1", "Card", "12.5" );
		AbsBalanceList list = Global.GetWebLoadAccountList();
		AbsBalanceList.BaseAccount account = list.AccountList.get( 3L );
		Intent tap = AbsBalanceList.GetBalanceContextMenu( list, account, account.first() );
		ContextMenu menu = Views.Menu( tap );
		assertNotNull( Views.Find( Views.Screen( menu ), "Bank" ) );
		Views.Click( Views.Screen( menu ), R.string.openAccountList );
		assertEquals( WebLoadAccountListActivity.class.getName(), shadowOf( menu ).getNextStartedActivity().getComponent().getClassName() );
		Views.Click( Views.Screen( menu ), R.string.refresh_account );
		// The default 0 makes a missing ACCOUNT_ID extra fail the check.
		assertEquals( 3L, Steps.Started( WebLoadRefreshService.class ).getLongExtra( "ACCOUNT_ID", 0 ) );
		assertTrue( menu.isFinishing() );

		menu = Views.Menu( tap );
		Views.Click( Views.Screen( menu ), R.string.setBalancesAsRead );
		assertTrue( menu.isFinishing() );
		// Only the key's start and its end _3_main_1, the account and balance ids, are checked;
		// the middle part may be anything.
		assertTrue( Global.Prefs_2.getAll().keySet().stream().anyMatch( k -> k.startsWith( "BalanceReseted" ) && k.endsWith( "_3_main_1" ) ) );
	}

	/** On the set time a contact's birthday today is told in the status bar; the notification opens the contact's menu. */
	@Test
	public void birthdayNotificationOpensTheContactMenu() throws Exception {
		Calendar now = Calendar.getInstance();
		// The notification time is the current hour and minute, so the time tick sent below falls
		// on it.
		Steps.Prefs( "eventListWidgetContactNotify", true, "eventListWidgetContactNotificationTime", TimePreference.GetDateTime( now.get( Calendar.HOUR_OF_DAY ), now.get( Calendar.MINUTE ) ) );
		// One raw contact with a name row and a type 3 event row, a birthday dated today's month
		// and day in 1990.
		Events( "{ 'content://com.android.contacts/raw_contacts': [ { account_name: 'me', account_type: 'LOCAL' } ],"
				+ " 'content://com.android.contacts/data': [ { raw_contact_id: 1, mimetype: 'vnd.android.cursor.item/name', data1: 'Anna Smith', data2: 'Anna', data3: 'Smith' },"
				+ " { raw_contact_id: 1, mimetype: 'vnd.android.cursor.item/contact_event', data1: '@date+0 1990-MM-dd', data2: 3 } ] }" );
		Steps.Send( new Intent( Intent.ACTION_TIME_TICK ) );
		// The birthday notice is picked by its channel; get() fails the test if none was posted.
		Notification birthday = Steps.Notifications().getAllNotifications().stream().filter( n -> n.getChannelId().equals( Global.CONTACT_NOTIFICATION_CHANNEL_ID ) ).findFirst().get();
		assertTrue( birthday.extras.getCharSequence( Notification.EXTRA_TEXT ).toString().contains( "Anna" ) );
		// The saved intent behind the notice has action contactNotification and opens the same
		// ContextMenu with the contact's event.
		Intent open = shadowOf( birthday.contentIntent ).getSavedIntent();
		assertEquals( "contactNotification", open.getAction() );
		ContextMenu menu = Views.Menu( open );
		assertNotNull( Views.Find( Views.Screen( menu ), Find( "Anna" ).GetEventCaption( false, true, false ) ) );
	}
}
