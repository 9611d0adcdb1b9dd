/*
 * Builds the RemoteViews for the clock widget: time, date, weekday, week number, next alarm, time
 * left until that alarm, battery, free storage, memory and an optional month calendar. Fonts,
 * colours and visibility all come from preferences. CreateRemoteViews stores the current instant
 * once through DateTime.SaveNow, and helpers read it back through DateTime.SavedNow. Alarm data
 * comes from GetSystemText, which reads AlarmManager on Lollipop and newer unless a preference
 * selects the formatted system setting instead; AlarmTextToDate turns that into a Calendar. A
 * content observer registered in the constructor calls onChangeCO, which redraws widgets and
 * clears cached scroll views when the alarm text changes.
 */
package ru.priralor.android.handyclockwidget;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.TimeZone;

public class TimeView extends WidgetSource {

    /**
     * Marks that no fixed layout was given, so CreateRemoteViews chooses one from the widget type
     * and the timeLayout preference; Reset sets LayoutID to the same -1.
     */
    static final int cEmptyLayout = -1; 
	/**
	 * Registers mContentObserver on Settings.System.CONTENT_URI with descendants included, so a
	 * change to any system setting reaches onChangeCO. lastNextAlarm is seeded here so the first
	 * change has a value to compare against.
	 */
	TimeView(int aLayoutID) { super("Time");
		LayoutID = aLayoutID;
		Global.Context.getContentResolver().registerContentObserver(
			    Settings.System.CONTENT_URI, true, mContentObserver);
		lastNextAlarm = GetAlarmText(); 
	}

	/**
	 * clear(WEEK_OF_YEAR) followed by get makes the calendar recompute the week from the current
	 * date under the configured minimal-days rule. With the default of 4, week 1 is the first week
	 * that has at least four days in the new year; the first day of the week follows the default
	 * locale.
	 */
	private String GetWeekNum(){
	    Calendar cal = Calendar.getInstance();
	    int minimalDaysInFirstWeek = Global.GetPrefStringAsInt("minimalDaysInFirstWeek", 4);
	    cal.setMinimalDaysInFirstWeek(minimalDaysInFirstWeek);
	    cal.clear(Calendar.WEEK_OF_YEAR);
	    int weekNumber = cal.get(Calendar.WEEK_OF_YEAR);
	    return String.format("%s %d", Global.Context.getString(R.string.weekNum), weekNumber);
	}
	/**
	 * An ID that TimeZone.getTimeZone does not recognise falls back to GMT rather than failing.
	 */
	Calendar GetTimeFromZone(){
		String tz = Global.Prefs_2.getString("timeFromZoneTimeZone", "GMT+7");
		return Calendar.getInstance(TimeZone.getTimeZone(tz));
	}
	/**
	 * Defaults passed to TimePreference.Get for the start and end of the alarm display interval
	 * when those preferences are unset.
	 */
	private static final int cDefaultTimePeriodStart = 20;
	private static final int cDefaultTimePeriodEnd = 2;

	/**
	 * True when the saved "now" lies inside the configured interval, or when the next alarm is
	 * less than the configured number of hours away.
	 */
	private static boolean IsAlarmPeriod() {
		Calendar now = DateTime.SavedNow();
		Calendar alarmStart = TimePreference.Get( "timeIntervalStart", now, cDefaultTimePeriodStart );
		Calendar alarmEnd = TimePreference.Get( "timeIntervalEnd", now, cDefaultTimePeriodEnd );
		
		// An interval whose start is later than its end wraps past midnight, so one end moves by a
		// day; note that the else pairs with the inner if. Example: start 20:00, end 02:00. At
		// 23:00 the end becomes tomorrow 02:00; at 01:00 the start becomes yesterday 20:00. Either
		// way "now" falls between the two.
		if ( alarmStart.compareTo( alarmEnd ) > 0 )
			if ( alarmStart.compareTo( now ) < 0 )
				alarmEnd.add( Calendar.DATE, 1 );
			else
				alarmStart.add( Calendar.DATE, -1 );
			
		boolean result = DateTime.NowBetween( alarmStart, alarmEnd );
		// The second route to true: with hours = 1, an alarm 40 minutes ahead gives 2,400,000 ms,
		// which is below 3,600,000 ms.
		Calendar alarmTime = AlarmTextToDate( GetSystemText() );
		if ( alarmTime != null ) {
			int hours = Global.GetPrefStringAsInt("alarmPeriodBeforeActivationInHours", 1);
			if ( !result && alarmTime.getTimeInMillis() - now.getTimeInMillis() < hours * 1000 * 60 * 60 )  
				result = true;
		}
		return result;
	}
	/**
	 * Checks are ordered: hide-when-not-set wins first, then an alarm period always shows the
	 * alarm, and only then does HideAlarmOnTime hide it. If none of them applies, the alarm is
	 * visible.
	 */
	static boolean IsAlarmVisible() {
		boolean result = true;
		if ( Global.GetPref( "hideAlarmWhenNotSet", false ) && !IsAlarmSet() )
			result = false;
		else if ( IsAlarmPeriod() )
			result = true;
		else if ( Global.GetPref( "HideAlarmOnTime", false ) )
			result = false;
		return result;
	}

	/**
	 * Uses the general fontColor unless per-component colours are enabled; only then is the
	 * tag-specific colour with its own default read.
	 */
	private static int GetColor( String Tag, int aDefaultID ) {
		int result = Global.GetPrefColorDefID( "fontColor", R.string.constDefaultFontColor );
		if ( Global.GetPref( "customTimeComponentsColor", false ) )
			result = Global.GetPrefColorDefID( Tag, aDefaultID );
		return result;
	}

