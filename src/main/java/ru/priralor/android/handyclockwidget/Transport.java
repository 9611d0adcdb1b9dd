/*
 * Loads transport timetables into Route objects kept in RouteIDList, keyed by route ID. Routes
 * come from the content-provider accounts cursor, from ".txt" files in a "transport" directory, or
 * from generated test data, and each timetable row becomes a SuburbanEvent or BusEvent added to
 * the global event list. Update and QuickUpdate refresh the route map first, then reload each
 * route's saved selection from preferences, then call Route.Read, which clears and refills that
 * route's SheduileList. SetVisibleInWidgetForAllRoutes then decides which events appear in the
 * widget. Many changes to RouteIDList and SheduileList are made inside
 * synchronized(Transport.this) blocks.
 */
package ru.priralor.android.handyclockwidget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

public class Transport implements Serializable
{
	/**
	 * The flag is not read, and the object starts with an empty route map and with zero for both
	 * ID maxima.
	 */
	public Transport( boolean forSerialize )
	{
		
	}

	/**
	 * The highest route ID seen so far, raised by each Route constructor; GetNextID increments it,
	 * so routes created from files get IDs above every route known at that moment.
	 */
	private long MaxID;	
	/**
	 * The highest event ID seen so far, raised by the SuburbanEvent constructors; GetNextEventID
	 * increments it to number events built from file lines.
	 */
	private long MaxEventID;	

	/**
	 * Appends the comment in parentheses after the minute-precision time, with every ", " removed
	 * from it; an empty comment leaves only the time.
	 */
	private static String GetTime( long dateLong, String comment )
	{
		String time = DateTime.TimeToStringMin( dateLong  );
		if ( comment.length() > 0 )
			time +=  " (" + comment.replace( ", ", "" ) + ")" ;
		return time;
	}
	
	/**
	 * An empty string means today, using DateTime.SavedTodayLong, so DateTime.SaveNow must already
	 * have run. Otherwise the string is split on "-" and the first three parts go to
	 * DateTime.GetCalendar, and fewer than three parts throw an index exception.
	 */
	private static long GetDate( String dateTime  )
	{
		long date;
		if ( dateTime.equals( "" ) )
			date = DateTime.SavedTodayLong;
		else
		{
			String mDateArray[] = TextUtils.split( dateTime, "-" );
			date = DateTime.GetCalendar( mDateArray[0], mDateArray[1], mDateArray[2] );
		}
		return date;

	}
	/**
	 * Parses one time field onto the date given by GetDate(dateTime). Any comma throws, and
	 * SetEventDate catches that into ErrorText. Tokens containing ':' set hours and minutes, with
	 * the last such token winning, and every other token is joined without spaces into the
	 * comment. With no such token the time stays 0:00. Example: "7:05 x" with an empty dateTime
	 * gives today + 7 h + 5 min and the comment "x".
	 */
	private static Pair<Long, String> GetDateTime( String dateTimeString, String dateTime ) throws Exception
	{
		final String[] mDateTimeAndCommentArray = TextUtils.split( dateTimeString, "," );
		if ( mDateTimeAndCommentArray.length > 1 )
			throw new Exception( "dateStr" );
		
		String timeString = mDateTimeAndCommentArray[ 0 ];
		String commentString = "";
		int h = 0, m = 0;
		// The split is on single whitespace characters, so a double space yields an empty token,
		// which adds nothing to the comment.
		String[] mTimeArray = TextUtils.split( timeString, "\\s" );
		for ( String s: mTimeArray )
			if ( s.contains( ":" ))
			{
				String[] mTime = TextUtils.split( s, ":" );
				h = Integer.parseInt( mTime[0] );
				m = Integer.parseInt( mTime[1] );
			}
			else
				commentString += s;
			
		final long date = GetDate(dateTime) 
				+ h * DateTime.MillsInHour 
				+ m * DateTime.MillsInMinute;
		
		return new Pair<Long, String>( Long.valueOf(date), commentString );
	}

			
	/**
	 * One timetable route. It holds its events sorted by the EventList comparator, the provider's
	 * update status and error, the user's selected trip, and a filter whose shown state controls
	 * whether the route is loaded.
	 */
	class Route implements Serializable
	{
		long ID;
		long LastUpdateTimeReal;
		/**
		 * Set by UpdateRouteList when the source data is newer or the caption changed, and cleared
		 * by Read before it loads.
		 */
		boolean NeedsRead = true;
		/**
		 * The last event accepted during the current read. It is passed as the previous event of
		 * the next one, and ReadFromDB uses it to skip a row whose date string repeats the one
		 * just before it.
		 */
		SuburbanEvent LastEvent = null;
		/**
		 * Set by SetVisibleInWidgetForAllRoutes to the first future visible event. GetInterval
		 * shows the time from now for this event instead of the gap from the previous one.
		 */
		SuburbanEvent FirstVisibleEvent = null;
		
		String Caption = "";
		String FirstPath = "";
		/**
		 * Decided by ReadFromDB from the first two rows that it compares. A value of 1 makes
		 * titles show "from <Departure>"; the other values show "to <Destination>".
		 */
		int LocationToShow = 0; // 0 - не определено, 1 - пути различаются, 2 - пути совпадают
		/**
		 * Compared with LastUpdateTimeReal, which UpdateRouteList takes from the provider. Read
		 * copies the real time here, so only a newer provider time sets NeedsRead again.
		 */
		private long LastUpdateTime;
		TreeSet<SuburbanEvent> SheduileList = new TreeSet<SuburbanEvent>( EventList.GetComparator() );
		/**
		 * Start and end of the trip the user selected on this route, or 0 when there is none.
		 * SetSelected writes them to Prefs_2 and ReadRouteSelected reloads them.
		 */
		long SelectedEventDate = 0;
		long SelectedEndDate = 0;
		/**
		 * Set when the route's filter is shown. Read loads the route only when this flag and
		 * NeedsRead are both set, or when the route has a live selection.
		 */
		boolean IsNeededByUser = false;
		/**
		 * Mark-and-sweep flag for UpdateRouteList: every non-file route is marked, each route
		 * found in the cursor is unmarked, and the routes still marked are removed.
		 */
		private boolean IsDeleted = false;
		public boolean IsFromFile = false;
		TransportRouteFilter Filter = null;
		RouteType routeType;
		private int UpdateStatus;
		private String ErrorMessage;
		
		/**
		 * The filter is created last because its constructor may call SetIsShown(true), which
		 * calls Read. ID, Caption and routeType must already be set by then. Filter itself is
		 * still null during that call.
		 */
		public Route( long id, String caption, long timeReal, RouteType routeType, int updateStatus, String errorMessage )
		{
			ID = id;
			if ( MaxID < id ) MaxID = id; 
			Caption = caption;
			LastUpdateTime = timeReal;
			this.routeType = routeType;
			UpdateStatus = updateStatus;
			ErrorMessage = errorMessage;
			Filter = new TransportRouteFilter();
		}
		
