/*
 * Builds the app's home-screen widgets as RemoteViews and pushes them through AppWidgetManager.
 * InitWidgetTypeList lazily fills a static registry of Widget objects, each pairing a provider
 * class with an ordered list of WidgetSource objects that many widgets share. DrawAllWidgets marks
 * sources as dirty and, for each registered widget that has placed instances, draws a background
 * with CreateBackGround and then adds each source's views, either freshly built or from a
 * per-source cache. The static mSourceList gathers the names of the sources rebuilt during one
 * pass for the event log, and LastBackground keeps one custom background bitmap until
 * ResetLastBackground clears it. Static helpers for text, colored borders, shadows and click
 * intents serve the sources.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import java.util.ArrayList;

/**
 * One widget layout: the provider class it is pushed to, its size in cells, and the ordered
 * sources whose views fill it.
 */
public class Widget {
	
	/**
	 * Sources are added to their RootID containers in this order, so in the locker widget the
	 * nearest event comes before the time view. The same WidgetSource objects appear in many
	 * widgets, so their flags and caches are shared.
	 */
	ArrayList<WidgetSource> WidgetSourceList = new ArrayList<WidgetSource>();
	/**
	 * IsTime and IsEventList choose the background layout in CreateBackGround; IsEventList also
	 * decides whether the bottom buttons are set up.
	 */
	protected boolean IsTime = true;
	protected boolean IsEventList = true;
	/**
	 * These hooks run just before and after the source views are added in CreateRemoteViews; by
	 * default they do nothing.
	 */
	Runnable BeforeCreateWidget = new Runnable() { @Override public void run() { } };
	Runnable AfterCreateWidget = new Runnable() { @Override public void run() { } };
	

	/**
	 * The bottom bar also needs the showBottomBar preference, which defaults to true.
	 */
	boolean ShowBottomBar = false; 
	// Set for the scroll widgets: they are drawn here only while eventListViewWithoutScroll is on.
	boolean OnlyWithoutScroll = false;
	
	/**
	 * Width and Height are in cells and only size the custom background bitmap, at 70 px per cell,
	 * so 4x2 gives 280x140.
	 */
	private int Width;
	private int Height;
	Class<?> AWPClass;
	
	/**
	 * Passed to every source when it builds its views; Notification also switches the background
	 * and the cache slot used in AddCachedRemoteViews.
	 */
	WidgetSource.WidgetType mWidgetType = WidgetSource.WidgetType.Home;
	/**
	 * Only set by CreateTimeEventWidgetLocker. When it is set and the screen is on, DrawAllWidgets
	 * pushes a fast view with the nearest event and this source before the full one.
	 */
	private TimeView QuickWidget = null;
	
	public Widget(int width, int height, Class<?>awpClass)
	{
		Width = width;
		Height = height;
		AWPClass = awpClass;
	}
	
	private static Widget mWidgetTimeEventListLocker;
	static Widget mWidgetTimeEventListNotification;
	static ArrayList<Widget> mWidgetTypeList = null;
	// The fixed-size widgets' event list: a scroll list of their own (the launcher's lists keep theirs), drawn without scrolling.
	private static WidgetSource mEventList;
	
