package ru.priralor.android.handyclockwidget.free;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.Telephony;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.priralor.android.handyclockwidget.free.Steps.App;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
	/** The phone reports the app's service as running, as it does while the service runs. */
	static void ServiceRuns() {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName( App(), MainService.class );
		shadowOf( (ActivityManager) App().getSystemService( Context.ACTIVITY_SERVICE ) ).setServices( Collections.singletonList( info ) );
	}

	/** The alarm goes off as AlarmManager sends it. */
	static void Fire( ShadowAlarmManager.ScheduledAlarm alarm ) throws Exception {
		alarm.operation.send( App(), 0, new Intent().putExtra( Intent.EXTRA_ALARM_COUNT, 1 ) );
		Steps.Settle();
	}

	/** Sets a reminder for now in the event's context menu and returns the alarm it schedules. */
	static ShadowAlarmManager.ScheduledAlarm Remind( Event event ) {
		Intent tap = new Intent( App(), ContextMenu.class );
		event.SetupIntent( tap );
		ContextMenu menu = Robolectric.buildActivity( ContextMenu.class, tap ).setup().get();
		Views.Click( Views.Screen( menu ), R.string.notification );
		String now = String.format( "%tH%<tM", Calendar.getInstance() );
		for ( char digit : now.toCharArray() )
			Views.Click( Views.Dialog(), String.valueOf( digit ) );
		shadowOf( Looper.getMainLooper() ).idle();
		ShadowAlarmManager.ScheduledAlarm alarm = null;
		for ( ShadowAlarmManager.ScheduledAlarm a : shadowOf( (AlarmManager) App().getSystemService( Context.ALARM_SERVICE ) ).getScheduledAlarms() )
			if ( "HandyClockEventNotify".equals( shadowOf( a.operation ).getSavedIntent().getAction() ) )
				alarm = a;
		assertNotNull( alarm );
		return alarm;
	}

	/** A reminder set in the event's context menu fires while the service runs; a tap opens the event's menu, Hide hides the event, Delete deletes it, each taking the reminder away. */
	@Test
	public void reminderFromTheContextMenuFiresWithWorkingButtons() throws Exception {
		Steps.Insert( BackgroundTest.TODAY_EVENT );
		Steps.StartService();
		Event event = Steps.Event( "Dentist" );
		ShadowAlarmManager.ScheduledAlarm alarm = Remind( event );

		ServiceRuns();
		Fire( alarm );
		int id = event.ID.intValue();
		Notification reminder = Steps.Notifications().getNotification( EventNotifyArray.NOTIF_TAG_NOTIFY_EVENT, id );
		assertNotNull( reminder );
		Views.Apply( reminder.contentView ).findViewById( R.id.notificationRoot ).performClick();
		Intent open = shadowOf( App() ).getNextStartedActivity();
		assertEquals( "eventNotification", open.getAction() );
		assertNotNull( Views.Find( Views.Screen( Views.Menu( open ) ), event.GetEventCaption( false, true, false ) ) );
		assertNull( Steps.Notifications().getNotification( EventNotifyArray.NOTIF_TAG_NOTIFY_EVENT, id ) );

		Fire( alarm );
		Views.Apply( Steps.Notifications().getNotification( EventNotifyArray.NOTIF_TAG_NOTIFY_EVENT, id ).contentView ).findViewById( R.id.notificationBtnHide ).performClick();
		Steps.Settle();
		assertTrue( EventVisibility.IsHidden( event ) );
		assertNull( Steps.Notifications().getNotification( EventNotifyArray.NOTIF_TAG_NOTIFY_EVENT, id ) );

		Fire( alarm );
		Views.Apply( Steps.Notifications().getNotification( EventNotifyArray.NOTIF_TAG_NOTIFY_EVENT, id ).contentView ).findViewById( R.id.notificationBtnDelete ).performClick();
		Steps.Settle();
		assertNull( Steps.Notifications().getNotification( EventNotifyArray.NOTIF_TAG_NOTIFY_EVENT, id ) );
		assertEquals( 0, Steps.Rows( CalendarContract.Events.CONTENT_URI.toString(), null, null, "title" ).size() );
	}

	/** A reminder set on today's event shows nothing when it fires after the event was moved to tomorrow in the calendar. */
	@Test
	public void reminderOfAnEventMovedOffTodayShowsNothing() throws Exception {
		Steps.Insert( BackgroundTest.TODAY_EVENT );
		Steps.StartService();
		Event event = Steps.Event( "Dentist" );
		ShadowAlarmManager.ScheduledAlarm alarm = Remind( event );
		ContentValues tomorrow = new ContentValues();
		tomorrow.put( "dtstart", Steps.Time( "@day+1 00:00" ) );
		tomorrow.put( "dtend", Steps.Time( "@day+1 23:59" ) );
		App().getContentResolver().update( CalendarContract.Events.CONTENT_URI, tomorrow, "title = ?", new String[]{ "Dentist" } );
		Steps.Update();

		ServiceRuns();
		Fire( alarm );
		assertNull( Steps.Notifications().getNotification( EventNotifyArray.NOTIF_TAG_NOTIFY_EVENT, event.ID.intValue() ) );
	}

	/** A reminder of an event whose title holds the list's separators ('_' and ';') is read back whole after a restart. */
	@Test
	public void reminderOfATitleWithSeparatorsSurvivesARestart() throws Exception {
		Steps.Insert( BackgroundTest.TODAY_EVENT.replace( "Dentist", "Dentist_2; room 5" ) );
		Steps.StartService();
		Event event = Steps.Event( "Dentist_2; room 5" );
		Remind( event );
		long time = Global.EventList().NotifyArray.GetEventNotify( event );
		assertTrue( time != EventNotifyArray.Default );
		assertEquals( time, new EventNotifyArray().GetEventNotify( event ) );
	}

	/** A new SMS is told in the status bar; a tap on it opens the SMS app, marks it read and takes the notification away. */
	@Test
	public void newSmsIsNotifiedAndOpens() throws Exception {
		Steps.Prefs( "eventListWidgetShowSMSEvents", true, "smsNotification", true );
		Steps.StartService();
		Steps.Insert( "{ 'content://sms/inbox': [ { 'address': '+15550101', 'body': 'See you at seven', 'date': '@now-1m', 'read': 0 } ] }" );
		Steps.Send( new Intent( Telephony.Sms.Intents.SMS_RECEIVED_ACTION ) );
		Notification sms = Steps.Notifications().getNotification( "SMSItem", 1 );
		assertNotNull( sms );
		Views.Apply( sms.contentView ).findViewById( R.id.SMSItemFrameLayout ).performClick();
		Steps.Settle();
		Intent smsApp = shadowOf( App() ).getNextStartedActivity();
		assertEquals( Intent.ACTION_VIEW, smsApp.getAction() );
		assertEquals( Uri.fromParts( "sms", "+15550101", null ), smsApp.getData() );
		assertNull( Steps.Notifications().getNotification( "SMSItem", 1 ) );
		Steps.WaitFor( () -> Steps.Rows( "content://sms/inbox", "read = 0", null, "body" ).isEmpty() );
	}
}

