/*
 * Keeps the app's events in one sorted set, rebuilds that set in the background from every enabled
 * source, and triggers widget redraws and observer updates. Update starts an UpdateTask unless
 * IsUpdating is already set. The task's UpdateEvents clears List and lets each source add events
 * through AddEvent; onPostExecute then refreshes the adapter, views and filter and calls
 * NotifyToDraw. List is guarded by synchronized(this), and CompareEvents decides both its order
 * and which events count as duplicates. The static OpenedCursorList is shared by GetCursor, which
 * pushes an entry, and CloseCursor, which pops one.
 */
package ru.priralor.android.handyclockwidget;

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
import android.os.Build;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Observable;
import java.util.TreeSet;

@SuppressWarnings("serial")
public class EventList implements Serializable
{

	/**
	 * java.util.Observable only calls its observers after setChanged, so each notify method sets
	 * the flag first. The ObservableAction argument lets an observer tell a content update apart
	 * from a request to jump to today.
	 */
	class EventListObservable extends Observable
	{

		public void Notify()
		{
			setChanged();
			super.notifyObservers( ObservableAction.Update );
		}

		public void NotifyMoveToToday()
		{
			setChanged();
			super.notifyObservers( ObservableAction.MoveToToday );
		}

	};

	enum ObservableAction {Update,MoveToToday};
	
	static public enum UpdateAllEventList { Yes, No };
	
	// *****************************************************************
	public class TodayEvent extends Event
	{
		public static final String ClassName = "TodayEvent";
		
		public TodayEvent()
		{
			super( null, TodayEvent.ClassName, 1, true, "", new ColorTB(), false, 97L, 1);
		}
		
		@Override
		public String GetCaptionForID()
		{
			return TodayEvent.ClassName;
		}
		
		@Override
		protected String GetEventCaptionVirtual(boolean IsCaption, boolean onlyName, boolean full)
		{
			return "";
		}
		
		@Override
		void SetEventDate()
		{
			// Takes its date from the value saved by DateTime.SaveNow, so the marker lands in the
			// group for the saved today.
			EventDate = DateTime.SavedTodayLong;
		}
		@Override
		void SetVisibleEndDate()
		{
		}
		
		@Override
		int GetDaysBefore()
		{
			return 0;
		}
		
		@Override
		public boolean IsVisibleInWidget()
		{
			// The marker is shown only while the group-by-date preference is on; the preference
			// defaults to true.
			return Global.GetPref("eventListGroupByDate", true); 
		}

		@Override
		public String toString()
		{
			return String.format( "TodayEvent( ID = %d, EventDate = %s, DaysTo = %d)", ID, DateTime.ToString(EventDate), GetDaysTo() );
		}
	}
	
	// *****************************************************************
	class UpdateTask extends AsyncTask<Boolean, Void, Void>
	{
		/**
		 * Caller label passed through to UpdateEvents, which writes it into the log line at the
		 * end of the rebuild.
		 */
		private String MethodName;
		
		UpdateTask( String methodName )
		{
			MethodName = methodName;
		}
		
		@Override protected void onPreExecute() 
		{
		}
		
		@Override 
		protected Void doInBackground(Boolean... params)
		{
			// The full rebuild runs on the task's background thread, not on the UI thread.
			UpdateEvents( MethodName );
			return null;
		}
	
		@Override 
		protected void onPostExecute(Void result)
		{
			// Runs on the UI thread after UpdateEvents returns. The adapter is refreshed before
			// NotifyToDraw because SetNearestEvent reads AllEventListAdapterObj.DateToDay.
			Global.WSStatusMessage.Set("");
			AllEventListAdapterObj.Update();
			Global.EventListView.SetNeedsUpdate(true);
    		Global.ScrollRemoteFactorySetNeedUpdate();
			Global.EventListFilter().Create();
			NotifyToDraw( "EventListObservable.UpdateAsyncTask.onPostExecute", false );
			// Pairs with MainService.SetNonNormalExit at the start of UpdateEvents. If the process
			// dies mid-rebuild, the non-normal flag stays set.
			MainService.SetNormalExit();
		}
	};

	/**
	 * Ordered by CompareEvents. TreeSet.add rejects an event that compares as 0 to one already
	 * stored, which is the "AddEvent failed" case.
	 */
	public TreeSet<Event> List;
	
	public static long MovedCalendarEventID = -1;
	public static boolean IsMovedCalendarEventCopiing = false;
	/**
	 * Transient, so it is not serialized; readObject builds a fresh one.
	 */
	public transient EventListObservable Observable;
	public EventVisibility.VisibilityArray VisibilityArray;
	public EventIntervalArray IntervalArray;
	public EventNotifyArray NotifyArray;
	public EventMonthCalendarArray MonthCalendarArray;
	public EventColor.ColorArray ColorArray;
	public DayOff.DayOffArray DayOffArray;
	
