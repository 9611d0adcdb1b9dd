/*
 * Builds the RemoteViews rows of the event-list widget: event rows with and without a date, alarm
 * rows, plain text rows, day headers, compact one-line days and empty days. It also decides which
 * events belong in the widget and how far ahead the list reaches. Rows depend on preferences read
 * through Global, and on the today and now values saved in DateTime, which time-left checks and
 * today tests compare against. The static mHiddenEventDayExpanded picks the one day whose
 * not-yet-visible events are expanded. Today's rows can get a colored border, and day headers can
 * get a day-off or fast-day background.
 */
package ru.priralor.android.handyclockwidget.free;

import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

public class EventListView extends WidgetSource {
    /**
     * Day, as a DateTime.GetDate value, whose hidden events are expanded; IsHiddenExpanded
     * compares against it, so the start value 0 matches only a day whose GetDate is 0.
     */
    static long mHiddenEventDayExpanded = 0;
    final static int cMaxEventCountInWidget = 20;
    final static int cPad = 10;
	static final String cEventViewPrefix = "EL";

    public EventListView()
    {
        // The "EL" prefix goes to WidgetSource, which identifies this source.
        super( cEventViewPrefix );
    }

    /**
     * Today's events use the bold layouts when Prefs.mTodayEventsBold is set; events with their
     * own background always get the no-shadow layout, otherwise Widget.RemoteViews chooses between
     * the shadow and no-shadow variants.
     */
    RemoteViews CreateEventWithDateRemoteViews( float aTextSize, Event aEvent, final ScrollRemoteViewsFactory.BorderedScrollItem aScrollItem ) {
        RemoteViews rv;
        if ( (aEvent.GetDaysTo() == 0) && Prefs.mTodayEventsBold )
            rv = aEvent.mColorTB.HasBackground() ? new RemoteViews(Global.Context.getPackageName(), R.layout.widget_event_withdate_bold_nosh ) : Widget.RemoteViews(R.layout.widget_event_withdate_bold, R.layout.widget_event_withdate_bold_nosh );
        else
            rv = aEvent.mColorTB.HasBackground() ? new RemoteViews(Global.Context.getPackageName(), R.layout.widget_event_withdate_nosh) : Widget.RemoteViews(R.layout.widget_event_withdate, R.layout.widget_event_withdate_nosh);
        // With the default true, the event's background color is painted over the whole row.
        if ( Global.GetPref("eventListViewColorEventText", true) )
            Widget.SetBackGroundColor( rv, R.id.eventLayout, aEvent.mColorTB.Background );
        aEvent.SetRemoteViewText(" " + aEvent.GetEventCaption(true, false, IsShowTimeLeft(aEvent)), rv, R.id.eventName, aTextSize, false);
        // Only events on or after today get a date label; past events leave the date view empty.
        String dateDayString = DateTime.GetDate( aEvent.EventDate ) >= DateTime.SavedTodayLong ? Event.GetDateString(aEvent.EventDate, false) : "";
        aEvent.SetRemoteViewText(dateDayString, rv, R.id.eventDate, aTextSize, false);
        SetupColorView( aEvent, rv );
        aEvent.SetupPendingIntent( rv, R.id.eventName, aScrollItem, false );
        ApplyScreenStateVisibility( rv, R.id.eventLayout );
        return rv;
    }