	/**
	 * Does nothing until Global.WSTimeView exists, and once the list is built it is never rebuilt,
	 * so callers can call it before every draw. The order of additions is the order in which
	 * widgets are drawn.
	 */
	static void InitWidgetTypeList()
	{
	
		if ( mWidgetTypeList == null && Global.WSTimeView != null )
		{
			mWidgetTypeList = new ArrayList<Widget>();
			// mEventList must be set before any factory below calls AddEventWS, or those widgets
			// would get a null source.
			mEventList = new ScrollRemoteViewsFactory( false ).mViewListFromScroll;
			
			mWidgetTimeEventListLocker = CreateTimeEventWidgetLocker(); 
			mWidgetTypeList.add( mWidgetTimeEventListLocker );
			
			// This second instance is not added to mWidgetTypeList, so the draw loops in this
			// class never push it to an app widget. It is reachable only through the static field.
			mWidgetTimeEventListNotification = CreateTimeEventWidgetLocker();
			mWidgetTimeEventListNotification.mWidgetType = WidgetSource.WidgetType.Notification;
			
			// The date-and-events widget has IsTime false, so it gets the event background;
			// CreateRemoteViews also hides its time views.
			Widget w4 = new Widget(4, 1, WidgetDateEventList41.class);
			w4.WidgetSourceList.add( Global.WSTimeView );
			w4.AddEventWS();
			w4.IsTime = false;
			// This sets LayoutID on the shared WSTimeView just before the views are built;
			// TimeView.Reset() of the next widget sets it back.
			w4.BeforeCreateWidget = new Runnable() {	@Override public void run() { Global.WSTimeView.LayoutID = R.layout.widget_date_and_evenlist; mEventList.RootID = R.id.eventListLayout; Global.WSTimeView.NeedsUpdate = true; } };
			// Marking the time view dirty again after the build means the next widget rebuilds it
			// with its own layout instead of reusing the cache made with the date layout.
			w4.AfterCreateWidget = new Runnable() {	@Override public void run() { Global.WSTimeView.NeedsUpdate = true; } };
			
			mWidgetTypeList.add( w4 );
			
			Widget w2 = new WidgetTimeSmall();
			// With IsEventList false, the background uses the time layout and no bottom buttons
			// are set up.
			w2.IsEventList = false;
			mWidgetTypeList.add( w2 );
			

			Widget w2c = new WidgetMonthCalendar();
			w2c.IsEventList = false;
			mWidgetTypeList.add( w2c );
			
			mWidgetTypeList.add( CreateTimeWidget( 4, 1, WidgetTime41.class ) );
			mWidgetTypeList.add( CreateTimeWidget( 3, 1, WidgetTime31.class ) );
			
			mWidgetTypeList.add( CreateTimeEventWidget( 4, 2, WidgetTimeEventList42.class ) );
			mWidgetTypeList.add( CreateTimeEventWidget( 4, 3, WidgetTimeEventList43.class ) );
			mWidgetTypeList.add( CreateTimeEventWidget( 4, 4, WidgetTimeEventList44.class ) );
			mWidgetTypeList.add( CreateTimeEventWidget( 5, 2, WidgetTimeEventList52.class ) );
			mWidgetTypeList.add( CreateTimeEventWidget( 5, 3, WidgetTimeEventList53.class ) );
			
			mWidgetTypeList.add( CreateEventListWidget( 4, 2, WidgetEventList42.class ) );
			mWidgetTypeList.add( CreateEventListWidget( 4, 4, WidgetEventList44.class ) );
			mWidgetTypeList.add( CreateEventListWidget( 3, 1, WidgetEventList31.class ) );
			mWidgetTypeList.add( CreateEventListWidget( 4, 1, WidgetEventList41.class ) );
			mWidgetTypeList.add( CreateEventListWidget( 5, 2, WidgetEventList52.class ) );
			
			// The scroll widgets, drawn here only while their list is shown without scrolling.
			Widget wTimeScroll = new Widget(4, 4, WidgetTimeEventListScroll.class);
			// Holds the scroll list of the scroll factory with time, so this widget shows the same
			// rows as its scroll version.
			wTimeScroll.WidgetSourceList.add( Global.ScrollRemoteViewsFactoryWithTime.mViewListFromScroll );
			wTimeScroll.ShowBottomBar = true;
			wTimeScroll.OnlyWithoutScroll = true;
			mWidgetTypeList.add( wTimeScroll );
			
			Widget wScroll = new Widget(4, 4, WidgetEventListScroll.class);
			wScroll.WidgetSourceList.add( Global.ScrollRemoteViewsFactory_2.mViewListFromScroll );
			wScroll.IsTime = false;
			wScroll.ShowBottomBar = true;
			wScroll.OnlyWithoutScroll = true;
			mWidgetTypeList.add( wScroll );
		}
	}

	/**
	 * Time only: the time view as the one source, with the time background and no bottom buttons.
	 */
	private static Widget CreateTimeWidget( int width, int height, Class<?> awpClass ) {
		Widget widget = new Widget(width, height, awpClass);
		widget.WidgetSourceList.add(Global.WSTimeView);
		widget.IsEventList = false;
		return widget;
	}

	/**
	 * Time view, separator and event list, in that order, with the combined background and the
	 * bottom bar.
	 */
	private static Widget CreateTimeEventWidget( int width, int height, Class<?> awpClass ) {
		Widget widget = new Widget(width, height, awpClass);
		widget.WidgetSourceList.add(Global.WSTimeView);
		widget.WidgetSourceList.add(Global.WSSep);
		widget.AddEventWS();
		widget.ShowBottomBar = true;
		return widget;
	}

	/**
	 * Event list only, with the event background and the bottom bar.
	 */
	private static Widget CreateEventListWidget( int width, int height, Class<?> awpClass ) {
		Widget wEventList = new Widget(width, height, awpClass);
		wEventList.AddEventWS();
		wEventList.IsTime = false;
		wEventList.ShowBottomBar = true;
		return wEventList;
	}

	/**
	 * Nearest event, time view, separator and event list, with the time view as the quick source.
	 */
	static Widget CreateTimeEventWidgetLocker() {
		Widget widget = new Widget(4, 2, WidgetTimeEventListLocker.class);
		widget.WidgetSourceList.add( Global.WSNearestEvent );
		widget.WidgetSourceList.add(Global.WSTimeView);
		widget.WidgetSourceList.add(Global.WSSep);
		widget.AddEventWS();
		widget.ShowBottomBar = true;
		widget.QuickWidget = Global.WSTimeView;
		return widget;
	}
	