	/**
	 * Like GetColor, but the caller's colour is kept when per-component colours are off.
	 */
	static int GetAlarmColor( int aDefaultColor ){
		int result = aDefaultColor;
		if ( Global.GetPref( "customTimeComponentsColor", false ) )
			result = Global.GetPrefColorDefID( "alarmColor", R.string.constDefaultAlarmColor );
		return result;
	}
	static int GetAlarmColor() {
		return GetColor( "alarmColor", R.string.constDefaultAlarmColor );
	}
	/**
	 * Renders the single '!' glyph of the Bell.ttf asset as a bold bitmap. The size is converted
	 * from dp to px, and the height is scaled by 1.2 in TextToImg; the shadow follows
	 * Widget.IsShadow.
	 */
	static void DrawAlarmBell(RemoteViews aRemoteView, int aImageID, int aColor, float AlarmFontSize) {
		char[] numberChars = new char[1];
		numberChars[0] = '!';
		aRemoteView.setImageViewBitmap( aImageID, 
			TextToImg( new String(numberChars), DpToPx(AlarmFontSize), 
					Typeface.createFromAsset( Global.Context.getAssets(), "Bell.ttf" ), aColor, true, Widget.IsShadow(), 1.2, false ) );
	}
	/**
	 * Ordinary widgets have no scroll item.
	 */
	@Override
	RemoteViews CreateRemoteViews( final WidgetType aWidgetType ) {
		return CreateRemoteViews( aWidgetType, null ); 
	}
	/**
	 * A non-null aScrollItem means the views are built for a scroll collection. It is passed to
	 * every SetOnClick call and also makes the month calendar container be cleared before it is
	 * refilled.
	 */
	RemoteViews CreateRemoteViews( final WidgetType aWidgetType, ScrollRemoteViewsFactory.ScrollItem aScrollItem ) {
		DateTime.SaveNow();// Сохраним для дальнейшего использования, чтобу не дергать много раз
		boolean showYear = Global.GetPref( "timeWidgetShowYear", false );
		String dateFormat = Global.Prefs_2.getString( "timeWidgetDateFormat", "D MMMMMM" );
		// True only for the fixed widgettime layout. It selects the "21" time font keys and the
		// small date font.
		boolean isNextDayBigFont = LayoutID == R.layout.widgettime; 
		String timeLayout = Global.Prefs_2.getString("timeWidgetLayout", "vertical");

	    final float timeMainFontSize = GetFontSize( "labelTimeFontSizeMain", R.string.constDefaultTimeFontSize, isNextDayBigFont, 
	    		"labelTimeFontSizeMain21", R.string.constDefaultTimeFontSize21 );
		final float timeFromZoneFontSize = GetFontSize( "labelTimeFromZoneFontSizeMain", R.string.constDefaultTimeFromZoneFontSize );
		final float alarmMainFontSize = Global.GetMainFontSize( "alarmFontSize" );
		float DateMainFontSize = Global.GetMainFontSize( "dateFontSize" );
		if ( isNextDayBigFont ) 
			DateMainFontSize = Global.GetSmallFontSize( null );
		float InfoMainFontSize = Global.GetMainFontSize( "systemInfoFontSize" );
		float InfoSmallFontSize = Global.GetSmallFontSize( null );
		// The locker always uses the vertical arrangement.
		if ( aWidgetType == WidgetType.Locker )
			timeLayout = "vertical";
		float timeFontSize = timeMainFontSize, alarmFontSize = alarmMainFontSize, dateFontSize = DateMainFontSize;
		// Locker and notification widgets replace the home sizes with their own _Locker
		// preferences.
		if ( aWidgetType != WidgetType.Home ) {
			timeFontSize = GetFontSize( "labelTimeFontSizeMain_Locker", R.string.constDefaultTimeFontSize );
			alarmFontSize = GetFontSize( "labelAlarmFontSizeMain_Locker", R.string.constDefaultMainFontSize );
			dateFontSize = GetFontSize( "dateFontSize_Locker", R.string.constDefaultMainFontSize );
		}

		// Order of choice: an explicit LayoutID, then the locker layout, then the horizontal left
		// layout, then the default. Each Widget.RemoteViews call gets two layouts, the second with
		// the _nosh suffix.
		RemoteViews remoteViews = null;
		if ( LayoutID != cEmptyLayout )
			remoteViews = new RemoteViews( Global.Context.getPackageName(), LayoutID );
		else if ( aWidgetType == WidgetType.Locker )
			remoteViews = Widget.RemoteViews( R.layout.widgettime_locker, R.layout.widgettime_locker_nosh );
		else if ( timeLayout.equals("horLeftTime") )
			remoteViews = Widget.RemoteViews( R.layout.widgettime_hor_left, R.layout.widgettime_hor_left_nosh );
		else
			remoteViews = Widget.RemoteViews( R.layout.widgettime, R.layout.widgettime_nosh );
		// Time label and time image share one intent, both alarm labels share a second, and the
		// date, weekday and week-number labels share a third. A null intent leaves those views
		// without a click handler.
		Intent onclick; 
		onclick = AppSelectPreference.GetActionIntent( "timeTapAction", "openAlarmApp", null, null, 0L );
		if ( onclick != null ) {
			Widget.SetOnClick( remoteViews, R.id.labelTime, onclick, aScrollItem );
			Widget.SetOnClick( remoteViews, R.id.imageTime, onclick, aScrollItem );
		}
		onclick = AppSelectPreference.GetActionIntent( "alarmTapAction", "openAlarmApp", null, null, 0L );
		if ( onclick != null ) {
			Widget.SetOnClick( remoteViews, R.id.labelNextAlarm, onclick, aScrollItem );
			Widget.SetOnClick( remoteViews, R.id.labelAlarmRest, onclick, aScrollItem );
		}
		// When month-calendar tap toggling is on, tapping the date toggles the calendar instead of
		// running the configured action.
		if ( Prefs.mMonthCalendarTapToggle )
			onclick = MonthCalendarView.GetToggleIntent();
		else
			onclick = AppSelectPreference.GetActionIntent( "calendarTapAction", "openContextMenu", null, null, 0L );
		if ( onclick != null ) {
			Widget.SetOnClick( remoteViews, R.id.labelDate, onclick, aScrollItem );
			Widget.SetOnClick( remoteViews, R.id.labelWeekday, onclick, aScrollItem );
			Widget.SetOnClick( remoteViews, R.id.labelWeekNum, onclick, aScrollItem );
		}
		
		// The instant stored by SaveNow above, so the date label and the time view show the same
		// moment.
		final Calendar sysTime = DateTime.SavedNow();
		
		// Each label gets its text, size and colour here. Visibility is set further down.
		SetupTextView( GetAlarmText(), remoteViews, R.id.labelNextAlarm, alarmFontSize, "alarmColor", R.string.constDefaultAlarmColor );
		SetupTextView( GetAlarmRestText( aWidgetType != WidgetType.Home ), remoteViews, R.id.labelAlarmRest, alarmFontSize, "alarmColor", R.string.constDefaultAlarmColor );
		SetupTextView( GetWeekday(), remoteViews, R.id.labelWeekday, dateFontSize, "dateColor", R.string.constDefaultDateColor );
		SetupTextView( GetWeekNum(), remoteViews, R.id.labelWeekNum, dateFontSize, "dateColor", R.string.constDefaultDateColor );
		SetupTextView( DateTime.ToDate(sysTime, dateFormat, showYear), remoteViews, R.id.labelDate, dateFontSize, "dateColor", R.string.constDefaultDateColor );
		SetupTextView( GetBatteryText(), remoteViews, R.id.labelBattery, InfoMainFontSize, "batteryColor", R.string.constDefaultBatteryColor );
		SetupTextView( GetFreeStorageInternalText(), remoteViews, R.id.labelFreeStorageInternal, InfoMainFontSize, "freeStorageInternalColor", R.string.constDefaultFreeStorageInternalColor );
		SetupTextView( GetFreeStorageExternalText(), remoteViews, R.id.labelFreeStorageExternal, InfoMainFontSize, "freeStorageExternalColor", R.string.constDefaultFreeStorageExternalColor );
		// The memory label uses the internal-storage colour tag with the time colour as its
		// default.
		SetupTextView( DebugApp.GetMemoryUsedText(), remoteViews, R.id.labelMemoryUsed, InfoSmallFontSize, "freeStorageInternalColor", R.string.constDefaultTimeColor );
		SetupTextView( TimeToString( GetTimeFromZone() ), remoteViews, R.id.labelTimeFromZone, timeFromZoneFontSize, "timeColor", R.string.constDefaultTimeColor );
		
		// When this applies, it shrinks only the two bell images drawn below. The alarm labels
		// were already sized at the alarmFontSize set earlier.
		if ( Global.GetPref( "changeFontOnTime", true ) ) {
			if ( IsAlarmPeriod() && IsAlarmSet() ) { 
				if ( !IsLayoutFirstVertical( timeLayout, LayoutID ) ) {
				}
			}
			else
				alarmFontSize = InfoSmallFontSize;
		}
		// Notifications hide the time view outright; other widgets follow showTime, which is shown
		// by default.
		if ( aWidgetType != WidgetType.Notification )
			SetViewVisible( remoteViews, GetTimeViewID(), "showTime", true );
		else
			remoteViews.setViewVisibility( GetTimeViewID(), View.GONE );

		// The alarm row follows showAlarm, shown by default, and the time-left row follows
		// showAlarmTimeLeftOnClock, hidden by default. Both apply only while IsAlarmVisible holds;
		// otherwise the rows are gone.
		if ( IsAlarmVisible() )
			SetViewVisible( remoteViews, R.id.layoutAlarm, "showAlarm", true );
		else
			remoteViews.setViewVisibility( R.id.layoutAlarm, View.GONE );
		
		if ( IsAlarmVisible() )
			SetViewVisible( remoteViews, R.id.layoutAlarmRest, "showAlarmTimeLeftOnClock", false );
		else
			remoteViews.setViewVisibility( R.id.layoutAlarmRest, View.GONE );
		
	    // With no alarm, GetAlarmText and GetAlarmRestText both return the same no-alarm string,
	    // so the time-left row is hidden when both rows would otherwise show it.
	    if ( IsNoAlarm() && Global.GetPref("showAlarm", true ) && Global.GetPref( "showAlarmTimeLeftOnClock", false ) )
			remoteViews.setViewVisibility( R.id.layoutAlarmRest, View.GONE );

		// addView appends, so for a scroll item the container is emptied first to keep a single
		// calendar.
		if ( MonthCalendarView.IsVisisble( isNextDayBigFont, aWidgetType ) ) { 
	    	remoteViews.setViewVisibility( R.id.layoutMonthCalendar, View.VISIBLE );
	    	if ( aScrollItem != null )
	    		remoteViews.removeAllViews( R.id.layoutMonthCalendar );
	    	remoteViews.addView( R.id.layoutMonthCalendar, MonthCalendarView.CreateRemoteViewsStatic() );
		}
		else
	    	remoteViews.setViewVisibility( R.id.layoutMonthCalendar, View.GONE );
		// With the calendar visible and tap toggling on, the calendar takes the place of the date
		// block and the zone time.
		if ( MonthCalendarView.IsVisisble( isNextDayBigFont, aWidgetType ) && Prefs.mMonthCalendarTapToggle ) {
			remoteViews.setViewVisibility( R.id.layoutDate, View.GONE );
			remoteViews.setViewVisibility( R.id.labelTimeFromZone, View.GONE );
		}
		else {
			// Both are made visible first. The zone time is then narrowed again by
			// showTimeFromZone.
			remoteViews.setViewVisibility( R.id.layoutDate, View.VISIBLE );
			remoteViews.setViewVisibility( R.id.labelTimeFromZone, View.VISIBLE );
			
			SetViewVisible( remoteViews, R.id.labelTimeFromZone, "showTimeFromZone", false );
			// Locker and notification widgets use the _Locker keys, with the weekday shown by
			// default; the home widget shows the weekday only when that is enabled.
			if ( aWidgetType != WidgetType.Home ) {
				SetViewVisible( remoteViews, R.id.labelDate, "showDateLocker", true );
				SetViewVisible( remoteViews, R.id.labelWeekday, "showWeekdayLocker", true );
			}
			else {
				SetViewVisible( remoteViews, R.id.labelDate, "showDate", true );
				SetViewVisible( remoteViews, R.id.labelWeekday, "showWeekday", false );
			}
				
			SetViewVisible( remoteViews, R.id.labelWeekNum, "showWeekNum", false );
			SetViewVisible( remoteViews, R.id.labelBattery, "showBattery", false );
			SetViewVisible( remoteViews, R.id.labelFreeStorageInternal, "showFreeStorageInternal", false );
			SetViewVisible( remoteViews, R.id.labelFreeStorageExternal, "showFreeStorageExternal", false );
			SetViewVisible( remoteViews, R.id.labelMemoryUsed, "showMemoryUsed", false );
			
			// The memory line is shown only on the home widget, whatever its preference says.
			if ( aWidgetType != WidgetType.Home )
		    	remoteViews.setViewVisibility( R.id.labelMemoryUsed, View.GONE );

			// Tracks whether the external storage label stays visible after the threshold check,
			// because that result feeds the separator decision below. Example: with a threshold of
			// 1000 and 5000 MB free, the label is hidden.
			boolean showFreeStorageExternal = Global.GetPref("showFreeStorageExternal", false );
			if ( Global.GetPref( "freeStorageExternalHideIfMoreThanThreshold", false ) ) {
				int threshold = Global.GetPrefIntDefID( "freeStorageExternalThreshold", R.string.constDefaultFreeStorageExternalThreshold);
				if ( DebugApp.getAvailableExternalMemorySizeMB() > threshold ) {
			    	remoteViews.setViewVisibility( R.id.labelFreeStorageExternal, View.GONE );
					showFreeStorageExternal = false;
				}
			}
		
			// Nested ifs without braces: the separator is hidden only on a vertical home widget
			// when battery, internal storage, the month calendar or external storage is shown.
			if ( timeLayout.equals("vertical") )
				if ( aWidgetType == WidgetType.Home )
					if ( Global.GetPref( "showBattery", false ) || Global.GetPref( "showFreeStorageInternal", false ) || MonthCalendarView.IsVisisble( isNextDayBigFont, aWidgetType ) || showFreeStorageExternal ) 
						remoteViews.setViewVisibility( R.id.dateSeparator, View.GONE );

		}	
		// The bell is drawn at alarmFontSize, which may have been reduced above.
		DrawAlarmBell( remoteViews, R.id.imageAlarm, GetAlarmColor(), alarmFontSize );

		SetTimeViewText( remoteViews, sysTime, "timeColor", R.string.constDefaultTimeColor, timeFontSize, Widget.IsShadow(), aWidgetType );
		
		// AM/PM appears only in 12-hour mode and takes the time colour.
		if ( DateFormat.is24HourFormat( Global.Context ) )
			remoteViews.setViewVisibility( R.id.labelAMPM, View.GONE );
		else {
			remoteViews.setTextViewText( R.id.labelAMPM, DateTime.GetAMPM( sysTime ) );
			remoteViews.setTextColor( R.id.labelAMPM, GetColor( "timeColor", R.string.constDefaultTimeColor ) );
		}
		
		// Notifications also drop the whole time block, in addition to the time views hidden in
		// SetTimeViewText.
		if ( aWidgetType == WidgetType.Notification )
			remoteViews.setViewVisibility( R.id.layoutTime, View.GONE );

		
		DrawAlarmBell( remoteViews, R.id.imageAlarmRest, GetAlarmColor(), alarmFontSize );
		return remoteViews;
	}
	