    /**
     * Fills an alarm row in an existing RemoteViews, putting the caption in the text color and the
     * bell icon in the alarm color.
     */
    static void SetupAlarmRemoteViews( final float aSize, RemoteViews aRemoteViews, final Event aAlarm, final ScrollRemoteViewsFactory.ScrollItem aScrollItem ) {
        aRemoteViews.setViewVisibility(R.id.layoutAlarmWithBell, View.VISIBLE );
        Widget.SetupTextView( aAlarm.GetEventCaption(true, false, false), aRemoteViews, R.id.labelNextAlarm, aSize, true);
        aRemoteViews.setViewVisibility(R.id.imageNextAlarm, View.GONE);
        aRemoteViews.setTextColor( R.id.labelNextAlarm, aAlarm.mColorTB.Text );
        if ( Global.GetPref("solidDateBackgroundColor", false) ) {
            int color = GetDateBackGroundSolidColor(aAlarm.EventDate);
            // A solid date color is applied only when fully opaque (alpha 255); a translucent
            // preference color leaves the background untouched.
            if ( Color.alpha(color) == 255 )
                Widget.SetBackGroundColor(aRemoteViews, R.id.layoutAlarmWithBell, color);
        }
        else
            aRemoteViews.setInt(R.id.layoutAlarmWithBell, "setBackgroundResource", GetDayDrawableID(aAlarm.EventDate));
        TimeView.DrawAlarmBell( aRemoteViews, R.id.imageAlarm, TimeView.GetAlarmColor(), aSize);
        // Tapping opens whatever alarmTapAction names, with openAlarmApp as the default.
        Intent intent = AppSelectPreference.GetActionIntent("alarmTapAction", "openAlarmApp", null, aAlarm, 0);
        Widget.SetOnClick(aRemoteViews, R.id.layoutAlarmWithBell, intent, aScrollItem);
    }

    static RemoteViews GetSmallTextViews( String aText ) {
        return GetTextViews(aText, Global.GetSmallFontSize(null));
    }

    /**
     * Single full-width text row; the small image slot of the shared layout is hidden because
     * plain text has no icon.
     */
    static RemoteViews GetTextViews( String aText, float aTextSize ) {
        RemoteViews rv = Widget.RemoteViews(R.layout.text_width_fill, R.layout.text_width_fill_nosh);
        Widget.SetupTextView( aText, rv, R.id.textText, aTextSize, false );
        rv.setViewVisibility(R.id.eventImageSmall, View.GONE);
        return rv;
    }

    // The furthest look-ahead among all event sources
    long GetStopDate( final WidgetType aWidgetType ) {
        // A notification looks ahead a fixed 2 days; other widgets take at least 10 days, raised
        // to the largest days-before of any source. Example: calendar 30, contacts 14, the rest
        // under 10, gives today + 30 days.
        long result = DateTime.SavedTodayLong;
        int daysBefore;
        if ( aWidgetType == WidgetType.Notification)
            daysBefore = 2;
        else {
            daysBefore = 10;
            if ( CalendarEvent.GetDaysBeforeStatic() > daysBefore )
                daysBefore = CalendarEvent.GetDaysBeforeStatic();
            if ( ContactEvent.GetDaysBeforeStatic() > daysBefore )
                daysBefore = ContactEvent.GetDaysBeforeStatic();
            if ( TaskEvent.GetDaysBeforeStatic() > daysBefore  )
                daysBefore = TaskEvent.GetDaysBeforeStatic();
            if ( Orthodoxy.GetDaysBeforeStatic() > daysBefore  )
                daysBefore = Orthodoxy.GetDaysBeforeStatic();
            if ( Weather.GetDaysBeforeStatic() > daysBefore  )
                daysBefore = Weather.GetDaysBeforeStatic();
            if ( NameDayEvent.GetDaysBeforeStatic() > daysBefore  )
                daysBefore = NameDayEvent.GetDaysBeforeStatic();
        }
        return result + daysBefore * DateTime.MillsInDay;
    }
    /**
     * True only for a timed, non-all-day event with a set date that starts less than
     * showTimeLeftInterval hours (default 1) after the saved now. The delta is negative for past
     * events, so they also qualify. Example: with 1 hour, an event 30 minutes ahead shows time
     * left and one 2 hours ahead does not.
     */
    private boolean IsShowTimeLeft( Event aEvent ) {
        if ( aEvent != null && aEvent.EventDate != 0 ) {
            final int hours = Global.GetPrefStringAsInt("showTimeLeftInterval", 1);
            final long delta = aEvent.EventDate - DateTime.SavedNowLong;
            if (!aEvent.AllDay && delta < hours * DateTime.MillsInHour)
                return true;
        }
        return false;
    }

