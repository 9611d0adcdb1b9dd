/*
 * Supplies weather events to the event list and the home-screen widget. Three abstract inner kinds
 * wrap an Info record: a current reading, a daily forecast and an hourly slot. All of them read
 * the outer source's ErrorText and type offset, which shifts each kind's sort order (20, 40 or 50
 * plus the offset). Static helpers fill a date border row of RemoteViews with temperature text,
 * icon and background. Here Info's icon id is 0 and CreateRemoteViews returns null.
 */
package ru.priralor.android.handyclockwidget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.Serializable;
import java.util.Calendar;

public class Weather extends WidgetSource 
{
    /**
     * Each name is prefixed with Name to form the per-source class name handed to Event; ClassName
     * alone also labels toString output and GetCaptionForID.
     */
    static final String ClassName = "WeatherEvent";
    static final String CurrentClassName = "CurrentWeatherEvent";
    static final String HourClassName = "HourWeatherEvent";
    static final String UpdateInfoClassName = "UpdateInfoWeatherEvent";

    protected String Name = "";
    /**
     * Added to the base sort order of every event kind, so kinds from different weather sources
     * sort apart; e.g. offset 5 gives day events 45 and hourly events 55.
     */
    private long TypeOffsetSortOrder = 0;

    public Weather( String name, long typeOffsetSortOrder ) {
        super( name );
        Name = name;
        TypeOffsetSortOrder = typeOffsetSortOrder;
    }
    protected long GetOffsetSortOrder() { return TypeOffsetSortOrder; } // используется в подклассах в конструкторе

    /**
     * A non-null value switches the current event to the default font colours and lets it show in
     * the widget, and it hides every day event.
     */
    public String ErrorText = null;
    /**
     * Number of days ahead that day forecasts are listed, from the preference or the resource
     * default; DayEvent returns it as its look-ahead.
     */
    static int GetDaysBeforeStatic() {
        return Global.GetPrefIntDefID( "eventListWidgetWeatherDaysBefore", R.string.constDefaultDaysInAdvance ); }

    RemoteViews CreateRemoteViews(WidgetType widgetType) { return null; }

    /**
     * The weather layout is shown for any date, but the current-temperature label is filled only
     * when the date is today and an event is given; otherwise that label's visibility is not
     * touched.
     */
    static void SetupRemoteViewsCurrentEvent(float eventDateFontSize, RemoteViews borderItem, CurrentEvent event, long date) {
        borderItem.setViewVisibility(R.id.layoutWeather, View.VISIBLE);
        if ( DateTime.IsTodayDate( date ) && event != null) {
            borderItem.setViewVisibility(R.id.labelCurrentWeather, View.VISIBLE);
            event.SetRemoteViewText(event.GetTemperatureString(), borderItem, R.id.labelCurrentWeather, eventDateFontSize, false);
        }
    }
    /**
     * The event must be non-null; it is cast to BaseEvent to reach its Info icon.
     */
    static void SetupRemoteViewsWeatherEvent(float eventDateFontSize, boolean todayEventsBold, RemoteViews borderItem, DayEvent event, long date) {
        borderItem.setViewVisibility(R.id.layoutWeather, View.VISIBLE);
        Widget.SetupTextView( event.GetTemperatureString(), borderItem, R.id.labelWeather, eventDateFontSize, true );
        BaseEvent weather = (BaseEvent)event;
        borderItem.setImageViewResource( R.id.imageWeather, weather.Info_2.GetDrawbleID() );

        // With the solid-colour option on, the background is set only for a fully opaque colour
        // (alpha 255), so a translucent colour leaves it unchanged; otherwise a per-date drawable
        // is used.
        if ( Global.GetPref("solidDateBackgroundColor", false ) ) {
            int bgColor = EventListView.GetDateBackGroundSolidColor( date );
            if ( Color.alpha( bgColor ) == 255 )
                Widget.SetBackGroundColor(borderItem, R.id.layoutWeather, bgColor);
        } else
            borderItem.setInt(R.id.layoutWeather, "setBackgroundResource", EventListView.GetDayDrawableID( date ));
    }