	/**
	 * True for the vertical preference or for the fixed widgettime layout.
	 */
	private boolean IsLayoutFirstVertical(String timeLayout, int LayoutID) {
		return timeLayout.equals("vertical") || LayoutID == R.layout.widgettime;
	}
	
	/**
	 * The resource default is parsed first, outside the try, so a malformed stored value is logged
	 * and the resource value is kept.
	 */
	private float GetFontSize( String Key, int DefValueID ) {
		float result = Float.parseFloat( Global.Context.getString( DefValueID ) );
		try {
			result = Float.parseFloat( Global.Prefs_2.getString( Key, Global.Context.getString( DefValueID ) ) );
		} catch (Exception e) { DebugApp.AddErrorToLog( null, e ); }
		return result;
	}

	/**
	 * isMain selects the "21" key and default; otherwise the plain key and default are used.
	 */
	private float GetFontSize(String KeyMain, int DefValueIDMain, boolean isMain, String KeyMain21, int DefValueIDMain21 ) {
		float result;
		if ( isMain )
			result = GetFontSize( KeyMain21, DefValueIDMain21 );
   		else
   			result = GetFontSize( KeyMain, DefValueIDMain );
		return result;
	}

	/**
	 * In 24-hour mode the hour is padded only when timeFormatTwoDigitHour is set (the default), so
	 * 7:05 gives "07:05", or "7:05" without it. In 12-hour mode Calendar.HOUR 0 becomes 12 and the
	 * hour is always two digits: 00:30 gives "12:30" and 13:05 gives "01:05".
	 */
	public static String TimeToString( Calendar aTime ) {
		String result;
		if ( DateFormat.is24HourFormat( Global.Context ) ) {
			String hourTemplate = "%d";
			if ( Global.GetPref("timeFormatTwoDigitHour", true ) )
				hourTemplate = "%02d";
			result = String.format( hourTemplate + ":%02d", aTime.get( Calendar.HOUR_OF_DAY ), aTime.get( Calendar.MINUTE ) );
		}
		else {
			int hour12 = aTime.get( Calendar.HOUR );
			if ( hour12 == 0 )
				hour12 = 12;
			result = String.format( "%02d:%02d", hour12, aTime.get( Calendar.MINUTE ) );
		}
		return result;
	}
	/**
	 * The short weekday name has its first letter capitalised; the full name is used as returned.
	 */
	private String GetWeekday() {
		String dayOfWeek;
		if ( Global.GetPref( "showWeekdayShort", false ) ) {
			dayOfWeek = DateTime.ToWeekDayShort(DateTime.Today());
			dayOfWeek = DateTime.FirstCharToUpper( dayOfWeek );
		}
		else
			dayOfWeek = DateTime.ToWeekDay(DateTime.Today());
		return dayOfWeek;
	}
	/**
	 * registerReceiver with a null receiver only returns the sticky battery intent; nothing stays
	 * registered. The percentage is truncated: level 45 with scale 50 gives 90. A "~" prefix marks
	 * a plugged-in device, giving for example "~90%".
	 */
	private String GetBatteryText() {
		Intent batteryIntent = Global.Context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		int levelPercent = (int)(((double)level / (double)scale ) * 100.0);
		int chargePlug = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
		String approximation = "";
		if ( chargePlug != 0 )
			approximation = "~";
		return String.format("%s%d%%", approximation, levelPercent);
	}
	/**
	 * The cut-off is 200*1024/1000.0 = 204.8 MB. 150 gives "150M", and 3072 gives "3.0G" after
	 * dividing by 1024; the decimal separator follows the default locale.
	 */
	private String GetFreeStorageText(long availableSizeMB) {
		if ( availableSizeMB < 200 * 1024 / 1000.0 )
			return String.format( "%dM", availableSizeMB ); 
		else
			return String.format( "%.1fG", availableSizeMB / 1024F ); 
	}
	private String GetFreeStorageExternalText() {
		return GetFreeStorageText( DebugApp.getAvailableExternalMemorySizeMB() ); 
	}
	private String GetFreeStorageInternalText() {
		return GetFreeStorageText( DebugApp.getAvailableInternalMemorySizeMB() ); 
	}
	/**
	 * The text label is used only when TimeIsTextView allows it; otherwise the bitmap image is
	 * used.
	 */
	private int GetTimeViewID() {
		int result = R.id.imageTime;
		if ( TimeIsTextView() )
			result = R.id.labelTime;
		return result;
	}
	/**
	 * Text and size are set by Widget.SetupTextView; the colour is then resolved through GetColor.
	 */
	private void SetupTextView( String aText,
			RemoteViews remoteViews, int TextviewID, float fontSize, String colorTag, int defaultColorID ) {
	    Widget.SetupTextView( aText, remoteViews, TextviewID, fontSize, true );
	    remoteViews.setTextColor( TextviewID, GetColor( colorTag, defaultColorID ) );
	}