	/**
	 * Pushes only the bare background of each drawn widget that has instances, with no source
	 * views, then clears the scroll lists and rebuilds the notification. A partial wake lock keeps
	 * the CPU running through the updates and is released at the end. If the registry can't be
	 * built yet, nothing is pushed.
	 */
	public static void DrawAllWidgetsEmptyScreen()
	{
		final PowerManager.WakeLock wl = ((PowerManager) Global.Context.getSystemService( Context.POWER_SERVICE )).newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "HandyClock_DrawEmptyScreen" );
		wl.acquire();
		
		InitWidgetTypeList();
		
		if ( mWidgetTypeList != null )
		{
			for ( Widget wp: mWidgetTypeList )
			{
				AppWidgetManager awm = AppWidgetManager.getInstance( Global.Context );
				ComponentName widgetClass = new ComponentName( Global.Context, wp.AWPClass );
				if ( awm.getAppWidgetIds( widgetClass ).length > 0 && wp.IsDrawn() )
					awm.updateAppWidget( widgetClass, wp.CreateBackGround() );
			}
			// Scroll collections are only used from HONEYCOMB on, so older systems skip them.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
				ScrollRemoteViewsFactory.Update( ScrollRemoteViewsFactory.ScrollUpdateType.ClearScreen );

			if ( MainService.Instance != null )
				MainService.Instance.CreateNotification(); 
			
		}
		
