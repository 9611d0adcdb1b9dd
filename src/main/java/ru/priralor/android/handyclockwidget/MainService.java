/*
 * Keeps the clock widgets, the event list and an optional status-bar notification current as a
 * long-running started service. onCreate initializes shared state and draws every widget. It then
 * listens for minute ticks, screen, timezone, date, SMS and task broadcasts, and watches calendar
 * and task providers through content observers. Static fields such as Instance, ScreenOn and the
 * observers are shared with other classes. A counter stored in preferences is 0 after a clean
 * exit, and NormalExit reports false once it reaches 3, which skips the automatic first update.
 * Both onDestroy and onLowMemory schedule the service to start again two minutes later.
 */
package ru.priralor.android.handyclockwidget;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.RemoteViews;

import java.util.Calendar;

@SuppressLint({ "Registered", "Registered" })
public class MainService extends Service {
	// Minutes that DoNotUpdateNow pushes the calendar update pause forward from the current time.
	public static final int cNowIntervalMinutes = 1;
	// Set in onCreate and cleared in onDestroy; RegisterContentObserver and
	// UnRegisterContentObserver dereference it, so they may only run while the service exists.
	static MainService Instance = null;

	// Null means no observer has been created yet; RegisterContentObserver creates one only when
	// the field is null, which keeps repeated calls from registering twice.
	static TasksContentObserver TasksContentObserver = null;
	static CalendarContentObserver CalendarContentObserver = null;
	
	
	static boolean ScreenOn = false;
	static boolean UserPresent = false;
	// Epoch milliseconds from which the first automatic event list update is due; 0 means it has
	// not been computed yet.
	static long FirstUpdateTime = 0;
	
    // -1 means not yet read from preferences; 0 after a clean exit; higher values are the stored
    // count.
    private static int ExitStatus = -1;
    private static final String keyNormalExit = "normalExit1";

	// Makes CheckStarted send its start request at most once per process.
	private static boolean Started = false;

	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service only runs when started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must run first, because the preference reads, Global.Context and the widget code below
		// depend on it.
		Global.Init( MainService.this );
		

		EventLog.Write( "MainService.onCreate" );
        
        long ms = DateTime.NowLong();
        int delay = Global.GetPrefStringAsInt("firstUpdateDelay", 0);
		// Rounds down to the whole minute, then adds the delay; e.g. now 10:03:25 with delay 2
		// gives 10:05:00, so with delay 0 the update is due at once.
		FirstUpdateTime = ms - ms % DateTime.MillsInMinute + DateTime.MillsInMinute * delay;
        
        AlarmReciever.SetNextAlarm();

		
		// Must be set before RegisterContentObserver below, which creates its inner observers
		// through Instance.
		Instance = this;
		
		// Read before CreateNotification, because the widget-style notification chooses between
		// full and background views based on ScreenOn.
		ScreenOn = ((PowerManager)getSystemService(POWER_SERVICE)).isScreenOn();
		

		// The scrolling list views are collection-backed RemoteViews, available only from API 11.
		if ( android.os.Build.VERSION.SDK_INT >= 11 ) {
			Global.ScrollRemoteViewsFactoryWithTime.SetupListView( this );
			Global.ScrollRemoteViewsFactory_2.SetupListView( this );
			Global.ScrollRemoteViewsFactoryLocker.SetupListView( this );
		}
		Widget.DrawAllWidgets( Widget.When.EvenIfScreenOff, "MainService.onCreate", true );
		
