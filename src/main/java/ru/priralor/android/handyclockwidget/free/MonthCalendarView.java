/*
 * Renders a six-week calendar grid for the widget, with per-day colors, weather icons,
 * temperatures and a shift-schedule overlay, and handles tap navigation between months.
 * CreateRemoteViews, or AddRemoteViewsTo for scroll items, builds a title, an optional weekday
 * header and 6×7 day cells from a start date derived from Date and mIsFromMonthStart. Each cell's
 * text and colors come from getEvent, getColor and the date-to-color map that UpdateShiftSchedule
 * fills from preferences. The navigation methods change Date and mIsFromMonthStart and then mark
 * views for redraw. The three tap zones send widget actions named by the EXTRA_CHANGE_MONTH_* and
 * toggle constants.
 */
package ru.priralor.android.handyclockwidget.free;

import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import ru.priralor.android.handyclockwidget.free.ScrollRemoteViewsFactory.ScrollItem;

class MonthCalendarView extends WidgetSource {
    static final String EXTRA_CHANGE_MONTH_PREV = "CreateChangePrevious";
    static final String EXTRA_CHANGE_MONTH_NEXT = "CreateChangeNext";
    static final String EXTRA_CHANGE_MONTH_CURRENT = "CreateChangeCurrent";
    static final String cExtraTapToggle = "monthCalendarToggle";
    /**
     * Flipped by Toggle. While the tap-toggle preference is on, IsVisible shows the calendar only
     * when this is true.
     */
    private boolean IsMonthCalendarViewOn = false;
    /**
     * True: the grid starts at the week containing the 1st of Date's month. False: a rolling view
     * that starts one week before the week containing Date. Navigating to another month always
     * forces true.
     */
    private boolean mIsFromMonthStart = true;
    /**
     * Reference date of the shown month. The navigation methods mutate it in place, so render code
     * works on a clone.
     */
    private Calendar Date = DateTime.Today();
    /**
     * Maps a day, as a long date value, to its shift-schedule color. It holds only non-zero colors
     * and is rebuilt by UpdateShiftSchedule.
     */
    private final HashMap<Long, Integer> mVocShiftScheduleDateColor = new HashMap<>();
    private ColorTB mColorEmpty = null, mColorToday = null;

    public MonthCalendarView() {
        super("MonthCalendar");
        mIsFromMonthStart = isFromMonthStartPref();
    }

    @Override
    RemoteViews CreateRemoteViews(WidgetType homeWidgetType) {
        final RemoteViews remoteViews = new RemoteViews(Global.Context.getPackageName(), R.layout.month_calendar);
        // The cast picks the private overload that builds the grid; no scroll item is passed for a
        // home widget.
        remoteViews.addView(R.id.monthCalendarContentRoot, CreateRemoteViews((ScrollItem) null) );
        setupPIntents( remoteViews, null );
        return remoteViews;
    }

    void AddRemoteViewsTo(final RemoteViews views, final ScrollItem mScrollItem) {
        views.removeAllViews(R.id.monthCalendarContentRoot);
        // Both the content and the tap intents are built through the global instance rather than
        // this object.
        views.addView(R.id.monthCalendarContentRoot, Global.WSMonthCalendarView.CreateRemoteViews( mScrollItem ) );
        Global.WSMonthCalendarView.setupPIntents(views, mScrollItem);
    }