	/**
	 * Set by Update before the task starts and cleared at the end of UpdateEvents. While it is
	 * true, further Update calls are ignored.
	 */
	boolean IsUpdating = false;
	AlarmEvent Alarm = null;
	public AllEventListAdapter AllEventListAdapterObj = null;
	boolean WasUpdated = false;
	/**
	 * Event chosen by SetNearest. NotifyToDraw clears it before each recomputation.
	 */
	Event Nearest = null;
	private long NewlyAddedEventID = -1;
	/**
	 * Time of the last SetNewlyAddedEventID call; IsNewlyAdded measures its window from here.
	 */
	private long  NewlyAddedEventTime = 0;
	/**
	 * 60 * 1000 = 60 000 ms.
	 */
	private static final long cNewlyAddedEventPeriod = 60 * 1000; //1 минута
	/**
	 * A query that takes longer than this many milliseconds is written to the event log.
	 */
	private static final int cWriteToDebugCursorQueryThreshold = 100;
	
	/**
	 * Holds one stack-trace text per cursor returned by GetCursor. CloseCursor drops the last
	 * entry, so only the count tracks open cursors, not which cursor is which.
	 */
	private static ArrayList<String> OpenedCursorList = new ArrayList<String>();

	public static final int cManyDays = 60;
	
	public EventList()
	{
		// The comparator is a Serializable local class, so the TreeSet can be serialized along
		// with EventList.
		List = new TreeSet<Event>( GetComparator() );
		Observable = new EventListObservable();
		AllEventListAdapterObj = new AllEventListAdapter();
		// VisibilityArray, ColorArray and DayOffArray are inner classes, so an outer instance is
		// created only to construct them.
		VisibilityArray = (new EventVisibility()).new VisibilityArray();
		IntervalArray = new EventIntervalArray();
		NotifyArray = new EventNotifyArray();
		MonthCalendarArray = new EventMonthCalendarArray();
		ColorArray = (new EventColor()).new ColorArray();
		DayOffArray = ( new DayOff()).new DayOffArray();
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		long StartTime = DateTime.NowLong();
		// After the default fields are read, the transient Observable is rebuilt. IsUpdating is
		// cleared, because a true value saved mid-update would make every later Update call a
		// no-op.
		in.defaultReadObject();
		Observable = new EventListObservable();
		WasUpdated = true;
		IsUpdating = false;
		if ( !MainActivity.IsTest() && MainService.CalendarContentObserver != null )
			MainService.CalendarContentObserver.SetUpdatingToFalse();
		EventLog.Write("------> " + String.format("%s", "EventList.desereadlize" ) + String.format(", elapsed %d ms, ", DateTime.NowLong() - StartTime ) );
		Global.ToastOnGUI( "EventList.Deserialize" );
	}
	
	static public void Update( int reasonTextID )
	{
		// Resolves the string resource to text and forwards it to the instance Update of the
		// global list.
		Global.EventList().Update( Global.Context.getString( reasonTextID ) );
	}
	//-----------------------------------------------
	public void Update( String reason )
	{
		// A request that arrives while a rebuild is running is dropped, not queued.
		if ( !IsUpdating )
		{
			Global.WSStatusMessage.SetUpdating( reason );
			// Drawn even when the screen is off, so the widgets show the "updating" status
			// message.
			NotifyToDraw( "UpdateTask.onPreExecute", Widget.When.EvenIfScreenOff, false );
			// Set before execute, so a second call made before the task starts is also ignored.
			IsUpdating = true;
			new UpdateTask( DebugApp.GetWithCaller( "EventList.Update()" ) ).execute( false );
			WasUpdated = true;
		}
	}
	//-----------------------------------------------
	void NotifyToDraw( String reason, boolean allNeedUpdate )
	{
		NotifyToDraw( reason, Widget.When.OnlyWhenScreenOn, allNeedUpdate );
	}
	void NotifyToDraw( String reason, Widget.When when, boolean allNeedUpdate )
	{
		// With the screen off and when set to OnlyWhenScreenOn, nothing happens, and observers are
		// not notified either. The order of steps matters: SaveNow fixes now/today first, Nearest
		// is cleared and recomputed, then the widgets are drawn.
		if ( MainService.ScreenOn || when == Widget.When.EvenIfScreenOff )
		{
			DateTime.SaveNow();
			Nearest = null;
			Global.Store.Transport.SetVisibleInWidgetForAllRoutes();
			SetNearestEvent();
			Global.EventListView.PrepareToDraw();

			Widget.DrawAllWidgets( when, reason, allNeedUpdate );
			
			if ( Global.GetPref("notificantionIcon", false ) )
			{
				final NotificationManager notificationManager = (NotificationManager)Global.Context.getSystemService(Context.NOTIFICATION_SERVICE );
				final Notification notification = MainService.CreatePersistentNotification();
				try
				{
					// The string resource id doubles as the notification id, so each call replaces
					// the same persistent notification. Failures are only logged.
					notificationManager.notify(R.string.notification, notification);
				} catch (Exception e)
				{
					DebugApp.AddErrorToLog( "NotifyToDraw", e );
				}
			}
			Global.EventList().Observable.Notify();
		}
	}