		wl.release();
	}

	static public enum When { OnlyWhenScreenOn, EvenIfScreenOff };
	
	/**
	 * Marks sources dirty, builds every drawn widget that has placed instances, and logs the names
	 * of the sources rebuilt during the pass.
	 */
	public static void DrawAllWidgets( When when, String reason, boolean allNeedUpdate )
	{
		// While the event list has never been updated, the status row shows a message. A
		// non-normal exit takes precedence; otherwise, when a first-update delay is set, it shows
		// the time from now to FirstUpdateTime plus one minute and the clock time of
		// FirstUpdateTime.
		if ( !Global.EventList().WasUpdated && !MainService.NormalExit() )
			Global.WSStatusMessage.Set( Global.String( R.string.nonNormalExit ) );
		else if ( !Global.EventList().WasUpdated && Global.GetPrefStringAsInt( "firstUpdateDelay", 0 ) != 0 )
			Global.WSStatusMessage.Set( Global.String( R.string.updateIsSheduled ) + " " +
				DateTime.IntervalFromNowToString( MainService.FirstUpdateTime + DateTime.MillsInMinute.intValue(), false, false ) + " " + 
				Global.String( R.string.in ) + " " +
				DateTime.TimeToStringMin( MainService.FirstUpdateTime )
			);

		// The scroll collections are updated whatever the screen state or the value of when is.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
			ScrollRemoteViewsFactory.Update( ScrollRemoteViewsFactory.ScrollUpdateType.Normal );
		
		// With OnlyWhenScreenOn and the screen off, nothing more is done. With EvenIfScreenOff the
		// views are still built, which refreshes the caches and clears the flags, but
		// updateAppWidget is called only while the screen is on.
		if ( MainService.ScreenOn || when == When.EvenIfScreenOff )
		{
			EventLog.StartTimer();
			// A full update marks every source; otherwise only the nearest event is marked, and
			// only when the event list's notification flag is set.
			if ( allNeedUpdate )
				AllNeedUpdate();
			else if ( Global.EventListView.NeedsUpdateNotification ) //if not all but notification
				Global.WSNearestEvent.SetNeedsUpdate();
			
			// When the month calendar shows events, a changed event list also makes the time view
			// dirty.
			if ( Global.EventListView.NeedsUpdate && Global.GetPref( "showMonthCalendarEvents", false ))
				Global.WSTimeView.SetNeedsUpdate();
			
			Widget.InitWidgetTypeList();
			if ( Widget.mWidgetTypeList != null )
			{
				// The event lists drawn without scrolling hold the event list view's rows.
				if ( Global.EventListView.NeedsUpdate )
					for ( WidgetSource list : new WidgetSource[] { mEventList, Global.ScrollRemoteViewsFactoryWithTime.mViewListFromScroll, Global.ScrollRemoteViewsFactory_2.mViewListFromScroll } )
						list.SetNeedsUpdate();
				// Reset for each pass; the add methods append "Name, " for each source they build,
				// and the result is logged at the end.
				mSourceList = "";
				for ( Widget wp: Widget.mWidgetTypeList )
				{
					if ( !wp.IsDrawn() )
						continue;
					
					AppWidgetManager awm = AppWidgetManager.getInstance( Global.Context );
					ComponentName widgetClass = new ComponentName( Global.Context, wp.AWPClass );
					// Only provider classes with placed instances are built, so sources used only
					// by unplaced widgets keep their dirty flags.
					if ( awm.getAppWidgetIds( widgetClass ).length != 0 )
					{
						// The quick view shows the nearest event and the time at once, and the
						// full view below then replaces it.
						if ( wp.QuickWidget !=  null && MainService.ScreenOn )
							awm.updateAppWidget( widgetClass, wp.CreateQuickRemoteViews() );
							
						// Built even with the screen off, so the cached views and flags stay
						// current for the next push.
						RemoteViews rv = wp.CreateRemoteViews();
						if ( MainService.ScreenOn )
							awm.updateAppWidget( widgetClass, rv );
					}
				}
			
				if ( allNeedUpdate )
					Widget.mSourceList = "all " + Widget.mSourceList;
			
				EventLog.Finish( String.format( "DrawAllWidgets(%s) ", reason ), mSourceList );
			}
		}
	}
	
	
	
	/**
	 * True for every widget except the scroll ones, which are drawn only while
	 * eventListViewWithoutScroll is on.
	 */
	boolean IsDrawn() {
		return !OnlyWithoutScroll || Prefs.mEventListViewWithoutScroll;
	}

	/**
	 * Reset must come before BeforeCreateWidget, because the date widget's hook changes the time
	 * view's LayoutID and a later Reset would undo that change.
	 */
	RemoteViews CreateRemoteViews()
	{
		RemoteViews rv = CreateBackGround();
		
		for (WidgetSource ws : WidgetSourceList )
			ws.Reset();
		
		BeforeCreateWidget.run();
		// With caching on, only dirty sources are rebuilt and the others are cloned from their
		// last views; without it, every source is built fresh.
		if ( Prefs.CacheRemoteViews() )
			AddCachedRemoteViews( rv );
		else
			AddRemoteViews( rv );
		AfterCreateWidget.run();
		
		if ( WidgetDateEventList41.class.equals( AWPClass ) )
		{
			rv.setViewVisibility( R.id.labelTime, View.GONE );
			rv.setViewVisibility( R.id.labelAMPM, View.GONE );
			rv.setViewVisibility( R.id.imageTime, View.GONE );
		}
		
		return rv;
	}
	
	/**
	 * Builds the nearest event and the quick source directly, without the cache or the dirty
	 * flags. The nearest event is added only when there is one.
	 */
	private RemoteViews CreateQuickRemoteViews() {
		RemoteViews rvQuick = CreateBackGround();
		if ( Global.EventList().Nearest != null )
			rvQuick.addView( R.id.layoutWidgetContent, Global.WSNearestEvent.CreateRemoteViews( mWidgetType ) );
		rvQuick.addView( R.id.layoutWidgetContent, QuickWidget.CreateRemoteViews( mWidgetType ) );
		return rvQuick;
	}
	
	/**
	 * Static, so it gathers the names from every widget built in one pass.
	 */
	private static String mSourceList = "";
	
	/**
	 * Builds each source anew and skips any that returns null, meaning it has nothing to show. The
	 * dirty flags are left untouched.
	 */
	void AddRemoteViews( RemoteViews parent )
	{
		for ( WidgetSource ws: WidgetSourceList )
		{
			RemoteViews rv = ws.CreateRemoteViews( mWidgetType );
			if ( rv != null )
			{
				mSourceList += ws.Name + ", ";
				parent.addView( ws.RootID, rv );
			}
		}
	}
	
	/**
	 * Each source keeps a separate cached view per widget type, because Notification and Home
	 * render differently. A view is rebuilt only when that type's flag is set, and only
	 * rebuilt sources are named in mSourceList. The cached copy is cloned before it is added, so
	 * the cache is never attached to a parent itself.
	 */
	void AddCachedRemoteViews( RemoteViews parent )
	{
		for ( WidgetSource ws: WidgetSourceList )
		{
			if ( mWidgetType == WidgetSource.WidgetType.Notification )
			{
				if ( ws.NeedsUpdateNotification ) 
				{
					ws.LastRemoteViewsNotification = ws.CreateRemoteViews( mWidgetType );
					// The flag is cleared even when the result is null, so a source with nothing
					// to show stays empty until it is marked again. A home source shared by three
					// widgets is built for the first and cloned for the other two.
					ws.NeedsUpdateNotification = false;
					if ( ws.LastRemoteViewsNotification != null )
						mSourceList += ws.Name + ", ";
				}
				if ( ws.LastRemoteViewsNotification != null )
				 	parent.addView( ws.RootID, Clone( ws.LastRemoteViewsNotification ) );
			}
			else 
			{ 
				if ( ws.NeedsUpdate ) 
				{
					ws.LastRemoteViews = ws.CreateRemoteViews( mWidgetType );
					ws.NeedsUpdate = false;
					if ( ws.LastRemoteViews != null )
						mSourceList += ws.Name + ", ";
				}
				if ( ws.LastRemoteViews != null )
				 	parent.addView( ws.RootID, Clone( ws.LastRemoteViews ) );
			}
			
		}
	}
	
	/**
	 * Returns the text "null" for a null source instead of failing.
	 */
	static String GetClassName( WidgetSource object )
	{
		String result = "null";
		if ( object != null )
			result = DebugApp.GetClassName( object.getClass().toString() );
		return result;
	}

	/**
	 * Builds the root layout with one background child: time only gives the time background,
	 * events only gives the event background, and both or neither give the combined one.
	 */
	RemoteViews CreateBackGround()
	{
		RemoteViews rv = new RemoteViews( Global.Context.getPackageName(), R.layout.widgetroot );
		
		rv.removeAllViews( R.id.layoutWidgetRoot );

		if ( IsTime && !IsEventList )
			rv.addView( R.id.layoutWidgetRoot, new RemoteViews( Global.Context.getPackageName(), R.layout.widget_background_time ) );
		else if ( !IsTime && IsEventList )
			rv.addView( R.id.layoutWidgetRoot, new RemoteViews( Global.Context.getPackageName(), R.layout.widget_background_event ) );
		else 
			rv.addView( R.id.layoutWidgetRoot, new RemoteViews( Global.Context.getPackageName(), R.layout.widget_background_time_event ) );
		
		final boolean background = Global.GetPref( "widgetBackGround", true ); 
		final boolean backgroundCustom = Global.GetPref( "widgetBackGroundCustom", false );
		// The tap action opens the context menu by default. The click handlers added below are set
		// only when this intent is not null.
		PendingIntent intent = AppSelectPreference.GetActionPIntent( "contextMenuTapAction", "openContextMenu", "", null, 0L );
		rv.setOnClickPendingIntent( R.id.layoutWidgetBackGroundMain, intent );
		
		// Notifications hide both background views and use the notification background color
		// instead.
		if ( mWidgetType == WidgetSource.WidgetType.Notification )
		{
			rv.setViewVisibility( R.id.widgetBackGroundImageView, View.GONE );
			rv.setViewVisibility( R.id.widgetBackGroundLinearLayout, View.GONE );
			ApplyNotificationBackgroundColor( rv, R.id.layoutWidgetBackGroundMain, mWidgetType );
			if ( intent != null )
				rv.setOnClickPendingIntent( R.id.layoutWidgetRoot, intent );
		}
		else if ( background )
		{
			if ( backgroundCustom )
			{
				rv.setViewVisibility( R.id.widgetBackGroundImageView, View.VISIBLE );
				rv.setViewVisibility( R.id.widgetBackGroundLinearLayout, View.GONE );
				if ( intent != null )
					rv.setOnClickPendingIntent( R.id.widgetBackGroundImageView, intent );
				// LastBackground is static, so the bitmap made for the first widget that reaches
				// here is reused by every widget until ResetLastBackground clears it.
				if ( LastBackground == null )
					LastBackground = GetBackGroundBitmap( Width * 70, Height * 70 );
				rv.setImageViewBitmap( R.id.widgetBackGroundImageView, LastBackground );
				
				// The bitmap is drawn opaque, so the color's alpha is applied to the view instead;
				// an alpha of 0x80 gives setAlpha(128).
				int trasparency = Color.alpha( Global.GetPrefColorDefID("backgroundColor", R.string.constDefaultBackGroundColor ) );
				rv.setInt( R.id.widgetBackGroundImageView, "setAlpha", trasparency );
			}
			else
			{
				rv.setViewVisibility( R.id.widgetBackGroundImageView, View.GONE );
				rv.setViewVisibility( R.id.widgetBackGroundLinearLayout, View.VISIBLE );
				// Without a custom background, the current theme supplies the background drawable.
				rv.setInt( R.id.widgetBackGroundLinearLayout, "setBackgroundResource", Theme.GetResID("BackgroundResID") );
				if ( intent != null )
					rv.setOnClickPendingIntent( R.id.widgetBackGroundLinearLayout, intent );
				
			}
		}
		else
		{
			rv.setViewVisibility( R.id.widgetBackGroundImageView, View.GONE );
			rv.setViewVisibility( R.id.widgetBackGroundLinearLayout, View.GONE );
			if ( intent != null )
				rv.setOnClickPendingIntent( R.id.layoutWidgetRoot, intent );
				
		}
		
		if ( ShowBottomBar && Global.GetPref( "showBottomBar", true ) )
			rv.setViewVisibility( R.id.widgetBackgroundBottomBar, View.VISIBLE );
		
		// Only event-list widgets get the bottom buttons.
		if ( IsEventList )
			 SetupBackroundButtons( rv, mWidgetType );
		
		return rv;
	}
	
	/**
	 * Does nothing unless the type is Notification.
	 */
	static void ApplyNotificationBackgroundColor( RemoteViews rv, int viewID, WidgetSource.WidgetType wigetType )
	{
		if ( wigetType == WidgetSource.WidgetType.Notification )
			SetBackGroundColor( rv, viewID, Global.GetPrefColorDefID("notificationBackgroundColor", R.string.constDefaultBackGroundColor ) );
	}

	/**
	 * Sets up the bottom buttons: the right button gets its tap action, and the reset-filter
	 * button is shown only on home widgets while the event filter differs from its default.
	 */
	static void SetupBackroundButtons(RemoteViews rv, WidgetSource.WidgetType widgetType) {
		rv.setViewVisibility( R.id.widgetBottomButtonRight, View.VISIBLE );
		// The right bottom button is hidden when its tap action is set to "noApp".
		if ( Global.Prefs_2.getString( "widgetBottomButtonRightTapAction", "openContextMenu" ).equals( "noApp" ) ) 
			rv.setViewVisibility( R.id.widgetBottomButtonRight, View.GONE );
		else
			rv.setOnClickPendingIntent(
				R.id.widgetBottomButtonRight,
				AppSelectPreference.GetActionPIntent( "widgetBottomButtonRightTapAction", "openContextMenu", null, null, 0L ) 
			);
		
		// Hidden first, so a view that is not Home, or whose filter is at its default, never shows
		// the button.
		rv.setViewVisibility( R.id.widgetBottomButtonResetFilter, View.GONE );
		if ( !Global.EventListFilter().IsSetByDefault() && widgetType == WidgetSource.WidgetType.Home )
		{
			rv.setViewVisibility( R.id.widgetBottomButtonResetFilter, View.VISIBLE );
			EventListFilter.SetupSetByDefaultPIntent( rv, R.id.widgetBottomButtonResetFilter );
		}
	}
	
	static private Bitmap LastBackground = null;
	
	static void ResetLastBackground() { LastBackground = null; };
	
	/**
	 * Draws a black rounded rectangle over the full area and then the opaque preference color 1 px
	 * smaller at the right and bottom, leaving a thin black edge there. Both shapes start at 1,1
	 * and use a 5 px corner radius.
	 */
	private static Bitmap GetBackGroundBitmap( int width, int height )
	{
		Bitmap bitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas( bitmap );
        Paint p = new Paint();
        int color = Global.GetPrefColorDefID( "backgroundColor", R.string.constDefaultBackGroundColor );
        // The alpha is dropped here; CreateBackGround applies it through setAlpha.
        color = Color.rgb( Color.red( color ), Color.green( color ), Color.blue( color ) );
        p.setColor( color );
	
        Paint shadow = new Paint();
        shadow.setColor( Color.BLACK );
        
        canvas.drawRoundRect(new RectF(1, 1, width, height), 5, 5, shadow); 
        canvas.drawRoundRect(new RectF(1, 1, width - 1, height - 1), 5, 5, p); 
        return bitmap;
	}
	
	/**
	 * On versions up to ECLAIR_MR1 the color is not applied at all.
	 */
	static void SetBackGroundColor(RemoteViews rv, int viewID, int color) {
		if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 )
			rv.setInt( viewID, "setBackgroundColor", color );
	}
	
	/**
	 * Wraps innerRV in a layout with four colored borders: fillParent picks the filling layout
	 * over the wrapping one, and the bottom border is hidden only when info says so, so a null
	 * info shows all four.
	 */
	static RemoteViews CreateRemoteViewWithColoredBorder( int color, boolean fillParent, RemoteViews innerRV, ScrollRemoteViewsFactory.BorderedScrollItem info )
	{
		RemoteViews result = null;
		if ( fillParent )
			result = new RemoteViews( Global.Context.getPackageName(), R.layout.widget_colorborder2pad );
		else
			result = new RemoteViews( Global.Context.getPackageName(), R.layout.widget_colorborder_wrap );
		
		SetBackGroundColor( result, R.id.leftBorder, color );
		SetBackGroundColor( result, R.id.rightBorder, color );
		SetBackGroundColor( result, R.id.topBorder, color );
		if ( info != null && !info.mBottomBorderVisible )
			result.setViewVisibility( R.id.bottomBorder, View.GONE );
		else
		{
			result.setViewVisibility( R.id.bottomBorder, View.VISIBLE );
			SetBackGroundColor( result, R.id.bottomBorder, color );
		}
		result.removeAllViews( R.id.todayContent );
		result.addView( R.id.todayContent, innerRV );
		return result;
	}
	
	/**
	 * Built-in themes decide shadows themselves; a custom theme uses the user's textWithShadow
	 * preference. Both default to true.
	 */
	static boolean IsShadow()
	{
		return !Theme.IsCustom() ? 
				Theme.GetBoolean( "textWithShadow", true ) : Global.GetPref( "textWithShadow", true );
	}
	
	static void SetPendingIntentFlag( Intent intent )
	{
		intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT );
	}
	
	/**
	 * Looks up the names of five widget info XML resources and discards the results.
	 */
	void UseUnusedItems( Context context )
	{
		context.getResources().getResourceName( R.xml.widgetdateandeventlist41_info );
		context.getResources().getResourceName( R.xml.widgeteventlist42_info );
		context.getResources().getResourceName( R.xml.widgettime21_info );
		context.getResources().getResourceName( R.xml.widgettime41_info );
		context.getResources().getResourceName( R.xml.widgettimeandeventlist42_info );
	}
	
	/**
	 * Sets the text, the preference font color, the size and single-line mode; SetText then
	 * overrides the color.
	 */
	static void SetupTextView(String text, RemoteViews parent, int viewID, float fontSize, boolean singleLine) {
		parent.setTextViewText( viewID, text );
		int fontColor = Global.GetPrefColorDefID( "fontColor", R.string.constDefaultFontColor );
		parent.setTextColor( viewID, fontColor );
		parent.setFloat( viewID, "setTextSize", fontSize );
		parent.setBoolean( viewID, "setSingleLine", singleLine );
	}
	
	/**
	 * Adds the two shopper sources, DrShopper first.
	 */
	static void AddEventsToWidgetSourceList( ArrayList<WidgetSource> pWidgetSourceList, SharedPreferences prefs )
	{
		pWidgetSourceList.add( Shopper.GetDrShopper() );			
		pWidgetSourceList.add( Shopper.GetLazyShopper() ) ;
	}

	// EventListView draws no rows itself: the event list (with the missed call, last call, SMS,
	// weather, balances, shoppers and status rows) is a scroll list drawn without scrolling.
	void AddEventWS() {
		WidgetSourceList.add( mEventList );
	}
	
	/**
	 * EventListView is marked too, and DrawAllWidgets reads its flag to mark the three event-list
	 * sources, so this covers the lists indirectly.
	 */
	static void AllNeedUpdate() {
		Global.WSTimeView.SetNeedsUpdate();
		Global.WSMonthCalendarView.SetNeedsUpdate();

		Global.Store.WSBalanceBYWeather.SetNeedsUpdate();
		Global.Store.WSBalanceByList.SetNeedsUpdate();
		Global.Store.WSAnyBalanceList.SetNeedsUpdate();

		Global.WSLastCall.SetNeedsUpdate();
		Global.WSSMSList.SetNeedsUpdate();
		Shopper.GetLazyShopper().SetNeedsUpdate();
		Shopper.GetDrShopper().SetNeedsUpdate();

		Global.WSSep.SetNeedsUpdate();
		Global.EventListView.SetNeedsUpdate();
		Global.WSNearestEvent.SetNeedsUpdate();
	}
	
	/**
	 * The background is first reset to 0, so a reused view loses an old color; a non-zero
	 * color.Background is then applied on top.
	 */
	static void SetText(RemoteViews rv, int viewID, String text, ColorTB color, float fontSize, boolean singleLine ) {
		SetupTextView( text, rv, viewID, fontSize, singleLine );
		rv.setTextColor( viewID, color.Text );
		SetBackGroundColor( rv, viewID, 0 );
		if ( color.Background != 0 )
			SetBackGroundColor( rv, viewID, color.Background );
	}
	
	/**
	 * Adds one small text row whose layout follows IsShadow, with its image hidden and a
	 * transparent background.
	 */
	static void AddSmallText(RemoteViews smallView, int rootID, String text ) {
		RemoteViews rvSmall = Widget.RemoteViews( R.layout.text_width_fill, R.layout.text_width_fill_nosh );
		rvSmall.setViewVisibility( R.id.eventImageSmall, View.GONE );
		Widget.SetText( rvSmall, R.id.textText, text, new ColorTB( "fontColor", R.string.constDefaultFontColor, R.string.constTransparentColor ), Global.GetSmallFontSize( null ), false );
		smallView.addView( rootID, rvSmall );	
	}

	/**
	 * Rows in a scroll list get a fill-in intent merged into the list's template; other views get
	 * their own PendingIntent. A null intent leaves the view without a click action.
	 */
	static void SetOnClick( RemoteViews rv, int viewID, Intent intent, ScrollRemoteViewsFactory.ScrollItem scrollItem )
	{
		if ( intent != null )
		{
			if ( scrollItem != null )
				rv.setOnClickFillInIntent( viewID, GetFillInIntent( intent, scrollItem ) );
			else
				rv.setOnClickPendingIntent( viewID, CreatePIntent( intent ) );
		}
	}

	/**
	 * Wraps any target in a WidgetActionReciever intent that carries the row position. For a
	 * foreign action it stores the action, the first category, the package, and startService when
	 * the action contains "service" in any case, else startActivity; a START_SERVICE action gives
	 * startService. The extras are copied last and can override those keys.
	 */
	static Intent GetFillInIntent( Intent intent, ScrollRemoteViewsFactory.ScrollItem scrollItem ) {
		AppSelectPreference.PutComponentToExtra( intent );
		Intent fillIntent = new Intent( WidgetActionReciever.Action ); 
		fillIntent.putExtra( ScrollRemoteViewsFactory.ScrollItem.EXTRA_ITEM_POS, scrollItem.ID );
		if ( intent != null )
		{
			if ( intent.getAction() == null || !intent.getAction().equals( WidgetActionReciever.Action ) )
			{
				fillIntent.putExtra( "action", intent.getAction() );
				if ( intent.getCategories() != null )
					fillIntent.putExtra( Widget.EXTRA_CATEGORY, (String)(intent.getCategories().toArray())[0] );
				if ( intent.getPackage() != null )
					fillIntent.putExtra( Widget.EXTRA_PACKAGE_NAME, intent.getPackage() );
				if ( intent.getAction() != null && intent.getAction().toLowerCase().contains( "service" ) )
					fillIntent.putExtra( "startService", true );
				else
					fillIntent.putExtra( "startActivity", true );
			}
			if ( intent.getExtras() != null )
				fillIntent.putExtras( intent.getExtras() );
		}
		return fillIntent;
	}
	
	/**
	 * Own widget actions become broadcasts limited to this package and use the mutable flags;
	 * anything else starts an activity with CLEAR_TOP and BROUGHT_TO_FRONT as an immutable intent
	 * that replaces any current one. Each call takes a new request code from ContextMenu.
	 */
	static PendingIntent CreatePIntent( Intent intent )
	{
		PendingIntent result = null;
		if ( intent != null )
		{
			if ( intent.getAction() != null && intent.getAction().equals( WidgetActionReciever.Action ) )
			{
				result = PendingIntent.getBroadcast( Global.Context, ContextMenu.GetPendingIntentRequestCode(), intent.setPackage( Global.Context.getPackageName() ), GetActionPIFlags() );
			}
			else
			{
				Widget.SetPendingIntentFlag( intent );
				result = PendingIntent.getActivity( Global.Context, ContextMenu.GetPendingIntentRequestCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE );
			}
		}
		return result;
	}
	
	/**
	 * Builds a widget action intent limited to this package, with extraKey set to true.
	 */
	public static Intent CreateWidgetActionIntent( String extraKey ) {
		return new Intent( WidgetActionReciever.Action ).setPackage( Global.Context.getPackageName() ).putExtra( extraKey, true );
	}

	/**
	 * Fill-in intents are merged into action PendingIntents, so they stay mutable.
	 */
	public static int GetActionPIFlags() {
		return PendingIntent.FLAG_UPDATE_CURRENT | ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0 );
	}

	/**
	 * Returns null for null. From P on, the copy constructor is used; earlier versions use
	 * clone().
	 */
	static RemoteViews Clone( RemoteViews rv ) {
		if ( rv == null )
			return null;
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? new RemoteViews( rv ) : rv.clone();
	}

	/**
	 * Builds every registered widget, which also clears cached flags and appends to mSourceList.
	 * It needs InitWidgetTypeList to have built the list first.
	 */
	static String GetWidgetDebugInfo()
	{
		StringBuilder result = new StringBuilder();
		result.append( "====================================\nWidgetInfo\n" );
		for ( Widget wp: mWidgetTypeList )
			AddWidgetDebugInfo( result, wp.AWPClass, wp.CreateRemoteViews() );
		return result.toString();
	}

	/**
	 * Only classes with placed instances are checked: the views are applied to a throwaway
	 * LinearLayout, and any exception is recorded instead of thrown.
	 */
	private static void AddWidgetDebugInfo( StringBuilder result, Class<?> widgetClass, RemoteViews rv )
	{
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance( Global.Context );
        ComponentName name = new ComponentName( Global.Context, widgetClass );
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds( name );
        if ( appWidgetIds.length != 0 )
        {
        	try
	        {
	        	result.append( "Widget " + name.getClassName() + "\n" );
	        	ViewGroup rootView = new LinearLayout( Global.Context );        	
	        	rv.apply( Global.Context, rootView);
	        	
	        	result.append( "ok\n" );
	        }
        	catch( Exception e ) {
	        	result.append( DebugApp.GetErrorInfo( name.getClassName(), e ) + "\n" );
	        } 
        }
	}

	/**
	 * Picks the layout with a text shadow or the one without, according to IsShadow.
	 */
	static RemoteViews RemoteViews(int withShadow, int withoutShadow) {
		return Widget.IsShadow() ?
				new RemoteViews( Global.Context.getPackageName(), withShadow ) :
		     	new RemoteViews( Global.Context.getPackageName(), withoutShadow );
	}

	/**
	 * Extra keys written by GetFillInIntent for the target's package and category.
	 */
	static final String EXTRA_PACKAGE_NAME = "packageName";

	static final String EXTRA_CLASS_NAME = "className";

	static final String EXTRA_CATEGORY = "category";
}
