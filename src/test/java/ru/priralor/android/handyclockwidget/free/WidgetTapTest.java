/*
 * Robolectric tests of the widgets' tap handling, end to end. Each test seeds content providers
 * with Steps.Insert, sets preferences with Steps.Prefs and starts the service. It then either
 * clicks a view in a placed widget or sends the intent a tap would produce. After each tap it
 * checks the effect in the widget's text, in provider rows, or in static state such as Global and
 * EventListView fields. The second test runs its taps in sequence on that shared state, so the
 * order of its steps matters.
 */
package ru.priralor.android.handyclockwidget.free;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormatSymbols;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.priralor.android.handyclockwidget.free.Steps.App;

@RunWith(RobolectricTestRunner.class)
public class WidgetTapTest {
	/**
	 * A provider entry without enclosing braces, so tests can wrap it alone or combine it with
	 * other entries.
	 */
	static final String CALLS = "'content://call_log/calls': [ { 'number': '+15550100', 'name': 'Bob', 'date': '@now-30m', 'duration': 0, 'type': 3, 'new': 1, 'is_read': 0 } ]";

	/**
	 * Sends the widget action intent for the given extra, the same route the widget's buttons use,
	 * instead of clicking a view.
	 */
	static void Tap( String extra ) throws InterruptedException {
		Steps.Send( Widget.CreateWidgetActionIntent( extra ) );
	}

	/** A tap on the missed call in a placed widget marks the calls read, and the widget drops it. */
	@Test
	public void tapOnMissedCallMarksCallsRead() throws Exception {
		Steps.Insert( "{ " + CALLS + " }" );
		Steps.Prefs( "eventListWidgetShowMissedCallEvents", true );
		Steps.StartService();
		Steps.Place( WidgetTimeEventList42.class );
		// Checks the caller's name before the tap, so the later assertFalse proves the tap removed
		// it rather than that it was never drawn.
		assertTrue( Views.Text( Steps.Widget( WidgetTimeEventList42.class ) ).contains( "Bob" ) );
		// Clicks the view inside the placed widget instead of building the intent, so the click
		// wiring of missedCallLayout is tested too.
		Steps.Widget( WidgetTimeEventList42.class ).findViewById( R.id.missedCallLayout ).performClick();
		Steps.Settle();
		// Uses the same type and is_read values that CALLS inserts, so zero rows means the tapped
		// call was marked read in the provider.
		assertEquals( 0, Steps.Rows( "content://call_log/calls", "type = 3 AND is_read = 0", null, "number" ).size() );
		assertFalse( Views.Text( Steps.Widget( WidgetTimeEventList42.class ) ).contains( "Bob" ) );
	}