	void NotifyToDrawInGUI( final String reason )
	{
		// UpdateEvents runs on a background thread, so this posts the redraw to the GUI handler.
		Global.GUIHandler.post( new Runnable() { public void run() {Global.EventList().NotifyToDraw( reason, false ); } } );
	}

	private void SetNearestEvent()
	{
		// Runs only when the adapter has a group for today and the time-left interval preference
		// is positive. It then offers timed events to SetNearest, which keeps the best one.
		if ( EventList.this.AllEventListAdapterObj != null && EventList.this.AllEventListAdapterObj.DateToDay.containsKey( DateTime.SavedTodayLong ) )
		{
    		if ( Global.GetPrefStringAsInt("showTimeLeftInterval", 1) > 0 )
    		{
    			int i = 0;
    			synchronized ( EventList.this.AllEventListAdapterObj )
    			{
    				for ( Event e : EventList.this.AllEventListAdapterObj.DateToDay.get( DateTime.SavedTodayLong ).List )
    				{
    					if ( e.AllDay )
    						continue;
    					// The counter includes invisible timed events but skips all-day ones. The
    					// 21st timed event ends the scan.
    					i++;
    					if ( i > 20 )
    						break;
    					if ( e.IsVisibleInWidget() )
   						{
       						SetNearest( e );
    					}
    				}
    			}
    		}
		}
	}
    //-----------------------------------------------
	private static long ChangeDate( Event e )
	{
		// Returns EventDate unchanged.
		long Result = e.EventDate;
		return Result;
	}
	//----------------------------
	static int CompareEvents( Event e1, Event e2 )
	{
		// Applies tie-breakers in order: day, exact time, SortOrder, EndDate (timed events only),
		// CalendarID (all-day calendar events), feast mWhen, ID and UniqueID. For example, two
		// timed events on the same day at 09:00 and 10:00 have equal days, so t1 - t2 decides and
		// the 09:00 event sorts first. A result of 0 makes TreeSet treat the two events as one.
		long Result = 0;
		
		if ( e1 == e2 )
		{
			Result = 0;
		}
		else
		{
			long t1 = DateTime.SavedTodayLong;

			// An EventDate of 0 is compared as the saved today value.
			if ( e1.EventDate != 0 )
				t1 = ChangeDate( e1 );

			long t2 = DateTime.SavedTodayLong;
			if ( e2.EventDate != 0 )
				t2 = ChangeDate( e2 );
			
			Result = DateTime.GetDate( t1 ) - DateTime.GetDate( t2 );
			
			if ( Result == 0 )
				Result = t1 - t2;

			if ( Result == 0 )
				Result = e1.SortOrder - e2.SortOrder;
				
			if ( Result == 0 )
			{
				// If either event is all-day, EndDate is skipped. Otherwise, of two timed events
				// with the same start, the one that ends earlier comes first.
				if ( !( e2.AllDay || e1.AllDay ) )
					Result = e1.EndDate - e2.EndDate;
			}
			
			if ( Result == 0 )
			{
				// The casts rely on every event whose ClassName is "CalendarEvent" being a
				// CalendarEvent.GoogleCalendarEvent.
				if ( e1.ClassName.equals( "CalendarEvent" ) &&
					 e2.ClassName.equals( "CalendarEvent" ) &&
					 e1.AllDay && 
					 e2.AllDay )
				{
					CalendarEvent.GoogleCalendarEvent CETo1 = (CalendarEvent.GoogleCalendarEvent) e1;
					CalendarEvent.GoogleCalendarEvent CETo2 = (CalendarEvent.GoogleCalendarEvent) e2;
					// Negated, so the all-day event with the higher CalendarID sorts first.
					Result = -(CETo1.CalendarID - CETo2.CalendarID);
				}
			}
				
			if ( Result == 0 )
			{
				if ( e1 instanceof Orthodoxy.FeastEvent && e2 instanceof Orthodoxy.FeastEvent )
					Result = ((Orthodoxy.FeastEvent) e1).mWhen.mValue - ((Orthodoxy.FeastEvent) e2).mWhen.mValue;
			}

			if ( Result == 0 )
				Result = e1.ID - e2.ID;

			if ( Result == 0 )
				Result = e1.UniqueID - e2.UniqueID;
		}
		return ToInt( Result );
	}

	static int ToInt( long value )
	{
		// Reduces a long difference to its sign. Casting to int directly could truncate: for
		// example 4 294 967 296 becomes 0 as an int, but gives 1 here.
		int Result = 0;
		if ( value > 0 )
			Result = 1;
		else if ( value < 0 )
			Result = -1;
		return Result;
	}
	