    /**
     * Common base of the three weather kinds; info must be non-null. Each instance gets a fresh ID
     * from CalendarEvent.GetNextMaxID and uses info.SourceString as its source text.
     */
    abstract class BaseEvent extends Event {
        protected Info Info_2 = null;

        public BaseEvent(Info info, ColorTB color, String className, boolean allDay,  long sortOrder, int filterCode ) {
            super( null, className, CalendarEvent.GetNextMaxID(), allDay, info.SourceString, color, false, sortOrder, filterCode );
            Info_2 = info;
        }

        @Override
        public String toString() {
            return String.format("%s( EventDate = %s, DaysTo = %d, Info = %s )", ClassName, DateTime.ToString( EventDate ), GetDaysTo(), Info_2);
        }
        @Override
        public String GetDebug() {
            return super.GetDebug() +
                    String.format("Begins=%s \n", DateTime.ToString( Info_2.Begins ) ) +
                    String.format("Ends=%s \n", DateTime.ToString( Info_2.Ends ) ) +
                    String.format("GetDaysBefore()=%d \n", GetDaysBefore() );
        }
        /**
         * Visibility ends at the start of the next day after EventDate's date, so an event at
         * 14:00 stays visible until midnight.
         */
        @Override void SetVisibleEndDate() {
            VisibleEndDate = DateTime.AddDays( DateTime.GetDate( EventDate ), 1 );
        }
        @Override
        public void SetupTextView( TextView textView) {
            super.SetupTextView( textView );
            textView.setTextSize( TypedValue.COMPLEX_UNIT_DIP, Global.GetViewSmallFontSize() );
        }
        /**
         * Null gives an empty string; otherwise the sign is always printed before the degree sign,
         * e.g. 5 gives "+5°", -3 gives "-3°", 0 gives "+0°".
         */
        protected String GetTemperatureText(Integer temperature) {
            String result = "";
            if (temperature != null) {
                int TemperatureInt = temperature;
                result = String.format("%+d\u00b0", TemperatureInt);
            }
            return result;
        }

        /**
         * The icon is one tenth of the screen width, e.g. 108 px on a 1080 px display; without an
         * activity nothing is added.
         */
        @Override
        protected void AddImageViewToListView(LinearLayout hLayout, Activity activity ) {
            if ( activity != null ) {
                ImageView image = new ImageView(hLayout.getContext());
                DisplayMetrics displaymetrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                int width = displaymetrics.widthPixels;
                hLayout.addView(image, width / 10, ViewGroup.LayoutParams.WRAP_CONTENT);
                image.setImageResource( Info_2.GetDrawbleID() );
            }
        }
        @Override
        public String GetCaptionForID() { return ClassName; }

        /**
         * Before the configured switch time (default 20:00 today) only today's event counts as the
         * detail day. After it only tomorrow's does, so at 21:00 today's event returns false.
         */
        boolean IsDetailDay() {
            boolean dateVisible = DateTime.IsTodayDate( EventDate );
            Calendar cal = TimePreference.Get( "weatherTimeStartToShowTomorrow", DateTime.LongToCalendar(DateTime.SavedTodayLong), 20 );
            if (DateTime.CalendarToLong( cal ) < DateTime.SavedNowLong)
                dateVisible = DateTime.GetDate( EventDate ) == DateTime.SavedTomorrowLong();
            return dateVisible;
        }
    }
    /**
     * Not all-day, sort order 20 plus offset, filter code 3. EventDate comes from the constructor,
     * and SetEventDate is empty so that date is kept.
     */
    public abstract class CurrentEvent extends BaseEvent {
        Intent Intent = null;

        public CurrentEvent(long date, Info info) {
            super(info, new ColorTB( "weatherGenieWidgetHourlyColor", R.string.constWeatherGenieWidgetHourlyColor, R.string.constWeatherGenieWidgetHourlyColorBackground ), Name + CurrentClassName, false, 20 + GetOffsetSortOrder(), 3 );
            EventDate = date;
            if ( Weather.this.ErrorText != null )
                DefaultColor = new ColorTB( "fontColor", R.string.constDefaultFontColor, R.string.constDefaultBackGroundColor  );
        }