    /**
     * Builds one event row. aShowInfo enables the info line and passes the scroll item to the tap
     * intent; aSourceType set to Notification forces one line and drops event images.
     */
    RemoteViews CreateEventRemoteViews( float aTextSize, Event aEvent, boolean aShowInfo, ScrollRemoteViewsFactory.BorderedScrollItem aScrollItem, WidgetType aSourceType ) {
        RemoteViews rv;
        // Hidden events are drawn in the small font so they stand out from visible ones.
        if( EventVisibility.IsHidden(aEvent) )
            aTextSize = Global.GetSmallFontSize( null );
        if ( (aEvent.GetDaysTo() == 0) && Prefs.mTodayEventsBold )
            rv = aEvent.mColorTB.HasBackground() ? Widget.RemoteViews(R.layout.widget_event_bold_nosh, R.layout.widget_event_bold_nosh) : Widget.RemoteViews(R.layout.widget_event_bold, R.layout.widget_event_bold_nosh);
        else
            rv = Widget.RemoteViews(R.layout.widget_event, R.layout.widget_event_nosh);
        // Info and second-name views start hidden; info is shown only when requested, non-empty
        // and the event isn't hidden.
        rv.setViewVisibility( R.id.eventInfo, View.GONE );
        rv.setViewVisibility( R.id.eventSecondName, View.GONE );
        if ( aShowInfo && !aEvent.GetWidgetInfo().isEmpty() && !EventVisibility.IsHidden( aEvent ) ) {
            rv.setViewVisibility(R.id.eventInfo, View.VISIBLE );
            // Line breaks become spaces and single-line mode is turned off, so long info wraps as
            // one paragraph.
            aEvent.SetRemoteViewText(aEvent.GetWidgetInfo().trim().replace("\n"," "), rv, R.id.eventInfo, Global.GetSmallFontSize( null ), false);
            rv.setBoolean(R.id.eventInfo, "setSingleLine", false);
        }
        SetupColorView(aEvent, rv);
        aEvent.SetRemoteViewText(" " + aEvent.GetEventCaption(true, false, IsShowTimeLeft(aEvent)), rv, R.id.eventName, aTextSize, false);
        if ( aSourceType == WidgetType.Notification )
            rv.setBoolean( R.id.eventName, "setSingleLine", true );
        // Small icon precedence: an hourly weather icon, replaced by the event's own SmallImageID,
        // otherwise a bus or train icon for future or selected suburban events; the hidden marker
        // below overrides them all.
        rv.setViewVisibility(R.id.eventImageSmall, View.GONE);
        rv.setViewVisibility(R.id.eventImageLayout, View.GONE);
        aEvent.SetupRemoteViewsBackgroundColor( rv );
        if ( aEvent instanceof Weather.HourWeatherEvent ) {
            rv.setViewVisibility(R.id.eventImageSmall, View.VISIBLE);
            rv.setImageViewResource(R.id.eventImageSmall, ((Weather.HourWeatherEvent)aEvent).Info_2.GetDrawbleID());
        }
        if (aEvent.SmallImageID > 0) {
            rv.setViewVisibility(R.id.eventImageSmall, View.VISIBLE);
            rv.setImageViewResource(R.id.eventImageSmall, aEvent.SmallImageID);
        }
        else if ( aEvent instanceof Transport.SuburbanEvent && ( aEvent.EventDate > DateTime.SavedNowLong || ((Transport.SuburbanEvent) aEvent).IsSelected() ) ) {
            rv.setViewVisibility(R.id.eventImageSmall, View.VISIBLE);
            rv.setImageViewResource(R.id.eventImageSmall, aEvent instanceof Transport.BusEvent ? R.drawable.small_bus_1 : R.drawable.pref_train_green );
        }
        if ( EventVisibility.IsHidden( aEvent ) ) {
            rv.setViewVisibility(R.id.eventImageSmall, View.VISIBLE);
            rv.setImageViewResource(R.id.eventImageSmall, R.drawable.invisible);
        }
        rv.setViewVisibility(R.id.eventImageNotify, View.GONE);
        // The notify icon shows whenever NotifyArray holds an entry for this event, that is, any
        // value other than -1.
        if (  Global.EventList().NotifyArray.GetEventNotify( aEvent ) != -1 )
            rv.setViewVisibility(R.id.eventImageNotify, View.VISIBLE);

        rv.setViewVisibility(R.id.eventImageLayout, View.GONE);
        if ( (Global.GetPref("showEventImages", true) && aSourceType != WidgetType.Notification) )	{
            EventImage.SetupRemoteView( aEvent, rv );
        }
        // Without aShowInfo the tap intent gets no scroll item.
        aEvent.SetupPendingIntent( rv, R.id.eventLayout, aShowInfo ? aScrollItem : null, false );
        SetupBorder( aEvent, aScrollItem, rv );
        ApplyScreenStateVisibility( rv, R.id.eventLayout );
        return rv;
    }

