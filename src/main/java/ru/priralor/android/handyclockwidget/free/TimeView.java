/*
 * Builds the clock widget's RemoteViews from user preferences: the time as text or as a drawn
 * bitmap, the next alarm and time left until it, weekday, date, week number, battery, storage,
 * memory use, the time in a chosen zone and, optionally, a month calendar. CreateRemoteViews first
 * fixes one "now", then computes sizes, picks a layout, attaches tap actions, fills every text,
 * decides visibility and finally draws the alarm bells, time and AM/PM. The next alarm comes from
 * the desk clock provider, the AlarmManager or the formatted system setting. The static
 * mIsContentProviderExported and mLastNextAlarmTime cache which source applies and the last time
 * found, and are shared by every instance. onChangeCO compares the alarm text with the stored one
 * and redraws widgets only when it changed.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.AlarmManager;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import ru.priralor.android.handyclockwidget.free.ScrollRemoteViewsFactory.ScrollItem;

/**
 * Widget source registered as "Time". LayoutID either names a fixed layout or holds cEmptyLayout,
 * in which case the layout is chosen from the "timeWidgetLayout" preference.
 */
public class TimeView extends WidgetSource {
    /**
     * Font sizes for one render, computed by getSizes and passed on to the text and bitmap
     * setters; bitmap drawing converts them with DpToPx.
     */
    private static class Sizes {
        public final float timeSize;
        public final float timeFromZoneSize;
        public final float alarmSize;
        public final float dateSize;
        public final float batterySize;
        public final float minSize;

        public Sizes(float timeSize, float timeFromZoneSize, float alarmSize, float dateSize, float batterySize, float minSize) {
            this.timeSize = timeSize;
            this.timeFromZoneSize = timeFromZoneSize;
            this.alarmSize = alarmSize;
            this.dateSize = dateSize;
            this.batterySize = batterySize;
            this.minSize = minSize;
        }
    }

    /**
     * Defaults handed to TimePreference.Get for the alarm period bounds; IsAlarmPeriod treats a
     * start later than the end as a period that crosses midnight.
     */
    private static final int cDefaultTimePeriodStart = 20;
    private static final int cDefaultTimePeriodEnd = 2;
	/**
	 * Layout resource used as-is by CreateRemoteViewsLayout when it is not cEmptyLayout; Reset
	 * puts it back to cEmptyLayout.
	 */
	int LayoutID;
	
    static final int cEmptyLayout = -1;

    /**
     * Queried by ReadAlarmFromContentProvider and, when that query gave a cursor, also watched for
     * changes.
     */
    private static final Uri CONTENT_PROVIDER_URI_DESKCLOCK_ALARM = Uri.parse("content://com.android.deskclock/alarm");
    /**
     * Set from the constructor's probe; when true, GetSystemText and AlarmTextToDate take the
     * alarm from the provider instead of the AlarmManager or the system setting.
     */
    static boolean mIsContentProviderExported = false;
    /**
     * Cached next alarm in milliseconds: -1 means not read yet, 0 means no alarm found. Written by
     * ReadAlarmFromContentProvider and GetNextAlarmTimeAPI21Plus.
     */
    static long mLastNextAlarmTime = -1;

    /**
     * Last alarm text seen, so onChangeCO redraws only when the text differs.
     */
    private String mLastNextAlarmText;

    /**
     * Watches system settings, probes the desk clock provider, and also watches the provider when
     * the probe returned a cursor. Any exception is logged and leaves the provider unused.
     */
    TimeView(final int aLayoutID) {
        super( "Time"  );
		LayoutID = aLayoutID;
        Register( Settings.System.CONTENT_URI );
        try {
            ContentProviderClient pr = Global.Context.getContentResolver().acquireContentProviderClient( CONTENT_PROVIDER_URI_DESKCLOCK_ALARM );
            // The probe result, not the client itself, decides whether the provider is used; a
            // null cursor gives false.
            mIsContentProviderExported = ReadAlarmFromContentProvider();
            if ( pr != null ) pr.release();
        } catch (Exception e) {
            DebugApp.AddErrorToLog( "", e );
        }
        if ( mIsContentProviderExported )
            Register( CONTENT_PROVIDER_URI_DESKCLOCK_ALARM );
        // Seeds the change detection so the first observer callback redraws only on a real change.
        mLastNextAlarmText = GetAlarmText();
    }

    @Override
	RemoteViews CreateRemoteViews(WidgetType aWidgetType){
        // Without a scroll item, the click handlers get no item to pass on.
        return CreateRemoteViews(aWidgetType, (ScrollItem)null);
    }

    RemoteViews CreateRemoteViews(WidgetType aWidgetType, ScrollItem aScrollItem){

        // Stores one timestamp that SavedNow, IsAlarmPeriod and AlarmTextToDate read later, so all
        // pieces of this render agree on the same moment.
        DateTime.SaveNow();

        final String dateFormat = Global.Prefs_2.getString("timeWidgetDateFormat", "D MMMMMM");
        // isSmallTimeWidget selects the "21" time font size and the small date size.
        final boolean isSmallTimeWidget = LayoutID == R.layout.widgettime;

        Sizes sizes = getSizes(aWidgetType, isSmallTimeWidget);

        final String layout = Global.Prefs_2.getString("timeWidgetLayout", "vertical");
        final RemoteViews remoteViews = CreateRemoteViewsLayout(layout);

        setupTapAction(aScrollItem, remoteViews);

        final Calendar now = DateTime.SavedNow();

        // Texts go in before setVisibility because SetImageViewText shows or hides its own label
        // and image. setVisibility then hides whole containers on top of that, so swapping these
        // calls could bring back views that should stay hidden.
        setupText(aWidgetType, remoteViews, sizes, layout, now, dateFormat);
        setVisibility(aWidgetType, aScrollItem, remoteViews, isSmallTimeWidget, layout);
        // The same bell bitmap, in the alarm colour and size, goes next to both the next-alarm
        // line and the time-left line.
        DrawAlarmBell(remoteViews, R.id.imageAlarm, GetAlarmColor(), sizes.alarmSize);
        SetTimeViewText(remoteViews, now, sizes.timeSize, Widget.IsShadow(), aWidgetType);
        setupAMPM(remoteViews, now);
        DrawAlarmBell(remoteViews, R.id.imageAlarmRestBell, GetAlarmColor(), sizes.alarmSize);
        return remoteViews;
    }

    /**
     * Each tap group takes its intent from its own preference; a null intent leaves that group
     * without a click handler.
     */
    private static void setupTapAction(ScrollItem aScrollItem, RemoteViews remoteViews) {
        setupTimeTapAction(aScrollItem, remoteViews);
        setupAlarmTapAction(aScrollItem, remoteViews);
        setupDateTapAction(aScrollItem, remoteViews);
    }