        @Override
        public String toString() {
            return String.format("UpdateInfoEvent( ID = %d, EventDate = %s, ErrorText = %s )", ID, DateTime.ToString( EventDate ), Weather.this.ErrorText);
        }

        /**
         * Shown as its own widget row only while the source has an error and the ignore-errors
         * option is off.
         */
        @Override
        public boolean IsVisibleInWidget() {
            return !Global.GetPref("ignoreWeatherErrors", false) && Weather.this.ErrorText != null;
        }

        /**
         * The refresh interval is in hours; e.g. 3 hours means stale once the reading is older
         * than 10,800,000 ms.
         */
        boolean IsLate() {
            int interval = Global.GetPrefIntDefID( "eventListWidgetWeatherRefreshInterval", R.string.constDefaultWeatherRefreshInterval);
            return (DateTime.SavedNowLong - EventDate) > (interval * 3600 * 1000);
        }


        @Override
        public void SetupTextView( TextView textView) {
            super.SetupTextView( textView );
            textView.setTextSize( TypedValue.COMPLEX_UNIT_DIP, Global.GetViewSmallFontSize() );
        }
        @Override int GetDaysBefore() { return 0; };
        @Override
        void SetEventDate() { }
        @Override
        void SetupCreatedEventView( LinearLayout vLayout, ColorTB color) {
            super.SetupCreatedEventView( vLayout, color );
        }
        /**
         * The sign is always printed and a trailing space follows, e.g. 12 gives "+12° ".
         */
        String GetTemperatureString() {
            return "" + String.format("%+d\u00b0 ", Info_2.Temperature);
        }
    }
    /**
     * All-day, sort order 40 plus offset, filter code 3; the date is Info.Begins and the
     * look-ahead comes from GetDaysBeforeStatic.
     */
    public abstract class DayEvent extends BaseEvent {

        public DayEvent(Info info) {
            super(info, new ColorTB( "weatherEventColor", R.string.constWeatherGenieWidgetColor, R.string.constWeatherGenieWidgetColorBackground ), Name + ClassName, true, 40 + GetOffsetSortOrder(), 3 );
            Info_2 = info;
        }
        @Override
        int GetDaysBefore() { return GetDaysBeforeStatic(); }
        @Override
        void SetEventDate() { EventDate = Info_2.Begins; }

        @Override
        public boolean IsVisibleInWidget() {

            // An error on the source hides every day forecast.
            if ( Weather.this.ErrorText != null)
                return false;
            // A today or future day missing its low or high temperature is kept only in the
            // grouped, non-compact list; with compact grouping or no grouping it is hidden.
            boolean result = super.IsVisibleInWidget();
            if ( result )
                if ( GetDaysTo() >= 0 )
                    if ( Info_2.LowTemperature == null || Info_2.HighTemperature == null )
                        if ( (Prefs.mEventListGroupByDate && Prefs.mEventListCompactView) || !Prefs.mEventListGroupByDate )
                        result = false;
            return result;
        }

        @Override
        void SetupPendingIntent(RemoteViews views, int id, ScrollRemoteViewsFactory.ScrollItem scrollItem, boolean inTodayBorder ) {
            // The tap action comes from the weatherTapAction preference, defaulting to
            // openContextMenu, and carries the event's date string.
            Widget.SetOnClick(views, id,
                    AppSelectPreference.GetActionIntent("weatherTapAction", "openContextMenu",
                    DateTime.GetStringFromDate( EventDate ), this, 0), scrollItem);
        }
        @Override
        protected String GetTemperatureText( Integer temperature) {
            String result = super.GetTemperatureText( temperature );
            return result;
        }
        /**
         * With a high value the result is "low…high", e.g. "-2°…+5°". Without one it is "…low ",
         * e.g. "…-2° ", or "… " when low is null too.
         */
        String GetTemperatureString( ) {
            String result = "";
            if (Info_2.HighTemperature != null)
                result = result + String.format("%s\u2026%s", GetTemperatureText(Info_2.LowTemperature), GetTemperatureText(Info_2.HighTemperature));
            else
                result = result + String.format("\u2026%s ", GetTemperatureText(Info_2.LowTemperature) );
            return result;
        }
        /**
         * Shown when the option is on (default true) and this is the detail day chosen by
         * IsDetailDay.
         */
        boolean IsDescriptionVisibleInWidget() {
            return Global.GetPref( "todayWeatherEventInfoInWidget", true ) && IsDetailDay();
        }
    }
    /**
     * Not all-day, sort order 50 plus offset, filter code 10; it spans Info.Begins to Info.Ends.
     */
    abstract class HourWeatherEvent extends BaseEvent {