    private RemoteViews CreateRemoteViews( final ScrollItem mScrollItem )
    {
        final RemoteViews l_layoutVerticalRemoteViews = new RemoteViews(Global.Context.getPackageName(), R.layout.layout_vertical_inner);
        l_layoutVerticalRemoteViews.removeAllViews(R.id.layoutVerticalRootInner);

        // Colors are re-read from preferences on every render. They must be set before addTitle,
        // the header and getColor, which all use them.
        mColorEmpty  = new ColorTB( "monthCalendarColor", R.string.constDefaultMonthCalendarColor, R.string.constDefaultTransparentColor );
        mColorToday = new ColorTB( "monthCalendarTodayColor1", R.string.constDefaultMonthCalendarTodayColor, R.string.constDefaultMonthCalendarTodayColorBackground );

        // A clone, so stepping through days never changes the Date field.
        final Calendar l_date = (Calendar)Date.clone();

        addTitle(l_date, l_layoutVerticalRemoteViews);
        addWeekDayHeader(l_layoutVerticalRemoteViews);

        Calendar l_beginDate = (Calendar)l_date.clone();
        // Month-start mode first moves back to the 1st; e.g. Date on the 17th goes back 16 days.
        if (mIsFromMonthStart) l_beginDate.add(Calendar.DATE, -l_beginDate.get(Calendar.DATE) + 1);
        // Moves back GetWeekDay - 1 days to the grid's first column. In rolling mode a further
        // week is prepended, so the previous week is shown too.
        l_beginDate.add(Calendar.DATE, -DateTime.GetWeekDay(l_beginDate) + 1);
        if (!mIsFromMonthStart) l_beginDate.add(Calendar.DATE,  -7);

        // Positive: blank cells left before the new month starts, -1: the blank row has just ended
        int l_skipDay = 0;
        for (int i=0; i < 6; i++) {
            RemoteViews l_dayRemoteViews = new RemoteViews(Global.Context.getPackageName(), R.layout.layout_calendar_row);
            for (int j=0; j < 7; j++) {
                int l_colorScheduleShift = 0;
                boolean l_allowNextDay = false;
                // In rolling mode, reaching the 1st of a month with no pending skip sets 7. The
                // same cell then counts down to 6, so seven blank cells (7→6 … 1→0) come before
                // the 1st, and day 1 stays in its own weekday column.
                if ( !mIsFromMonthStart && l_beginDate.get(Calendar.DATE) == 1 && l_skipDay == 0 ) {
                    l_skipDay = 7;
                } else if ( l_skipDay == -1 )
                    l_skipDay = 0;
                ColorTB l_colorTB = mColorEmpty.clone();
                String day = "";
                int l_imageID = 0;
                if (l_skipDay > 0 ) {
                    l_skipDay--;
                    // -1 instead of 0 keeps the 1st-of-month check above from firing again for the
                    // same date.
                    if (l_skipDay == 0) l_skipDay = -1;
                } else {
                    BalanceBYWeather.City l_city = getWeatherCity();
                    Event l_event = getEvent(l_beginDate, l_city);
                    day = getText(!mIsFromMonthStart, l_beginDate, l_event);
                    // Month-start mode colors only days of the shown month; days outside it keep
                    // the empty color. Rolling mode colors every day.
                    if ( !mIsFromMonthStart || l_beginDate.get(Calendar.MONTH) == l_date.get(Calendar.MONTH) ) {
                        if ( mVocShiftScheduleDateColor.containsKey(DateTime.ToLong( l_beginDate ) ) )
                            l_colorScheduleShift = mVocShiftScheduleDateColor.get(DateTime.ToLong( l_beginDate ));
                        l_colorTB = getColor(l_event, l_city, l_colorScheduleShift, l_beginDate);
                    }
                    // Weather events also put their condition image in the cell.
                    if ( l_event instanceof Weather.DayEvent )
                        l_imageID = ((Weather.DayEvent) l_event).Info_2.GetDrawbleID();

                    l_allowNextDay = true;
                }
                // A text color different from the empty color selects the bold day layout in
                // createDayRemoteViews.
                boolean isDefaultColor = l_colorTB.Text == mColorEmpty.Text;
                l_dayRemoteViews.addView(R.id.layoutMonthCalendarRow, createDayRemoteViews(l_beginDate, l_colorTB, l_colorScheduleShift, day, j, isDefaultColor, isDefaultView(), l_imageID, mScrollItem));

                // Blank cells do not advance the date, so the skipped date is drawn after the
                // blank run.
                if ( l_allowNextDay)
                    l_beginDate.add(Calendar.DATE, 1);
            }
            l_layoutVerticalRemoteViews.addView(R.id.layoutVerticalRootInner, l_dayRemoteViews);
        }

        return l_layoutVerticalRemoteViews;
    }