    /**
     * Hides the AM/PM label under the 24-hour setting; otherwise fills it from the saved time and
     * colours it like the time.
     */
    private static void setupAMPM(final RemoteViews remoteViews, final Calendar now) {
        if ( android.text.format.DateFormat.is24HourFormat(Global.Context) )
            remoteViews.setViewVisibility(R.id.labelAMPM, View.GONE);
        else {
            remoteViews.setTextViewText(R.id.labelAMPM, DateTime.GetAMPM( now ));
            remoteViews.setTextColor(R.id.labelAMPM, GetColor( "timeColor", R.string.constDefaultTimeColor ) );
        }
    }

    /**
     * Alarm, time-left, weekday and date go through SetImageViewText, so they follow the
     * text-or-bitmap choice; the rest are always plain text views. The time-left text gets the
     * locker form whenever the widget type is not Home.
     */
    private void setupText(WidgetType aWidgetType, android.widget.RemoteViews remoteViews, Sizes sizes, String layout, Calendar now, String dateFormat) {
        final boolean showYear = Global.GetPref( "timeWidgetShowYear", false);

        SetImageViewText( remoteViews, R.id.labelNextAlarm, R.id.imageNextAlarm, GetAlarmText(),
                "alarmColor", R.string.constDefaultAlarmColor, sizes.alarmSize, Widget.IsShadow(), aWidgetType );
        SetImageViewText( remoteViews, R.id.labelAlarmRest, R.id.imageAlarmRest, GetAlarmRestText(aWidgetType != WidgetType.Home),
                "alarmColor", R.string.constDefaultAlarmColor, sizes.alarmSize, Widget.IsShadow(), aWidgetType );
        // The weekday gets a trailing comma only when the date is shown in the vertical layout, so
        // the two read as one phrase.
        SetImageViewText( remoteViews, R.id.labelWeekday, R.id.imageWeekday, GetWeekday() + (Global.GetPref("showDate", true) && layout.equals("vertical") ? "," : ""), "dateColor", R.string.constDefaultDateColor,
                sizes.dateSize, Widget.IsShadow(), aWidgetType );
        SetImageViewText( remoteViews, R.id.labelDate, R.id.imageDate, DateTime.ToDate( now, dateFormat, showYear ), "dateColor", R.string.constDefaultDateColor,
                sizes.dateSize, Widget.IsShadow(), aWidgetType );
        SetupTextView( GetWeekNum(), remoteViews, R.id.labelWeekNum, sizes.dateSize, "dateColor", R.string.constDefaultDateColor );
        SetupTextView( GetBatteryText(), remoteViews, R.id.labelBattery, sizes.batterySize, "batteryColor", R.string.constDefaultBatteryColor  );
        SetupTextView( GetFreeStorageInternalText(), remoteViews, R.id.labelFreeStorageInternal, sizes.batterySize, "freeStorageInternalColor", R.string.constDefaultFreeStorageInternalColor  );
        SetupTextView( GetFreeStorageExternalText(), remoteViews, R.id.labelFreeStorageExternal, sizes.batterySize, "freeStorageExternalColor", R.string.constDefaultFreeStorageExternalColor  );
        SetupTextView( DebugApp.GetMemoryUsedText(), remoteViews, R.id.labelMemoryUsed, sizes.minSize, "freeStorageInternalColor", R.string.constDefaultTimeColor );
        SetupTextView( TimeToString( GetTimeFromZone() ), remoteViews, R.id.labelTimeFromZone, sizes.timeFromZoneSize, "timeColor", R.string.constDefaultTimeColor  );
    }

    /**
     * Later calls override earlier ones for the same view, so the order of steps decides the final
     * state: for example, the time-left line first follows its preference and may then be hidden
     * for "no alarm".
     */
    private void setVisibility(WidgetType aWidgetType, ScrollItem aScrollItem, RemoteViews remoteViews, boolean isSmallTimeWidget, String layout) {
        if ( aWidgetType != WidgetType.Notification )
            SetViewVisible( remoteViews, GetTimeViewID(), "showTime", true );
        else
            remoteViews.setViewVisibility( GetTimeViewID(), View.GONE );
        // Both alarm lines follow their own preferences only while IsAlarmVisible holds; otherwise
        // they are removed.
        if ( IsAlarmVisible() )
            SetViewVisible(remoteViews, R.id.layoutAlarmWithBell, "showAlarm", true );
        else
            remoteViews.setViewVisibility( R.id.layoutAlarmWithBell, View.GONE );

        if ( IsAlarmVisible() )
            SetViewVisible(remoteViews, R.id.layoutAlarmRestWithBell, "showAlarmTimeLeftOnClock", false );
        else
            remoteViews.setViewVisibility( R.id.layoutAlarmRestWithBell, View.GONE );

        // With no alarm, both lines would carry the same message, so only the next-alarm line
        // stays.
        if ( IsNoAlarm() && Global.GetPref( "showAlarm", true ) && Global.GetPref( "showAlarmTimeLeftOnClock", false ) )
            remoteViews.setViewVisibility( R.id.layoutAlarmRestWithBell, View.GONE );

        // IsVisible is asked again further down; both answers must agree for the calendar and the
        // separator logic to match.
        if ( Global.WSMonthCalendarView.IsVisible( isSmallTimeWidget, aWidgetType ) ) {
            remoteViews.setViewVisibility(R.id.monthCalendarRoot, View.VISIBLE);
            Global.WSMonthCalendarView.AddRemoteViewsTo( remoteViews, aScrollItem );
        } else
            remoteViews.setViewVisibility(R.id.monthCalendarRoot, View.GONE);

        // In tap-toggle mode a visible calendar takes the place of the date and system-info group;
        // otherwise each item inside it follows its own preference.
        if (  Global.WSMonthCalendarView.IsVisible( isSmallTimeWidget, aWidgetType ) && Prefs.mMonthCalendarTapToggle )
            setToggleWidgetVisibility( remoteViews, View.GONE );
        else {
            setToggleWidgetVisibility( remoteViews, View.VISIBLE );

            SetViewVisible(remoteViews, R.id.labelTimeFromZone, "showTimeFromZone", false);
            // Lock screen and notification types use the "...Locker" preferences for date and
            // weekday; Home uses the plain ones with different defaults.
            if ( aWidgetType != WidgetType.Home ) {
                SetViewVisible(remoteViews, R.id.layoutDateTextImage, "showDateLocker", true);
                SetViewVisible(remoteViews, R.id.layoutWeekdayTextImage, "showWeekdayLocker", true);
            } else {
                SetViewVisible(remoteViews, R.id.layoutDateTextImage, "showDate", true);
                SetViewVisible(remoteViews, R.id.layoutWeekdayTextImage, "showWeekday", false);
            }
            SetViewVisible(remoteViews, R.id.labelWeekNum, "showWeekNum", false);
            SetViewVisible(remoteViews, R.id.labelBattery, "showBattery", false);
            SetViewVisible(remoteViews, R.id.labelFreeStorageInternal, "showFreeStorageInternal", false);
            SetViewVisible(remoteViews, R.id.labelFreeStorageExternal, "showFreeStorageExternal", false);
            SetViewVisible(remoteViews, R.id.labelMemoryUsed, "showMemoryUsed", false);
            // Memory use is shown only on the home screen, whatever its preference says.
            if ( aWidgetType != WidgetType.Home )
                remoteViews.setViewVisibility( R.id.labelMemoryUsed, View.GONE );
            boolean showFreeStorageExternal = Global.GetPref("showFreeStorageExternal", false);
            // In threshold mode the external storage label is hidden unless some volume has less
            // free space than the threshold. For example, with threshold 500 and volumes of 800 MB
            // and 300 MB free, the 300 MB volume makes it visible. The flag records the outcome
            // for the separator check below.
            if ( Global.GetPref("freeStorageExternalHideIfMoreThanThreshold", false) ) {
                remoteViews.setViewVisibility( R.id.labelFreeStorageExternal, View.GONE );
                showFreeStorageExternal = false;
                int threshold = Global.GetPrefIntDefID("freeStorageExternalThreshold", R.string.constDefaultFreeStorageExternalThreshold);
                for ( Long memSize: DebugApp.getAvailableExternalMemorysSizeMB() )
                    if ( memSize < threshold ) {
                        remoteViews.setViewVisibility( R.id.labelFreeStorageExternal, View.VISIBLE );
                        showFreeStorageExternal  = true;
                    }
            }



            // In the vertical home layout the date separator is set to GONE when battery, internal
            // storage, calendar or external storage is shown.
            if (layout.equals("vertical") && aWidgetType == WidgetType.Home) {
                boolean dateSeparatorVisible = Global.GetPref("showBattery", false) ||
                        Global.GetPref("showFreeStorageInternal", false) ||
                        Global.WSMonthCalendarView.IsVisible( isSmallTimeWidget, aWidgetType ) ||
                        showFreeStorageExternal;
                if ( dateSeparatorVisible )
                    remoteViews.setViewVisibility( R.id.dateSeparator, View.GONE );
            }
        }
        // Applied last, so notifications lose the whole time block even if earlier steps made
        // parts of it visible.
        if ( aWidgetType == WidgetType.Notification)
            remoteViews.setViewVisibility(R.id.layoutTime, View.GONE);
    }

