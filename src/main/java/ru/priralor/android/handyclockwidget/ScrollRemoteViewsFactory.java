/*
 * Builds and serves the rows of the scrollable event-list widgets as RemoteViews, in one of three
 * modes: lock screen, home with a time row, or plain home. CreateListUpdateWidget rebuilds mList
 * while holding the instance lock. It adds non-event panels, day headers, event rows and balance
 * blocks in that order, then NotifyDataChanged makes the AppWidgetManager re-query. The
 * RemoteViewsFactory callbacks getCount, getViewAt and getItemId read the same list under the same
 * lock, and each inner ScrollItem renders its own row lazily in CreateRemoteViews. Static Update
 * and SetNeedsUpdate fan out to the three factory instances kept in Global. SetupListView binds
 * the list view to WidgetScrollService and installs the click template that the rows' fill-in
 * intents complete.
 */
package ru.priralor.android.handyclockwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Runs as the adapter for one widget kind, chosen by the two constructor flags; the inner row
 * classes are non-static so they can read the factory's flags, counter and caches.
 */
class ScrollRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	static Object mSync = new Object();
	/**
	 * Fill-in intent for a balance tap action, cached together with the balance list it was built
	 * for in mTapActionBalanceList; it is rebuilt when a different list asks for it.
	 */
	private static Intent mTapActionBalanceFillInIntent = null;
	private static AbsBalanceList mTapActionBalanceList = null;
	/**
	 * Fill-in intent for resetting balance changes, built on first use and then shared by every
	 * later caller.
	 */
	private static Intent mResetBalanceFillInIntent = null;
	/**
	 * Shared blank row, created by the first ScrollItem constructor and returned for rows that
	 * must not show anything, such as the nearest event in the locker list.
	 */
	protected static RemoteViews mEmptyRemoteViews = null;
	private static Intent mSelectedEventListFilterFillInIntent = null;
	/**
	 * Fixed at construction; together they pick the widget provider class in GetScrollWidgetIDList
	 * and which panel rows AddNonEventItems adds.
	 */
	private boolean mIsLocker = false;
	private boolean mWithTime = false;
	/**
	 * Rows in display order, where the index is the adapter position; rebuilt by
	 * CreateListUpdateWidget and read by the factory callbacks, always under synchronized(this).
	 */
	ArrayList<ScrollItem> mList = new ArrayList<ScrollItem>();
	/**
	 * Dirty flag, true at start so the first CreateListUpdateWidget call always builds the list;
	 * SetNeedsUpdate sets it and a finished rebuild clears it.
	 */
	private boolean NeedsUpdate = true;
	/**
	 * Earliest later-today time at which an added event becomes visible or stops being visible; 0
	 * means no timed rebuild is pending.
	 */
	private long mNextUpdateDate = 0;
	/**
	 * Last row registered for an event dated today when today borders are on; after a rebuild its
	 * bottom border closes the today block.
	 */
	private BorderedScrollItem mLastTodayEventItem = null;
	/**
	 * Set as a side effect by the DayScrollItem constructor when the header is for today, and
	 * reset before each rebuild.
	 */
	boolean mTodayAdded = false;
	/**
	 * ID counter consumed by the ScrollItem constructor; resetting it to -1 before a rebuild makes
	 * the first new row get ID 0.
	 */
	int ScrollItemMaxID = -1;
	/**
	 * Cached time row for TimeScrollItem, reused while Prefs.CacheRemoteViews() is on.
	 */
	RemoteViews TimeCachedRemoteViews = null;
    /**
     * Empty-day rows keyed by date, filled lazily by EmptyDayScrollItem and cleared on every
     * NotifyDataChanged so they are rebuilt with current data.
     */
    HashMap< Long, RemoteViews > mEmptyDayCache = new HashMap< Long, RemoteViews >();   


	public ScrollRemoteViewsFactory( boolean isLocker, boolean withTime )
	{
		mIsLocker = isLocker;
		mWithTime = withTime;
	}

	void SetupListView( Context context )
	{
		// Collection widgets (setRemoteAdapter, setPendingIntentTemplate) need API 11, so older
		// platforms get no list setup at all.
		if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ) return; 
		Global.Init( context );
		MainService.CheckStarted();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance( Global.Context );
		MainService.CheckStarted();
		// Nothing is built unless at least one widget of this factory's kind is placed.
		int[] appWidgetIds = GetScrollWidgetIDList( appWidgetManager );
		if ( appWidgetIds.length > 0 ) {
			EventLog.Write( "WidgetScroll.SetupListView() locker=" + mIsLocker );
			// Builds the shared widget background for the event-list variant and then swaps its
			// content for the scroll list layout.
			Widget wp = new Widget( 4, 4, null );
			wp.IsEventList = true;
	    	wp.IsTime = mWithTime;
			if ( mIsLocker )
				wp.mWidgetType = WidgetSource.WidgetType.Locker;
			else
				wp.mWidgetType = WidgetSource.WidgetType.Home;
	    	RemoteViews result = wp.CreateBackGround();
	        // Clears the content container first so repeated setups don't stack several list
	        // layouts inside it.
	        result.removeAllViews( R.id.layoutWidgetContent );
	        result.addView( R.id.layoutWidgetContent, Widget.RemoteViews( R.layout.widget_scroll_eventlist, R.layout.widget_scroll_eventlist_nosh ) );
	        // The service reads these extras to pick the matching factory instance for this widget
	        // kind.
	        Intent intent = new Intent(Global.Context, WidgetScrollService.class);
	        intent.putExtra( "isLocker", mIsLocker );
	        intent.putExtra( "withTime", mWithTime );
	        // Stores the intent's own URI as its data, because Intent.filterEquals ignores extras;
	        // without it the three widget kinds would produce equal intents and could share one
	        // adapter binding.
	        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
	        result.setRemoteAdapter( R.id.widgetListView, intent );
	        // The reset-filter button belongs to other layouts; the scroll list shows the filter
	        // as a SelectedEventListFilter row instead.
	        result.setViewVisibility( R.id.widgetBottomButtonResetFilter, View.GONE );
	        // Rows can't hold their own PendingIntents inside a collection, so this broadcast
	        // template is completed by each row's setOnClickFillInIntent extras;
	        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent.
	        Intent clickIntent = new Intent( "ru.priralor.android.handyclockwidget.WIDGET_ACTION" );
	        PendingIntent piTemplate = PendingIntent.getBroadcast( Global.Context, 0, clickIntent,
	        		PendingIntent.FLAG_UPDATE_CURRENT 
	        		);
	        result.setPendingIntentTemplate(R.id.widgetListView, piTemplate );
	        // Full update of every placed widget of this kind with the new root views.
	        appWidgetManager.updateAppWidget( appWidgetIds, result );

			// Static call, so it rebuilds or notifies all three factories, not just this one.
			Update( ScrollUpdateType.Normal );
		}
	}
	
	/**
	 * Maps the locker flag onto the type that shared rendering helpers take to style rows per
	 * host.
	 */
	WidgetSource.WidgetType GetWidgetType() {
		return mIsLocker ? WidgetSource.WidgetType.Locker : WidgetSource.WidgetType.Home;
	}
	
	/**
	 * Locker wins over withTime: a factory built with both flags true reports the locker
	 * provider's widget IDs.
	 */
	private int[] GetScrollWidgetIDList( AppWidgetManager appWidgetManager )
	{
		int[] appWidgetIds;
		if ( mIsLocker )
			appWidgetIds = appWidgetManager.getAppWidgetIds( new ComponentName( Global.Context, WidgetTimeEventListLocker.class ) );
		else if ( mWithTime )
			appWidgetIds = appWidgetManager.getAppWidgetIds( new ComponentName( Global.Context, WidgetTimeEventListScroll.class ) );
		else
			appWidgetIds = appWidgetManager.getAppWidgetIds( new ComponentName( Global.Context, WidgetEventListScroll.class ) );
		return appWidgetIds;		
	}

	/**
	 * Only marks all three factories dirty; the lists are rebuilt on the next Update call with a
	 * type other than ClearScreen.
	 */
	static void SetNeedsUpdate() 
	{
		if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ) return; 
		Global.ScrollRemoteViewsFactoryWithTime.NeedsUpdate = true;
		Global.ScrollRemoteViewsFactory_2.NeedsUpdate = true;
		Global.ScrollRemoteViewsFactoryLocker.NeedsUpdate = true;
	}

	/**
	 * ClearScreen keeps the current lists and only clears caches and makes hosts re-query them;
	 * any other type asks each factory to rebuild, and each still skips the rebuild unless it is
	 * dirty or its timed update is due.
	 */
	static void Update( ScrollUpdateType type ) 
	{
		if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ) return; 
		if ( type == ScrollUpdateType.ClearScreen ) {
			Global.ScrollRemoteViewsFactoryWithTime.NotifyDataChanged();
			Global.ScrollRemoteViewsFactory_2.NotifyDataChanged();
			Global.ScrollRemoteViewsFactoryLocker.NotifyDataChanged();
		}
		else {
			Global.ScrollRemoteViewsFactoryWithTime.CreateListUpdateWidget();
			Global.ScrollRemoteViewsFactory_2.CreateListUpdateWidget();
			Global.ScrollRemoteViewsFactoryLocker.CreateListUpdateWidget();
		}
	}
	
	/**
	 * Rebuilds mList when needed and then always notifies the hosts, so a call without a rebuild
	 * still refreshes the rows and clears the empty-day cache.
	 */
	void CreateListUpdateWidget() 
	{
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance( Global.Context );
		int[] appWidgetIds = GetScrollWidgetIDList( appWidgetManager );
    	// With no placed widget of this kind there is nothing to build or notify.
    	if ( appWidgetIds.length == 0 ) return;
    	// While MainService reports the user present and the screen on, the locker list is left
    	// unchanged and is not notified.
    	if ( mIsLocker && MainService.UserPresent && MainService.ScreenOn ) return;
		// A timed rebuild fires once the saved clock passes the scheduled time; for example, with
		// mNextUpdateDate at 14:30 today and SavedNowLong at 14:31 the list is rebuilt even though
		// NeedsUpdate is false.
		if ( NeedsUpdate || ( mNextUpdateDate != 0 && DateTime.SavedNowLong >= mNextUpdateDate ) ) {
			// Cleared here so that the AddEvent calls below work out the next boundary from
			// scratch.
			mNextUpdateDate = 0;
			appWidgetIds = GetScrollWidgetIDList( appWidgetManager );
			if ( appWidgetIds.length > 0 ) {
				EventLog.StartTimer();
				AllEventListAdapter allEventList = Global.EventList().AllEventListAdapterObj;
				// Days dated after this are not turned into rows.
				long stopDate = Global.EventListView.GetStopDate();
				int startIndex = 0;
					// The whole rebuild runs under the same lock as getCount and getViewAt, so the
					// host never reads a half-built list.
					synchronized (this) {
				        mList.clear();
			        ScrollItemMaxID = -1;
		        	// Panel rows go in first, so they sit above all the day and event rows.
		        	AddNonEventItems();
		        	mTodayAdded = false;
		        	// Previous header, used by AddEmptyDays to fill the gap between two headers.
		        	DayScrollItem prevDayItem = null;
                    // The adapter's DayList is locked while it is iterated so it can't change
                    // during the scan.
                    synchronized ( allEventList ){
	    		        for ( int i = startIndex; i < allEventList.DayList.size(); i++ ) {
	    				    AllEventListAdapter.EventListItem item = allEventList.DayList.get( i );
	    				    if ( item instanceof AllEventListAdapter.Day ){
	    				        AllEventListAdapter.Day day = (AllEventListAdapter.Day) item;
	    				        DayScrollItem dayItem = null;
	    				        if ( day.Date <= stopDate ) {
	    				            for ( Event event : day.List ) {
	    				                if ( IsForWidget( event ) ) {
	    				                	// With grouping on, a header is created lazily at the
	    				                	// first widget-visible event of a day dated today or
	    				                	// later, and the days between it and the previous
	    				                	// header are filled in first; past days and ungrouped
	    				                	// lists get no headers.
	    				                	if ( Prefs.mEventListGroupByDate && dayItem == null && day.Date >= DateTime.SavedTodayLong )  {
	    				                		AddEmptyDays( prevDayItem, day.Date );
	    				                		dayItem = new DayScrollItem( day.Date );
	    				                		mList.add( dayItem );
	    				                		prevDayItem = dayItem;
	    				                	}
	    				                	// A weather day event is also shown inside the day
	    				                	// header, not only as a possible row of its own.
	    				                	if ( dayItem != null && event instanceof BalanceBYWeather.DayEvent && IsShowWeatherEvent( event ) ) 
				                				        dayItem.SetWeather( (BalanceBYWeather.DayEvent) event );
	    				                    // Today and alarm events never become rows: the today
	    				                    // block comes from headers, and DayScrollItem draws
	    				                    // the alarm in its header; a weather day event becomes
	    				                    // a row only when its description is visible in
	    				                    // widgets.
	    				                    if ( event instanceof EventList.TodayEvent ) 
	    				                    	;
	    				                    else if ( event instanceof AlarmEvent ) 
	    				                        ;
	    				                    else if ( ( ! (event instanceof Weather.DayEvent) || ((Weather.DayEvent) event).IsDescriptionVisibleInWidget() ) )
	    					                	AddEvent( event, false, dayItem );
	    				                }
	    				            }
	    				            // A header with no event rows under it draws its own bottom
	    				            // border.
	    				            if ( dayItem != null )
	    				            	dayItem.mBottomBorderVisible = dayItem.mEventList.isEmpty();
	    				        }
	    						// The first day beyond stopDate ends the whole scan, so
	    						// OccuredToday and WithoutDate entries after it in DayList are not
	    						// added.
	    						if ( day.Date > stopDate ) 
	    							break;
			    			}
	    				    else if ( item instanceof AllEventListAdapter.OccuredToday ){
	    				    	// Entries here are added without a header and are filtered both by
	    				    	// IsOccuredToday and, through checkForWidget true, by IsForWidget.
	    				    	AllEventListAdapter.OccuredToday occuredToday = (AllEventListAdapter.OccuredToday) item;
					            for ( Event event : occuredToday.List ) {
				                    if ( AllEventListAdapter.IsOccuredToday( event ) )
			                        	AddEvent( event, true, null );
					            }
	    				    }		    				    
	    				    else if ( item instanceof AllEventListAdapter.WithoutDate ) {
	    				    	AllEventListAdapter.WithoutDate withoutDate = (AllEventListAdapter.WithoutDate) item;
					            for ( Event event : withoutDate.List )
	                        		AddEvent( event, true, null );
	    				    }
	    				}
		    		}
    	        	// Guarantees a bordered today header when the today option is on but no event
    	        	// created one.
    	        	if ( Prefs.mTodayEvent && mTodayAdded == false ) {
	    				DayScrollItem dayItem = new DayScrollItem( DateTime.SavedTodayLong );
	    				dayItem.mBottomBorderVisible = true;
	    				mList.add( dayItem );
			        }
		        	// Bottom balances come after all events and still inside the lock.
		        	if ( Prefs.mBalanceAtBottom )
	        			AddBalance( true );
					}
		        	
	        	// Cleared only after a rebuild that ran; a skipped rebuild leaves the flag as it
	        	// was.
	        	NeedsUpdate = false;
				EventLog.Finish( "Scroll.Update() locker=" + mIsLocker + 
						", withTime=" + mWithTime + 
						", NextUpdate in " + DateTime.ToString( mNextUpdateDate ) );
				// Closes the today block by giving its last event row a bottom border.
				if ( mLastTodayEventItem != null ) 
					mLastTodayEventItem.mBottomBorderVisible = true;  	       
			}
			
		}
		// Always reached, also when nothing was rebuilt.
		NotifyDataChanged();
    }

	/**
	 * True only for weather day events, when weather is shown at all and either the city is in
	 * detail mode or the event is visible in widgets and the weatherWidgetInEventList pref
	 * (default true) is on.
	 */
	boolean IsShowWeatherEvent( Event event ) {
	    return event instanceof BalanceBYWeather.DayEvent && 
				BalanceBYWeather.ShowEventType() && 
				( ((BalanceBYWeather.DayEvent) event).Info_3.City.IsInDetailMode() ||
				  ( event.IsVisibleInWidget() && Global.GetPref( "weatherWidgetInEventList", true ) ) );
	}
	
    private void UpdateWidget() {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance( Global.Context );
		int[] appWidgetIds = GetScrollWidgetIDList( appWidgetManager );
    	if ( appWidgetIds.length > 0 ) {
			RemoteViews rvUpdate = new RemoteViews( Global.Context.getPackageName(),  R.layout.widgetroot);
			if ( Global.WSStatusMessage.GetProgressMessage().trim().length() > 0 ) {
				rvUpdate.setTextViewText( R.id.statusText, Global.WSStatusMessage.GetProgressMessage() );
				rvUpdate.setViewVisibility( R.id.statusText, View.VISIBLE );
				PendingIntent pendingIntent = AppSelectPreference.GetActionPIntent( "contextMenuTapAction", "openContextMenu", "", null, 0 );
				rvUpdate.setOnClickPendingIntent( R.id.statusText, pendingIntent );			
			}
			else 
				rvUpdate.setViewVisibility( R.id.statusText, View.GONE );
			Widget.SetupBackroundButtons( rvUpdate, GetWidgetType() );
			appWidgetManager.partiallyUpdateAppWidget( appWidgetIds, rvUpdate );
    	}
	}
    
	/**
	 * Clears the empty-day cache before notifying, because the host then calls getViewAt again and
	 * must get freshly built empty-day rows.
	 */
	private void NotifyDataChanged() {
		InvalidateCache();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance( Global.Context );
        appWidgetManager.notifyAppWidgetViewDataChanged( GetScrollWidgetIDList( appWidgetManager ), R.id.widgetListView );
        
	}
	
	/**
	 * Walks the days strictly between the previous header's date (or, with none, the day after
	 * yesterday, which is today) and the new day. For example, with a Monday header and a Thursday
	 * event, Tuesday and Wednesday are considered. A day is given a bordered header when it is
	 * today with the today option on, or when it is the alarm day. Any other day gets an
	 * EmptyDayScrollItem, and only when empty days are enabled.
	 */
	private void AddEmptyDays( DayScrollItem prevDayItem, long newDate ) {
		boolean emptyDays = Prefs.EmptyDaysInWidget();
		long lastDate = ( prevDayItem == null ? DateTime.YesterdayLong() : DateTime.GetDate( prevDayItem.mDate ) );
		for ( long date = lastDate + DateTime.MillsInDay; date < DateTime.GetDate( newDate ); date += DateTime.MillsInDay ) 
			if ( ( Prefs.mTodayEvent && date == DateTime.SavedTodayLong ) || IsAlarmDate( date ) ) {
				DayScrollItem dayItem = new DayScrollItem( date );
				mList.add( dayItem );
				dayItem.mBottomBorderVisible = true;
			}
			else if ( emptyDays )
				mList.add( new EmptyDayScrollItem( date ) );
	}

	/**
	 * Compares with the alarm's date normalized by DateTime.GetDate, so the caller must pass a
	 * date normalized the same way; with no alarm set it is false.
	 */
	boolean IsAlarmDate( long date )
	{
		return Global.EventList().Alarm != null && date == DateTime.GetDate( Global.EventList().Alarm.EventDate );
	}

	/**
	 * Uses a partial update, so only the scroll position changes and the rest of the widget's
	 * views are kept.
	 */
	void ScrollToTop() 
	{
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance( Global.Context );
		int[] appWidgetIds = GetScrollWidgetIDList( appWidgetManager );
		if ( appWidgetIds.length > 0 ) {
			RemoteViews rvUpdate = new RemoteViews( Global.Context.getPackageName(),  R.layout.widgetroot);
			rvUpdate.setScrollPosition( R.id.widgetListView, 0 );
			appWidgetManager.partiallyUpdateAppWidget( appWidgetIds, rvUpdate );				
		}		
	}

	private void InvalidateCache() {
		mEmptyDayCache.clear(); 		
	}
	
    /**
     * The order of the adds below is the top-to-bottom order of the panel rows above the events.
     */
    void AddNonEventItems(){
    	if ( mIsLocker ) 
			mList.add( new NearestEventScrollItem() );
    	if ( MissedCall.ShowEventType() && Global.WSMissedCall.IsExists )
	    	mList.add( new MissedCallScrollItem() );
    	if ( mWithTime )
			mList.add( new TimeScrollItem() );
        if ( Global.WSLastCall.IsActive() ) 
			mList.add( new LastCallScrollItem() );
        // Adds one row per SMS item.
        if ( SMSList.ShowEventType() )  
        	for ( SMSList.SMSItem item : Global.WSSMSList.List ) 
				mList.add( new SMSScrollItem( item ) );
        // Adds one panel per weather city whose filter is shown, when the weather panel pref
        // (default true) is on.
        if ( BalanceBYWeather.ShowEventType() && Global.GetPref( "weatherWidgetPanel", true ) )  
        	for ( BalanceBYWeather.City city : Global.Store.WSBalanceBYWeather.CityList.values() )
        		if ( city.Filter.IsShown )  
					mList.add( new WeatherCityScrollItem( city )  );
        // Balances go at the top unless they are set to appear at the bottom; mHideWithoutChanges
        // adds the top block here in any case.
        if ( Prefs.mHideWithoutChanges || ! Prefs.mBalanceAtBottom )
        	AddBalance( false );
        AddShopper( Shopper.GetLazyShopper() );
        AddShopper( Shopper.GetDrShopper() );
		// Always added; the row renders empty when the event filter is at its defaults.
		mList.add( new SelectedEventListFilter() );
		// Content-provider errors are skipped while the event list is updating.
		if ( ! Global.EventList().IsUpdating )
			for ( ContentProviderCheck item : ContentProviderCheck.GetList() ) 
				if ( item.IsError() ) 
					mList.add( new ContentProviderCheckScrollItem( item ) );
		// On API 23 and later, runtime permissions can be missing, so failed checks each get an
		// error row; the test pref shows them on older versions too.
		if ( android.os.Build.VERSION.SDK_INT >= 23 || Prefs.TestContentProviderData() )
			for ( PermissionCheck item : PermissionCheck.mPermissionCheckList ) 
				if ( item.CheckPermition() == false )
					mList.add( new PermissionErrorMessageScrollItem( item ) );
		// The status row is the last panel row; it collapses when there is no progress message.
		mList.add( new StatusScrollItem() );
	}
    
    /**
     * Balance-by-list gets an account status row before its accounts; the generic balance list
     * gets only its accounts.
     */
    private void AddBalance( boolean atBottom ){
        if ( Global.Store.WSBalanceByList.ShowEventType() ) {
			mList.add( new AccountStatusScrollItem( Global.Store.WSBalanceByList ) );
			AddBalanceToList( Global.Store.WSBalanceByList, atBottom );
		}
		if ( Global.Store.WSAnyBalanceList.ShowEventType() )
			AddBalanceToList( Global.Store.WSAnyBalanceList, atBottom );
    }
    
	/**
	 * Adds up to two list rows, distinguished by the suffixes "1" and "2"; the lock is reentrant,
	 * so this also works when called inside CreateListUpdateWidget's lock.
	 */
	void AddShopper( Shopper.Base shopper ) {
		if ( shopper.IsShow() ) {
			synchronized (this) {
				if ( shopper.IsShowList1() ) 
					mList.add( new ShopperListScrollItem( shopper, "1" ) );
				if ( shopper.IsShowList2() ) 
					mList.add( new ShopperListScrollItem( shopper, "2" ) );
			}
		}
	}
    /**
     * Weather day events qualify only through IsShowWeatherEvent. Any other event must be visible
     * in widgets and must not be an alarm, a current-weather event or the locker's nearest event,
     * which already has its own row at the top.
     */
    private boolean IsForWidget( Event event ) {
	    return IsShowWeatherEvent( event ) || ( event.IsVisibleInWidget() &&
				(! ( event instanceof AlarmEvent )) &&
				(! ( event instanceof Weather.CurrentEvent )) &&
				(! ( event instanceof BalanceBYWeather.DayEvent )) &&
			   ! ( mIsLocker && event == Global.EventList().Nearest ) );
	}
    /**
     * checkForWidget false means the caller has already applied IsForWidget; TV schedule events
     * get their own row type.
     */
    private void AddEvent( Event event, boolean checkForWidget, DayScrollItem dayItem ){
        if ( checkForWidget == false || IsForWidget( event ) ) {
    	    BorderedScrollItem borderedItem;
        	synchronized (this) {
	        	if ( event instanceof BalanceByTV.Shedule.TVEvent )
	        		mList.add( borderedItem = new TVEventScrollItem( (BalanceByTV.Shedule.TVEvent) event ) );
	        	else
	        		mList.add( borderedItem = new EventScrollItem( event ) );
				// Keeps overwriting the field, so after the scan it holds the last today row
				// added.
				if ( Prefs.mShowTodayBorder && DateTime.IsTodayDate( event.EventDate ) )
					mLastTodayEventItem = borderedItem;
	    	    // The header remembers its events so it can decide on its bottom border and
	    	    // IsEmptyCaption.
	    	    if ( dayItem != null )
	    		    dayItem.mEventList.add( event );
				// Both visibility edges can change what the list should show, so either one can
				// schedule the next timed rebuild.
				TryDateForNextUpdate( event.VisibleStartDate );
				TryDateForNextUpdate( event.VisibleEndDate );
			}
        }
    }

	/**
	 * Keeps the earliest candidate that lies in the future and still today. For example, at 10:00
	 * with candidates 12:00, 11:00 and tomorrow 09:00, the result is 11:00. Past times and times
	 * on other days are ignored.
	 */
	private void TryDateForNextUpdate( long date ) {
		if ( ( mNextUpdateDate == 0 || date < mNextUpdateDate ) && 
		 		date > DateTime.SavedNowLong &&
			    DateTime.IsTodayDate( date ) )
		 mNextUpdateDate = date;
	}
	

	@Override
	public void onCreate() {
	}
	
	/**
	 * Left empty because the list is built before the notification, in CreateListUpdateWidget, not
	 * when the host asks here.
	 */
	@Override
	public void onDataSetChanged() {
	}
	
	@Override
	public void onDestroy() {
	}
	
	@Override
	public int getCount() {
		synchronized ( this ) {
			return mList.size();
		}
	}
	
	@Override
	public RemoteViews getViewAt( int position ) {
		synchronized ( this ) {
			RemoteViews result;
			// A position outside the list, for example after a rebuild shortened it once the host
			// had read getCount, gets a placeholder row.
			if ( position >= mList.size() || position < 0 ) {
				result = new RemoteViews( Global.Context.getPackageName(), R.layout.scroll_item_unknown);
			}
			else {
				ScrollItem item = mList.get( position );
				// Each row builds its views when asked, so the latest data and preferences are
				// used.
				if ( item != null )
					result = item.CreateRemoteViews();
				else
					result = null; 
			}
			return result;
		}
	}
	
	@Override
	public RemoteViews getLoadingView() {
		return null;
	}
	
	@Override
	public int getViewTypeCount() {
		synchronized (this) {
			// one view type per nested class plus one for the unknown item view
			int result = 1 + this.getClass().getDeclaredClasses().length;
			return result;
		}
	}
	
	@Override
	public long getItemId( int position ) {
		synchronized (this) {
    		long result = 0;
    		// Positions past the end return 0. IDs are handed out again on every rebuild, which is
    		// why hasStableIds returns false.
    		if ( position < mList.size() )
    			result = mList.get( position ).ID;
    		return result;
		}
	}
	
	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * With hide-without-changes on, a tap resets the balance changes; otherwise it runs the
	 * balance list's tap action.
	 */
	void SetBalanceItemPIntent( AbsBalanceList balanceList, RemoteViews accountViews, int id, ScrollItem scrollItem ) 
	{
		if ( Prefs.mHideWithoutChanges )
			accountViews.setOnClickFillInIntent( id, GetResetBalanceFillInIntent( scrollItem ) );
		else
			accountViews.setOnClickFillInIntent( id, GetBalanceTapActionFillInIntent( balanceList, scrollItem ) );
	}
	
	static Intent GetResetBalanceFillInIntent( ScrollItem scrollItem ) 
	{
		// Built lazily on first call from that caller's row and returned unchanged afterwards.
		if ( mResetBalanceFillInIntent == null )
				mResetBalanceFillInIntent = Widget.GetFillInIntent( new Intent( "ru.priralor.android.handyclockwidget.WIDGET_ACTION" ).putExtra( "BalanceResetLastChanges", true ), scrollItem );
		return mResetBalanceFillInIntent;
	}
	
	static Intent GetBalanceTapActionFillInIntent( AbsBalanceList balanceList, ScrollItem scrollItem ) 
	{
		// Rebuilt when the cache is empty or the list differs from the one it was built for;
		// AddBalanceToList empties it before each build.
		if ( mTapActionBalanceFillInIntent == null || mTapActionBalanceList != balanceList ) {
				mTapActionBalanceFillInIntent = Widget.GetFillInIntent( AbsBalanceList.GetTapActionIntent( balanceList ), scrollItem );
				mTapActionBalanceList = balanceList;
		}
		return mTapActionBalanceFillInIntent;
		
	}
    /**
     * Row for one balance, in this order: an optional caption; then either the text value alone or
     * the value with units, per-day minus, per-day plus and last change; then the update time when
     * isShowTime is set.
     */
    private static RemoteViews CreateBalanceRemoteViews( AbsBalanceList.BaseBalance balance, boolean isFirst, boolean isShowTime, ScrollItem scrollItem )
    {
		RemoteViews balanceViews = new RemoteViews( Global.Context.getPackageName(), R.layout.widget_balance_value_root_scroll );
		// Empties the container so the row holds only the pieces appended below.
		balanceViews.removeAllViews( R.id.balanceValueRoot );
		float fs = Global.GetMainFontSize( "balanceFontSize" );
		// The caption is shown only when accounts are on separate lines, captions are on and the
		// account holds more than one balance.
		if ( Prefs.mBalanceAccountSeparateLine && Prefs.mBalanceShowCaption && balance.Account.size() > 1 )
			AddRemoteViewsText( balanceViews, R.id.balanceValueRoot, balance.GetCaptionForWidget( isFirst ) + " ", AbsBalanceList.GetAccountColor(), fs, true, AbsBalanceList.Padding.NoPadding, scrollItem );	
		if ( balance.TextValue.length() > 0 ){
			AddRemoteViewsText( balanceViews, R.id.balanceValueRoot, balance.TextValue, balance.GetColor(), fs, true, AbsBalanceList.Padding.DoPadding, scrollItem );	
		} 
		else{
			AddRemoteViewsText( balanceViews, R.id.balanceValueRoot, balance.GetValueWithUnitsText( true ), balance.GetColor(), fs, true, balance.GetValuePadding(), scrollItem );
			AddRemoteViewsText( balanceViews, R.id.balanceValueRoot, balance.GetPerDayMinusText( true ), balance.GetPerDayMinusColor(), fs, true, AbsBalanceList.Padding.NoPadding, scrollItem );
			AddRemoteViewsText( balanceViews, R.id.balanceValueRoot, balance.GetPerDayPlusText( true ), balance.GetPerDayPlusColor(), fs, true, AbsBalanceList.Padding.NoPadding, scrollItem );
			AddRemoteViewsText( balanceViews, R.id.balanceValueRoot, balance.GetLastChangeText( true ), balance.GetLastChangeColor(), fs, true, AbsBalanceList.Padding.NoPadding, scrollItem );
		}
		if ( isShowTime )
			AddRemoteViewsText( balanceViews, R.id.balanceValueRoot, " " + balance.Account.GetUpdateTimeText( true ), AbsBalanceList.GetAccountColor(), fs, true, AbsBalanceList.Padding.DoPadding, scrollItem );
		return balanceViews;
    }

	/**
	 * Thin pass-through that keeps the call sites in this class short.
	 */
	private static void AddRemoteViewsText( RemoteViews parentViews, int parentID, String text, ColorTB color, 
			 float fontSize, boolean singleLine, AbsBalanceList.Padding padding, ScrollItem scrollItem )
    {
    	AbsBalanceList.AddRemoteViewsText( parentViews, parentID, text, color, fontSize, singleLine, padding, scrollItem ); 
    }

    /**
     * Adds the rows for one balance list, either per account or as a single compact row, depending
     * on the separate-line and folding prefs.
     */
    private void AddBalanceToList( AbsBalanceList balanceList, boolean atBottom ){
		// Drops the cached tap intent so it is built again for the lists of this rebuild.
		mTapActionBalanceFillInIntent = null;
        ArrayList< String > productBlackList = new ArrayList< String >(); 
        // The pref holds one product per line. Empty entries are dropped because
        // String.contains("") is true and would blacklist every product.
        for ( String item : TextUtils.split( Global.GetPrefString( "productBlackList" ), "\\n" ) )
        	if ( item.isEmpty() == false )
        		productBlackList.add( item );
		if ( balanceList.AccountList != null ) {
			synchronized (this) {
				// Per-account layout: for each account, a header row plus detail rows.
				if ( Prefs.mBalanceAccountSeparateLine || Prefs.mBalanceFolding ) {
					synchronized (balanceList) {
						for ( AbsBalanceList.BaseAccount account : balanceList.AccountList.values() ) {
							int balanceCount = 0;
							int itemIndex = 0;
					        // Counts the balances that will be shown; in the bottom block every
					        // balance counts.
					        for ( AbsBalanceList.BaseBalance balance : account ) 
								if ( ( balance.InWidget() || atBottom ) ) { 
						        	balanceCount++;
								}
							ArrayList< AbsBalanceList.BaseBalance > addedProductList = new ArrayList<AbsBalanceList.BaseBalance>();
					        if ( balanceCount > 0 ) {
					        	// Folding needs a price account or captions, the folding pref and
					        	// more than three balances: 4 shown balances fold, 3 do not.
					        	AccountScrollItem accountScrollItem = new AccountScrollItem( account, balanceList, 
					        			( account.mIsPriceAccount || Prefs.mBalanceShowCaption ) && Prefs.mBalanceFolding && balanceCount > 3, atBottom );
								// An account with a bad status is left out only when errors are
								// shown in the widget and it doesn't fold.
								if ( account.GetStatus() == AbsBalanceList.Status.OK || 
										Global.GetPref( "balanceShowUpdateErrorInWidget", false ) == false || 
										accountScrollItem.mWithFolding ) {
									mList.add( accountScrollItem );
							        for ( AbsBalanceList.BaseBalance balance : account ) {
							        	// Price balances are skipped when blacklisted or when a
							        	// similar product was already added. The first kept one
							        	// goes into the header line, and later ones get rows only
							        	// when the account is expanded or doesn't fold.
							        	if ( account.mIsPriceAccount ) {
							        		if ( ( atBottom || balance.InWidget() ) &&
							        			 InProductBlackList( productBlackList, balance  ) == false &&
							        			 IsContainsProductLike( addedProductList, balance ) == false ) {
							        			addedProductList.add( balance );
							        			if ( itemIndex == 0 )
							        				accountScrollItem.mBalancesInSameLine.add( balance );
							        			else if ( accountScrollItem.IsExpanded() || accountScrollItem.mWithFolding == false )
							        				mList.add( new BalancePriceScrollItem( balanceList, balance, itemIndex == 0, itemIndex == balanceCount - 1 ) );
							        			itemIndex++;
							        		}
							        	}
							        	else  if ( atBottom || balance.InWidget() ) {
							        		if ( Prefs.mBalanceShowCaption  == false )
							        			accountScrollItem.mBalancesInSameLine.add( balance );
							        		else if ( accountScrollItem.mWithFolding ) {
							        			if ( accountScrollItem.IsExpanded() ) 
									        		mList.add( new BalanceScrollItem( balanceList, balance, itemIndex == 0, itemIndex == balanceCount - 1 ) );
							        			else if ( itemIndex == 0 )
							        				accountScrollItem.mBalancesInSameLine.add( balance );
							        		}
							        		else {
							        			if ( itemIndex > 0 )
									        		mList.add( new BalanceScrollItem( balanceList, balance, itemIndex == 0, itemIndex == balanceCount - 1 ) );
							        			else 
							        				accountScrollItem.mBalancesInSameLine.add( balance );
							        		}
							        		itemIndex++;
								        }
							        	
							        }
								}
							}
					        
						}
					}
				}
				else {
					// Compact layout: one row renders the whole list, added when any balance is
					// shown in the widget.
					boolean visible = false;
					synchronized (balanceList) {
				        for ( AbsBalanceList.BaseAccount account : balanceList.AccountList.values() )
				        	for ( AbsBalanceList.BaseBalance balance : account ) 
				        		if ( balance.InWidget() ) {
				        			visible = true;
				        			break;
				        		}
					}
					if ( visible )
						mList.add( new BalanceListScrollItem( balanceList ) );
				}
			}
		}
	}

    /**
     * A product counts as already added when an added balance has the same Value and a caption
     * starting with this caption's first two words.
     */
    private boolean IsContainsProductLike( ArrayList< AbsBalanceList.BaseBalance > addedProductList, AbsBalanceList.BaseBalance balance ) {
    	String caption = GetTwoFirstWordList( balance.Caption );
    	boolean found = false;
    	for ( AbsBalanceList.BaseBalance item : addedProductList ) 
			{
				if ( item.Value == balance.Value && item.Caption.startsWith( caption ) ) {
					found = true;
					break;
				}
			}
		return found;
	}

	/**
	 * Plain substring match, so the entry "Milk" also blacklists "Milk 2.5%".
	 */
	private boolean InProductBlackList(ArrayList<String> productBlackList,  AbsBalanceList.BaseBalance balance) {
    	boolean found = false;
    	for ( String item : productBlackList ) 
			{
				if ( balance.Caption.contains( item ) ) {
					found = true;
					break;
				}
			}
		return found;
	}

	/**
	 * Returns the text up to and including its second space, or the whole text when it has fewer
	 * than two spaces: "Milk 2.5% 1l" gives "Milk 2.5% ", and "Milk" gives "Milk".
	 */
	private String GetTwoFirstWordList( String text ) {
    	String result = text;
        int spaceFoundCount = 0;
    	for ( int i = 0; i < text.length(); i++ ) {
    		if ( text.substring( i, i + 1 ).equals( " " ) )
    			spaceFoundCount++;
    		if ( spaceFoundCount >= 2 ){
    			result = text.substring( 0, i + 1 );
    			break;
    		}
    	}
		return result;
	}

	/**
	 * Summary row naming the accounts that are updating now and those waiting to update; it
	 * collapses when both lists are empty.
	 */
	class AccountStatusScrollItem extends ScrollItem {
    	private BalanceByList mBalanceList;

		public AccountStatusScrollItem( BalanceByList balanceList ) {
			mBalanceList = balanceList;
    	}
		@Override
		RemoteViews CreateRemoteViews() {
			RemoteViews views = Widget.RemoteViews( R.layout.text_width_fill, R.layout.text_width_fill_nosh );
			views.setViewVisibility( R.id.eventImageSmall, View.GONE );
        	ArrayList< String > accountBusy = new ArrayList< String >(); 
        	// AccountList is locked while it is iterated so it can't change mid-loop.
        	synchronized ( mBalanceList.AccountList ) {
        		for ( AbsBalanceList.BaseAccount baseAccount : mBalanceList.AccountList.values() ) {
        			if ( baseAccount instanceof BalanceByList.Account  ) {
        				BalanceByList.Account account = (BalanceByList.Account) baseAccount;
        				// status 3: the account is being updated now
        				if ( account.UpdateStatus == 3 ) 
        					accountBusy.add( account.Caption );
        			}
        		}
			}
        	ArrayList< String > accountToUpdate = new ArrayList< String >(); 
        	synchronized ( mBalanceList.AccountList ) {
        		for ( AbsBalanceList.BaseAccount baseAccount : mBalanceList.AccountList.values() ) {
    				if ( baseAccount instanceof BalanceByList.Account  ) {
						BalanceByList.Account account = (BalanceByList.Account) baseAccount;
						// Excluding the status the first loop already collects keeps an account
						// from appearing in both lists.
						if ( account.UpdateStatus != 3 && BalanceByList.IsAccountStatusUpdating( account.UpdateStatus ) )
	        				accountToUpdate.add( account.Caption );
	        		}
        		}
			}
        	String text = "";
        	// With one account in each list the text reads "<updating label>: A, <to-update
        	// label>: B", with the comma only between the two parts.
        	if ( accountBusy.size() > 0 ) 
        		text += Global.Text( R.string.balanceAccountUpdating ) + ": " + TextUtils.join( ", ", accountBusy );
        	if ( accountToUpdate.size() > 0 ) {
	        	if ( text.isEmpty() == false )
	        		text += ", ";
	        	text += Global.Text( R.string.balanceAccountToUpdate ) + ": " + TextUtils.join( ", ", accountToUpdate );
        	}
        	if ( text.isEmpty() == false ) {
        		views.setViewVisibility( R.id.textRoot, View.VISIBLE );
        		Widget.SetText( views, R.id.textText, text, BalanceByList.GetAccountColor(), Global.GetSmallFontSize( null ), false );
        	}
        	else
        		views.setViewVisibility( R.id.textRoot, View.GONE );
    		SetBalanceItemPIntent( mBalanceList, views, R.id.textRoot, this );
			return views;
		}
    }
	
	/**
	 * Header row for one account; AddBalanceToList fills mBalancesInSameLine after construction,
	 * before the host renders the row.
	 */
	class AccountScrollItem extends ScrollItem {
    	private AbsBalanceList.BaseAccount mAccount;
    	private boolean mAtBottom;
		private AbsBalanceList mBalanceList;
		private boolean mWithFolding;
		private ArrayList< AbsBalanceList.BaseBalance > mBalancesInSameLine = new ArrayList<AbsBalanceList.BaseBalance>();

		public AccountScrollItem( AbsBalanceList.BaseAccount account, AbsBalanceList balanceList, boolean withFolding, boolean atBottom ) {
			mAccount = account;
			mAtBottom = atBottom;
			mBalanceList = balanceList;
			mWithFolding = withFolding;
    	}
		
		private boolean IsExpanded(){
			// Expanded state is kept separately for the top and bottom blocks, so folding one does
			// not fold the other.
			return mAtBottom ? mAccount.IsExpandedWidgetBottom : mAccount.IsExpandedWidgetTop;
		}
		
		@Override
		RemoteViews CreateRemoteViews() {
			RemoteViews accountViews = Widget.RemoteViews( R.layout.widget_balance_account_scroll, R.layout.widget_balance_account_scroll_nosh );
			if ( Prefs.mBalanceAccountShowCaption || mWithFolding ) {
				accountViews.setViewVisibility( R.id.balanceAccount, View.VISIBLE );
				Widget.SetText( accountViews, R.id.balanceAccount, " " + mAccount.Caption + ": ", AbsBalanceList.GetAccountColor(), mFontSize, true );
			}
			else
				accountViews.setViewVisibility( R.id.balanceAccount, View.GONE );
			if ( Global.GetPref( "balanceShowUpdateErrorInWidget", false ) )
				AddRemoteViewsText( accountViews, R.id.balanceAccountRoot, 
						mAccount.GetStatusText(), AbsBalanceList.GetAccountColor(), mFontSize, true, AbsBalanceList.Padding.DoPadding, this );
			
    		AbsBalanceList.ClearRVImages( accountViews );
			// The expand arrow, and the sort button when expanded, appear only when folding
			// applies and the account has more than one balance.
			if ( mWithFolding && mAccount.size() > 1 ) {
				accountViews.setViewVisibility( R.id.accountExpandImage, View.VISIBLE );
				accountViews.setImageViewResource( R.id.accountExpandImage, IsExpanded() ? R.drawable.arrow_down : R.drawable.arrow_right );
				if ( mAccount.mIsPriceAccount && IsExpanded() ) { 
					accountViews.setViewVisibility( R.id.accountSortImage, View.VISIBLE );
					Widget.SetOnClick( accountViews, R.id.accountSortImage, GetToggleSortPIntent(), this );
				}
			}				
			if ( mAccount instanceof BalanceByList.Account ) {
				BalanceByList.Account account = (BalanceByList.Account) mAccount;
				// Shows either the updating or the waiting indicator, plus an error icon that
				// starts an update of this account when tapped.
				if ( account.UpdateStatus == 3  || account.mBalanceDataWasUpdated == false )
					accountViews.setViewVisibility( R.id.accountUpdating, View.VISIBLE  );
				else if ( BalanceByList.IsAccountStatusUpdating( account.UpdateStatus ) )
					accountViews.setViewVisibility( R.id.accountToUpdate, View.VISIBLE  );
				if ( account.IsStatusOK() == false  ) {
					accountViews.setViewVisibility( R.id.accountUpdateError, View.VISIBLE  );
					Widget.SetOnClick( accountViews, R.id.accountUpdateError, mBalanceList.GetUpdateStartAccountServiceIntent( mAccount.ID ), this );
				}
			}

			// Rebuilds the inline balances as a comma-separated run; only the last one shows its
			// update time.
			accountViews.removeAllViews( R.id.balanceValueRoot );
			synchronized ( mBalanceList.AccountList ) {
		        for ( AbsBalanceList.BaseBalance balance : mBalancesInSameLine ) {
		        	if ( mBalancesInSameLine.indexOf( balance ) > 0 )
						AddRemoteViewsText( accountViews, R.id.balanceValueRoot, ", ", AbsBalanceList.GetAccountColor(), mFontSize, true, AbsBalanceList.Padding.NoPadding, this );
		        	accountViews.addView( R.id.balanceValueRoot, CreateBalanceRemoteViews( balance, true, balance == mBalancesInSameLine.get( mBalancesInSameLine.size() - 1 ), this ) );
		        }
			}
			if ( Global.GetPref( "balanceAccountShowIcon", true ) ) {
				accountViews.setViewVisibility( R.id.accountImage, View.VISIBLE );
				mAccount.ApplyIconToRemoteViews( accountViews );
			}
			else
				accountViews.setViewVisibility( R.id.accountImage, View.GONE );
			

			SetBalanceItemPIntent( mBalanceList, accountViews, R.id.balanceAccount, this );
			SetBalanceItemPIntent( mBalanceList, accountViews, R.id.balanceValueRoot, this );
			// These toggle handlers are registered after the balance tap intents above, so they
			// are applied later to the same views.
			if ( mWithFolding && mAccount.size() > 1 ) {
				Widget.SetOnClick( accountViews, R.id.accountExpandImage, GetToggleExpandedPIntent(), this );
				Widget.SetOnClick( accountViews, R.id.balanceAccount, GetToggleExpandedPIntent(), this );
				if ( 	IsExpanded() == false )
					Widget.SetOnClick( accountViews, R.id.balanceValueRoot, GetToggleExpandedPIntent(), this );
			}
			// Tapping the account icon always starts an update of this account.
			Widget.SetOnClick( accountViews, R.id.accountImage, mBalanceList.GetUpdateStartAccountServiceIntent( mAccount.ID ), this );

			return accountViews;
		}
		

		/**
		 * The extras name the account, the block (top or bottom) and the list, so that the
		 * widget-action broadcast can toggle the right expanded state.
		 */
		private  Intent GetToggleExpandedPIntent(){
			return new Intent( "ru.priralor.android.handyclockwidget.WIDGET_ACTION" ).
				putExtra( "BalanceAccountExpandToggle", true ).putExtra( "AccountID", mAccount.ID ).putExtra( "AtBottom", mAtBottom ).
				putExtra( "BalanceListName", ((AbsBalanceList) mBalanceList).Name );
		}
		
		/**
		 * Same addressing as the expand toggle but without the block flag, since sorting is
		 * requested per account.
		 */
		private  Intent GetToggleSortPIntent(){
			return new Intent( "ru.priralor.android.handyclockwidget.WIDGET_ACTION" ).
				putExtra( "BalanceAccountSortToggle", true ).putExtra( "AccountID", mAccount.ID )
				.putExtra( "BalanceListName", ((AbsBalanceList) mBalanceList).Name );
		}
    }
	
	/**
	 * The balance list renders itself in one row; the factory only adds the tap intent.
	 */
	class BalanceListScrollItem extends ScrollItem {
		private AbsBalanceList mBalanceList;

		public BalanceListScrollItem( AbsBalanceList balanceList ) {
			mBalanceList = balanceList;
		}
		@Override
		RemoteViews CreateRemoteViews() {
			RemoteViews views = mBalanceList.CreateRemoteViews( GetWidgetType(), this );
			SetBalanceItemPIntent( mBalanceList, views, R.id.accountListRoot, this );
			return views;
		}
	}
	
	/**
	 * One detail row of a per-account layout, below its AccountScrollItem header.
	 */
	class BalanceScrollItem extends ScrollItem {
    	private AbsBalanceList.BaseBalance mBalance;
    	private boolean mIsFirst;
    	private boolean mIsShowTime;
		private AbsBalanceList mBalanceList;
    	
		public BalanceScrollItem( AbsBalanceList balanceList, AbsBalanceList.BaseBalance balance, boolean isFirst, boolean isShowTime ) {
			mBalance = balance;
			mIsFirst = isFirst;
			mIsShowTime = isShowTime;
			mBalanceList = balanceList;
		}
		
		@Override
		RemoteViews CreateRemoteViews() {
		    RemoteViews balanceViews = CreateBalanceRemoteViews( mBalance, mIsFirst, mIsShowTime, this );
			SetBalanceItemPIntent( mBalanceList, balanceViews, R.id.balanceValueRoot, this );
			return balanceViews;
		}
	}

	/**
	 * Price row: tapping the price area asks, through a message box, to blacklist the product,
	 * while the rest of the row uses the usual balance tap.
	 */
	class BalancePriceScrollItem extends ScrollItem {
    	private AbsBalanceList.BaseBalance mBalance;
    	private boolean mIsFirst;
    	private boolean mIsShowTime;
		private AbsBalanceList mBalanceList;
    	
		public BalancePriceScrollItem( AbsBalanceList balanceList, AbsBalanceList.BaseBalance balance, boolean isFirst, boolean isShowTime ) {
			mBalance = balance;
			mIsFirst = isFirst;
			mIsShowTime = isShowTime;
			mBalanceList = balanceList;
		}
		
		@Override
		RemoteViews CreateRemoteViews() {
		    RemoteViews balanceViews = Widget.RemoteViews( R.layout.widget_balance_value_root_price, R.layout.widget_balance_value_root_price_nosh );
    		float fs = Global.GetSmallFontSize( null );
			Widget.SetText( balanceViews, R.id.productCaption, mBalance.GetCaptionForWidget( mIsFirst ), AbsBalanceList.GetAccountColor(), fs, false );
			Widget.SetText( balanceViews, R.id.productPriceValue, mBalance.GetValueWithUnitsText( true ), mBalance.GetColor(), fs, true );
			Widget.SetText( balanceViews, R.id.productPriceChange, mBalance.GetLastChangeText( true ), mBalance.GetLastChangeColor(), fs, true );
			Intent intent = MessageBox.GetIntent( "" );
			intent.putExtra( "Action", "SendProductToBlackList" );
			intent.putExtra( "ProductName", mBalance.Caption );
			balanceViews.setOnClickFillInIntent( R.id.layoutPrice, Widget.GetFillInIntent( intent, this ) );
			SetBalanceItemPIntent( mBalanceList, balanceViews, R.id.balanceValueRoot, this );
			return balanceViews;
		}
	}

	/**
	 * Base row. Construction consumes the factory's counter, so IDs follow the order in which rows
	 * are created during a rebuild; the font size is read once, when the row is created.
	 */
	abstract class ScrollItem 
	{ 
		public int ID = -1; 
		public final static String EXTRA_ITEM_POS = "EXTRA_ITEM_POS";
		abstract RemoteViews CreateRemoteViews(); 
		public ScrollItem() { 
			ScrollItemMaxID++;
			ID = ScrollItemMaxID;
	        mFontSize = Global.GetMainFontSize( null );
			if ( mEmptyRemoteViews == null ) 
				mEmptyRemoteViews = new RemoteViews( Global.Context.getPackageName(), R.layout.empty );
		}
		public String toString() {
			String result = "";
			String[] list = this.getClass().getSimpleName().split( "\\." );
			if ( list.length > 0 ) {
				String[] list2 = list[list.length-1].split( "$" );
				if ( list.length > 0 )
					result = list2[ list2.length-1  ];
			}
			return result;
		}
        protected float mFontSize;
	}

	enum ScrollUpdateType {
		Normal,
		ClearScreen
	}
	
	/**
	 * Row for a TV schedule event; in the locker list the nearest event renders blank because the
	 * top row already shows it.
	 */
	class TVEventScrollItem extends BorderedScrollItem
	{
		private BalanceByTV.Shedule.TVEvent mEvent;
		public TVEventScrollItem( BalanceByTV.Shedule.TVEvent event ) {
			mEvent = event;
		}
		
		@Override 
		RemoteViews CreateRemoteViews() {
			RemoteViews result;
			if ( mIsLocker &&  Global.EventList().Nearest  == mEvent ) 
				result = mEmptyRemoteViews;
			else {
				result = Widget.RemoteViews( R.layout.widget_event_tv, R.layout.widget_event_tv_nosh );
				if ( mEvent.ErrorText != null && mEvent.ErrorText.length() > 0 )
					mEvent.SetRemoteViewText( mEvent.ErrorText, result, R.id.eventName, Global.GetMainFontSize( null ), true );
				else {
					String selected = "";
					if ( mEvent.IsSelected() ) 
						selected = "(*) ";
					String time = "";
					// The start time is prefixed only for programmes that haven't started yet.
					if ( mEvent.EventDate > DateTime.SavedNowLong ) 
						time = DateTime.TimeToStringMin( mEvent.EventDate )+ " ";
					mEvent.SetRemoteViewText( selected + time + mEvent.GetTypeShortCaption() + mEvent.Title, result, R.id.eventName, Global.GetMainFontSize( null ), true );
					String interval = mEvent.GetInterval( true, true );
					// Keeps Desc up to and including its first "+"; with no "+", indexOf gives -1
					// and the description part becomes empty.
					String descr = interval + " [" + mEvent.Channel  +"] " + mEvent.Desc.substring( 0, mEvent.Desc.indexOf( "+" ) + 1 ); 
					mEvent.SetRemoteViewText( descr, result, R.id.eventDescr, Global.GetSmallFontSize( null ), true );			
					Widget.SetBackGroundColor( result, R.id.eventLayout, mEvent.ColorTB.Background );
					EventListView.SetupBorder( mEvent, this, result );
				}
			}
			// Applied to both branches, including the shared blank row.
			EventListView.ApplyScreenStateVisibility( result, R.id.eventLayout ); 
			mEvent.SetupPendingIntent( result, R.id.eventLayout, this, false );
			return result;
		}
		
		public String toString() {
	    	return String.format( "EventItem %s", DateTime.DateToString( DateTime.LongToCalendar( mEvent.EventDate ) ) );
	    }
	}
	
	/**
	 * Without date grouping there are no headers, so the event is rendered in the variant that
	 * shows its own date.
	 */
	class EventScrollItem extends BorderedScrollItem
	{
		private Event mEvent;
		public EventScrollItem( Event event ) {
			mEvent = event;
		}
		
		@Override 
		RemoteViews CreateRemoteViews() {
			RemoteViews result;
			if ( mIsLocker &&  Global.EventList().Nearest  == mEvent ) 
				result = mEmptyRemoteViews;
			else if ( Prefs.mEventListGroupByDate )
				result = Global.EventListView.CreateEventRemoteViews( mFontSize, false, mEvent, this, GetWidgetType() );
			else
				result = Global.EventListView.CreateEventWithDateRemoteViews( mFontSize, mEvent, this );
			return result;
		}
		
		public String toString() {
	    	return String.format( "EventItem %s", DateTime.DateToString( DateTime.LongToCalendar( mEvent.EventDate ) ) );
	    }
	}

	/**
	 * First row of the locker list; it renders blank while there is no nearest event.
	 */
	class NearestEventScrollItem extends BorderedScrollItem
	{
		public NearestEventScrollItem() {
		}
		
		@Override RemoteViews CreateRemoteViews() {
			RemoteViews result;
			if ( Global.EventList().Nearest != null ) 
				result = Global.EventListView.CreateEventRemoteViews( mFontSize, false, Global.EventList().Nearest, this, GetWidgetType() );
			else
				result = mEmptyRemoteViews; 
			return result;
		}
	}

	/**
	 * Day header row; its constructor sets the factory's mTodayAdded when the date is today.
	 */
	class DayScrollItem extends BorderedScrollItem
	{
		ArrayList<Event> mEventList = new ArrayList<Event>();
		private long mDate;
		private BalanceBYWeather.DayEvent mWeather = null; 

		public DayScrollItem( long date ) {
			mDate = date; 
			if ( DateTime.IsTodayDate( date ) )
				mTodayAdded = true;
		}
		void SetWeather( BalanceBYWeather.DayEvent weather )
		{
			mWeather = weather;
		}
		@Override RemoteViews CreateRemoteViews() {
			RemoteViews result = Global.EventListView.CreateDayGroup( mDate, mFontSize, this, IsEmptyCaption() );
			// The alarm and weather sections start hidden and are shown only when this day has an
			// alarm or attached weather.
			result.setViewVisibility( R.id.layoutAlarm, View.GONE );
			if ( Prefs.AlarmInEventList() && IsAlarmDate( mDate ) )
				EventListView.SetupAlarmRemoteViews( mFontSize, result, Global.EventList().Alarm, this );
			result.setViewVisibility( R.id.layoutWeather, View.GONE );
			if ( mWeather != null )
				Weather.SetupRemoteViewsWeatherEvent( mFontSize, Prefs.mTodayEventsBold, result, mWeather, mDate );
			return result; 
		}
		
		/**
		 * The caption is left empty for a future day with a detailed weather city and no events,
		 * so the weather alone fills the header.
		 */
		private boolean IsEmptyCaption() {
			return mWeather != null && 
		    		mWeather.Info_3.City.IsInDetailMode() && 
		    		DateTime.IsTodayDate( mDate ) == false &&
		    		mEventList.isEmpty();
		}
		
		public String toString() {
	    	return String.format( "DayItem %s", DateTime.DateToString( DateTime.LongToCalendar( mDate ) ) );
	    }
	}
	
	/**
	 * Placeholder for a day without events; it always draws a bottom border.
	 */
	class EmptyDayScrollItem extends BorderedScrollItem
	{
		private long mDate;

		public EmptyDayScrollItem( long date ) {
			mDate = date; 
			mBottomBorderVisible = true;
		}
		@Override 
		RemoteViews CreateRemoteViews() {
			// Built once per date until NotifyDataChanged clears the map.
			if ( mEmptyDayCache.containsKey( mDate ) == false )
				mEmptyDayCache.put( mDate, EventListView.CreateEmptyDay( mDate, this ) );
			return mEmptyDayCache.get( mDate );
		}
		public String toString() {
	    	return String.format( "EmptyDayItem %s", DateTime.DateToString( DateTime.LongToCalendar( mDate ) ) );
	    }
	}
	
	class ContentProviderCheckScrollItem extends ScrollItem
	{
		private ContentProviderCheck mCheck;
		public ContentProviderCheckScrollItem( ContentProviderCheck check ) {
			mCheck = check;
	    }
		@Override
		RemoteViews CreateRemoteViews() {
			return mCheck.CreateRemoteViews( this );
		}
	}

	class PermissionErrorMessageScrollItem extends ScrollItem
	{
		private PermissionCheck mCheck;
		public PermissionErrorMessageScrollItem( PermissionCheck check ) {
			mCheck = check;
	    }
		@Override
		RemoteViews CreateRemoteViews() {
			return mCheck.CreateErrorRemoteViews( this );
		}
	}

	class MissedCallScrollItem extends ScrollItem {
		public MissedCallScrollItem() {
		}
		@Override
		RemoteViews CreateRemoteViews() {
			return Global.WSMissedCall.CreateRemoteViews( GetWidgetType() );
		}
    }

	class MemoryScrollItem extends ScrollItem {
		public MemoryScrollItem() {
		}
		@Override
		RemoteViews CreateRemoteViews() {
			RemoteViews views = Widget.RemoteViews( R.layout.text_width_fill, R.layout.text_width_fill_nosh );
			views.setViewVisibility( R.id.eventImageSmall, View.GONE );
			String text = DebugApp.GetMemoryUsedText();
			ColorTB color = new ColorTB( "fontColor", R.string.constDefaultFontColor, R.string.constDefaultBackGroundColor );
			Widget.SetText( views, R.id.textText, text, color, Global.GetSmallFontSize( null ), false );
			return views;
		}
    }

	/**
	 * Shows the trimmed progress message with a two-space indent and opens the context menu on
	 * tap; it collapses when the message is blank.
	 */
	class StatusScrollItem extends ScrollItem {
		public StatusScrollItem() {
		}
		@Override
		RemoteViews CreateRemoteViews() {
			RemoteViews views = Widget.RemoteViews( R.layout.text_width_fill, R.layout.text_width_fill_nosh );
			views.setViewVisibility( R.id.eventImageSmall, View.GONE );
			String text = Global.WSStatusMessage.GetProgressMessage().trim();
			views.setViewVisibility( R.id.textRoot, (text.length() > 0 ? View.VISIBLE : View.GONE ) );
			if ( text.length() > 0  ) {
				Widget.SetText( views, R.id.textText, "  " + text, StatusMessage.GetColor(), Global.GetSmallFontSize( null ), false );
				Widget.SetOnClick( views, R.id.textRoot, EventListView.CreateContextMenuIntent( 0, null ), this );
			}
			return views;
		}
    }

	/**
	 * Locker and home panels are cached in separate fields because they are built for different
	 * widget types; with caching off, a new panel is built on every call.
	 */
	class WeatherCityScrollItem extends ScrollItem {
		private BalanceBYWeather.City City;

		public WeatherCityScrollItem( BalanceBYWeather.City city ) {
			City = city;
		}
		@Override
		RemoteViews CreateRemoteViews() {
			RemoteViews views;
			if ( mIsLocker ) {
				if ( Prefs.CacheRemoteViews()  == false || City.CachedScrollLockerRemoteViews == null )
					City.CachedScrollLockerRemoteViews = City.CreatePanelRemoteViews( GetWidgetType(), this );
				views = City.CachedScrollLockerRemoteViews;
			}
			else {
				if ( Prefs.CacheRemoteViews()  == false || City.CachedScrollRemoteViews == null )
					City.CachedScrollRemoteViews = City.CreatePanelRemoteViews( GetWidgetType(), this );
				views = City.CachedScrollRemoteViews;
			}
			return views;
		}
    }

	/**
	 * Same two-field caching as the weather panel, one cache per widget type.
	 */
	class SMSScrollItem extends ScrollItem {
		private SMSList.SMSItem mItem;

		public SMSScrollItem( SMSList.SMSItem item ) {
			mItem = item;
		}
		@Override
		RemoteViews CreateRemoteViews() {
			RemoteViews views;
			if ( mIsLocker ) {
				if ( Prefs.CacheRemoteViews()  == false || mItem.CachedScrollLockerRemoteViews == null )
					mItem.CachedScrollLockerRemoteViews = mItem.CreateRemoteViews( this, GetWidgetType() );
				views = mItem.CachedScrollLockerRemoteViews;
			}
			else {
				if ( Prefs.CacheRemoteViews()  == false || mItem.CachedScrollRemoteViews == null )
					mItem.CachedScrollRemoteViews = mItem.CreateRemoteViews( this, GetWidgetType() );
				views = mItem.CachedScrollRemoteViews;
			}
			return views;
		}
    }

	/**
	 * Border flags set by the factory during a rebuild and handed, with the row, to the shared
	 * rendering helpers.
	 */
	abstract class BorderedScrollItem extends ScrollItem
	{
		boolean mTopBorderVisible = false;
		boolean mBottomBorderVisible = false;
		
	}

	/**
	 * The cache lives in the factory field, so it is shared by all time rows of this factory.
	 */
	class TimeScrollItem extends ScrollItem 
	{
		public TimeScrollItem() {
		}
		
		@Override RemoteViews CreateRemoteViews() {
			if ( Prefs.CacheRemoteViews()  == false || TimeCachedRemoteViews == null )
				TimeCachedRemoteViews = Global.WSTimeView.CreateRemoteViews( GetWidgetType(), this );
			return TimeCachedRemoteViews;
		}
	}
	
	class LastCallScrollItem extends ScrollItem {
			public LastCallScrollItem() {
			}
			@Override
			RemoteViews CreateRemoteViews() {
				return Global.WSLastCall.CreateRemoteViews( GetWidgetType() );
			}
	}

	/**
	 * The suffix "1" or "2" is appended to the shopper's list key to choose which list to render.
	 */
	class ShopperListScrollItem extends ScrollItem {
		private Shopper.Base mShopper;
		private String mSuffix;
		
			public ShopperListScrollItem( Shopper.Base shopper, String suffix ) {
				mShopper = shopper;
				mSuffix = suffix;
			}
			@Override
			RemoteViews CreateRemoteViews() {
				return mShopper.CreateRemoteViewsForList( mShopper.KeyShopperList + mSuffix, GetWidgetType(), this );
			}
	}

	
	/**
	 * Shows the non-default event filters, and a tap resets them to default; when every filter is
	 * default, the text and icon stay hidden.
	 */
	class SelectedEventListFilter extends ScrollItem
	{
			public SelectedEventListFilter() {
			}
			
			@Override 
			RemoteViews CreateRemoteViews() {
				RemoteViews views = Widget.RemoteViews( R.layout.sel_event_list_filter, R.layout.sel_event_list_filter_nosh );
				views.setViewVisibility( R.id.eventImageSmall, View.GONE );
				views.setViewVisibility( R.id.textText, View.GONE );
				String text = Global.Store.EventListFilter.GetNonDefaultFilterCaptionList();
				EventLog.Write( "SelectedEventListFilter: " + text );
				if ( text.isEmpty() == false ) {
					text =  Global.String( R.string.eventFilterSelected ) + ": " + text;
					views.setViewVisibility( R.id.eventImageSmall, View.VISIBLE );
					views.setViewVisibility( R.id.textText, View.VISIBLE );
					ColorTB color = new ColorTB( "fontColor", R.string.constDefaultFontColor, R.string.constDefaultBackGroundColor );
					Widget.SetText( views, R.id.textText, text, color, Global.GetSmallFontSize( null ), false );
					views.setImageViewResource( R.id.eventImageSmall, android.R.drawable.btn_star );
					views.setOnClickFillInIntent( R.id.textRoot, GetSetByDefaultFillInIntent( this ) );
				}
				return views;
			}
	}
	
	/**
	 * Fill-in intent asking the widget-action broadcast to set the event filter back to default;
	 * it is built once from the first caller's row.
	 */
	static Intent GetSetByDefaultFillInIntent( ScrollItem scrollItem ) 
	{
		if ( mSelectedEventListFilterFillInIntent == null )
			mSelectedEventListFilterFillInIntent = Widget.GetFillInIntent( new Intent( "ru.priralor.android.handyclockwidget.WIDGET_ACTION" ).putExtra( "SetEventFilterByDefault", true ), scrollItem );
		return mSelectedEventListFilterFillInIntent;
	}

}