		/**
		 * True when this route is the account now being updated, or its status is 3. It is also
		 * true when the route does not have an empty schedule while the user wants it and its
		 * status is 1, 2 or 3, or 100 with an error mentioning "CursorWindow". For example, status
		 * 1 with no events and IsNeededByUser set gives false. UpdateFailed lists every route for
		 * which this is false.
		 */
		boolean IsStatusOK()
		{
			return 
				Global.Store.WSBalanceByList.UpdatingAccountID == ID ||
				UpdateStatus == 3 ||
			  ( !( SheduileList.size() == 0 && IsNeededByUser ) &&
			    ( 
				UpdateStatus == 1 	||
				( ErrorMessage != null && ErrorMessage.contains( "CursorWindow" ) && UpdateStatus == 100 ) ||
				UpdateStatus == 2 ||
				UpdateStatus == 3 
			    ) );
		}
		boolean IsStatusUpdating()
		{
			return BalanceByList.IsAccountStatusUpdating( UpdateStatus );
		}
		/**
		 * NeedsRead is cleared before loading, so a failed load is not retried until
		 * UpdateRouteList marks the route again. Old events leave the global list and the schedule
		 * under the lock before the chosen source refills them, and LastEvent is reset so
		 * duplicate detection starts over.
		 */
		void Read( EventList.UpdateAllEventList updateAllEventList ) 
		{ 
			if ( RouteHasSelected( this ) || 
					( NeedsRead && IsNeededByUser ) )
			{
				final long timerStart = DateTime.NowLong();
				// Refreshes DateTime's saved "now" and "today", which GetDate, SetEventDate and
				// the visibility checks read.
				DateTime.SaveNow();
				NeedsRead = false;
				synchronized ( Transport.this )
				{
					for ( Event e: SheduileList )
						Global.EventList().RemoveEvent( e );
					(SheduileList).clear();
					LastEvent = null;
				}
				if ( Prefs.TestContentProviderData() )
					ReadFromTest();
				else if ( IsFromFile )
					ReadFromFile();
				else
					ReadFromDB();
				// Update passes No and refreshes the adapter once for all routes; the filter's
				// SetIsShown passes Yes for a single route.
				if ( updateAllEventList == EventList.UpdateAllEventList.Yes )
					Global.EventList().AllEventListAdapterObj.Update();
				LastUpdateTime = LastUpdateTimeReal;
			  EventLog.Write("Transport.Route.Read " + Caption + String.format( ", elapsed %d ms, ", DateTime.NowLong() - timerStart ) );
			}
		}
		/**
		 * Makes two passes over the same query. The first pass only sets LocationToShow: the first
		 * row whose name has exactly two "—" parts supplies FirstPath, and the next row compared
		 * sets 2 when its first part matches and 1 when it differs. With a single usable row,
		 * LocationToShow stays 0. The second pass, ordered by "_id", builds the events.
		 */
		void ReadFromDB() 
		{
			Cursor cur = Global.Store.WSBalanceByList.GetCursor( BalanceByList.GetBalancesUri(), GetWhereSQL(), null );
			if ( cur != null )
			{
				while ( cur.moveToNext() )
				{
					// Called on every row so that the static mfi column indexes match this cursor
					// before they are used.
					BalanceByList.InitColumnIndex( cur );
					if ( LocationToShow == 0 ) //определим путь 
						if ( FirstPath.length() == 0 )
							FirstPath = GetFirstPath(cur);
						else if ( FirstPath.equals( GetFirstPath(cur) ) )
						{
							LocationToShow = 2;
							break;
						}
						else
						{
							LocationToShow = 1;
							break;
						}
				}
				EventList.CloseCursor( cur );
			}				
			cur = Global.Store.WSBalanceByList.GetCursor( BalanceByList.GetBalancesUri(), GetWhereSQL(), "_id" );
			if ( cur != null )
			{
				while ( cur.moveToNext() )
				{
					BalanceByList.InitColumnIndex( cur );
					// Rows whose name contains "empty" produce no event.
					if ( !cur.getString( BalanceByList.mfiBalanceName ).contains( "empty" ) )
					{
						// Events are created as inner objects of Global.Store.Transport, so their
						// MaxEventID updates go to that instance.
						final SuburbanEvent event = routeType == RouteType.Suburban ? Global.Store.Transport.new SuburbanEvent( cur, LastEvent ) : Global.Store.Transport.new BusEvent( cur, LastEvent );
						// The three conditions are checked in order: the row's date string must
						// differ from the previous accepted one, AddEvent must accept the event,
						// and the parsed start must be nonzero. Only then does the event join
						// SheduileList and become LastEvent.
						if (
							( LastEvent == null || !LastEvent.EventDateString.equals( event.EventDateString ) ) 
							&& //для дублированных событий
							Global.EventList().AddEvent( event ) 
							&& event.EventDate != 0
							)
						{
							synchronized ( Transport.this ) {
								SheduileList.add( event );
							}
							LastEvent = event;
						}
					}
				}
				EventList.CloseCursor( cur );
			}
		}
		/**
		 * Generates one event per minute step across today. Each event ends three steps after it
		 * starts and has the caption "today", so its string splits on " - " into six parts with
		 * empty duration and stations.
		 */
		void ReadFromTest()
		{
			LocationToShow = 0;
			FirstPath =  "TestPath";
			final ArrayList<String> mSuburbanEventTestBalanceEventDataArray = new ArrayList<String>();
			String sep = " - ";
			for ( long time = DateTime.SavedTodayLong, delta = DateTime.MillsInMinute; time < DateTime.SavedTodayLong + DateTime.MillsInDay; time += delta )
				mSuburbanEventTestBalanceEventDataArray.add( 
						DateTime.TimeToStringMin( time ) + sep +
						DateTime.TimeToStringMin( time + delta * 3 ) + sep +
						sep + sep + sep +
						"today" );
			
			// Test event IDs start at ID times the minutes in a day and increase by one per event,
			// so the routes' ranges do not overlap.
			long id = ID * ( DateTime.MillsInDay / DateTime.MillsInMinute );
			for ( String data: mSuburbanEventTestBalanceEventDataArray )
			{
				final SuburbanEvent e = Global.Store.Transport.new SuburbanEvent( ID, 
						id++,
						data,
						LastEvent );
				if ( Global.EventList().AddEvent( e ) && e.EventDate != 0 )
				{
					synchronized ( Transport.this ) {
						SheduileList.add( e );
					}
					LastEvent = e;
				}
			}
		}
		/**
		 * Reads "<DirName>/transport/<Caption>.txt" line by line. An I/O error is logged and the
		 * events added so far are kept. The PreviousEvent links are then rebuilt in SheduileList
		 * order, because AddDayFromFileLine passes null as the previous event and adds today and
		 * tomorrow separately.
		 */
		void ReadFromFile()
		{
	        File file = new File( Global.DirName +"/transport/" + Caption + ".txt" );
	        if ( file.exists() )
	        {
				try
				{
					BufferedReader in = new BufferedReader( new FileReader( file.getAbsolutePath() ) );
					try
					{
						String line = "";
						while ((line = in.readLine()) != null)
							AddEventsFromFileLine( line );
					}
					finally
					{
						in.close();
					}
				}
				catch ( Exception e )
				{
					DebugApp.AddErrorToLog( null, e );
				}
				SuburbanEvent prev = null;
				for ( Event e: SheduileList )
				{
					final SuburbanEvent current = ((SuburbanEvent)e);
					current.PreviousEvent = prev;
					prev = current;
				}
	        }
		}
		/**
		 * Expects "<bus> [type] [departure] [destination]=<times separated by whitespace>". A line
		 * without "=" throws on lineArray[1] and is only logged. Example: "12 * A B=07:00 07:30"
		 * adds four events, two for today and two for tomorrow.
		 */
		private void AddEventsFromFileLine(String line) 
		{
			android.util.Log.v( "HandyClock", String.format("AddEventsFromFileLine %s", line) );
			try
			{
				String[] lineArray = line.split( "=" );
				String[] nameArray = lineArray[0].split(" ");
				String[] timeArray = lineArray[1].split("\\s|\\t");
				String busNum = nameArray[0];
				String type = "";
				if ( nameArray.length > 1 )
					type =nameArray[1];
				String departure = "";
				if ( nameArray.length > 2 )
					departure = nameArray[2];
				String destination = "";
				if ( nameArray.length > 3 )
					destination = nameArray[3];
				
				AddDayFromFileLine( timeArray, busNum, type, departure, destination, DateTime.SavedTodayLong );
				AddDayFromFileLine( timeArray, busNum, type, departure, destination, DateTime.SavedTomorrowLong() );
			}
			catch ( Exception e )
			{
				EventLog.Write( "AddEventsFromFileLine: '" + line + "' " + e.getLocalizedMessage() );
				DebugApp.AddErrorToLog( null, e );
			}
		}
		/**
		 * The type "в" in any case marks a weekend line and "*" marks every day. Any other type,
		 * including an empty one, applies only to days that DayOffArray reports as not days off.
		 * The day itself reaches the event only as the caption "today" or "tomorrow", and
		 * SetEventDate shifts "tomorrow" events by a day. Each event gets a fresh ID from
		 * GetNextEventID.
		 */
		void AddDayFromFileLine(String[] timeArray, String busNum, String type, String departure, String destination, long dayTimeType ) 
		{
			android.util.Log.v( "HandyClock", String.format( "AddDayFromFileLine %s %s", type, busNum ) );
			boolean isWeekend = false;
			if ( type.toLowerCase().equals( "в" ) )
				isWeekend = true;
			if ( 
					( type.equals( "*" ) ) ||
					( Global.EventList().DayOffArray.GetDayDayOff( dayTimeType ) == isWeekend ) )
				for ( String t: timeArray )
				{
					String dayCaption = "today";
					if ( DateTime.SavedTomorrowLong() == dayTimeType )
						dayCaption = "tomorrow";
					final BusEvent event = new BusEvent( ID, GetNextEventID(), busNum, departure, destination, 
							t,
							dayCaption,
							null );
					if ( Global.EventList().AddEvent( event ) && event.EventDate != 0 )
						synchronized ( Transport.this ) {
							SheduileList.add( event );
						}
				}
		}
		/**
		 * Selects this account's rows except those with balance_status 2; ID is a long, so it is
		 * inserted as a plain number.
		 */
		String GetWhereSQL() 
		{
			return "(balance_account_id=" + ID + ") and (balance_status <> 2)";
		}
		/**
		 * Filter with code 2L and the key "Route_<ID>". Its shown and default flags are restored
		 * from preferences under keys derived from that name.
		 */
		class TransportRouteFilter extends EventListFilter.BaseFilter
		{
			public TransportRouteFilter()
			{
				Global.EventListFilter().super( null, Route.this.Caption, "Route_" + String.valueOf(Route.this.ID), 2L );
				SetIsShown( Global.GetPref( GetKeyIsShown(), false ) );
				IsDefault = Global.GetPref( GetKeyIsDefault(), false );
			}
			@Override
			boolean IsForEvent( Event e )
			{
				// After the base test passes, the event is cast to SuburbanEvent, so the base test
				// must only accept such events. The event is then kept only if its RouteID is this
				// route's ID.
				boolean res = super.IsForEvent( e );
				if ( res )
				{
					SuburbanEvent suEvent = (SuburbanEvent) e; 
					res = suEvent.RouteID == Route.this.ID;
				}
				return res;
			}

