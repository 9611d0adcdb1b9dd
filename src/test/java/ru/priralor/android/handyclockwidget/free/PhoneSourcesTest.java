/*
 * Checks the phone-data widget sources: missed calls, the last call, the SMS list and SMS spending
 * sums. Each test writes rows with Steps.Insert into the call log, SMS, contacts and calendar
 * providers the Phone application installs. It then starts or updates the service and lets work
 * settle. Finally it reads the source's state on Global or the texts of its inflated remote views.
 * Writes the app makes back into the providers, such as marking calls or messages read, are
 * checked by querying rows with Steps.Rows, polling with Steps.WaitFor where the write may land
 * later.
 */
package ru.priralor.android.handyclockwidget.free;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhoneSourcesTest {
	/**
	 * Provider URIs used both for inserting rows and for reading them back.
	 */
	static final String CALLS = "content://call_log/calls", INBOX = "content://sms/inbox";

	/**
	 * One contact whose number is the one later calls and messages come from, so the app can
	 * resolve a name the log or inbox lacks.
	 */
	static void Bob() throws Exception {
		Steps.Insert( "{'content://com.android.contacts/raw_contacts': [ { 'account_type': 'LOCAL' } ], 'content://com.android.contacts/data': ["
				+ " { 'raw_contact_id': 1, 'mimetype': 'vnd.android.cursor.item/name', 'data2': 'Bob', 'data3': 'Brown' },"
				+ " { 'raw_contact_id': 1, 'mimetype': 'vnd.android.cursor.item/phone_v2', 'data1': '+15550100' } ] }" );
	}

	/** The latest unread missed call is shown (name from the contacts when the log has none) until the calls are marked read. */
	@Test
	public void missedCalls() throws Exception {
		Bob();
		Steps.Prefs( "eventListWidgetShowMissedCallEvents", true );
		Steps.StartService();
		long missed = Steps.Time( "@now-30m" );
		// Besides the one 30 minutes old, the 90-minute row is older, the 10-minute row is already
		// read, and the 5-minute row has another type and a duration; the test expects only the
		// 30-minute call to be shown.
		Steps.Insert( "{'" + CALLS + "': [ { 'number': '+15550199', 'name': 'Ann', 'date': '@now-90m', 'duration': 0, 'type': 3 },"
				+ " { 'number': '+15550100', 'date': " + missed + ", 'duration': 0, 'type': 3 },"
				+ " { 'number': '+15550177', 'name': 'Cid', 'date': '@now-10m', 'duration': 0, 'type': 3, 'is_read': 1 },"
				+ " { 'number': '+15550155', 'name': 'Dan', 'date': '@now-5m', 'duration': 40, 'type': 1 } ] }" );
		Steps.Settle();
		assertTrue( Global.WSMissedCall.IsExists );
		// The logged row has no name, so the second text is the contact's name found by the
		// number.
		assertEquals( Arrays.asList( DateTime.TimeToStringMin( DateTime.Get( missed ) ), "Bob Brown" ), Views.Texts( Views.Apply( Global.WSMissedCall.CreateRemoteViews( WidgetSource.WidgetType.Home ) ) ) );
		Global.WSMissedCall.SetAllCallAsRead();
		// Rows come back in insertion order; the last one, of the other type, keeps is_read 0.
		assertEquals( Arrays.asList( "1", "1", "1", "0" ), Steps.Rows( CALLS, null, null, "is_read" ) );
		// Nothing unread is left, so no view is built at all.
		assertNull( Global.WSMissedCall.CreateRemoteViews( WidgetSource.WidgetType.Home ) );
	}

	/** Pins the app's clock this many minutes on, at the whole minute. */
	static void Later( int minutes ) {
		java.util.Calendar later = DateTime.Now();
		later.add( java.util.Calendar.MINUTE, minutes );
		// Pins the clock through a string round trip of the shifted time.
		DateTime.SetCurrentDateTime( DateTime.ToString( DateTime.ToLong( later ) ) );
	}

	/** An outgoing, answered call made while the app runs is shown with its contact, length and the time since it ended, for the minutes set. */
	@Test
	public void lastCall() throws Exception {
		Bob();
		Steps.Prefs( "eventListWidgetShowLastCallEvents", true, "eventListWidgetLastCallMinutesToShow", "30" );
		Steps.StartService();
		Steps.Insert( "{'" + CALLS + "': [ { 'number': '+15550199', 'date': '@now-60m', 'duration': 50, 'type': 2 } ] }" );
		Steps.Settle();
		assertFalse( Global.WSLastCall.IsActive() );
		Later( 1 );
		// At the new time: an answered outgoing call of 125 s, one of zero length, and one of
		// another type; the 125 s call is the one expected.
		Steps.Insert( "{'" + CALLS + "': [ { 'number': '+15550100', 'date': '@now', 'duration': 125, 'type': 2 },"
				+ " { 'number': '+15550155', 'date': '@now', 'duration': 0, 'type': 2 }, { 'number': '+15550166', 'date': '@now', 'duration': 70, 'type': 1 } ] }" );
		Steps.Settle();
		assertTrue( Global.WSLastCall.IsActive() );
		List<String> texts = Views.Texts( Views.Apply( Global.WSLastCall.CreateRemoteViews( WidgetSource.WidgetType.Home ) ) );
		assertEquals( Arrays.asList( Global.String( R.string.lastCallEvents ), "Bob Brown" ), texts.subList( 0, 2 ) );
		// 125 s formats as 02:05 (two minutes, five seconds).
		assertTrue( texts.get( 2 ).startsWith( "02:05" ) );
		Later( 15 );
		// Fifteen minutes after the call started, it ended 12 min 55 s ago, shown as 12 whole
		// minutes.
		assertEquals( "02:05, 12" + Global.String( R.string.minutesShort ), Views.Texts( Views.Apply( Global.WSLastCall.CreateRemoteViews( WidgetSource.WidgetType.Home ) ) ).get( 2 ) );
		Later( 16 );
		// Now 31 minutes after the call started, past the 30 set.
		assertFalse( Global.WSLastCall.IsActive() );
	}

	static List<String> Sms() {
		List<String> result = new ArrayList<>();
		// The list is read under its own lock, so the snapshot is not taken while the service
		// changes it.
		synchronized ( Global.WSSMSList.List ) {
			for ( SMSList.SMSItem item : Global.WSSMSList.List )
				result.add( ( item.mPriceCategory.isEmpty() ? item.Sender : item.mPriceCategory ) + ": " + item.Body );
		}
		return result;
	}

	/** Inbox messages are listed; closing one marks it read and keeps it away; one is saved from its menu as an all-day calendar event. */
	@Test
	public void smsReadAndSaved() throws Exception {
		Bob();
		// A writable calendar must exist for the save-to-calendar step to have somewhere to write.
		Steps.Insert( "{'content://com.android.calendar/calendars': [ { 'account_name': 'me', 'account_type': 'LOCAL', 'calendar_displayName': 'Home', 'ownerAccount': 'me' } ] }" );
		Steps.Insert( "{'" + INBOX + "': [ { 'address': '+15550100', 'body': 'See you at seven', 'date': '@day+0 08:00' },"
				+ " { 'address': '+15550199', 'body': 'Dinner on Friday?', 'date': '@day+0 08:30' } ] }" );
		Steps.Prefs( "eventListWidgetShowSMSEvents", true );
		Steps.StartService();
		assertEquals( Arrays.asList( "+15550100: See you at seven", "+15550199: Dinner on Friday?" ), Sms() );
		assertTrue( Views.Texts( Views.Apply( Global.WSSMSList.CreateRemoteViews( WidgetSource.WidgetType.Home ) ) ).contains( "Bob Brown" ) );

		SMSList.SMSItem first = Global.WSSMSList.List.first();
		// Closing with false is expected to mark the row read, not delete it; WaitFor polls
		// because the write can land later.
		Global.WSSMSList.processSMSAction( first.CreateDeleteSMSIntent( false ) );
		Steps.WaitFor( () -> Steps.Rows( INBOX, "address = ?", new String[]{ "+15550100" }, "read" ).equals( Arrays.asList( "1" ) ) );
		// The list is rebuilt from the inbox, so the read message drops out.
		Steps.Update();
		assertEquals( Arrays.asList( "+15550199: Dinner on Friday?" ), Sms() );

		Global.WSSMSList.processSMSAction( Global.WSSMSList.List.first().CreateOpenSMSMenuIntent() );
		Intent menu = shadowOf( Steps.App() ).getNextStartedActivity();
		// The menu intent starts MessageBox; building it with that intent shows the menu dialog.
		Robolectric.buildActivity( MessageBox.class, menu ).setup();
		Views.Find( ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), Global.String( R.string.save_SMS_to_calendar ) ).performClick();
		Steps.Settle();
		assertTrue( Steps.Rows( CalendarTest.EVENTS, null, null, "description" ).contains( "Dinner on Friday?" ) );
		assertEquals( Arrays.asList( "+15550199" ), Steps.Rows( CalendarTest.EVENTS, null, null, "title" ) );
		// Saved as an all-day event, so dtstart is today's midnight in UTC.
		assertEquals( Arrays.asList( String.valueOf( CalendarTest.UtcDay( 0 ) ) ), Steps.Rows( CalendarTest.EVENTS, null, null, "dtstart" ) );
		// Saving also marks the second message read, leaving both rows read.
		Steps.WaitFor( () -> Steps.Rows( INBOX, null, null, "read" ).equals( Arrays.asList( "1", "1" ) ) );
		assertEquals( 0, Sms().size() );
	}

	/** Spending from bank SMS: rules with a group, the sender of a category, excluded texts, sums per day, per category and over all; a closed SMS leaves the sums, also after a restart. */
	@Test
	public void smsPrices() throws Exception {
		// BANK is the only sender counted for Card, so SHOP's purchase stays unpriced. Rule and
		// exclude lists are split on newlines, and the blank entries are expected not to stop
		// Withdrawal matching or Declined being excluded.
		Steps.Prefs( "eventListWidgetShowSMSEvents", true,
				"sms_price_cat1_show", true, "sms_price_cat1_caption", "Card", "sms_price_cat1_sender", "BANK", "sms_price_cat1_rule_list", "Purchase (\\d+[.]?\\d*)",
				"sms_price_cat2_show", true, "sms_price_cat2_caption", "Cash", "sms_price_cat2_rule_list", "\nWithdrawal (\\d+)",
				"sms_price_exclude_list", "Declined\n\nRefund" );
		Steps.Insert( "{'" + INBOX + "': [ { 'address': 'BANK', 'body': 'Purchase 300 RUB', 'date': '@day-1 08:00' },"
				+ " { 'address': 'BANK', 'body': 'Purchase 120.50 RUB shop A', 'date': '@day+0 08:00' },"
				+ " { 'address': 'BANK', 'body': 'Purchase 80 RUB; shop B', 'date': '@day+0 08:10' },"
				+ " { 'address': 'BANK', 'body': 'Purchase 50 RUB Declined', 'date': '@day+0 08:20' },"
				+ " { 'address': 'ATM', 'body': 'Withdrawal 1000', 'date': '@day+0 08:30' },"
				+ " { 'address': 'SHOP', 'body': 'Purchase 999', 'date': '@day+0 08:40' } ] }" );
		Steps.StartService();
		// Yesterday: Card 300. Today: Declined is excluded and SHOP is unpriced, both shown under
		// their senders. Card is 120.50 + 80 = 200.50, shown as 200, and Cash is 1000. Totals are
		// Card 500, Cash 1000 and all 1500.
		assertEquals( Arrays.asList( "Card: Card \u2211 = 300", "Card: Purchase 300 RUB",
				"BANK: Purchase 50 RUB Declined", "SHOP: Purchase 999", "Card: Card \u2211 = 200", "Card: Purchase 120.50 RUB shop A", "Card: Purchase 80 RUB; shop B",
				"Cash: Cash \u2211 = 1000", "Cash: Withdrawal 1000", "Card: Card \u2211\u2211 = 500", "Cash: Cash \u2211\u2211 = 1000", "\u2211: \u2211 \u2211\u2211 = 1500" ), Sms() );
		Global.WSSMSList.processSMSAction( Global.WSSMSList.List.stream().filter( item -> item.Body.endsWith( "shop B" ) ).findFirst().get().CreateDeleteSMSIntent( false ) );
		Steps.Settle();
		// Without shop B the Card day sum is 120 (120.50), its total 420 (420.50) and the overall
		// total 1420; subList skips yesterday's two lines and the two unpriced ones.
		assertEquals( Arrays.asList( "Card: Card \u2211 = 120", "Card: Purchase 120.50 RUB shop A", "Cash: Cash \u2211 = 1000", "Cash: Withdrawal 1000",
				"Card: Card \u2211\u2211 = 420", "Cash: Cash \u2211\u2211 = 1000", "\u2211: \u2211 \u2211\u2211 = 1420" ), Sms().subList( 4, 11 ) );
		// A new SMSList drops the in-memory state. Leaving Cash out of the overall total then
		// gives 420, showing that the closed SMS stays out of the sums after the restart.
		Global.WSSMSList = new SMSList();
		Steps.Prefs( "sms_price_cat2_include_in_all", false );
		Steps.Update();
		assertEquals( "\u2211: \u2211 \u2211\u2211 = 420", Sms().get( Sms().size() - 1 ) );
	}
}
