package ru.priralor.android.handyclockwidget.free;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.DateFormatSymbols;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.priralor.android.handyclockwidget.free.ServiceHost.*;

@RunWith(RobolectricTestRunner.class)
public class WidgetTapTest {
	static final String CALLS = "'content://call_log/calls': [ { 'number': '+15550100', 'name': 'Bob', 'date': '@now-30m', 'duration': 0, 'type': 3, 'new': 1, 'is_read': 0 } ]";

	static int Count( String uri, String where ) {
		try ( Cursor rows = App().getContentResolver().query( Uri.parse( uri ), null, where, null, null ) ) {
			return rows.getCount();
		}
	}

	static void Tap( String extra ) throws InterruptedException {
		Tap( Widget.CreateWidgetActionIntent( extra ) );
	}

	static void Tap( Intent intent ) throws InterruptedException {
		App().sendBroadcast( intent );
		Start.Idle( 2 );
	}

	/** A tap on the missed call in a placed widget marks the calls read, and the widget drops it. */
	@Test
	public void tapOnMissedCallMarksCallsRead() throws Exception {
		Phone( "{ " + CALLS + " }", "eventListWidgetShowMissedCallEvents", true );
		StartService();
		ShadowAppWidgetManager home = shadowOf( AppWidgetManager.getInstance( App() ) );
		home.setAlwaysRecreateViewsDuringUpdate( true );
		int id = home.createWidget( WidgetTimeEventList42.class, R.layout.widgetroot );
		Start.Idle( 2 );
		assertTrue( BackgroundTest.Text( home.getViewFor( id ) ).contains( "Bob" ) );
		home.getViewFor( id ).findViewById( R.id.missedCallLayout ).performClick();
		Start.Idle( 2 );
		assertEquals( 0, Count( "content://call_log/calls", "type = 3 AND is_read = 0" ) );
		assertFalse( BackgroundTest.Text( home.getViewFor( id ) ).contains( "Bob" ) );
	}

	/** The widgets' other taps, as their broadcasts reach the receiver while the service runs. */
	@Test
	public void tapsReachTheirTargets() throws Exception {
		Phone( "{ 'content://sms/inbox': [ { 'address': '+15550101', 'body': 'See you at seven', 'date': '@now-10m', 'read': 0 } ],"
				+ " 'content://com.vladyud.balance.BalanceProvider/accounts': [ { 'account_name': 'Phone', 'account_provider_type': 'mts', 'account_status': 1, 'account_update_time': '@now-1h' } ] }",
				"eventListWidgetShowLastCallEvents", true, "eventListWidgetShowSMSEvents", true, "eventListWidgetShowBalanceBY", true, "monthCalendarTapToggle", true );
		StartService();
		Phone( "{ 'content://call_log/calls': [ { 'number': '+15550102', 'name': 'Eve', 'date': '@now', 'duration': 70, 'type': 2 } ] }" );
		Start.Idle( 1 );
		assertTrue( Global.WSLastCall.Enabled );
		Tap( "CloseLastCall" );
		assertFalse( Global.WSLastCall.Enabled );

		Tap( Global.WSSMSList.List.first().CreateDeleteSMSIntent( false ) );
		assertTrue( Global.WSSMSList.List.isEmpty() );
		assertEquals( 0, Count( "content://sms/inbox", "read = 0" ) );

		AbsBalanceList balances = Global.Store.WSBalanceByList;
		AbsBalanceList.BaseAccount account = balances.AccountList.values().iterator().next();
		Tap( Widget.CreateWidgetActionIntent( "BalanceAccountExpandToggle" ).putExtra( "BalanceListName", balances.Name ).putExtra( "ACCOUNT_ID", account.ID ) );
		assertTrue( account.IsExpandedWidgetTop );

		ShadowAppWidgetManager home = shadowOf( AppWidgetManager.getInstance( App() ) );
		home.setAlwaysRecreateViewsDuringUpdate( true );
		int id = home.createWidget( WidgetMonthCalendar21.class, R.layout.widgetroot );
		String[] months = new DateFormatSymbols().getMonths();
		int month = Calendar.getInstance().get( Calendar.MONTH );
		assertFalse( BackgroundTest.Text( home.getViewFor( id ) ).contains( months[( month + 1 ) % 12] ) );
		Tap( MonthCalendarView.EXTRA_CHANGE_MONTH_NEXT );
		assertTrue( BackgroundTest.Text( home.getViewFor( id ) ).contains( months[( month + 1 ) % 12] ) );
		Tap( MonthCalendarView.EXTRA_CHANGE_MONTH_PREV );
		assertTrue( BackgroundTest.Text( home.getViewFor( id ) ).contains( months[month] ) );
		assertFalse( Global.WSMonthCalendarView.IsVisible( false, WidgetSource.WidgetType.Home ) );
		Tap( MonthCalendarView.cExtraTapToggle );
		assertTrue( Global.WSMonthCalendarView.IsVisible( false, WidgetSource.WidgetType.Home ) );

		Tap( Widget.CreateWidgetActionIntent( "ShowHiddenDayEvent" ).putExtra( "Date", DateTime.SavedTodayLong ) );
		assertEquals( DateTime.SavedTodayLong, EventListView.mHiddenEventDayExpanded );
		Tap( "HideHiddenDayEvent" );
		assertEquals( 0, EventListView.mHiddenEventDayExpanded );

		EventListFilter.BaseFilter filter = Global.EventListFilter().List.get( 0 );
		filter.IsShown = !filter.IsDefault;
		Tap( "SetEventFilterByDefault" );
		assertTrue( Global.EventListFilter().IsSetByDefault() );

		Phone( "{ 'content://com.android.contacts/raw_contacts': [ { 'account_name': 'me', 'account_type': 'LOCAL' } ],"
				+ " 'content://com.android.contacts/data': [ { 'raw_contact_id': 1, 'mimetype': 'vnd.android.cursor.item/name', 'data1': 'Anna Smith', 'data2': 'Anna', 'data3': 'Smith' },"
				+ " { 'raw_contact_id': 1, 'mimetype': 'vnd.android.cursor.item/contact_event', 'data1': '@date+1 1990-MM-dd', 'data2': 3 } ] }" );
		assertNull( ReminderTest.Find( "Anna" ) );
		Tap( "updateEvents" );
		Start.Idle( 5 );
		Event birthday = ReminderTest.Find( "Anna" );
		assertNotNull( birthday );
		Tap( Widget.GetFillInIntent( EventListView.CreateContextMenuIntent( birthday.EventDate, birthday ), Global.ScrollRemoteViewsFactory_2.new EventScrollItem( birthday ) ) );
		Intent menu = shadowOf( App() ).getNextStartedActivity();
		assertEquals( ContextMenu.class.getName(), menu.getComponent().getClassName() );
		assertEquals( birthday.ClassName, menu.getStringExtra( "ClassName" ) );
	}
}
