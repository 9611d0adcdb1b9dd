/*
 * Runs the app's long-lived foreground service. On creation it sets when the first event-list
 * update may run, draws all widgets, and registers broadcast receivers for time, screen, alarm,
 * SMS and task actions. It also registers content observers on calendar and task providers,
 * creates the notification channels and puts itself in the foreground with a persistent
 * notification. UpdateReceiver turns each broadcast into view invalidations and redraws through
 * the shared Global objects, and the two observers throttle provider changes into quick updates.
 * The static Instance, ScreenOn, UserPresent and observer fields are shared with other code, and
 * Instance must be set before the observers are created or released. ExitStatus, kept in
 * preferences, counts abnormal exits so that repeated ones stop the automatic first update.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Telephony;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;

import ru.priralor.android.handyclockwidget.free.webload.AutoJobService;

public class MainService extends Service {
    /**
     * Guards CheckStarted so the start request is sent at most once per process; nothing in this
     * class resets it.
     */
    private static boolean Started = false;
    private UpdateReceiver mUpdateReceiver = null;
    private WidgetActionReciever mWidgetActionReciever = null;
    private static final String keyNormalExit = "normalExit1";
    /**
     * Moment, in DateTime.NowLong units, from which NeedFirstUpdate allows the initial event-list
     * update; zero disables that check.
     */
    static long FirstUpdateTime;
    /**
     * Set in onCreate and cleared in onDestroy; the observer helpers dereference it, so they only
     * work while the service exists.
     */
    static MainService Instance;
    static boolean ScreenOn = true;
    static TasksContentObserver TasksContentObserver;
    static CalendarContentObserver CalendarContentObserver;
    static boolean UserPresent = true;
    private static final int cNowIntervalMinutes = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        // Global must be initialised first, since the calls below reach the context and
        // preferences through it.
        Global.Init( this );
        EventLog.Write( "MainService.onCreate" );
        long Now;
        Now = DateTime.NowLong();
        int firstUpdateDelay = Global.GetPrefStringAsInt( "firstUpdateDelay", 0 );
        // Rounds Now down to a whole multiple of DateTime.MillsInMinute, then adds
        // firstUpdateDelay of those units; if MillsInMinute is 60000, Now is 125000 and the delay
        // is 2, the result is 120000 + 120000 = 240000.
        FirstUpdateTime = Now - (Now % DateTime.MillsInMinute) + firstUpdateDelay * DateTime.MillsInMinute;

        AlarmReciever.SetNextAlarm();

        // Instance is assigned before RegisterContentObserver below, which creates the inner
        // observers through it.
        Instance = this;
        // Seeds ScreenOn from the current state, because the screen broadcasts registered below
        // only report later changes.
        ScreenOn = ((PowerManager)getSystemService(POWER_SERVICE)).isScreenOn();
        Global.ScrollRemoteViewsFactoryWithTime.SetupListView( this );
        Global.ScrollRemoteViewsFactory_2.SetupListView( this );
        Widget.DrawAllWidgets( Widget.When.EvenIfScreenOff, "MainService.onCreate", true );
        // With a delay of zero this can already be true; otherwise the TIME_TICK handler repeats
        // the same check every minute until it passes.
        if ( NeedFirstUpdate() && NormalExit() )
            EventList.Update( R.string.initializing );

        IntentFilter intentFilter = new IntentFilter();
        // ACTION_TIME_TICK arrives once a minute and drives most of the periodic work in
        // UpdateReceiver.
        intentFilter.addAction( Intent.ACTION_TIME_TICK );
        intentFilter.addAction( Intent.ACTION_TIMEZONE_CHANGED );
        intentFilter.addAction( Intent.ACTION_SCREEN_ON );
        intentFilter.addAction( Intent.ACTION_SCREEN_OFF );
        intentFilter.addAction( Intent.ACTION_USER_PRESENT );
        intentFilter.addAction( Intent.ACTION_CONFIGURATION_CHANGED );
        intentFilter.addAction( Intent.ACTION_DATE_CHANGED );
        intentFilter.addAction( Intent.ACTION_MEDIA_MOUNTED );
        intentFilter.addAction( AudioManager.RINGER_MODE_CHANGED_ACTION );
        intentFilter.addAction( Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intentFilter.addAction( "com.calengoo.android.TASKS_UPDATED");
        intentFilter.addAction( "com.calengoo.android.TASK_COMPLETE");
        intentFilter.addAction( android.app.AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED);

        // A high priority places this receiver early in the delivery order of ordered broadcasts.
        intentFilter.setPriority(999);
        mUpdateReceiver = new UpdateReceiver( this );
        registerReceiver( mUpdateReceiver, intentFilter);

        // The widget action receiver gets its own filter, so only its action reaches it.
        intentFilter = new IntentFilter();
        intentFilter.addAction( WidgetActionReciever.Action );
        mWidgetActionReciever = new WidgetActionReciever();
        registerReceiver(mWidgetActionReciever, intentFilter );

        RegisterContentObserver( this );

        CreateNotification();

        AppSelectPreference.CreateAppList( null, this );

        // A non-empty crashText stored in Prefs_2 opens the error-report screen at start.
        String text = Global.Prefs_2.getString( "crashText", "" );
        if ( text.length() > 0 )
            DebugApp.ShowSendErrorActivity( text );
    }

    /**
     * Creates or updates one channel. A failure is logged rather than thrown, so one bad channel
     * does not stop the others or the foreground start. Bubbles are allowed only when requested
     * and only on Android 10 (Q) or later, where that setter exists.
     */
    private void CreateNotificationChannel( String id, String name, int importance, boolean showBalloon ) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE );
        NotificationChannel notificationChannel = new NotificationChannel(
                id, name, importance);
        notificationChannel.setDescription(getString(R.string.appNameFree));
        if ( showBalloon && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
            notificationChannel.setAllowBubbles( true );
        }

        try {
            notificationManager.createNotificationChannel( notificationChannel );
        } catch ( Exception e ) {
            DebugApp.AddErrorToLog( "createNotificationChannel " + id, e );
        }
    }

    void CreateNotification() {
        // Removes any current foreground notification first, so each call rebuilds the channels
        // and the persistent notification from scratch.
        stopForeground( true );
        CreateNotificationChannel(Global.SERVICE_NOTIFICATION_CHANNEL_ID, getString( R.string.notificantionIcon ), NotificationManager.IMPORTANCE_NONE, false );
        CreateNotificationChannel(Global.CONTACT_NOTIFICATION_CHANNEL_ID, getString( R.string.contactEvents ), NotificationManager.IMPORTANCE_LOW, false );
        CreateNotificationChannel(Global.EVENT_NOTIFICATION_CHANNEL_ID, getString( R.string.events ), NotificationManager.IMPORTANCE_MAX, false );
        CreateNotificationChannel(Global.SMS_NOTIFICATION_CHANNEL_ID, getString( R.string.SMSEvents ), NotificationManager.IMPORTANCE_HIGH , true );
        CreateNotificationChannel(Global.OPERATION_NOTIFICATION_CHANNEL_ID, getString( R.string.operation ), NotificationManager.IMPORTANCE_LOW, false );
        // IsPersistentNotification returns true, so this always promotes the service to the
        // foreground, which a service started through startForegroundService must do.
        if ( IsPersistentNotification() )
            startForeground( R.string.notification, CreatePersistentNotification() );
    }

    /**
     * Builds the notification on the service channel. It shows either the full notification
     * widget, or one line chosen in this order: the alarm countdown, then the nearest visible
     * event, then an explanation message.
     */
    public static Notification CreatePersistentNotification() {
        Widget.InitWidgetTypeList();
        NotificationCompat.Builder builder = new NotificationCompat.Builder( Global.Context, Global.SERVICE_NOTIFICATION_CHANNEL_ID )
                .setSmallIcon( GetNotificationIconID() );
        // While the screen is off only the widget background is drawn instead of its full remote
        // views.
        if ( Global.GetPref( "notificantionWithWidget", false ) )
            builder.setCustomBigContentView( ScreenOn ? Widget.mWidgetTimeEventListNotification.CreateRemoteViews() : Widget.mWidgetTimeEventListNotification.CreateBackGround() );
        else {
            String text = "";
            Intent intent = null;
            // A visible alarm takes precedence, and tapping it runs the action configured for
            // timeTapAction.
            if ( TimeView.IsAlarmVisible() && !TimeView.IsNoAlarm() ) {
                text = Global.String( R.string.alarm ) + ": " + TimeView.GetAlarmRestText( true );
                intent =  AppSelectPreference.GetActionIntent( "timeTapAction", "openAlarmApp", null, null, 0 );
            } else if ( Global.EventList().Nearest != null && Global.EventList().Nearest.IsVisibleInWidget() ) {
                text = Global.EventList().Nearest.GetEventCaption( true, false, true );
                intent = new Intent(  Global.Context, ContextMenu.class );
                Global.EventList().Nearest.SetupIntent( intent );
            } else {
                // With nothing to show, tapping opens a MessageBox that explains the notification;
                // the action string keeps this intent distinct from other MessageBox intents.
                intent = MessageBox.GetIntent(Global.Context.getString(R.string.notificationExplanation));
                intent.setAction( "PersistentNotification" );
                text = "";
            }
            // A null intent leaves the notification without a tap action and without text.
            if ( intent != null ) {
                Widget.SetPendingIntentFlag( intent );
                // FLAG_UPDATE_CURRENT gives a matching earlier PendingIntent the current extras
                // instead of keeping the old ones.
                PendingIntent contentIntent = PendingIntent.getActivity(Global.Context, ContextMenu.GetPendingIntentRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent( contentIntent ).setContentText( text );
            }
        }

        return builder.build();
    }

    private static int GetNotificationIconID() {
        int icon = R.drawable.notify_icon;
        if ( Global.GetPref( "notificantionIconEmpty", false ) ) {
            icon = R.drawable.notify_icon_empty;
        }
        return icon;
    }


    /**
     * Each observer is created only when its field is null, so repeated calls do not register
     * twice; Instance must be set. Once a field is set, later calls skip its block even if a
     * registration inside failed, until UnRegisterContentObserver clears it.
     */
    static void RegisterContentObserver( Context context ) {
        // The calendar observer exists only when a calendar URI is available, and it is attached
        // only when calendar events are shown.
        if (CalendarContentObserver == null && CalendarEvent.GetCalendarURI() != null) {
            CalendarContentObserver = Instance.new CalendarContentObserver();
            if (CalendarEvent.ShowEventType()) {
                Register(CalendarEvent.GetCalendarURI(), false, CalendarContentObserver);
                Register(CalendarEvent.GetEventURI(), false, CalendarContentObserver);
            }
        }
        // One tasks observer serves both task providers; the provider clients are acquired once
        // and kept until UnRegisterContentObserver releases them.
        if (TasksContentObserver == null) {
            TasksContentObserver = Instance.new TasksContentObserver();
            if (GTasksEvent.ShowEventType()) {
                try {
                    Register(GTasksEvent.cListUri, false, TasksContentObserver);
                    Register(GTasksEvent.cTaskUri, false, TasksContentObserver);
                    if ( GTasksEvent.ListClient == null ) {
                        GTasksEvent.ListClient = Instance.getContentResolver().acquireContentProviderClient( GTasksEvent.cListUri );
                        GTasksEvent.TaskClient = Instance.getContentResolver().acquireContentProviderClient( GTasksEvent.cTaskUri );
                    }
                }
                catch ( SecurityException e ) {
                    DebugApp.AddErrorToLog( "registerContentObserver", e );
                }
            }
            if (TickTaskEvent.ShowEventType()) {
                try {
                    // TickTick URIs are observed with descendants, so changes to child URIs under
                    // them also notify.
                    Register(TickTickProvider.PROJECT_URI, true, TasksContentObserver);
                    Register(TickTickProvider.TASK_URI, true, TasksContentObserver);
                    if ( TickTaskEvent.ListClient == null ) {
                        TickTaskEvent.ListClient = Instance.getContentResolver().acquireContentProviderClient( TickTickProvider.PROJECT_URI );
                        TickTaskEvent.TaskClient = Instance.getContentResolver().acquireContentProviderClient( TickTickProvider.TASK_URI );
                    }
                }
                catch ( SecurityException e ) {
                    DebugApp.AddErrorToLog( "registerContentObserver", e );
                }
            }
        }
    }

    /**
     * A missing provider permission shows up as SecurityException; it is logged and the URI is
     * simply not observed.
     */
    private static void Register(Uri uri, boolean descendant, ContentObserver observer ) {
        try {
            Global.Context.getContentResolver().registerContentObserver(
                    uri, descendant, observer);
        } catch ( SecurityException e ) {
            DebugApp.AddErrorToLog( "registerContentObserver", e );
        }
    }

    /**
     * Must run while Instance is still set, which is why onDestroy calls it before clearing
     * Instance. Nulling the fields lets RegisterContentObserver create fresh observers later.
     */
    static void UnRegisterContentObserver() {
        if ( TasksContentObserver != null ) {
            Instance.getContentResolver().unregisterContentObserver( TasksContentObserver );
            TasksContentObserver = null;
        }
        if ( CalendarContentObserver != null ) {
            Instance.getContentResolver().unregisterContentObserver( CalendarContentObserver );
            CalendarContentObserver = null;
        }
        // The Google Tasks clients are acquired in the same block, so both are released when the
        // list client exists.
        if ( GTasksEvent.ListClient != null ) {
            GTasksEvent.ListClient.release();
            GTasksEvent.ListClient = null;

            GTasksEvent.TaskClient.release();
            GTasksEvent.TaskClient = null;
        }
        if ( TickTaskEvent.ListClient != null ) {
            TickTaskEvent.ListClient.release();
            TickTaskEvent.ListClient = null;
        }
        if ( TickTaskEvent.TaskClient != null ) {
            TickTaskEvent.TaskClient.release();
            TickTaskEvent.TaskClient = null;
        }

    }

    @Override
    public void onStart(Intent intent, int startid) {
    	// Returns early for intents without an action, such as the plain start request sent by
    	// CheckStarted.
    	if ( intent == null || intent.getAction() == null )
            return;
       	// Notify intents carry their own data for NotifyArray and need no event lookup.
       	if ( intent.getAction().equals( "HandyClockEventNotify" ) ) {
            Global.EventList().NotifyArray.ShowNotification( intent );
            return;
        }

        Event event = EventList.GetEventByIntent( intent );
        // If no event matches the intent, nothing is cancelled.
        if ( event == null )
            return;

        if ( intent.getAction().equals( "HandyClockEventHide" ) ) {
            // Marks the event hidden, invalidates the list view and scroll factories, and redraws
            // so the widgets drop it before its notification is cancelled.
            Global.EventList().VisibilityArray.SetEventVisibility( event, 1, true );
            Global.EventListView.SetNeedsUpdate();
            Global.ScrollRemoteFactorySetNeedUpdate();
            Global.EventList().NotifyToDraw( "HandyClockEventHide from notification", false, true );
            NotificationManager notificationManager = (NotificationManager) Global.Context.getSystemService( Context.NOTIFICATION_SERVICE );
            // The ID extra is a long narrowed to int; a missing extra gives -1.
            notificationManager.cancel( (int)intent.getLongExtra( "ID", -1 ) );
        }
        else if ( intent.getAction().equals( "HandyClockEventDelete" ) ) {
            // Delete is valid only for calendar events; for any other event type this cast throws
            // ClassCastException.
            CalendarEvent.GoogleCalendarEvent e = (CalendarEvent.GoogleCalendarEvent)event;
            // A recurring event loses only its current instance, while a single event is deleted
            // through the queue of the database writer thread.
            if ( e.IsReccurent() )
                CalendarEvent.DeleteCurrentInstaceOfReccurentEvent( e );
            else
                Global.WriteToDBThread.Add( new CalendarEventEditor().new DeleteEventAction( e ) );
            NotificationManager notificationManager = (NotificationManager) Global.Context.getSystemService( Context.NOTIFICATION_SERVICE );
            notificationManager.cancel( (int)intent.getLongExtra( "ID", -1 ) );
        }
        else if ( intent.getAction().equals( "HandyClockEventMove" ) ) {
        }
        // Every event action, including the empty move branch, ends by cancelling the reminder
        // posted under the reminder tag and the event's ID.
        NotificationManager notificationManager = (NotificationManager) Global.Context.getSystemService( Context.NOTIFICATION_SERVICE );
        notificationManager.cancel( EventNotifyArray.NOTIF_TAG_NOTIFY_EVENT, event.ID.intValue() );
    }

    /**
     * Handles the broadcasts registered in onCreate. Each branch marks the affected views as
     * needing an update and then asks the event list to redraw.
     */
    private class UpdateReceiver extends BroadcastReceiver
    {
        /**
         * Day of month seen at the last tick, used to detect that the date has changed.
         */
        private int LastDay = DateTime.Now().get(Calendar.DAY_OF_MONTH);
        public UpdateReceiver( MainService aService ) {
            super();
        }
    
        @Override
        public void onReceive( Context context, Intent intent ) {
            Global.GetPref( "eventListWidgetShowWeatherGenieWidget", false );
            String action = intent.getAction();

            if ( action.compareTo( Intent.ACTION_TIME_TICK ) == 0 ) {
                Global.WSTimeView.SetNeedsUpdate();
                Global.EventListView.SetNeedsUpdate();
                // ResetOldItems reports whether expired entries were removed; that alone only
                // needs a scroll-factory refresh when the day is unchanged.
                boolean NeedRefreshList = Global.EventListFilter().ResetOldItems();
                Global.Store.WSBalanceByList.ResetExpand();
                int day = DateTime.Now().get( Calendar.DAY_OF_MONTH );
                // Detects midnight by comparing the day of month: at the first tick after the 31st
                // turns into the 1st, 1 differs from 31, so the state file is deleted and a full
                // update runs.
                if ( day != LastDay )  {
                    Global.GetStoreStateFile().delete();
                    Global.WSMonthCalendarView.SetNeedsUpdate();
                    Global.ScrollRemoteFactorySetNeedUpdate();
                    EventList.Update( R.string.dateHasChanged );

                } else if ( NeedRefreshList ) {
                    Global.ScrollRemoteFactorySetNeedUpdate();
                }
                Global.EventList().NotifyToDraw( "TIME_TICK", false, true );

                // Updated after the comparison, so the next tick compares against today.
                LastDay = day;

                // Today's contact events are re-posted to the status bar on every tick.
                for ( ContactEvent ce : ContactEvent.TodayEventList )
                    ContactEvent.NotifyStatusBar( ce );

                // Retries the delayed first update on each tick until it runs, unless three or
                // more abnormal exits are recorded.
                if ( MainService.NeedFirstUpdate() && MainService.NormalExit() )
                    EventList.Update( R.string.initializing );
                AlarmReciever.SetNextAlarm();

            }
            else if ( action.compareTo( android.app.AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED ) == 0 ) {
                TimeView.mLastNextAlarmTime = -1;
                Global.WSTimeView.SetNeedsUpdate();
                Global.ScrollRemoteFactorySetNeedUpdate();
                Global.EventList().NotifyToDraw( "ACTION_NEXT_ALARM_CLOCK_CHANGED", false, true );
            }
            else if ( action.compareTo( "com.calengoo.android.TASKS_UPDATED") == 0 ||
                    action.compareTo( "com.calengoo.android.TASK_COMPLETE") == 0 ) {
                TaskEvent.QuickUpdateTasks();
            }
            else if ( action.compareTo( Telephony.Sms.Intents.SMS_RECEIVED_ACTION ) == 0 ) {
                if ( SMSList.ShowEventType() )
                    Global.WSSMSList.QuickUpdate();
            }
            else if ( action.startsWith( "content://org.kman.AquaMail" ) ) {
                Global.WSAquaMail.Update();
                Global.EventList().NotifyToDraw( "Broadcast AquaMail", true, false  );
            }
            else if ( action.compareTo( Intent.ACTION_SCREEN_ON ) == 0 )
            {
                // Screen-on is where pending work catches up: the SMS list, the month view, the
                // auto-update and backup jobs and the expired items are refreshed before a forced
                // redraw.
                ScreenOn = true;

                EventLog.Write("");
                EventLog.Write("+++++++++++++++++++++++++++++++++++");

                if ( SMSList.ShowEventType() )
                    Global.WSSMSList.QuickUpdate();
                Global.WSMonthCalendarView.ChangeMonthToCurrent();
                AutoJobService.Companion.processJobs( AutoJobService.AUTO_UPDATE_JOB_ID );
                AutoJobService.Companion.processJobs( AutoJobService.AUTO_BACKUP_JOB_ID );

                Global.EventListFilter().ResetOldItems();
                Global.EventList().NotifyToDraw( "SCREEN_ON", true, true  );
            }
            else if ( action.compareTo( Intent.ACTION_USER_PRESENT ) == 0 ) {
                UserPresent = true;
                EventLog.Write( "UserPresent" );
            } else if ( action.compareTo( Intent.ACTION_SCREEN_OFF ) == 0 ) {
                // Screen-off also clears UserPresent, which only ACTION_USER_PRESENT sets again.
                ScreenOn = false;
                UserPresent = false;
                if ( Global.GetPref( "clearWidgetOnOff", false ) )
                    Widget.DrawAllWidgetsEmptyScreen();

                EventLog.Write("===================================");
            } else if ( action.compareTo( Intent.ACTION_MEDIA_MOUNTED ) == 0 ) {
                if (ru.priralor.android.handyclockwidget.free.Transport.ShowEventType()) {
                    Global.Store.Transport.Update(true, false, true);
                    Global.WSTimeView.SetNeedsUpdate();
                    Global.EventListView.SetNeedsUpdate();
                    Global.EventList().NotifyToDraw("MEDIA_MOUNTED", false, false);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        EventLog.Write( "MainService.onDestroy" );

        // Order matters: observers are released while Instance is still set and alarms are
        // rescheduled, and only then is Instance cleared and the clean exit recorded.
        stopForeground( true );
        UnRegisterContentObserver();

        AlarmReciever.SetNextAlarm();

        if ( DebugApp.DebugMode && DebugApp.ErrorLog.length() > 0 )
            DebugApp.CreateFile( "exception", DebugApp.GetFileName( "ErrorLog" ), DebugApp.ErrorLog.toString() );
        Instance = null;
        // Recording a normal exit resets the abnormal-exit count, so NormalExit allows the
        // automatic first update again.
        SetNormalExit();
        if ( mUpdateReceiver != null )
            unregisterReceiver( mUpdateReceiver );
        if ( mWidgetActionReciever != null )
            unregisterReceiver( mWidgetActionReciever );
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0)
    {
        // Start-only service; returning null refuses every bind request.
        return null;
    }

    @Override
    public void onLowMemory()
    {
        EventLog.Write("MainService.onLowMemory");
        EventLog.Save();
        AlarmReciever.SetNextAlarm();

        if ( DebugApp.DebugMode && DebugApp.ErrorLog.length() > 0 )
            DebugApp.CreateFile( "exception", DebugApp.GetFileName( "ErrorLog" ), DebugApp.ErrorLog.toString() );
        // Records a clean exit, as onDestroy does.
        SetNormalExit();
    }


    private static int ExitStatus = -1; //-1 - не установлено, 0 - успешно, больше 0 - число аварийных завершений
    /**
     * Skips the write when the status is already 0. Otherwise it uses commit, which writes
     * synchronously, so the value is stored before the method returns.
     */
    static void SetNormalExit() {
        if ( ExitStatus != 0 ) {
            ExitStatus = 0;
            Global.Prefs_2.edit().putInt(MainService.keyNormalExit, ExitStatus).commit();
        }
    }

    /**
     * Loads the stored count on first use, then increments it and saves it through Global.Apply; a
     * stored 2 becomes 3, after which NormalExit returns false.
     */
    static void SetNonNormalExit() {
        if ( ExitStatus == -1 )
            ExitStatus = Global.Prefs_2.getInt( MainService.keyNormalExit, 0 );
        ExitStatus++;
        Global.Apply( Global.Prefs_2.edit().putInt(MainService.keyNormalExit, ExitStatus) );

    }

    private static Intent CreateIntent()
    {
        return new Intent(Global.Context, MainService.class);
    }

    private static boolean NeedFirstUpdate()
    {
        // All three must hold: the event list has not been updated yet, a first-update time is
        // set, and that time has been reached.
        return !Global.EventList().WasUpdated && FirstUpdateTime != 0 && DateTime.NowLong() >= FirstUpdateTime;
    }
    static boolean NormalExit()
    {
        // Loads the count lazily on the first call. The threshold is three: counts 0 to 2 return
        // true, 3 or more return false.
        if ( ExitStatus == -1 )
            ExitStatus = Global.Prefs_2.getInt( MainService.keyNormalExit, 0 );
        return ExitStatus < 3;
    }

    /**
     * startForegroundService requires the service to call startForeground soon afterwards;
     * onCreate does this through CreateNotification.
     */
    static void CheckStarted() {
        if (!Started) {
            Intent intent = new Intent(Global.Context, MainService.class);
            Global.Context.startForegroundService(intent);
            Started = true;
        }
    }

    public static boolean IsPersistentNotification() {
        return true;
    }

    /**
     * Merges bursts of provider changes: the first onChange starts a quick task update, and
     * further changes are ignored until SetUpdatingToFalse is called.
     */
    public class TasksContentObserver extends ContentObserver {
        boolean Updating = false;
        TasksContentObserver() {
            // new Handler() binds to the looper of the thread that creates the observer, and
            // onChange is delivered there.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            if ( !Updating ) {
                Updating = true;
                TaskEvent.QuickUpdateTasks();
            }

        }
        void SetUpdatingToFalse() {
            Updating = false;
        }
    }

    public class CalendarContentObserver extends ContentObserver {
        boolean Updating = false;
        /**
         * Calendar changes arriving at or before this moment are ignored.
         */
        Calendar UpdatePausedUntil;
        CalendarContentObserver() {
            super(new Handler());
            UpdatePausedUntil = DateTime.Now();
        }

        @Override
        public void onChange(boolean selfChange) {
            // after() is strict, so a change at exactly UpdatePausedUntil is still ignored.
            if ( !Updating  && DateTime.Now().after( UpdatePausedUntil )  ) {
                Updating = true;
                CalendarEvent.QuickUpdateCalendar();
            }

        }
        /**
         * Ends an update and starts a quiet period of eventListUpdateIntervalMinutes; a value of 5
         * ignores calendar changes for the next five minutes, while 0 only blocks changes in the
         * same instant.
         */
        void SetUpdatingToFalse() {
            synchronized ( this ) {
                Updating = false;
                int intervalMinutes = Global.GetPrefStringAsInt("eventListUpdateIntervalMinutes", 0);
                UpdatePausedUntil = DateTime.Now();
                UpdatePausedUntil.add(Calendar.MINUTE, intervalMinutes);
            }
        }
        //Откладываем обновление календаря на минуту
        void DoNotUpdateNow() {

            // The pause can only be extended: the one-minute delay replaces UpdatePausedUntil only
            // when it ends later than the current pause.
            Calendar newPausedUntil = DateTime.Now();
            newPausedUntil.add(Calendar.MINUTE, 1 );
            if ( newPausedUntil.after( UpdatePausedUntil ) ) {
                UpdatePausedUntil = newPausedUntil;
                EventLog.Write( "DoNotUpdateNow" );
            }
        }

        /**
         * Ends any pause, so the next change notification triggers an update.
         */
        void UpdateWillBeSoon() {
            UpdatePausedUntil = DateTime.Now();
        }

    }
}