    /**
     * True only when the current month is shown and either the rolling view is active or the
     * preference asks for month-start mode. With the preference off, a navigated current month is
     * therefore not the default view.
     */
    private boolean isDefaultView() {
        return ( !mIsFromMonthStart || isFromMonthStartPref() ) && isCurrentMonth();
    }

    private void setupPIntents(final RemoteViews remoteViews, final ScrollItem mScrollItem) {
        Widget.SetOnClick(remoteViews, R.id.monthCalendarTapZoneCenter, getCentralIntent(), mScrollItem);
        Widget.SetOnClick(remoteViews, R.id.monthCalendarTapZoneLeft, Widget.CreateWidgetActionIntent(EXTRA_CHANGE_MONTH_PREV), mScrollItem);
        Widget.SetOnClick(remoteViews, R.id.monthCalendarTapZoneRight, Widget.CreateWidgetActionIntent(EXTRA_CHANGE_MONTH_NEXT), mScrollItem);
    }

    /**
     * In the default view the center tap toggles the calendar or opens the configured action. In
     * any other view it returns to the current month.
     */
    private Intent getCentralIntent() {
        if (isDefaultView())
            if (Prefs.mMonthCalendarTapToggle)
                return GetToggleIntent();
            else
               return AppSelectPreference.GetActionIntent("monthCalendarTapAction", "allEventList",null, null, 0L );
        else
            return Widget.CreateWidgetActionIntent(EXTRA_CHANGE_MONTH_CURRENT);
    }

    private void addTitle(final Calendar date, final RemoteViews remoteViews) {
        // The title is hidden only when its preference is off and the current month is shown.
        // Other months always get a title, with the year appended when it differs from this year.
        if ( !Global.GetPref("showMonthCalendarTitle", true) && date.get(Calendar.MONTH) == DateTime.Today().get(Calendar.MONTH) && date.get(Calendar.YEAR) == DateTime.Today().get(Calendar.YEAR) )
            return;
        final RemoteViews titleRemoteViews = Widget.RemoteViews(R.layout.text_width_fill_center, R.layout.text_width_fill_center_nosh);
        titleRemoteViews.setViewVisibility(R.id.eventImageSmall, View.GONE);
        String title = DateTime.ToMonthIP(date);
        if ( date.get(Calendar.YEAR) != DateTime.Today().get(Calendar.YEAR))
            title += " " + date.get(Calendar.YEAR);
        SetText(titleRemoteViews, R.id.textText, title, mColorEmpty);
        remoteViews.addView(R.id.layoutVerticalRootInner, titleRemoteViews );
    }

    private void addWeekDayHeader(final RemoteViews remoteViews) {
        if ( Global.GetPref("showMonthCalendarHeader", true) ) {
            final RemoteViews dayRemoteViewsHead = new RemoteViews(Global.Context.getPackageName(), R.layout.layout_calendar_row);
            AddHeaderDayViews(Calendar.MONDAY, mColorEmpty, dayRemoteViewsHead);
            AddHeaderDayViews(Calendar.TUESDAY, mColorEmpty, dayRemoteViewsHead);
            AddHeaderDayViews(Calendar.WEDNESDAY, mColorEmpty, dayRemoteViewsHead);
            AddHeaderDayViews(Calendar.THURSDAY, mColorEmpty, dayRemoteViewsHead);
            AddHeaderDayViews(Calendar.FRIDAY, mColorEmpty, dayRemoteViewsHead);
            AddHeaderDayViews(Calendar.SATURDAY, mColorEmpty, dayRemoteViewsHead);
            AddHeaderDayViews(Calendar.SUNDAY, mColorEmpty, dayRemoteViewsHead);
            remoteViews.addView(R.id.layoutVerticalRootInner, dayRemoteViewsHead);
        }
    }