			/**
			 * Showing the filter marks the route as wanted and loads it at once, updating the
			 * all-events adapter. Hiding the filter does not unload the route's events.
			 */
			@Override
			void SetIsShown(boolean value) {
				super.SetIsShown( value );
				if ( value ) {
					Route.this.IsNeededByUser = true;
					Route.this.Read( EventList.UpdateAllEventList.Yes );
				}
			}
			@Override
			void CreateAdditionalView( LinearLayout hButtonLayout )
			{
				Global.Store.WSBalanceByList.AddUpdateAccountImageButton( Route.this.ID, hButtonLayout );
			}
		}
		
	}
	/**
	 * Returns the trimmed text before "—" only when the name splits into exactly two parts,
	 * otherwise an empty string. Example: "A — B" gives "A".
	 */
	private static String GetFirstPath(Cursor cur) {
		String firstPath = "";
		String[] nameArray = TextUtils.split( cur.getString( BalanceByList.mfiBalanceName ), cLocationSep );
		if ( nameArray.length == 2 )
			firstPath = nameArray[0].trim();
		return firstPath;
	}
	
	/**
	 * Reads the provider type by column name on every call; a null value counts as not a bus.
	 */
	static boolean IsBusProviderType( Cursor cur ) {
		return IsBusProviderType( cur.getString(cur.getColumnIndex( "account_provider_type" )) );
	}
	static boolean IsBusProviderType( String providerType  ) {
		return providerType != null && ( providerType.equals( "100008" ) || providerType.equals( "100009" ) || providerType.equals( "trans_ru_yandex_bus" ) );
	}
	static boolean IsSuburbanProviderType( Cursor cur ) {
		return IsSuburbanProviderType( cur.getString(cur.getColumnIndex( "account_provider_type" )) );
	}
	/**
	 * Bus provider types also count as suburban here.
	 */
	static boolean IsSuburbanProviderType( String providerType  ) {
		return providerType != null && ( IsBusProviderType(providerType) ||  providerType.equals(  "100007" ) || providerType.equals( "trans_ru_yandex_rasp" ) );
	}
	
	/**
	 * The IN list holds exactly the provider types that IsSuburbanProviderType accepts.
	 */
	static String IsProviderTypeSQL()
	{
		return String.format( "%s IN ( '%s', '%s', '%s', '%s', '%s' )", "account_provider_type", "100007", "100008", "100009", "trans_ru_yandex_rasp", "trans_ru_yandex_bus" );
	}
	static boolean ShowEventType()
	{
		return Global.GetPref( "eventListWidgetShowSuburban", false);
	}
	/**
	 * Visible while the trip has not ended yet, or when it has no end date (0).
	 */
	static boolean IsGlobalVisible( SuburbanEvent e )
	{
		return e.EndDate > DateTime.SavedNowLong || e.EndDate == 0;
	}
		
		
	/**
	 * One trip. Its data string is split on " - ": part 0 is the start time, 1 the end time, 2 the
	 * duration with "мин" and an express marker, 3 the stations, 5 "departure — destination" and 6
	 * a URL. SetEventDate parses the times.
	 */
	public class SuburbanEvent extends Event 
	{
		public static final String ClassName = "SuburbanEvent";
		private String ErrorText = "";
		public long RouteID;
		protected String Duration = "";
		protected String Stations = "";
		protected String StartComment = "";
		protected String EndComment = "";
		protected String Url = "";
		/**
		 * The earlier event on the same route, used for the "(+gap)" interval text. It is
		 * transient, so it is not serialized.
		 */
		private transient SuburbanEvent PreviousEvent = null;
		/**
		 * Computed by SetVisibleInWidgetForAllRoutes and returned by IsVisibleInWidget.
		 */
		private boolean SuburbanVisible = false;
		private String Express = "";
		String Departure, 
				Destination;
		
		public SuburbanEvent()
		{
			super( null, ClassName, -1, false, "", new ColorTB(), true, 15L, 2 );
		}
		/**
		 * Departure and Destination are read only when the string has more than six parts. Test
		 * strings and bus strings have six parts, so they stay null here, and BusEvent assigns
		 * them after this constructor.
		 */
		public SuburbanEvent( long routeID, long id, String eventDateString, SuburbanEvent previousEvent )
		{
			super( null, ClassName, 
					id, 
					false, 
					eventDateString,
					new ColorTB(
							"suburbanEventDefaultColor", 
							R.string.constDefaultSuburbanColor, 
							R.string.constDefaultSuburbanColorBackground ), 
							true, 15L, 2 );
			if ( MaxEventID < id )
				MaxEventID = id;
			RouteID = routeID;
			String[] dataArray = TextUtils.split( eventDateString, " - " );
			if ( dataArray.length > 6 )
			{
				String[] nameArray = TextUtils.split( dataArray[5], cLocationSep );
				if ( nameArray.length == 2 )
				{
					Departure = nameArray[0].trim();
					Destination = nameArray[1].trim();
				}
			}
			PreviousEvent = previousEvent;
		}

		/**
		 * The event ID comes from the balance row's ID, the data string from its value column, and
		 * RouteID from its account ID.
		 */
		public SuburbanEvent( Cursor cur, SuburbanEvent previousEvent )
		{
			super( 
					cur, 
					ClassName,
					cur.getLong( BalanceByList.mfiBalance_ID ), 
					false, 
					cur.getString( BalanceByList.mfiBalanceValueString ), 
					new ColorTB( 
							"suburbanEventDefaultColor",
							R.string.constDefaultSuburbanColor,
							R.string.constDefaultSuburbanColorBackground ) , 
					true, 
					15L, 
					2 );
			if ( MaxEventID < ID ) 
				MaxEventID = ID;
			RouteID = cur.getLong( BalanceByList.mfiBalanceAccountID );
			String[] nameArray = TextUtils.split( cur.getString( BalanceByList.mfiBalanceName ), cLocationSep );
			if ( nameArray.length == 2 )
			{
				Departure = nameArray[0].trim();
				Destination = nameArray[1].trim();
			}
			PreviousEvent = previousEvent;
		}
		
		@Override		
    	public String GetCaptionForID()
		{
			return ClassName + ID;
		}
		