    /**
     * Home widgets read the time size from the main or the "21" keys depending on the small
     * layout, and the alarm, date and system-info sizes from the main font settings. Other widget
     * types replace the time, alarm and date sizes with their "_Locker" values. minSize is the
     * small font size.
     */
    private Sizes getSizes(WidgetType aWidgetType, boolean isSmallTimeWidget) {
        float timeSize = GetFontSize("labelTimeFontSizeMain", R.string.constDefaultTimeFontSize, isSmallTimeWidget, "labelTimeFontSizeMain21", R.string.constDefaultTimeFontSize21 );
        float timeFromZoneSize = GetFontSize("labelTimeFromZoneFontSizeMain", R.string.constDefaultTimeFromZoneFontSize );

        float alarmSize = Global.GetMainFontSize("alarmFontSize");
        float dateSize = Global.GetMainFontSize("dateFontSize");
        if (isSmallTimeWidget)
            dateSize = Global.GetSmallFontSize(null);
        float batterySize = Global.GetMainFontSize("systemInfoFontSize");
        float minSize = Global.GetSmallFontSize(null);
        if (aWidgetType != WidgetType.Home) {
            timeSize = GetFontSize("labelTimeFontSizeMain_Locker", R.string.constDefaultTimeFontSize);
            alarmSize = GetFontSize("labelAlarmFontSizeMain_Locker", R.string.constDefaultMainFontSize);
            dateSize = GetFontSize("dateFontSize_Locker", R.string.constDefaultMainFontSize);
        }

        // With "changeFontOnTime" on, the alarm text shrinks to minSize outside the alarm period
        // or when no alarm is set, and keeps its size inside the period.
        if (Global.GetPref("changeFontOnTime", true)) {
            if (!IsAlarmPeriod() || IsNoAlarm())
                alarmSize = minSize;
        }
        return new Sizes(timeSize, timeFromZoneSize, alarmSize, dateSize, batterySize, minSize);
    }

    /**
     * In calendar tap-toggle mode, tapping the date toggles the calendar; otherwise it runs the
     * "calendarTapAction" choice, which defaults to opening the context menu. The weekday and week
     * number share the same intent.
     */
    private static void setupDateTapAction(ScrollItem aScrollItem, final RemoteViews remoteViews) {
        Intent intent = Prefs.mMonthCalendarTapToggle ? Global.WSMonthCalendarView.GetToggleIntent() :
        AppSelectPreference.GetActionIntent("calendarTapAction", "openContextMenu", null, null, 0 );
        if ( intent != null ) {
            Widget.SetOnClick(remoteViews, R.id.layoutDateTextImage, intent, aScrollItem );
            Widget.SetOnClick(remoteViews, R.id.layoutWeekdayTextImage, intent, aScrollItem );
            Widget.SetOnClick(remoteViews, R.id.labelWeekNum, intent, aScrollItem );
        }
    }

    /**
     * Both alarm lines share one intent from "alarmTapAction", which defaults to opening the alarm
     * app.
     */
    private static void setupAlarmTapAction(ScrollItem aScrollItem, RemoteViews remoteViews) {
        Intent intent = AppSelectPreference.GetActionIntent("alarmTapAction", "openAlarmApp", null, null, 0 );
        if ( intent != null ) {
            Widget.SetOnClick(remoteViews, R.id.layoutAlarmWithBell, intent, aScrollItem );
            Widget.SetOnClick(remoteViews, R.id.layoutAlarmRestWithBell, intent, aScrollItem );
        }
    }

    /**
     * Both the text and the bitmap forms of the time get the handler, because only one of them is
     * visible depending on TimeIsTextView.
     */
    private static void setupTimeTapAction(ScrollItem aScrollItem, RemoteViews remoteViews) {
        Intent startIntent = AppSelectPreference.GetActionIntent("timeTapAction", "openAlarmApp", null, null, 0 );
        if ( startIntent != null ) {
            Widget.SetOnClick(remoteViews, R.id.labelTime, startIntent, aScrollItem );
            Widget.SetOnClick(remoteViews, R.id.imageTime, startIntent, aScrollItem );
        }
    }