    /**
     * Returns a city only when temperature coloring is on: the first city in detail mode in
     * CityList iteration order, otherwise null.
     */
    BalanceBYWeather.City getWeatherCity() {
        if ( Global.GetPref( "colorTemperature", true ) )
            for ( BalanceBYWeather.City i : Global.Store.WSBalanceBYWeather.CityList.values() )
                if ( i.IsInDetailMode() )
                    return i;
        return null;
    }

    /**
     * Background priority: the weather temperature color when a city is given (text set to -1,
     * opaque white); else an event background with non-zero alpha; else the shift color when
     * whole-day shift coloring is on; else the day-off color. With its preference on, today's
     * color replaces all of this.
     */
    private ColorTB getColor(final Event event, BalanceBYWeather.City city, int scheduleShiftColor, Calendar calendar ) {
        final ColorTB result = mColorEmpty.clone();
        if ( event instanceof BalanceBYWeather.DayEvent && city != null ) {
            result.Background = BalanceBYWeather.GetColorByTemp(((BalanceBYWeather.DayEvent) event).Info_3.HighTemperature);
            result.Text = -1;
        } else if ( event != null && Color.alpha(event.mColorTB.Background) != 0 )
            result.Background = event.mColorTB.Background;
        else if ( Prefs.mColorMonthCalendarDayInShiftSchedule && scheduleShiftColor != 0 )
            result.Background = scheduleShiftColor;
        else if ( Global.EventList().DayOffArray.GetDayDayOff( calendar ) )
            result.Background = Prefs.mMonthCalendarDayoffColorBackground;

        // Non-weather events also set the text color.
        if ( event != null )
            if ( !(event instanceof BalanceBYWeather.DayEvent) )
                result.Text = event.mColorTB.Text;

        final boolean dateIsToday = DateTime.IsTodayDate( calendar );
        if ( dateIsToday && Global.GetPref( "colorMonthCalendarToday1", false ) ) {
            return mColorToday.clone();
        } else {
            return result;
        }
    }

    private String getText(boolean monthCalendarFromMonthStart, Calendar beginDate, Event event) {
        // Called with the inverse of mIsFromMonthStart. In month-start mode, days outside Date's
        // month get empty text; in rolling mode every day shows its number.
        String result = (!monthCalendarFromMonthStart && beginDate.get(Calendar.MONTH) != Date.get(Calendar.MONTH)) ? "" : String.valueOf(beginDate.get(Calendar.DATE));

        if ( event instanceof Weather.DayEvent ) {
            Weather.DayEvent weatherEvent = (Weather.DayEvent)event;
            // The same event is read as a BalanceBYWeather.DayEvent to get the high temperature,
            // and that temperature text replaces the day number.
            BalanceBYWeather.DayEvent balanceBYWeatherDayEvent = (BalanceBYWeather.DayEvent) event;
            result = weatherEvent.GetTemperatureText( balanceBYWeatherDayEvent.Info_3.HighTemperature );
        }
        return result;
    }

