/*
 * Keeps preference values in static fields for fast reads and sends an analytics report of the
 * user's settings. UpdateCache must run before the cached fields are read: it does a one-time
 * settings migration, reloads every field from storage and rebuilds the permission list. A few
 * getters read storage on each call instead. SendGoogleAnalyticPreferenceReport opens a tracker
 * session, sends two events for each reported preference through the AddPrefsEvent helpers, adds
 * the usage age and the placed widget classes, then dispatches and closes the session.
 */
package ru.priralor.android.handyclockwidget.free;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.graphics.Color;
import android.os.Build;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class Prefs 
{
	/**
	 * GA_CAT is the category of the second event in each pair. GA_ACTION and GA_LABEL are the
	 * fixed action and label of the first event, whose category carries the value.
	 */
	private static final String GA_CAT = "HC_Prefs";
	private static final String GA_ACTION = "HC_Action";
	private static final String GA_LABEL = "HC_Value";

    /**
     * Cache filled by UpdateCache. Until it runs, each field holds its Java default (0, false or
     * null), not the preference default.
     */
    static float mSmallFontSize;
    static float mMainFontSize;
    static boolean mCustomFontSize;
    static int mMonthCalendarDayoffColorBackground;
    static boolean mColorMonthCalendarDayInShiftSchedule;
    static boolean mShowMonthCalendarContactEvents;
    static boolean mHideTodayOccuredEventsRecurrent;
    public static boolean mShowProgressInfo;
    static boolean mEventListViewWithoutScroll;
    static boolean mCalendarRecurrentOptimize;
    static int mRecurrentEventsMaxCount;
    static boolean mHideTodayOccuredEvents;
    static boolean mShowTodayBorder;
    static boolean mTodayEventsBold;
    static boolean mEventListCompactView;
    static boolean mBalanceAtBottom;
    static boolean mBalanceFolding;
    static int mBalanceShortCaptionLen;
    static int mBalanceLongCaptionLen;
    static boolean mBalanceAccountShowCaption;
    static boolean mBalanceAccountSeparateLine;
    static boolean mBalanceShowCaption;
    static int mPerDayThresholdCount;
    static int mPerDayThresholdMinute;
    static int mPerDayThresholdTraffic;
    static int mPerDayThresholdMoney;
    static boolean mMonthCalendarTapToggle;
    static boolean mUseGoogleRFC2445Lib;
    static boolean mHideWithoutChanges;
    static boolean mBalanceShowLastChangesInWidget;
    static boolean mBalanceBYChangesPerDay;
    static String mTheme;
    static int mBalanceWarningBorderTraffic;
	static int mBalanceWarningBorderMoney;
    static boolean mBalanceNoFractionalInWidget;

    static boolean TestContentProviderData()
    {
        return Global.GetPref( "testContentProviderData", false );
    }
    static boolean AlarmInEventList()
    {
        return Global.GetPref( "showAlarmTimeInEventList", true );
    }
    static boolean EmptyDaysInWidget()
    {
        return Global.GetPref( "eventListViewShowEmptyDays", true );
    }
    static boolean CacheRemoteViews()
    {
        // Before Android P the stored value is ignored and false is returned.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P )
            return Global.GetPref( "widgetSourceRemeberLastRemoteViews", false );
        else
            return false;
    }

    static boolean mTodayEvent;

    /**
     * Starts at 5000, the same value as the preference default, so a read before UpdateCache gets
     * it too.
     */
    public static int mConnectionTimeout = 5000;

    public static void UpdateCache()
    {
        // One-time migration guarded by its own flag. On the first run it sets the flag, and if
        // the first dialog was already shown it also stops font colors from following the theme.
        // Later runs skip the block.
        if ( !Global.Prefs_2.getBoolean( "turnThemeCustomOnOccured", false) )
        {
            Global.SetPrefAsync( "turnThemeCustomOnOccured", true );
            if ( Global.Prefs_2.getBoolean( MainActivity.keyFirstDialogShown, false) )
                Global.SetPrefAsync( "fontColorsNotFromTheme", true );
        }
        mTheme = Global.GetPrefString( "theme", "Dark" );
    	mHideWithoutChanges = Global.GetPref( "balanceHideWithoutChanges", true );
    	// Integer settings stored as strings are parsed by GetPrefStringAsInt, which falls back to
    	// the given value.
    	mPerDayThresholdMoney = Global.GetPrefStringAsInt( "balanceBYPerDayThresholdMoney", 0 );
    	mPerDayThresholdTraffic = Global.GetPrefStringAsInt( "balanceBYPerDayThresholdTraffic", 0 );
    	mPerDayThresholdMinute = Global.GetPrefStringAsInt( "balanceBYPerDayThresholdMinute", 0 );
    	mPerDayThresholdCount = Global.GetPrefStringAsInt( "balanceBYPerDayThresholdCount", 0 );
    	mBalanceNoFractionalInWidget = Global.GetPref( "balanceNoFractionalInWidget", true );
    	mBalanceWarningBorderMoney = Global.GetPrefIntDefID( "balanceBYWarningBorderMoney", R.string.constDefaultWarningBorderMoney );
    	mBalanceWarningBorderTraffic = Global.GetPrefIntDefID( "balanceBYWarningBorderTraffic", R.string.constDefaultWarningBorderTraffic );
    	mBalanceShowCaption = Global.GetPref( "balanceShowCaption", true );
    	mBalanceAccountSeparateLine = Global.GetPref( "balanceAccountSeparateLine", true );
    	mBalanceAccountShowCaption = Global.GetPref( "balanceAccountShowCaption", true );
    	mBalanceShortCaptionLen = Global.GetPrefStringAsInt( "balanceShortCaptionLen", 16 );
    	mBalanceLongCaptionLen = Global.GetPrefStringAsInt( "balanceLongCaptionLen", 8 );
        mBalanceShowLastChangesInWidget = Global.GetPref( "balanceShowLastChangesInWidget", true );
        mBalanceBYChangesPerDay = Global.GetPref( "balanceBYChangesPerDay", true );
    	mCustomFontSize = Global.GetPref( "customFontSize", false );
        mMainFontSize = Global.GetPrefFloatDefID( "mainFontSize", R.string.constDefaultMainFontSize );
        mSmallFontSize = Global.GetPrefFloatDefID( "smallFontSize", R.string.constDefaultSmallFontSize );
        mBalanceFolding = Global.GetPref( "balanceFolding", true );
        mBalanceAtBottom = Global.GetPref( "balanceAtBottom", true );
        mEventListCompactView = Global.GetPref( "eventListCompactView", false );
        mTodayEventsBold = Global.GetPref( "eventListTodayEventsBold", false );
        mShowTodayBorder = Global.GetPref( "eventListShowTodayBorder", true );
        mTodayEvent = Global.GetPref( "eventListWidgetTodayEvent", true );
        mCalendarRecurrentOptimize = Global.GetPref( "calendarRecurrentOptimize", false );
        mRecurrentEventsMaxCount = Global.GetPrefStringAsInt( "recurrentEventsMaxCount", 5 );
        mHideTodayOccuredEvents = Global.GetPref( "hideTodayOccuredEvents",  true );
        mHideTodayOccuredEventsRecurrent = Global.GetPref( "hideTodayOccuredEventsRecurrent", false );
        mShowMonthCalendarContactEvents = Global.GetPref( "showMonthCalendarContactEvents", true );
        mColorMonthCalendarDayInShiftSchedule = Global.GetPref( "colorMonthCalendarDayInTimeSchedule", false );
        mMonthCalendarDayoffColorBackground = Global.GetPrefColorDefID( "monthCalendarDayoffColorBackground", R.string.constDefaultMonthCalendarDayoffColorBackground );
        // The tap toggle is on only when the month calendar is shown as well.
        mMonthCalendarTapToggle = Global.GetPref( "monthCalendarTapToggle", false ) && Global.GetPref( "showMonthCalendar", true );
        mUseGoogleRFC2445Lib = Global.GetPref( "useGoogleRFC2445Lib", false );
        mShowProgressInfo = Global.GetPref( "show_progress_info", false );
        mEventListViewWithoutScroll = Global.GetPref( "eventListViewWithoutScroll", false );
        mConnectionTimeout = Global.GetPrefStringAsInt( "connection_timeout", 5000 );
        // Rebuilt here because the needed permissions depend on the event-source preferences just
        // reloaded.
        PermissionCheck.CreatePermitionCheckList();
    }
	static void SendGoogleAnalyticPreferenceReport()
	{
		try
		{
			final GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
			tracker.setSampleRate(100);
			tracker.startNewSession("UA-00000000-0", Global.Context);
			// The version is sent in both forms: once as its own category and once under GA_CAT.
			tracker.trackEvent( "Prefs_Version", "", MainActivity.GetVersion(), 1);
			tracker.trackEvent( GA_CAT, "Prefs_Version", MainActivity.GetVersion(), 1);
			AddPrefsEventBoolPar( tracker, "eventListWidgetShowAnyBalance", false );
			AddPrefsEventBoolPar( tracker, "eventListWidgetShowGTasks", false );
			AddPrefsEventBoolPar( tracker, "eventListWidgetShowBalanceBY", false );
			AddPrefsEventBoolPar( tracker, "eventListWidgetShowCalenGoo", false );
			AddPrefsEventBoolPar( tracker, "eventListWidgetShowContactEvents", true );
			AddPrefsEventBoolPar( tracker, "eventListWidgetShowCalendarEvents", true );
			AddPrefsEventBoolPar( tracker, "eventListWidgetShowOrthodoxyEvents", false );
			AddPrefsEventBoolPar( tracker, "eventListWidgetShowLazyShopper", false );
			AddPrefsEventBoolPar( tracker, "eventListWidgetShowLastCallEvents", false );
			AddPrefsEventBoolPar( tracker, "eventListWidgetShowMissedCallEvents", false );
			AddPrefsEventBoolPar( tracker, "eventListWidgetShowDrShopper", false );
			AddPrefsEventBoolPar( tracker, "eventListWidgetShowSMSEvents", false );
			AddPrefsEventBoolPar( tracker, "eventListWidgetShowSuburban", false );
			AddPrefsEventBoolPar( tracker, "eventListViewShowEmptyDays", true );
			AddPrefsEventBoolPar( tracker, "eventListCompactView", false );
			AddPrefsEventBoolPar( tracker, "eventListShowTodayBorder", true );
			AddPrefsEventStrPar( tracker, "fontFamily", Global.String( R.string.constDefaultTimeFont ) );
			AddPrefsEventBoolPar( tracker, "showAlarm", true );
			AddPrefsEventBoolPar( tracker, "showBattery", false );
			AddPrefsEventBoolPar( tracker, "showBalanceBYDairy", false );
			AddPrefsEventBoolPar( tracker, "showBalanceBYDoc", false );
			AddPrefsEventBoolPar( tracker, "showBalanceBYTVShedule", false );
			AddPrefsEventBoolPar( tracker, "showBalanceBYWeather", false );
			AddPrefsEventBoolPar( tracker, "showBottomBar", true );
			AddPrefsEventBoolPar( tracker, "showDate", false );
			AddPrefsEventBoolPar( tracker, "showMonthCalendar", true );
			AddPrefsEventBoolPar( tracker, "showOrthodoxyFasts", true );
			AddPrefsEventBoolPar( tracker, "showOrthodoxyService", false );
			AddPrefsEventBoolPar( tracker, "showTime", true );
			AddPrefsEventStrPar( tracker, "timeWidgetLayout", "vertical" );
			AddPrefsEventColorPar( tracker, "todayBorderColor", R.string.constDefaultTodayBorderColor );
			AddPrefsEventBoolPar( tracker, "weatherWidgetPanel", true );
			AddPrefsEventBoolPar( tracker, "widgetBackGround", true );
			AddPrefsEventBoolPar( tracker, "widgetBackGroundCustom", false );
			AddPrefsEventBoolPar( tracker, "eventListWidgetShowSMSEvents", false );
			AddPrefsEventBoolPar( tracker, "eventListWidgetShowLastCallEvents", false );
            // If firstStartDate is missing it defaults to now, which gives an age of 0 days.
            tracker.trackEvent( GA_CAT, "usageDurationDays", GetUsageCaption( Global.Prefs_2.getLong( "firstStartDate", DateTime.SavedNowLong ) ), 1 );

			// Initialised first so that the null check below sees the current widget types.
			Widget.InitWidgetTypeList();
			AppWidgetManager aWManager = null;
			// Widget classes are reported only if the type list exists. The list holds the two
			// scroll widgets too.
			if ( Widget.mWidgetTypeList != null )
			{
				aWManager = AppWidgetManager.getInstance( Global.Context );
				for ( Widget widget: Widget.mWidgetTypeList )
					AddWidget( tracker, aWManager, widget.AWPClass );
			}
			tracker.trackPageView("Preferences");
			// The dispatch result is only written to the event log.
			if ( tracker.dispatch() )
				EventLog.Write( "Tracker dispatched" );
			else
				EventLog.Write( "Tracker dispatch failed" );
			tracker.stopSession();
		}
		catch ( Exception e )
		{
			// Any exception ends the rest of the report. It goes to the debug log, and its message
			// to the event log.
			DebugApp.AddErrorToLog( null, e );
		    EventLog.Write( e.getLocalizedMessage() );
		}
	}

    private static String GetUsageCaption( long aFirstStartDate )
    {
        // Whole days since first start, truncated, so 36 hours gives 1. Under 10 days, including a
        // negative gap, the exact count is sent. Above that come buckets with inclusive upper
        // bounds: 20 gives 10_20, 21 gives 20_50, and 501 gives moreThan500.
        int days = (int)( ( DateTime.SavedNowLong - aFirstStartDate ) / DateTime.MillsInDay );
        if ( days < 10 )
            return String.valueOf( days );
        else if ( days <= 20 )
            return "10_20";
        else if ( days <= 50 )
            return "20_50";
        else if ( days <= 100 )
            return "50_100";
        else if ( days <= 500 )
            return "100_500";
        else
            return "moreThan500";
    }

    private  static void AddWidget( GoogleAnalyticsTracker tracker, AppWidgetManager aWManager, Class<?> aWClass )
    {
		ComponentName componentName = new ComponentName( Global.Context, aWClass );
		// A widget class is reported only if at least one instance of it is placed.
		if (aWManager.getAppWidgetIds( componentName ).length > 0 )
		{
			// Keeps the text after handyclockwidget., so a class in this package is reported as
			// free. followed by its simple name.
			String[] s = componentName.getClassName().split("handyclockwidget.", 0);
			AddPrefsEventStrPar( tracker, "Prefs_Widget", s[ s.length - 1 ] );
		}
		
	}
	private static void AddPrefsEventBoolPar( GoogleAnalyticsTracker tracker, String aPrefName, boolean DefVal )
	{
        try
        {
            // Sends the value twice: once built into the category, as in Prefs_showTime_true, and
            // once as the label under GA_CAT with the preference name as action. Each helper
            // catches its own exceptions, so one bad preference does not stop the report.
            tracker.trackEvent( "Prefs_" + aPrefName + "_" + (Global.GetPref( aPrefName, DefVal ) ? "true" : "false"), GA_ACTION, GA_LABEL, 1);
            tracker.trackEvent( GA_CAT, aPrefName, (!Global.GetPref( aPrefName, DefVal ) ? "false" : "true"), 1);
        }
        catch ( Exception e )
        {
            DebugApp.AddErrorToLog( null, e );
        }
	}
	private static void AddPrefsEventIntPar( GoogleAnalyticsTracker tracker, String aPrefName, int DefVal )
	{
        try
        {
            // Reads the value as a string, with the default turned into its decimal form.
            tracker.trackEvent("Prefs_" + aPrefName + "_" + Global.Prefs_2.getString(aPrefName, String.valueOf(DefVal)), GA_ACTION, GA_LABEL, 1);
            tracker.trackEvent( GA_CAT, aPrefName, Global.Prefs_2.getString( aPrefName, String.valueOf( DefVal ) ), 1 );
        }
        catch ( Exception e )
        {
            DebugApp.AddErrorToLog( null, e );
        }
	}
    private static void AddPrefsEventColorPar( GoogleAnalyticsTracker tracker, String aPrefName, int DefID )
    {
        try
        {
            // The default comes from a color resource string. If Color.parseColor rejects it, the
            // exception is logged and nothing is sent for this preference.
            int DefVal = Color.parseColor( Global.String( DefID ) );

            // Colors are sent as a decimal int, which is negative when the alpha byte is above
            // 0x7F.
            tracker.trackEvent( "Prefs_" + aPrefName + "_" + String.valueOf( Global.Prefs_2.getInt(aPrefName, DefVal)), GA_ACTION, GA_LABEL, 1);
            tracker.trackEvent( GA_CAT, aPrefName, String.valueOf( Global.Prefs_2.getInt(aPrefName, DefVal) ), 1);
        }
        catch ( Exception e )
        {
            DebugApp.AddErrorToLog( null, e );
        }
    }
	private static void AddPrefsEventStrPar( GoogleAnalyticsTracker tracker, String aPrefName, String DefVal )
	{
        try
        {
            // Sends the stored string, or DefVal when it is unset, in both event forms.
            tracker.trackEvent( "Prefs_" + aPrefName + "_" + Global.Prefs_2.getString(aPrefName, DefVal), GA_ACTION, GA_LABEL, 1);
            tracker.trackEvent( GA_CAT, aPrefName, Global.Prefs_2.getString(aPrefName, DefVal), 1);
        }
        catch ( Exception e )
        {
            DebugApp.AddErrorToLog( null, e );
        }
	}
}