		/**
		 * Shows "from <Departure>" only when the route is known and its LocationToShow is 1;
		 * otherwise it shows "to <Destination>".
		 */
		protected String GetTitle()
		{
			return ( RouteIDList.get( RouteID ) == null || RouteIDList.get( RouteID ).LocationToShow != 1 ) ?
					Global.Context.getString( R.string.to ) + " " + Destination:
					Global.Context.getString( R.string.from ) + " "  + Departure;
		}
		/**
		 * The caller's hideCaptionInfo value is replaced with false.
		 */
		public void SetRemoteViewText( String text, RemoteViews remoteViews, int viewID, float baseFontSize, boolean hideCaptionInfo ) {
			super.SetRemoteViewText( text, remoteViews, viewID, baseFontSize, false );			    
		}
		/**
		 * A parse error text replaces the whole caption. In the widget the caption holds the
		 * selection mark, the route initial, the interval, the time range, the express marker, the
		 * title, the duration and the route caption. Once a selected trip has started, the time
		 * range shrinks to ".. <end>". Outside the widget the caption shows the range only when
		 * the end differs from the start.
		 */
		@Override
		protected String GetEventCaptionVirtual(final boolean inWidget, final boolean forEditor, final boolean forTaskBar )
		{
			final String selectedMark = IsSelected() ? "(*)" : "";
			final String exp = Express.trim().length() > 0 ? "[" + Express + "] " : "";
			// The route's first letter is shown only when more than one transport filter is shown
			// and the route caption is not empty.
			final String firstCapital = GetSuburbanEventInFilterCount() > 1 && GetRouteCaption().equals("") == false ? 
												GetRouteCaption().substring( 0, 1 ) : 
												"";
			final String interrval = GetInterval( inWidget, forEditor );
			String res = "";
			if ( ErrorText != null && ErrorText.length() > 0 )
				res = ErrorText;
			else if ( inWidget )
			{
				String tt = Transport.GetTime( EventDate, StartComment );
				if ( EventDate != EndDate && EndDate != 0 )
					tt += " - " + Transport.GetTime( EndDate, EndComment );
				if ( IsSelected() && DateTime.NowLong() > EventDate )
					tt = ".. " + Transport.GetTime( EndDate, EndComment );
				String dur = "";
				if ( Duration.length() > 0 )
					 dur = "[" + Duration + "]";
				res = String.format( "%s%s%s %s %s%s %s (%s)", 
						selectedMark,
						firstCapital,
						interrval, 
						tt, 
						exp, 
						GetTitle(), 
						dur,
						GetRouteCaption() 
						);
			}
			else if ( EventDate != EndDate )
				res = String.format( "%s%s %s - %s %s%s", selectedMark,
						firstCapital, Transport.GetTime( EventDate, StartComment), 
						Transport.GetTime( EndDate, EndComment ),  
						exp, GetTitle() ); 
			else 
				res = String.format( "%s%s %s %s%s", selectedMark, firstCapital, 
						Transport.GetTime( EventDate, StartComment ),  exp, GetTitle() ); 
			return res;
		}
		
		/**
		 * Returns an empty string once the route is no longer in RouteIDList.
		 */
		String GetRouteCaption() {
			return RouteIDList.get( RouteID ) != null ? RouteIDList.get( RouteID ).Caption : "";
		}
		/**
		 * There are three cases. In the widget, a selected trip under way shows "(..<time left>)".
		 * A future event today on a known route shows "(+<gap from previous>)" only when it is not
		 * the route's first visible event, has a previous event, is drawn in the widget or editor,
		 * and the "suburbanIntervalFromPerious" preference is on; otherwise it shows "(<time from
		 * now>)". Every other event gets an empty string.
		 */
		private String GetInterval( final boolean inWidget, final boolean forEditor ) {
			if ( inWidget && 
					IsSelected() && 
					DateTime.NowBetween( EventDate, EndDate ) ) {
				return String.format( "(..%s)", DateTime.IntervalToStringShortCaption( EndDate - DateTime.SavedNowLong ) );
			}
			else if ( EventDate > DateTime.SavedNowLong && 
					 DateTime.GetDate(EventDate) == DateTime.SavedTodayLong &&
					 RouteIDList.containsKey( RouteID ) ) 
				{
					if ( this != RouteIDList.get( RouteID ).FirstVisibleEvent &&
						 PreviousEvent != null &&
						 ( inWidget || forEditor ) &&
						 Global.GetPref( "suburbanIntervalFromPerious", false ) )
						return GetIntervalFromPreviousText();
					else
						return String.format( "(%s)", DateTime.IntervalFromNowToString( EventDate, true ) );
				}
			else
				return "";
		}
		String GetIntervalFromPreviousText() {
			return PreviousEvent != null ? String.format( "(+%s)", DateTime.IntervalToStringShortCaption( EventDate - PreviousEvent.EventDate) ) : "";
		}
		
		@Override
		public String toString() 
		{
		    String fmt = "SuburbanEvent( ID = %d, Title='%s', EventDate = %s, EndDate = %s, DaysTo = %d, Duration='%s', Stations='%s' )";
		    return String.format( fmt, ID, GetTitle(), DateTime.ToString( EventDate ), DateTime.ToString( EndDate ), GetDaysTo(), Duration, Stations );
		}		
		public String GetDebug()
		{
			final StringBuilder res = new StringBuilder();
			res.append( super.GetDebug() );
			res.append( String.format( "Departure=%s, \n", Departure ) );
			res.append( String.format( "Destination=%s, \n", Destination ) );
			res.append( String.format( "Title=%s, \n", GetTitle() ) );
			res.append( String.format( "Duration=%s, \n", Duration ) );
			res.append( String.format( "Stations=%s, \n", Stations ) );
			res.append( String.format( "ErrorText=%s, \n", ErrorText ) );
			res.append( String.format( "EndDate=%s, \n", DateTime.ToString( EndDate ) ) );
			res.append( String.format( "SavedNowLong=%s, \n", DateTime.ToString( DateTime.SavedNowLong ) ) );
			res.append( String.format( "SuburbanVisible=%s, \n", SuburbanVisible ) );
			res.append( String.format( "Express='%s', \n", Express ) );
			res.append( String.format( "IsVisible()=%s, \n", IsVisible(this) ) );
			res.append( String.format( "GetDaysBefore()=%d \n", GetDaysBefore() ) );
			if ( RouteIDList.containsKey( RouteID ) && RouteIDList.get( RouteID ).FirstVisibleEvent != null )
				res.append( String.format( "route.FirstVisibleEvent = %d \n", RouteIDList.get( RouteID ).FirstVisibleEvent.EventDate ) );
			return res.toString();
		}
		/**
		 * A selected trip stays visible until it ends. Any other trip stays visible for the
		 * preference's number of minutes after it starts; with 5, a trip at 08:00 is visible until
		 * 08:05.
		 */
		void SetVisibleEndDate() 
		{
			if ( IsSelected() )
				VisibleEndDate = EndDate;
			else
			{
				final int min = Global.GetPrefStringAsInt( "suburbanPreviousEventShowInWidgetPeriodMin", R.string.constSuburbanPreviousEventShowInWidgetPeriodMin );
				VisibleEndDate = EventDate + min * DateTime.MillsInMinute;				
			}
		}

		@Override
		int GetDaysBefore() {
			return 2;
		}
		