    private Event getEvent(final Calendar calendar, BalanceBYWeather.City city) {
        // Events are looked up only if contact events are shown, month calendars are selected or
        // all allowed, or the month-calendar array is non-empty; otherwise every cell has no
        // event.
        boolean loadCalendar =    Prefs.mShowMonthCalendarContactEvents ||
                !Global.GetPrefString("selectedMonthCalendars").isEmpty() ||
                Global.GetPref("allMonthCalendars", true) ||
                !Global.EventList().MonthCalendarArray.isEmpty();
        if ( !loadCalendar )
            return null;

        Event calendarEvent = null;
        final AllEventListAdapter.Day day = Global.EventList().AllEventListAdapterObj.DateToDay.get( DateTime.ToLong( calendar ) );
        if ( day != null && !day.List.isEmpty() ) {
            boolean isOn;
            // With a weather city, only weather day events count. One from the city's own list
            // wins; otherwise the last one in the day's list is used.
            if ( city != null ) {
                // The day's list is iterated while holding the adapter's monitor, so the loop is
                // serialized with other code that locks the same object.
                synchronized (Global.EventList().AllEventListAdapterObj) {
                    for (Event e : day.List) {
                        if (e instanceof BalanceBYWeather.DayEvent) {
                            if ( city.DayList.contains(e) ) {
                                calendarEvent = e;
                                break;
                            } else
                                calendarEvent = e;
                        }
                    }
                    return calendarEvent;
                }
            } else {
                synchronized (Global.EventList().AllEventListAdapterObj) {
                    for (Event e : day.List) {
                        if (EventVisibility.IsHidden(e))
                            continue;
                        // Diary, weather and suburban events are skipped, and DocEvent only by
                        // exact class, so its subclasses still pass this check.
                        if (e instanceof BalanceByDiary.Diary.DiaryEvent)
                            continue;
                        else if (e instanceof Weather.BaseEvent )
                            continue;
                        else if (e instanceof Transport.SuburbanEvent )
                            continue;
                        else if (e.getClass().equals( BalanceByDoc.DocEvent.class ))
                            continue;
                        isOn = true;
                        // Orthodox events dated before today are dropped, as are events the
                        // month-calendar array reports as off. A Google event in a selected
                        // calendar, or a contact event when that preference is on, is switched
                        // back on.
                        if (isOn && Orthodoxy.IsOrthodoxy( e ) && e.EventDate < DateTime.SavedTodayLong)
                            isOn = false;
                        if (isOn && !Global.EventList().MonthCalendarArray.GetEventOn(e))
                            isOn = false;
                        if (!isOn) {
                            isOn = ((e instanceof CalendarEvent.GoogleCalendarEvent) &&
                                    CalendarSelectPreference.IsIDInList(((CalendarEvent.GoogleCalendarEvent) e).CalendarID, "selectedMonthCalendars", "allMonthCalendars")
                            );
                        }
                        if (!isOn)
                            isOn = (e instanceof ContactEvent) && Prefs.mShowMonthCalendarContactEvents;

                        // The first event that stays on, in day-list order, decides the cell.
                        if (isOn) {
                            calendarEvent = e;
                            break;
                        }
                    }
                }
            }
        }
        return calendarEvent;
    }

