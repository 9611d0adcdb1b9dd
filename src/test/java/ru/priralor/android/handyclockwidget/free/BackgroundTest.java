/*
 * Robolectric tests that run the app's background paths end to end: process start, boot and the
 * keep-alive alarm, held updates after abnormal exits, alarm-clock changes reaching widgets and
 * the persistent notification, scheduled web-load and backup jobs, and crash and debug mail. State
 * is seeded through the Steps helpers and shadow objects, and each test checks only what is
 * outwardly visible: started services and activities, notifications, widget text, pending jobs and
 * files. AlarmAppSets, Persistent and MailApp are shared setup steps that several tests call.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.AlarmClock;
import android.provider.CalendarContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static ru.priralor.android.handyclockwidget.free.Steps.App;

import ru.priralor.android.handyclockwidget.free.webload.AutoJobService;
import ru.priralor.android.handyclockwidget.free.webload.WebLoadAutoRefreshService;
import ru.priralor.android.handyclockwidget.free.webload.WebLoadAutoRefreshServiceKt;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	/**
	 * One visible local calendar and one event titled "Dentist" covering today from 00:00 to 23:59
	 * UTC, keyed by content URI; later checks look only for the title.
	 */
	static final String TODAY_EVENT = "{ 'content://com.android.calendar/calendars': [ { 'account_name': 'me', 'account_type': 'LOCAL', 'name': 'Home', 'calendar_displayName': 'Home', 'calendar_access_level': 700, 'visible': 1 } ],"
			+ " 'content://com.android.calendar/events': [ { 'calendar_id': 1, 'title': 'Dentist', 'dtstart': '@day+0 00:00', 'dtend': '@day+0 23:59', 'eventTimezone': 'UTC', 'allDay': 0 } ] }";

	/** A new process applies the chosen language and makes the app's folders; the settings it finds stay. */
	@Test
	public void appStartAppliesLanguageAndMakesFolders() throws Exception {
		// Set before onCreate, so the start reads the language; productBlackList checks that an
		// existing setting is kept.
		Steps.Prefs( "language", "de", "productBlackList", "Milk" );
		Application app = App();
		app.onCreate();
		assertEquals( "de", Locale.getDefault().getLanguage() );
		assertEquals( "de", app.getResources().getConfiguration().locale.getLanguage() );
		// Each of the eight folders must exist under files/handyclock.
		for ( String dir : new String[] { "images", "temp_images", "fonts", "log", "exception", "event_edit", "debug_info", "transport" } )
			assertTrue( dir, new File( app.getFilesDir(), "handyclock/" + dir ).isDirectory() );
		assertEquals( "Milk", Global.GetPrefString( "productBlackList" ) );
	}

	/** After the boot (which counts as a normal exit) the service runs in the foreground, listens, holds fresh data, and the keep-alive alarm starts it again once it is gone. */
	@Test
	public void bootStartsTheServiceAndTheAlarmKeepsItAlive() throws Exception {
		Steps.Insert( TODAY_EVENT );
		// The same normalExit1 value as abnormalExitsHoldTheFirstUpdate; here the boot makes it
		// count as a normal exit, so the first update is not held.
		Steps.Prefs( "normalExit1", 3 );
		Steps.Send( new Intent( Intent.ACTION_BOOT_COMPLETED ) );
		MainService service = MainService.Instance;
		assertNotNull( service );
		// The foreground notification ID is the R.string.notification resource ID, the same one
		// Persistent looks up.
		assertEquals( R.string.notification, shadowOf( service ).getLastForegroundNotificationId() );
		assertTrue( shadowOf( App() ).hasReceiverForIntent( new Intent( Intent.ACTION_TIME_TICK ) ) );
		assertTrue( shadowOf( App() ).hasReceiverForIntent( Widget.CreateWidgetActionIntent( "updateEvents" ) ) );
		assertFalse( shadowOf( App().getContentResolver() ).getContentObservers( CalendarContract.Events.CONTENT_URI ).isEmpty() );
		// The event being present shows that the first update ran.
		assertNotNull( Steps.Event( "Dentist" ) );

		service.onDestroy();
		assertNull( MainService.Instance );
		ShadowAlarmManager alarms = shadowOf( (AlarmManager) App().getSystemService( Context.ALARM_SERVICE ) );
		// Once the service is destroyed, the next scheduled alarm must be the keep-alive; sending
		// its PendingIntent with an alarm count of 1 stands in for the alarm firing.
		ShadowAlarmManager.ScheduledAlarm keepAlive = alarms.peekNextScheduledAlarm();
		assertEquals( "KeepAlive_", shadowOf( keepAlive.operation ).getSavedIntent().getAction() );
		keepAlive.operation.send( App(), 0, new Intent().putExtra( Intent.EXTRA_ALARM_COUNT, 1 ) );
		Steps.Settle();
		assertNotNull( MainService.Instance );
	}

	/** After three abnormal exits the service holds its first update and says so; the user's update tap runs it. */
	@Test
	public void abnormalExitsHoldTheFirstUpdate() throws Exception {
		Steps.Insert( TODAY_EVENT );
		Steps.Prefs( "normalExit1", 3 );
		Steps.StartService();
		// The event was inserted but is absent, which shows the first update was held.
		assertNull( Steps.Event( "Dentist" ) );
		assertEquals( Global.String( R.string.nonNormalExit ), Global.WSStatusMessage.GetProgressMessage() );
		// The user's update action runs the held update.
		Steps.Send( Widget.CreateWidgetActionIntent( "updateEvents" ) );
		assertNotNull( Steps.Event( "Dentist" ) );
	}

	/** The alarm app sets the next alarm and tells of the change. */
	static long AlarmAppSets( String time ) {
		long alarm = Steps.Time( time );
		AlarmManager alarmManager = (AlarmManager) App().getSystemService( Context.ALARM_SERVICE );
		// Request code 9 and the action only identify another app's PendingIntent; the test then
		// broadcasts the change itself.
		alarmManager.setAlarmClock( new AlarmManager.AlarmClockInfo( alarm, null ), PendingIntent.getBroadcast( App(), 9, new Intent( "alarm.app.ALARM" ), PendingIntent.FLAG_IMMUTABLE ) );
		App().sendBroadcast( new Intent( AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED ) );
		// Returned so callers can look for its formatted time in the output.
		return alarm;
	}

	/** The alarm app sets the next alarm: the change reaches the placed widget, redrawn. */
	@Test
	public void changeRedrawsThePlacedWidget() throws Exception {
		Steps.StartService();
		Steps.Place( WidgetTime41.class );
		// With no alarm set, the widget shows the no-alarm text.
		assertTrue( Views.Text( Steps.Widget( WidgetTime41.class ) ).contains( Global.String( R.string.noAlarm ) ) );
		long alarm = AlarmAppSets( "@day+1 07:30" );
		Steps.Settle();
		String text = Views.Text( Steps.Widget( WidgetTime41.class ) );
		assertFalse( text, text.contains( Global.String( R.string.noAlarm ) ) );
		// The widget must show the alarm at minute precision.
		assertTrue( text, text.contains( DateTime.TimeToStringMin( alarm ) ) );
	}

	static Notification Persistent() {
		// Looked up by the same ID the service uses for its foreground notification.
		return Steps.Notifications().getNotification( R.string.notification );
	}

	/** The persistent notification tells of the nearest event and opens its context menu. */
	@Test
	public void persistentNotificationShowsTheNearestEvent() throws Exception {
		Steps.Insert( TODAY_EVENT );
		Steps.StartService();
		Notification notification = Persistent();
		assertTrue( notification.extras.getCharSequence( Notification.EXTRA_TEXT ).toString().contains( "Dentist" ) );
		Intent tap = shadowOf( notification.contentIntent ).getSavedIntent();
		assertEquals( ContextMenu.class.getName(), tap.getComponent().getClassName() );
		// The tap opens ContextMenu for the event, named by its ClassName extra.
		assertEquals( "CalendarEvent", tap.getStringExtra( "ClassName" ) );
	}

	/** The next alarm goes before the nearest event, with its own icon when asked; with the widget option the notification carries the widget. */
	@Test
	public void persistentNotificationPrefersTheAlarmAndCarriesTheWidget() throws Exception {
		Steps.Insert( TODAY_EVENT );
		// The key is spelled as the app stores it.
		Steps.Prefs( "notificantionIconEmpty", true );
		Steps.StartService();
		AlarmAppSets( "@day+1 07:30" );
		Steps.Settle();
		Notification notification = Persistent();
		// The alarm, set for tomorrow, goes first even though the event is today.
		assertTrue( notification.extras.getCharSequence( Notification.EXTRA_TEXT ).toString().startsWith( App().getString( R.string.alarm ) ) );
		assertEquals( AlarmClock.ACTION_SHOW_ALARMS, shadowOf( notification.contentIntent ).getSavedIntent().getAction() );
		assertEquals( R.drawable.notify_icon_empty, notification.getSmallIcon().getResId() );

		Steps.Prefs( "notificantionWithWidget", true );
		// The time tick makes the service rebuild the notification with the new setting; the
		// widget text is read from its big content view.
		Steps.Send( new Intent( Intent.ACTION_TIME_TICK ) );
		String widget = Views.Text( Views.Apply( Persistent().bigContentView ) );
		assertTrue( widget, widget.contains( "Dentist" ) );
	}

	/** The data update schedules the web-load refresh and the settings backup; once due, the jobs start the refresh and write the backup. */
	@Test
	public void autoJobsRefreshWebLoadAndBackUpSettings() throws Exception {
		// UpdateFreq 2 should give a 2-hour job interval, and autoBackupPeriod "0.5" a 30-minute
		// one.
		Steps.Write( "webload/account_list.xml", "<root><account name='Bank' provider='bank' UpdateFreq='2'/></root>" );
		Steps.Prefs( "autoBackupPeriod", "0.5" );
		Steps.StartService();
		JobScheduler scheduler = (JobScheduler) App().getSystemService( Context.JOB_SCHEDULER_SERVICE );
		assertEquals( 2 * DateTime.MillsInHour, scheduler.getPendingJob( AutoJobService.AUTO_UPDATE_JOB_ID ).getIntervalMillis() );
		assertEquals( JobInfo.NETWORK_TYPE_ANY, scheduler.getPendingJob( AutoJobService.AUTO_UPDATE_JOB_ID ).getNetworkType() );
		assertEquals( DateTime.MillsInHour / 2, scheduler.getPendingJob( AutoJobService.AUTO_BACKUP_JOB_ID ).getIntervalMillis() );

		// Three hours is past both intervals, so both jobs count as due when the screen turns on
		// and the main looper is drained.
		String threeHoursAgo = String.valueOf( System.currentTimeMillis() - 3 * DateTime.MillsInHour );
		Steps.Prefs( "LAST_JOB_OCCURED_WEBLOAD_UPDATE", threeHoursAgo, "LAST_JOB_OCCURED_BACKUP", threeHoursAgo );
		App().sendBroadcast( new Intent( Intent.ACTION_SCREEN_ON ) );
		shadowOf( Looper.getMainLooper() ).idle();
		Intent refresh = shadowOf( App() ).getNextStartedService();
		assertEquals( WebLoadAutoRefreshService.class.getName(), refresh.getComponent().getClassName() );
		assertEquals( WebLoadAutoRefreshServiceKt.ACTION_AUTO_REFRESH, refresh.getAction() );
		String backup = new String( Files.readAllBytes( new File( Global.DirName, "handyclock.backup" ).toPath() ) );
		// The backup stores settings as "key|" entries and files as "path|File=" entries.
		assertTrue( backup, backup.contains( "autoBackupPeriod|" ) );
		assertTrue( backup, backup.contains( "webload/account_list.xml|File=" ) );
	}

	/** A web-load account whose update failed is refreshed again once its retry time has come, not before. */
	@Test
	public void webLoadRefreshRetriesAfterAnErrorOnItsTime() throws Exception {
		Steps.Write( "webload/account_list.xml", "<root><account id='1' name='Bank' provider='bank' UpdateFreq='24'/></root>" );
		// The account's state lives in a preferences file named by its provider in braces plus its
		// id; one error with the last try 30 seconds ago must not trigger a retry yet.
		App().getSharedPreferences( "{bank}1", Context.MODE_PRIVATE ).edit().putInt( "ErrorUpdateCount", 1 )
				.putLong( "LastUpdateTime", DateTime.NowLong() - 30 * DateTime.MillsInSecond ).commit();
		Steps.StartService();
		App().sendBroadcast( new Intent( Intent.ACTION_SCREEN_ON ) );
		shadowOf( Looper.getMainLooper() ).idle();
		assertNull( shadowOf( App() ).getNextStartedService() );

		App().getSharedPreferences( "{bank}1", Context.MODE_PRIVATE ).edit().putLong( "LastUpdateTime", DateTime.NowLong() - 2 * DateTime.MillsInMinute ).commit();
		// Rereads the accounts so the changed LastUpdateTime is seen; after one error, the retry
		// comes due somewhere between 30 seconds and 2 minutes.
		Global.GetWebLoadAccountList().ReadAccountList( AbsBalanceList.All.Yes, AbsBalanceList.UpdateWidget.No );
		App().sendBroadcast( new Intent( Intent.ACTION_SCREEN_ON ) );
		shadowOf( Looper.getMainLooper() ).idle();
		assertEquals( WebLoadAutoRefreshService.class.getName(), shadowOf( App() ).getNextStartedService().getComponent().getClassName() );
	}

	/** A mail app that takes the files the app sends. */
	static void MailApp() {
		// Registers an activity that accepts ACTION_SEND_MULTIPLE of any type, so the mail intent
		// has an app that can take it.
		ComponentName mail = new ComponentName( "mail.app", "mail.app.Compose" );
		ShadowPackageManager pm = shadowOf( App().getPackageManager() );
		pm.addActivityIfNotPresent( mail );
		IntentFilter filter = new IntentFilter( Intent.ACTION_SEND_MULTIPLE );
		filter.addCategory( Intent.CATEGORY_DEFAULT );
		try {
			// This literal type is well formed; the checked exception is wrapped only to satisfy
			// the compiler.
			filter.addDataType( "*/*" );
		} catch ( IntentFilter.MalformedMimeTypeException e ) {
			throw new IllegalStateException( e );
		}
		pm.addIntentFilterForActivity( mail, filter );
	}

	/** An uncaught exception leaves its report; the next start shows it on the crash screen, which mails it. */
	@Test
	public void crashIsCapturedAndReportedByMail() throws Exception {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Thrown by the test's handler to stand for the end of the process, so control returns to
		// the test.
		class ProcessEnd extends RuntimeException { }
		Thread.setDefaultUncaughtExceptionHandler( ( thread, e ) -> { throw new ProcessEnd(); } );
		try {
			// Setting up MainActivity installs the app's handler; reaching the catch shows it
			// passes the exception on to the handler set before it.
			Robolectric.buildActivity( MainActivity.class ).setup();
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException( Thread.currentThread(), new IllegalStateException( "Boom" ) );
			fail();
		} catch ( ProcessEnd end ) {
		} finally {
			// Restores the previous handler so later tests are unaffected.
			Thread.setDefaultUncaughtExceptionHandler( before );
		}
		Steps.StartService();
		Intent report = shadowOf( App() ).getNextStartedActivity();
		assertEquals( SendErrorActivity.class.getName(), report.getComponent().getClassName() );
		assertTrue( report.getStringExtra( SendErrorActivity.EXTRA_EXCEPTION_TEXT ).contains( "Boom" ) );
		// The stored report is cleared once it has been shown, so the screen opens only once per
		// crash.
		assertEquals( "", Global.GetPrefString( "crashText" ) );

		MailApp();
		Activity screen = Robolectric.buildActivity( SendErrorActivity.class, report ).setup().get();
		Views.Click( Views.Screen( screen ), R.string.sendEmail );
		// The started activity is a chooser that wraps the mail intent in EXTRA_INTENT.
		Intent mail = shadowOf( App() ).getNextStartedActivity().getParcelableExtra( Intent.EXTRA_INTENT );
		assertTrue( mail.getStringExtra( Intent.EXTRA_TEXT ).contains( "Boom" ) );
		// The first recipient must be DebugApp.MAIL_ADDRESS.
		assertEquals( DebugApp.MAIL_ADDRESS, mail.getStringArrayExtra( Intent.EXTRA_EMAIL )[0] );
	}

	/** Debug info goes to the mail app as files it can read through the app's file provider. */
	@Test
	public void debugInfoIsSentByMail() throws Exception {
		MailApp();
		Steps.StartApp().findViewById( R.id.btnSendDebugInfo ).performClick();
		Views.Ok();
		Intent mail = shadowOf( App() ).getNextStartedActivity().getParcelableExtra( Intent.EXTRA_INTENT );
		assertEquals( Intent.ACTION_SEND_MULTIPLE, mail.getAction() );
		ArrayList<Uri> files = mail.getParcelableArrayListExtra( Intent.EXTRA_STREAM );
		assertFalse( files.isEmpty() );
		for ( Uri file : files ) {
			// Each attachment must use the app's file provider authority and yield at least one
			// byte when read.
			assertEquals( "ru.priralor.android.handyclockwidget.free.fileprovider", file.getAuthority() );
			try ( InputStream in = App().getContentResolver().openInputStream( file ) ) {
				assertTrue( file.toString(), in.read() >= 0 );
			}
		}
	}
}


