package ru.priralor.android.handyclockwidget.free;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.Telephony;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.priralor.android.handyclockwidget.free.ServiceHost.*;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
	static ShadowNotificationManager Notifications() {
		return shadowOf( (NotificationManager) App().getSystemService( Context.NOTIFICATION_SERVICE ) );
	}

	static Event Find( String caption ) {
		synchronized ( Global.EventList() ) {
			for ( Event event : Global.EventList().List )
				if ( event.GetEventCaption( false, false, false ).contains( caption ) )
					return event;
		}
		return null;
	}

	/** The phone reports the app's service as running, as it does while the service runs. */
	static void ServiceRuns() {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName( App(), MainService.class );
		shadowOf( (ActivityManager) App().getSystemService( Context.ACTIVITY_SERVICE ) ).setServices( Collections.singletonList( info ) );
	}

	/** The alarm goes off as AlarmManager sends it. */
	static void Fire( ShadowAlarmManager.ScheduledAlarm alarm ) throws Exception {
		alarm.operation.send( App(), 0, new Intent().putExtra( Intent.EXTRA_ALARM_COUNT, 1 ) );
		Start.Idle( 2 );
	}

	/** A reminder set in the event's context menu fires while the service runs; Hide hides the event, Delete deletes it, each taking the reminder away. */
	@Test
	public void reminderFromTheContextMenuFiresWithWorkingButtons() throws Exception {
		Phone( BackgroundTest.TODAY_EVENT );
		StartService();
		Event event = Find( "Dentist" );
		Intent tap = new Intent( App(), ContextMenu.class );
		event.SetupIntent( tap );
		ContextMenu menu = Robolectric.buildActivity( ContextMenu.class, tap ).setup().get();
		Click( menu.getWindow().getDecorView(), App().getString( R.string.notification ) );
		String now = String.format( "%tH%<tM", Calendar.getInstance() );
		for ( char digit : now.toCharArray() )
			Click( ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), String.valueOf( digit ) );
		shadowOf( Looper.getMainLooper() ).idle();
		ShadowAlarmManager.ScheduledAlarm alarm = null;
		for ( ShadowAlarmManager.ScheduledAlarm a : shadowOf( (AlarmManager) App().getSystemService( Context.ALARM_SERVICE ) ).getScheduledAlarms() )
			if ( "HandyClockEventNotify".equals( shadowOf( a.operation ).getSavedIntent().getAction() ) )
				alarm = a;
		assertNotNull( alarm );

		ServiceRuns();
		Fire( alarm );
		int id = event.ID.intValue();
		Notification reminder = Notifications().getNotification( EventNotifyArray.NOTIF_TAG_NOTIFY_EVENT, id );
		assertNotNull( reminder );
		Tap( reminder.contentView, R.id.notificationBtnHide );
		Start.Idle( 2 );
		assertTrue( EventVisibility.IsHidden( event ) );
		assertNull( Notifications().getNotification( EventNotifyArray.NOTIF_TAG_NOTIFY_EVENT, id ) );

		Fire( alarm );
		Tap( Notifications().getNotification( EventNotifyArray.NOTIF_TAG_NOTIFY_EVENT, id ).contentView, R.id.notificationBtnDelete );
		Start.Idle( 2 );
		assertNull( Notifications().getNotification( EventNotifyArray.NOTIF_TAG_NOTIFY_EVENT, id ) );
		try ( Cursor rows = App().getContentResolver().query( CalendarContract.Events.CONTENT_URI, null, null, null, null ) ) {
			assertEquals( 0, rows.getCount() );
		}
	}

	/** On the set time a contact's birthday today is told in the status bar, which opens the contact's menu. */
	@Test
	public void birthdayIsNotified() throws Exception {
		Calendar now = Calendar.getInstance();
		Phone( "{ 'content://com.android.contacts/raw_contacts': [ { 'account_name': 'me', 'account_type': 'LOCAL' } ],"
				+ " 'content://com.android.contacts/data': [ { 'raw_contact_id': 1, 'mimetype': 'vnd.android.cursor.item/name', 'data1': 'Anna Smith', 'data2': 'Anna', 'data3': 'Smith' },"
				+ " { 'raw_contact_id': 1, 'mimetype': 'vnd.android.cursor.item/contact_event', 'data1': '@date+0 1990-MM-dd', 'data2': 3 } ] }",
				"eventListWidgetContactNotify", true,
				"eventListWidgetContactNotificationTime", TimePreference.GetDateTime( now.get( Calendar.HOUR_OF_DAY ), now.get( Calendar.MINUTE ) ) );
		StartService();
		App().sendBroadcast( new Intent( Intent.ACTION_TIME_TICK ) );
		Start.Idle( 1 );
		Notification birthday = Notifications().getNotification( "ContactEvent", 1 );
		assertNotNull( birthday );
		assertTrue( birthday.extras.getCharSequence( Notification.EXTRA_TEXT ).toString().contains( "Anna" ) );
		Intent open = shadowOf( birthday.contentIntent ).getSavedIntent();
		assertEquals( ContextMenu.class.getName(), open.getComponent().getClassName() );
		assertEquals( "contactNotification", open.getAction() );
	}

	/** A new SMS is told in the status bar; a tap on it opens the SMS app, marks it read and takes the notification away. */
	@Test
	public void newSmsIsNotifiedAndOpens() throws Exception {
		Phone( null, "eventListWidgetShowSMSEvents", true, "smsNotification", true );
		StartService();
		Phone( "{ 'content://sms/inbox': [ { 'address': '+15550101', 'body': 'See you at seven', 'date': '@now-1m', 'read': 0 } ] }" );
		App().sendBroadcast( new Intent( Telephony.Sms.Intents.SMS_RECEIVED_ACTION ) );
		Start.Idle( 5 );
		Notification sms = Notifications().getNotification( "SMSItem", 1 );
		assertNotNull( sms );
		Tap( sms.contentView, R.id.SMSItemFrameLayout );
		Start.Idle( 2 );
		Intent smsApp = shadowOf( App() ).getNextStartedActivity();
		assertEquals( Intent.ACTION_VIEW, smsApp.getAction() );
		assertEquals( Uri.fromParts( "sms", "+15550101", null ), smsApp.getData() );
		assertNull( Notifications().getNotification( "SMSItem", 1 ) );
		try ( Cursor rows = App().getContentResolver().query( Uri.parse( "content://sms/inbox" ), null, "read = 0", null, null ) ) {
			assertEquals( 0, rows.getCount() );
		}
	}
}