	//----------------------------
	static Comparator<Event> GetComparator()
	{
		// Implements Serializable so the TreeSet comparator can be serialized.
		class MyComparator implements Comparator<Event>, Serializable
		{
			public int compare(Event e1, Event e2)
			{
				return CompareEvents( e1 , e2);
			}
		}
		
		return new MyComparator();
	}
	//-----------------------------------------------
	/**
	 * Создание списк событий
	 *
     */
	void UpdateEvents( String methodName )
	{
		// Saving now first gives every source and CompareEvents the same now and today values for
		// the whole rebuild.
		DateTime.SaveNow();
		long StartTime = DateTime.NowLong();
		
		MainService.SetNonNormalExit();
		
		synchronized ( this )
		{	
			// Cleared under the lock. Until the sources add their events again, readers see a
			// partial list.
			this.List.clear();
		}
		EventImage.Clear();
		// Widget IDs restart for the new set of events, and the per-event caches are emptied
		// first.
		Event.ResetWidgetID();
		Global.Store.Transport.Clear();
		Global.Store.BalanceByTV.Clear();
		if ( Prefs.AlarmInEventList() )
		{
			// Kept in a field so UpdateAlarmEvent can later swap it for a fresh instance.
			Alarm = new AlarmEvent( TimeView.GetSystemText() );
			AddEvent( Alarm );
		} else
			{
     			Alarm = null;
			}

		if ( Prefs.mTodayEvent )
			AddEvent( new TodayEvent() );
		if ( SMSList.ShowEventType() )
		{
			Global.WSSMSList.Update();
		}
//Balance***
		if ( Global.Store.WSBalanceByList.ShowEventType() )
		{
			Global.Store.WSBalanceByList.Clear();
			AddEvent( Global.Store.WSBalanceByList.new BalanceEvent() );
			// Real balances are read only when test content-provider data is off.
			if ( !Prefs.TestContentProviderData() )
				Global.Store.WSBalanceByList.ReadRealBalances( AbsBalanceList.All.No, AbsBalanceList.UpdateWidget.Yes );
		}
		if ( Global.Store.WSAnyBalanceList.ShowEventType() )
			AddEvent( Global.Store.WSAnyBalanceList.new BalanceEvent() );
//Balance***
        if ( TaskEvent.ShowEventType() )
        {
			// Shows a progress message and redraws on the GUI thread without touching IsUpdating.
			CheckPointOnlyMessage( R.string.taskEvents );
        	if ( TickTaskEvent.ShowEventType() )
        		TickTaskEvent.Update();
        	if ( GTasksEvent.ShowEventType() )
        		GTasksEvent.Update();
        	if ( CalenGooEvent.ShowEventType() )
        		CalenGooEvent.Update();
        }
		
		if ( BalanceBYWeather.ShowEventType() )
		{
			CheckPointOnlyMessage( R.string.weather );
			Global.Store.WSBalanceBYWeather.Update();
		}
		if ( BalanceByDiary.ShowEventType() )
		{
			CheckPointOnlyMessage( R.string.schoolDiary );
			Global.BalanceByDiary().Update();
		}
		if ( BalanceByDoc.ShowEventType() )
		{
			CheckPointOnlyMessage( R.string.doc );
			Global.BalanceByDoc().Update();
		}

		if ( Orthodoxy.ShowEventType() )
		{
			CheckPointOnlyMessage( R.string.orthodoxyCalendar );
			(new Orthodoxy()).Update();
		}
		// The balance views are marked dirty whether or not their sources are shown.
		Global.Store.WSBalanceBYWeather.SetNeedsUpdate(true);
		Global.Store.WSAnyBalanceList.SetNeedsUpdate(true);
		Global.Store.WSBalanceByList.SetNeedsUpdate(true);
			

		if ( Transport.ShowEventType() )
		{
			CheckPoint( Global.Context.getString( R.string.preferenceScreenTransport ) );

			Global.Store.Transport.Update( true, true, true );
		}

		// This checkpoint is always reached, even when the TV source is off.
		CheckPoint( Global.Context.getString( R.string.tvShedule ) );
		if ( BalanceByTV.ShowEventType() )	
			Global.Store.BalanceByTV.Update( true );

        {
            CheckPoint( Global.Context.getString( R.string.calendarEvents ) );
            if ( CalendarEvent.ShowEventType() )
                CalendarEvent.Update();
            CheckPoint( Global.Context.getString( R.string.contactEvents ) );
            if ( ContactEvent.ShowEventType() )
                ContactEvent.Update(this);
            if ( NameDayEvent.ShowEventType() )
               NameDayEvent.CreateEvents();
        }
		// Cleared on the background thread before onPostExecute runs, so an Update call in between
		// starts a new task.
		IsUpdating = false;
		if ( !MainActivity.IsTest() && MainService.CalendarContentObserver != null )
			MainService.CalendarContentObserver.SetUpdatingToFalse();
		EventLog.Write("------> " + String.format("%s", methodName ) + String.format(", elapsed %d ms, ", DateTime.NowLong() - StartTime ) + GetInfo() );
	}
	//-----------------------------------------------
	void CheckPointOnlyMessage( int res )
	{
		Global.WSStatusMessage.SetUpdating( Global.Context.getString( res ) );
		NotifyToDrawInGUI( "UpdateEvents CheckPointOnlyMessage" );
	}
    //-----------------------------------------------
	private void CheckPoint( String message )
	{
		// IsUpdating is false while the views are flagged and true again afterwards. The version
		// check calls ScrollRemoteViewsFactory only on API 11 and later, where collection widgets
		// exist.
		IsUpdating = false;
		Global.WSStatusMessage.SetUpdating( message );
		Global.EventListView.SetNeedsUpdate(true);
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    		ScrollRemoteViewsFactory.SetNeedsUpdate();
		IsUpdating = true;
	}
	String GetInfo()
	{
		return "";
	}
	//-----------------------------------------------
	public String GetDebug()
	{
		StringBuilder s = new StringBuilder("=======================\n");
		s.append( "EventList::GetDebug(): \n" );
		s.append( "------------------------- \n" );
		
		synchronized ( this )
		{
			// Built under the list lock, so the list is not modified while it is being dumped.
			for ( Event Entry : List )
			{
				s.append( String.format( "Event: ClassName=%s \n", Entry.ClassName ) );
				s.append( Entry.GetDebug() + System.getProperty("line.separator") );
				s.append( "------------------------- \n" );
			}
		}
		return s.toString();
	}
	//-----------------------------------------------
	// Обертка над стандартной функцией через ContentResolver, для вывода отладочной информации
	//-----------------------------------------------
	public static Cursor GetCursor( Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder, boolean logErrors )
	{
		// Wraps ContentResolver.query. A cursor is logged when the query was slow or the debug
		// preference is on, and the caller's stack is recorded for cursor tracking. A null result
		// is always logged. An exception returns null and is logged only when logErrors is set.
		Cursor Result = null;
		final ContentResolver cr = Global.Context.getContentResolver();
		try
		{
			final long startTime = DateTime.NowLong();
			Result = cr.query(uri, projection, selection, selectionArgs, sortOrder);
			long elapsed = DateTime.NowLong() - startTime;
			if ( Result != null && ( elapsed > cWriteToDebugCursorQueryThreshold || Global.GetPref("debugCursorQuery", false ) ) )
				EventLog.Write( GetCursorElapsedInfo(uri, selection, elapsed, Result.getCount() ) );
			if ( Result != null )
			{
				// The stack trace shows where each unclosed cursor was opened when
				// CheckOpenedCursorList reports it.
				final String text = "---------------------\n" + DebugApp.GetStackTrace( new Exception() ) + uri.toString();
				synchronized ( OpenedCursorList )
				{
					OpenedCursorList.add( text );
				}
			} else
			{
				DebugApp.AddErrorToLog(String.format("GetCursor(%s) result = null ", uri), null );
			}
		} catch ( Exception e)
		{
			Result = null;
			if ( logErrors )
				DebugApp.AddErrorToLog(String.format("GetCursor(%s) ", uri), e );
		}
		CheckOpenedCursorList();
		return Result;
	}

