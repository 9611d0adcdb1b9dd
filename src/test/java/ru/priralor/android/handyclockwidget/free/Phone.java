package ru.priralor.android.handyclockwidget.free;

import android.Manifest;
import android.content.Intent;
import android.os.BatteryManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Queue;

import ru.priralor.android.handyclockwidget.free.webload.WebLoadAccountListActivity;
import ru.priralor.android.handyclockwidget.free.webload.WebLoadAutoRefreshService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone the app runs on under Robolectric (robolectric.properties names it as the
 * Application): a new process, whose user granted the app's permissions, with the phone's own
 * providers and the other apps' providers (the stand-ins of stubs/standin) installed, a battery
 * and, when the start is given a folder, the app's preferences file in its storage. The app's
 * background tasks (AsyncTask) run at once on the thread that starts them, their results still
 * coming on the main looper, so what a test sees does not hang on a race.
 */
public class Phone extends HandyClockApplication {
	@Override
	public void onCreate() {
		// Each test's app is a new process: the process-wide state of the last one goes.
		Global.Context = null;
		Reset( Global.class, "mWebLoadAccountList", null );
		Reset( DateTime.class, "CurrentDateTime", null );
		Reset( MainService.class, "Started", false );
		Reset( MainService.class, "ExitStatus", -1 );
		MainService.Instance = null;
		MainService.FirstUpdateTime = 0;
		MainService.ScreenOn = true;
		MainService.UserPresent = true;
		MainService.CalendarContentObserver = null;
		MainService.TasksContentObserver = null;
		Widget.mWidgetTypeList = null;
		TimeView.mLastNextAlarmTime = -1;
		EventListView.mHiddenEventDayExpanded = 0;
		EventList.MovedCalendarEventID = -1;
		EventList.IsMovedCalendarEventCopying = false;
		Reset( EventListFilter.class, "LastAnyUserChangedDate", 0L );
		Reset( EventGlobalPeriod.class, "mIsFullInterval", false );
		GTasksEvent.ListClient = null;
		GTasksEvent.TaskClient = null;
		GTasksEvent.TaskListList.clear();
		TickTaskEvent.TaskListList.clear();
		GTasksEvent.LastUpdateSuccess = true;
		TickTaskEvent.LastUpdateSuccess = true;
		CalenGooEvent.LastUpdateSuccess = false;
		BalanceBYWeather.LastUpdateSuccess = true;
		ContactEvent.TodayEventList.clear();
		Reset( ContactEvent.class, "ContactIsNotified", new HashMap<Long, Boolean>() );
		Reset( NameDayEvent.class, "Map", null );
		Reset( AppSelectPreference.class, "mAppList", null );
		Reset( CalendarEventDialog.class, "CalendarSelectAdapter", null );
		Reset( WebLoadAutoRefreshService.class, "mIsProcessing", false );
		Reset( WebLoadAccountListActivity.class, "mActivity", null );
		AquaMail.ActiveItem = null;
		AllEventList.Busy = false;
		AllEventListAdapter.Activity = null;
		ContextMenu.mDialog = null;
		MainPreferenceActivity.mActivity = null;
		ShadowPausedAsyncTask.overrideExecutor( Runnable::run );
		shadowOf( this ).grantPermissions( Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CONTACTS,
				Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG,
				Manifest.permission.WRITE_CALL_LOG, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS );
		sendStickyBroadcast( new Intent( Intent.ACTION_BATTERY_CHANGED ).putExtra( BatteryManager.EXTRA_LEVEL, 80 ).putExtra( BatteryManager.EXTRA_SCALE, 100 ) );
		Robolectric.setupContentProvider( standin.CalendarProvider.class, "com.android.calendar" );
		Robolectric.setupContentProvider( standin.ContactsProvider.class, "com.android.contacts" );
		Robolectric.setupContentProvider( standin.CallLogProvider.class, "call_log" );
		Robolectric.setupContentProvider( standin.SmsProvider.class, "sms" );
		Robolectric.setupContentProvider( standin.BalanceByProvider.class, "com.vladyud.balance.BalanceProvider" );
		Robolectric.setupContentProvider( standin.AnyBalanceProvider.class, "com.dukei.android.provider.anybalance" );
		Robolectric.setupContentProvider( standin.GTasksProvider.class, "org.dayup.gtask.data" );
		Robolectric.setupContentProvider( standin.TickTickStandInProvider.class, "com.ticktick.task.provider" );
		Robolectric.setupContentProvider( standin.CalenGooProvider.class, "com.calengoo.android.tasksprovider" );
		Robolectric.setupContentProvider( standin.DrShopperProvider.class, "com.zetriva.drshopperdata" );
		Robolectric.setupContentProvider( standin.LazyShopperProvider.class, "com.begemota.lazyshopper" );
		Robolectric.setupContentProvider( standin.AquaMailProvider.class, "org.kman.AquaMail.unread" );
		File prefs = new File( System.getProperty( "start.dir", "" ), "prefs.xml" );
		if ( prefs.isFile() )
			try {
				File to = new File( getDataDir(), "shared_prefs/" + getPackageName() + "_preferences.xml" );
				to.getParentFile().mkdirs();
				Files.copy( prefs.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING );
			} catch ( Exception e ) {
				throw new IllegalStateException( e );
			}
		super.onCreate();
	}

	/** The process ends: what its calendar writer was given is written first, not in the next test's process. */
	@Override
	public void onTerminate() {
		try {
			AwaitWriter();
		} catch ( InterruptedException e ) {
			throw new IllegalStateException( e );
		}
		super.onTerminate();
	}

	/**
	 * Waits until the calendar writer (CalendarEventEditor.WriteToDBThread, which looks at its queue every half
	 * second) has nothing queued and sleeps between its looks; returns whether it had work.
	 */
	static boolean AwaitWriter() throws InterruptedException {
		Thread writer = Global.WriteToDBThread;
		Queue<?> queue = ReflectionHelpers.getField( writer, "Queue" );
		boolean busy = false;
		for ( int i = 0; i < 1000 && ( !queue.isEmpty() || writer.getState() != Thread.State.TIMED_WAITING ); i++ ) {
			busy = true;
			Thread.sleep( 10 );
		}
		return busy;
	}

	private static void Reset( Class<?> type, String field, Object value ) {
		ReflectionHelpers.setStaticField( type, field, value );
	}
}