    /**
     * A fixed LayoutID wins. Otherwise "horLeftTime" selects the horizontal layouts, and any other
     * value, including the default "vertical", selects the standard ones. Widget.RemoteViews is
     * given two layout IDs to choose from.
     */
    private RemoteViews CreateRemoteViewsLayout(String layout) {
        if ( LayoutID != cEmptyLayout )
            return new RemoteViews(Global.Context.getPackageName(), LayoutID);
        else if (layout.equals("horLeftTime"))
            return Widget.RemoteViews(R.layout.widgettime_hor_left, R.layout.widgettime_hor_left_nosh);
        else
            return Widget.RemoteViews(R.layout.widgettime, R.layout.widgettime_nosh);
    }

    /**
     * Views that the month calendar replaces in tap-toggle mode; setVisibility switches them
     * together.
     */
    private static void setToggleWidgetVisibility(RemoteViews remoteViews, int aVisibility) {
        remoteViews.setViewVisibility(R.id.layoutDateVert, aVisibility);
        remoteViews.setViewVisibility(R.id.layoutDate, aVisibility);
        remoteViews.setViewVisibility(R.id.layoutDateWeek, aVisibility);
        remoteViews.setViewVisibility(R.id.labelTimeFromZone, aVisibility);
        remoteViews.setViewVisibility(R.id.layoutSystemInfo, aVisibility);
        remoteViews.setViewVisibility(R.id.labelMemoryUsed, aVisibility);
    }

    static int GetAlarmColor() {
        return GetColor( "alarmColor", R.string.constDefaultAlarmColor);
    }

    /**
     * Every component uses the shared "fontColor" unless "customTimeComponentsColor" is on; only
     * then is the component's own key read, with its resource default.
     */
    private static int GetColor(String prefKey, int aDefaultColorId) {
        int color = Global.GetPrefColorDefID("fontColor", R.string.constDefaultFontColor);
        if (Global.GetPref("customTimeComponentsColor", false)) {
            color = Global.GetPrefColorDefID( prefKey, aDefaultColorId);
        }
        return color;
    }

    /**
     * Clearing WEEK_OF_YEAR makes the following get recompute it under the preferred minimal-days
     * rule (default 4) instead of the calendar's locale default. The result reads, for example, as
     * the weekNum resource text followed by " 23".
     */
    private String GetWeekNum() {
        Calendar c = Calendar.getInstance();
        c.setMinimalDaysInFirstWeek( Global.GetPrefStringAsInt("minimalDaysInFirstWeek", 4 ) );
        c.clear( Calendar.WEEK_OF_YEAR );
        final int week = c.get( Calendar.WEEK_OF_YEAR );
        return String.format("%s %d", Global.Context.getString(R.string.weekNum), week );
    }

    /**
     * The zone ID comes from preferences, default "GMT+7"; Java's TimeZone.getTimeZone returns GMT
     * for an ID it does not recognise.
     */
    private Calendar GetTimeFromZone() {
        return Calendar.getInstance( TimeZone.getTimeZone (Global.Prefs_2.getString("timeFromZoneTimeZone","GMT+7" )) );
    }

    /**
     * True inside the preferred daily window, or when a known alarm is less than
     * "alarmPeriodBeforeActivationInHours" away.
     */
    static boolean IsAlarmPeriod() {
        Calendar now = DateTime.SavedNow();
        Calendar from = TimePreference.Get( "timeIntervalStart", now, cDefaultTimePeriodStart );
        Calendar to = TimePreference.Get("timeIntervalEnd", now, cDefaultTimePeriodEnd );
        // A start later than the end means the window crosses midnight. Assuming both bounds are
        // on today's date, with from 20:00 and to 02:00: at 23:00, "to" moves to 02:00 tomorrow;
        // at 01:00, "from" moves back to 20:00 yesterday. Either way now falls inside.
        if ( from.compareTo(to) > 0 ) {
            if ( from.compareTo( now ) < 0 )
                to.add( Calendar.DAY_OF_MONTH, 1 );
            else
                from.add( Calendar.DAY_OF_MONTH, -1 );
        }
        boolean result = DateTime.NowBetween( from, to );

        Calendar alarmCal = AlarmTextToDate();
        if ( alarmCal != null ) {
            int hoursToAlarm = Global.GetPrefStringAsInt("alarmPeriodBeforeActivationInHours", 1);
            // The preference counts hours; for example, the default 1 gives 3,600,000 ms. A
            // difference below that counts as the alarm period.
            result = result ||  alarmCal.getTimeInMillis() - now.getTimeInMillis() < hoursToAlarm * 60 * 60 * 1000;
        }


        return result;
    }

    /**
     * Hidden when "hideAlarmWhenNotSet" applies and there is no alarm. Always shown inside the
     * alarm period; outside it, shown unless "HideAlarmOnTime" is on.
     */
    static boolean IsAlarmVisible() {
        if ( Global.GetPref( "hideAlarmWhenNotSet", false ) && IsNoAlarm() )
            return false;
        if ( IsAlarmPeriod() )
            return true;
        else
            return !Global.GetPref("HideAlarmOnTime", false);
    }

    /**
     * Renders the single character "!" in the Bell.ttf asset font, bold with 1.2 height, as a
     * bitmap into the given image view; shadow follows the widget setting.
     */
    static void DrawAlarmBell(RemoteViews aRemoteViews, int aImageViewID, int aColor, float aFontSize) {
        Bitmap bmp = TextToImg( "!", DpToPx( aFontSize ),
                Typeface.createFromAsset( Global.Context.getAssets(), "Bell.ttf" ), aColor, true, Widget.IsShadow(), 1.2f, false, false );
        aRemoteViews.setImageViewBitmap( aImageViewID, bmp );
    }

    /**
     * Parses the resource default first, so a non-numeric preference string leaves the default in
     * place and is only logged.
     */
    private float GetFontSize(String aName, int aDefIDValue) {
        float res = Float.parseFloat(Global.Context.getString(aDefIDValue));
        try {
            res = Float.parseFloat(Global.Prefs_2.getString(aName, Global.Context.getString(aDefIDValue)));
        } catch (Exception e) {
            DebugApp.AddErrorToLog(null, e);
        }
        return res;
    }
    /**
     * Picks between the "21" key pair and the main key pair according to the small layout flag.
     */
    private float GetFontSize(String aName, int aDefIDValue, boolean isSmallTimeWidget, String aName21, int aDefIDValue21) {
        if (isSmallTimeWidget)
            return GetFontSize(aName21, aDefIDValue21);
        else
            return GetFontSize(aName, aDefIDValue);
    }

