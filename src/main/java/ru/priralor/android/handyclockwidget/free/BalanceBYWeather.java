/*
 * Gathers weather forecasts from web-load accounts whose provider type is one of three weather
 * providers, keeps one City per account, and draws them as widget panels. Update holds this
 * object's lock while it rebuilds CityList, from fixed test rows or from the live account list. It
 * then gives each city a CurrentEvent in the global event list and calls its AfterUpdate.
 * QuickUpdate runs Update on a background AsyncTask and then refreshes filters and views on the UI
 * thread. Each City owns its day, hour and sun events, a one-minute detail-mode timestamp and
 * cached scroll views; Info formats its values as Russian text.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

import ru.priralor.android.handyclockwidget.free.webload.WebLoadAccountList;

public class BalanceBYWeather extends Weather {
    /**
     * Static, so all instances share it. UpdateReal clears it at the start of a live rebuild and
     * UpdateTest sets it.
     */
    static boolean LastUpdateSuccess = true;
    // The update thread fills the map while the UI thread draws from it.
    ConcurrentHashMap<Long, City> CityList = new ConcurrentHashMap<>();

    public BalanceBYWeather() {
        super("BalanceBYWeather", 12000l);
    }

    /**
     * Read through the preference "showBalanceBYWeather", default true; CreatePanelRemoteViews
     * needs it true to draw a panel when no scroll cache item is passed.
     */
    public static boolean ShowEventType() {
        return Global.GetPref("showBalanceBYWeather", true);
    }

    /**
     * Hue falls by 4 degrees for each degree of temperature, because 240*(30-t)/60 is 4*(30-t).
     * The offset is 60 up to 8 degrees and 30 above, so 8° gives 4*22+60=148, 9° gives
     * 4*21+30=114, and -10° gives 220. Saturation and value are fixed at 0.9 and 0.5. A null
     * temperature returns 0.
     */
    static int GetColorByTemp(Integer AColor) {
        int result = 0;
        if (AColor != null)
            if (AColor <= 8) {
                float[] color = new float[3];
                color[0] = 240.0f * (30-AColor) / 60 + 60;
                color[1] = 0.9f;
                color[2] = 0.5f;
                result = Color.HSVToColor(color);
            } else {
                float[] color = new float[3];
                color[0] = 240.0f * (30-AColor) / 60 + 30;
                color[1] = 0.9f;
                color[2] = 0.5f;
                result = Color.HSVToColor(color);
            }
        return result;
    }

    /**
     * The background is changed only for a non-null temperature with the "colorTemperature"
     * preference on (default true); otherwise the view keeps its current background.
     */
    public static void ApplyTempColor(RemoteViews ViewParent, int ViewID, Integer AColor) {
        if ((AColor != null) && (Global.GetPref("colorTemperature", true))) {
            Widget.SetBackGroundColor(ViewParent, ViewID, GetColorByTemp(AColor));
        }
    }

    /**
     * Does nothing while the global event list is updating, or when no given account is already a
     * city or has a weather provider type. The work is split by thread: onPreExecute and
     * onPostExecute run on the UI thread, and doInBackground runs the locked Update.
     */
    public void QuickUpdate(final ArrayList<AbsBalanceList.BaseAccount> AAccountList) {
        if (!Global.EventList().IsUpdating)
            if (HasUpates(AAccountList)) {
                class UpdateInnerTask extends AsyncTask<Boolean, Void, Void> {
                    @Override
                    protected void onPreExecute() {
                        Global.WSStatusMessage.SetUpdating(R.string.weather);
                    }

                    @Override
                    protected Void doInBackground(Boolean... aIsForceUpdate) {
                        EventLog.StartTimer();
                        Update();
                        EventLog.Finish("WeatherBalance.QuickUpdate"+ Global.EventList().GetInfo());
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        Global.EventListFilter().Create();
                        Global.WSStatusMessage.Set("");
                        Global.EventList().AllEventListAdapterObj.Update();
                        Global.Store.WSBalanceBYWeather.SetNeedsUpdate();
                        Global.EventListView.SetNeedsUpdate();
                        Global.ScrollRemoteFactorySetNeedUpdate();
                        Global.EventList().NotifyToDraw("Weather.QuickUpdate.onPostExecute", false, false);
                    }
                }
                new UpdateInnerTask().execute(false);
            }
    }

    /**
     * Stops at the first match. An empty list returns false, so QuickUpdate starts no task.
     */
    private boolean HasUpates(ArrayList<AbsBalanceList.BaseAccount> AAccountList) {
        for (AbsBalanceList.BaseAccount i: AAccountList)
            if (CityList.containsKey(i.ID) || (IsProviderType(i.ProviderType))) {
                return true;
            }
        return false;
    }

    /**
     * Iterates under the same lock Update holds, so the map cannot be swapped mid-loop. Each city
     * whose filter is shown adds its panel. The null result appears only when there are no cities
     * at all; if cities exist but none is shown, an empty container comes back.
     */
    @Override
    RemoteViews CreateRemoteViews(WidgetSource.WidgetType AWidgetType)  {
        RemoteViews Result = new RemoteViews(Global.Context.getPackageName(), R.layout.layout_vertical_inner);
        synchronized (this) {
            for (City i: CityList.values())
                if (i.Filter.IsShown)
                    Result.addView(R.id.layoutVerticalRootInner, i.CreatePanelRemoteViews(AWidgetType, null));
        }

        if (CityList.values().isEmpty())
            Result = null;

        return Result;
    }

    /**
     * True only for a cursor row whose account ID is a known city, whose status is not 2, and
     * whose value string is present and not a single space.
     */
    private boolean IsWeatherBalance(Cursor ACursor) {
        final String Value = ACursor.getString(BalanceByList.mfiBalanceValueString);
        return CityList.containsKey(ACursor.getLong(BalanceByList.mfiBalanceAccountID)) &&
               ACursor.getInt(BalanceByList.mfiBalanceStatus) != 2 &&
               !ACursor.isNull(BalanceByList.mfiBalanceValueString) && (Value != null) && !Value.equals(" ");
    }

    /**
     * Both branches build new City objects, so each has a null mCurrentEvent. A CurrentEvent is
     * therefore created and added to the global list on every update. It is built as an inner
     * object of the stored WSBalanceBYWeather instance, not necessarily this one.
     */
    void Update() {
        synchronized (this) {
            if (Prefs.TestContentProviderData()) {
                UpdateTest();
            } else {
                UpdateReal();
            }
            for (City i : CityList.values()) {
                if (i.mCurrentEvent == null) {
                    i.mCurrentEvent = Global.Store.WSBalanceBYWeather.new CurrentEvent(Global.Store.WSBalanceBYWeather.new Info(i));
                    Global.EventList().AddEvent(i.mCurrentEvent);
                }
                i.AfterUpdate();
            }
        }
    }

    /**
     * The old cities' events are removed from the global list before the map is replaced, so stale
     * forecasts are not left there. Assigning a new map leaves any reader holding the old
     * reference on the old cities.
     */
    private void UpdateReal() {
        long Time = DateTime.NowLong();
        LastUpdateSuccess = false;
        for (City i : CityList.values())
            i.RemoveEventsFromList();
        CityList = new ConcurrentHashMap<>();
        AddFromWebLoad();
        EventLog.Write("WeatherBalance.UpdateReal" + String.format(", elapsed %d ms, ", DateTime.NowLong() - Time) + Global.EventList().GetInfo());
    }

    /**
     * Holds the shared account list's lock, so accounts cannot change during the walk. Each
     * matching account is cast to WebLoadAccount and becomes a city keyed by its ID. Accounts of
     * any other provider type are skipped.
     */
    private void AddFromWebLoad() {
        synchronized (Global.GetWebLoadAccountList()) {
            for (AbsBalanceList.BaseAccount i : Global.GetWebLoadAccountList().getOrderedList()) {
                // The counter restarts for each account, so its rows get IDs 1, 2, 3, ... in
                // order; an account with three balances passes 1, 2 and 3 to ProcessBalance.
                long counter = 0;
                if (Gismeteo.IsProviderType(i.ProviderType)) {
                    final WebLoadAccountList.WebLoadAccount Account = (WebLoadAccountList.WebLoadAccount) i;
                    Gismeteo City = new Gismeteo(Account);
                    CityList.put(Account.ID, City);
                    for (AbsBalanceList.BaseBalance j : Account) {

                        counter++;
                        City.ProcessBalance(counter, j.Caption, j.TextValue);
                    }
                    // ProcessBalance can add days in any order, so DayList is sorted with the
                    // event-list comparator. The panel's index cut-off depends on this order.
                    Collections.sort(City.DayList, EventList.GetComparator());
                } else if (OpenWeatherAPIWeather.Companion.IsProviderType(i.ProviderType)) {
                    final WebLoadAccountList.WebLoadAccount Account = (WebLoadAccountList.WebLoadAccount) i;
                    // A fresh provider object per account; the city is an inner instance of it.
                    OpenWeatherAPIWeather OpenWeatherAPIWeather = new OpenWeatherAPIWeather();
                    OpenWeatherAPIWeather.OpenWeatherAPI City = OpenWeatherAPIWeather.new OpenWeatherAPI(Account);
                    CityList.put(Account.ID, City);
                    for (AbsBalanceList.BaseBalance j : Account) {

                        counter++;
                        City.ProcessBalance(counter, j.Caption, j.TextValue);
                    }
                    Collections.sort(City.DayList, EventList.GetComparator());
                } else if (OpenMeteoAPIWeather.Companion.IsProviderType(i.ProviderType)) {
                    final WebLoadAccountList.WebLoadAccount Account = (WebLoadAccountList.WebLoadAccount) i;
                    OpenMeteoAPIWeather OpenMeteoAPIWeather = new OpenMeteoAPIWeather();
                    OpenMeteoAPIWeather.OpenMeteoAPI City = OpenMeteoAPIWeather.new OpenMeteoAPI(Account);
                    CityList.put(Account.ID, City);
                    for (AbsBalanceList.BaseBalance j : Account) {

                        counter++;
                        City.ProcessBalance(counter, j.Caption, j.TextValue);
                    }
                    Collections.sort(City.DayList, EventList.GetComparator());
                }
            }
        }
    }


    /**
     * Builds two fixed cities, IDs 1 and 2, each with seven day rows and three hourly rows, in the
     * key=value form that ProcessBalance receives as caption and raw data.
     */
    private void UpdateTest() {
        LastUpdateSuccess = true;
        for (City i : CityList.values())
            i.RemoveEventsFromList();
        CityList = new ConcurrentHashMap<>();
        // The day uses "%d" and the month uses "%2d", which pads one digit with a space. On the
        // 5th of March, day1 starts "5. 3" and the later days count on, 6, 7, and so on, by plain
        // addition.
        String dayDate = String.format("%d", DateTime.Today().get(Calendar.DATE));
        String monthDate = String.format("%2d", DateTime.Today().get(Calendar.MONTH) + 1);
        ArrayList<String> FirstList = new ArrayList<>();
        FirstList.add("day1="+dayDate+"."+monthDate+"СР - Ясно - +8 - +0 - 764 - 66 - З - 5 - +21");
        Integer dayInt = Integer.parseInt(dayDate) + 1;
        String day2 = String.format("%d", dayInt);
        FirstList.add("day2="+day2+"."+monthDate+"СР - Пасмурно - +9 - +5 - 744 - 86 - СЗ - 3 - +23");
        dayInt++;
        String day3 = String.format("%d", dayInt);
        FirstList.add("day3="+day3+"."+monthDate+"СР - Облачно - +15 - +10 - 734 - 26 - В - 0 - +11");
        dayInt++;
        String day4 = String.format("%d", dayInt);
        FirstList.add("day4="+day4+"."+monthDate+"СР - Облачно - +20 - +15 - 734 - 26 - В - 0 - +11");
        dayInt++;
        String day5 = String.format("%d", dayInt);
        FirstList.add("day5="+day5+"."+monthDate+"СР - Облачно - +25 - +15 - 734 - 26 - В - 0 - +11");
        dayInt++;
        String day6 = String.format("%d", dayInt);
        FirstList.add("day6="+day6+"."+monthDate+"СР - Облачно - +30 - +15 - 734 - 26 - В - 0 - +11");
        dayInt++;
        String day7 = String.format("%d", dayInt);
        FirstList.add("day7="+day7+"."+monthDate+"СР - Облачно - +35 - +15 - 734 - 26 - В - 0 - +11");
        FirstList.add("1_09:00=Ясно - +18 - 751 - З - 3 - 65 - +17 - 1");
        FirstList.add("1_18:00=Пасмурно, дождь - +16 - 750 - СЗ - 2 - 61 - +16 - 3");
        FirstList.add("2_18:00=Пасмурно - +19 - 750 - С - 3 - 43 - +18 - 2");

        ArrayList<String> SecondList = new ArrayList<>();
        SecondList.add("day1="+dayDate+"."+monthDate+"СР - Ясно - -5 - -1 - 764 - 66 - З - 5 - +21");
        SecondList.add("day2="+day2+"."+monthDate+"СР - Пасмурно, гроза - -10 - -5 - 744 - 86 - СЗ - 3 - +23");
        SecondList.add("day3="+day3+"."+monthDate+"СР - Облачно - -15 - -10 - 734 - 26 - В - 0 - +11");
        SecondList.add("day4="+day4+"."+monthDate+"СР - Облачно - -20 - -15 - 734 - 26 - В - 0 - +11");
        SecondList.add("day5="+day5+"."+monthDate+"СР - Облачно - -25 - -15 - 734 - 26 - В - 0 - +11");
        SecondList.add("day6="+day6+"."+monthDate+"СР - Облачно - -30 - -15 - 734 - 26 - В - 0 - +11");
        SecondList.add("day7="+day7+"."+monthDate+"СР - Облачно - -35 - -15 - 734 - 26 - В - 0 - +11");
        SecondList.add("1_09:00=Ясно - +18 - 751 - З - 3 - 65 - +17 - 1");
        SecondList.add("1_18:00=Пасмурно, дождь, гроза - +16 - 750 - СЗ - 2 - 61 - +16 - 3");
        SecondList.add("2_18:00=Пасмурно - +19 - 750 - С - 3 - 43 - +18 - 2");

        LastUpdateSuccess = true;

        // The cities are put under the object lock, as in the live path.
        synchronized (this) {
            CityList.put(1l, new Gismeteo("First", 1l, "-2 - 2 - C - 744 - 84 - Пасмурно, дождь, гроза - 2015-11-16 12:00:00 - 08:05 - 16:23 - 08:18 - 22%"));
            CityList.put(2l, new Gismeteo("Second", 2l, "-1 - 3 - В - 754 - 85 - Пасмурно - 2015-11-16 12:00:00 - 08:05 - 16:23 - 08:18 - 82%"));

        }
        // Rebuilds the global filter once both test cities are in the map, before their rows are
        // parsed.
        Global.EventListFilter().Create();

        // TextUtils.split takes "=" as a regex; each row has one "=", giving the caption in
        // Params[0] and the data in Params[1]. Test rows take IDs from CalendarEvent.GetNextMaxID,
        // not from a per-account counter.
        for (String j: FirstList) {
            String[] Params = TextUtils.split(j, "=");
            CityList.get(1l).ProcessBalance(CalendarEvent.GetNextMaxID(), Params[0], Params[1]);
        }
        for (String j: SecondList) {
            String[] Params = TextUtils.split(j, "=");
            CityList.get(2l).ProcessBalance(CalendarEvent.GetNextMaxID(), Params[0], Params[1]);
        }

    }

    /**
     * Matches any of the three weather providers; AddFromWebLoad handles the same three.
     */
    public static boolean IsProviderType(String AProviderType) {
        return Gismeteo.IsProviderType(AProviderType)
                || OpenWeatherAPIWeather.Companion.IsProviderType(AProviderType)
                || OpenMeteoAPIWeather.Companion.IsProviderType(AProviderType);
    }

    /**
     * Returns null for an ID that has no city.
     */
    City GetCityByID(long AAccountID) {
        return CityList.get(AAccountID);
    }

    /**
     * Drops every city's cached scroll views while holding the scroll factory's lock, so the
     * factory cannot read a cache as it is cleared; the next draw rebuilds them.
     */
    @Override
    public void SetNeedsUpdate() {

        super.SetNeedsUpdate();
        synchronized ( ScrollRemoteViewsFactory.mSync ) {
            for (City i: CityList.values()) {
                i.CachedScrollRemoteViews = null;
                i.CachedScrollRemoteViewsNotification = null;
            }
        }
    }

    /**
     * Forecast holder for one account. Subclasses fill DayList, HourList and the sun events
     * through ProcessBalance, one caption and data row at a time, and finish in AfterUpdate. The
     * rest of the class reads the account by ID from the owning balance list on each call.
     */
    public abstract class City implements Serializable {
        long AccountID = 0;
        ArrayList<DayEvent> DayList = new ArrayList<>();
        ArrayList<HourWeatherEvent> HourList = new ArrayList<>();
        CurrentEvent mCurrentEvent = null;
        EventListFilter.BalanceByWeatherFilter Filter = null;
        String Location = "";
        /**
         * Time in milliseconds when detail mode was turned on; 0 means off. Detail mode expires
         * one minute later by itself.
         */
        private long LastDetailModeDate = 0;
        SunEvent Sunrize = null;
        SunEvent Sundown = null;
        /**
         * Both caches are nulled by SetNeedsUpdate.
         */
        RemoteViews CachedScrollRemoteViews = null;
        RemoteViews CachedScrollRemoteViewsNotification = null;
        String Url;

        abstract void ProcessBalance(long AEventID, String ACaption, String ARAWData);
        abstract void AfterUpdate();

        private final AbsBalanceList mBalanceList;

        /**
         * The account must already be in the balance list, because Location is read from its Plan
         * at once. The filter is created bound to this city; CreateRemoteViews reads its IsShown.
         */
        City(AbsBalanceList ABalanceList, long AAccountID) {
            mBalanceList = ABalanceList;
            AccountID = AAccountID;
            Location = getAccount().Plan;
            Filter = Global.EventListFilter().new BalanceByWeatherFilter(null, this);
        }

        /**
         * Checks run in order. The account being updated right now counts as OK, and so does any
         * city when "ignoreWeatherErrors" is on. Otherwise both lists must hold data and the
         * status must be 1, 2 or 3, or 100 with an error message containing "CursorWindow". So
         * status 100 with another message, or an empty hour list, is not OK.
         */
        boolean IsStatusOK() {
            if (Global.Store.WSBalanceByList.GetUpdatingAccountID() == AccountID)
                return true;
            if (Global.GetPref("ignoreWeatherErrors", false))
                return true;
            if (!HourList.isEmpty() && !DayList.isEmpty()) {
                AbsBalanceList.BaseAccount a = getAccount();
                return a.UpdateStatus == 1 ||
                        (a.mErrorMessage != null && a.mErrorMessage.contains("CursorWindow") &&
                                a.UpdateStatus == 100) ||
                        a.UpdateStatus == 1 || a.UpdateStatus == 2 || a.UpdateStatus == 3;
            } else {
                return false;
            }
        }

        /**
         * Compares the saved clock with the timestamp. A timestamp of 0 gives a huge difference,
         * so 0 always reads as off.
         */
        boolean IsInDetailMode() {
            return (DateTime.SavedNowLong - LastDetailModeDate) < DateTime.MillsInMinute;
        }

        final AbsBalanceList.BaseAccount getAccount() {
            return mBalanceList.AccountList.get(AccountID);
        }

        /**
         * Leaves detail mode only if it is active. The time and month views are marked stale only
         * when temperature coloring is on.
         */
        void ResetDetailModeDate() {
            if (IsInDetailMode()) {
                LastDetailModeDate = 0;
                if (Global.GetPref("colorTemperature", true)) {
                    Global.WSTimeView.SetNeedsUpdate();
                    Global.WSMonthCalendarView.SetNeedsUpdate();
                }
            }
        }

        /**
         * Toggles detail mode: turning it off clears the timestamp and hides the hourly filter,
         * and turning it on records now and shows it. Either way the affected views are marked
         * stale and a redraw is requested.
         */
        void SetLastDetailModeDate() {
            if (IsInDetailMode()) {
                LastDetailModeDate = 0;
                Global.EventListFilter().WeatherBalanceByHourlyFilter.SetIsShown(false, true);
            } else {
                LastDetailModeDate = DateTime.NowLong();
                Global.EventListFilter().WeatherBalanceByHourlyFilter.SetIsShown(true, true);
            }
            if (Global.GetPref("colorTemperature", true)) {
                Global.WSTimeView.SetNeedsUpdate();
                Global.WSMonthCalendarView.SetNeedsUpdate();
            }
            Global.Store.WSBalanceBYWeather.SetNeedsUpdate();
            Global.ScrollRemoteFactorySetNeedUpdate();
            Global.EventList().NotifyToDraw("WeatherDetails tap", false, true);
        }

        /**
         * Builds a panel when a scroll cache item is given, or when the event type and the
         * "weatherWidgetPanel" preference are on and a current event exists; otherwise it returns
         * null. The panel has an optional header row (the current caption in detail mode, or the
         * location on Home widgets), then a horizontal row of day cells, then tap targets and the
         * error mark.
         */
        RemoteViews CreatePanelRemoteViews(WidgetSource.WidgetType AWSType, ScrollRemoteViewsFactory.ScrollItem aCacheToNotify) {
            RemoteViews Result = null;
            if ((aCacheToNotify != null) || (ShowEventType() && Global.GetPref("weatherWidgetPanel", true) && (mCurrentEvent != null))) {
                Result = new RemoteViews(Global.Context.getPackageName(), R.layout.layout_vertical_inner);
                Result.removeAllViews(R.id.layoutVerticalRootInner);
                if (IsInDetailMode()) {
                    RemoteViews CurrentInfoViews = Widget.RemoteViews(R.layout.text_width_fill_med_image, R.layout.text_width_fill_med_image_nosh);
                    Widget.SetupTextView(mCurrentEvent.GetEventCaption(true, false, false), CurrentInfoViews, R.id.textText, Global.GetSmallFontSize(null), false);
                    int Image;
                    AbsBalanceList.BaseAccount Account = getAccount();
                    // Status 3 shows the green update icon, status 2 or STATUS_TOUPDATE21 the
                    // plain update icon, and any other status the current weather's drawable.
                    if (Account.UpdateStatus == 3)
                        Image = R.drawable.update_green;
                    else if ((Account.UpdateStatus == 2) ||
                            (Account.UpdateStatus == BalanceByList.STATUS_TOUPDATE21))
                        Image = R.drawable.update;
                    else
                        Image = mCurrentEvent.Info_2.GetDrawbleID();
                    // Hidden first and shown only for a non-zero resource, so a weather with no
                    // drawable leaves no empty image.
                    CurrentInfoViews.setViewVisibility(R.id.eventImageSmall, View.GONE);
                    if (Image != 0)
                    {
                        CurrentInfoViews.setViewVisibility(R.id.eventImageSmall, View.VISIBLE);
                        CurrentInfoViews.setImageViewResource(R.id.eventImageSmall, Image);
                    }
                    Result.addView(R.id.layoutVerticalRootInner, CurrentInfoViews);
                } else if (Global.GetPref("weatherWidgetPanelShowLocation", false) &&
                           (AWSType == WidgetSource.WidgetType.Home)) {
                    RemoteViews RemoteViews = Widget.RemoteViews(R.layout.text_width_fill, R.layout.text_width_fill_nosh);
                    RemoteViews.setViewVisibility(R.id.eventImageSmall, View.GONE);
                    Widget.SetupTextView(Location, RemoteViews, R.id.textText, Global.GetSmallFontSize(null), false);
                    SetCurrentHourEventColor(RemoteViews, R.id.textText);
                    Result.addView(R.id.layoutVerticalRootInner, RemoteViews );
                }
                if (IsInDetailMode()) {
                    // In detail mode, tapping the small image starts an update of this account.
                    Widget.SetOnClick(Result, R.id.eventImageSmall, mBalanceList.GetUpdateStartAccountServiceIntent( AccountID ), aCacheToNotify);
                }
                final RemoteViews AllRemoteViews = new RemoteViews(Global.Context.getPackageName(), R.layout.layout_horizontal_with_error);
                // The cap, "weatherWidgetPanelDayCount" with default 12, is compared with the
                // position in the whole DayList, past days included. With two past days at the
                // front and a cap of 12, only ten cells are drawn. The loop holds the global event
                // list's lock while it reads the days.
                final int dayCount = Global.GetPrefStringAsInt("weatherWidgetPanelDayCount", 12);
                synchronized (Global.EventList()) {
                    for (DayEvent i : DayList)
                        if (i.Info_3.Begins >= DateTime.SavedTodayLong)
                            if (DayList.indexOf(i) < dayCount) {
                                final Info Info_3 = i.Info_3;
                                RemoteViews DayRemoteView = Widget.RemoteViews(R.layout.widget_weather_day, R.layout.widget_weather_day_nosh);
                                DayRemoteView.setViewVisibility(R.id.date, View.VISIBLE);
                                // The date label appears only on Home widgets, and only when the
                                // date preference is on or detail mode is active. It shows the day
                                // of month followed by the short weekday, so the 16th starts "16
                                // ".
                                if ((AWSType == WidgetSource.WidgetType.Home) && ( Global.GetPref("weatherWidgetPanelShowDate", true) || IsInDetailMode())) {
                                    Calendar AEventDate = DateTime.ToCalendar(i.EventDate);
                                    SetRemoteViewText(i, String.format("%d %s", AEventDate.get(Calendar.DAY_OF_MONTH), DateTime.ToWeekDayShort(AEventDate)), DayRemoteView, R.id.date, Global.GetSmallFontSize(null), false);
                                    if ( Global.GetPref("colorTemperature", true) ) {
                                        EventListView.ApplyDateRemoteViewsBackground(DayRemoteView, R.id.dateBackground, i.EventDate);
                                    }
                                }
                                else {
                                    DayRemoteView.setViewVisibility(R.id.date, View.GONE);
                                }

                                DayRemoteView.setViewVisibility(R.id.currentTemperature, View.VISIBLE);
                                // The current temperature goes only in today's cell, and only when
                                // a current event has a temperature and is not older than the
                                // account's update interval.
                                if ( DateTime.IsTodayDate(i.EventDate) && (mCurrentEvent != null) && (mCurrentEvent.Info_2.Temperature != null) && !mCurrentEvent.IsLate() ) {
                                    SetRemoteViewText(mCurrentEvent, GetCurrentTempText((Info) mCurrentEvent.Info_2), DayRemoteView, R.id.currentTemperature, Global.GetMainFontSize("weatherFontSize"), false);
                                    ApplyTempColor(DayRemoteView, R.id.currentTemperature, mCurrentEvent.Info_2.Temperature);
                                } else
                                    DayRemoteView.setViewVisibility(R.id.currentTemperature, View.GONE);

                                DayRemoteView.setViewVisibility(R.id.temperatureChange, View.GONE);

                                DayRemoteView.setViewVisibility(R.id.eventImageLayout, View.VISIBLE);
                                DayRemoteView.setViewVisibility(R.id.weatherEventImageSmall, View.GONE);
                                if ( Global.GetPref("weatherWidgetPanelShowImage", true) || IsInDetailMode() ) {
                                    DayRemoteView.setViewVisibility(R.id.weatherEventImageSmall, View.VISIBLE);
                                    DayRemoteView.setImageViewResource(R.id.weatherEventImageSmall, Info_3.GetDrawbleID());
                                }
                                // These compact detail views start hidden and are shown below only
                                // for the detail day outside detail mode.
                                DayRemoteView.setViewVisibility(R.id.eventImageSmallRight, View.GONE);
                                DayRemoteView.setViewVisibility(R.id.wind2, View.GONE);
                                DayRemoteView.setViewVisibility(R.id.wind3, View.GONE);
                                DayRemoteView.setViewVisibility(R.id.pressure2, View.GONE);
                                DayRemoteView.setViewVisibility(R.id.geo2, View.GONE);
                                // When the main weather image is off, the right-hand image and a
                                // space-free wind value stand in for it. Compact pressure appears
                                // only when the pressure preference is off, since with it on the
                                // pressure row below carries it.
                                if ( Global.GetPref("weatherWidgetPanelShowTodayDetails", true) ) {
                                    if ( i.IsDetailDay() && !IsInDetailMode() ) {
                                        if ( !Global.GetPref("weatherWidgetPanelShowImage", true) ) {
                                            DayRemoteView.setViewVisibility(R.id.eventImageSmallRight, View.VISIBLE);
                                            DayRemoteView.setImageViewResource(R.id.eventImageSmallRight, Info_3.GetDrawbleID());
                                            DayRemoteView.setViewVisibility(R.id.wind2, View.VISIBLE);
                                            SetRemoteViewText(i, i.Info_3.GetWindString(false, true).replace(" ", ""), DayRemoteView, R.id.wind2, Global.GetSmallFontSize(null), false);
                                        }
                                        DayRemoteView.setViewVisibility(R.id.wind3, View.VISIBLE);
                                        SetRemoteViewText(i, i.Info_3.GetWindString(false, true), DayRemoteView, R.id.wind3, Global.GetSmallFontSize(null), false);
                                        DayRemoteView.setViewVisibility(R.id.geo2, View.VISIBLE);
                                        SetRemoteViewText(i, i.Info_3.GetGeoMagneticString(false).replace(" ", ""), DayRemoteView, R.id.geo2, Global.GetSmallFontSize(null), false);
                                        if ( !Global.GetPref("weatherWidgetPanelShowPressure", false) ) {
                                            DayRemoteView.setViewVisibility(R.id.pressure2, View.VISIBLE);
                                            SetRemoteViewText(i, i.Info_3.GetPressureString(false).replace(" ", ""), DayRemoteView, R.id.pressure2, Global.GetSmallFontSize(null), false);
                                        }
                                    }
                                }
                                // The large number and its color both follow
                                // IsShowComfortInsteadOfDay, so they always describe the same
                                // temperature.
                                SetRemoteViewText(i, GetDayTempText(Info_3), DayRemoteView, R.id.dayTemperature, Global.GetMainFontSize("weatherFontSize"), false);
                                ApplyDayTempColor(Info_3, R.id.layoutDayTemperature, DayRemoteView);
                                DayRemoteView.setViewVisibility(R.id.updateTime, View.VISIBLE);
                                DayRemoteView.setViewVisibility(R.id.layoutLowTemperature, View.VISIBLE);
                                // For today's cell, the low-temperature block also shows the first
                                // word of the age of the current reading. That text is yellow when
                                // the reading is late and uses the hourly color otherwise.
                                if ( Global.GetPref("weatherWidgetPanelShowLowTemp", true) || IsInDetailMode() ) {
                                    if ( DateTime.IsTodayDate(i.EventDate) ) {
                                        SetRemoteViewText(i, TextUtils.split(DateTime.IntervalFromNowToString(mCurrentEvent.EventDate, true, false), " ")[0], DayRemoteView, R.id.updateTime, Global.GetSmallFontSize(null), false);
                                        final int UpdateTimeColor = mCurrentEvent.IsLate() ? Color.YELLOW : new ColorTB("weatherGenieWidgetHourlyColor", R.string.constWeatherGenieWidgetHourlyColor, R.string.constWeatherGenieWidgetHourlyColorBackground).Text;
                                        DayRemoteView.setTextColor(R.id.updateTime, UpdateTimeColor);
                                    }
                                    else
                                        DayRemoteView.setViewVisibility(R.id.updateTime, View.GONE);
                                    SetRemoteViewText(i,  String.format("%+d°", Info_3.LowTemperature), DayRemoteView,  R.id.lowTemperature, Global.GetSmallFontSize(null), false);
                                    BalanceBYWeather.ApplyTempColor(DayRemoteView, R.id.layoutLowTemperature, Info_3.LowTemperature);
                                    SetCurrentHourEventColor(DayRemoteView, R.id.lowTemperature);
                                } else
                                    DayRemoteView.setViewVisibility(R.id.layoutLowTemperature, View.GONE);

                                // A pressure of 0 shows empty text. In detail mode and on the
                                // detail day, 744 becomes "744мм", which is the short form with
                                // its space removed; on other days it is the bare "744".
                                DayRemoteView.setViewVisibility(R.id.pressure, View.VISIBLE);
                                if (IsInDetailMode() || Global.GetPref("weatherWidgetPanelShowPressure", false) )
                                    SetRemoteViewText(i, Info_3.mPressure == 0 ? "" :
                                            IsInDetailMode() ? Info_3.GetPressureString(false).replace(" ", "") :
                                            i.IsDetailDay() ? i.Info_3.GetPressureString(false).replace(" ", "") : String.format("%d", Info_3.mPressure),
                                                DayRemoteView, R.id.pressure, Global.GetSmallFontSize(null), false);
                                else
                                    DayRemoteView.setViewVisibility(R.id.pressure, View.GONE);

                                // The full wind, comfort and geomagnetic row is used only in
                                // detail mode, and it hides the compact copies again so nothing is
                                // shown twice.
                                DayRemoteView.setViewVisibility(R.id.layoutWeatherDetails, View.VISIBLE);
                                if ( IsInDetailMode() ) {
                                    DayRemoteView.setViewVisibility(R.id.layoutWeatherDetails, View.VISIBLE);
                                    SetRemoteViewText(i, Info_3.GetWindString(false, true), DayRemoteView, R.id.wind, Global.GetSmallFontSize(null), false);
                                    SetRemoteViewText(i, Info_3.GetComfortString(false), DayRemoteView, R.id.comfort, Global.GetSmallFontSize(null), false);
                                    BalanceBYWeather.ApplyTempColor(DayRemoteView, R.id.comfort, Info_3.ComfortTemperature);
                                    SetRemoteViewText(i, Info_3.GetGeoMagneticString(false), DayRemoteView, R.id.geoMagnetic, Global.GetSmallFontSize(null), false);
                                    DayRemoteView.setViewVisibility(R.id.wind2, View.GONE);
                                    DayRemoteView.setViewVisibility(R.id.wind3, View.GONE);
                                    DayRemoteView.setViewVisibility(R.id.pressure2, View.GONE);
                                    DayRemoteView.setViewVisibility(R.id.geo2, View.GONE);
                                } else
                                    DayRemoteView.setViewVisibility(R.id.layoutWeatherDetails, View.GONE);
                                // With temperature coloring off, the date background colors the
                                // whole cell instead of only the date label.
                                if (!Global.GetPref("colorTemperature", true))
                                    EventListView.ApplyDateRemoteViewsBackground(DayRemoteView, R.id.weatherDayRoot, i.EventDate);
                                AllRemoteViews.addView(R.id.layoutHorizontalRoot, EventListView.CreateBorderedDay(i.EventDate, DayRemoteView, false, null));
                            }
                }
                // A tap on the whole panel runs the action chosen in "weatherPanelTapAction",
                // default "weatherDetails", for this account.
                Intent AIntent = AppSelectPreference.GetActionIntent("weatherPanelTapAction", "weatherDetails", null, null, AccountID);
                Widget.SetOnClick(Result, R.id.layoutVerticalRootInner, AIntent, aCacheToNotify);
                if ( IsInDetailMode() )
                    Widget.SetOnClick(Result, R.id.weatherEventImageSmall, mBalanceList.GetUpdateStartAccountServiceIntent( AccountID ), aCacheToNotify);
                Result.addView(R.id.layoutVerticalRootInner, AllRemoteViews);
                Result.setViewVisibility(R.id.error_image, View.GONE);
                // the account update has failed
                if (getAccount().UpdateStatus == 100) {
                    Result.setViewVisibility(R.id.error_image, View.VISIBLE);
                    Widget.SetOnClick(Result, R.id.error_image_layout, mBalanceList.GetUpdateStartAccountServiceIntent( AccountID ), aCacheToNotify);
                }
            }
            return Result;
        }

        void ApplyDayTempColor(Info Info_3, int ATextID, RemoteViews DayRemoteView) {
            if ( IsShowComfortInsteadOfDay() )
                ApplyTempColor(DayRemoteView, ATextID, Info_3.ComfortTemperature);
            else
                ApplyTempColor(DayRemoteView, ATextID, Info_3.HighTemperature);
        }

        /**
         * Comfort takes the place of the day temperature only outside detail mode, and only with
         * "weatherWidgetPanelShowComfort" on.
         */
        boolean IsShowComfortInsteadOfDay() {
            return !IsInDetailMode() && Global.GetPref("weatherWidgetPanelShowComfort", false);
        }

        /**
         * A high of 5 gives "+5°", and a high of -12 gives "-12° ": two-digit values get a
         * trailing space. Comfort 3 gives "+3°к" for today and "+3° " for other days.
         */
        String GetDayTempText(Info Info_3) {
            if ( IsShowComfortInsteadOfDay() )
                if ( DateTime.IsTodayDate(Info_3.Begins) )
                    return String.format("%+d°к", Info_3.ComfortTemperature);
                else
                    return String.format("%+d° ", Info_3.ComfortTemperature);
            else
                return String.format("%+d°", Info_3.HighTemperature) + (Math.abs(Info_3.HighTemperature) > 9 ? " " : "");
        }

        String GetCurrentTempText(Info Info_3) {
            return String.format("%+d°", Info_3.Temperature);
        }

        /**
         * Text color comes from the hourly color preference pair, the same one used for sun events
         * and the update-time label.
         */
        void SetCurrentHourEventColor(RemoteViews ARemoteViews, int ATextViewID) {
            ARemoteViews.setTextColor(ATextViewID, new ColorTB("weatherGenieWidgetHourlyColor", R.string.constWeatherGenieWidgetHourlyColor, R.string.constWeatherGenieWidgetHourlyColorBackground).Text);
        }

        /**
         * Makes the view visible before setting it, so a view hidden earlier shows again. The text
         * color is the event's own, and the background is set only on request.
         */
        void SetRemoteViewText(Weather.BaseEvent AEvent, String ACaption, RemoteViews ARemoteViews, int ATextID, float ATextSize, boolean SetBackground) {
            ARemoteViews.setViewVisibility(ATextID, View.VISIBLE);
            Widget.SetupTextView(ACaption, ARemoteViews, ATextID, ATextSize, true );
            ARemoteViews.setTextColor(ATextID, AEvent.mColorTB.Text);
            if ( SetBackground )
                Widget.SetBackGroundColor(ARemoteViews, ATextID, AEvent.mColorTB.Background);
        }

        boolean IsStatusUpdating() {
            return BalanceByList.IsAccountStatusUpdating(getAccount().UpdateStatus);
        }

        /**
         * Takes every day, hour, current and sun event of this city out of the global list;
         * UpdateReal and UpdateTest call it before dropping the city.
         */
        void RemoveEventsFromList()     {
            for (Event i: DayList)
                Global.EventList().RemoveEvent(i);
            for (Event i: HourList)
                Global.EventList().RemoveEvent(i);
            Global.EventList().RemoveEvent(mCurrentEvent);
            if (Sunrize != null)
                Global.EventList().RemoveEvent(Sunrize);
            if (Sundown != null)
                Global.EventList().RemoveEvent(Sundown);
        }
    }

    /**
     * Its date is the account's last successful update time, so IsLate and the age text measure
     * from that moment.
     */
    public class CurrentEvent extends Weather.CurrentEvent {
        City City = null;
        public CurrentEvent(Info AInfo) {
            super(AInfo.City.getAccount().UpdateOKTime, AInfo);
            City = AInfo.City;
        }

        @Override
        protected String GetEventCaptionVirtual(boolean withDate, boolean multiline, boolean WithDetailedDebugInfo) {
            AbsBalanceList.BaseAccount a = City.getAccount();
            if ( City.IsStatusUpdating() )
                return String.format("%s %s ...", Global.Context.getString(R.string.accountUpdating), a.Caption);
            else if (!City.IsStatusOK())
                if (multiline)
                    return Global.Context.getString(R.string.accountUpdateFailed) +  ": " + a.Caption + " " + a.mErrorMessage +
                            String.format("(%d %s)\n", a.UpdateStatus, a.mErrorMessage);
                else
                    return  Global.Context.getString(R.string.accountUpdateFailed) +  ": " + a.Caption + " " + a.mErrorMessage;
            final String Sep = Info_2.GetSep(multiline);
            String s = GetTemperatureText(Info_2.Temperature) +
                    ((BalanceBYWeather.Info) Info_2).GetCaption(withDate, multiline);
            s += Sep + City.Location;
            if (multiline) {
                s = Global.Context.getString(R.string.weatherCurrent) + " " + s;
            }
            // String.replace runs one pass, so two separators in a row become one but a run of
            // three becomes two.
            s = s.replace(Sep + Sep, Sep);
            return s;
        }

        /**
         * A city that is not OK is always visible, so its failure caption reaches the widget.
         */
        @Override
        public boolean IsVisibleInWidget() {
            if ( !City.IsStatusOK() )
                return true;
            else
                return super.IsVisibleInWidget();
        }

        @Override
        public void SetRemoteViewText(String ACaption, RemoteViews ARemoteViews, int ATextID, float ATextSize, boolean SetBackground) {
            super.SetRemoteViewText(ACaption, ARemoteViews, ATextID, Global.GetSmallFontSize(null), SetBackground);
        }

        /**
         * Only web-load accounts can be late. With a three-hour update interval, a reading taken
         * four hours ago is late.
         */
        boolean IsLate() {
            AbsBalanceList.BaseAccount a = City.getAccount();
            return (a instanceof WebLoadAccountList.WebLoadAccount) &&
                    ( DateTime.SavedNowLong - EventDate > ((WebLoadAccountList.WebLoadAccount)a).getTimeIntervalInMSecs() );
        }

        @Override
        public String GetDebug() {
            // Appends the outer object's ErrorText and the city's OK state to the base debug text.
            super.GetDebug();
            String ErrorTextInfo = "ErrorText="+BalanceBYWeather.this.ErrorText;
            return super.GetDebug() + ErrorTextInfo + ", City.StatusOK="+City.IsStatusOK();
        }
        @Override
        public void AddViewToContextMenu(LinearLayout Layout, final ContextMenu menu) {
            AddSmallText(Layout, null, Gravity.CENTER, null, City.Url + "\n" );
        }
    }

    /**
     * Adds pressure, cloud, POP and UVI fields and a link to the owning city. A pressure of 0
     * means no value, and formatting then yields empty text.
     */
    public class Info extends Weather.Info {
        protected int mPressure = 0;
        protected int mClouds = 0;

        protected double mPOP = 0;
        protected double mUVI = 0;

        public City City;

        Info(City AParentCity) {
            super();
            City = AParentCity;
        }
        /**
         * The update-age part is left out when ANoData is set, or on a single line for a day that
         * is not today. The parts after it are joined by Sep, and empty parts leave double
         * separators, which the final replace collapses.
         */
        String GetCaption(boolean ANoData, boolean multiline) {
            final String Sep = GetSep(multiline);
            String Result = ( ANoData || ( !multiline && !DateTime.IsTodayDate(Begins) )) ?
                    "" :  Sep + DateTime.IntervalFromNowToString(City.getAccount().UpdateOKTime, !multiline, false) + Sep;
            Result += GetPressureString(multiline) + Sep +
                      GetWindString(multiline, false) + Sep +
                      GetComfortString(multiline) + Sep +
                      GetHumidityString(multiline) + Sep +
                      GetGeoMagneticString(multiline) +
                     Sep + Description;

            return Result.replace(Sep + Sep, Sep);
        }

        /**
         * Any exception raised while formatting gives an empty string instead of a broken caption;
         * the getters below follow the same pattern.
         */
        String GetHumidityString(boolean AIsFull) {
            try {
                return AIsFull ? String.format("Влажность: %d%%", Humidity) :
                           String.format("Вл:%d%%", Humidity);
            } catch (Exception e) {
                return "";
            }

        }
        public String getCloudsString(boolean isFull) {
            return isFull ? String.format("%s: %d", Global.String(R.string.WeatherClouds), mClouds) :
                    String.format("О:%d", mClouds);
        }
        /**
         * A missing value returns an empty string, so GetCaption drops the part.
         */
        String GetGeoMagneticString(boolean AIsFull) {
            try {
                if (GeoMagnetic != null)
                    return AIsFull ? String.format("Геомагнитное поле: %d баллов", GeoMagnetic) :
                                      String.format("%d б", GeoMagnetic);
                else
                    return "";
            } catch (Exception e) {
                return "";
            }

        }
        String GetComfortString(boolean AIsFull) {
            try {
                if (ComfortTemperature != null)
                    return AIsFull ? String.format("Температура комфорта: %+d°", ComfortTemperature) :
                           String.format("%+d°к", ComfortTemperature);
                else
                    return "";
            } catch (Exception e) {
                return "";
            }

        }
        /**
         * The two forms use different gust thresholds. Short form adds a range when the gust is
         * over wind+2, so wind 5 with gust 8 and the short unit gives "5..8м" plus the direction.
         * The full form appends the gust clause when the gust is over wind+1, so a gust of 6.5
         * shows in full but not in short. On an exception it returns whatever text was built so
         * far.
         */
        String GetWindString(boolean isFull, boolean isShortForm) {
            String Result = "";
            try {
                final String Unit = isShortForm ? "м" : "м/с";
                Result = isFull ?
                        String.format("Ветер: %.0f %s, %s", Wind, Unit, WindDirection) :
                        String.format("%.0f%s%s %s", Wind, mWindGust > Wind + 2 ? String.format("..%.0f", mWindGust) : ""  , Unit, WindDirection);
                if (isFull && ( mWindGust > Wind+ 1) )
                    Result += String.format(", с порывами до: %.0f %s", mWindGust, Unit);
                return Result;
            } catch (Exception e) {
                return Result;
            }

        }
        /**
         * A pressure of 744 gives "Давление: 744 мм.рт.ст." in full and "744 мм" in short; 0 gives
         * "".
         */
        public String GetPressureString(boolean isFull) {
            try {
                return (mPressure == 0) ? "" : isFull ?
                        String.format("Давление: %d мм.рт.ст.", mPressure) :
                        String.format("%d мм", mPressure);
            } catch (Exception e) {
                return "";
            }

        }

    }

    /**
     * Keeps the Info under this class's type, so day cells reach pressure and the formatting
     * methods without a cast.
     */
    public abstract class DayEvent extends Weather.DayEvent {
        Info Info_3;

        public DayEvent(Info AInfo) {
            super(AInfo);
            Info_3 = AInfo;
        }
    }


    /**
     * A sunrise or sunset marker. The qualified super call binds the base event to the stored
     * WSBalanceBYWeather instance, with the hourly color pair and a sort order of 50 plus that
     * instance's offset.
     */
    public class SunEvent extends Weather.BaseEvent {

        public SunEvent(Info AInfo, String ATimeString, String ATitle) {
            Global.Store.WSBalanceBYWeather.super(AInfo, new ColorTB("weatherGenieWidgetHourlyColor", R.string.constWeatherGenieWidgetHourlyColor, R.string.constWeatherGenieWidgetHourlyColorBackground),
                    "SunrizeEvent", false, 50L + Global.Store.WSBalanceBYWeather.GetOffsetSortOrder() , 10);
            Info = AInfo;
            Title = ATitle;
            TimeString = ATimeString;
            SmallImageID = R.drawable.pref_sun;
        }

        @Override
        public void SetVisibleEndDate() {
            VisibleEndDate = EventDate + DateTime.MillsInMinute * Global.GetPrefStringAsInt("sunEventWidgetVisibleIntervalAfter", 30);
        }

        @Override
        public void SetVisibleStartDate() {
            VisibleStartDate = EventDate - DateTime.MillsInMinute * Global.GetPrefStringAsInt("sunEventWidgetVisibleInterval", 30);
        }

        /**
         * Reads "H:MM" after stripping '<' and '>', so ">08:05" becomes 8 hours 5 minutes. These
         * are added to DateTime.GetDate of the account's last successful update time. A string
         * with no colon or with non-digits throws.
         */
        private long GetDateTime( String ATime ) {
            final String[]s = TextUtils.split(ATime, ":");
            final int h = Integer.parseInt(s[0].replace(">","").replace("<",""));
            final int m = Integer.parseInt(s[1].replace(">","").replace("<",""));
            return DateTime.GetDate(Info.City.getAccount().UpdateOKTime) + h * DateTime.MillsInHour + m * DateTime.MillsInMinute;
        }

        @Override
        public void SetEventDate() {
            try {
                EventDate= GetDateTime(TimeString);
            } catch ( Exception ex ) {
                DebugApp.AddErrorToLog(null, ex );
            }
        }

        private String Title;
        private String TimeString;

        Info Info;

        @Override
        protected  String GetEventCaptionVirtual(boolean AWithDate, boolean AMultiline, boolean AWithDetailedDebugInfo) {
            String Result = DateTime.TimeToStringMin(EventDate) + " " + Title;
            Result = "(" + (EventDate < DateTime.SavedNowLong ? "- " : "") + DateTime.IntervalFromNowToString(EventDate, true, false) + ") " + Result;
            if (AMultiline)
                Result += "\n" + Info.City.Location;
            return Result;
        }

        @Override
        protected  void AddImageViewToListView( LinearLayout AParent, Activity APref ) {
            AddSmallImage(AParent, APref, SmallImageID , 20);
        }

        @Override
        public int GetDaysBefore() {
            return 0;
        }
    }

}
