/*
 * Renders a month-calendar block for the widget as RemoteViews: an optional month title, a
 * Monday-first weekday header and six rows of seven day cells. Each cell is coloured from the
 * first matching event of its day, a weather temperature, day-off status or today's highlight. All
 * state is static. Date anchors the grid, and IsDefault separates the default view (starting one
 * week before the current week, with blanks before each month's 1st) from browsing a chosen month.
 * IsMonthCalendarViewOn holds the tap-toggle visibility. Taps on the outer columns broadcast
 * previous or next month, and the ChangeMonthTo methods change the state that the next render
 * reads.
 */
package ru.priralor.android.handyclockwidget;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

public class MonthCalendarView extends WidgetSource
{
	/**
	 * Extra names carried by the widget-action broadcasts that GetToggleIntent and
	 * CreateChangeMonthPI build.
	 */
	static final String cExtraTapToggle = "monthCalendarToggle";
	static final String extraChangeMonthNext = "CreateChangeNext";
	static final String extraChangeMonthPrev = "CreateChangePrevious";
	static final String extraChangeMonthCurrent = "CreateChangeCurrent";

	/**
	 * Flipped by Toggle; IsVisisble consults it only when tap-toggle is enabled.
	 */
	private static boolean IsMonthCalendarViewOn = false;
    /**
     * True for the default view anchored on today. The previous/next month handlers set it false,
     * and ChangeMonthToCurrent sets it true again.
     */
    private static boolean IsDefault = true;
    /**
     * Anchor date of the grid: today in the default view, otherwise the 1st of the browsed month.
     * The month handlers mutate it in place.
     */
    private static Calendar Date = DateTime.Today();

	public MonthCalendarView() {
		super( "MonthCalendar" );
	}