    /**
     * All four border views start hidden; they are colored and shown only for today's events
     * inside a scroll item when Prefs.mShowTodayBorder is set. Left and right are always drawn,
     * top and bottom follow the item's flags, and the bottom color goes to bottomBorder inside
     * bottomBorderLayout.
     */
    static void SetupBorder(Event aEvent, ScrollRemoteViewsFactory.BorderedScrollItem aScrollItem, RemoteViews rv) {
        rv.setViewVisibility( R.id.topBorder, View.GONE );
        rv.setViewVisibility( R.id.bottomBorderLayout, View.GONE );
        rv.setViewVisibility( R.id.rightBorder, View.GONE );
        rv.setViewVisibility( R.id.leftBorder, View.GONE );
        if ( aEvent != null && DateTime.IsTodayDate(aEvent.EventDate) && aScrollItem != null && Prefs.mShowTodayBorder ) {
            final int color = Global.GetPrefColorDefID("todayBorderColor", R.string.constDefaultTodayBorderColor);
            rv.setViewVisibility( R.id.topBorder, ToViewVisible(aScrollItem.mTopBorderVisible) );
            rv.setViewVisibility( R.id.bottomBorderLayout, ToViewVisible(aScrollItem.mBottomBorderVisible ) );
            rv.setViewVisibility( R.id.rightBorder, View.VISIBLE );
            rv.setViewVisibility( R.id.leftBorder, View.VISIBLE );

            Widget.SetBackGroundColor( rv, R.id.leftBorder, color );
            Widget.SetBackGroundColor( rv, R.id.rightBorder, color );
            Widget.SetBackGroundColor( rv, R.id.topBorder, color );
            Widget.SetBackGroundColor( rv, R.id.bottomBorder, color );
        }
        else {
            rv.setViewVisibility( R.id.topBorder, View.GONE );
            rv.setViewVisibility( R.id.bottomBorderLayout, View.GONE );
            rv.setViewVisibility( R.id.rightBorder, View.GONE );
            rv.setViewVisibility( R.id.leftBorder, View.GONE );
        }
    }

    /**
     * Wrapping is allowed for today's events that carry an image, for Orthodoxy events and for
     * diary events; every other event is single-line unless the wordWrap preference is on.
     */
    boolean IsSingleLine( Event aEvent ) {
        if ( (EventImage.IsEventWithImage(aEvent) && DateTime.IsTodayDate(aEvent.EventDate) ) || Orthodoxy.IsOrthodoxy(aEvent))
            return false;
        if ( aEvent instanceof BalanceByDiary.Diary.DiaryEvent )
            return false;
        else
            return ! Global.GetPref("wordWrap", false);
    }