	/** The widgets' other taps, as their broadcasts reach the receiver while the service runs. */
	@Test
	public void tapsReachTheirTargets() throws Exception {
		Steps.Insert( "{ 'content://sms/inbox': [ { 'address': '+15550101', 'body': 'See you at seven', 'date': '@now-10m', 'read': 0 } ],"
				+ " 'content://com.vladyud.balance.BalanceProvider/accounts': [ { 'account_name': 'Phone', 'account_provider_type': 'mts', 'account_status': 1, 'account_update_time': '@now-1h' } ] }" );
		Steps.Prefs( "eventListWidgetShowLastCallEvents", true, "eventListWidgetShowSMSEvents", true, "eventListWidgetShowBalanceBY", true, "monthCalendarTapToggle", true );
		Steps.StartService();
		// This call goes in only after the service started, so the assertion that follows checks
		// that a change made while it runs reaches Global.WSLastCall.
		Steps.Insert( "{ 'content://call_log/calls': [ { 'number': '+15550102', 'name': 'Eve', 'date': '@now', 'duration': 70, 'type': 2 } ] }" );
		Steps.Settle();
		assertTrue( Global.WSLastCall.Enabled );
		Tap( "CloseLastCall" );
		assertFalse( Global.WSLastCall.Enabled );

		Steps.Send( Global.WSSMSList.List.first().CreateDeleteSMSIntent( false ) );
		// The in-memory list must be empty at once after the send, while the provider row may
		// update later, hence the WaitFor that follows.
		assertTrue( Global.WSSMSList.List.isEmpty() );
		Steps.WaitFor( () -> Steps.Rows( "content://sms/inbox", "read = 0", null, "body" ).isEmpty() );

		AbsBalanceList balances = Global.Store.WSBalanceByList;
		AbsBalanceList.BaseAccount account = balances.AccountList.values().iterator().next();
		// The two extras name the balance list and the account, which is how the receiver finds
		// the entry to expand.
		Steps.Send( Widget.CreateWidgetActionIntent( "BalanceAccountExpandToggle" ).putExtra( "BalanceListName", balances.Name ).putExtra( "ACCOUNT_ID", account.ID ) );
		assertTrue( account.IsExpandedWidgetTop );

		Steps.Place( WidgetMonthCalendar21.class );
		String[] months = new DateFormatSymbols().getMonths();
		int month = Calendar.getInstance().get( Calendar.MONTH );
		// The modulo wraps December to January: month 11 gives (11 + 1) % 12 = 0. Checking absence
		// first proves that the next tap brought the name in.
		assertFalse( Views.Text( Steps.Widget( WidgetMonthCalendar21.class ) ).contains( months[( month + 1 ) % 12] ) );
		Tap( MonthCalendarView.EXTRA_CHANGE_MONTH_NEXT );
		assertTrue( Views.Text( Steps.Widget( WidgetMonthCalendar21.class ) ).contains( months[( month + 1 ) % 12] ) );
		Tap( MonthCalendarView.EXTRA_CHANGE_MONTH_PREV );
		// After next and then prev, the current month's name must be back, so the two taps undo
		// each other.
		assertTrue( Views.Text( Steps.Widget( WidgetMonthCalendar21.class ) ).contains( months[month] ) );
		// The tap toggle only acts because monthCalendarTapToggle was set true in the preferences
		// above.
		assertFalse( Global.WSMonthCalendarView.IsVisible( false, WidgetSource.WidgetType.Home ) );
		Tap( MonthCalendarView.cExtraTapToggle );
		assertTrue( Global.WSMonthCalendarView.IsVisible( false, WidgetSource.WidgetType.Home ) );

		Steps.Send( Widget.CreateWidgetActionIntent( "ShowHiddenDayEvent" ).putExtra( "Date", DateTime.SavedTodayLong ) );
		assertEquals( DateTime.SavedTodayLong, EventListView.mHiddenEventDayExpanded );
		Tap( "HideHiddenDayEvent" );
		// HideHiddenDayEvent must reset the expanded day to 0, not merely to another date.
		assertEquals( 0, EventListView.mHiddenEventDayExpanded );

		EventListFilter.BaseFilter filter = Global.EventListFilter().List.get( 0 );
		// Makes the first filter differ from its default, so the assertion below passes only if
		// the tap restored the defaults.
		filter.IsShown = !filter.IsDefault;
		Tap( "SetEventFilterByDefault" );
		assertTrue( Global.EventListFilter().IsSetByDefault() );

		Steps.Insert( "{ 'content://com.android.contacts/raw_contacts': [ { 'account_name': 'me', 'account_type': 'LOCAL' } ],"
				+ " 'content://com.android.contacts/data': [ { 'raw_contact_id': 1, 'mimetype': 'vnd.android.cursor.item/name', 'data1': 'Anna Smith', 'data2': 'Anna', 'data3': 'Smith' },"
				+ " { 'raw_contact_id': 1, 'mimetype': 'vnd.android.cursor.item/contact_event', 'data1': '@date+1 1990-MM-dd', 'data2': 3 } ] }" );
		// The contact was inserted after the service started, so its birthday must be absent until
		// the updateEvents tap reloads the events.
		assertNull( Steps.Event( "Anna" ) );
		Tap( "updateEvents" );
		Event birthday = Steps.Event( "Anna" );
		assertNotNull( birthday );
		// Builds the fill-in intent a scrolling list row sends for this event's context menu, then
		// checks that it starts ContextMenu carrying the event's ClassName.
		Steps.Send( Widget.GetFillInIntent( EventListView.CreateContextMenuIntent( birthday.EventDate, birthday ), Global.ScrollRemoteViewsFactory_2.new EventScrollItem( birthday ) ) );
		Intent menu = shadowOf( App() ).getNextStartedActivity();
		assertEquals( ContextMenu.class.getName(), menu.getComponent().getClassName() );
		assertEquals( birthday.ClassName, menu.getStringExtra( "ClassName" ) );
	}
}