    private RemoteViews createDayRemoteViews(Calendar calendar, ColorTB bg, int scheduleShiftColor, String text, int index, boolean isDefaultColor, boolean isDefaultView, int imageResID, ScrollItem item) {

        final RemoteViews l_dayRemoteViews = isDefaultColor ?
        Widget.RemoteViews(R.layout.layout_calendar_day, R.layout.layout_calendar_day_nosh) :
        Widget.RemoteViews(R.layout.layout_calendar_day_bold, R.layout.layout_calendar_day_nosh_bold);
        // The shift marker and image start hidden and are shown only below, so the same layout
        // serves every cell.
        l_dayRemoteViews.setViewVisibility( R.id.timeScheduleColor, View.GONE );
        if ( imageResID != 0 ) {
            l_dayRemoteViews.setViewVisibility( R.id.image, View.VISIBLE );
            l_dayRemoteViews.setImageViewResource( R.id.image, imageResID );
        } else
            l_dayRemoteViews.setViewVisibility( R.id.image, View.GONE );

        final boolean dateIsToday = DateTime.IsTodayDate( calendar );
        // Blank cells have empty text, so they never get the today color or border.
        if ( dateIsToday && !text.isEmpty() ) {
            final boolean drawDateRect = Global.GetPref( "colorMonthCalendarToday1", false );
            if (drawDateRect) {
                bg = mColorToday.clone();
            }
            if ( Global.GetPref("eventListShowTodayBorder", true) ) {
                final int todayBorderColor = Global.GetPrefColorDefID("todayBorderColor", R.string.constDefaultTodayBorderColor);
                l_dayRemoteViews.setViewVisibility( R.id.leftBorder, View.VISIBLE );
                l_dayRemoteViews.setViewVisibility( R.id.rightBorder, View.VISIBLE );
                l_dayRemoteViews.setViewVisibility( R.id.topBorder, View.VISIBLE );
                l_dayRemoteViews.setViewVisibility( R.id.bottomBorder, View.VISIBLE );
                Widget.SetBackGroundColor(l_dayRemoteViews, R.id.leftBorder, todayBorderColor );
                Widget.SetBackGroundColor(l_dayRemoteViews, R.id.rightBorder, todayBorderColor );
                Widget.SetBackGroundColor(l_dayRemoteViews, R.id.topBorder, todayBorderColor );
                Widget.SetBackGroundColor(l_dayRemoteViews, R.id.bottomBorder, todayBorderColor );
            }
        }

        // When the whole day is not colored by the shift schedule, its color is shown as a marker
            if ( !Prefs.mColorMonthCalendarDayInShiftSchedule && scheduleShiftColor != 0 ) {
                Widget.SetBackGroundColor(l_dayRemoteViews, R.id.timeScheduleColor, scheduleShiftColor );
                l_dayRemoteViews.setViewVisibility( R.id.timeScheduleColor, View.VISIBLE );
            }

        // bg may by now be the today color, which replaces the color getColor chose.
        SetText(l_dayRemoteViews, R.id.day, text, bg);

        // Zero means no background is set and the layout's own background stays.
        if (  bg.Background != 0 )
            Widget.SetBackGroundColor(l_dayRemoteViews, R.id.dayRoot, bg.Background );

        return l_dayRemoteViews;
    }

    static int GetDaysBeforeStatic()
    {
        return Global.GetPrefIntDefID("monthCalendarDaysInAdvance", R.string.constDefaultDaysInAdvance );
    }

    private void AddHeaderDayViews(int day, final ColorTB color, final RemoteViews remoteViews) {
        final RemoteViews l_dayRemoteViews = Widget.RemoteViews(R.layout.layout_calendar_day, R.layout.layout_calendar_day_nosh);
        l_dayRemoteViews.setViewVisibility( R.id.timeScheduleColor, View.GONE );
        l_dayRemoteViews.setViewVisibility( R.id.image, View.GONE );
        SetText(l_dayRemoteViews, R.id.day, DateTime.ToWeekDayShort(day), color);
        remoteViews.addView(R.id.layoutMonthCalendarRow, l_dayRemoteViews );
    }

    private void SetText(final RemoteViews remoteViews, int viewId, String text, final ColorTB bg) {
        Widget.SetText(remoteViews, viewId, text, bg, Global.GetSmallFontSize("monthCalendarFontSize"), true );
    }

    Intent GetToggleIntent() {
        return Widget.CreateWidgetActionIntent(cExtraTapToggle);
    }

    boolean IsVisible(boolean isSmallTimeWidget, WidgetSource.WidgetType homeWidgetType) {
        // Visible on home widgets, or in the notification when that preference is on, never in the
        // small time widget, and only when the calendar preference is on. With tap-toggle enabled
        // it must also be toggled on.
        return (   homeWidgetType == WidgetType.Home || Global.GetPref("showMonthCalendarNotification", false) ) &&
                !isSmallTimeWidget &&
                Global.GetPref("showMonthCalendar", true ) &&
                ( IsMonthCalendarViewOn || !Prefs.mMonthCalendarTapToggle );

    }

    void Toggle() {
        IsMonthCalendarViewOn = !IsMonthCalendarViewOn;
        Global.WSTimeView.SetNeedsUpdate();
        Global.EventList().NotifyToDraw("MonthCalendarToggle", false, true );
    }

    void ChangeMonthToNext()
    {
        // Adding the month before setting day 1 is safe because Calendar clamps; e.g. Jan 31 + 1
        // month gives the last day of February, then the 1st.
        Date.add(Calendar.MONTH, 1);
        Date.set(Calendar.DAY_OF_MONTH, 1);
        mIsFromMonthStart = true;
        updateWidget();
    }