    static void SetupColorView(Event aEvent, RemoteViews aRemoteViews) {
        boolean eventListShowColorRect = Global.GetPref("eventListShowColorRect", false);
        // An event that occurred today keeps the color slot INVISIBLE, reserving its width so it
        // stays aligned with colored rows without showing a color.
        aRemoteViews.setViewVisibility(R.id.viewColorLayout, Event.IsOccuredTodayEvent(aEvent) && eventListShowColorRect ? View.INVISIBLE : View.GONE );
        // The rectangle is shown in the event's text color only when the event has one, the
        // preference is on and it hasn't already occurred today.
        if ( aEvent.WithColorRect && eventListShowColorRect )
            if (!Event.IsOccuredTodayEvent(aEvent)) {
                aRemoteViews.setViewVisibility(R.id.viewColorLayout, View.VISIBLE);
                Widget.SetBackGroundColor(aRemoteViews, R.id.viewColor, aEvent.mColorTB.Text);
            }
    }

    /**
     * Only BalanceBYWeather day events qualify. They need their type enabled and widget
     * visibility, plus one of: city detail mode, the weatherWidgetInEventList preference (default
     * true), or a visible description.
     */
    static boolean IsShowWeatherEvent( Event aEvent ) {
        if ( !(aEvent instanceof BalanceBYWeather.DayEvent) )
            return  false;
        BalanceBYWeather.DayEvent event = (BalanceBYWeather.DayEvent) aEvent;
        return BalanceBYWeather.ShowEventType() &&
               aEvent.IsVisibleInWidget() &&
               ( event.Info_3.City.IsInDetailMode() || Global.GetPref("weatherWidgetInEventList", true) || event.IsDescriptionVisibleInWidget() );
    }
    /**
     * Weather day events go through IsShowWeatherEvent; any other event must be visible in the
     * widget and not an alarm or weather type.
     */
    static boolean IsForWidget( Event aEvent ) {
        if ( IsShowWeatherEvent( aEvent ) )
            return true;
        else
            return aEvent.IsVisibleInWidget() && IsOfWIdgetType(aEvent);
    }

    private static boolean IsOfWIdgetType(Event aEvent) {
        return !(aEvent instanceof AlarmEvent) && !(aEvent instanceof Weather.CurrentEvent)  && !(aEvent instanceof BalanceBYWeather.DayEvent) ;
    }

    /**
     * Clearing the container and hiding the button first stops a reused header from keeping rows
     * from an earlier update.
     */
    static private void SetupHiddenEventDayInfo( RemoteViews aDayViewSource, final long aEventDate, final ScrollRemoteViewsFactory.ScrollItem aScrollItem ) {
        aDayViewSource.removeAllViews( R.id.layoutHiddenEventInfo );
        aDayViewSource.setViewVisibility( R.id.btnHideHiddenEvent, View.GONE );
        // Nothing more is added unless hidden events in dates are enabled and empty days are shown
        // in the widget.
        if ( !Global.GetPref("showHiddenEventInDate", true) || !Prefs.EmptyDaysInWidget() )
            return;

        // The expanded day shows only the collapse button; any other day gets a tap that sends
        // ShowHiddenDayEvent with the date, plus one small row per pending event.
        if ( IsHiddenExpanded(aEventDate) ) {
            aDayViewSource.setViewVisibility( R.id.btnHideHiddenEvent, View.VISIBLE );
            Widget.SetOnClick(aDayViewSource, R.id.btnHideHiddenEvent, Widget.CreateWidgetActionIntent("HideHiddenDayEvent"), aScrollItem);
        }
        else {
            Intent clickIntent = Widget.CreateWidgetActionIntent("ShowHiddenDayEvent");
            clickIntent.putExtra( "Date", aEventDate );
            Widget.SetOnClick(aDayViewSource, R.id.eventDateView, clickIntent, aScrollItem);
            if ( Global.EventList().AllEventListAdapterObj.DateToDay.containsKey(aEventDate)) {
                // Iteration runs while holding the adapter's lock; the containsKey check above is
                // made before taking it.
                synchronized ( Global.EventList().AllEventListAdapterObj ) {
                    for (Event event : Global.EventList().AllEventListAdapterObj.DateToDay.get(aEventDate).List)
                        if ( !event.IsAlwaysVisible && event.EventDate != 0 && DateTime.SavedNowLong < event.VisibleStartDate && !EventVisibility.IsHidden(event) && IsOfWIdgetType(event) && Global.EventListFilter().IsVisible(event)) {
                            RemoteViews dayViewHidden = Widget.RemoteViews(R.layout.layout_hidden_day, R.layout.layout_hidden_day);
                            event.ApplyHiddenDayRemoteViews(dayViewHidden);
                            aDayViewSource.addView( R.id.layoutHiddenEventInfo, dayViewHidden );
                        }
                }
            }
        }
    }