	@Override
	RemoteViews CreateRemoteViews( WidgetType widgetType )
	{
		return CreateRemoteViewsStatic();
	}
    static RemoteViews CreateRemoteViewsStatic()
    {
        RemoteViews result = new RemoteViews(Global.Context.getPackageName(), R.layout.layout_vertical_inner );
        // With tap-toggle on, tapping the block hides or shows it; otherwise the configured tap
        // action is used. A null intent leaves the block without a click handler.
        PendingIntent pIntent = Prefs.mMonthCalendarTapToggle ?
                Widget.CreatePIntent(GetToggleIntent()) :
                AppSelectPreference.GetActionPIntent("monthCalendarTapAction", "allEventList", null, null, 0L);
        if (pIntent != null)
            result.setOnClickPendingIntent(R.id.layoutVerticalRootInner, pIntent);
        ColorTB colorEmpty = new ColorTB( "monthCalendarColor", R.string.constDefaultMonthCalendarColor, R.string.constDefaultTransparentColor );
        ColorTB colorToday = new ColorTB( "monthCalendarTodayColor1", R.string.constDefaultMonthCalendarTodayColor, R.string.constDefaultMonthCalendarTodayColorBackground );
        // Working on a copy keeps the shared Date unchanged during the walk.
        Calendar date = (Calendar) Date.clone();
        // The title is forced on whenever the shown month or year is not the current one, even if
        // the title preference is off.
        if ( Global.GetPref("showMonthCalendarTitle", true) || date.get(Calendar.MONTH) != DateTime.Today().get(Calendar.MONTH) || date.get(Calendar.YEAR) != DateTime.Today().get(Calendar.YEAR) ) {
            RemoteViews item = Widget.RemoteViews(R.layout.text_width_fill_center, R.layout.text_width_fill_center_nosh);
            item.setViewVisibility( R.id.eventImageSmall, View.GONE );
            SetText(item, R.id.textText, DateTime.ToMonthIP(date), colorEmpty);
            result.addView(R.id.layoutVerticalRootInner, item);
        }
        if ( Global.GetPref( "showMonthCalendarHeader", true ) ) {
            RemoteViews rowHeader = new RemoteViews(Global.Context.getPackageName(), R.layout.layout_calendar_row);
            // The header starts on Monday to match the columns that GetWeekDay produces.
            AddHeaderDayViews(Calendar.MONDAY, colorEmpty, rowHeader);
            AddHeaderDayViews(Calendar.TUESDAY, colorEmpty, rowHeader);
            AddHeaderDayViews(Calendar.WEDNESDAY, colorEmpty, rowHeader);
            AddHeaderDayViews(Calendar.THURSDAY, colorEmpty, rowHeader);
            AddHeaderDayViews(Calendar.FRIDAY, colorEmpty, rowHeader);
            AddHeaderDayViews(Calendar.SATURDAY, colorEmpty, rowHeader);
            AddHeaderDayViews(Calendar.SUNDAY, colorEmpty, rowHeader);
            result.addView(R.id.layoutVerticalRootInner, rowHeader);
        }

        BalanceBYWeather.City weatherCity = null;
        // With temperature colouring on, the first city in detail mode supplies the day colours.
        // With no such city, events colour the cells instead.
        if ( Global.GetPref( "colorTemperature", true ) )
            for( BalanceBYWeather.City city: Global.Store.WSBalanceBYWeather.CityList.values() )
                if ( city.IsInDetailMode() ) {
                    weatherCity = city;
                    break;
                }


        // start from the Monday of the current week, one week earlier in the default view
        Calendar moveDate = (Calendar) date.clone();
        // GetWeekDay gives Monday 1 to Sunday 7, so moving back one less than that lands on
        // Monday. For example, a Thursday the 14th gives 4, moving back 3 days to Monday the 11th.
        moveDate.add( Calendar.DAY_OF_MONTH, -GetWeekDay( moveDate ) + 1);

        if ( IsDefault )
            moveDate.add(Calendar.DAY_OF_MONTH, -7);

        PendingIntent changeMonthPIPrev = CreateChangeMonthPI(extraChangeMonthPrev);
        PendingIntent changeMonthPINext = CreateChangeMonthPI(extraChangeMonthNext);
        PendingIntent changeMonthPICurrent = CreateChangeMonthPI(extraChangeMonthCurrent);

        // number of empty cells to insert before the first day of a month
        int add = 0;
        for( int week = 0; week < 6; ++week ) {
            RemoteViews row = new RemoteViews(Global.Context.getPackageName(), R.layout.layout_calendar_row);

            for (int day = 0; day < 7; day++) {
                // In the default view, reaching the 1st of a month sets add to 7. The next seven
                // cells stay blank while moveDate stays on the 1st, and the last of them turns add
                // into -1. That -1 keeps the still-current 1st from starting another gap, then
                // resets to 0 so the 1st is drawn. The 1st therefore lands in the same column one
                // row lower; a 1st due in column 3 of row 2 is drawn in column 3 of row 3.
                if ( IsDefault && moveDate.get(Calendar.DAY_OF_MONTH) == 1 && week > -1 && add == 0 )
                    add = 7;
                else
                    if ( add == -1 )
                        add = 0;
                RemoteViews item = Widget.RemoteViews(R.layout.layout_calendar_day, R.layout.layout_calendar_day_nosh);
                String dayStr = "";
                // Copied so that per-cell changes never alter colorEmpty.
                ColorTB color = (ColorTB)colorEmpty.clone();
                if ( add > 0 ) {
                    --add;
                    if ( add == 0 )
                        add = -1;
                }
                else
                {
                    // In browse mode, days of neighbouring months get no number but still advance
                    // the date.
                    if (IsDefault || moveDate.get(Calendar.MONTH) == Date.get(Calendar.MONTH) )
                        dayStr = String.valueOf(moveDate.get(Calendar.DAY_OF_MONTH));

                    Event ev = null;
                    if ( Prefs.mShowMonthCalendarEvents )
                    {
                        AllEventListAdapter eventListAdapter = Global.EventList().AllEventListAdapterObj;
                        // Events are looked up by the day's key from CalendarToLong; days without
                        // entries leave ev null.
                        AllEventListAdapter.Day dayObj = eventListAdapter.DateToDay.get(DateTime.CalendarToLong(moveDate));
                        if (dayObj != null && !dayObj.List.isEmpty())
                            if ( weatherCity != null ) {
                                // The adapter's lock is held while walking the day's event list.
                                synchronized (Global.EventList().AllEventListAdapterObj) {
                                    for (Event tmp : dayObj.List)
                                        if ( tmp instanceof BalanceBYWeather.DayEvent && weatherCity.DayList.contains(tmp)) {
                                            ev = tmp;
                                            break;
                                        }
                                }
                            }
                            else
                                synchronized (Global.EventList().AllEventListAdapterObj) {
                                    for (Event tmp : dayObj.List)
                                    {
                                        // The scan stops at the first diary, weather,
                                        // suburban-transport or plain DocEvent entry, so only
                                        // events listed before it can colour the day. The class
                                        // check is exact, so DocEvent subclasses pass through.
                                        if ( tmp instanceof BalanceByDiary.Diary.DiaryEvent
                                                || tmp instanceof Weather.BaseEvent
                                                || tmp instanceof Transport.SuburbanEvent
                                                || tmp.getClass().equals(BalanceByDoc.DocEvent.class)
                                            )
                                            break;

                                        // In selected mode, an event counts if the month-calendar
                                        // set enables it and it is not an Orthodoxy event dated
                                        // before today. Otherwise it must pass the event-list
                                        // filter and the list-view check, and must not be a
                                        // weather event.
                                        boolean eventFound = (Prefs.mShowMonthCalendarEventsSelected ?
                                                !(Orthodoxy.IsOrthodoxy(tmp) && tmp.EventDate < DateTime.SavedTodayLong) && Global.EventList().MonthCalendarArray.GetEventOn(tmp) :
                                                    Global.EventListFilter().IsVisible(tmp) && AllEventListAdapter.IsForListView(tmp) && !(tmp instanceof Weather.BaseEvent));
                                        if ( eventFound ) {
                                            ev = tmp;
                                            break;
                                        }
                                    }
                                }
                    }

                    if ( IsDefault || moveDate.get(Calendar.MONTH) == date.get(Calendar.MONTH) ) {
                        // A weather temperature colour replaces both background and text.
                        // Otherwise an event's background is used unless it is fully transparent,
                        // falling back to the day-off background.
                        if ( ev instanceof BalanceBYWeather.DayEvent && weatherCity != null ) {
                            color.Background = weatherCity.GetColorByTemp( ((BalanceBYWeather.DayEvent)ev).Info_3.HighTemperature );
                            color.Text = color.Background;
                        }
                        else
                            if ( ev != null && Color.alpha(ev.ColorTB.Background) != 0)
                                color.Background =  ev.ColorTB.Background;
                            else if ( Global.EventList().DayOffArray.GetDayDayOff(moveDate) )
                                color.Background = Prefs.mMonthCalendarDayoffColorBackground;
                        // Non-weather events also supply the text colour.
                        if (ev != null && !(ev instanceof BalanceBYWeather.DayEvent))
                            color.Text = ev.ColorTB.Text;
                        if ( DateTime.IsTodayDate(moveDate) ) {
                            // The today-colour preference replaces every colour chosen above for
                            // this cell.
                            if (Global.GetPref("colorMonthCalendarToday1", false))
                                color = (ColorTB) colorToday.clone();

                            if ( Global.GetPref( "eventListShowTodayBorder", true )) {
                                int todayBorderColor = Global.GetPrefColorDefID( "todayBorderColor", R.string.constDefaultTodayBorderColor);
                                item.setViewVisibility( R.id.leftBorder, View.VISIBLE );
                                item.setViewVisibility( R.id.rightBorder, View.VISIBLE );
                                item.setViewVisibility( R.id.topBorder, View.VISIBLE );
                                item.setViewVisibility( R.id.bottomBorder, View.VISIBLE );
                                Widget.SetBackGroundColor( item, R.id.leftBorder, todayBorderColor );
                                Widget.SetBackGroundColor( item, R.id.rightBorder, todayBorderColor );
                                Widget.SetBackGroundColor( item, R.id.topBorder, todayBorderColor );
                                Widget.SetBackGroundColor( item, R.id.bottomBorder, todayBorderColor );
                            }

                        }
                    }

                    // The date advances only on non-blank cells, so a blank gap never skips a day.
                    moveDate.add(Calendar.DAY_OF_MONTH, 1);
                }

                SetText(item, R.id.day, dayStr, color);

                // Columns 0-1 go to the previous month and 5-6 to the next. The middle columns
                // return to the current month only while browsing; in the default view they get no
                // cell handler.
                if ( day <= 1 )
                    item.setOnClickPendingIntent(R.id.day, changeMonthPIPrev);
                else
                if ( day >= 5)
                    item.setOnClickPendingIntent(R.id.day, changeMonthPINext);
                else {
                    if (!IsDefault)
                        item.setOnClickPendingIntent(R.id.day, changeMonthPICurrent);
                }

                row.addView(R.id.layoutMonthCalendarRow, item);

            }
            result.addView(R.id.layoutVerticalRootInner, row);
        }

        return result;
    }

