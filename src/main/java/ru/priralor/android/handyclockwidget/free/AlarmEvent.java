/*
 * Represents the device's next alarm as an entry in the widget event list. SetEventDate turns the
 * alarm text from Global.WSTimeView into EventDate and sets TextParsed to record whether that
 * worked. The caption and widget visibility both branch on that flag. Because TextParsed starts
 * false, the caption shows the parsing-failure text until SetEventDate has run.
 */
package ru.priralor.android.handyclockwidget.free;

import android.widget.RemoteViews;

public class AlarmEvent extends Event {
    private boolean TextParsed = false;
    public static final String ClassName = "AlarmEvent";

    public AlarmEvent(String i_EventDateString) {
        super(null, ClassName, 1L, false, i_EventDateString, GetColor(), false, AlarmEventSortOrder, EventFiterCode);
    }
    @Override
    protected String GetEventCaptionVirtual(boolean i_ShowDate, boolean i_ShowDaysTo, boolean i_ShowDaysWord) {
        // A failed parse shows the raw system alarm text inside the failure message. Otherwise,
        // with i_ShowDate only the alarm time is shown, bracketed in compact list view.
        if ( TextParsed )
            if ( i_ShowDate )
                return Prefs.mEventListCompactView ? String.format("[%s]", DateTime.TimeToStringMin(EventDate)) : DateTime.TimeToStringMin(EventDate);
            else
                return Global.WSTimeView.GetAlarmText();
        else
            return String.format(Global.Context.getString(R.string.alarmTextParsingFailed), Global.WSTimeView.GetSystemText());
    }
    @Override
    public String toString() {
        return String.format( "AlarmEvent( ID = %d, EventDate = %s, DaysTo = %d)", ID, DateTime.ToString(EventDate), GetDaysTo() );
    }
    @Override
    public boolean IsVisibleInWidget() {
        // An empty alarm string leaves EventDate 0 with TextParsed true, so the event is hidden. A
        // failed parse also gives 0 but with TextParsed false, so visibility falls through to
        // WSTimeView and the failure caption can still appear.
        if ( this.EventDate == 0 && TextParsed )
            return false;
        else {
            return Global.WSTimeView.IsAlarmVisible();
        }
    }
    @Override
    public String GetCaptionForID()
    {
        return ClassName;
    }
    private static ColorTB GetColor() {
        // The colour is keyed by the preference name "alarmColor", with the two string resources
        // as defaults.
        return new ColorTB("alarmColor", R.string.constDefaultAlarmColor, R.string.constDefaultBackGroundColor );
    }
    @Override
    void SetupPendingIntent(RemoteViews remoteViews, int i_Position, ScrollRemoteViewsFactory.ScrollItem Item, boolean i_IsShortcut) {
        Widget.SetOnClick( remoteViews, i_Position, AppSelectPreference.GetActionIntent("alarmTapAction", "openContextMenu", null, this, 0), Item );
    }
    @Override
    public void SetEventDate() {
        // Starts true so that a missing alarm string counts as "no alarm" rather than a failure.
        // Only a non-empty string whose converted date is 0 marks the parse as failed.
        TextParsed = true;
        if ( EventDateString != null && EventDateString.length() > 0 ) {
            EventDate = DateTime.ToLong( Global.WSTimeView.AlarmTextToDate() );
            if ( EventDate == 0 )
                TextParsed = false;
        } else
            EventDate = 0L;
    }
    @Override
    public void SetVisibleEndDate() {
    }
    @Override
    public int GetDaysBefore() {
        return 0;
    }
}