        public HourWeatherEvent(Info info) {
            super(info, new ColorTB( "weatherGenieWidgetHourlyColor", R.string.constWeatherGenieWidgetHourlyColor, R.string.constWeatherGenieWidgetHourlyColorBackground ), Name + HourClassName, false, 50 + GetOffsetSortOrder(), 10 );
        }
        @Override
        protected String GetEventCaptionVirtual(boolean inWidget, boolean contextMenu, boolean showTimeLeft) {
            String s = "";
            if (Info_2.ErrorText != null)
                s = Info_2.ErrorText;
            else {
                s = DateTime.TimeToStringMin( Info_2.Begins );
                s += " - " + DateTime.TimeToStringMin( Info_2.Ends );
                s += " " + Info_2.Description + ", ";
            }
            return s;
        }
        @Override
        int GetDaysBefore() { return 0; }
        @Override
        void SetEventDate() { EventDate = Info_2.Begins; };
        @Override
        public boolean IsVisibleInWidget() {
            return super.IsVisibleInWidget();
        }
        @Override
        public boolean equals(Object obj) {
            boolean result;
            if ( obj instanceof HourWeatherEvent ) {
                HourWeatherEvent h = (HourWeatherEvent)obj;
                result = Info_2.Description != null ? Info_2.Description.equals( h.Info_2.Description ) : h.Info_2.Description == null;
            } else
                result = super.equals( obj );
            return result;
        }
        @Override
        void SetVisibleEndDate() {
            VisibleEndDate = Info_2.Ends;
        }
        @Override
        public void SetRemoteViewText(String text, RemoteViews views, int id, float fontSizeSp, boolean colorBackground) {
            super.SetRemoteViewText(text, views, id, Global.GetSmallFontSize(null), colorBackground);
        }
    }


    /**
     * Inner class holding one weather record. Which temperature fields apply depends on the event
     * kind, as the field notes say.
     */
    public class Info implements Serializable
    {
        long ID = 0;
        String Description = "";
        double Wind = -1;
        String WindDirection = "";
        long Begins = 0;
        long Ends = 0;
        int Humidity = 0;
        Integer GeoMagnetic = null;
        Integer Temperature = null; // Invalid for day events
        Integer LowTemperature = null; // Invalid for hour events
        Integer HighTemperature = null; // Invalid for hour events
        Integer ComfortTemperature = null;
        String ErrorText = null;

        public String SourceString = "";

        /**
         * Gets a fresh ID; every other field keeps its default.
         */
        public Info() { ID = CalendarEvent.GetNextMaxID(); }
        /**
         * Sets identity, description, wind, time span and source text; humidity, temperatures and
         * error keep their defaults.
         */
        public Info( final long ID_, String Description_, double Wind_, long Begins_, long Ends_, int Pressure_, String sourceString_ ) {
            ID = ID_;
            Description = Description_;
            Wind = Wind_;
            Begins = Begins_;
            Ends = Ends_;
            SourceString = sourceString_;
        }
        int GetDrawbleID() { return 0; }

        public String GetDebug() {
            return String.format("Begins=%s \n", DateTime.ToString( Begins ) ) +
                String.format("Ends=%s \n", DateTime.ToString( Ends ) );
        }
        @Override
        public String toString() {
            return String.format( "%s.Info( %d %s-%s %s %sm/s %d )", ClassName,
                    ID, DateTime.ToString( Begins), DateTime.ToString( Ends), Description, Wind, Humidity );
        }
        /**
         * A line break inside the context menu and a comma with a space elsewhere.
         */
        String GetSep(boolean contextMenu) { return contextMenu ? "\n" : ", "; }
    }
}