    static void AddHeaderDayViews(int day, ColorTB colorEmpty, RemoteViews rowHeader) {
        RemoteViews item = Widget.RemoteViews(R.layout.layout_calendar_day, R.layout.layout_calendar_day_nosh);
        SetText(item, R.id.day, DateTime.ToWeekDayShort(day), colorEmpty);
        rowHeader.addView(R.id.layoutMonthCalendarRow, item);
    }


    static PendingIntent CreateChangeMonthPI(String extra) {
        Intent intent = new Intent("ru.priralor.android.handyclockwidget.WIDGET_ACTION");
        intent.putExtra( extra, true );
        PendingIntent result = PendingIntent.getBroadcast(Global.Context, ContextMenu.GetPendingIntentRequestCode(), intent, 0 );
        return result;
    }

	static void SetText( RemoteViews item, int resID, String text, ColorTB color )
	{
        float fontSize = Global.GetSmallFontSize("monthCalendarFontSize");
        Widget.SetText(item, resID, text, color, fontSize, true);
	}

	private static int GetWeekDay(Calendar cal) {
		// Calendar numbers Sunday 1 to Saturday 7; this maps them to Monday 1 through Sunday 7, so
		// MONDAY (2) becomes 1 and SUNDAY (1) becomes 7.
		int result = cal.get( Calendar.DAY_OF_WEEK );
		if ( result == Calendar.SUNDAY )
			result = 7;
		else
			--result;
		return result;
	}

