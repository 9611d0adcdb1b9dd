/*
 * Keeps the transport timetables shown in the event list and widget: each route is an account from
 * the balance content provider or a text file in the transport folder, and its trips become
 * SuburbanEvent or BusEvent objects added to the global event list. Update or QuickUpdate first
 * syncs RouteIDList with those sources, then each Route.Read rebuilds its events from the
 * database, the file or generated test data. SetVisibleInWidgetForAllRoutes later picks which
 * events the widget shows, driven by per-route filters and the selected trip kept in preferences.
 * RouteIDList, each route's SheduileList and the ID counters are shared, and writers lock on the
 * Transport instance.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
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
import java.util.List;
import java.util.TreeSet;

public class Transport implements Serializable {

	public Transport(boolean aIsEmpty) {
	}

	/**
	 * One timetable source, keyed by ID in RouteIDList. It holds the sorted trip events last read
	 * for it, its read and update-status flags, the selected trip's start and end, and a filter
	 * that controls whether the user wants it shown.
	 */
	class Route implements Serializable {
		long ID;
		private long LastUpdateTime;
		long LastUpdateTimeReal;
		RouteType RouteType_2;
		boolean NeedsRead = true;
		SuburbanEvent LastEvent = null;
		SuburbanEvent FirstVisibleEvent = null;
		String Caption = "";
		String FirstPath = "";
		int LocationToShow = 0;
		TreeSet<SuburbanEvent> SheduileList = new TreeSet<SuburbanEvent>( EventList.GetComparator() );
		long SelectedEventDate = 0;
		long SelectedEndDate = 0;
		boolean IsNeededByUser = false;
		private boolean IsDeleted = false;
		boolean IsFromFile = false;
		private int UpdateStatus;
		private String ErrorMessage;

		Route(long aID, String aCaption, long aLastUpdateTime, RouteType aRouteType, int aUpdateStatus, String aErrorMessage) {
			ID = aID;
			// Raises the outer MaxID to the largest route ID seen, so GetNextID hands routes read
			// from files IDs above every provider route created so far.
			if ( MaxID < ID )
				MaxID = ID;
			Caption = aCaption;
			LastUpdateTime = aLastUpdateTime;
			RouteType_2 = aRouteType;
			UpdateStatus = aUpdateStatus;
			ErrorMessage = aErrorMessage;
			// Runs after the field initialisers, so the "Filter = null" initialiser further down
			// does not undo it. The filter constructor may call Read at once when its preference
			// says the route is shown.
			Filter = new TransportRouteFilter();
		}
		/**
		 * The checks run in order and the first match wins. The account being updated counts as
		 * OK, and so does status 3 even with no trips. A route the user wants that has no trips
		 * fails next. Status 1, or status 100 with a "CursorWindow" error, pass. By the final
		 * return only status 2 can still give true.
		 */
		boolean IsStatusOK() {
			if ( Global.Store.WSBalanceByList.GetUpdatingAccountID() == ID )
				return true;
			if ( UpdateStatus == 3 )
				return true;
			if ( SheduileList.size() == 0 && IsNeededByUser )
				return false;
			if ( UpdateStatus == 1 )
				return true;
			if ( ErrorMessage != null && ErrorMessage.contains( "CursorWindow" ) && UpdateStatus == 100 )
				return true;
			return UpdateStatus == 1 ||
				   UpdateStatus == 2 ||
				   UpdateStatus == 3;
		}
		boolean IsStatusUpdating() {
			return BalanceByList.IsAccountStatusUpdating( UpdateStatus );
		}
		void Read( EventList.UpdateAllEventList aUpdateAllEventList ) {
			// Returns early unless the route has an active selection or is both marked for reading
			// and wanted by the user. An unwanted route therefore keeps its old events until a
			// filter or a selection asks for it.
			if ( !Transport.RouteHasSelected( this ) && ( !NeedsRead || !IsNeededByUser ) )
				return;
			final long tick = DateTime.NowLong();

			DateTime.SaveNow();
			NeedsRead = false;
			// The old events leave the global list before the schedule is cleared, so no stale
			// trips of this route stay visible once the new ones arrive.
			synchronized ( Transport.this ) {
				for (Event event : SheduileList)
					Global.EventList().RemoveEvent( event );
				SheduileList.clear();
				LastEvent = null;
			}
			// The test-data preference takes priority over a file route, and a file route over the
			// provider database.
			if ( Prefs.TestContentProviderData() )
				ReadFromTest();
			else if ( IsFromFile )
				ReadFromFile();
			else
				ReadFromDB();

			if ( aUpdateAllEventList == EventList.UpdateAllEventList.Yes )
				Global.EventList().AllEventListAdapterObj.Update();
			// Copying the provider's update time here makes UpdateRouteList's comparison mark the
			// route for reading again only after the provider reports a newer update.
			LastUpdateTime = LastUpdateTimeReal;

			EventLog.Write( "Transport.Route.Read " + Caption
							+ String.format( ", elapsed %d ms, ", DateTime.NowLong() - tick ));
		}

		void ReadFromDB() {
			Cursor cursor = Global.Store.WSBalanceByList.GetCursor( BalanceByList.GetBalancesUri(), GetWhereSQL(), null );
			// The first pass only sets LocationToShow from the first two rows that have a usable
			// path. For example, "A — B" then "A — C" share their start, giving 2 (titles say "to"
			// the destination), while "A — B" then "B — A" give 1 (titles say "from" the
			// departure).
			if ( cursor != null ) {
				while ( cursor.moveToNext() ) {
					BalanceByList.InitColumnIndex( cursor );
					if ( LocationToShow != 0 )
						continue;
					// While FirstPath is still empty, each row tries to supply it, so rows whose
					// names lack exactly one separator are passed over.
					if ( FirstPath.length() == 0 ) {
						FirstPath = Transport.GetFirstPath( cursor );
						continue;
					}
					if ( FirstPath.equals( Transport.GetFirstPath( cursor ) ) )
						LocationToShow = 2;
					else
						LocationToShow = 1;
					break;
				}
				EventList.CloseCursor( cursor );
			}
			// The second pass walks rows in _id order so that LastEvent links each event to the
			// one read before it.
			cursor = Global.Store.WSBalanceByList.GetCursor( BalanceByList.GetBalancesUri(), GetWhereSQL(), "_id" );
			if ( cursor != null ) {
				while ( cursor.moveToNext() ) {
					BalanceByList.InitColumnIndex( cursor );
					// Rows whose name contains "empty" make no event.
					if ( cursor.getString( BalanceByList.mfiBalanceName ).contains( "empty" ) )
						continue;
					final SuburbanEvent event;
					// Events are built on Global.Store.Transport as the outer instance, which is
					// the Transport whose RouteIDList their lookups then read.
					if ( RouteType_2 == Transport.RouteType.Suburban )
						event = Global.Store.Transport.new SuburbanEvent( cursor, LastEvent );
					else
						event = Global.Store.Transport.new BusEvent( cursor, LastEvent );
					// Skips a row whose date string equals the previous kept event's, so
					// consecutive duplicate trips appear once.
					if ( LastEvent != null && LastEvent.EventDateString.equals( event.EventDateString ) )
						continue;
					// An event whose date failed to parse has EventDate 0 and is never put in the
					// schedule, even when the global list accepted it.
					if ( Global.EventList().AddEvent( event ) && event.EventDate != 0 ) {
						synchronized ( Transport.this ) {
							SheduileList.add( event );
						}
						LastEvent = event;
					}
				}
				EventList.CloseCursor( cursor );
			}
		}
		void ReadFromTest() {
			LocationToShow = 0;
			FirstPath = "TestPath";

			final List<String> sheduleList = new ArrayList<String>();
			// Generates one trip per minute of the saved day, each lasting three minutes and
			// tagged "today". With no URL field, SetEventDate treats the times as today's.
			for ( long time = DateTime.SavedTodayLong; time < ( DateTime.SavedTodayLong + DateTime.MillsInDay ); time += DateTime.MillsInMinute )
				sheduleList.add( DateTime.TimeToStringMin( time ) + " - " + DateTime.TimeToStringMin( time + 3 * DateTime.MillsInMinute ) + " - " + " - " + " - " + " - " + "today" );

			// Test event IDs start at ID times the minutes in a day, so the routes' ranges do not
			// overlap.
			long aNextEventID = ID * ( DateTime.MillsInDay / DateTime.MillsInMinute );
			for ( String dataString : sheduleList) {
				final SuburbanEvent event = Global.Store.Transport.new SuburbanEvent( ID, aNextEventID++, dataString, LastEvent );
				if ( Global.EventList().AddEvent( event ) && event.EventDate != 0 ) {
					synchronized ( Transport.this ) {
						SheduileList.add( event );
					}
					LastEvent = event;
				}
			}
		}
		void ReadFromFile() {
			// The file name is the route caption plus ".txt" inside the transport folder. A
			// missing file leaves the route with no trips.
			File f = new File( Global.DirName + "/" + TransportDirName + "/" + Caption + ".txt" );
			if ( !f.exists() )
				return;
			SuburbanEvent previusEvent = null;
			try {
				BufferedReader br = new BufferedReader( new FileReader( f.getAbsolutePath() ) );
				try {
					String line;
					while (( line = br.readLine()) != null )
						AddEventsFromFileLine( line );
				}
				finally {
					br.close();
				}
			} catch (Exception e) {
				DebugApp.AddErrorToLog( null, e );
			}
			// File lines add trips with no previous event, so once every line is read the links
			// are rebuilt in the schedule's sorted order for the "+gap" interval text.
			for ( SuburbanEvent event : SheduileList ) {
				event.PreviousEvent = previusEvent;
				previusEvent = event;
			}
		}
		private void AddEventsFromFileLine( String aLine ) {
			Log.v( "HandyClock", String.format( "AddEventsFromFileLine %s", aLine ) );
			try {
				// Expects "header=times". The header is space separated as bus number, day type,
				// departure and destination, and the times are whitespace separated, e.g. "5 *
				// Home Work=07:10 07:40". A line with no "=" fails on lineList[1] and is only
				// logged.
				final String[] lineList = aLine.split( "=" );
				final String[] headerList = lineList[ 0 ].split( " " );
				final String[] timeList = lineList[ 1 ].split( "\\s|\\t" );
				final String busNum = headerList[ 0 ];
				final String dayType = headerList.length > 1 ? headerList[ 1 ] : "";
				final String departure = headerList.length > 2 ? headerList[ 2 ] : "";
				final String destination = headerList.length > 3 ? headerList[ 3 ] : "";
				// Each line is expanded for both today and tomorrow, so trips after midnight are
				// already present before the next read.
				AddDayFromFileLine( timeList, busNum, dayType, departure, destination, DateTime.SavedTodayLong );
				AddDayFromFileLine( timeList, busNum, dayType, departure, destination, DateTime.SavedTomorrowLong() );
			} catch ( Exception e ) {
				EventLog.Write( "AddEventsFromFileLine: '" + aLine + "' " + e.getLocalizedMessage() );
				DebugApp.AddErrorToLog( null, e );
			}
		}
		void AddDayFromFileLine( String[] timeList, String busNum, String dayType, String aDeparture, String aDestination, long aDay ) {
			Log.v( "HandyClock", String.format( "AddDayFromFileLine %s %s", dayType, busNum));
			// Day type "*" applies every day. Otherwise a lowercase "в" line is used on days that
			// DayOffArray marks as off, and any other type on days it does not.
			boolean isWeekEnd = dayType.toLowerCase().equals( "в" );
			if ( dayType.equals( "*" ) || Global.EventList().DayOffArray.GetDayDayOff( aDay ) == isWeekEnd )
				for ( String time : timeList ) {
					// The "today" or "tomorrow" tag is what makes SetEventDate add a day, since
					// file trips carry no URL date.
					final String day  = (DateTime.SavedTomorrowLong() == aDay) ? "tomorrow" : "today";
					final BusEvent event = new BusEvent( ID, GetNextEventID(), busNum, aDeparture, aDestination, time, day, null );
					if ( Global.EventList().AddEvent( event ) && event.EventDate != 0 )
						synchronized ( Transport.this ) {
							SheduileList.add( event );
						}
				}
		}

		String GetWhereSQL() {
			// ID is a long, so it goes into the SQL text without quoting. Rows with balance_status
			// 2 are left out.
			return "(balance_account_id=" + ID + ") and (balance_status <> 2)";
		}

		class TransportRouteFilter extends EventListFilter.BaseFilter {
			TransportRouteFilter() {
				// The filter's preference key is "Route_" plus the route ID, so each route keeps
				// its own shown and default flags.
				Global.EventListFilter().super( null, Route.this.Caption, "Route_" + String.valueOf( Route.this.ID ), Event.TransportFiterCode );
				SetIsShown( Global.GetPref( GetKeyIsShown(), false ), false );
				IsDefault = Global.GetPref( GetKeyIsDefault(), false );
			}
			@Override
			boolean IsForEvent( Event event ) {
				// A match needs both the base filter's check and the event's RouteID equal to this
				// route's ID.
				boolean result = super.IsForEvent( event );
				if ( result )
					result = ( (SuburbanEvent)event ).RouteID == Route.this.ID;
				return result;
			}

			@Override
			void SetIsShown(boolean aIsShown, boolean aInvalidateCache ) {
				super.SetIsShown( aIsShown, aInvalidateCache );
				// Showing a route marks it as wanted and reads it at once, with a full list
				// refresh. Hiding it does not drop its events.
				if ( aIsShown ) {
					IsNeededByUser = true;
					Read( EventList.UpdateAllEventList.Yes );
				}
			}
			@Override
			void CreateAdditionalView( LinearLayout aFrame ) {
				Global.Store.WSBalanceByList.AddUpdateAccountImageButton( Route.this.ID, aFrame );
			}
		}
		TransportRouteFilter Filter = null;
	}


	private static final String TitleClassName = "TransportTitle";
	private static final String cMin = "мин";
	private static final String cLocationSep = "—";
	HashMap<Long, Route> RouteIDList = new HashMap<Long, Route>();
	private Title Title = null;
	private UpdateFailed UpdateFailed = null;
	enum RouteType{ Suburban, Bus }
	static final String TransportDirName = "transport";

	/**
	 * Formats a time as hours and minutes, adding the comment in brackets with any ", " removed.
	 * With an empty comment the result is just the time.
	 */
	private static String GetTime( long aTime, String aComment ) {
		String result = DateTime.TimeToStringMin( aTime );
		if ( aComment.length() > 0 )
			result += " (" + aComment.replace( ", ", "" ) + ")";
		return result;
	}
	/**
	 * An empty date means the saved today. Otherwise its three "-" separated parts are passed in
	 * order to GetCalendarLong, and fewer than three parts throw.
	 */
	private static long GetDate( String aDate ) {
		if ( aDate.equals("") )
			return DateTime.SavedTodayLong;
		final String[] words = TextUtils.split( aDate, "-" );
		return DateTime.GetCalendarLong( words[ 0 ], words[ 1 ], words[ 2 ] );
	}
	private static Pair<Long,String> GetDateTime( String aTime, String aDate ) throws Exception {
		// A comma in the time throws, and SetEventDate turns that into EventDate 0 and error text.
		final String[] timeList = TextUtils.split( aTime, "," );
		if ( timeList.length > 1 )
			throw new Exception( "dateStr" );

		int h = 0;
		int m = 0;
		String comment = "";
		// Tokens containing ":" give hour and minute, and the last such token wins. Other tokens
		// are joined into the comment. For example "07:10 x" gives 7 h 10 min after the date, with
		// comment "x". A non-number throws NumberFormatException.
		final String[] dateTimeList = TextUtils.split( timeList[ 0 ], "\\s" );
		for ( String dateTimeStr : dateTimeList )
			if ( dateTimeStr.contains( ":" ) ) {
				final String[] time = TextUtils.split( dateTimeStr, ":" );
				h = Integer.parseInt(time[0]);
					m = Integer.parseInt(time[1]);
			} else
				comment += dateTimeStr;

		final long result = GetDate( aDate ) + h * DateTime.MillsInHour + m * DateTime.MillsInMinute ;
		return new Pair<Long,String>( result, comment );
	}
	private static boolean IsVisible( SuburbanEvent aEvent ) {
		// An event is visible only when its date parsed, now falls inside its visible window, the
		// filters allow it, and it is not an express unless the express preference is on.
		return aEvent.EventDate != 0
				&& DateTime.NowBetween( aEvent.VisibleStartDate, aEvent.VisibleEndDate )
				&& Global.EventListFilter().IsVisible( aEvent )
				&& ( aEvent.Express.trim().length() == 0 || Global.GetPref( "suburbanShowExpressInWidget", false ) );
	}
	void Update( boolean aReadRouteLists, boolean aFromProvider, boolean aFromDir ) {
		EventLog.Write( String.format( "Transport.Update(%s, %s, %s)", aReadRouteLists, aFromProvider, aFromDir ) );

		// The title and update-failed rows are replaced on every update, so each list keeps
		// exactly one of each.
		if ( Title != null ) {
			Global.EventList().RemoveEvent( Title );
			Global.EventList().RemoveEvent( UpdateFailed );
		}
		Title = new Title();
		Global.EventList().AddEvent( Title );
		UpdateFailed = new UpdateFailed();
		Global.EventList().AddEvent( UpdateFailed );

		// QuickUpdate passes false here because it has already synced the route list on the
		// calling thread.
		if ( aReadRouteLists ) {
			if ( aFromProvider )
				UpdateRouteList();
			if ( aFromDir )
				UpdateRouteListFromDir();
		}
		ReadRouteSelected();

		final ArrayList<Route> routeList;
		// Routes are read from a copy taken under the lock, so Read, which takes the same lock
		// itself, does not walk the live map.
		synchronized ( this ) {
			routeList = new ArrayList<Route>( RouteIDList.values() );
		}
		// Passing No avoids refreshing the list adapter once per route. The callers refresh it
		// afterwards.
		for ( Route route : routeList )
			route.Read( EventList.UpdateAllEventList.No );
	}

	private static RouteType GetTypeByCursor( Cursor cursor ) {
		if ( IsBusProviderType( cursor ) )
			return RouteType.Bus;
		else
			return RouteType.Suburban;
	}

	private static String GetFirstPath(Cursor cursor ) {
		// Splits the balance name on the dash separator. Only names with exactly two parts give a
		// path, e.g. " A — B " gives "A", and anything else gives "".
		final String[] telegaList = TextUtils.split( cursor.getString( BalanceByList.mfiBalanceName ), cLocationSep );
		if ( telegaList.length == 2 )
			return telegaList[ 0 ].trim();
		else
			return "";
	}

	private static boolean IsBusProviderType( Cursor cursor ) {
		return IsBusProviderType( cursor.getString( cursor.getColumnIndex( "account_provider_type" ) ) );
	}
	/**
	 * A null provider is never a bus. IsSuburbanProviderType below also accepts every bus code.
	 */
	static boolean IsBusProviderType(String aProvider) {
		return aProvider != null && ( aProvider.equals( "100008" ) || aProvider.equals( "100009" ) || aProvider.equals( "trans_ru_yandex_bus" ) );
	}
	static boolean IsSuburbanProviderType( String aProvider ) {
		return aProvider != null && ( IsBusProviderType( aProvider ) ||aProvider.equals( "100007" ) || aProvider.equals( "trans_ru_yandex_rasp" ) );
	}
	/**
	 * Lists the same five provider codes that IsSuburbanProviderType accepts, for the accounts
	 * query.
	 */
	private static String IsProviderTypeSQL() {
		return String.format( "%s IN ( '%s', '%s', '%s', '%s', '%s' )"
							, "account_provider_type", "100007", "100008", "100009", "trans_ru_yandex_rasp", "trans_ru_yandex_bus" );
	}

	static boolean ShowEventType() {
		return Global.GetPref( "eventListWidgetShowSuburban", false );
	}

	/**
	 * Does nothing while the event list is updating. The route list is synced on the calling
	 * thread, and only the reading of route events runs in the background.
	 */
	void QuickUpdate() {
		if ( Global.EventList().IsUpdating )
			return;

		// True when a route was added or its status, caption or error changed, which means the
		// filter list must be rebuilt.
		boolean invalidateFilter = UpdateRouteList();
		if ( invalidateFilter )
			Global.EventListFilter().Create();
		boolean needsRead = false;
		// Reading starts only if some route is both marked for reading and wanted by the user.
		synchronized ( this ) {
			for ( Route route : Transport.this.RouteIDList.values() )
				if ( route.NeedsRead && route.IsNeededByUser ) {
					needsRead = true;
					break;
				}
		}
		if ( needsRead ) {
			// onPreExecute and onPostExecute run on the UI thread around doInBackground, so the
			// status message and the list and widget refreshes happen after the reads are done.
			class UpdateInnerTask extends AsyncTask<Boolean, Void, Void> {
				protected void onPreExecute() {
					Global.WSStatusMessage.SetUpdating(R.string.preferenceScreenTransport);
				}

				@Override
				protected Void doInBackground(final Boolean... params) {
					final long tick = DateTime.NowLong();
					DateTime.SaveNow();
					Update(false, true, false);
					EventLog.Write("Transport.QuickUpdate" + String.format(", elapsed %d ms, ", DateTime.NowLong() - tick) + Global.EventList().GetInfo());
					return null;
				}

				@Override
				protected void onPostExecute(final Void unused) {
					Global.WSStatusMessage.Set("");
					Global.EventList().AllEventListAdapterObj.Update();
					Global.EventListView.SetNeedsUpdate();
					Global.ScrollRemoteFactorySetNeedUpdate();
					Global.EventList().NotifyToDraw("QuickUpdateSuburban.onPostExecute", false, false );
				}
			}
			(new UpdateInnerTask()).execute(false);
		}
		else if ( invalidateFilter ) {
			Global.EventListFilter().Create();
			Global.EventListView.SetNeedsUpdate();
		}
	}

	private boolean UpdateRouteList() {

		// In test mode the fixed test routes replace the provider's, and the database is not read.
		if ( Prefs.TestContentProviderData() )
			return UpdateRouteListTest();

		boolean result = false;
		DateTime.NowLong();
		Cursor cursor = Global.Store.WSBalanceByList.GetCursor( BalanceByList.GetAccountsUri(), IsProviderTypeSQL(), null );
		if ( cursor != null ) {
			// Every provider route is first marked deleted, and each row still returned clears the
			// mark. A null cursor marks nothing, so the map stays as it was.
			for ( Route route : RouteIDList.values() )
				if ( !route.IsFromFile )
					route.IsDeleted = true;
			String log = "";
			while ( cursor.moveToNext() ) {
				final long id = cursor.getLong( cursor.getColumnIndex( "_id" ) );
				final String caption = cursor.getString( cursor.getColumnIndex( "account_name" ) );
				final String errMsg = cursor.getString( cursor.getColumnIndex( "account_error_message" ) );
				final int status = cursor.getInt( cursor.getColumnIndex( "account_status" ) );
				final long updateTimeReal = DateTime.UTCToLong( cursor.getLong( cursor.getColumnIndex( "account_update_time" ) ) );

				// A non-bus route last updated more than a day before today is skipped, so it
				// stays marked and is removed below. For example, an update yesterday is kept,
				// since yesterday plus one day is not before today, but an update two days ago is
				// dropped.
				if ( !IsBusProviderType(cursor) && DateTime.GetDate( updateTimeReal ) + DateTime.MillsInDay < DateTime.SavedTodayLong )
					continue;

				// A new route starts with LastUpdateTime 0, so the comparison below always marks
				// it for reading.
				if ( !RouteIDList.containsKey( id ) )
					synchronized (this) {
						RouteIDList.put( id, new Route( id, caption, 0, GetTypeByCursor( cursor ), status, errMsg ) );
						result = true;
					}
				RouteIDList.get( id ).IsDeleted = false;
				RouteIDList.get( id ).LastUpdateTimeReal = updateTimeReal;
				// A newer provider update or a renamed route means the events must be read again.
				if ( RouteIDList.get( id ).LastUpdateTime < RouteIDList.get( id ).LastUpdateTimeReal || !RouteIDList.get( id ).Caption.equals( caption ) )
					RouteIDList.get( id ).NeedsRead = true;
				// A change in status, caption or error makes the result true, which rebuilds the
				// filters and the update-failed text. Removing a route alone does not.
				if (    RouteIDList.get( id ).UpdateStatus != status
				     || !RouteIDList.get( id ).Caption.equals( caption )
				     || !TextUtils.equals( RouteIDList.get( id ).ErrorMessage, errMsg ) ) {
					RouteIDList.get( id ).UpdateStatus = status;
					RouteIDList.get( id ).ErrorMessage = errMsg;
					RouteIDList.get( id ).Caption = caption;
					result = true;
				}
				log += String.valueOf( status ) + ",";
			}
			EventList.CloseCursor( cursor );
		}

		// Routes still marked deleted have their events taken out of the global list before they
		// leave the map.
		ArrayList<Long> obsoleteRouteIDList = new ArrayList<Long>();
		synchronized ( this ) {
			for ( Route route : RouteIDList.values() )
				if (route.IsDeleted) {
					obsoleteRouteIDList.add( route.ID );
					for ( SuburbanEvent event : route.SheduileList )
						Global.EventList().RemoveEvent( event );
				}
			for ( long id : obsoleteRouteIDList )
				RouteIDList.remove( id );
		}

		return result;
	}
	/**
	 * Returns false, so QuickUpdate does not rebuild the filter list in test mode.
	 */
	private boolean UpdateRouteListTest() {
		Clear();
		AddRouteTest( 1, "Route1");
		AddRouteTest( 2, "Route2");
		EventLog.Write( "Transport.UpdateRouteListTest" );

		return false;
	}
	/**
	 * Test routes report status 1 and a last update at noon of the saved day.
	 */
	private void AddRouteTest( long id, String caption ) {
		final Route route = new Route( id, caption, DateTime.SavedTodayLong + 12 * DateTime.MillsInHour, RouteType.Suburban, 1, "" );
		synchronized ( this) {
			RouteIDList.put(route.ID, route );
		}
		// These flags are set after construction, so they override anything the filter
		// constructor's Read did. The route then waits for a filter or a selection to want it.
		route.IsDeleted = false;
		route.IsFromFile = false;
		route.IsNeededByUser = false;
		route.LastEvent = null;
		route.LastUpdateTimeReal = route.LastUpdateTime;
		route.NeedsRead = true;
	}

	/**
	 * Adds one bus route for each ".txt" file in the transport folder, matched case-insensitively,
	 * unless a route with that caption already exists, including a provider route.
	 */
	private void UpdateRouteListFromDir() {
		final File dir = new File( Global.DirName + "/" +TransportDirName + "/");
		if ( !dir.exists() )
			return;
		FilenameFilter filter = new FilenameFilter() {
            public boolean accept( File dir, String name) {
                return (name.toLowerCase().endsWith( ".txt"  ));
            }
        };
        final String[] fileList = dir.list( filter );
		if ( fileList == null )
			return;

		for ( String fileNameAndPath : fileList ) {
			// dir.list returns bare names. The caption is the text before the first dot, so
			// "a.b.txt" gives "a".
			String[] fileNameArray = (new File( fileNameAndPath )).getName().split( "\\." );
			final String fileName = fileNameArray[ 0 ];

			// A new file route starts with LastUpdateTime set to tomorrow. It is flagged
			// IsFromFile so Read uses the file and UpdateRouteList never marks it deleted.
			if ( GetRouteByCaption( fileName ) == null ) {
				long newID = GetNextID();
				synchronized ( this ) {
					RouteIDList.put( newID, new Route( newID, fileName, DateTime.SavedTomorrowLong(), RouteType.Bus, 1, "" ) );
				}
				RouteIDList.get( newID ).NeedsRead = true;
				RouteIDList.get( newID ).IsFromFile = true;
			}
		}
	}

	private Route GetRouteByCaption( String caption ) {
		synchronized ( this ) {
			for ( Route route : RouteIDList.values() )
				if ( route.Caption.equals( caption ) )
					return route;
		}
		return null;
	}

	private long MaxID;
	/**
	 * MaxID is also raised by every Route constructor, so the ID returned is one above the largest
	 * route ID seen.
	 */
	private long GetNextID() {
		MaxID ++;
		return MaxID;
	}
	private long MaxEventID;
	/**
	 * Used for file trips. MaxEventID is raised by each SuburbanEvent constructor, so new IDs
	 * follow all event IDs seen.
	 */
	private long GetNextEventID() {
		MaxEventID ++;
		return MaxEventID;
	}

	/**
	 * A selection is active while its stored end time is after the saved now. Since 0 means none,
	 * a null route or cleared selection gives false.
	 */
	private static boolean RouteHasSelected(Route aRoute) {
		if (aRoute == null)
        	return false;
		return aRoute.SelectedEndDate > DateTime.SavedNowLong;
	}
	/**
	 * Recomputes each transport event's widget visibility and colour. This runs only when the
	 * preference that shows transport in the event list widget is on.
	 */
	void SetVisibleInWidgetForAllRoutes() {
		boolean invalidateEventList = false;
		if ( ShowEventType() ) {
			// Counts shown route filters and stops at the second, so count is 0, 1 or 2. When two
			// are shown, the second one met in map order gets the second colour.
			int count = 0;
			long filterRouteID = -1;
			synchronized ( this ) {
				for (Route route : RouteIDList.values())
					if (route.Filter.IsShown) {
						count++;
						if (count > 1) {
							filterRouteID = route.ID;
							break;
						}
					}
			}
			final int visibleEventCount = Global.GetPrefIntDefID( "suburbanVisibleCount", R.string.constSuburbanVisibleCount );
			final ColorTB colorTB = new ColorTB( "suburbanEventDefaultColor", R.string.constDefaultSuburbanColor, R.string.constDefaultSuburbanColorBackground );
			final ColorTB colorTBSecondFromTwoFliltersSet = new ColorTB( "suburbanEventSecondColor", R.string.constDefaultSuburbanSecondColor, R.string.constDefaultSuburbanSecondColorBackground );

			synchronized ( this ) {
				for (Route route : RouteIDList.values()) {
					int routeLimiter = 0;
					// Iterates a clone of the sorted schedule while changing each event's
					// visibility flags.
					for (SuburbanEvent event : (TreeSet<SuburbanEvent>) route.SheduileList.clone()) {
						boolean visible = event.SuburbanVisible;
						event.SuburbanVisible = false;
						// The selected trip is always shown and made the nearest event.
						if (event.IsSelected( route )) {
							event.SuburbanVisible = true;
							Global.EventList().SetNearest( event );
						} else if (!RouteHasSelected( route ) && count > 0 && IsVisible( event )) {
							// Only future departures count toward the limit. Events already
							// departed but still in their visible window keep the count at 0 and
							// stay visible. With a limit of 3, the next three departures show and
							// the fourth onward are hidden.
							if ( event.EventDate > DateTime.SavedNowLong )
								routeLimiter ++;
							event.SuburbanVisible = routeLimiter <= visibleEventCount;
							// While the count is 1, which starts at the first future departure,
							// the event becomes the route's FirstVisibleEvent. GetInterval shows
							// time from now for it instead of the gap from the previous trip.
							if (routeLimiter == 1) {
								route.FirstVisibleEvent = event;
								Global.EventList().SetNearest( event );
							}
						}
						// Express trips keep their own colour from SetColor. For other trips the
						// cache is invalidated only when the colour really changed.
						if (event.Express.length() == 0) {
							ColorTB oldColorTB = event.mColorTB.clone();
							if ( route.ID == filterRouteID )
								event.mColorTB = colorTBSecondFromTwoFliltersSet;
							else
								event.mColorTB = colorTB;
							if ( !oldColorTB.equals( event.mColorTB ))
								event.InvalidateCache();
						}
						// Any change in visibility makes the widget's scrolling list rebuild once
						// at the end.
						if ( !invalidateEventList && event.SuburbanVisible != visible)
							invalidateEventList = true;
					}
				}
			}
		}
		if ( invalidateEventList )
			Global.ScrollRemoteFactorySetNeedUpdate();
	}

	/**
	 * Preference keys are per route ID, so each route keeps one selected trip across restarts.
	 */
	private static String GetSelectedKey( long aRouteID ) {
		return "TransportRouteSelected_" + aRouteID;
	}
	private static String GetSelectedEndKey( long aRouteID ) {
		return "TransportRouteSelectedEnd_" + aRouteID;
	}

	/**
	 * A missing preference gives 0, meaning no selection.
	 */
	private void ReadRouteSelected() {
		synchronized ( this ) {
			for (Route route : RouteIDList.values()) {
				route.SelectedEventDate = Global.Prefs_2.getLong(GetSelectedKey( route.ID ), 0);
				route.SelectedEndDate = Global.Prefs_2.getLong(GetSelectedEndKey( route.ID ), 0);
			}
		}
	}

	/**
	 * Counts shown, non-default filters with code 2 and stops once the count passes 2. Callers
	 * only test for more than 0 or more than 1.
	 */
	private static int GetSuburbanEventInFilterCount() {
		int result = 0;
		List<EventListFilter.BaseFilter> list = (List<EventListFilter.BaseFilter>)Global.EventListFilter().List.clone();
		for ( EventListFilter.BaseFilter filter : list ) {
			if (filter.EventFilterCode == 2L && filter.IsShown && !filter.IsDefault)
				result++;
			if (result > 2)
				break;
		}
		return result;
	}

	/**
	 * Updates the in-memory route and stores both times for ReadRouteSelected. Passing 0, 0 clears
	 * the selection.
	 */
	private void SetSelected( long aEventStartDate, long aEventEndDate, long aRouteID ) {
		final SharedPreferences.Editor editor = Global.Prefs_2.edit();
		RouteIDList.get( aRouteID ).SelectedEventDate = aEventStartDate;
		editor.putLong( GetSelectedKey( aRouteID ), aEventStartDate );
		RouteIDList.get( aRouteID ).SelectedEndDate = aEventEndDate;
		editor.putLong( GetSelectedEndKey( aRouteID ), aEventEndDate );
		Global.PrefsCommitAsync( editor );
	}
	/**
	 * Removes every route's events from the global list before dropping the routes, then clears
	 * the nearest-event mark.
	 */
	void Clear() {
		synchronized ( this ) {
			for ( Route route : RouteIDList.values() )
				for (SuburbanEvent event : route.SheduileList)
					Global.EventList().RemoveEvent( event );
			RouteIDList.clear();
		}
		Global.EventList().SetNearest( null );
	}

	/**
	 * One trip of a route. Its date string holds " - " separated fields: start time, end time,
	 * duration with express text, stations, then "departure — destination" and a URL. SetEventDate
	 * parses these, and SetVisibleInWidgetForAllRoutes sets whether the widget shows it.
	 */
	public class SuburbanEvent extends Event {
		static final String ClassName = "SuburbanEvent";
		String Departure;
		String Destination;
		long RouteID;
		String Duration = "";
		String Stations = "";
		String StartComment = "";
		String EndComment = "";
		String Url = "";
		private String ErrorText = "";
		private transient SuburbanEvent PreviousEvent = null;

		@Override
		public String GetCaptionForID() {
			return ClassName  + ID;
		}

		/**
		 * When LocationToShow is 1 the title names the departure, and otherwise the destination,
		 * so the route's varying end is shown.
		 */
		String GetTitle() {
			if ( RouteIDList.get( RouteID ) != null && RouteIDList.get( RouteID ).LocationToShow == 1 )
				return Global.Context.getString( R.string.from ) + " " + Departure;
			else
				return Global.Context.getString( R.string.to ) + " " + Destination;
		}
		SuburbanEvent() {
			super( null, ClassName, -1, false, "", new ColorTB(), true, SubUrbanEventSortOrder, TransportFiterCode );
		}
		/**
		 * Departure and destination come from the sixth field only when there are more than six
		 * fields, so strings without a URL leave them as they are.
		 */
		SuburbanEvent(long aRouteID, long aEventID, String aEventDateString, SuburbanEvent aPreviousEvent ) {
			super( null, ClassName, aEventID, false, aEventDateString,
					new ColorTB( "suburbanEventDefaultColor", R.string.constDefaultSuburbanColor, R.string.constDefaultSuburbanColorBackground ), true, SubUrbanEventSortOrder, TransportFiterCode );
			if ( MaxEventID < aEventID )
				MaxEventID = aEventID;
			RouteID = aRouteID;
			final String[] dateStrings = TextUtils.split( aEventDateString, " - " );
			if ( dateStrings.length > 6 ) {
				final String[] depDes = TextUtils.split( dateStrings[ 5 ], cLocationSep );
				if ( depDes.length == 2 ) {
					Departure = depDes[0].trim();
					Destination = depDes[1].trim();
				}
			}
			PreviousEvent = aPreviousEvent;

		}
		/**
		 * The cursor row must already have its column indexes set by
		 * BalanceByList.InitColumnIndex, as ReadFromDB does. The event's ID is the balance row ID,
		 * and its route is the balance's account ID.
		 */
		SuburbanEvent(Cursor cursor, SuburbanEvent aPreviousEvent ) {
			super( cursor, ClassName, cursor.getLong( BalanceByList.mfiBalance_ID ), false, cursor.getString( BalanceByList.mfiBalanceValueString ), new ColorTB( "suburbanEventDefaultColor", R.string.constDefaultSuburbanColor, R.string.constDefaultSuburbanColorBackground ), true, SubUrbanEventSortOrder, TransportFiterCode );
			if ( MaxEventID < ID )
				MaxEventID = ID;
			RouteID = cursor.getLong( BalanceByList.mfiBalanceAccountID );
			final String[] npDepDes = TextUtils.split( cursor.getString( BalanceByList.mfiBalanceName ), cLocationSep );
			if ( npDepDes.length == 2 ) {
				Departure = npDepDes[ 0 ].trim();
				Destination = npDepDes[ 1 ].trim();
			}
			PreviousEvent = aPreviousEvent;
		}

		@Override
		void SetRemoteViewText( String aText, RemoteViews aRemoteViews, int aViewID, float aFontSize, boolean aFillBackground ) {
			// Transport text never sets the background colour.
			super.SetRemoteViewText( aText, aRemoteViews, aViewID, aFontSize, false );
		}

		private String Express = "";

		@Override
		protected String GetEventCaptionVirtual(boolean aInWidget, boolean aContextMenu, boolean aShowTimeLeft) {
			// Parse errors replace the whole caption. The route's first letter is added as a
			// prefix when more than one transport filter is shown, so trips from different routes
			// can be told apart.
			final String selectedStar = IsSelected() ? "(*)" : "";
			final String expressStr = ( this.Express.trim().length() > 0 ) ? "[" + this.Express + "] " : "";
			final String prefix = GetSuburbanEventInFilterCount() > 1 && !GetRouteCaption().equals( "" )
									? GetRouteCaption().substring( 0, 1 ) : "";
			final String interval = GetInterval(aInWidget, aContextMenu);
			if (ErrorText != null && ErrorText.length() > 0)
				return ErrorText;

			// Widget form: selection mark, prefix, interval, times, express tag, title, duration
			// and route caption. The end time is added only when it differs from the start and was
			// parsed.
			if ( aInWidget ) {
				String time = Transport.GetTime( EventDate, StartComment );
				if ( EventDate != EndDate && EndDate != 0 )
					time += " - " + Transport.GetTime( EndDate, EndComment );
				// A selected trip that has already departed shows only its arrival after "..".
				if ( IsSelected() && DateTime.NowLong() > EventDate )
					time = ".. " + Transport.GetTime( EndDate, EndComment );
				final String prolong = ( Duration.length() > 0 ) ? "[" + Duration + "]" : "";
				return String.format( "%s%s%s %s %s%s %s (%s)", selectedStar, prefix, interval, time, expressStr, GetTitle(), prolong, GetRouteCaption() );
			} else if ( EventDate != EndDate )
				return String.format( "%s%s %s - %s %s%s", selectedStar, prefix, Transport.GetTime( EventDate, StartComment ), Transport.GetTime( EndDate, EndComment ), expressStr, GetTitle());
			else
				return String.format( "%s%s %s %s%s", selectedStar, prefix, Transport.GetTime( EventDate, StartComment ), expressStr, GetTitle() );
		}
		String GetRouteCaption() {
			return RouteIDList.get( RouteID ) != null ? RouteIDList.get( RouteID ).Caption : "";
		}
		private String GetInterval(boolean aInWidget, boolean aContextMenu) {
			// In the widget, a selected trip under way shows the time left until arrival.
			if ( aInWidget && IsSelected() && DateTime.NowBetween( EventDate, EndDate ) )
				return String.format("(..%s)", DateTime.IntervalToStringShortCaption( EndDate - DateTime.SavedNowLong ) );
			// Only future trips of today on a known route get an interval. Past trips and trips on
			// other days get "".
			if ( EventDate > DateTime.SavedNowLong && DateTime.GetDate( EventDate ) == DateTime.SavedTodayLong && RouteIDList.containsKey( RouteID ) ) {
				// Time from now is used for the route's first visible trip, a trip with no
				// previous one, views outside the widget and context menu, or when the "interval
				// from previous" preference is off. Otherwise the gap from the previous trip is
				// shown.
				if ( this == RouteIDList.get(RouteID).FirstVisibleEvent || PreviousEvent == null || !(aInWidget || aContextMenu) || !Global.GetPref("suburbanIntervalFromPerious", false) )
					return String.format("(%s)", DateTime.IntervalFromNowToString(EventDate, true, false));
				else
					return GetIntervalFromPreviousText();
			}
			return "";
		}

		/**
		 * For example, a previous trip at 07:10 and this one at 07:40 give "(+" plus the short
		 * form of 30 minutes plus ")".
		 */
		String GetIntervalFromPreviousText() {
			if ( PreviousEvent != null )
				return String.format("(+%s)", DateTime.IntervalToStringShortCaption( EventDate - PreviousEvent.EventDate ));
			else
				return "";
		}

		public String toString() {
			return String.format( "SuburbanEvent( ID = %d, Title='%s', EventDate = %s, EndDate = %s, DaysTo = %d, Duration='%s', Stations='%s' )"
								, ID, GetTitle(), DateTime.ToString(EventDate), DateTime.ToString(EndDate), GetDaysTo(), Duration, Stations );
		}

		@Override
		public String GetDebug() {
			String result = super.GetDebug();
			result += String.format( "Departure=%s, \n", Departure );
			result += String.format( "Destination=%s, \n", Destination );
			result += String.format( "Title=%s, \n", GetTitle() );
			result += String.format( "Duration=%s, \n", Duration );
			result += String.format( "Stations=%s, \n", Stations );
			result += String.format( "ErrorText=%s, \n", ErrorText );
			result += String.format( "EndDate=%s, \n", DateTime.ToString( EndDate ) );
			result += String.format( "SavedNowLong=%s, \n", DateTime.ToString( DateTime.SavedNowLong ) );
			result += String.format( "SuburbanVisible=%s, \n", SuburbanVisible );
			result += String.format( "Express='%s', \n", Express );
			result += String.format( "IsVisible()=%s, \n", Transport.IsVisible( this ) );
			result += String.format( "GetDaysBefore()=%d \n", GetDaysBefore() );
			if ( RouteIDList.containsKey( RouteID ) && RouteIDList.get( RouteID ).FirstVisibleEvent != null)
				result += String.format( "route.FirstVisibleEvent = %d \n", RouteIDList.get( RouteID ).FirstVisibleEvent.EventDate);
			return result;
		}

		@Override
		public int GetDaysBefore() {
			return 2;
		}
		@Override
		public void SetVisibleEndDate() {
			// A selected trip stays visible until it arrives. Otherwise it stays visible for the
			// preferred number of minutes after departure, e.g. 07:10 with 5 gives 07:15.
			if ( IsSelected() )
				VisibleEndDate = EndDate;
			else {
				final int minBeforeEventNeedShowInWidget = Global.GetPrefIntDefID( "suburbanPreviousEventShowInWidgetPeriodMin", R.string.constSuburbanPreviousEventShowInWidgetPeriodMin );
				VisibleEndDate = EventDate + minBeforeEventNeedShowInWidget * DateTime.MillsInMinute;
			}
		}
		@Override
		public void SetEventDate() {
			EventDate = 0;
			EndDate = 0;
			try {
				// Both dates start at 0, so any failure below leaves the event unparsed and
				// callers skip it.
				final String[] dateStrings = TextUtils.split(EventDateString, " - ");
				if (dateStrings.length > 6) {
					this.Url = dateStrings[6];
				}
				// the date of the trip is taken from the "departure" parameter of the URL
				// The "&amp;" entities are unescaped so the query parameters separate; this constructor
				// keeps parameters it has no sanitizer for, as "departure".
				UrlQuerySanitizer sanitiser = new UrlQuerySanitizer( Url.replace( "&amp;", "&" ).toString() );
				String dateStr = "";
				List<UrlQuerySanitizer.ParameterValuePair> paramList = sanitiser.getParameterList();
				// The first "departure" parameter gives the trip's date. Without one the times are
				// taken as today's.
				for( final UrlQuerySanitizer.ParameterValuePair param : paramList ) {
					if ( param.mParameter.equals( "departure" ) ) {
						dateStr = param.mValue;
						break;
					}
				}

				final Pair<Long,String> startDatePair = Transport.GetDateTime( dateStrings[0], dateStr );
				EventDate = startDatePair.first;
				StartComment = startDatePair.second;
				final Pair<Long,String> endDatePair = Transport.GetDateTime( dateStrings[1], dateStr );
				EndDate = endDatePair.first;
				EndComment = endDatePair.second;
				// An arrival earlier than the departure is moved to the next day, e.g. 23:50 to
				// 00:20 arrives at 00:20 the next day.
				if ( EndDate < EventDate )
					EndDate += DateTime.MillsInDay;
				// Only trips without a URL date use the "tomorrow" tag, and both times move
				// forward one day.
				if ( dateStr.equals( "" ) && EventDateString.contains( "tomorrow" ) ) {
					EventDate += DateTime.MillsInDay;
					EndDate += DateTime.MillsInDay;
				}

				// When the third field splits on cMin into more than one part, the first part plus
				// cMin is the duration and the trimmed rest is the express text.
				final String[] periodStation = TextUtils.split(dateStrings[2], cMin);
				if ( periodStation.length > 1 ) {
					Duration = periodStation[0] + cMin;
					Express = periodStation[1].trim();
				}
				Stations = dateStrings[3];
			} catch ( Exception e) {
				// Missing fields or bad numbers end here. The error text then becomes the caption.
				EventDate = 0;
				ErrorText = e + " (" + EventDateString + "): " + e.getMessage() + "\n" + GetStackTrace(e);
			}
		}
		/**
		 * Lists each stack frame's line number and method name, one frame per line, for the error
		 * caption.
		 */
		String GetStackTrace( Exception e ) {
			String result = "";
			StackTraceElement[] list = e.getStackTrace();
			for ( StackTraceElement item : list )
				result += item.getLineNumber() + ": " + item.getMethodName() + "\n";
			return result;
        }

		/**
		 * Express trips take the express colour preference, and all others the base colour.
		 */
		@Override
		void SetColor() {
			if ( Express.length() > 0 )
				mColorTB = new ColorTB( "suburbanEventExpressColor", R.string.constDefaultSuburbanExpressColor, R.string.constDefaultSuburbanColorBackground );
			else
				super.SetColor();
		}

		@Override
		public void SetupTextView( TextView aTextView ) {
			super.SetupTextView( aTextView );
			aTextView.setSingleLine();
			// When another trip of this route is selected, this one is drawn in a fixed grey.
			if ( RouteHasSelected() && !IsSelected() )
				aTextView.setTextColor( 0xff888888 );
		}

		@Override
		void SetupCreatedEventView(LinearLayout aLayout, ColorTB aColor ) {
			if ( RouteHasSelected() && !IsSelected() )
				aColor.Text = 0xff888888;

			super.SetupCreatedEventView(aLayout, aColor );

			AddSmallText( aLayout, null, Gravity.RIGHT, aColor, GetDescriptionString() );

		}
		/**
		 * A trip is selected when its route exists, the stored start equals its parsed start, and
		 * it has not yet arrived by the current clock rather than the saved now.
		 */
		boolean IsSelected() {
			return IsSelected( RouteIDList.get( RouteID ) );
		}
		private boolean IsSelected( Route aRoute ) {
			return EventDate != 0 && aRoute != null && aRoute.SelectedEventDate == EventDate && EndDate > DateTime.NowLong();
		}
		String GetDescriptionString() {
			return GetInterval(false, false) + " " + Duration + ", " + Stations + " (" + GetRouteCaption() + ")";
		}
		@Override
		protected void AddImageViewToListView(LinearLayout aLLEvent, Activity aActivity) {
			// The icon is shown only when the route has no selection or this is the selected trip.
			// Bus trips get the bus icon and other trips the train icon.
			if ( !RouteHasSelected() || IsSelected() ) {
				final ImageView iv = new ImageView(aLLEvent.getContext());
				final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.gravity = Gravity.TOP;
				aLLEvent.addView(iv, layoutParams );
				if (this instanceof BusEvent)
					iv.setImageResource(R.drawable.small_bus_1);
				else
					iv.setImageResource(R.drawable.small_train_green);
			}
		}

		boolean RouteHasSelected() {
			return Transport.RouteHasSelected( RouteIDList.get( RouteID ) );
		}

		/**
		 * The context menu lists duration and stations, departure to destination, the route
		 * caption, the URL on two lines when present, and the select checkbox.
		 */
		@Override
		public void AddViewToContextMenu( LinearLayout aLayout, ContextMenu aContextMenuActivity ) {
			final LinearLayout lineDepDes = new LinearLayout( Global.Context );
			lineDepDes.setOrientation(LinearLayout.HORIZONTAL);
			lineDepDes.setGravity(Gravity.CENTER);
			aLayout.addView(lineDepDes);
			AddSmallText( aLayout, null, Gravity.CENTER, null, Duration + ", " + Stations );
			AddSmallText( aLayout, null, Gravity.CENTER, null, Departure + " -> " + Destination );
			AddSmallText( aLayout, null, Gravity.CENTER, null, GetRouteCaption() );
			if ( !Url.equals( "" ) )
				AddSmallText( aLayout, null, Gravity.CENTER, null, Url ).setLines( 2 );
			CreateCBSelected( aLayout, aContextMenuActivity );
		}

		/**
		 * The checkbox shows whether this trip is the route's selection, and toggling it selects
		 * or clears that trip.
		 */
		void CreateCBSelected( LinearLayout aLayout, final ContextMenu aContextMenuActivity ) {
			final CheckBox cb = AddCheckBox( aLayout, null, R.string.select );
			cb.setChecked( IsSelected() );
			cb.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The event leaves the global list while its selection changes and goes back
					// after.
					Global.EventList().RemoveEvent( SuburbanEvent.this );
					// Selecting hides the route's filter so only the selected trip is followed.
					// Clearing shows it again, which through the filter's SetIsShown also rereads
					// the route.
					if ( isChecked ) {
						SetSelected( EventDate, EndDate, RouteID );
						RouteIDList.get( RouteID ).Filter.SetIsShown(false, true);
					}
					else {
						SetSelected( 0, 0, RouteID );
						RouteIDList.get( RouteID ).Filter.SetIsShown(true, true);
					}
					Global.EventList().AddEvent( SuburbanEvent.this ) ;
					Global.EventListView.SetNeedsUpdate();
					Global.ScrollRemoteFactorySetNeedUpdate();
					// Every trip of the route is redrawn, because greying and the selection mark
					// depend on the selected trip.
					synchronized ( Transport.this ) {
						for ( Event event: RouteIDList.get( RouteID ).SheduileList )
							event.InvalidateCache();
					}
					Global.EventList().NotifyToDraw( "Transport event Selected", false, false );
					aContextMenuActivity.finish();
				}
			} );
		}

		/**
		 * Set only by SetVisibleInWidgetForAllRoutes. It stays false until that runs.
		 */
		private boolean SuburbanVisible = false;

		@Override
		public boolean IsVisibleInWidget() {
			return SuburbanVisible;
		}
	}

	/**
	 * A bus trip whose start and end times are the same and which carries a bus number. Its text
	 * drops comments and stations.
	 */
	public class BusEvent extends SuburbanEvent {
		String BusNum = "";
		/**
		 * Builds "time - time -  -  -  - day" so SetEventDate reads start and end from the same
		 * time and applies the day tag. Departure and destination are set after the base
		 * constructor.
		 */
		BusEvent(long aRouteID, long aEventID, String aBusNum, String aDeparture, String aDestination, String aTime, String aDay, SuburbanEvent aPreviousEvent ) {
			super( aRouteID, aEventID, aTime + " - " + aTime + " - " + " - " + " - " + " - " + aDay, aPreviousEvent );
			BusNum = aBusNum;
			Departure = aDeparture;
			Destination = aDestination;
		}
		BusEvent(Cursor cursor, SuburbanEvent aPreviousEvent ) {
			super( cursor, aPreviousEvent );
			// The bus number is the first space-separated word of the balance name, and the
			// departure loses everything up to its first space. For example "5 Home — Work" gives
			// bus "5" and departure "Home". A departure with no space is kept whole.
			final String[] firstFields = TextUtils.split( cursor.getString( BalanceByList.mfiBalanceName ), " " );
			BusNum = firstFields[0];
			if ( Departure != null )
				Departure = Departure.substring( Departure.indexOf( " " ) + 1 );
		}

		/**
		 * For example "# 5" followed by the localised "to" and "Work" for LocationToShow other
		 * than 1.
		 */
		@Override
		protected String GetTitle() {
			if ( RouteIDList.containsKey( RouteID ) && RouteIDList.get( RouteID ).LocationToShow == 1 )
				return "# " + BusNum + " " + Global.Context.getString( R.string.from ) + " " + Departure;
			else
				return "# " + BusNum + " " + Global.Context.getString( R.string.to ) + " " + Destination;
		}
		@Override
		public void SetRemoteViewText( String aText, RemoteViews aRemoteViews, int aViewID, float aFontSize, boolean aFillBackground ) {
			super.SetRemoteViewText( aText, aRemoteViews, aViewID, aFontSize, aFillBackground );
		}

		@Override
		protected String GetEventCaptionVirtual(boolean aInWidget,boolean aContextMenu, boolean aShowTimeLeft) {
			return super.GetEventCaptionVirtual( aInWidget, aContextMenu, aShowTimeLeft );
		}

		public String toString() {
			return String.format( "BusEvent( ID = %d, Title='%s', EventDate = %s, EndDate = %s, DaysTo = %d, Duration='%s' )"
								, ID, GetTitle(), DateTime.ToString(EventDate), DateTime.ToString(EndDate), GetDaysTo(), Duration );
		}
		@Override
		public String GetDebug() {
			String result = super.GetDebug();
			result += String.format( "BusNum=%s, \n", BusNum );
			return result;
		}

		@Override
		public int GetDaysBefore() {
			return 0;
		}
		@Override
		public void SetVisibleEndDate() {
			super.SetVisibleEndDate();
		}

		/**
		 * Bus trips show no time comments or stations, even when the date string had them.
		 */
		@Override
		public void SetEventDate() {
			super.SetEventDate();
			StartComment = "";
			EndComment = "";
			Stations = "";
		}

		@Override
		public void SetupCreatedEventView(LinearLayout aLayout, ColorTB aColor ) {
			super.SetupCreatedEventView( aLayout, aColor );
		}

		/**
		 * Shows the gap from the previous bus instead of time from now, then the duration and the
		 * route caption.
		 */
		@Override
		protected String GetDescriptionString() {
			return GetIntervalFromPreviousText() + ", " + Duration + " (" + GetRouteCaption() + ")";
		}

		public void AddViewToContextMenu( LinearLayout aLayout, ContextMenu aContextMenuActivity ) {
			final LinearLayout lineDepDes = new LinearLayout( Global.Context );
			lineDepDes.setOrientation(LinearLayout.HORIZONTAL);
			lineDepDes.setGravity(Gravity.CENTER);
			aLayout.addView(lineDepDes);
			AddSmallText( aLayout, null, Gravity.LEFT, null, Duration );
			AddSmallText( aLayout, null, Gravity.LEFT, null, Departure + " -> " + Destination );
			AddSmallText( aLayout, null, Gravity.LEFT, null, GetRouteCaption() );
			CreateCBSelected( aLayout, aContextMenuActivity );
		}
	}

	/**
	 * Header row for transport events. Its caption is the comma-joined captions of the shown,
	 * non-default route filters, and the widget shows it only while some transport filter is
	 * shown.
	 */
	public class Title extends Event {
		/**
		 * Gets its ID from CalendarEvent.GetNextMaxID and uses the title sort order, which sets
		 * where the header sits among the events.
		 */
		Title() {
			super( null, TitleClassName, CalendarEvent.GetNextMaxID(), false, "",
					new ColorTB( "suburbanEventDefaultColor", R.string.constDefaultSuburbanColor, R.string.constDefaultSuburbanColorBackground ), true, SubUrbanTitleEventSortOrder, EventFiterCode );
		}

		@Override
		public String GetCaptionForID() {
			return ClassName;
		}

		@Override
		public void SetRemoteViewText( String aText, RemoteViews aRemoteViews, int aViewID, float aFontSize, boolean aFillBackground ) {
			super.SetRemoteViewText( aText, aRemoteViews, aViewID, Global.GetSmallFontSize( null ), aFillBackground );
		}

		/**
		 * Reads the live filter list, so the caption always matches the current set of shown route
		 * filters.
		 */
		@Override
		protected String GetEventCaptionVirtual(boolean aInWidget, boolean aContextMenu, boolean aShowTimeLeft) {
			String result = "";
			for ( EventListFilter.BaseFilter filter : Global.EventListFilter().List )
				if ( filter instanceof Route.TransportRouteFilter && filter.IsShown && !filter.IsDefault ) {
					if ( result.length() > 0 )
						result += ", ";
					result += filter.Caption;
				}
			return result;
		}

		@Override
		public void SetEventDate() {
			EventDate = 0;
		}

		@Override
		public void SetupCreatedEventView(LinearLayout aLayout, ColorTB aColors ) {
			super.SetupCreatedEventView(aLayout, aColors );
		}

		/**
		 * Shown while at least one shown, non-default code-2 filter exists.
		 */
		@Override
		public boolean IsVisibleInWidget() {
			return GetSuburbanEventInFilterCount() > 0;
		}

		@Override
		public int GetDaysBefore() {
			return 0;
		}

		@Override
		public void SetVisibleEndDate() {
		}


	}

	/**
	 * Row reporting route update problems. Its caption and widget visibility come from each
	 * route's IsStatusOK, and its context menu can restart the failed updates.
	 */
	public class UpdateFailed extends Title {
		UpdateFailed() {
			super();
			// Set after the base constructor, since Title's constructor fixes the title class
			// name.
			ClassName = "TransportUpdateFailed";
		}
		@Override
		protected String GetEventCaptionVirtual(boolean aInWidget, boolean aContextMenu, boolean aShowTimeLeft) {
			String result = Global.Context.getString( R.string.routeUpdateFailed ) + ": ";
			int count = 0;
			// The first route found still updating ends the loop and returns the "updating" text
			// instead. With no failing routes the success text is returned.
			synchronized ( Transport.this ) {
				for ( Route route : RouteIDList.values() ) {
					if ( !route.IsStatusOK() ) {
						// The context-menu form lists status and error per route, one per line.
						if ( aContextMenu )
							result += String.format( "%s(%d %s)\n", route.Caption, route.UpdateStatus, route.ErrorMessage );
						else {
							if (count > 0)
								result += ", ";
							result += route.Caption;
						}
						count++;
					}
					if ( route.IsStatusUpdating() )
						return String.format( "%s %s ...", Global.Context.getString( R.string.routeUpdating ), route.Caption );
				}
			}
			return count == 0 ? Global.Context.getString( R.string.routeUpdateSuccess ) : result;
		}
		@Override
		public void AddViewToContextMenu(LinearLayout aLayout, final ContextMenu aContextMenuActivity ) {

			final Button button = MainActivity.CreateButton();
			button.setText("Обновить аккаунты");
			// Starts the account update service only for routes that fail IsStatusOK, then closes
			// the menu.
			button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						for (Route route : RouteIDList.values())
							if (!route.IsStatusOK() )
								Global.Store.WSBalanceByList.StartUpdateAccountService( route.ID );
						aContextMenuActivity.finish();
					}
				});
			aLayout.addView( button );

		}
		/**
		 * Hidden when the user hid it. Otherwise shown while any route fails IsStatusOK.
		 */
		@Override
		public boolean IsVisibleInWidget() {
			if ( EventVisibility.IsHidden( this ) )
				return false;
			synchronized ( Transport.this ) {
				for (Route route : RouteIDList.values())
					if (!route.IsStatusOK())
						return true;
			}
			return false;
		}
	}
}