    void ChangeMonthToPrev()
    {
        Date.set(Calendar.DAY_OF_MONTH, 1);
        // From the rolling view of the current month, the first tap only switches to that month's
        // full layout; e.g. a rolling March view goes to March from the 1st, and the next tap goes
        // to February.
        if ( mIsFromMonthStart || !isCurrentMonth() )
            Date.add(Calendar.MONTH, -1);
        mIsFromMonthStart = true;
        updateWidget();
    }

    private void updateWidget() {
        Global.WSTimeView.SetNeedsUpdate();
        Global.WSMonthCalendarView.SetNeedsUpdate();
        Global.EventList().NotifyToDraw("MonthCalendar.updateWidget", false, true );
    }

    boolean isCurrentMonth() {
        // Compares month and year with the saved current time, not with today's date.
        return Date.get(Calendar.MONTH) == DateTime.SavedNow().get(Calendar.MONTH) && Date.get(Calendar.YEAR) == DateTime.SavedNow().get(Calendar.YEAR);
    }

    void ChangeMonthToCurrent()
    {
        Date = DateTime.Today();
        // Returning to the current month restores the layout from the preference and undoes the
        // month-start mode forced by navigation.
        mIsFromMonthStart = isFromMonthStartPref();
        updateWidget();
    }

    private boolean isFromMonthStartPref() {
        return Global.GetPref("monthCalendarFromMonthStart", false );
    }

    void ReturnFromPrefs() {
        UpdateShiftSchedule();
        ChangeMonthToCurrent();
    }

    void UpdateShiftSchedule() {
        // Both the color map and the day-off list are cleared first, so a bad start date or an
        // empty pattern leaves no schedule.
        mVocShiftScheduleDateColor.clear();
        Global.EventList().DayOffArray.ClearVocShiftScheduleDateDayOff();

        final String text = Global.GetPrefString("shiftScheduleStart");
        // The start date must split into exactly three dot-separated parts; otherwise no schedule
        // is built.
        final String[] strings = TextUtils.split(text, "\\.");
        if ( strings.length != 3 )
            return;

        final long startDate = DateTime.GetCalendarLong(strings[0], strings[1], strings [2]);
        class Day {
            final int mColor;
            final boolean mIsDayOff;
            Day( final int color, final boolean isDayOff ) {
                mColor = color;
                mIsDayOff = isDayOff;
            }
        }
        final ArrayList<Day> dayArray = new ArrayList<>();
        // The pattern is up to five segments, each repeated for its day count; e.g. counts 2 and 3
        // give A,A,B,B,B. A count of 0 drops that segment.
        for ( int i = 1; i <= 5; i++ ) {
            final int count = Global.GetPrefStringAsInt("shiftScheduleDayCount" + i, 0 );
            final int color = Global.GetPrefColorDefID("shiftScheduleColorDay" + i, R.string.constTransparentColor );
            final boolean isDayOff = Global.GetPref("shiftScheduleDayDayOff" + i, false );
            for (int j = 0; j < count; j++)
                dayArray.add( new Day(color, isDayOff) );
        }
        if ( dayArray.isEmpty() )
            return;

        // Starts one day early because the loop adds a day before its first use, so the first
        // entry is startDate itself.
        long date = startDate - DateTime.MillsInDay;
        for ( int i = 0; i < 1000; i++ ) {
            date += DateTime.MillsInDay;
            // The pattern repeats over 1000 consecutive days; with the 5-day example, day i=7 uses
            // entry 7 % 5 = 2, a B day.
            final Day day = dayArray.get(i % dayArray.size());
            if ( day.mColor != 0 )
                mVocShiftScheduleDateColor.put( date, day.mColor );
            if ( day.mIsDayOff )
                Global.EventList().DayOffArray.AddDateToVocShiftScheduleDateDayOff( date );
        }
    }
}