	static Intent GetToggleIntent()
	{
		Intent intent = new Intent("ru.priralor.android.handyclockwidget.WIDGET_ACTION");
		intent.putExtra( cExtraTapToggle, true );
		return intent;
	}

	static boolean IsVisisble( boolean is21, WidgetType widgetType )
	{
	    // Visible on the home widget, or on the lock screen only when that is enabled; never when
	    // is21 is set; only with the calendar preference on; and, with tap-toggle enabled, only
	    // after Toggle has switched it on.
	    return
	    (
                ( widgetType == WidgetType.Home || Global.GetPref( "showMonthCalendarLocker", false ) )
	           && !is21
	           && Global.GetPref( "showMonthCalendar", true )
	           &&
	           ( IsMonthCalendarViewOn || ( !Prefs.mMonthCalendarTapToggle ) )
	    );
	}
	static void Toggle()
	{
        IsMonthCalendarViewOn = !IsMonthCalendarViewOn;
        Global.WSTimeView.SetNeedsUpdate( true );
        Global.EventList().NotifyToDraw("MonthCalendarToggle", false );
	}
    static void ChangeMonthToNext() {
        // From today or any browsed 1st, this yields the 1st of the following month; for example,
        // Jan 31 becomes Feb 28 or 29 by Calendar's clamping, then Feb 1.
        Date.add(Calendar.MONTH, 1);
        Date.set(Calendar.DAY_OF_MONTH, 1);
        IsDefault = false;
        Global.WSTimeView.SetNeedsUpdate( true );
        Global.WSMonthCalendarView.SetNeedsUpdate( true );
        Global.EventList().NotifyToDraw("ChangeMonthNext", false );
    }
    static void ChangeMonthToPrev() {
        // From the default view, the first tap only moves to the 1st of the current month, showing
        // that month in browse mode; later taps each step back one month.
        Date.set(Calendar.DAY_OF_MONTH, 1);
        if ( !IsDefault )
            Date.add(Calendar.MONTH, -1);

        IsDefault = false;

        Global.WSTimeView.SetNeedsUpdate( true );
        Global.WSMonthCalendarView.SetNeedsUpdate( true );
        Global.EventList().NotifyToDraw("ChangeMonthPrev", false );
    }
    static void ChangeMonthToCurrent() {
        // Replaces the shared anchor with a fresh today rather than mutating it, and restores the
        // default view.
        Date = DateTime.Today();
        IsDefault = true;
    }
}
