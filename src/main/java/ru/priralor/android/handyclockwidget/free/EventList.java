/*
 * Holds the widget's events in a TreeSet ordered by CompareEvents and rebuilds that set off the
 * GUI thread. Update starts an UpdateTask. Its doInBackground clears the set and lets each enabled
 * source add events through AddEvent, and its onPostExecute refreshes the adapter, list view,
 * filter and widgets. Redraws go through NotifyToDraw, which schedules a Runnable that picks the
 * nearest event, draws all widgets, refreshes the persistent notification and notifies observers.
 * IsUpdating keeps a second update from starting while one runs, and List is read and changed
 * under a lock on this instance. Static helpers query content providers, track opened cursors for
 * debugging and dump cursor contents as text.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.service.notification.StatusBarNotification;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Observable;
import java.util.TreeSet;

import ru.priralor.android.handyclockwidget.free.webload.AutoJobService;

public class EventList implements Serializable {
    /**
     * Queries slower than this many milliseconds are logged with their URI, selection and row
     * count, even when the debugCursorQuery preference is off.
     */
    private static final int cWriteToDebugCursorQueryThreshold = 100;
    /**
     * Holds one stack-trace entry for each cursor opened through GetCursor. CloseCursor pops the
     * newest entry, so the list works as a count of open cursors plus sample traces, and is shared
     * by all instances under its own lock.
     */
    private static final ArrayList<String> OpenedCursorList = new ArrayList<>();
    /**
     * Observable that always sends ObservableAction.Update. It calls setChanged first because
     * notifyObservers does nothing unless the changed flag is set.
     */
    class EventListObservable extends Observable {
        void Notify() {
            setChanged();
            notifyObservers ( ObservableAction.Update );
        }
    }
    enum ObservableAction {
        Update,
        MoveToToday }


    public enum UpdateAllEventList { Yes, No }

    /**
     * Sorted by CompareEvents, which returns 0 only for events that tie on every key. A tie makes
     * TreeSet.add return false, and AddEvent then logs the failed add.
     */
    public final TreeSet<Event> List = new TreeSet<>( GetComparator() );

    /**
     * Transient because observers are not serializable, so readObject must recreate it after
     * deserialization.
     */
    transient EventListObservable Observable = new EventListObservable();


    /**
     * Set before an UpdateTask is started and cleared near the end of UpdateEvents. While it is
     * true, Update(String) starts no new task.
     */
    public boolean IsUpdating = false;

    /**
     * Restores transient and in-progress state: a new observable, WasUpdated set, and IsUpdating
     * cleared because no update task survives serialization. The calendar observer's updating flag
     * is released so calendar changes are watched again.
     */
    private void readObject( ObjectInputStream in )
            throws IOException, ClassNotFoundException {
        final long TickBegin = DateTime.NowLong();
        in.defaultReadObject();
        Observable = new EventListObservable();
        WasUpdated = true;
        IsUpdating = false;
        if( !MainActivity.IsTest() && MainService.CalendarContentObserver != null )
            MainService.CalendarContentObserver.SetUpdatingToFalse();
        EventLog.Write(String.format( "------> %s", "EventList.desereadlize" ) +
                String.format(", elapsed %d ms, ", DateTime.NowLong() - TickBegin));
        Global.ToastOnGUI( "EventList.Deserialize" );
    }
    AlarmEvent Alarm = null;

    static long MovedCalendarEventID = -1;

    static boolean IsMovedCalendarEventCopying = false;

    /**
     * Takes a string resource ID, resolves it to the status text and starts an update on the
     * shared list returned by Global.EventList().
     */
    public static void Update( int theMessageResourceID ) {
        Global.EventList().Update( Global.Context.getString( theMessageResourceID ) );
    }

    /**
     * Starts only if no update is running. The status message and an immediate draw happen first
     * so the widget shows the updating state. The Boolean argument passed to execute is not read
     * by doInBackground.
     */
    private void Update( String theMethodName ) {
        if ( !IsUpdating ) {
            Global.WSStatusMessage.SetUpdating( theMethodName );
            NotifyToDraw( "UpdateTask.onPreExecute", Widget.When.EvenIfScreenOff, false, false );
            IsUpdating = true;
            new UpdateTask( DebugApp.GetWithCaller( "EventList.Update()" ) ).execute( new Boolean[]{ false } );
            WasUpdated = true;
        }
    }
    /**
     * Short form that draws only while the screen is on.
     */
    public void NotifyToDraw( String theReason, boolean theNewFilter, boolean theIsDataChanged ) {
        NotifyToDraw( theReason, Widget.When.OnlyWhenScreenOn, theNewFilter, theIsDataChanged );
    }

    ScheduledUpdate mScheduledUpdate = new ScheduledUpdate();

    /**
     * The anonymous Runnable copies reason, When and filter flag through Init, because the fields
     * it reads at run time are set there. The scroll dataset notification fires only when this
     * call moves the scheduler from not scheduled to scheduled, so a burst of calls notifies once.
     */
    void NotifyToDraw( String theReason, final Widget.When theWhen, final boolean  theNewFilter, final boolean theIsDataChanged ) {
        boolean wasUpdateScheduled = mScheduledUpdate.IsUpdateScheduled();
        // When data changed, the scheduler's last change time is reset to 0 before the new run is
        // queued.
        if ( theIsDataChanged )
            mScheduledUpdate.setMLastChangeTime( 0 );
        mScheduledUpdate.scheduleUpdate( new Runnable() {
            @Override
            public void run() {
                // With the screen off, the run is skipped unless the caller asked for
                // EvenIfScreenOff.
                if ( MainService.ScreenOn || mWhen == Widget.When.EvenIfScreenOff ) {
                    DateTime.SaveNow();
                    // Cleared before SetNearestEvent so the nearest event is chosen again from
                    // scratch against the freshly saved now.
                    Nearest = null;
                    Global.Store.Transport.SetVisibleInWidgetForAllRoutes();
                    SetNearestEvent();
                    for( BalanceBYWeather.City aCity: Global.Store.WSBalanceBYWeather.CityList.values() )
                        if( aCity instanceof OpenMeteoAPIWeather.OpenMeteoAPI )
                            aCity.AfterUpdate();

                    Widget.DrawAllWidgets( mWhen, mReason, mNewFilter );

                    if( MainService.IsPersistentNotification() ) {
                        NotificationManager mNotificationManager = ( NotificationManager ) Global.Context.getSystemService( Context.NOTIFICATION_SERVICE );
                        Notification aNotification = MainService.CreatePersistentNotification();
                        try {
                            // Reposts under the same ID, so the existing persistent notification
                            // is replaced, not added. Errors are logged so the observers below are
                            // still notified.
                            mNotificationManager.notify( R.string.notification, aNotification );
                        } catch( Exception e ) {
                            DebugApp.AddErrorToLog( "NotifyToDraw", e );
                        }
                    }

                    Global.EventList().Observable.Notify();
                }
            }

            String mReason;
            Widget.When mWhen;
            boolean mNewFilter;
            Runnable Init( String reason, Widget.When when, boolean newFilter ) {
                mReason = reason;
                mWhen = when;
                mNewFilter = newFilter;
                return this;
            }
        }.Init( theReason, theWhen, theNewFilter ));
        if ( !wasUpdateScheduled && mScheduledUpdate.IsUpdateScheduled() )
            ScrollRemoteViewsFactory.NotifyDatasetChanged();
    }

    /**
     * Posts to the GUI handler so that worker-thread code, such as the UpdateEvents checkpoints,
     * can ask for a redraw without touching views itself.
     */
    void NotifyToDrawInGUI( final String theMethodName, final boolean theIsDataChanged ) {
        Global.GUIHandler.post( new Runnable() {

            @Override
            public void run() {
                Global.EventList().NotifyToDraw( theMethodName, false, theIsDataChanged );
            }

        } );
    }

    /**
     * Returns early when today has no day bucket or when the showTimeLeftInterval preference is 0
     * or less. In that case SetNearest is never reached and Nearest keeps the null set by the
     * caller.
     */
    private void SetNearestEvent() {
        if( !AllEventListAdapterObj.DateToDay.containsKey( DateTime.SavedTodayLong ) )
            return;
        if( Global.GetPrefStringAsInt( "showTimeLeftInterval", 1 ) <= 0 )
            return;

        synchronized ( AllEventListAdapterObj ) {
            int count = 0;
            // Only the first 20 timed events of today are examined. All-day events are skipped
            // before counting, so 25 all-day plus 30 timed events still give 20 candidates.
            for( Event anEvent : AllEventListAdapterObj.DateToDay.get( DateTime.SavedTodayLong ).List ) {
                if ( anEvent.AllDay )
                    continue;
                count++;
                if ( count > 20 )
                    break;
                if( anEvent.IsVisibleInWidget() )
                    SetNearest( anEvent );
            }
        }
    }

    /**
     * Marker event for today. Its date always follows the saved today value, its caption is empty,
     * it never counts down days and it is always visible in the widget.
     */
    public class TodayEvent extends Event {

        public static final String ClassName = "TodayEvent";

        TodayEvent() {
            // Built with the TodayEventSortOrder and EventFiterCode values, which place it among
            // same-day events by the SortOrder step of CompareEvents.
            super( null, ClassName, 1, true, "", new ColorTB(), false, TodayEventSortOrder, EventFiterCode );
        }

        @Override
        public void SetEventDate() {
            EventDate = DateTime.SavedTodayLong;
        }

        @Override
        protected String GetEventCaptionVirtual(boolean isShort, boolean isWideWidget, boolean isFullInfo ) {
            return "";
        }

        @Override
        public int GetDaysBefore() {
            return 0;
        }

        @Override
        public void SetVisibleEndDate() {
        }

        @Override
        public String GetCaptionForID() {
            return ClassName;
        }

        @Override
        public String toString() {
            return String.format( "TodayEvent( ID = %d, EventDate = %s, DaysTo = %d)", ID,  DateTime.ToString( EventDate ), GetDaysTo()  );
        }

        @Override
        public boolean IsVisibleInWidget() { return true; }

    }

    private static long ChangeDate( Event theEvent ) {
        return theEvent.EventDate;
    }

    /**
     * Orders by day, then exact start, then end time for two timed events, then by type-specific
     * keys, SortOrder, task priority, ID and UniqueID. An EventDate of 0 is treated as today's
     * saved date, so undated events sort with today. Every long difference goes through ToInt, so
     * a gap of several billion milliseconds still yields 1 or -1 and not a truncated int.
     */
    static int CompareEvents(Event lhs, Event rhs) {
        if( lhs == rhs )
            return 0;
        long lhs_date = DateTime.SavedTodayLong;
        if( lhs.EventDate != 0 )
            lhs_date = ChangeDate( lhs );
        long rhs_date = DateTime.SavedTodayLong;
        if ( rhs.EventDate  != 0 )
            rhs_date = ChangeDate( rhs );
        long diff = DateTime.GetDate( lhs_date ) - DateTime.GetDate( rhs_date );
        if ( diff != 0 )
            return ToInt( diff );
        diff = lhs_date - rhs_date;
        if ( diff != 0 )
            return ToInt( diff );
        // End times are compared only when both events are timed, so for example a 10:00-11:00
        // event sorts before a 10:00-12:00 event.
        if ( !lhs.AllDay && !rhs.AllDay ) {
            diff = lhs.EndDate - rhs.EndDate;
            if ( diff != 0 )
                return ToInt( diff );
        }

        //By Diary
        if ( ( lhs instanceof BalanceByDiary.Diary.DiaryEvent) && ( rhs instanceof BalanceByDiary.Diary.DiaryEvent) ) {
            if( DateTime.GetDate( lhs.EventDate ) == DateTime.GetDate( rhs.EventDate ) ) {
                BalanceByDiary.Diary.DiaryEvent lhsD = ( BalanceByDiary.Diary.DiaryEvent ) lhs;
                BalanceByDiary.Diary.DiaryEvent rhsD = ( BalanceByDiary.Diary.DiaryEvent ) rhs;
                diff = lhsD.AccountID - rhsD.AccountID;
            }
        }

        if (lhs.ClassName.equals( "CalendarEvent" ) && rhs.ClassName.equals( "CalendarEvent" ) ) {
            // For two all-day calendar events the sign is reversed, so the higher CalendarID sorts
            // first. For example, IDs 7 and 3 give diff -4, which ToInt turns into -1.
            if (lhs.AllDay && rhs.AllDay ) {
                CalendarEvent.GoogleCalendarEvent lhsG = (CalendarEvent.GoogleCalendarEvent) lhs;
                CalendarEvent.GoogleCalendarEvent rhsG = (CalendarEvent.GoogleCalendarEvent) rhs;
                diff = -( lhsG.CalendarID - rhsG.CalendarID );
            }
        }

        if ( diff != 0 )
            return ToInt( diff );

        // Feasts are ordered by mWhen value, then mPriority, then caption text, and fall through
        // to SortOrder only when all three tie.
        if ( ( lhs instanceof Orthodoxy.FeastEvent) && ( rhs instanceof Orthodoxy.FeastEvent) ) {
            Orthodoxy.FeastEvent lhsF = ( Orthodoxy.FeastEvent ) lhs;
            Orthodoxy.FeastEvent rhsF = ( Orthodoxy.FeastEvent ) rhs;
            diff = lhsF.mWhen.getValue() - rhsF.mWhen.getValue();
            if ( diff != 0 )
                return ToInt( diff );
            diff = lhsF.mPriority - rhsF.mPriority;
            if ( diff != 0 )
                return ToInt( diff );
            diff = lhsF.mCaption.compareTo ( rhsF.mCaption );
            if ( diff != 0 )
                return ToInt( diff );
        }

        diff = lhs.SortOrder - rhs.SortOrder;
        if ( diff != 0 )
            return ToInt( diff );
        // Reversed order, so a higher mPriority sorts first. Priority 5 against 2 gives rhs minus
        // lhs = -3, which becomes -1.
        if ( ( lhs instanceof TaskEvent) && ( rhs instanceof TaskEvent) )
            diff = ((TaskEvent) rhs).mPriority - ((TaskEvent) lhs).mPriority;
        if ( diff != 0 )
            return ToInt( diff );

        // Last tie-breakers. Only events equal in ID and UniqueID as well compare equal, and such
        // a second event is rejected by the TreeSet.
        diff = lhs.ID - rhs.ID;
        if ( diff != 0 )
            return ToInt( diff );
        diff = lhs.UniqueID - rhs.UniqueID;
        return ToInt( diff );
    }
    static Comparator<Event> GetComparator() {

        // Local class that also implements Serializable, so the TreeSet holding it as its
        // comparator can be serialized along with the EventList.
        class MyComparator implements Comparator<Event>, Serializable {

            @Override
            public int compare(Event lhs, Event rhs) {
                return CompareEvents( lhs, rhs );
            }

        }

        return new MyComparator();

    }

    /**
     * Cancels each active notification of this app whose tag matches, using its own ID, so every
     * notification posted under that tag goes. A null tag throws because equals is called on it.
     */
    void cancelNotificationByTag( String theTag ) {
        NotificationManager manager = ( NotificationManager ) Global.Context.getSystemService(Context.NOTIFICATION_SERVICE);
        for(StatusBarNotification n : manager.getActiveNotifications() ) {
            if( theTag.equals( n.getTag() ) )
                manager.cancel( theTag, n.getId()  );
        }
    }

    /**
     * Runs on the UpdateTask worker thread. It clears the set, images, widget IDs, transport and
     * TV data first, then adds the alarm and today markers and asks each enabled source to add its
     * events. The order of sources is the order their status messages appear.
     */
    private void UpdateEvents( final String theMethodName ) {
        DateTime.SaveNow();
        cancelNotificationByTag( "NotifyEvent" );

            final long TickBegin = DateTime.NowLong();
        // Paired with SetNormalExit in onPostExecute, so the non-normal exit state covers the
        // whole update.
        MainService.SetNonNormalExit();
        synchronized ( this ) {
            List.clear();
        }
        EventImage.Clear();
        Event.ResetWidgetID();

        Global.Store.Transport.Clear();
        Global.Store.BalanceByTV.Clear();

        if( Prefs.AlarmInEventList() )
            AddEvent( Alarm = new AlarmEvent( TimeView.GetSystemText() ) );
        else
            Alarm = null;

        if( Prefs.mTodayEvent )
            AddEvent( new TodayEvent() );


        EventLog.StartTimer();
        CheckPointOnlyMessage( R.string.balance );
        if( Global.Store.WSBalanceByList.ShowEventType() ) {
            Global.Store.WSBalanceByList.Clear();
            AddEvent(Global.Store.WSBalanceByList.new BalanceEvent());
            // Real balances are read only when test content-provider data is off. Otherwise only
            // the balance event is added.
            if ( !Prefs.TestContentProviderData() )
                Global.Store.WSBalanceByList.ReadRealBalances( AbsBalanceList.All.No, AbsBalanceList.UpdateWidget.Yes );
        }
        if( Global.GetWebLoadAccountList().ShowEventType() ) {
            Global.GetWebLoadAccountList().Clear();
            Global.GetWebLoadAccountList().ReadAccountList( AbsBalanceList.All.Yes, AbsBalanceList.UpdateWidget.Yes );
            AddEvent(Global.GetWebLoadAccountList().new BalanceEvent());
        }
        if( Global.Store.WSAnyBalanceList.ShowEventType() )
            AddEvent(Global.Store.WSAnyBalanceList.new BalanceEvent());
        EventLog.Finish( "Balances.Update()" );

        AbsBalanceList.CleanResetedValues();

        if ( Orthodoxy.ShowEventType() ) {
            CheckPointOnlyMessage( R.string.orthodoxyCalendar );
            Orthodoxy.Update();
        }

        if( SMSList.ShowEventType() )
            Global.WSSMSList.Update(true);
        if( AquaMail.ShowEventType() )
            Global.WSAquaMail.Update();

        if ( TaskEvent.ShowEventType() ) {
            EventLog.StartTimer();
            CheckPointOnlyMessage( R.string.taskEvents );
            if( TickTaskEvent.ShowEventType() )
                TickTaskEvent.Update();
            if( GTasksEvent.ShowEventType() )
                GTasksEvent.Update();
            if( CalenGooEvent.ShowEventType() )
                CalenGooEvent.Update();
            EventLog.Finish( "Tasks.Update()" );
        }

        if ( BalanceBYWeather.ShowEventType() ) {
            CheckPointOnlyMessage( R.string.weather );
            Global.Store.WSBalanceBYWeather.Update();
        }

        if ( BalanceByDiary.ShowEventType() ) {
            CheckPointOnlyMessage( R.string.schoolDiary );
            Global.BalanceByDiary().Update();
        }

        if ( BalanceByDoc.ShowEventType() ) {
            CheckPointOnlyMessage( R.string.doc );
            Global.BalanceByDoc().Update();
        }

        Global.GetWebLoadAccountList().UpdateEventList();

        // All three lists are flagged after their sources ran, so their next draw reloads.
        Global.Store.WSBalanceBYWeather.SetNeedsUpdate();
        Global.Store.WSAnyBalanceList.SetNeedsUpdate();
        Global.Store.WSBalanceByList.SetNeedsUpdate();

        if( Transport.ShowEventType() ) {
            CheckPoint( R.string.preferenceScreenTransport );
            Global.Store.Transport.Update( true, true, true );
        }
        if( BalanceByTV.ShowEventType() ) {
            CheckPoint(R.string.tvShedule);
            Global.Store.BalanceByTV.Update(true);
        }

        if ( CalendarEvent.ShowEventType() ) {
            CheckPoint(R.string.calendarEvents);
            CalendarEvent.Update();
        }

        if ( ContactEvent.ShowEventType() ) {
            CheckPoint(R.string.contactEvents);
            ContactEvent.Update();
        }
        if ( NameDayEvent.ShowEventType() ) {
            NameDayEvent.CreateEvents();
        }

        // Cleared here on the worker thread, before onPostExecute runs on the GUI thread. A task
        // change noticed during the update was left to it, so the task observer listens again.
        IsUpdating = false;
        // Mirrors readObject: once the flag is cleared, the calendar and task observers are told
        // to react to provider changes again.
        if( !MainActivity.IsTest() && MainService.CalendarContentObserver != null )
            MainService.CalendarContentObserver.SetUpdatingToFalse();
        if( !MainActivity.IsTest() && MainService.TasksContentObserver != null )
            MainService.TasksContentObserver.SetUpdatingToFalse();

        // Started after the event sources have run.
        AutoJobService.Companion.init( Global.Context );

        EventLog.Write( String.format( "------> %s", theMethodName ) +
                String.format(", elapsed %d ms, ", DateTime.NowLong() - TickBegin) +
                GetInfo());
    }

    /**
     * Updates the status text and redraws by posting to the GUI thread, leaving IsUpdating as it
     * is.
     */
    private void CheckPointOnlyMessage( int theMessageResourceID ) {
        Global.WSStatusMessage.SetUpdating( Global.Context.getString( theMessageResourceID ) );
            NotifyToDrawInGUI( "UpdateEvents CheckPointOnlyMessage", false );
    }

    private void CheckPoint( int theMessageResourceID ) {
        CheckPoint( Global.String( theMessageResourceID ) );
    }

    /**
     * Clears IsUpdating only while the status text is set and the list view and scroll factory are
     * flagged for update, then sets it back. Nothing else runs between the two assignments on this
     * thread.
     */
    private void CheckPoint( String theMessage ) {
        IsUpdating = false;
        Global.WSStatusMessage.SetUpdating( theMessage );
            Global.EventListView.SetNeedsUpdate();
            ScrollRemoteViewsFactory.SetNeedsUpdate();
        IsUpdating = true;
    }

    public String GetInfo() {
        return "";
    }

    /**
     * Iterates under the instance lock so the set is not changed by another thread while the dump
     * is built.
     */
    public String GetDebug() {
        StringBuilder debug = new StringBuilder();
        debug.append("=======================" ).append( "\n" );
        debug.append("EventList::GetDebug(): " ).append( "\n" );
        debug.append("------------------------- " ).append( "\n" );
        Event mEvent;
        synchronized ( this ) {
            Iterator<Event> itr = List.iterator();
            while (itr.hasNext()) {
                mEvent = itr.next();
                debug.append( String.format( "mEvent: ClassName=%s ", mEvent.ClassName ) ).append( "\n" );
                debug.append( mEvent.GetDebug() ).append( System.getProperty( "line.separator" ) );
                debug.append( "------------------------- " ).append( "\n" );
            }
        }
        return debug.toString();
    }

    /**
     * Returns null both when the query returns null and when it throws; theLogError decides only
     * whether either case is logged. Each non-null cursor adds an entry to OpenedCursorList, so
     * callers must close it with CloseCursor to keep the count right.
     */
    public static Cursor GetCursor( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, boolean theLogError ) {
        ContentResolver cr = Global.Context.getContentResolver();
        Cursor result = null;
        try {
            long start = DateTime.NowLong();
            Cursor cursor = cr.query( uri, projection, selection, selectionArgs, sortOrder );
            long elapsed = DateTime.NowLong() - start;
            if ( cursor != null && ( elapsed > EventList.cWriteToDebugCursorQueryThreshold || Global.GetPref( "debugCursorQuery", false ) ) )
                EventLog.Write( GetCursorElapsedInfo( uri, selection, elapsed, cursor.getCount() ) );
            if ( cursor != null ) {
                // remember where the cursor was opened to detect cursors that are never closed
                String aInfo = "---------------------\n" + DebugApp.GetStackTrace( new Exception() ) + uri.toString();
                synchronized ( OpenedCursorList ) {
                    OpenedCursorList.add( aInfo );
                }
            } else
                if ( theLogError )
                    DebugApp.AddErrorToLog( String.format( "GetCursor(%s) result = null ", uri ), null );
            result = cursor;
        } catch( Exception e ) {
            if ( theLogError )
                DebugApp.AddErrorToLog( String.format( "GetCursor(%s) ", uri ), e );
        }
        // Runs after the new cursor is recorded, so in debug mode this call can already report it.
        CheckOpenedCursorList();
        return result;
    }

    private static String GetCursorElapsedInfo( Uri uri, String selection, long elapsed, int count ) {
        return "GetCursor uri=" + uri +
                    ", selection=" + selection +
                    ", elapsed " + elapsed + " ms" +
                    ", rowCount=" + count;
    }

    /**
     * Logs any failure and returns null. The list is checked before the query here, so the cursor
     * opened now is not yet in the report.
     */
    public static Cursor GetCursor( ContentProviderClient theClient, Uri theURI, String theSelection, String theSortOrder ) {
        Cursor cursor;
        CheckOpenedCursorList();
        long start;
        try {
            start = DateTime.NowLong();
            cursor = theClient.query( theURI, null, theSelection, null, theSortOrder );
            long elapsed = DateTime.NowLong() - start;
            if ( cursor != null && ( elapsed > EventList.cWriteToDebugCursorQueryThreshold || Global.GetPref( "debugCursorQuery", false ) ) )
                EventLog.Write( GetCursorElapsedInfo( theURI, theSelection, elapsed, cursor.getCount() ) );
            if ( cursor == null )
                return cursor;
            // remember where the cursor was opened to detect cursors that are never closed
            String aInfo = "---------------------\n" + DebugApp.GetStackTrace( new Exception() ) + theURI.toString();
            synchronized ( OpenedCursorList ) {
                OpenedCursorList.add( aInfo );
            }
            return cursor;
        } catch( Exception e ) {
            DebugApp.AddErrorToLog( String.format( "GetCursor(%s) ", theURI ), e );
        }
        return null;
    }

    /**
     * Only in debug mode, and only when more than 3 cursors are recorded, it shows all their
     * opening traces in a message box and empties the list, so the report starts again from zero.
     */
    private static void CheckOpenedCursorList() {
        if ( DebugApp.DebugMode )
            if ( OpenedCursorList.size() > 3 ) {
                StringBuilder aStr = new StringBuilder();
                int aCount;
                synchronized ( OpenedCursorList ) {
                    for ( String aInfo : OpenedCursorList )
                        aStr.append(aInfo).append("\n");
                    aCount = OpenedCursorList.size();
                    OpenedCursorList.clear();
                }
                MessageBox.Show( String.format( "EventList.GetCursor() OpenedCursorCount = %d \n%s", aCount, aStr.toString() ) );
            }
    }

    /**
     * Ignores null. Pops the newest entry and not the one for this cursor, so only the number of
     * entries stays in step with open cursors.
     */
    public static void CloseCursor( Cursor theCursor ) {
        if ( theCursor == null )
            return;
        theCursor.close();
            synchronized ( OpenedCursorList ) {
                if( !OpenedCursorList.isEmpty() ) {
                    OpenedCursorList.remove( OpenedCursorList.size() - 1 );
                }

            }
    }

    /**
     * Runs the query with theDataSelection and appends each row through GetCursorRowData,
     * separated by dashes. It writes "Cursor is null" when the query fails and closes the cursor
     * it opened.
     */
    static String GetCursorData( String theHeader, Uri theURI, String theDataSelection ) {
        StringBuilder result = new StringBuilder();
        result.append( "======================================\n" );
        result.append( String.format( "%s.GetCursorData(%s)\n", theHeader, theURI ) );
        result.append( "--------------------------------------\n" );
        Cursor aCursor = GetCursor( theURI, null, theDataSelection, null, null, true );
        if ( aCursor != null ) {
            if ( aCursor.moveToFirst() ) {
                do {
                    result.append( GetCursorRowData( aCursor ) );
                    result.append( "--------------------------------------\n" );
                } while ( aCursor.moveToNext() );
            }
            CloseCursor( aCursor );
        } else
            result.append( "Cursor is null\n" );
        return result.toString();
    }

    /**
     * Column names are lowercased before the checks. Names containing timestamp, begins or ends
     * are printed as the raw long and as a date, and text-like columns such as titles,
     * descriptions and names are left out. A column whose getString throws SQLiteException is
     * shown as BLOB, and a cursor not placed on a row gives an empty string because the index
     * exception is swallowed.
     */
    static String GetCursorRowData( Cursor aCursor ) {
        StringBuilder result = new StringBuilder();
        if ( aCursor != null )
            for( int colIndex = 0; colIndex < aCursor.getColumnCount(); colIndex++ ) {
                try {
                    String aName = aCursor.getColumnNames()[ colIndex ].toLowerCase();
                    if ( aCursor.isNull( colIndex ) )
                        result.append( String.format ( "%s=NULL\n", aName ) );
                    else if ( aName.contains ( "timestamp" ) || aName.contains ( "begins" ) || aName.contains ( "ends" ) )
                        result.append( String.format ( "%s=%d'%s'\n", aName, aCursor.getLong( colIndex ), DateTime.ToString( DateTime.UTCToLong( aCursor.getLong( colIndex ) ) ) ) );
                    else if ( aName.contains ( "description" ) || aName.contains ( "title" ) || aName.contains ( "suggest_text" ) ||
                        aName.contains ( "organizer" ) || aName.contains ( "display_name" ) || aName.contains ( "sort_key" ) ||
                        aName.contains ( "sort_key_alt" ) || aName.contains ( "display_name" ) || aName.contains ( "eventlocation" ) ) {
                        // these columns are not written
                    }
                    else {
                        try {
                            String s = aCursor.getString ( colIndex );
                            // A non-null value whose getString returns null is left out of the
                            // dump.
                            if ( s != null )
                                result.append( String.format ( "%s='%s'\n", aName, s ) );
                        } catch ( SQLiteException e ) {
                            result.append( String.format ( "%s=<BLOB>\n", aName ) );
                        }
                    }
                } catch ( CursorIndexOutOfBoundsException e ) {
                }
            }
        return result.toString();
    }

    /**
     * Queries the whole URI only to read its column names. The rows are never read, and a failed
     * query yields just the header.
     */
    static String GetProviderInfo( String theHeader, Uri theURI ) {
        StringBuilder result = new StringBuilder();
        result.append( "==========================================\n" );
        result.append( String.format( "%s.GetProviderInfo( %s )\n", theHeader, theURI ) );
        result.append( "----------------------------------------\n" );
        result.append( "column list: \n" );
        Cursor aCursor = GetCursor( theURI, null, null, null, null, true );
        if ( aCursor != null ) {
            for( int colIndex = 0; colIndex < aCursor.getColumnCount(); colIndex++ )
                result.append( aCursor.getColumnNames()[ colIndex ] ).append( '\n' );
            CloseCursor( aCursor );
        }
        return result.toString();
    }

    /**
     * Does nothing when the alarm is not shown. Otherwise it removes the old alarm before creating
     * the new one, because the set is ordered by event fields and an entry cannot be updated in
     * place. The adapter is then rebuilt.
     */
    void UpdateAlarmEvent() {
        if ( Alarm != null ) {
            synchronized ( this ) { List.remove( Alarm ); }
            Alarm = new AlarmEvent( TimeView.GetSystemText() );
            AddEvent( Alarm );
            AllEventListAdapterObj.Update();
        }
    }

    /**
     * Removes the main event from the set and the occurrence from the adapter, then gives the
     * occurrence the new calendar ID and adds it back. The adapter is refreshed only if that add
     * succeeds.
     */
    void RecreateEvent( Event aEvent, Event aMainEvent, long aCalendarEventID ) {
        EventLog.Write( "RecreateEvent() ID = " + String.valueOf( aCalendarEventID ) );
        RemoveEvent( aMainEvent );
        AllEventListAdapterObj.RemoveEvent( aEvent );
        aEvent.ID = aCalendarEventID;
        if( AddEvent( aEvent ) )
            AllEventListAdapterObj.Update();
    }

    public final AllEventListAdapter AllEventListAdapterObj = new AllEventListAdapter();

    EventVisibility.VisibilityArray VisibilityArray = new EventVisibility().new VisibilityArray();
    EventIntervalArray IntervalArray = new EventIntervalArray();
    EventNotifyArray NotifyArray = new EventNotifyArray();
    EventMonthCalendarArray MonthCalendarArray = new EventMonthCalendarArray();
    EventColor.ColorArray ColorArray = new EventColor().new ColorArray();
    DayOff.DayOffArray DayOffArray = new DayOff().new DayOffArray();



    /**
     * When the set does not contain the event, it is still marked Removed, which makes IsInList
     * drop it from lookups. Nearest is always cleared, so the next draw picks it again.
     */
    void RemoveEvent( Event theEvent ) {
        boolean aRemovResult;
        synchronized ( this ) { aRemovResult = List.remove( theEvent ); }
        if ( !aRemovResult ) {
            theEvent.Removed = true;
            EventLog.Write( "RemoveEvent failed: " + theEvent.GetEventCaption( true, false, false ) );
        }
        EventImage.Remove( theEvent );
        SetNearest( null );
    }

    /**
     * Calls Create before IsInPeriod, so the period check sees the event's computed dates. Events
     * outside the period are not added and return false. SetWidgetID runs even when the add fails;
     * image registration and notification setup happen only after a successful add.
     */
    public boolean AddEvent( Event theEvent ) {
        theEvent.Create();
        if ( theEvent.IsInPeriod() ) {
            boolean result;
            synchronized( this ) { result = List.add( theEvent ); };
            theEvent.SetWidgetID();
            if ( result ) {
                theEvent.Removed = false;
                EventImage.Add( theEvent );
                NotifyArray.SetNotification( theEvent );
            } else
                EventLog.Write( "AddEvent failed: \n" + theEvent.GetEventCaption( true, false, false ) );
            return result;
        } else
            return false;
    }
    private long NewlyAddedEventID = -1, NewlyAddedEventTime = 0;

    void SetNewlyAddedEventID( long theID  ) {
        NewlyAddedEventID = theID;
        NewlyAddedEventTime = DateTime.ToLong( DateTime.Now() );
    }

    static final int cManyDays = 60;

    /**
     * True only for a GoogleCalendarEvent whose ID matches the last SetNewlyAddedEventID and
     * within one minute of that call, measured against the saved now. Two minutes later the same
     * event returns false.
     */
    boolean IsNewlyAdded( Event theEvent ) {
        final int cNewlyAddedEventPeriod = DateTime.MillsInMinute;
        return NewlyAddedEventID  == theEvent.ID &&
                theEvent instanceof CalendarEvent.GoogleCalendarEvent &&
                DateTime.SavedNowLong - NewlyAddedEventTime < cNewlyAddedEventPeriod;
    }

    Event Nearest = null;

    boolean WasUpdated = false;

    /**
     * Walks the event's day bucket, or the undated bucket when EventDate is 0, in order and keeps
     * the last listed iterable event. It returns that event when it reaches theEvent, which gives
     * null for the first event and also when theEvent is not in the bucket.
     */
    Event GetDayPreviousEvent( Event theEvent ) {
        final long aDay = DateTime.GetDate( theEvent.EventDate );
        Event result = null;
        synchronized ( AllEventListAdapterObj ) {
            for( Event anEvent : ( theEvent.EventDate != 0 ? AllEventListAdapterObj.DateToDay.get( aDay ).List : AllEventListAdapterObj.WithoutDate.List ) ) {
                if ( IsInList ( anEvent )  && anEvent.IsIterable() ) {
                    if ( anEvent == theEvent )
                        return result;
                    result = anEvent;
                }
            }
        }
        return null;
    }

    Event GetDayNextEvent( Event theEvent ) {
        final long aDay = DateTime.GetDate( theEvent.EventDate );
        boolean WasEvent = false;
        synchronized ( AllEventListAdapterObj ) {
            for( Event anEvent : ( theEvent.EventDate != 0 ? AllEventListAdapterObj.DateToDay.get( aDay ).List : AllEventListAdapterObj.WithoutDate.List ) ) {
                // Besides being listed and iterable, the next event must also pass the current
                // filter, a check the previous-event search leaves out.
                if ( IsInList ( anEvent ) && Global.EventListFilter().IsVisible( anEvent ) && anEvent.IsIterable() ) {
                    if ( WasEvent )
                        return anEvent;
                    if ( anEvent == theEvent )
                        WasEvent = true;
                }
            }
        }
        return null;
    }

    /**
     * External IDs win: two equal non-empty ones match at once. Otherwise an ID of -1 or a SyncID
     * of "-1" on either side means no match. For example, IDs 5 and 7 with SyncID "a" on both
     * match through SyncID, while IDs 5 and 5 with SyncID "-1" do not.
     */
    static
    boolean IDsAreEqual( long lhsID, String lhsSyncID, String lhsExtID, long rhsID, String rhsSyncID, String rhsExtID ) {
        if ( !IsEmpty( lhsExtID ) && !IsEmpty( rhsExtID ) && lhsExtID.equals( rhsExtID ) )
            return true;
        if ( lhsID == -1 || rhsID == -1 || !IsEmpty( lhsSyncID ) && lhsSyncID.equals( "-1" ) || !IsEmpty( rhsSyncID ) && rhsSyncID.equals( "-1" ) )
            return false;
        boolean result = lhsID == rhsID;
        if ( !result && !IsEmpty( rhsSyncID ) && !IsEmpty( lhsSyncID ) )
            return rhsSyncID.equals( lhsSyncID );
        return result;
    }
    static boolean IsEmpty( String theStr ) {
        return theStr == null || theStr.length() == 0;
    }

    /**
     * Matches by ID or SyncID and class name. Empty external IDs are passed so that rule plays no
     * part. Removed events are skipped. Of several matches (the occurrences of a recurring event)
     * the one with the intent's WidgetID is taken, else the first.
     */
    static Event GetEventByIntent( Intent intent ) {
        final String aClassName = intent.getStringExtra( "ClassName" );
        final long anID = intent.getLongExtra( "ID", -1 );
        final String aSyncID = intent.getStringExtra( "SyncID" );
        final int aWidgetID = intent.getIntExtra( Event.cWidgetID_EXTRA, 0 );
        Event result = null;
        synchronized( Global.EventList() ) {
            for( Event anEvent : Global.EventList().List )
                if ( Global.EventList().IsInList( anEvent ) )
                    if( IDsAreEqual( anID, aSyncID, "", anEvent.ID, anEvent.SyncID, "" ) )
                        if( anEvent.ClassName.equals( aClassName ) ) {
                            // The widget ID from the intent defaults to 0 when absent. An exact
                            // widget match returns at once, otherwise the first match in sort
                            // order is kept.
                            if ( Integer.valueOf( aWidgetID ).equals( anEvent.WidgetID ) )
                                return anEvent;
                            if ( result == null )
                                result = anEvent;
                        }
        }
        return result;
    }

    boolean IsInList( Event anEvent ) {
        return !anEvent.Removed;
    }

    /**
     * Returns the first event in sort order that carries the widget ID, or null when there is
     * none.
     */
    Event GetEventByWidgetID( int theWidgetId ) {
        synchronized ( this ) {
            for( Event anEvent : List )
                if( anEvent.WidgetID == theWidgetId )
                    return anEvent;
        }
        return null;
    }

    /**
     * Collects the matches first and removes them afterwards, because removing from a TreeSet
     * while iterating it with for-each throws ConcurrentModificationException.
     */
    public void RemoveAllEventWithClass( Class<?> theClass ) {
        ArrayList<Event> aRemoveList = new ArrayList<Event>();
        synchronized ( Global.EventList() ) {
            for ( Event anEvent: Global.EventList().List )
                if ( theClass.isInstance( anEvent ) )
                    aRemoveList.add( anEvent );
            for ( Event anEvent: aRemoveList )
                Global.EventList().RemoveEvent( anEvent );
        }
    }

    /**
     * A candidate counts only if it is today and now lies within the showTimeLeftInterval hours
     * before its start, or between its start and end. For example, with interval 1 and a 14:00
     * start, 13:30 qualifies. Among candidates the earlier end wins, or the earlier start when an
     * end is missing, so with Nearest ending at 15:00, an event ending at 14:30 replaces it. The
     * chosen event's cache is invalidated so its caption is rebuilt.
     */
    void SetNearest( Event theEvent ) {
        if ( theEvent == null ) {
            Nearest = null;
            return;
        }

        int aPeriod = Global.GetPrefStringAsInt( "showTimeLeftInterval", 1 );
        long aNearest = theEvent.EventDate - DateTime.MillsInHour * aPeriod;
        if ( DateTime.IsTodayDate( theEvent.EventDate ) && ( DateTime.NowBetween( aNearest, theEvent.EventDate ) ||
            DateTime.NowBetween( theEvent.EventDate, theEvent.EndDate ) ) ) {
            if( Nearest != null ) {
                if ( Nearest.EndDate > 0 ) {
                    if ( theEvent.EndDate > 0 ) {
                        if ( theEvent.EndDate >= Nearest.EndDate )
                            return;
                    } else if ( theEvent.EventDate >= Nearest.EventDate )
                        return;
                } else if ( theEvent.EndDate <= 0 && theEvent.EventDate >= Nearest.EventDate )
                    return;
            }
            Nearest = theEvent;
            theEvent.InvalidateCache();
        }
    }

    static int BoolToInt( boolean theValue ) {
        return theValue ? 1 : 0;
    }

    /**
     * Reduces a long difference to its sign, so comparators never cast a large long to int and
     * flip its sign.
     */
    private static int ToInt( long value ) {
        if ( value > 0 )
            return 1;
        if ( value < 0 )
            return -1;
        return 0;
    }

    /**
     * doInBackground runs UpdateEvents on a worker thread. onPostExecute runs on the GUI thread
     * after it and refreshes the adapter, views and filter before redrawing and marking a normal
     * exit.
     */
    class UpdateTask extends AsyncTask<Boolean,  Void, Void> {

        private String MethodName = "";

        UpdateTask( String theMethodName ) {
            MethodName = theMethodName;
        }
        @Override
        protected Void doInBackground( Boolean...  param ) {
            UpdateEvents( MethodName );
            return null;
        }

        @Override
        protected void onPreExecute() {
        }
        @Override
        protected void onPostExecute( final Void unused ) {
            // Clears the status text set by Update and the checkpoints.
            Global.WSStatusMessage.Set( "" );
            AllEventListAdapterObj.Update();


            Global.EventListView.SetNeedsUpdate();
            Global.ScrollRemoteFactorySetNeedUpdate();
            Global.EventListFilter().Create();
            NotifyToDraw( "EventListObservable.UpdateAsyncTask.onPostExecute", false, false );
            MainService.SetNormalExit();
        }
    }
}