    	/**
    	 * Both dates are reset first, so any exception leaves EventDate at 0 with ErrorText set,
    	 * and ReadFromDB then keeps the event out of the schedule. A "departure" URL parameter
    	 * supplies the date, and without it today is used.
    	 */
    	void SetEventDate() 
    	{ 		
    		EventDate = 0;
    		EndDate = 0;
    		try
    		{
	    		String[] dataArray = TextUtils.split( EventDateString, " - " );
				if ( dataArray.length > 6 )
	    			Url = dataArray[6];
				String dateTime = "";
				UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
				// "&amp;" is unescaped so the "departure" query parameter parses; its value, when
				// present, replaces today as the date.
				sanitizer.parseUrl( Url.replace("&amp;", "&" ).toString() );
				for ( UrlQuerySanitizer.ParameterValuePair param: sanitizer.getParameterList() )
					if ( param.mParameter.equals( "departure" ) )
					{
						dateTime = param.mValue;
						break;
					}
				Pair<Long, String> res = GetDateTime( dataArray[0], dateTime );
				EventDate = res.first;
				StartComment = res.second;
				res = GetDateTime( dataArray[1], dateTime );
				EndDate = res.first;
				EndComment = res.second;
				// A trip that crosses midnight gets its end moved to the next day. Example: 23:50
				// to 00:20 becomes an end 30 minutes after the start.
				if ( EndDate < EventDate ) 
					EndDate += DateTime.MillsInDay;
				// "tomorrow" shifts the trip only when the URL gave no date, which covers file
				// events and test events.
				if ( dateTime.equals( "" ) && EventDateString.contains( "tomorrow" ) ) 
				{
					EventDate += DateTime.MillsInDay;
					EndDate += DateTime.MillsInDay;
				}

	    		// Splits on "мин". Example: "40мин X" gives Duration "40мин" and Express "X".
	    		// Without "мин", Duration and Express keep their previous values.
	    		final String[] mDurationAndOtherArray = TextUtils.split( dataArray[2], cMin );
	    		if ( mDurationAndOtherArray.length > 1 )
	    		{
		    		Duration = mDurationAndOtherArray[0] + cMin;
		    		Express = mDurationAndOtherArray[ 1 ].trim();
	    		}
	    		Stations = dataArray[3];
    		}
    		catch( Exception e )
    		{
    			EventDate = 0;
    			ErrorText = e + " (" + EventDateString + "): " + e.getMessage() + "\n" +  GetStackTrace(e) ;  
    		}
    	}

		/**
		 * Builds one "position: method" row per stack frame for the error caption.
		 */
		String GetStackTrace(Exception e ) {
			String res = "";
			for ( StackTraceElement el: e.getStackTrace() )
				res += el.getLineNumber() + ": " + el.getMethodName() + "\n";
			return res;
		}
    	@Override
    	void SetColor()
    	{
			// Express trips take the express color, and all others take the color chosen by the
			// base class.
			if ( Express.length() > 0 )
				ColorTB = new ColorTB( "suburbanEventExpressColor", R.string.constDefaultSuburbanExpressColor, R.string.constDefaultSuburbanColorBackground );
			else
				super.SetColor();
    	}
    	@Override
    	public void SetupTextView( TextView textView )
    	{
    		super.SetupTextView( textView );
	    	textView.setSingleLine();
    		// Trips are greyed when another trip on the same route is selected.
    		if ( RouteHasSelected() && !IsSelected() )
    			textView.setTextColor( Color.GRAY );
    	}
		@Override
		public void SetupCreatedEventView( LinearLayout vLayout, ColorTB color ) {
			if ( RouteHasSelected() && !IsSelected() )
				color.Text = Color.GRAY;
			super.SetupCreatedEventView( vLayout, color);
			// Adds the interval, duration, stations and route caption as small text under the
			// event.
			AddSmallText( vLayout, null, 5, color, GetDescriptionString() );
		}
		protected boolean IsSelected()
		{
			return IsSelected( RouteIDList.get( RouteID ) );

		}
		/**
		 * True only when EventDate is nonzero, the route exists, its selected start equals this
		 * start, and the trip has not yet ended. Example: for a selected 08:00–08:40 trip, this
		 * becomes false at 08:41.
		 */
		private boolean IsSelected( Route route )
		{
			return EventDate != 0 && route != null && route.SelectedEventDate == EventDate && EndDate > DateTime.NowLong();
		}
		protected String GetDescriptionString() {
			return GetInterval( false, false ) + " " + Duration + ", " + Stations + " (" + GetRouteCaption() + ")";
		}
		@Override
		protected void AddImageViewToListView(LinearLayout hLayout, Activity context ) {
			// The icon is shown only when the route has no live selection or this is the selected
			// trip; buses get the bus icon and other trips the train icon.
			if ( !RouteHasSelected() || IsSelected() ) 
			{
				ImageView img = new ImageView( hLayout.getContext() );
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( 
						ViewGroup.LayoutParams.WRAP_CONTENT, 
						ViewGroup.LayoutParams.WRAP_CONTENT );
				lp.gravity = Gravity.TOP;
				hLayout.addView( img, lp );
				if ( this instanceof BusEvent )
					img.setImageResource( R.drawable.small_bus_1 );
				else
					img.setImageResource( R.drawable.small_train_green );
			}
		}
		/**
		 * Looks the route up by RouteID; an unknown route counts as having no selection.
		 */
		boolean RouteHasSelected() {
			return Transport.RouteHasSelected( RouteIDList.get( RouteID ) );
		}
		
		@Override
		void AddViewToContextMenu( LinearLayout vLayout, final ContextMenu contextMenuActivity ) {
			final LinearLayout hLayout = new LinearLayout( Global.Context );
        	hLayout.setOrientation( LinearLayout.HORIZONTAL );
    		hLayout.setGravity( Gravity.CENTER );
    		vLayout.addView( hLayout );
    		AddSmallText( vLayout, null,  Gravity.CENTER, null, Duration + ", " + Stations );
    		AddSmallText( vLayout, null,  Gravity.CENTER, null, Departure + " -> " + Destination );
    		AddSmallText( vLayout, null,  Gravity.CENTER, null, GetRouteCaption() );
    		// The URL appears only when one was parsed from part 6, and is given two lines of
    		// room.
    		if ( !Url.equals( "" ))
    		{
        		final TextView textView = AddSmallText( vLayout, null, Gravity.CENTER, null, Url );
        		textView.setLines( 2 );
    		}
    		CreateCBSelected(vLayout, contextMenuActivity);
    	}
		void CreateCBSelected( LinearLayout vLayout, final ContextMenu contextMenuActivity ) {
    		final CheckBox cbSelected = Event.AddCheckBox( vLayout, null, R.string.select );
			cbSelected.setChecked( IsSelected() );
			cbSelected.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() 
			{
		        // The event is removed before the selection changes and added again afterwards, so
		        // the list holds it with its new selected state. Selecting hides the route filter,
		        // and clearing the selection shows it again, which reloads the route. Every event
		        // on the route has its cache cleared because its grey state depends on the
		        // selection. The context menu closes at the end.
		        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		        {
		        	Global.EventList().RemoveEvent( SuburbanEvent.this );
		        	if ( isChecked )
		        	{
		        		SetSelected( EventDate, EndDate, RouteID );
			        	RouteIDList.get( RouteID ).Filter.SetIsShown( false );
		        	}
		        	else 
		        	{
		        		SetSelected( 0, 0, RouteID );
			        	RouteIDList.get( RouteID ).Filter.SetIsShown( true );
		        	}
		        	Global.EventList().AddEvent( SuburbanEvent.this );
		        	Global.EventListView.SetNeedsUpdate( true );
		        	Global.ScrollRemoteFactorySetNeedUpdate();
		        	synchronized ( Transport.this ) {
		        		for ( final Event e: RouteIDList.get( RouteID ).SheduileList )
		        			e.InvalidateCache();
		        	}
		        	Global.EventList().NotifyToDraw( "Transport event Selected", false );
		        	contextMenuActivity.finish();
		        }
		    });
		}
		