    static public boolean IsHiddenExpanded( final long aEventDate ) {
        // Both sides are day values, so any time on the expanded day matches.
        return mHiddenEventDayExpanded == DateTime.GetDate(aEventDate);
    }

    @Override
    RemoteViews CreateRemoteViews(WidgetType aWidgetType) {
        return null;
    }

    /**
     * Day header row. aInvisibleText blanks the date while keeping the view, and aEnableClick
     * decides whether clicks get the scroll item.
     */
    RemoteViews CreateDayGroup(long aEventDate, float aTextSize, boolean aEnableClick, final ScrollRemoteViewsFactory.BorderedScrollItem aScrollItem, boolean aInvisibleText )
    {
        RemoteViews result = Widget.RemoteViews(R.layout.widget_day_eventlist, R.layout.widget_day_eventlist_nosh);
        result.setViewVisibility(R.id.progressBar, View.GONE);
        String s = aInvisibleText ? "" : Event.GetDateString(aEventDate, false);
        Widget.SetupTextView(s, result, R.id.eventDateTextView, aTextSize, true);
        // The result is reassigned because for today CreateBorderedDay may return a different
        // RemoteViews; the calls after it act on that returned object.
        result = CreateBorderedDay( aEventDate, result, true, aScrollItem );
        SetupDateRemoteViews( result, aEventDate, aEnableClick ? aScrollItem : null );
        ApplyFastRemoteViews(result, aEventDate);
        // The date text gets the date-tap action, separate from the context-menu click that
        // SetupDateRemoteViews places on the date view.
        Widget.SetOnClick( result, R.id.eventDateTextView, GetDateTapActionIntent(aEventDate), aEnableClick ? aScrollItem : null );
        return result;
    }

    /**
     * Whole day on one line as "date: name, name", taken from the day item's compact name list.
     */
    public RemoteViews CreateDayGroupCompactView(long aEventDate, float aTextSize, boolean aEnableClick, final ScrollRemoteViewsFactory.DayScrollItem aScrollDay) {
        RemoteViews rv;
        final boolean EventListTodayEventsBold = Global.GetPref("eventListTodayEventsBold", false);
        // Bold when all compact days are bold, or when the day is today and the today-bold
        // preference is on.
        if ( Global.GetPref("eventListCompactEventsBold", false)  || ( DateTime.IsTodayDate(aEventDate) && EventListTodayEventsBold )  )
            rv = Widget.RemoteViews(R.layout.widget_day_event_compactview_today, R.layout.widget_day_event_compactview_today_nosh);
        else
            rv = Widget.RemoteViews(R.layout.widget_day_event_compactview, R.layout.widget_day_event_compactview );
        String text = Event.GetDateString(aEventDate, false) + ": " + TextUtils.join(", ", aScrollDay.mCompactEventNameList);
        Widget.SetupTextView(text, rv, R.id.eventName, aTextSize, false);
        Widget.SetOnClick( rv, R.id.rootDay, GetDateTapActionIntent(aEventDate), aEnableClick ? aScrollDay : null );
        // The border is built with no scroll item.
        return CreateBorderedDay( aEventDate, rv, true, null);
    }