    /**
     * Under the 24-hour setting, 9:05 gives "09:05", or "9:05" with "timeFormatTwoDigitHour" off.
     * In 12-hour mode 13:05 gives "01:05" and both midnight and noon give "12:..", because HOUR 0
     * is mapped to 12; the hour is always padded there.
     */
    static String TimeToString(Calendar aTime){
        if (android.text.format.DateFormat.is24HourFormat(Global.Context)) {
            String f = Global.GetPref("timeFormatTwoDigitHour", true) ? "%02d" : "%d";
            return String.format( f + ":%02d", aTime.get(Calendar.HOUR_OF_DAY), aTime.get(Calendar.MINUTE));
        } else {
            int h = aTime.get(Calendar.HOUR);
            if ( h == 0 )
                h = 12;
            return String.format("%02d:%02d", h, aTime.get(Calendar.MINUTE));
        }
    }

    /**
     * "showWeekdayShort" picks the short form of today's weekday name.
     */
    private String GetWeekday() {
        if ( Global.GetPref("showWeekdayShort", false) )
            return DateTime.ToWeekDayShort(DateTime.Today());
        else
            return DateTime.ToWeekDay(DateTime.Today());
    }

    /**
     * Passing a null receiver reads the last sticky battery broadcast without registering
     * anything. For example, level 57 with scale 200 gives 57*100/200 = 28 by integer division.
     * Any non-zero plugged state adds "~", giving "~28%".
     */
    private String GetBatteryText() {
        Intent batteryIntent = Global.Context.getApplicationContext().registerReceiver( null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0 );
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100 );
        int percent = level * 100 / scale;
        String chargingText = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0 ? "~" : "";
        return String.format( "%s%d%%", chargingText, percent );
    }
    /**
     * Below 204.8 MB (200*1.024) the size shows as whole megabytes, such as "150M"; from there it
     * shows gigabytes with one decimal, so 205 gives "0.2G" and 3584 gives "3.5G". Any comma a
     * locale uses as decimal mark becomes a dot.
     */
    private String GetFreeStorageText(long aSizeMB) {
        if ( aSizeMB < 200 * 1.024 )
            return String.format( "%dM",  aSizeMB );
        else
            return String.format( "%.1fG",  (float)aSizeMB / 1024 ).replace(",", ".");
    }
    /**
     * One entry per external volume, joined with spaces; no volumes gives an empty string.
     */
    private String GetFreeStorageExternalText() {
        ArrayList<String> list = new ArrayList<>();
        for (long sizeMB: DebugApp.getAvailableExternalMemorysSizeMB() )
            list.add( GetFreeStorageText(sizeMB) );
        return TextUtils.join(" ", list );
    }
    private String GetFreeStorageInternalText() {
        return GetFreeStorageText( DebugApp.getAvailableInternalMemorySizeMB() );
    }

    /**
     * Picks the time label or the time image, matching the mode SetTimeViewText uses.
     */
    private int GetTimeViewID() {
        if (TimeIsTextView())
            return R.id.labelTime;
        else
            return R.id.imageTime;
    }

    /**
     * Text and size go through Widget.SetupTextView, then the colour is taken through GetColor so
     * the custom-colour switch applies.
     */
    private static void SetupTextView(String aText, RemoteViews aRemoteViews, int aViewID, float aFontSize, String aColorPrefKey, int aDefColorID ) {
        Widget.SetupTextView( aText, aRemoteViews, aViewID, aFontSize, true );
        aRemoteViews.setTextColor( aViewID, GetColor( aColorPrefKey, aDefColorID ) );
    }

    /**
     * Shows the view when the preference is on and sets it to GONE otherwise, so it takes no
     * space.
     */
    private void SetViewVisible(RemoteViews aRemoteViews, int aViewID, String aPref, boolean aDef ) {
        aRemoteViews.setViewVisibility( aViewID, Global.GetPref( aPref, aDef ) ? View.VISIBLE : View.GONE );
    }

    /**
     * Only the silent ringer mode counts, and only while "silentModeWarning" is on; vibrate mode
     * does not trigger it.
     */
    private static boolean IsSilentMode() {
        final boolean warningAlarm = Global.GetPref("silentModeWarning", true);
        AudioManager audioManager = (AudioManager) Global.Context.getSystemService( Context.AUDIO_SERVICE );
        final boolean warningMode = audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
        return warningAlarm && warningMode;
    }

    /**
     * Priority is a silent-mode warning, then the no-alarm text, then the raw alarm text from
     * GetSystemText.
     */
    static String GetAlarmText() {
        if ( IsSilentMode() )
            return Global.Context.getString( R.string.silentModeOn );
        else if ( IsNoAlarm() )
            return Global.Context.getString( R.string.noAlarm );
        else
            return GetSystemText();
    }

    /**
     * Null, blank or any text containing "00:00" counts as no alarm; AlarmToString yields "" for a
     * zero time, so that case is covered too.
     */
    static boolean IsNoAlarm() {
        String text = GetSystemText();
        return text == null ||
                text.trim().length() == 0 ||
                text.contains("00:00");
    }

    /**
     * Same priority as GetAlarmText, but the last case gives the time left until the alarm.
     */
    static String GetAlarmRestText(boolean aIsLocker) {
        if ( IsSilentMode() )
            return Global.Context.getString( R.string.silentModeOn );
        else if ( IsNoAlarm() )
            return Global.Context.getString( R.string.noAlarm );
        else
            return GetRemainingTime( aIsLocker );
    }

    /**
     * Sources are checked in order: test data (an alarm 3 h 23 min from now), the desk clock
     * provider (re-read on each call), the AlarmManager unless "alarmFromNextAlarmFormatted" is
     * on, and otherwise the system's formatted next-alarm string.
     */
    static String GetSystemText() {
        if ( Prefs.TestContentProviderData() )  {
            long nextAlarmTime = DateTime.NowLong() + 3 * DateTime.MillsInHour + 23 * DateTime.MillsInMinute;
            return DateTime.ToWeekDayShort(nextAlarmTime) + " " + DateTime.TimeToStringMin(nextAlarmTime);
        } else if ( mIsContentProviderExported ) {
            ReadAlarmFromContentProvider();
            return AlarmToString( mLastNextAlarmTime );
        } else if ( !Global.GetPref("alarmFromNextAlarmFormatted", false) ) {
            return AlarmToString( GetNextAlarmTimeAPI21Plus() );
        }
        else
            return Settings.System.getString( Global.Context.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
    }
    /**
     * Zero stands for no alarm and maps to "", which IsNoAlarm then reports as no alarm.
     */
    static String AlarmToString(long time) {
        if ( time != 0  )
            return DateTime.ToWeekDayShort(time) + " " + DateTime.TimeToStringMin(time);
        else
            return "";
    }

    /**
     * Asks the AlarmManager only while the cache holds -1; after that the cached value is reused,
     * with 0 stored when no alarm clock is set.
     */
    static long GetNextAlarmTimeAPI21Plus() {
        if ( mLastNextAlarmTime == -1 ) {
            final AlarmManager alarmManager = (AlarmManager) Global.Context.getSystemService(Context.ALARM_SERVICE);
            final AlarmManager.AlarmClockInfo info = alarmManager.getNextAlarmClock();
            if ( info != null )
                mLastNextAlarmTime = DateTime.UTCToLong(info.getTriggerTime());
            else
                mLastNextAlarmTime = 0;
        }
        long offset = 0;
        // "alarmShift" is in seconds and applies only to a real alarm; for example, 30 adds 30,000
        // ms. The shift is added on return and never stored in the cache.
        if ( mLastNextAlarmTime > 0 )
            try {
                offset = Global.GetPrefStringAsInt("alarmShift", 0) * DateTime.MillsInSecond ;
            } catch (Exception e) {
                e.printStackTrace();
            }
        return  mLastNextAlarmTime + offset;
    }

    /**
     * Empty when the alarm time cannot be found. With "alarmMoreThanOneDay" on, an alarm more than
     * a day away gives the moreThanOneDay text.
     */
    private static String GetRemainingTime(boolean aIsLocker) {
        Calendar alarmTime = AlarmTextToDate();
        boolean showAbsoluteTime = Global.GetPref("showAlarmTimeLeftWithActivation", false);
        if (alarmTime != null) {
            final boolean moreThanDayBlock =  Global.GetPref("alarmMoreThanOneDay", true);
            if (moreThanDayBlock &&  (alarmTime.getTimeInMillis() - DateTime.Now().getTimeInMillis()) > DateTime.MillsInDay )
                return Global.Context.getString(R.string.moreThanOneDay);
            String res;
            // On lock screens with "showAlarmTimeLeftWithActivation" on, the interval is prefixed
            // with the timeIntervalInFuture text and formatted with its first flag set. Every
            // other case uses the plain interval.
            if (aIsLocker) {
                if (showAbsoluteTime)
                    res = String.format("%s %s", Global.Context.getString(R.string.timeIntervalInFuture), DateTime.IntervalFromNowToString(alarmTime, true, false));
                else
                    res = DateTime.IntervalFromNowToString( alarmTime, false, false );
            } else
                res = DateTime.IntervalFromNowToString( alarmTime, false, false );
            // The same preference then appends ", " plus the in text and the alarm's clock time,
            // on home widgets as well.
            if (showAbsoluteTime)
                res += String.format( ", %s %s", Global.Context.getString(R.string.in), DateTime.TimeToStringMin( alarmTime )  );
            return res;
        } else
            return "";

    }

    /**
     * Sizes the bitmap to the measured text: the height is aHeightK times either the glyph bounds
     * height (aFontHeight) or the font's ascent plus descent. Any failure, such as a zero width or
     * height rejected by createBitmap, returns null.
     */
    static Bitmap TextToImg( String text, float aTextSize, Typeface aTypeface, int aColor, boolean aBold, boolean aShadow, float aHeightK, boolean aStroke, boolean aFontHeight ) {
        Paint paint = new Paint();
        paint.setTypeface( aTypeface );
        paint.setFakeBoldText( aBold );
        paint.setTextSize( aTextSize );
        paint.setColor( aColor );
        paint.setAntiAlias( true );
        int shadowOffset = 0;
        // Shadow offset and blur are 4 px in black; the offset is also taken off the baseline so
        // the text sits higher.
        if ( aShadow ) {
            final int offset = 4;
            shadowOffset = offset;
            paint.setShadowLayer( offset, offset, offset, Color.BLACK );
        }

        int strokeOffset = 0;
        if ( aStroke ) {
            paint.setStyle( Paint.Style.STROKE );
            strokeOffset = 2;
            paint.setStrokeWidth( strokeOffset );
        }
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        Paint.FontMetrics metrics = paint.getFontMetrics();

        float width = paint.measureText(text) ;
        // For example, with ascent -30, descent 8 and aHeightK 1.2, the height is 45.6 and the
        // bitmap 45 px high. With shadow on, the baseline lands at 45.6 - 0 - 4 - 8 = 33.6.
        float height = aHeightK *  (aFontHeight ? bounds.height() : -metrics.ascent + metrics.descent);
        // measureText can return zero for some glyphs, so the bounds width is the fallback.
        if ( width <= 0 )
            width = bounds.width();
        Bitmap bmp = null;

        try {
            bmp = Bitmap.createBitmap( (int) width, (int) height , Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas( bmp );
            canvas.drawText( text, strokeOffset, height - strokeOffset - shadowOffset - (aFontHeight ? 0 : metrics.descent), paint );
        } catch (Exception ignored) {}
        return bmp;
    }

    /**
     * Notifications hide both time views. Text mode hides the image and fills the label; image
     * mode hides the label and draws a bitmap with 1.26 height, glyph-bounds height and optional
     * stroke.
     */
    private static void SetTimeViewText(RemoteViews aRemoteViews, Calendar aNow, float aTextSize, boolean aShadow, WidgetType aWidgetType) {
        final String text = TimeToString( aNow );
        if ( aWidgetType == WidgetType.Notification ) {
            aRemoteViews.setViewVisibility(R.id.imageTime, View.GONE);
            aRemoteViews.setViewVisibility(R.id.labelTime, View.GONE);
        }
        else if (TimeIsTextView()) {
            aRemoteViews.setViewVisibility(R.id.imageTime, View.GONE);
            SetupTextView( text, aRemoteViews, R.id.labelTime, aTextSize, "timeColor", R.string.constDefaultTimeColor );
            // INVISIBLE keeps the space while the screen is off, so the layout does not shift; the
            // text label does this for every widget type, the bitmap only for Home.
            if ( !MainService.ScreenOn )
                aRemoteViews.setViewVisibility(R.id.labelTime, View.INVISIBLE);
        }
        else {
            aRemoteViews.setViewVisibility(R.id.labelTime, View.GONE);
            Bitmap bmp = TextToImg( text, DpToPx(aTextSize), GetTypeFace("fontFamily"),
                    GetColor( "timeColor", R.string.constDefaultTimeColor), IsTimeBold(), aShadow, 1.26f, Global.GetPref( "strokeTimeFont", false), true );
            aRemoteViews.setImageViewBitmap(R.id.imageTime, bmp);
            if (aWidgetType == WidgetType.Home && !MainService.ScreenOn )
                aRemoteViews.setViewVisibility(R.id.imageTime, View.INVISIBLE);
        }
    }

    /**
     * Same text-or-bitmap switch as the time, driven by TimeIsTextView. Bitmaps are always bold
     * with 1.1 height and no stroke. Both views get explicit visibility because a previous render
     * may have left the other one shown.
     */
    private void SetImageViewText(RemoteViews aRemoteViews, int aTextViewID, int aImageID, String aText, String aColorPrefKey, int aDefColorID, float aTextSize, boolean aShadow, WidgetType aWidgetType) {
        if ( TimeIsTextView() ) {
            aRemoteViews.setViewVisibility(aImageID, View.GONE);
            aRemoteViews.setViewVisibility(aTextViewID, View.VISIBLE);
            SetupTextView( aText, aRemoteViews, aTextViewID, aTextSize, aColorPrefKey, aDefColorID );
            if ( !MainService.ScreenOn )
                aRemoteViews.setViewVisibility(aTextViewID, View.INVISIBLE);
        }
        else {
            aRemoteViews.setViewVisibility(aTextViewID, View.GONE);
            aRemoteViews.setViewVisibility(aImageID, View.VISIBLE);
            Bitmap bmp = TextToImg( aText, DpToPx(aTextSize), GetTypeFace("fontFamily"),
                    GetColor( aColorPrefKey, aDefColorID ), true, aShadow, 1.1f, false,false );
            aRemoteViews.setImageViewBitmap( aImageID, bmp );
            if (aWidgetType == WidgetType.Home && !MainService.ScreenOn )
                aRemoteViews.setViewVisibility(aImageID, View.INVISIBLE);
        }
    }

    static boolean IsTimeBold() {
        return Global.GetPref( "timeIsBold", false );
    }

    /**
     * Text views are used only for the "Default" font without stroke; any other font, or the
     * stroke option, makes the time and every SetImageViewText piece a TextToImg bitmap.
     */
    private static boolean TimeIsTextView() {
        String fontFamily = Global.Prefs_2.getString( "fontFamily", Global.Context.getString(R.string.constDefaultTimeFont) );
        boolean isStroke = Global.GetPref("strokeTimeFont", false );
        return fontFamily.equals("Default") && !isStroke;
    }

    /**
     * Starts from bold default. Any other font name is tried first as an asset, then as a file
     * under Global.DirName; if both fail, bold default stays.
     */
    static Typeface GetTypeFace(String aPrefName ) {
        String fontFamily = Global.Prefs_2.getString( aPrefName, Global.Context.getString(R.string.constDefaultTimeFont) );
        Typeface tf = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        if ( !fontFamily.equals("Default") )
            try {
                tf = Typeface.createFromAsset( Global.Context.getAssets(), fontFamily );
            } catch (Exception e) {
                try {
                    tf = Typeface.createFromFile( Global.DirName + "/" + fontFamily );
                } catch (Exception ignored) {}
            }
        return tf;
    }

    /**
     * Converts using the current display density, so each bitmap text size is in device pixels.
     */
    private static float DpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                Global.Context.getResources().getDisplayMetrics());
    }

    /**
     * The provider and AlarmManager sources give a time directly. Otherwise the formatted text is
     * parsed: find the weekday, then read hour and minute around the single colon.
     */
    static Calendar AlarmTextToDate() {
        if ( mIsContentProviderExported )
            return DateTime.ToCalendar( mLastNextAlarmTime );
        else if ( !Global.GetPref("alarmFromNextAlarmFormatted", false) )
            return DateTime.ToCalendar( GetNextAlarmTimeAPI21Plus() );
        else {
            String text = GetSystemText();
            Calendar res = null;
            int daysToNext = 7;
            // An empty or null text skips parsing and returns null.
            if ( text != null && text.length() > 0 )
                try {
                    // Commas are removed and the text lowercased, so the weekday matching and the
                    // "am"/"pm" checks ignore case.
                    text = text.replace( ",", "" ).toLowerCase();
                    int day = 0;
                    // Weekday matching tries, in turn, the short names, the first three letters of
                    // ToWeekDay with true, then with false, and stops at the first hit. Index 1..7
                    // matches Calendar's day numbering.
                    for ( int i = 1; i<= 7; i++ )
                        if ( text.contains( DateTime.ToWeekDayShort( i ).toLowerCase() ) ) {
                            day = i;
                            break;
                        }
                    if ( day == 0 )
                        for ( int i = 1; i<= 7; i++ )
                            if ( text.contains( DateTime.ToWeekDay( i, true ).toLowerCase().substring( 0,3 ) ) ) {
                                day = i;
                                break;
                            }
                    if ( day == 0 )
                        for ( int i = 1; i<= 7; i++ )
                            if ( text.contains( DateTime.ToWeekDay( i, false ).toLowerCase().substring( 0,3 ) ) ) {
                                day = i;
                                break;
                            }
                    // No weekday and a colon at index 1 or 2 means the text starts with a time
                    // such as "7:30" or "07:30". It is then placed today, and only one day is
                    // added if that time has passed.
                    if ( day == 0 && (text.indexOf(":") == 1 || text.indexOf(":") == 2 )) {
                            day = DateTime.Today().get( Calendar.DAY_OF_WEEK );
                            daysToNext = 1;
                    }
                    // Last resort: user-defined words per weekday, where index 0 is Sunday, so day
                    // = i + 1 matches Calendar.SUNDAY = 1. Empty entries are skipped.
                    if ( day == 0 ) {
                        String[] s = new String[] {
                                Global.Prefs_2.getString( "alarmRecognizeSunday", "" ),
                                Global.Prefs_2.getString( "alarmRecognizeMonday", "" ),
                                Global.Prefs_2.getString( "alarmRecognizeTuesday", "" ),
                                Global.Prefs_2.getString( "alarmRecognizeWednesday", "" ),
                                Global.Prefs_2.getString( "alarmRecognizeThursday", "" ),
                                Global.Prefs_2.getString( "alarmRecognizeFriday", "" ),
                                Global.Prefs_2.getString( "alarmRecognizeSaturday", "" )
                        };
                        for ( int i = 0; i < 7; i++ ) {
                            if ( s[ i ] != null && s[ i ].length() > 0 && text.contains( s[ i ].toLowerCase().trim() ) ) {
                                day = i + 1;
                                break;
                            }
                        }
                    }
                    if ( day > 0 ) {
                        ArrayList<String> arr = MainActivity.Split( text, ':' );
                        // Exactly one colon is required. The hour is the last space-separated
                        // token before it and the minute the first token after it, so "tue 7:30
                        // am" gives 7 and 30.
                        if ( arr.size() == 2 ) {
                            ArrayList<String> hourArr = MainActivity.Split( arr.get( 0 ), ' ');
                            String hour = hourArr.get( hourArr.size() - 1 );
                            String minute = MainActivity.Split( arr.get( 1 ), ' ').get( 0 );
                            int iHour = Integer.parseInt( hour );
                            int iMinute = Integer.parseInt( minute );

                            // Walks forward from today to the found weekday, at most six days;
                            // today counts when it matches.
                            Calendar cal = DateTime.Today();
                            while ( cal.get( Calendar.DAY_OF_WEEK) != day )
                                cal.add( Calendar.DAY_OF_MONTH, 1 );
                            // With "am"/"pm" in the text the hour is a 12-hour value; otherwise it
                            // is a 24-hour value. For example, "7:30" at 10:00 becomes today
                            // 07:30, which has passed, so it is moved to tomorrow 07:30.
                            if ( text.contains( "am" )  ) {
                                cal.set(Calendar.AM_PM, Calendar.AM );
                                cal.set(Calendar.HOUR, iHour);
                            } else if ( text.contains( "pm" ) ) {
                                cal.set(Calendar.AM_PM, Calendar.PM);
                                cal.set(Calendar.HOUR, iHour);
                            } else
                                cal.set(Calendar.HOUR_OF_DAY, iHour);
                            cal.set(Calendar.MINUTE, iMinute);
                            cal.set(Calendar.SECOND, 0);
                            cal.set(Calendar.MILLISECOND, 0);

                            res = cal;
                        }
                    }
                } catch (Exception e) {
                    DebugApp.AddErrorToLog( text, e );
                }
            // Time-only text is mapped to today, so a time already past moves to the next day; a
            // weekday whose time is past moves to the next week.
            if ( res != null && res.before( DateTime.SavedNow() ) )
                res.add( Calendar.DATE, daysToNext );
            // Null when the text was empty, had no recognisable day, or failed to parse; the
            // failures are logged with the text.
            return res;
        }
    }

    /**
     * A change on the provider URI re-reads the provider cache first. Any callback then compares
     * the raw alarm text with the stored one. Only on a change does it update the alarm event,
     * mark this source and the cached scroll views stale, redraw widgets if the screen is on, and
     * store the new text.
     */
    @Override
    public void onChangeCO(Uri aUri ) {
        Log.v( "HandyClock", "NextAlarmContentObserver.onChange" );

        if (aUri.equals(CONTENT_PROVIDER_URI_DESKCLOCK_ALARM))
            ReadAlarmFromContentProvider();
        if ( !GetNextAlarm().equals(mLastNextAlarmText) ) {
            Global.EventList().UpdateAlarmEvent();
            SetNeedsUpdate();
            Widget.DrawAllWidgets(Widget.When.OnlyWhenScreenOn, "TimeView.onChange", false);
            mLastNextAlarmText = GetNextAlarm();
        }
    }

    /**
     * Returns false and keeps the cache when the query gives no cursor. Otherwise it rebuilds
     * mLastNextAlarmTime as the earliest next firing among all enabled alarms, with 0 when none
     * are enabled.
     */
    static boolean ReadAlarmFromContentProvider() {
        final Cursor cursor = EventList.GetCursor( CONTENT_PROVIDER_URI_DESKCLOCK_ALARM,
                new String[]{"hour", "minutes", "daysofweek"},
                "enabled=1",
                null, "alarmtime ASC",  true );
        if ( cursor == null )
            return false;

        mLastNextAlarmTime = 0;
        DateTime.SetTodayLong();
        while (cursor.moveToNext()) {
            int hour = cursor.getInt(0);
            int minutes = cursor.getInt(1);
            int daysofweek = cursor.getInt(2);

            // Starts at today with the alarm's hour and minute.
            Calendar cal = DateTime.ToCalendar( DateTime.GetDateWithTime( DateTime.SavedTodayLong, hour, minutes) );
            // Tries today and the next six days. Sunday maps to 7 (Calendar.SATURDAY) and Monday
            // to 1, so the bit checked is 2^(day-1): Monday 1, Sunday 64. For example, a 07:00
            // alarm with mask 1 read on a Saturday stops on Monday. A day that matches no bit ends
            // up seven days after today.
            for ( int i = 0; i < 7; i++ ) {
                // daysofweek is a bit mask with Monday as the lowest bit
                int nextDay = cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ?
                        Calendar.SATURDAY :
                        cal.get(Calendar.DAY_OF_WEEK) - 1;
                if ((daysofweek & (int)Math.pow( 2, nextDay - 1 ) ) > 0 && cal.after( DateTime.Now() ) )
                    break;
                cal.add(Calendar.DAY_OF_MONTH, 1 );
            }
            final long calLong = DateTime.ToLong( cal );
            // Zero marks an empty cache, so the first alarm always sets it; later ones replace it
            // only when earlier.
            if ( mLastNextAlarmTime == 0 || mLastNextAlarmTime > calLong )
                mLastNextAlarmTime = calLong;
        }
        EventList.CloseCursor( cursor );
        return true;
    }

    @Override
    void Reset() {
        super.Reset();
        LayoutID = cEmptyLayout;
    }

    /**
     * Raw alarm text with null turned into "", so onChangeCO can compare it without a null check.
     */
    private String GetNextAlarm() {
        String res = GetSystemText();
        if ( res == null )
            res = "";
        return res;
    }

    @Override
    public void SetNeedsUpdate() {
	     super.SetNeedsUpdate();
         synchronized (ScrollRemoteViewsFactory.mSync) {
             Global.ScrollRemoteViewsFactoryWithTime.TimeCachedRemoteViews = null;
             Global.ScrollRemoteViewsFactoryWithTime.TimeCachedRemoteViewsNotification = null;
         }
    }

    /**
     * Diagnostic description of the desk clock alarm provider, labelled "NextAlarm".
     */
    static String GetProviderInfo() {
        return EventList.GetProviderInfo("NextAlarm", CONTENT_PROVIDER_URI_DESKCLOCK_ALARM);
    }

    /**
     * Diagnostic dump of the full desk clock alarm table, under the same label.
     */
    static String GetFullDBData() {
        return EventList.GetCursorData("NextAlarm", CONTENT_PROVIDER_URI_DESKCLOCK_ALARM, null );
    }

}
