/*
 * Keeps a static cache of user preferences and sends a preference usage report to Google
 * Analytics. UpdateCache reads every cached setting through Global helpers and performs a one-time
 * flag migration. It then rebuilds PermissionCheck's list, which depends on the enabled event
 * types. SendGoogleAnalyticPreferenceReport opens a tracker session and reports the app version, a
 * fixed set of preferences through the AddPrefsEvent helpers, and a usage-duration bucket from
 * GetUsageCaption. It adds the placed widget classes through AddWidget, then dispatches and stops
 * the session. A few getters read their preference live instead of from the cache.
 */
package ru.priralor.android.handyclockwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.graphics.Color;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class Prefs {
	
	/**
	 * Every m-field here is only a copy filled by UpdateCache. Until it first runs they hold Java
	 * defaults (null, false, 0), and they change only when it runs again.
	 */
	static String mTheme;

	static boolean mHideWithoutChanges;

	static int mPerDayThresholdMoney;
	static int mPerDayThresholdTraffic;
	static int mPerDayThresholdMinute;
	static int mPerDayThresholdCount;

	static int mBalanceWarningBorderMoney;
	static int mBalanceWarningBorderTraffic;
	static boolean mBalanceShowCaption;
	static boolean mBalanceAccountSeparateLine;
	static boolean mBalanceAccountShowCaption;
	static boolean mBalanceNoFractionalInWidget;

	static boolean mEventListGroupByDate;
	static boolean mEventListCompactView;
	static boolean mTodayEventsBold;
	static boolean mShowTodayBorder;
    static boolean mTodayEvent;

    static boolean mCalendarRecurrentOptimize;
	static boolean mHideTodayOccuredEvents;
	static boolean mHideTodayOccuredEventsRecurrent;
	static boolean mShowMonthCalendarEvents;
    static boolean mShowMonthCalendarEventsSelected;
	static int mMonthCalendarDayoffColorBackground;
	static int mRecurrentEventsMaxCount;
	static int mBalanceLongCaptionLen;
	static int mBalanceShortCaptionLen;
	static boolean mBalanceShowLastChangesInWidget;
	static boolean mBalanceBYChangesPerDay;

	static boolean mCustomFontSize;
	static float mMainFontSize;
	static float mSmallFontSize;

	static boolean mBalanceAtBottom;
	static boolean mBalanceFolding;
    static boolean mMonthCalendarTapToggle;

    /**
     * Unlike the cached fields, these four getters read the preference on every call, so a change
     * takes effect without UpdateCache.
     */
    static boolean TestContentProviderData() { return Global.GetPref("testContentProviderData", false);  }
    static boolean CacheRemoteViews() { return Global.GetPref("widgetSourceRemeberLastRemoteViews", false); }
    static boolean AlarmInEventList() { return Global.GetPref("showAlarmTimeInEventList", true);  }

    static boolean EmptyDaysInWidget() { return Global.GetPref( "eventListViewShowEmptyDays", false );  }

	public static void UpdateCache()
	{
        // Runs once: after the flag is written, later calls skip this block.
        // fontColorsNotFromTheme is switched on only if firstDialogShown was already true at that
        // moment.
        if ( !Global.Prefs_2.getBoolean( "turnThemeCustomOnOccured", false ) ) {
            Global.SetPrefAsync( "turnThemeCustomOnOccured", true );
            if ( Global.Prefs_2.getBoolean( "firstDialogShown", false ) )
                Global.SetPrefAsync("fontColorsNotFromTheme", true);
        }
        mTheme = Global.GetPrefString( "theme", "Dark");
		mHideWithoutChanges = Global.GetPref( "balanceHideWithoutChanges", false );

		mPerDayThresholdMoney = Global.GetPrefStringAsInt( "balanceBYPerDayThresholdMoney", 0 );
		mPerDayThresholdTraffic = Global.GetPrefStringAsInt( "balanceBYPerDayThresholdTraffic", 0 );
		mPerDayThresholdMinute = Global.GetPrefStringAsInt( "balanceBYPerDayThresholdMinute", 0 );
		mPerDayThresholdCount = Global.GetPrefStringAsInt( "balanceBYPerDayThresholdCount", 0 );

        mBalanceNoFractionalInWidget = Global.GetPref("balanceNoFractionalInWidget", true );
		// Defaults for these limits are taken from string resource IDs rather than literals.
		mBalanceWarningBorderMoney = Global.GetPrefIntDefID( "balanceBYWarningBorderMoney",  R.string.constDefaultWarningBorderMoney );
		mBalanceWarningBorderTraffic = Global.GetPrefIntDefID( "balanceBYWarningBorderTraffic",  R.string.constDefaultWarningBorderTraffic );
		mBalanceShowCaption = Global.GetPref( "balanceShowCaption",  false );
		mBalanceAccountSeparateLine = Global.GetPref( "balanceAccountSeparateLine",  true );
		mBalanceAccountShowCaption = Global.GetPref( "balanceAccountShowCaption",  true );

		mEventListGroupByDate = Global.GetPref( "eventListGroupByDate",  true );
		mEventListCompactView = Global.GetPref( "eventListCompactView",  false );

		mTodayEventsBold = Global.GetPref( "eventListTodayEventsBold",  false );

		mShowTodayBorder = Global.GetPref( "eventListShowTodayBorder",  true );

        mTodayEvent = Global.GetPref( "eventListWidgetTodayEvent",  true );

		mCalendarRecurrentOptimize = Global.GetPref( "calendarRecurrentOptimize",  false );

		mRecurrentEventsMaxCount = Global.GetPrefStringAsInt( "recurrentEventsMaxCount",  5 );

		mHideTodayOccuredEvents = Global.GetPref( "hideTodayOccuredEvents",  true );
		mHideTodayOccuredEventsRecurrent = Global.GetPref( "hideTodayOccuredEventsRecurrent",  false );

		mShowMonthCalendarEvents = Global.GetPref( "showMonthCalendarEvents",  false );
        mShowMonthCalendarEventsSelected = Global.GetPref( "showMonthCalendarEventsSelected",  false );

		mMonthCalendarDayoffColorBackground = Global.GetPrefColorDefID( "monthCalendarDayoffColorBackground",  R.string.constDefaultMonthCalendarDayoffColorBackground );

		mBalanceLongCaptionLen = Global.GetPrefStringAsInt( "balanceLongCaptionLen",  8 );
		mBalanceShortCaptionLen = Global.GetPrefStringAsInt( "balanceShortCaptionLen",  16 );
		mBalanceShowLastChangesInWidget = Global.GetPref( "balanceShowLastChangesInWidget",  true );
		mBalanceBYChangesPerDay = Global.GetPref( "balanceBYChangesPerDay",  true );

		mCustomFontSize = Global.GetPref( "customFontSize",  false );
		mMainFontSize = Global.GetPrefFloatDefID( "mainFontSize",  R.string.constDefaultMainFontSize );
		mSmallFontSize = Global.GetPrefFloatDefID( "smallFontSize",  R.string.constDefaultSmallFontSize );

		mBalanceFolding = Global.GetPref( "balanceFolding",  false );
		mBalanceAtBottom = Global.GetPref( "balanceAtBottom",  false );

        // True only when tap toggle is enabled and the month calendar is shown; for example, tap
        // toggle on with showMonthCalendar off gives false.
        mMonthCalendarTapToggle = !Global.GetPref( "monthCalendarTapToggle",  false ) || !Global.GetPref( "showMonthCalendar",  true )
                ? false : true;


        // Rebuilt last so the permission list follows the event types enabled right now.
        PermissionCheck.CreatePermitionCheckList();
	}

	/**
	 * GA_CAT is the category of the second event each helper sends; GA_ACTION and GA_LABEL fill
	 * the first event, whose category itself carries the preference name and value.
	 */
	private static final String GA_CAT = "HC_Prefs";
	private static final String GA_ACTION = "HC_Action";
	private static final String GA_LABEL = "HC_Value";

	/**
	 * Order matters: the session starts before any event is tracked, and dispatch happens before
	 * the session stops. Version, preferences, usage duration and widgets are sent in that order,
	 * then a page view.
	 */
	static void SendGoogleAnalyticPreferenceReport() {
		try {
            GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
            tracker.setSampleRate(100);
            tracker.startNewSession( "UA-00000000-0", Global.Context);
            // The version is sent twice, once as its own category and once under GA_CAT, following
            // the same two-event pattern as the helpers.
            tracker.trackEvent("Prefs_Version", "", MainActivity.GetVersion(), 1);
            tracker.trackEvent(GA_CAT, "Prefs_Version", MainActivity.GetVersion(), 1);
            {
                // events
                AddPrefsEventBoolPar(tracker, "eventListWidgetShowAnyBalance", false);
                // Each default passed here is the value reported for users who never changed that
                // setting.
                AddPrefsEventBoolPar(tracker, "eventListWidgetShowGTasks", false);
                AddPrefsEventBoolPar(tracker, "eventListWidgetShowBalanceBY", false);
                AddPrefsEventBoolPar(tracker, "eventListWidgetShowCalenGoo", false);
                AddPrefsEventBoolPar(tracker, "eventListWidgetShowContactEvents", true);
                AddPrefsEventBoolPar(tracker, "eventListWidgetShowCalendarEvents", true);
                AddPrefsEventBoolPar(tracker, "eventListWidgetShowOrthodoxyEvents", false);
                AddPrefsEventBoolPar(tracker, "eventListWidgetShowLazyShopper", false);
                AddPrefsEventBoolPar(tracker, "eventListWidgetShowLastCallEvents", false);
                AddPrefsEventBoolPar(tracker, "eventListWidgetShowMissedCallEvents", false);
                AddPrefsEventBoolPar(tracker, "eventListWidgetShowDrShopper", false);
                AddPrefsEventBoolPar(tracker, "eventListWidgetShowSMSEvents", false);
                AddPrefsEventBoolPar(tracker, "eventListWidgetShowSuburban", false);
                AddPrefsEventBoolPar(tracker, "eventListViewShowEmptyDays", false);

                AddPrefsEventBoolPar(tracker, "eventListGroupByDate", true);
                AddPrefsEventBoolPar(tracker, "eventListCompactView", false);

                AddPrefsEventBoolPar(tracker, "eventListShowTodayBorder", true);

                // The default font and border color are read from string resources, so an unset
                // value reports the resource value.
                AddPrefsEventStrPar(tracker, "fontFamily", Global.String(R.string.constDefaultTimeFont));
                AddPrefsEventBoolPar(tracker, "showAlarm", true);
                AddPrefsEventBoolPar(tracker, "showBattery", false);

                AddPrefsEventBoolPar(tracker, "showBalanceBYDairy", false);
                AddPrefsEventBoolPar(tracker, "showBalanceBYDoc", false);
                AddPrefsEventBoolPar(tracker, "showBalanceBYTVShedule", false);
                AddPrefsEventBoolPar(tracker, "showBalanceBYWeather", false);
                AddPrefsEventBoolPar(tracker, "showBottomBar", true);
                AddPrefsEventBoolPar(tracker, "showDate", false);
                AddPrefsEventBoolPar(tracker, "showMonthCalendar", true);
                AddPrefsEventBoolPar(tracker, "showOrthodoxyFasts", true);
                AddPrefsEventBoolPar(tracker, "showOrthodoxyService", false);
                AddPrefsEventBoolPar(tracker, "showTime", true);
                AddPrefsEventStrPar(tracker, "timeWidgetLayout", "vertical");
                AddPrefsEventColorPar(tracker, "todayBorderColor", R.string.constDefaultTodayBorderColor);
                AddPrefsEventBoolPar(tracker, "weatherWidgetPanel", true);
                AddPrefsEventBoolPar(tracker, "widgetBackGround", true);
                AddPrefsEventBoolPar(tracker, "widgetBackGroundCustom", false);

                AddPrefsEventBoolPar(tracker, "eventListWidgetShowSMSEvents", false);
                AddPrefsEventBoolPar(tracker, "eventListWidgetShowLastCallEvents", false);
            }

            // простая гистограмма длительности использования
            tracker.trackEvent( GA_CAT, "usageDurationDays", GetUsageCaption( Global.Prefs_2.getLong( "firstStartDate", DateTime.SavedNowLong ) ), 1);
            
            // The type list is initialised first; if it is still null, no widget class is
            // reported, including the three added explicitly below.
            Widget.InitWidgetTypeList();
            if ( Widget.mWidgetTypeList != null ) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(Global.Context);
                for (Widget item : Widget.mWidgetTypeList)
                    AddWidget(tracker, appWidgetManager, item.AWPClass);

                // These three classes are reported in addition to the classes in the type list.
                AddWidget(tracker, appWidgetManager, WidgetTimeEventListScroll.class);
                AddWidget(tracker, appWidgetManager, WidgetEventListScroll.class);
                AddWidget(tracker, appWidgetManager, WidgetTimeEventListLocker.class);
            }

            tracker.trackPageView( "Preferences" );
            // The boolean from dispatch() is only written to the event log; stopSession runs
            // either way.
            EventLog.Write( tracker.dispatch() ? "Tracker dispatched": "Tracker dispatch failed" );
            tracker.stopSession();

		}
		catch (Exception e) {
			// Any exception here ends the rest of the report and is written both to the debug log
			// and to the event log.
			DebugApp.AddErrorToLog(null, e);

			EventLog.Write( e.getLocalizedMessage() );
		}		
	}
	
	private static String GetUsageCaption(long firstStartDate) {

		// Counts whole days since first start, truncated: 15.7 days gives 15 and "10_20", and 9
		// days gives "9". Buckets include their upper bound, so 20 gives "10_20" and 21 gives
		// "20_50". With the default firstStartDate of SavedNowLong the count is 0.
		long count = (DateTime.SavedNowLong - firstStartDate) / DateTime.MillsInDay;
		if ( count < 10 )
			return String.valueOf( count );
		else if ( count <= 20 )
			return "10_20";
		else if ( count <= 50 )
			return "20_50";
		else if ( count <= 100)
			return "50_100";
		else if ( count <= 500 )
			return "100_500";
		else
			return "moreThan500";
	}

	/**
	 * Reports a widget class only when at least one instance is placed. The name is cut after the
	 * last "handyclockwidget.", e.g. "ru.priralor.android.handyclockwidget.WidgetEventListScroll"
	 * gives "WidgetEventListScroll".
	 */
	private static void AddWidget( GoogleAnalyticsTracker tracker, AppWidgetManager appWidgetManager, Class<?> widgetClass ) {
		ComponentName widget = new ComponentName(Global.Context, widgetClass );
        if ( appWidgetManager.getAppWidgetIds( widget ).length > 0 ) {
            // split with limit 0 drops trailing empty strings; if the text is absent, the whole
            // class name is reported.
            String[] list = widget.getClassName().split("handyclockwidget.",0);
            AddPrefsEventStrPar( tracker, "Prefs_Widget", list[ list.length - 1 ] );
        }
	}

	/**
	 * Sends two events per preference. The first has the category "Prefs_<name>_<true|false>", and
	 * the second goes under GA_CAT with the name as action and the value as label. An error is
	 * logged, and the report continues with the next preference.
	 */
	private static void AddPrefsEventBoolPar( GoogleAnalyticsTracker tracker, String prefCaption, boolean defaultValue ) {
        try {
            tracker.trackEvent("Prefs_" + prefCaption + "_" + (Global.GetPref(prefCaption, defaultValue) ? "true" : "false"), GA_ACTION, GA_LABEL, 1);
            tracker.trackEvent(GA_CAT, prefCaption, Global.GetPref(prefCaption, defaultValue) ? "true" : "false", 1);
        }
        catch ( Exception e ) {
            DebugApp.AddErrorToLog( null, e );
        }
	}

	    /**
	     * Reads the value as a string preference, defaulting to the number's text; for example,
	     * default 5 reports "5" when the setting is unset.
	     */
	    private static void AddPrefsEventIntPar( GoogleAnalyticsTracker tracker, String prefCaption, int defaultValue ) {

        try {
            tracker.trackEvent("Prefs_" + prefCaption + "_" + Global.Prefs_2.getString( prefCaption, String.valueOf( defaultValue ) ), GA_ACTION, GA_LABEL, 1);
            tracker.trackEvent(GA_CAT, prefCaption, Global.Prefs_2.getString( prefCaption, String.valueOf( defaultValue ) ), 1);
        }
        catch ( Exception e ) {
            DebugApp.AddErrorToLog( null, e );
        }
    }

	private static void AddPrefsEventColorPar( GoogleAnalyticsTracker tracker, String prefCaption, int defValueColorID ) {

        try {
            // The default color string from the resource is parsed first; an unparseable string
            // throws and is logged. The stored int is reported in decimal, so opaque white
            // 0xFFFFFFFF appears as -1.
            int defValue = Color.parseColor(Global.String(defValueColorID));
            tracker.trackEvent("Prefs_" + prefCaption + "_" + String.valueOf( Global.Prefs_2.getInt(prefCaption, defValue)), GA_ACTION, GA_LABEL, 1);
            tracker.trackEvent(GA_CAT, prefCaption, String.valueOf( Global.Prefs_2.getInt(prefCaption, defValue) ), 1);
        }
        catch ( Exception e ) {
            DebugApp.AddErrorToLog( null, e );
        }
    }
    
	 
	private static void AddPrefsEventStrPar( GoogleAnalyticsTracker tracker, String prefCaption, String defaultValue ) {
        try {
            // If the key holds a non-string value, getString throws ClassCastException; it is
            // caught below so the report goes on.
            tracker.trackEvent("Prefs_" + prefCaption + "_" + Global.Prefs_2.getString(prefCaption, defaultValue), GA_ACTION, GA_LABEL, 1);
            tracker.trackEvent(GA_CAT, prefCaption, Global.Prefs_2.getString(prefCaption, defaultValue), 1);
        }
        catch ( Exception e ) {
            DebugApp.AddErrorToLog( null, e );
        }
    }

}