    /**
     * For today, with eventListShowTodayBorder on (default true), the row is wrapped in a border
     * of the todayBorderColor preference; any other day returns rv unchanged.
     */
    static RemoteViews CreateBorderedDay(long aEventDate, RemoteViews rv, boolean aShownTodayBorder, ScrollRemoteViewsFactory.BorderedScrollItem aDay) {
        final boolean showTodayBorder = Global.GetPref("eventListShowTodayBorder", true);
        if (DateTime.IsTodayDate(aEventDate) && showTodayBorder)
            rv = Widget.CreateRemoteViewWithColoredBorder(Global.GetPrefColorDefID("todayBorderColor", R.string.constDefaultTodayBorderColor), aShownTodayBorder, rv, aDay);
        return rv;
    }

    static RemoteViews CreateEmptyDay(long aEventDate, final ScrollRemoteViewsFactory.BorderedScrollItem aScrollItem)
    {
        RemoteViews result = Widget.RemoteViews(R.layout.widget_emptyday, R.layout.widget_emptyday_nosh);
        // The date is printed only when eventListShowEmptyDayDate is set; the header is still
        // built so backgrounds, fast marker and taps apply.
        String s = Global.GetPref("eventListShowEmptyDayDate", false) ? Event.GetDateString(aEventDate, false) : "";
        Widget.SetupTextView(s, result, R.id.eventDateTextView, Global.GetSmallFontSize(null), true);
        result = CreateBorderedDay( aEventDate, result, true, aScrollItem );
        SetupDateRemoteViews( result, aEventDate, aScrollItem );
        ApplyFastRemoteViews(result, aEventDate);
        Widget.SetOnClick(result, R.id.emptyDayRoot, GetDateTapActionIntent(aEventDate), aScrollItem);
        return result;
    }

    private static Intent GetDateTapActionIntent(long aEventDate) {
        // The action comes from eventListWidgetDateTapAction, default openContextMenu, and gets
        // the day as a date string.
        return AppSelectPreference.GetActionIntent("eventListWidgetDateTapAction", "openContextMenu", DateTime.GetStringFromDate(aEventDate), null, 0 );
    }

    private static void SetupDateRemoteViews( RemoteViews aRemoteViews, long aEventDate, final ScrollRemoteViewsFactory.ScrollItem aScrollItem ) {
        // A zero date hides the date view and skips the background and hidden-event setup.
        if ( aEventDate != 0 ) {
            Widget.SetOnClick( aRemoteViews, R.id.eventDateView, CreateContextMenuIntent(aEventDate, null), aScrollItem );
            aRemoteViews.setViewVisibility( R.id.eventDateView, View.VISIBLE);
            ApplyDateRemoteViewsBackground(aRemoteViews, R.id.eventDateView, aEventDate);
            // Runs after the context-menu click is set, so on a collapsed day its
            // ShowHiddenDayEvent click is applied later to the same view.
            SetupHiddenEventDayInfo(aRemoteViews, aEventDate, aScrollItem);
        }
        else
            aRemoteViews.setViewVisibility( R.id.eventDateView, View.GONE);
    }

    /**
     * The solidDateBackgroundColor preference chooses a plain color; otherwise a themed drawable
     * for weekday or day off is used.
     */
    static void ApplyDateRemoteViewsBackground( RemoteViews aRemoteViews, int aViewID, long aEventDate ) {
        if ( Global.GetPref("solidDateBackgroundColor", false) )
            SetDateViewSolidBackground( aRemoteViews, aViewID, aEventDate );
        else
            aRemoteViews.setInt(aViewID, "setBackgroundResource", GetDayDrawableID(aEventDate));	}