		@Override
		public boolean IsVisibleInWidget() { return SuburbanVisible; }
		
	};
	/**
	 * A trip from a timetable file or from a bus provider row. Start and end comments and stations
	 * are cleared after parsing.
	 */
	public class BusEvent extends SuburbanEvent
	{
		String BusNum = "";

		public BusEvent(long routeID, long id, String busNum, String departure, String destination, String eventDateString, String timeType, SuburbanEvent previousEvent )
		{
			super( routeID, 
					id, 
					eventDateString + " - " + eventDateString + " - "  + " - " + " - " +" - " + timeType, 
					previousEvent);
			BusNum = busNum;
			Departure = departure;
			Destination = destination;
		}
		public BusEvent(Cursor cur, SuburbanEvent previousEvent )
		{
			super( cur, previousEvent );
			// The bus number is the first space-separated word of the row name. Departure then
			// loses its first word, so "12 A — B" gives BusNum "12", Departure "A" and Destination
			// "B".
			BusNum = TextUtils.split( cur.getString( BalanceByList.mfiBalanceName ), " " )[0];
			if ( Departure != null )
				Departure = Departure.substring( Departure.indexOf( " " ) + 1 );
		}
		@Override
		protected String GetTitle()
		{
			// Gives "# <bus> from <Departure>" when the route's LocationToShow is 1, and "# <bus>
			// to <Destination>" otherwise.
			return RouteIDList.containsKey( RouteID ) && RouteIDList.get( RouteID ).LocationToShow == 1 ?
					"# " + BusNum + " " + Global.Context.getString( R.string.from) + " " + Departure: 
					"# " + BusNum + " " + Global.Context.getString( R.string.to) + " " + Destination;
		}
		
		public void SetRemoteViewText( String text, RemoteViews remoteViews, int viewID, float baseFontSize, boolean hideCaptionInfo )
		{
			super.SetRemoteViewText( text, remoteViews, viewID, baseFontSize, hideCaptionInfo );
		}
		
		@Override
		protected String GetEventCaptionVirtual(final boolean inWidget, final boolean forEditor, final boolean forTaskBar )
		{
		    return super.GetEventCaptionVirtual( inWidget, forEditor, forTaskBar );
		}
		@Override
		public String toString() 
		{
		    String fmt = "BusEvent( ID = %d, Title='%s', EventDate = %s, EndDate = %s, DaysTo = %d, Duration='%s' )";
		    return String.format( fmt, ID, GetTitle(), DateTime.ToString( EventDate ), DateTime.ToString( EndDate ), GetDaysTo(), Duration );
		}

		@Override
		public String GetDebug()
		{
			return super.GetDebug() + String.format( "BusNum=%s, \n", BusNum );
		}

		void SetVisibleEndDate()
		{
			super.SetVisibleEndDate();
		}

		@Override
		int GetDaysBefore() {
			return 0;
		}
		
		void SetEventDate()
    	{
			super.SetEventDate();
			StartComment = "";
 			EndComment = "";
    		Stations = "";
    	}
		public void SetupCreatedEventView( LinearLayout vLayout, ColorTB color ) {
			super.SetupCreatedEventView( vLayout, color );
		}
		/**
		 * Always uses the gap from the previous trip, never the time from now.
		 */
		protected String GetDescriptionString() {
			return GetIntervalFromPreviousText() + ", " + Duration + " (" + GetRouteCaption() + ")";
		}

		/**
		 * Like the base menu but left-aligned, without stations or the URL.
		 */
		void AddViewToContextMenu( LinearLayout vLayout, final ContextMenu contextMenuActivity ) {
			final LinearLayout hLayout = new LinearLayout( Global.Context );
        	hLayout.setOrientation( LinearLayout.HORIZONTAL );
    		hLayout.setGravity( Gravity.CENTER );
    		vLayout.addView( hLayout );
    		AddSmallText( vLayout, null,  Gravity.LEFT, null, Duration );
    		AddSmallText( vLayout, null,  Gravity.LEFT, null, Departure + " -> " + Destination );
    		AddSmallText( vLayout, null,  Gravity.LEFT, null, GetRouteCaption() );
    		CreateCBSelected( vLayout, contextMenuActivity );
    	}
		
	}
	/**
	 * Header pseudo-event whose caption lists the captions of the shown, non-default route
	 * filters, joined with ", ". It is visible in the widget when at least one such filter is
	 * shown.
	 */
	public class Title extends Event {
		public Title() {
			super( null, TitleClassName, CalendarEvent.GetNextMaxID(), false, "", new ColorTB( 
					"suburbanEventDefaultColor", R.string.constDefaultSuburbanColor, R.string.constDefaultSuburbanColorBackground ), 
					true, 13L, 1 );
		}

		@Override		
    	public String GetCaptionForID() { return ClassName; }
		
		public void SetRemoteViewText( String text, RemoteViews remoteViews, int viewID, float baseFontSize, boolean colorBackground )
		{
			// The caller's font size is replaced with the small font size.
			super.SetRemoteViewText( text, remoteViews, viewID, Global.GetSmallFontSize( null ), colorBackground );
		}
		@Override
		protected String GetEventCaptionVirtual(final boolean inWidget, final boolean forEditor, final boolean forTaskBar )
		{
			String res = "";
			for ( EventListFilter.BaseFilter filter: Global.EventListFilter().List )
				if ( ( filter instanceof Route.TransportRouteFilter ) && filter.IsShown && !filter.IsDefault )  {
					if ( res.length() > 0 )
						res += ", ";
					res += filter.Caption;
				}
			
			return res;
		}
		
		void SetVisibleEndDate() {}

		@Override
		int GetDaysBefore() {
			return 0;
		}
    	void SetEventDate() { EventDate = 0; }

		public void SetupCreatedEventView( LinearLayout vLayout, ColorTB color )
		{
			super.SetupCreatedEventView( vLayout, color );
		}
		@Override
		public boolean IsVisibleInWidget() { 
			return GetSuburbanEventInFilterCount() > 0;
		}
	}
	/**
	 * Status pseudo-event that reports routes failing IsStatusOK. The class name is set after the
	 * Title constructor, so it replaces the inherited name.
	 */
	public class UpdateFailed extends Title {
		public UpdateFailed() {
			super();
			ClassName = "TransportUpdateFailed";
		}	
		@Override
		protected String GetEventCaptionVirtual(final boolean inWidget, final boolean forEditor, final boolean forTaskBar )
		{
			// With no failing route the caption becomes the success string. When any route is
			// updating, the caption returns at once with "updating <caption> ...". In the editor
			// each failing route is listed as "Caption(status error)" on its own line, and
			// elsewhere only the captions are listed, joined with ", ".
			String res = Global.Context.getString( R.string.routeUpdateFailed ) + ": ";
			int count = 0; 
			synchronized ( Transport.this ) {
				for ( Route route: RouteIDList.values() ) {
					if ( !route.IsStatusOK() ) {
						if ( forEditor )
							res += String.format( "%s(%d %s)\n", route.Caption, route.UpdateStatus, route.ErrorMessage );
						else {
							if ( count > 0 )
								res += ", ";
							res += route.Caption;						
						}
						count++; 
					}
					if ( route.IsStatusUpdating() )
						return String.format( "%s %s ...", Global.Context.getString( R.string.routeUpdating ), route.Caption );
				}
			}
			if ( count == 0 )
				res = Global.Context.getString( R.string.routeUpdateSuccess );
			return res;
		}
		void AddViewToContextMenu( LinearLayout vLayout, final ContextMenu contextMenuActivity ) {
			final Button button = MainActivity.CreateButton();
			button.setText("Обновить аккаунты");
			button.setOnClickListener( new View.OnClickListener() 
				{
		            @Override
		            public void onClick(View v) 
		            {
		    			// Starts the account update service for each route that fails IsStatusOK,
		    			// then closes the menu.
		    			for ( Route route: RouteIDList.values() )
					      if ( !route.IsStatusOK() )
					    	  Global.Store.WSBalanceByList.StartUpdateAccountService( route.ID );
	  			        contextMenuActivity.finish();
		            }
	            }
	        );
			vLayout.addView( button );
		}
		@Override
		public boolean IsVisibleInWidget() { 
			// Shown only when not hidden by EventVisibility and at least one route fails
			// IsStatusOK.
			if ( !EventVisibility.IsHidden( this ) )
				synchronized ( Transport.this )
				{
					for ( Route route: RouteIDList.values() )
						if ( !route.IsStatusOK() )
							return true;
				}
			return false;
		}
	}
	
	/**
	 * Visible when EventDate is nonzero, now lies inside the visible window, the filter list
	 * passes the event, and the trip is not an express unless "suburbanShowExpressInWidget" is on.
	 */
	private static boolean IsVisible( SuburbanEvent e ) 
	{
		return e.EventDate != 0 && DateTime.NowBetween( e.VisibleStartDate, e.VisibleEndDate ) &&  
				Global.EventListFilter().IsVisible( e ) && 
				( e.Express.trim().length() == 0 || Global.GetPref( "suburbanShowExpressInWidget", false ) );
	}
	
	private static boolean RouteHasSelected( Route route )
	{
		// A selection counts only while its end is later than the saved "now"; a null route has
		// none.
		return route != null && route.SelectedEndDate > DateTime.SavedNowLong;
	}
	/**
	 * Routes keyed by ID, from the provider or created by GetNextID for file routes.
	 */
	HashMap<Long, Route> RouteIDList = new HashMap<Long, Route>();
	
	private Title Title = null;
	private UpdateFailed updateFailedEvent = null;
	protected static final String TitleClassName = "TransportTitle";
	/**
	 * Separator between departure and destination in row names.
	 */
	protected static final String cLocationSep = "—";
	private static final String cMin = "мин";
	
	/**
	 * The Title and UpdateFailed markers are recreated and added again on each call. The route map
	 * is refreshed only when updateRouteList is true. Selections are reloaded before reading
	 * because Read loads routes with a live selection. The routes are copied under the lock, so
	 * each Read runs outside the map lock.
	 */
	void Update( boolean updateRouteList, boolean fromCursor, boolean fromDir )
	{
		EventLog.Write( String.format( "Transport.Update(%s, %s, %s)", updateRouteList, fromCursor, fromDir ) );
		// Удаляем старую метку
		if ( Title != null ) {
			Global.EventList().RemoveEvent( Title );
			Global.EventList().RemoveEvent( updateFailedEvent );
		}
		// Добавляем новую метку в конец списка
		Title = new Title();
		Global.EventList().AddEvent( Title );
		updateFailedEvent = new UpdateFailed();
		Global.EventList().AddEvent( updateFailedEvent );

		if ( updateRouteList ) {
			if ( fromCursor ) 
				UpdateRouteList(); 
			if ( fromDir )
				UpdateRouteListFromDir();
		}
		ReadRouteSelected();
		final ArrayList<Route> routeList;
		synchronized ( Transport.this ) {
			routeList = new ArrayList<Route>( RouteIDList.values() );
		}
		for ( Route route: routeList )
			route.Read( EventList.UpdateAllEventList.No );
		
	}
	/**
	 * Linear search that returns the first route with an equal caption, or null.
	 */
	private Route GetRouteByCaption( String caption )
	{
		synchronized ( Transport.this )
		{
			for ( Route i: RouteIDList.values() )
				if ( i.Caption.equals( caption ) )
					return i;
		}
		return null;
	}
	
	
	static final String TransportDirName = "transport";
	private static RouteType GetTypeByCursor( final Cursor cur ) {
		return Transport.IsBusProviderType(cur) ? 
			RouteType.Bus :
			RouteType.Suburban;
	}
	enum RouteType
	{
		Suburban,
		Bus
	}
	
	/**
	 * Быстрое обновление списка маршрутов и их расписаний
	 */
	void QuickUpdate() 
	{
		// Does nothing while the event list is updating. Filters are rebuilt when the route list
		// changed. The slow read runs on a background task only if some wanted route needs
		// reading; otherwise a changed route list only refreshes the filters and the view.
		if ( Global.EventList().IsUpdating ) 
			return;
		final boolean isNotify = UpdateRouteList();
		if ( isNotify )
			Global.EventListFilter().Create();
		
		// Если ничего нового не пришло, то чтение новых данных не нужно.
		boolean isNeedRead = false;
		synchronized ( this ) {
			for ( Route route: RouteIDList.values() ) {
				if ( route.NeedsRead && route.IsNeededByUser ) { 
					isNeedRead = true;
					break;
				}
			}
		}
		
		if ( isNeedRead ) {
			// The Boolean argument is not read by doInBackground.
			new UpdateInnerTask().execute( false );
		}
		else {
			if ( isNotify ) {
				Global.EventListFilter().Create();
				Global.EventListView.SetNeedsUpdate( true );
			}
		}
	}
	/**
	 * Асинхронное обновление базы в отдельом потоке
	 */
	class UpdateInnerTask extends AsyncTask<Boolean, Void, Void> {
		// запускается до doInBackground
		@Override
		protected void onPreExecute() {
			Global.WSStatusMessage.SetUpdating( R.string.preferenceScreenTransport );
			// Redraws the widget even if the screen is off, so the "updating" status becomes
			// visible.
			Global.EventList().NotifyToDraw("QuickUpdateSuburban.onPreExecute", Widget.When.EvenIfScreenOff, false );
		}
		// запускается после doInBackground
		@Override
		protected void onPostExecute( Void v ) {
			Global.WSStatusMessage.Set( "" );
			Global.EventList().AllEventListAdapterObj.Update();
    		Global.EventListView.SetNeedsUpdate( true );
      		Global.ScrollRemoteFactorySetNeedUpdate();
    		Global.EventList().NotifyToDraw("QuickUpdateSuburban.onPostExecute", false );
		}
		// основное тело задачи
		@Override
		protected Void doInBackground( Boolean... params ) {
			final long timerStart = DateTime.NowLong();
			DateTime.SaveNow();
			// With updateRouteList false the route map is left unchanged, so this only reloads
			// selections and reads the routes that need it.
			Update( false, true, false );
  	      	EventLog.Write( "Transport.QuickUpdate" + String.format( ", elapsed %d ms, ", DateTime.NowLong() - timerStart ) + Global.EventList().GetInfo() );
			return null;
		}
	}
	// вернет true если изменения пришли новые
	boolean UpdateRouteList()
	{
		boolean needUpdateEventListFilter = false;
		if ( Prefs.TestContentProviderData() )
			needUpdateEventListFilter = UpdateRouteListTest();
		else
		{
			final long nowTime = DateTime.NowLong();
			
			String updateStatusString = "";
			final Cursor cur = Global.Store.WSBalanceByList.GetCursor( BalanceByList.GetAccountsUri(), IsProviderTypeSQL(), null );
			if ( cur != null )
			{
		        // Marks every non-file route as deleted; each route found in the cursor below
		        // unmarks itself.
		        for ( Route route: RouteIDList.values() )
		        	if ( !route.IsFromFile )
		        		route.IsDeleted = true;
				while ( cur.moveToNext() )
				{
					long ID = cur.getLong( cur.getColumnIndex( "_id" ) );
					final String caption = cur.getString( cur.getColumnIndex( "account_name" ) );
					final String errorMessage = cur.getString( cur.getColumnIndex( "account_error_message" ) );
					final int status = cur.getInt( cur.getColumnIndex( "account_status" ) );

					final long updateTime = DateTime.UTCToLong( cur.getLong( cur.getColumnIndex( "account_update_time" ) ) );
					// для автобуса нет ограничения только на сегодня
					if ( IsBusProviderType( cur ) || DateTime.GetDate( updateTime ) + DateTime.MillsInDay >= DateTime.SavedTodayLong )
					{
						if ( !RouteIDList.containsKey( ID ) ) {
							synchronized ( Transport.this ) {
								RouteIDList.put( ID, new Route( ID, caption, 0, GetTypeByCursor(cur), status, errorMessage ) );
								needUpdateEventListFilter = true;
							}
						}
		        		RouteIDList.get( ID ).IsDeleted = false;
		        		RouteIDList.get( ID ).LastUpdateTimeReal = updateTime;
		        		// A newer provider time than the last read, or a new caption, schedules a
		        		// reload.
		        		if ( RouteIDList.get( ID ).LastUpdateTime < RouteIDList.get( ID ).LastUpdateTimeReal || !RouteIDList.get( ID ).Caption.equals( caption ) ) 
		        			RouteIDList.get( ID ).NeedsRead = true;
		        		// A change of status, caption or error makes the caller rebuild the filter
		        		// list.
		        		if ( RouteIDList.get( ID ).UpdateStatus != status || 
			        			!RouteIDList.get( ID ).Caption.equals( caption ) ||
			        			!TextUtils.equals( RouteIDList.get( ID ).ErrorMessage, errorMessage ) ) {
			        		needUpdateEventListFilter = true;
		        			RouteIDList.get( ID ).UpdateStatus = status;
			        		RouteIDList.get( ID ).ErrorMessage = errorMessage;
		        			RouteIDList.get( ID ).Caption = caption;
		        		}
		        			
		        		updateStatusString += String.valueOf( status ) + ",";
					}
				}
				EventList.CloseCursor( cur );
			}
	        ArrayList<Long> listDelete = new ArrayList<Long>();
	        synchronized ( Transport.this )
	        {
		        // Routes still marked as deleted lose their events from the global list and are
		        // then removed from the map.
		        for ( Route route: RouteIDList.values() )
		        	if ( route.IsDeleted )
		        	{
		        		listDelete.add( route.ID );
		        		for ( SuburbanEvent e: route.SheduileList )
		        			Global.EventList().RemoveEvent( e );
		        	}
		        for ( long i: listDelete )
		        	RouteIDList.remove( i );
	        }

		}
		return needUpdateEventListFilter;
	}
	/**
	 * Replaces every route with two fixed test routes and always returns false.
	 */
	private boolean UpdateRouteListTest()
	{
		boolean isChange = false;
		Clear();
		AddRouteTest( 1, "Route1" );
		AddRouteTest( 2, "Route2" );
		EventLog.Write("Transport.UpdateRouteListTest");		
		return isChange;
	}
	/**
	 * Gives the route a last update time of noon today and copies it to the real time. It then
	 * resets the flags, including IsNeededByUser, which the filter constructor may have set.
	 */
	void AddRouteTest( long id, String caption ) 
	{
		Route route = new Route( id, caption, DateTime.SavedTodayLong + 12 * DateTime.MillsInHour, RouteType.Suburban, 1, "" );
		synchronized ( Transport.this ) {
			RouteIDList.put( route.ID, route );
		}
		route.IsDeleted = false;
		route.IsFromFile = false;
		route.IsNeededByUser = false;
		route.LastEvent = null;
		route.LastUpdateTimeReal = route.LastUpdateTime;
		route.NeedsRead = true;
	}
		
	void UpdateRouteListFromDir()
	{
        File dir = new File( Global.DirName + "/" + TransportDirName + "/" );
        if ( dir.exists() )
        {
			String[] filesList = dir.list( new FilenameFilter()
			{
				public boolean accept( File dir, String filename) 
				{ 
					return filename.toLowerCase().endsWith( ".txt" ); 
				} 
			} );
			if ( filesList != null )
				for ( String s: filesList )
				{
					String caption = new File( s ).getName().split("\\.")[0];
					if ( GetRouteByCaption( caption ) == null )
					{
						final long id = GetNextID();
						synchronized ( Transport.this )
						{
							RouteIDList.put( id, new Route( id, caption, DateTime.SavedTomorrowLong(), RouteType.Bus, 1, "" ) );
						}
						RouteIDList.get( id ).NeedsRead = true;
						RouteIDList.get( id ).IsFromFile = true;
					}
				}
        }

	}
	private long GetNextID()
	{
		MaxID += 1;
		return MaxID;
	}
	private long GetNextEventID()
	{
		MaxEventID += 1;
		return MaxEventID;
	}
	/**
	 * Runs only when the "eventListWidgetShowSuburban" preference is on. The count of shown route
	 * filters stops at two, and the second such route gets the second color.
	 */
	void SetVisibleInWidgetForAllRoutes()
	{
		boolean visibleChanged = false;
		if ( ShowEventType() )
		{
			int selectedCount = 0;
			long selectedSecondRouteID = -1;
			synchronized ( Transport.this )
			{
				for ( Route route: RouteIDList.values() )
					if ( route.Filter.IsShown ) {
						selectedCount++;
						if ( selectedCount > 1 ) {
							selectedSecondRouteID = route.ID;
							break;
						}
					}
			}
			int visibleCount = Global.GetPrefStringAsInt( "suburbanVisibleCount", R.string.constSuburbanVisibleCount );
			final ColorTB colorCommon = new ColorTB("suburbanEventDefaultColor", R.string.constDefaultSuburbanColor, R.string.constDefaultSuburbanColorBackground );
			final ColorTB colorSecond = new ColorTB("suburbanEventSecondColor", R.string.constDefaultSuburbanSecondColor, R.string.constDefaultSuburbanSecondColorBackground );
	        synchronized ( Transport.this )
	        {
		        for ( Route route: RouteIDList.values() )
		        {
		        	int visibleEventCount = 0;
					// Iterates over a clone of the schedule.
					final TreeSet<SuburbanEvent> listSheduile = (TreeSet<SuburbanEvent>) route.SheduileList.clone();
					for ( Event e: listSheduile )
					{
						final SuburbanEvent event = (SuburbanEvent)e;
						final boolean visibleInWidgetPrev = event.SuburbanVisible;
						event.SuburbanVisible = false;
						// A selected trip is always visible and becomes the nearest event. Without
						// a selection, visible trips are counted only once they start after now,
						// and a trip stays visible while the count is at most visibleCount.
						// Example: with a count of 3 at 08:00, a 07:58 trip still in its window
						// and trips at 08:10, 08:20 and 08:30 are visible, but 08:40 is not. The
						// first future trip becomes FirstVisibleEvent and the nearest event.
						if ( event.IsSelected( route ) )
						{
							event.SuburbanVisible = true;
							Global.EventList().SetNearest( event );
						}
						else if ( 
							!RouteHasSelected( route ) && 
							selectedCount > 0 && 
							IsVisible( event )
						    )
						{
							if ( event.EventDate > DateTime.SavedNowLong ) 
								visibleEventCount += 1;
							event.SuburbanVisible =  visibleEventCount <= visibleCount;
							if ( visibleEventCount == 1 ) {
								route.FirstVisibleEvent = event;
								Global.EventList().SetNearest( event );
							}
						}
						
						// Only non-express trips are recolored, and their cache is cleared when
						// the color actually changed.
						if ( event.Express.length() == 0 ) {
							ColorTB oldColor = (ColorTB) event.ColorTB.clone();
							if ( route.ID == selectedSecondRouteID )
								event.ColorTB = colorSecond;
							else						
								event.ColorTB = colorCommon;
							if ( !oldColor.equals( event.ColorTB ) )
								event.InvalidateCache();
						}
						
						if ( !visibleChanged && event.SuburbanVisible != visibleInWidgetPrev )
							visibleChanged = true;
					}
		        }
	        }
		}
		// The scrolling widget is refreshed only when at least one trip's visibility flipped.
		if ( visibleChanged ) 
			Global.ScrollRemoteFactorySetNeedUpdate();
	}
	
	private static String GetSelectedKey( final long routeID ) {
		return "TransportRouteSelected_" + routeID;
	}

	private static String GetSelectedEndKey( final long routeID ) {
		return "TransportRouteSelectedEnd_" + routeID;
	}
	void ReadRouteSelected()
	{
		synchronized ( Transport.this )
		{
			for ( Route route: RouteIDList.values() ) {
				// A missing key gives 0, meaning no selection.
				route.SelectedEventDate = Global.Prefs_2.getLong( GetSelectedKey(route.ID), 0 );
				route.SelectedEndDate = Global.Prefs_2.getLong( GetSelectedEndKey(route.ID), 0 );
			}
		}
	}
	
	/**
	 * Counts the shown, non-default filters with code 2 on a snapshot of the filter list and stops
	 * once the count exceeds 2, so it returns at most 3.
	 */
	private static int GetSuburbanEventInFilterCount() {
		int res = 0;
		final ArrayList<EventListFilter.BaseFilter> list = (ArrayList<EventListFilter.BaseFilter>) Global.EventListFilter().List.clone();
		for ( final EventListFilter.BaseFilter f: list )
		{
			if ( f.EventFilterCode == 2L &&
					f.IsShown && !f.IsDefault) {
				res += 1;
				if ( res > 2 )
					break;
			}
		}
		return res;
	}
	
	/**
	 * routeID must be in RouteIDList. Memory is updated at once, and the preferences are committed
	 * asynchronously.
	 */
	@SuppressLint("CommitPrefEdits")
	private void SetSelected( long dateLong, long endDateLong, final long routeID )
	{
		final SharedPreferences.Editor edit = Global.Prefs_2.edit();
		RouteIDList.get( routeID ).SelectedEventDate = dateLong;
		edit.putLong( GetSelectedKey( routeID ), dateLong );
		RouteIDList.get( routeID ).SelectedEndDate = endDateLong;
		edit.putLong( GetSelectedEndKey( routeID ), endDateLong );
		Global.PrefsCommitAsync( edit );
	}

	/**
	 * Removes every route's events from the global list and empties the map under the lock, then
	 * clears the nearest event.
	 */
	void Clear() {
		synchronized ( Transport.this )
		{
	        for ( Route route: RouteIDList.values() )
	        	for ( SuburbanEvent e: route.SheduileList )
        			Global.EventList().RemoveEvent( e );
	        RouteIDList.clear();
		}
		Global.EventList().SetNearest(null);
	}	
	
}