	/**
	 * A false preference gives GONE rather than INVISIBLE, so the view's space collapses as well.
	 */
	private void SetViewVisible( RemoteViews remoteViews, int viewID, String pref, boolean defValue ) {
		int newVisibility = View.VISIBLE;
		if (  !Global.GetPref( pref, defValue )  )
			newVisibility =  View.GONE;
		remoteViews.setViewVisibility( viewID, newVisibility );
	}

	/**
	 * A whitespace-only alarm text counts as not set.
	 */
	private static boolean IsAlarmSet() {
        boolean result = false;
        final String str = GetSystemText();
        if ( str != null && str.trim().length() > 0 )
        	result = true;
        return result;
	}

	/**
	 * A silent ringer counts only while the silentModeWarning preference is on, which it is by
	 * default.
	 */
	private static boolean IsSilentMode() {
		boolean silentModeWarning =  Global.GetPref( "silentModeWarning", true );
		AudioManager am = (AudioManager)Global.Context.getSystemService( Context.AUDIO_SERVICE );
		return silentModeWarning && am.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
	}
	/**
	 * Silent mode takes precedence over both the no-alarm text and the real alarm text.
	 */
	static String GetAlarmText() {
		String result;
		if ( IsSilentMode() ) 
			result = Global.Context.getString( R.string.silentModeOn );
		else if ( IsNoAlarm() ) 
			result = Global.Context.getString( R.string.noAlarm );
		else
			result = GetSystemText();
		return result;
	}
	/**
	 * Null, blank text, or text containing "00:00" all count as no alarm.
	 */
	private static boolean IsNoAlarm() {
		boolean result = false;
        final String str = GetSystemText();
        if ( str == null || str.trim().length() == 0 || str.contains("00:00") )
        	result = true;
        return result;
	}
	/**
	 * Same precedence as GetAlarmText, but a real alarm yields the remaining time instead of the
	 * alarm text.
	 */
	static String GetAlarmRestText( boolean aIsLockScreen ) {
		String result;
		if ( IsSilentMode() ) 
			result = Global.Context.getString( R.string.silentModeOn );
		else if ( IsNoAlarm() ) 
			result = Global.Context.getString( R.string.noAlarm );
		else
			result = GetRemainingTime( aIsLockScreen );
		return result;
	}
	/**
	 * Three sources, checked in order. Test data gives an alarm 3 hours 23 minutes ahead.
	 * AlarmManager is used on API 21 and newer unless alarmFromNextAlarmFormatted is set.
	 * Otherwise the formatted system setting is read. The first two produce "short weekday +
	 * time"; AlarmManager with no alarm gives "".
	 */
	@SuppressLint("NewApi")
	static String GetSystemText() {
		String strAlarm;
        if( Prefs.TestContentProviderData() ) { 
        	long now = DateTime.NowLong() + 3 * DateTime.MillsInHour + 23 * DateTime.MillsInMinute;
        	strAlarm = DateTime.ToWeekDayShort( now ) + " " + DateTime.TimeToStringMin( now );
        }
		else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !Global.GetPref( "alarmFromNextAlarmFormatted", false ) ) {
        	long alarmTime = GetNextAlarmTimeAPI21Plus();
        	if ( alarmTime != 0 )
        		strAlarm = DateTime.ToWeekDayShort( alarmTime ) + " " + DateTime.TimeToStringMin( alarmTime ); 
        	else
        		strAlarm = ""; 
        }
        else
        	strAlarm = Settings.System.getString( Global.Context.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED );
        return strAlarm;
	}
	
	/**
	 * Returns 0 when there is no next alarm clock; otherwise the trigger time goes through
	 * DateTime.UTCToLong.
	 */
	private static long GetNextAlarmTimeAPI21Plus() {
		AlarmManager.AlarmClockInfo ai = ((AlarmManager)Global.Context.getSystemService( Context.ALARM_SERVICE )).getNextAlarmClock();
		return ai != null ? DateTime.UTCToLong( ai.getTriggerTime() ) : 0;
	}

	/**
	 * Returns "" when AlarmTextToDate yields null. An alarm more than a day away gives the "more
	 * than one day" text when alarmMoreThanOneDay is set, which it is by default.
	 */
	private static String GetRemainingTime( boolean aIsLockScreen ) {
		String result = "";
        Calendar str = AlarmTextToDate( GetSystemText() );
        boolean showAlarmTimeLeftWithActivation = Global.GetPref( "showAlarmTimeLeftWithActivation", false );
        if ( str != null ) {
        	if ( Global.GetPref( "alarmMoreThanOneDay", true ) && str.getTimeInMillis() - DateTime.Now().getTimeInMillis() > DateTime.MillsInDay )
            	result = Global.Context.getString( R.string.moreThanOneDay );
            else {
            	// On the lock screen with activation enabled, the interval is prefixed by the
            	// future-interval text, and the ", in HH:MM" suffix below is appended too, because
            	// that check runs for both branches.
            	if ( aIsLockScreen ) {
	        		if ( showAlarmTimeLeftWithActivation )
	              		result = String.format( "%s %s", Global.Context.getString( R.string.timeIntervalInFuture), DateTime.IntervalFromNowToString( str, true, false ) );
	        		else
	        			result = DateTime.IntervalFromNowToString( str, false, false );
            	}
        		else
        			result = DateTime.IntervalFromNowToString( str, false, false );
        		if ( showAlarmTimeLeftWithActivation )
        			result += String.format( ", %s %s", Global.Context.getString( R.string.in ), DateTime.TimeToStringMin( str ) );
           	}
        }
	    return result;
	}
	/**
	 * The bitmap size is derived from the measured text. Example: width 100, ink height 40, stroke
	 * 2, shadow 4 and scale 1.06 give 100+4+4 = 108 by (40+4)*1.06 = 46 pixels. Any exception
	 * returns null; for instance, an empty string with no stroke or shadow gives width 0, which
	 * createBitmap rejects.
	 */
	@SuppressLint({ "DefaultLocale", "NewApi" })
	public static Bitmap TextToImg(String aString, float aTextSize, Typeface typeface, int aColor, boolean aIsBold, 
			boolean aIsShadow, double aAdditionalHeightScale, boolean aStroke) {
		final int cStrokeWidth = 2;
    	final int cShadowDim = 4;
    	
		Paint paint = new Paint();
		paint.setTypeface( typeface );
        paint.setFakeBoldText( aIsBold );
		paint.setTextSize( aTextSize );
		paint.setColor( aColor );
		paint.setAntiAlias( true );
		if ( aIsShadow )
	        paint.setShadowLayer( cShadowDim, cShadowDim, cShadowDim, Color.BLACK);
		int strokeSize = cStrokeWidth;
		if ( aStroke ) {
	        paint.setStyle(Paint.Style.STROKE);//Stroke
	        paint.setStrokeWidth(cStrokeWidth);
		}
		else
			strokeSize = 0;
		Rect bounds = new Rect();
		paint.getTextBounds( aString, 0, aString.length(), bounds );
		
    	// measureText gives the advance width; the ink bounds width is used only when that is not
    	// positive.
    	float textWidth = paint.measureText( aString ); 
		float textHeight = bounds.height();
    	if ( textWidth <= 0 )
        	textWidth = bounds.width();

		int shadowSize = 0;
    	if ( aIsShadow )
    		shadowSize = cShadowDim;
		
        Bitmap btmText = null;
		try {
			btmText = Bitmap.createBitmap(
				(int) textWidth + strokeSize * 2 + shadowSize, (int) ( ( textHeight + strokeSize * 2 ) * aAdditionalHeightScale ), Bitmap.Config.ARGB_8888);
			Canvas cnvText = new Canvas( btmText );
			cnvText.drawText( aString, strokeSize, textHeight + strokeSize, paint);
		}
		catch (Exception e) { }
		return btmText;
	}
	/**
	 * Three cases: notifications hide both time views, the text path fills labelTime, and the
	 * bitmap path fills imageTime. While the screen is off the view is made INVISIBLE, which keeps
	 * its space. The text path does this for every widget type, the bitmap path only for home.
	 */
	private void SetTimeViewText(RemoteViews remoteViews, Calendar sysTime, String key, int defaultColorValue, float fontSize, boolean isShadow, final WidgetType aWidgetType ) {
		String strTime;
		strTime = TimeToString( sysTime );
		if ( aWidgetType == WidgetType.Notification ) {
			remoteViews.setViewVisibility( R.id.imageTime, View.GONE );
			remoteViews.setViewVisibility( R.id.labelTime, View.GONE );
		}
		else if ( TimeIsTextView() ) {
			remoteViews.setViewVisibility(R.id.imageTime, View.GONE );
		    SetupTextView( strTime, remoteViews, R.id.labelTime, fontSize, key, defaultColorValue );
			if ( !MainService.ScreenOn )
				remoteViews.setViewVisibility(R.id.labelTime, View.INVISIBLE );
		}
		else {
			remoteViews.setViewVisibility(R.id.labelTime, View.GONE );
			float textSize = DpToPx( fontSize );
			remoteViews.setImageViewBitmap( R.id.imageTime, 
					TextToImg( strTime, textSize, GetTypeFace( "fontFamily" ),
							GetColor(key,	defaultColorValue ), IsTimeBold(), isShadow, 1.06, Global.GetPref( "strokeTimeFont", false ) ) );
			if ( aWidgetType == WidgetType.Home && !MainService.ScreenOn )
				remoteViews.setViewVisibility(R.id.imageTime, View.INVISIBLE );
		}
	}
	static boolean IsTimeBold() {
		return Global.GetPref( "timeIsBold", false );
	}
	/**
	 * Only the "Default" font without a stroke is drawn as text; any asset font or a stroke needs
	 * the bitmap path.
	 */
	private boolean TimeIsTextView() {
		String fontFamilyFile = Global.Prefs_2.getString( "fontFamily", Global.Context.getString( R.string.constDefaultTimeFont ) );
		boolean stroke = Global.GetPref( "strokeTimeFont", false );
		return fontFamilyFile.equals( "Default" ) && !stroke;
	}
	/**
	 * A failed asset load is ignored, and the built-in typeface created above is kept.
	 */
	public static Typeface GetTypeFace( String key ) {
		String fontFamilyFile = Global.Prefs_2.getString( key, Global.Context.getString( R.string.constDefaultTimeFont ) );
		Typeface result = Typeface.create( Typeface.DEFAULT_BOLD, Typeface.NORMAL );
		if ( !fontFamilyFile.equals( "Default" ) )
			try {
				result = Typeface.createFromAsset( Global.Context.getAssets(), fontFamilyFile );
			}
			catch ( Exception e ) { }
		return result;
	}
	/**
	 * Converts with the display density; at density 2.0, 20 dp becomes 40 px.
	 */
	static float DpToPx( float dp ) {
		float fpixels = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, dp, Global.Context.getResources().getDisplayMetrics() );
		return fpixels;
	}
	/**
	 * On API 21 and newer, unless alarmFromNextAlarmFormatted is set, the text is ignored and
	 * AlarmManager is used. Otherwise the weekday is found by five checks in turn: locale short
	 * names, the first three letters of ToWeekDay(i, true), then of ToWeekDay(i, false), a text
	 * starting with H:MM or HH:MM (meaning today), and finally user-entered names. Example: "wed
	 * 7:30 am" gives the next Wednesday at 07:30.
	 */
	@SuppressLint("DefaultLocale")
	public static Calendar AlarmTextToDate(String aText) {
		Calendar result = null;
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !Global.GetPref( "alarmFromNextAlarmFormatted", false ) )
			result = DateTime.LongToCalendar( GetNextAlarmTimeAPI21Plus() );  
		else if ( aText != null && aText.length() > 0 ) {
			// How far to push a time that has already passed: a week for a weekday alarm, one day
			// for a time-only alarm.
			int daysToNext = 7;
			try {
				// Commas are removed and the text lowercased so that the lowercased day names can
				// match.
				aText = aText.replace(",", "").toLowerCase(); 
				int alarmWeekDay = 0;
				for ( int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++ )
					if ( aText.indexOf( DateTime.ToWeekDayShort( i ).toLowerCase() ) >= 0 ) {
						alarmWeekDay = i;
						break;
					}
				if ( alarmWeekDay == 0)
					for ( int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++ ) {
						String weekdayLower = DateTime.ToWeekDay( i, true ).toLowerCase().substring( 0, 3 ); 				
						if ( aText.indexOf( weekdayLower ) >= 0 ) {
							alarmWeekDay = i;
							break;
						}
							
					}
				if ( alarmWeekDay == 0 )
					for ( int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++ )
						if ( aText.indexOf( DateTime.ToWeekDay( i, false ).toLowerCase().substring( 0, 3 ) ) >= 0  ) {
							alarmWeekDay = i;
							break;
						}
				// A colon at index 1 or 2 means the text starts with the time and names no day, so
				// today is used and a passed time moves forward by one day.
				if ( alarmWeekDay == 0 && ( aText.indexOf( ":" ) == 1 || aText.indexOf( ":" ) == 2 ) ) {
					alarmWeekDay = DateTime.Today().get( Calendar.DAY_OF_WEEK );
					daysToNext = 1;
				}
				if ( alarmWeekDay == 0 ) {
					// Seven slots, one per day, where index i maps to Calendar day i + 1, since
					// SUNDAY is 1.
					String weekdays[] = new String[Calendar.SATURDAY];
					weekdays[0] = Global.Prefs_2.getString( "alarmRecognizeSunday", "" );
					weekdays[1] = Global.Prefs_2.getString( "alarmRecognizeMonday", "" );
					weekdays[2] = Global.Prefs_2.getString( "alarmRecognizeTuesday", "" );
					weekdays[3] = Global.Prefs_2.getString( "alarmRecognizeWednesday", "" );
					weekdays[4] = Global.Prefs_2.getString( "alarmRecognizeThursday", "" );
					weekdays[5] = Global.Prefs_2.getString( "alarmRecognizeFriday", "" );
					weekdays[6] = Global.Prefs_2.getString( "alarmRecognizeSaturday", "" );
					for ( int i = 0; i < weekdays.length; i++ ) {
						if ( weekdays[i] != null && weekdays[i].length() > 0 ) {
							String weekDayLower = weekdays[i].toLowerCase().trim(); 				
							if ( aText.indexOf( weekDayLower ) >= 0 ) {
								alarmWeekDay = i + 1;
								break;
							}
						}
					}	
				}
				// Exactly one colon is required. The hour is the last space-separated token before
				// it, and the minute is the first token after it.
				if ( alarmWeekDay > 0 && MainActivity.Split( aText, ':' ).size() == 2 ) {
					String strAlarmHour = MainActivity.Split( MainActivity.Split( aText, ':' ).get( 0 ), ' ' ).get( MainActivity.Split( MainActivity.Split( aText, ':' ).get( 0 ), ' ' ).size() - 1 );
		            int selectedHour = Integer.parseInt( strAlarmHour );
		            String strAlarmMinute = MainActivity.Split( MainActivity.Split( aText, ':').get( 1 ), ' ' ).get( 0 );
		            int selectedMinute = Integer.parseInt( strAlarmMinute );
		            // Starts from today, which itself counts as a match, and steps forward one day
		            // at a time until the weekday matches.
		            result = DateTime.Today();
		            while (result.get( Calendar.DAY_OF_WEEK ) != alarmWeekDay )
		        		result.add( Calendar.DATE, 1 );
		            // "am" or "pm" anywhere in the text selects a 12-hour setting; without either,
		            // the hour is taken as 0–23.
		            if ( aText.contains( "am" ) ) {
		    			result.set( Calendar.AM_PM, Calendar.AM );
		    			result.set( Calendar.HOUR, selectedHour );
		    		}
		    		else if ( aText.contains( "pm" ) ) {
		    			result.set( Calendar.AM_PM, Calendar.PM );
		    			result.set( Calendar.HOUR, selectedHour );
		    		}
		    		else
		    			result.set( Calendar.HOUR_OF_DAY, selectedHour );
		            result.set( Calendar.MINUTE, selectedMinute );
		            result.set( Calendar.SECOND, 0 );
		            result.set( Calendar.MILLISECOND, 0 );
				}
			} catch (Exception e) { 
				result = null;
				DebugApp.AddErrorToLog( aText, e );
			}
			// A time before the saved "now" is moved forward by daysToNext.
			if ( result != null && result.before( DateTime.SavedNow() ) )
				result.add( Calendar.DATE, daysToNext );
		}
		return result;
	}
	
	
	/**
	 * Runs for every system setting change, but acts only when the alarm text differs from the
	 * last one seen. Widgets are redrawn only while the screen is on, and lastNextAlarm is then
	 * refreshed.
	 */
	@Override
	public void onChangeCO(Uri uri)	{
	    Log.v("HandyClock", "NextAlarmContentObserver.onChange" );
	    if ( !GetNextAlarm().equals( lastNextAlarm ) ) {
	    	Global.EventList().UpdateAlarmEvent();
	    	SetNeedsUpdate( true );
	    	Widget.DrawAllWidgets( Widget.When.OnlyWhenScreenOn, "TimeView.onChange", false );
	    	lastNextAlarm = GetNextAlarm();
	    }
	}
	
	/**
	 * Last alarm text seen by onChangeCO.
	 */
	String lastNextAlarm = "";

	int LayoutID;

	@Override
	void Reset() {
		super.Reset();
		LayoutID = -1;
	}
	/**
	 * null is mapped to "" so that equals in onChangeCO always has a value to call it on.
	 */
	String GetNextAlarm() {
		String result = GetSystemText();
		if ( result == null )
			result = "";
		return result;
	}
	/**
	 * Also drops the cached time views of both scroll factories, under the shared
	 * ScrollRemoteViewsFactory.mSync lock, on API 11 and newer.
	 */
	@Override
	void SetNeedsUpdate(boolean value) {
		super.SetNeedsUpdate(value);
		if ( Build.VERSION.SDK_INT >= 11 ) 
			synchronized (ScrollRemoteViewsFactory.mSync) {
				Global.ScrollRemoteViewsFactoryWithTime.TimeCachedRemoteViews = null;
				Global.ScrollRemoteViewsFactoryLocker.TimeCachedRemoteViews = null;
			}
		
	}
}