        // The update runs only if it is already due and fewer than three unclean exits are
        // recorded; otherwise the minute tick retries it.
        if ( NeedFirstUpdate() ) {
        	if ( NormalExit() ) {
        		EventList.Update(R.string.initializing);
        	}
        }
		IntentFilter recieverFilter = new IntentFilter();
		recieverFilter.addAction(Intent.ACTION_TIME_TICK); 
		recieverFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED); 
		recieverFilter.addAction(Intent.ACTION_SCREEN_ON); 
		recieverFilter.addAction(Intent.ACTION_SCREEN_OFF);
		recieverFilter.addAction(Intent.ACTION_USER_PRESENT);
		recieverFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		recieverFilter.addAction(Intent.ACTION_DATE_CHANGED);
		recieverFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		recieverFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
		recieverFilter.addAction("com.calengoo.android.TASKS_UPDATED");
		recieverFilter.addAction("com.calengoo.android.TASK_COMPLETE");
        // Minute ticks and screen on/off are delivered only to receivers registered at runtime, so
        // they cannot be declared statically.
        registerReceiver(new UpdateReceiver(this), recieverFilter);
		IntentFilter smsFilter = new IntentFilter();
		smsFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        // Accepts SMS broadcasts only from senders holding the BROADCAST_SMS permission.
        registerReceiver(new UpdateReceiver(this), smsFilter, "android.permission.BROADCAST_SMS", null);
        
        RegisterContentObserver( this );
        
        CreateNotification();
         
		AppSelectPreference.CreateAppList(null, this);
		
		// A non-empty saved crash text opens the screen for sending the error report.
		String crashText = Global.Prefs_2.getString("crashText", "");
		if ( crashText.length() > 0 )
			DebugApp.ShowSendErrorActivity(crashText);
        
	}



	// Stops any previous foreground state first, so the method can be called again to switch
	// modes; with neither branch taken, the service runs in the background.
	void CreateNotification()  {

		stopForeground( true );
		
		if ( Global.GetPref("notificantionIcon", false ) )
			startForeground(R.string.notification, CreatePersistentNotification());
		
		else if ( android.os.Build.VERSION.SDK_INT < 18 ) {
			Notification nf = new Notification();
			nf.flags |= Notification.FLAG_ONGOING_EVENT;
			startForeground(R.string.notification, nf);
		}
		
		
	}

	@SuppressLint("NewApi")
	static Notification CreatePersistentNotification()  {
		Notification nf;
        if ( Global.GetPref("notificantionWithWidget", false ) && ( android.os.Build.VERSION.SDK_INT >= 16 ) ) {
            Widget.InitWidgetTypeList();
			RemoteViews views;
			if ( ScreenOn )
				views = Widget.mWidgetTimeEventListNotification.CreateRemoteViews();
			else
				views = Widget.mWidgetTimeEventListNotification.CreateBackGround();
			nf = new Notification.Builder(Global.Context)
	        .setSmallIcon(GetNotificationIconID())
	        .setContent( views )
	        .build();
			
			// The same views are used for the expanded layout, so expanding shows the full widget.
			nf.bigContentView = views;
        }
        else  {
			Intent intent;
			String text = "";
			if ( Global.EventList().Nearest != null && Global.EventList().Nearest.IsVisibleInWidget() ) {
		        text =  Global.EventList().Nearest.GetEventCaption(true, false, true);
				intent = new Intent( Global.Context, ContextMenu.class);
				Global.EventList().Nearest.SetupIntent( intent );
			}
			else {
				intent = MessageBox.GetIntent( Global.Context.getString(R.string.notificationExplanation) );
				intent.setAction("PersistentNotification");
			}
			Widget.SetPendingIntentFlag( intent );
			// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
			// request code, so a tap opens the current event.
			PendingIntent pIntent = PendingIntent.getActivity(Global.Context, ContextMenu.GetPendingIntentRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT );
			nf = CreateBigTextNotification(Global.Context.getString(R.string.appNameFree), text, GetNotificationIconID(), pIntent);
			
			nf.flags |= Notification.FLAG_FOREGROUND_SERVICE;
		}
        return nf;
	}

	@SuppressLint("NewApi")
	static Notification CreateBigTextNotification(String caption, String text, int iconID, PendingIntent pIntent)  {
		Notification nf;
		if ( Build.VERSION.SDK_INT < 11 )
			nf = MainService.CreateSimpeRVNotification(caption, text, iconID, pIntent);
		else if ( Build.VERSION.SDK_INT < 16 ) {
			nf = new Notification.Builder( Global.Context )
	        .setTicker( caption )
	        .setContentTitle( caption )
	        .setContentText( text )
	        .setSmallIcon(iconID)
	        .setContentIntent( pIntent )
	        .build();
		}
		else {
			nf = new Notification.BigTextStyle(new Notification.Builder( Global.Context )
	        .setContentTitle(caption)
	        .setContentText(text)
	        .setSmallIcon(iconID)
			.setContentIntent(pIntent))
	        .bigText(text)
	        .build();
		}
		
		return nf;
	}

	// Uses the old Notification constructor and a custom content view, for platforms without
	// Notification.Builder.
	static Notification CreateSimpeRVNotification(String caption, String text, int iconID, PendingIntent pIntent) {
		Notification nf = new Notification(iconID, caption, System.currentTimeMillis());
		RemoteViews rv = Widget.RemoteViews( R.layout.notification_simple, R.layout.notification_simple_nosh );
		rv.setImageViewResource(R.id.image, iconID);
		rv.setTextViewText( R.id.notificationCaption, caption );
		rv.setTextViewText( R.id.notificationDescr, text );
		nf.contentView = rv;
		nf.contentIntent = pIntent;
		return nf;
	}

	// Chooses the empty icon variant when the notificantionIconEmpty preference is set.
	static int GetNotificationIconID()
	{
		int iconID = R.drawable.notify_icon;
		if ( Global.GetPref("notificantionIconEmpty", false ) )
			iconID = R.drawable.notify_icon_empty;
		return iconID;
	}

	// Throttles calendar change callbacks. onChange starts a quick update only when none is
	// running and the pause has passed. The updater must call SetUpdatingToFalse afterwards, or
	// later changes are ignored. With an eventListUpdateIntervalMinutes value of 5, changes are
	// then ignored for 5 minutes.
	public class CalendarContentObserver extends ContentObserver {

		boolean Updating = false;
		Calendar UpdatePausedUntil = DateTime.Now();
	     
		public CalendarContentObserver() {
			// The Handler binds to the creating thread's Looper, so onChange is delivered on that
			// thread.
			super( new Handler() );
		}

		@SuppressLint("NewApi")
		@Override
        public void onChange( boolean selfChange ) {
			if ( !Updating && DateTime.Now().after( UpdatePausedUntil ) ) {
				Updating = true;
				CalendarEvent.QuickUpdateCalendar();
			}
        }

		void SetUpdatingToFalse() {
			// Only this method locks; onChange reads the fields without synchronization.
			synchronized( this ) {
				Updating = false;
				int updateIntervalMinutes = Global.GetPrefStringAsInt("eventListUpdateIntervalMinutes", 0);
				UpdatePausedUntil = DateTime.Now();
				UpdatePausedUntil.add( Calendar.MINUTE, updateIntervalMinutes );
			}
		}
		/**
		 * Extends the pause to at least one minute from now and never shortens it; if the pause
		 * already ends later, nothing changes.
		 */
		void DoNotUpdateNow() {
			Calendar cal = DateTime.Now();
			cal.add( Calendar.MINUTE, cNowIntervalMinutes );
			if ( cal.after( UpdatePausedUntil ) ) {
				UpdatePausedUntil = cal;
				EventLog.Write( "DoNotUpdateNow" );
			}
		}

		/**
		 * Ends the pause at once, so the next provider change starts an update.
		 */
		void UpdateWillBeSoon() {
			UpdatePausedUntil = DateTime.Now();
		}
	}
	

	// Like the calendar observer but with no time pause; only the Updating flag, cleared by
	// SetUpdatingToFalse, blocks overlapping quick updates.
	public class TasksContentObserver extends ContentObserver {

		boolean Updating = false;
	     
		public TasksContentObserver() {
			super( new Handler() );
		}

		@Override
        public void onChange( boolean selfChange ) {
			if ( !Updating ) {
				Updating = true;
				TaskEvent.QuickUpdateTasks();	
			}
		}
		
		void SetUpdatingToFalse() {
			Updating = false;
		}
	}
	
	@SuppressLint("NewApi")
	static void RegisterContentObserver( Context context ) {
        if ( CalendarContentObserver == null &&  CalendarEvent.GetCalendarURI() != null ) {
        	CalendarContentObserver = Instance.new CalendarContentObserver();
        	if ( CalendarEvent.ShowEventType() ) {
	            Instance.getContentResolver().registerContentObserver( CalendarEvent.GetCalendarURI(), false, CalendarContentObserver );
	            Instance.getContentResolver().registerContentObserver( CalendarEvent.GetEventURI(), false, CalendarContentObserver );
        	}
        }
        if ( TasksContentObserver == null ) {
        	TasksContentObserver = Instance.new TasksContentObserver();
        	if ( GTasksEvent.ShowEventType() ) {
	            Instance.getContentResolver().registerContentObserver( GTasksEvent.cListUri, false, TasksContentObserver );
	            Instance.getContentResolver().registerContentObserver( GTasksEvent.cTaskUri, false, TasksContentObserver );
	    		if ( GTasksEvent.ListClient == null ) {
		    		GTasksEvent.ListClient = Instance.getContentResolver().acquireContentProviderClient(GTasksEvent.cListUri);
		    		GTasksEvent.TaskClient = Instance.getContentResolver().acquireContentProviderClient(GTasksEvent.cTaskUri);
	    		}
        	}
        	if ( TickTaskEvent.ShowEventType() ) {
				// Passing true also reports changes to URIs below the project and task URIs.
				Instance.getContentResolver().registerContentObserver( TickTickProvider.PROJECT_URI, true, TasksContentObserver );
				Instance.getContentResolver().registerContentObserver( TickTickProvider.TASK_URI, true, TasksContentObserver );
				if ( TickTaskEvent.ListClient == null ) {
					TickTaskEvent.ListClient = Instance.getContentResolver().acquireContentProviderClient(TickTickProvider.PROJECT_URI);
					TickTaskEvent.TaskClient = Instance.getContentResolver().acquireContentProviderClient(TickTickProvider.TASK_URI);
				}
        	}
        }
	}
	
    @SuppressLint("NewApi")
	static void UnRegisterContentObserver()
    {
        if ( TasksContentObserver != null )
        {
            Instance.getContentResolver().unregisterContentObserver( TasksContentObserver );
            TasksContentObserver = null;
        }
        if ( CalendarContentObserver != null )
        {
            Instance.getContentResolver().unregisterContentObserver( CalendarContentObserver );
            CalendarContentObserver = null;
        }
        if ( GTasksEvent.ListClient != null )
        {
            GTasksEvent.ListClient.release();
            GTasksEvent.ListClient = null;
            GTasksEvent.TaskClient.release();
            GTasksEvent.TaskClient = null;
        }
        if ( TickTaskEvent.ListClient != null )
        {
            TickTaskEvent.ListClient.release();
            TickTaskEvent.ListClient = null;
            TickTaskEvent.TaskClient.release();
            TickTaskEvent.TaskClient = null;
        }
    }

	@Override
    public void onStart(Intent intent, int startId) {
		// Event Notification clicked
		if ( intent != null && intent.getAction() != null ) {
			if ( intent.getAction().equals( "HandyClockEventNotify" ) )
				Global.EventList().NotifyArray.ShowNotification( intent );
			else {
				Event event = EventList.GetEventByIntent( intent );
				if ( event != null ) {
					if ( intent.getAction().equals( "HandyClockEventHide" ) ) {
						Global.EventList().VisibilityArray.SetEventVisibility(event, 1);
						Global.EventListView.SetNeedsUpdate( true );
						Global.ScrollRemoteFactorySetNeedUpdate();
						Global.EventList().NotifyToDraw("HandyClockEventHide from notification", false);
						NotificationManager nfManager = ( NotificationManager )Global.Context.getSystemService( Context.NOTIFICATION_SERVICE );
						nfManager.cancel( (int) intent.getLongExtra("ID", -1) );
					}
					else if ( intent.getAction().equals( "HandyClockEventDelete" ) ) {
						if ( ((CalendarEvent.GoogleCalendarEvent)event).IsReccurent() )
							CalendarEvent.DeleteCurrentInstaceOfReccurentEvent( (CalendarEvent.GoogleCalendarEvent) event );
						else
							Global.WriteToDBThread.Add( ( new CalendarEventEditor() ).new DeleteEventAction( (CalendarEvent.GoogleCalendarEvent) event ) );
						NotificationManager nfManager = ( NotificationManager )Global.Context.getSystemService( Context.NOTIFICATION_SERVICE );
						nfManager.cancel( (int) intent.getLongExtra("ID", -1) );
					}
					else if ( intent.getAction().equals( "HandyClockEventMove" ) ) {
						// moving is not handled here
					}
					// Runs for every action that resolved an event, Move included, and cancels the
					// notification tagged with the event's class name and ID.
					NotificationManager nfManager = ( NotificationManager )Global.Context.getSystemService( Context.NOTIFICATION_SERVICE );
					nfManager.cancel( event.ClassName, (int) event.ID );
				}
			}
		}
	}
	
	@Override
    public void onDestroy() 
	{
		EventLog.Write( "MainService.onDestroy" );
        stopForeground(true);
        
        UnRegisterContentObserver();
        
		// Request code 0 with no flags, so the same PendingIntent is reused and the alarm replaces
		// any earlier one.
		PendingIntent pIntent = PendingIntent.getService(this, 0, CreateIntent(), 0);
		AlarmManager mgr = (AlarmManager)getSystemService(ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + DateTime.MillsInMinute * 2,pIntent);
		
		if (DebugApp.ErrorLog.length() > 0)
			DebugApp.CreateFileUri(
					"exception",
					DebugApp.GetFileName("ErrorLog"),
					DebugApp.ErrorLog.toString());
		
		Instance = null;

		SetNormalExit();
    }
	
	@Override
	public void onLowMemory() {
		EventLog.Write( "MainService.onLowMemory" );
		EventLog.Save();
		PendingIntent pIntent = PendingIntent.getService(this, 0, CreateIntent(), 0);
		AlarmManager mgr = (AlarmManager)getSystemService(ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + DateTime.MillsInMinute * 2 ,pIntent);
		

		if (DebugApp.ErrorLog.length() > 0)
			DebugApp.CreateFileUri(
					"exception",
					DebugApp.GetFileName("ErrorLog"),
					DebugApp.ErrorLog.toString());
		
		
		SetNormalExit();
	}
	

	// Writes only when the status changes; commit saves synchronously before returning.
	static void SetNormalExit() {
		if ( ExitStatus != 0 ) {
			ExitStatus = 0;
			Global.Prefs_2.edit().putInt(keyNormalExit, ExitStatus).commit();
		}
	}

	// Loads the stored count if it is not yet cached, then saves count plus one asynchronously;
	// e.g. stored 2 becomes 3, and NormalExit then returns false.
	static void SetNonNormalExit() {
    	if ( ExitStatus == -1 )
    		ExitStatus = Global.Prefs_2.getInt(keyNormalExit, 0); 
		ExitStatus++;
		Global.Apply( Global.Prefs_2.edit().putInt(keyNormalExit, ExitStatus) );
	}

	static Intent CreateIntent()
	{
		Intent intent = new Intent(Global.Context, MainService.class);
		return intent;
	}
	
	// The constructor argument is not stored; LastDay starts as the day of month at registration.
	private class UpdateReceiver extends BroadcastReceiver 
	{
		private int LastDay = DateTime.Now().get( Calendar.DATE );
		
		public UpdateReceiver( MainService mainService )
		{
		}

		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Global.GetPref("eventListWidgetShowWeatherGenieWidget", false );
			String action = intent.getAction(); 
			// Fires once a minute and marks the time and list views for redraw.
			if ( action.compareTo(Intent.ACTION_TIME_TICK) == 0  ) { 
					Global.WSTimeView.SetNeedsUpdate( true );
					Global.EventListView.SetNeedsUpdate( true );
					Global.EventListFilter().ResetOldItems();
					Global.Store.WSBalanceByList.ResetExpand();
					int day = DateTime.Now().get( Calendar.DATE );
					// A different day of month means a date change has happened since the last
					// tick; the store state file is deleted and a full update runs once.
					if ( day != LastDay ) {
						Global.GetStoreStateFile().delete();
						Global.WSMonthCalendarView.SetNeedsUpdate( true );
						Global.ScrollRemoteFactorySetNeedUpdate();
						Prefs.SendGoogleAnalyticPreferenceReport();
						EventList.Update(R.string.dateHasChanged);
					}
					Global.EventList().NotifyToDraw("TIME_TICK", false );
					// Updated after the comparison, so the day change is handled only on the first
					// tick of the new day.
					LastDay = day;
					
					for ( ContactEvent event: ContactEvent.TodayEventList ) {
						ContactEvent.NotifyStatusBar( event );
					}
					
					// Repeated each minute until the list has been updated, which makes a delayed
					// FirstUpdateTime take effect.
					if ( NeedFirstUpdate() )
			        	if ( NormalExit() )
			        		EventList.Update(R.string.initializing);
					
					// Re-armed on every tick.
					AlarmReciever.SetNextAlarm();
			} else if (action.compareTo("com.calengoo.android.TASKS_UPDATED")  == 0  || action.compareTo("com.calengoo.android.TASK_COMPLETE")  == 0 ) {
				TaskEvent.QuickUpdateTasks();
			} else if ( action.compareTo( "android.provider.Telephony.SMS_RECEIVED") == 0) {
					// The SMS is stored, and all widgets are redrawn even while the screen is off.
					Global.WSSMSList.Add( intent );
					Global.WSSMSList.SetNeedsUpdate( true );
					Global.ScrollRemoteFactorySetNeedUpdate();
					Widget.DrawAllWidgets(Widget.When.EvenIfScreenOff, "MainService.onRecieve SMSRecievedIntentAction", false);
			} else if (action.compareTo( Intent.ACTION_SCREEN_ON) == 0) {  
				ScreenOn = true;
				EventLog.Write( "" );
				EventLog.Write( "+++++++++++++++++++++++++++++++++++" );
				
				MonthCalendarView.ChangeMonthToCurrent();
				
				Global.EventListFilter().ResetOldItems();
				Global.EventList().NotifyToDraw("SCREEN_ON", true );
				
			} else if (action.compareTo(Intent.ACTION_USER_PRESENT) == 0) {
				UserPresent = true;
				EventLog.Write( "UserPresent" );
			} else if (action.compareTo(Intent.ACTION_SCREEN_OFF) == 0) {  
					ScreenOn = false;
					UserPresent = false;
				    // Widgets are cleared on screen off unless the preference is turned off; it
				    // defaults to true.
				    boolean clearWidget = Global.GetPref("clearWidgetOnOff", true );
				    if ( clearWidget) {
				    	Widget.DrawAllWidgetsEmptyScreen();
				    } 
					
					EventLog.Write( "===================================" );
			} else if ( action.compareTo( Intent.ACTION_MEDIA_MOUNTED ) == 0 && Transport.ShowEventType() )  {
				Global.Store.Transport.Update( true, false, true );
				Global.WSTimeView.SetNeedsUpdate( true );
				Global.EventListView.SetNeedsUpdate( true );
				Global.EventList().NotifyToDraw("MEDIA_MOUNTED", false );
			}

		}
	}

	
	// True only before the first list update, once FirstUpdateTime is set and reached; e.g. with
	// FirstUpdateTime 10:05:00 it becomes true at the 10:05 tick.
	static boolean NeedFirstUpdate() {
		return ( !Global.EventList().WasUpdated ) && FirstUpdateTime != 0 && DateTime.NowLong() >= FirstUpdateTime;
	}
	

	// Loads the stored count on first use; values 0 to 2 count as normal.
	static boolean NormalExit() {
		if ( ExitStatus == -1 )
    		ExitStatus = Global.Prefs_2.getInt(keyNormalExit, 0); 
		return ExitStatus < 3;
	}

	// Started is never reset, so once set, later calls in the same process do not start the
	// service again.
	static void CheckStarted() {
		if ( Started == false ) {
			Intent intent = new Intent( Global.Context, MainService.class );
			Global.Context.startService( intent );
			Started = true;	
		}
	}


}