	private static String GetCursorElapsedInfo(Uri uri, String selection, long elapsed, int rowsCount)
	{
		return "GetCursor uri=" + uri + ", selection=" + selection + ", elapsed " + elapsed + " ms, " + "rowCount=" + rowsCount;
	}

	public static Cursor GetCursor( ContentProviderClient client, final Uri uri, final String where, String sortOrder )
	{
		CheckOpenedCursorList();
		Cursor Result = null;
		try
		{
			final long startTime = DateTime.NowLong();
			Result = client.query(uri, null, where, null, sortOrder);
			long elapsed = DateTime.NowLong() - startTime;
			if ( Result != null && ( elapsed > cWriteToDebugCursorQueryThreshold || Global.GetPref("debugCursorQuery", false ) ) )
				EventLog.Write( GetCursorElapsedInfo(uri, where, elapsed, Result.getCount() ) );
			if ( Result != null)
			{
				final String text = "---------------------\n" + DebugApp.GetStackTrace( new Exception() ) + uri.toString();
				synchronized ( OpenedCursorList )
				{
					OpenedCursorList.add( text );
				}
			}
		} catch (Exception e)
		{
			Result = null;
			DebugApp.AddErrorToLog(String.format("GetCursor(%s) ", uri), e );
		}
		return Result;
	}
	private static void CheckOpenedCursorList()
	{
		// Acts only in debug mode once more than 3 entries are pending. For example, four
		// GetCursor calls without CloseCursor give 4 > 3, so a message box lists all four traces
		// and the list is emptied.
		int cListCountForErrorMessage = 3;
		if ( DebugApp.DebugMode && OpenedCursorList.size() > cListCountForErrorMessage )
		{
		  String text = "";
		  int count;
		  synchronized ( OpenedCursorList )
		  {
			  count = OpenedCursorList.size();
			  for ( String s : OpenedCursorList )
				text += s + "\n";
			  OpenedCursorList.clear();
		  }
  		  MessageBox.Show(String.format("EventList.GetCursor() OpenedCursorCount = %d \n%s", count, text ) );
		}
	}
	//-----------------------------------------------
	public static void CloseCursor( Cursor cursor )
	{
		// A null cursor is ignored. Otherwise the cursor is closed and the newest tracking entry
		// is dropped.
		if ( cursor != null )
		{
			cursor.close();
			synchronized ( OpenedCursorList )
			{
				if ( !OpenedCursorList.isEmpty() )
				{
					OpenedCursorList.remove(OpenedCursorList.size() - 1);
				}
			}
		}			
	}
	//-----------------------------------------------
	static String GetCursorData( String className, Uri uri, String selection )
	{
		// Dumps every row returned for the selection, one block per row, and closes the cursor
		// afterwards. If the query fails, the dump says the cursor is null.
		StringBuilder Result = new StringBuilder();
		
		Result.append("======================================\n");
		Result.append( String.format( "%s.GetCursorData(%s)\n", className, uri ));
		Result.append("--------------------------------------\n");

		Cursor cursor = GetCursor(uri, null, selection, null, null, true );
		if (cursor != null)
		{
		  if ( cursor.moveToFirst() )
	  	  {
			do
			{
				Result.append(GetCursorRowData(cursor));
				Result.append("--------------------------------------\n");
			} while ( cursor.moveToNext() );
		  }
		  CloseCursor( cursor );
		} else
		{
			Result.append("Cursor is null\n");
		}
		
		return Result.toString();
	}
	//-----------------------------------------------
	static String GetCursorRowData( Cursor cursor )
	{
		StringBuilder Result = new StringBuilder();

		if ( cursor != null)
		{  
			// Column names are lowercased, so the name matches below ignore case. NULL values are
			// printed as NULL. Timestamp, begins and ends columns are printed as the raw long plus
			// a formatted date. Personal-data columns are omitted.
			for ( int col = 0; col < cursor.getColumnCount(); col++ )
			{
			try {
				
				String colName = cursor.getColumnNames()[col].toLowerCase();
				if ( cursor.isNull(col) ) 
				{
					Result.append(String.format("%s=NULL\n", colName ));
				}  else if ( colName.contains("timestamp") ||
		        		   colName.contains("begins") || 
		        		   colName.contains("ends") )
				{
					Result.append(String.format("%s=%d'%s'\n", colName, cursor.getLong(col), DateTime.ToString(DateTime.UTCToLong(cursor.getLong(col)))));
				} else if ( colName.contains("description") ||
	        		   colName.contains("title") ||
	        		   colName.contains("suggest_text") ||
	        		   colName.contains("organizer") ||
	        		   colName.contains("display_name") ||
	        		   colName.contains("sort_key") ||
	        		   colName.contains("sort_key_alt") ||
	        		   colName.contains("display_name") ||
	        		   colName.contains("eventlocation") )
				{
					// personal data columns are not written
				}  else
				{
					try
					{
					  String Value = cursor.getString(col);
					  if ( Value != null )
						Result.append(String.format("%s='%s'\n", colName, Value ) );
					} catch (SQLiteException e) 
					{
						// getString throws SQLiteException for a blob column, so such a column is
						// printed as <BLOB> instead.
						Result.append(String.format("%s=<BLOB>\n", colName ) );
					}
				}
				
			} catch ( CursorIndexOutOfBoundsException  e )
			{
			}
			}
		}
		
		return Result.toString();
	}
	//-----------------------------------------------
	static public String GetProviderInfo( String className, Uri uri )
	{
		// Lists only the column names of an unfiltered query; no row data is read.
		StringBuilder Result = new StringBuilder();
		
		Result.append("==========================================\n");
		Result.append( String.format( "%s.GetProviderInfo( %s )\n", className, uri ));
		Result.append("----------------------------------------\n");
		
		Result.append("column list: \n");

		Cursor cursor = GetCursor(uri, null, null, null, null, true );
		if (cursor != null)
		{
			for ( int col = 0; col < cursor.getColumnCount(); col++ )
			   Result.append(cursor.getColumnNames()[col] + "\n" );
			CloseCursor( cursor );
		}			
		
		return Result.toString();
	}
	//-----------------------------------------------
	void UpdateAlarmEvent()
	{
		// Alarm is non-null only if the alarm preference was on at the last rebuild. The old
		// instance is removed and a new one is built from the current system text.
		if ( Alarm != null )
		{
			synchronized( this )
			{
				this.List.remove( Alarm );
			}
			Alarm = new AlarmEvent( TimeView.GetSystemText() );
			AddEvent( Alarm );
			AllEventListAdapterObj.Update();
		}
	}
	//-----------------------------------------------
	void RecreateEvent( Event event, Event eventOld, long ID, boolean remove )
	{
		EventLog.Write( "RecreateEvent() ID = " + String.valueOf(ID) );
		// The old event is removed from the list, and the new one from the adapter. ID is set
		// before AddEvent because CompareEvents uses ID as a tie-breaker.
		if ( remove )
		{	
			RemoveEvent( eventOld );
			AllEventListAdapterObj.RemoveEvent( event );
		}
		event.ID = ID;
		if ( AddEvent( event ) )
			AllEventListAdapterObj.Update();
	}
	//-----------------------------------------------
	void RemoveEvent( Event event )
	{
		boolean Removed = false;
		synchronized( this )
		{
			Removed = List.remove( event );
		}
		// If the set does not find the event, it is flagged Removed, so IsInList and the ID
		// lookups skip it even though it stays in the set.
		if ( !Removed )
		{	
			event.Removed = true;
			EventLog.Write( "RemoveEvent failed: " + event.GetEventCaption(true, false, false) );
		}
		EventImage.Remove( event );
		// Clears Nearest; the next NotifyToDraw chooses it again.
		SetNearest( null );
	}
	//-----------------------------------------------
	public boolean AddEvent( Event event )
	{
		boolean Result = false;
		// Create runs before IsInPeriod, which decides whether the event is kept. Only an event
		// the TreeSet actually accepts gets a widget ID, an image and a notification.
		event.Create();
		if ( event.IsInPeriod() )
		{
			boolean Added;
			synchronized ( this )
			{
				Added = this.List.add( event );
			}
			if ( Added )
			{	
				Result = true;
				event.Removed = false;
				event.SetWidgetID();
				EventImage.Add( event );
				NotifyArray.SetNotification( event );
			} else
			{
				EventLog.Write( "AddEvent failed: " + "\n" + event.GetEventCaption(true, false, false) );
			}
		}
		return Result;
	}
	//-----------------------------------------------
	public void SetNewlyAddedEventID( long ID )
	{
		NewlyAddedEventID = ID;
		// Starts the window that IsNewlyAdded checks.
		NewlyAddedEventTime = DateTime.CalendarToLong( DateTime.Now() ); 
	}
	//-----------------------------------------------
	boolean IsNewlyAdded( Event e )
	{
		// True only for a GoogleCalendarEvent with the recorded ID, measured against the saved
		// now. For example, if saved now is 30 000 ms after SetNewlyAddedEventID, then 30 000 < 60
		// 000 and the result is true.
		boolean Result = NewlyAddedEventID == e.ID && 
		      (e instanceof CalendarEvent.GoogleCalendarEvent) &&
              DateTime.SavedNowLong - NewlyAddedEventTime < cNewlyAddedEventPeriod;

		return Result;
	}
	//-----------------------------------------------
	Event GetNotMutuallyComparableTo( Event event )
	{
		// Returns another event that compares as 0 to the given one, which is the event that makes
		// AddEvent reject it. Returns null if there is none.
		Event Result = null;
		for ( Event e : List )
			if ( event != e && CompareEvents( event, e ) == 0 )
			{
				Result = e;
				break;
			}
		return Result;
	}
	//-----------------------------------------------
	Event GetDayPreviousEvent( Event event ) 
	{
		// Walks the adapter's group for the event's day. e2 tracks the last in-list iterable event
		// seen, and it is returned when the given event is reached. The result is null if the
		// event comes first or is not in the group.
		Event Result = null;
		if ( AllEventListAdapterObj != null )
			if ( event.EventDate != 0 )
			{
				Event e2 = null;
				long Date = DateTime.GetDate(event.EventDate);
				synchronized ( EventList.this.AllEventListAdapterObj )
				{
					for ( Event e1 : AllEventListAdapterObj.DateToDay.get(Date).List )
					{
						if ( !IsInList(e1) || !e1.IsIterable() )
							continue;
						if ( e1 == event )
						{
							Result = e2;
							break;
						} else
							e2 = e1;
					}
				}
			}
		return Result;
	}
	//-----------------------------------------------
	Event GetDayNextEvent( Event event ) 
	{
		// Returns the first in-list, filter-visible, iterable event after the given one. The given
		// event must pass the same checks to be found.
		Event Result = null;
		Event eLast = null;
		long Date = DateTime.GetDate(event.EventDate);
		if ( AllEventListAdapterObj != null )
			if ( event.EventDate != 0 )
				synchronized ( EventList.this.AllEventListAdapterObj )
				{
					for ( Event e : AllEventListAdapterObj.DateToDay.get(Date).List )
					{
						if ( !IsInList(e) || !Global.EventListFilter().IsVisible(e) || !e.IsIterable() )
							continue;
						if ( eLast != null )
						{
							Result = e;
							break;
						} else  
							if ( e == event )
						    	eLast = e;
					}
				}
		return Result;
	}
	//-----------------------------------------------
	static boolean IDsAreEqual( long ID1, String syncID1, String caption1, long ID2, String syncID2, String caption2 )
	{
		// Non-empty equal captions match at once. Otherwise both IDs must differ from -1 and
		// neither syncID may be "-1"; then equal IDs match, or failing that equal non-empty
		// syncIDs. For example, IDs 5 and 7 with syncIDs "a" and "a" are equal.
		boolean result = false;
		if ( !( IsEmpty(caption1) || IsEmpty(caption2) ) && caption1.equals( caption2 ) ) {
			result = true;
		} else if (ID1 != -1 && ID2 != -1 && !(!IsEmpty(syncID1) && syncID1.equals("-1")) && !(!IsEmpty(syncID2) && syncID2.equals("-1")) )
		{
			result = ID1 == ID2;
			if ( !result )
				if ( !IsEmpty(syncID2) && !IsEmpty(syncID1) )
					result = syncID2.equals( syncID1 );
		}
		return result;
	}
	static public boolean IsEmpty( String s )
	{
		return s == null || s.length() == 0;
	}
	//-----------------------------------------------
	static public Event GetEventByID( long ID )
	{
		Event Result = null;
		// Locks the global list and skips events flagged Removed.
		synchronized ( Global.EventList() )
		{	
			for ( Event e : Global.EventList().List )
				if ( Global.EventList().IsInList( e ) && e.ID == ID )
				{
					Result = e;
					break;
				}
		}
		return Result;
	}
	static public Event GetEventByIntent( Intent intent )
	{
		// The intent must carry ClassName, ID and SyncID extras. A missing ID reads as -1, and
		// IDsAreEqual never matches -1, so such an intent finds nothing. Captions are passed
		// empty, so only IDs decide, and ClassName must match as well.
		String className = intent.getStringExtra( "ClassName" );
		long ID = intent.getLongExtra( "ID", -1 );
		String syncID = intent.getStringExtra( "SyncID" );
		Event Result = null;
		synchronized( Global.EventList() )
		{	
			for ( Event e : Global.EventList().List )
				if ( Global.EventList().IsInList( e ) )
					if ( EventList.IDsAreEqual( ID, syncID, "", e.ID, e.SyncID, "" ) )
					{
						if ( e.ClassName.equals( className ) )
						{
							Result = e;
							break;
						}
					}
		}
		return Result;
	}	
	//-----------------------------------------------
	boolean IsInList( Event event )
	{
		return event.Removed == false;
	}	
	//-----------------------------------------------
	public Event GetEventByWidgetID( int widgetID )
	{
		// Unlike the ID lookups, this search also returns events flagged Removed.
		Event Result = null;
		
		synchronized( this )
		{	
			for ( Event e: List )
				if ( e.WidgetID == widgetID )
				{
					Result = e;
					break;
				}
		}
		return Result;
	}
	//-----------------------------------------------
	public void RemoveAllEventWithClass( Class<?> eventClass )
	{	
		// Нельзя просто проитерироваться по синхронизированному списку и внутри перерисовать
		// Будет "java.util.ConcurrentModificationException"
		ArrayList<Event> list = new ArrayList<Event>();
		
		// Works on the global list rather than this instance.
		synchronized( Global.EventList() )
		{	
			for ( Event e: Global.EventList().List )
				if ( eventClass.isInstance( e ) )
					list.add( e );
			for ( Event e: list )
				Global.EventList().RemoveEvent( e );
		}

	}
	//-----------------------------------------------
	void SetNearest( Event event )
	{
		// A null event clears Nearest. Otherwise only a today event counts, and only if now lies
		// within the preference's hours before its start or between its start and EndDate. An
		// event with an end time beats one without. Among events that both have one, the earlier
		// end wins; otherwise the earlier start wins. For example, with 1 hour, an event at 10:00
		// qualifies from 09:00.
		if ( event == null )
		{
			Nearest = event;
		} else 
		{
    		final int hour = Global.GetPrefStringAsInt("showTimeLeftInterval", 1);
		    final long letfIntervalStart = event.EventDate - DateTime.MillsInHour * hour;
	    	boolean SetNearestEvent = false;
	    	if ( DateTime.IsTodayDate(event.EventDate) )
	    	if ( DateTime.NowBetween( letfIntervalStart, event.EventDate ) || 
	    		 DateTime.NowBetween( event.EventDate, event.EndDate ) )
	    	{	
	    		if ( Nearest == null )
	    			SetNearestEvent = true;
	    		else if ( Nearest.EndDate > 0 )
	    		{	
	    			if ( event.EndDate > 0 )
	    				SetNearestEvent = event.EndDate < Nearest.EndDate;
	    			else
	    				SetNearestEvent = event.EventDate < Nearest.EventDate;
	    		}
	    		else 
	    		{	
	    			if ( event.EndDate > 0 )
	    				SetNearestEvent = true;
	    			else
	    				SetNearestEvent = event.EventDate < Nearest.EventDate;
	    		}
	    		if ( SetNearestEvent )
	    		{
	    			Nearest = event;
	    			// The new nearest event's cache is invalidated so its caption is redrawn.
	    			Nearest.InvalidateCache();
	    		}
	    	}
		}
	}
}