    private static void ApplyFastRemoteViews( RemoteViews aRemoteViews, long aEventDate ) {
        // The fast marker is shown and styled only on Orthodox fast days and hidden on all others.
        aRemoteViews.setViewVisibility( R.id.viewFast, View.VISIBLE);
        if ( Orthodoxy.IsFast(aEventDate) ) {
            if ( Global.GetPref("solidDateBackgroundColor", false) ) {
                Widget.SetBackGroundColor(aRemoteViews, R.id.viewFast, Orthodoxy.GetOrthodoxyFastColor());
            }
            else {
                aRemoteViews.setInt(R.id.viewFast, "setBackgroundResource", R.drawable.day_fast);
            }
        }
        else
            aRemoteViews.setViewVisibility( R.id.viewFast, View.GONE);
    }

    /**
     * The dayOffColor or weekdaysColor preference, chosen by DayOffArray for that date.
     */
    static int GetDateBackGroundSolidColor(long aEventDate) {
        int dayOffColor = Global.GetPrefColorDefID("dayOffColor", R.string.constDefaultDayOffColor);
        int workdayColor = Global.GetPrefColorDefID("weekdaysColor", R.string.constDefaultWeekdaysColor);
        final boolean isDayOff = Global.EventList().DayOffArray.GetDayDayOff(aEventDate);
        return isDayOff ? dayOffColor : workdayColor;
	}

    private static void SetDateViewSolidBackground(RemoteViews aRemoteViews, int aElementID, long aEventDate) {
        Widget.SetBackGroundColor(  aRemoteViews, aElementID, GetDateBackGroundSolidColor(aEventDate) );
    }

    /**
     * The themed day-off drawable is used only when highlightDayOffColor (default true) is on and
     * the date is a day off; otherwise the workday drawable.
     */
    static int GetDayDrawableID(long aEventDate) {
        final boolean highlightDayOffColor = Global.GetPref("highlightDayOffColor", true );
        int resID = Theme.GetResID("dayWorkday");
        if ( highlightDayOffColor && Global.EventList().DayOffArray.GetDayDayOff(aEventDate) )
            return Theme.GetResID( "dayDayoff" );
        else
            return resID;
    }

    /**
     * Inner, not static, so it can call the enclosing instance's CreateEventRemoteViews. It shows
     * the nearest event for every widget type except Home and returns null when there is none.
     */
    public class NearestEvent extends WidgetSource {

        public NearestEvent() { super( "Near"); }

        @Override
        RemoteViews CreateRemoteViews(WidgetType aWidgetType) {
            RemoteViews result = null;
            if ( aWidgetType != WidgetType.Home && Global.EventList().Nearest != null ) {
                // Saving the current time first keeps the time-left check in the caption current.
                DateTime.SaveNow();
                result = CreateEventRemoteViews(Global.GetMainFontSize(null), Global.EventList().Nearest, false, null, aWidgetType);
            }// Global.EventList().Nearest != null
            return result;
        }

    }

    static Intent CreateContextMenuIntent(long aDate, final Event aEvent) {
        // The action comes from contextMenuTapAction, default openContextMenu, and gets the date
        // string and the event, which may be null.
        return AppSelectPreference.GetActionIntent("contextMenuTapAction", "openContextMenu", DateTime.GetStringFromDate(aDate), aEvent, 0 );
    }

    static void ApplyScreenStateVisibility( RemoteViews aRemoteViews, int aID ) {
        // With the screen off the view is INVISIBLE rather than GONE, so it keeps its space and
        // the layout doesn't shift.
        if ( MainService.ScreenOn )
            aRemoteViews.setViewVisibility(aID, View.VISIBLE );
        else
            aRemoteViews.setViewVisibility(aID, View.INVISIBLE );
    }
    static int GetNewlyAddedEventColor() {
        // Background color for newly added events, from the newlyAddedBackgroundColor preference.
        return ColorTB.FromPrefs("newlyAddedBackgroundColor", R.string.constDefaultNewlyAddedBackgroundColor);
    }

    private static int ToViewVisible( boolean aVisible ) {
        return aVisible ? View.VISIBLE : View.GONE;
    }

}// public class EventListView
