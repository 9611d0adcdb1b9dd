/*
 * Builds the rows of the scrolling event-list home widget as RemoteViews and hands them to the
 * launcher through RemoteViewsService.RemoteViewsFactory. Two instances held in Global are driven
 * together by the static Update, SetNeedsUpdate and NotifyDatasetChanged. SetupListView first
 * attaches the list adapter and the click template to the placed widgets. A rebuild in
 * CreateAdapterList fills mList with status, message, balance, shopper and warning rows, then day
 * headers and event rows from the shared event-list adapter, and getCount, getViewAt and getItemId
 * read that list back under its lock. Day header views are cached per date in mDayCache, which
 * NotifyDataChanged empties before asking the launcher to reload, and mNextUpdateDate forces a
 * rebuild once today's next visibility change is reached.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import ru.priralor.android.handyclockwidget.free.webload.WebLoadAccountList;

class ScrollRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Each factory instance builds into and reads from its own list. A rebuild clears it and
     * refills it from scratch.
     */
    final ArrayList<ScrollItem> mList = new ArrayList<>();
    static final Object mSync = new Object();
    private static Intent mResetBalanceFillInIntent = null;
    /**
     * Shared by every instance, because it is static. The first ScrollItem ever constructed
     * creates it, and NearestEventScrollItem returns it when there is no nearest event.
     */
    private static RemoteViews mEmptyRemoteViews = null;
    /**
     * Built lazily by GetSetByDefaultIntent, then reused by every filter-notice row of both
     * factories.
     */
    private static Intent mSelectedEventListFilterFillInIntent = null;
    /**
     * Decides which widget provider's ids this factory serves (WidgetTimeEventListScroll or
     * WidgetEventListScroll) and whether the clock row is added at the top of the list.
     */
    private final boolean mWithTime;
    /**
     * Starts true, so the first CreateListUpdateWidget always builds the list. SetNeedsUpdate sets
     * it again, and the end of CreateAdapterList clears it.
     */
    private boolean NeedsUpdate = true;
    /**
     * Zero means no timed rebuild is pending. Otherwise it holds the earliest visible start or end
     * time that is later than now and still today, as picked by TryDateForNextUpdate, and reaching
     * it makes CreateListUpdateWidget rebuild.
     */
    private long mNextUpdateDate = 0;
    /**
     * The last event row dated today that was added while the today-border preference was on.
     * After a build it gets a bottom border, which closes off today's block.
     */
    private BorderedScrollItem mLastTodayEventItem = null;
    /**
     * Set by the DayScrollItem constructor whenever a header for today is created. AddDay returns
     * it instead of making a second today header.
     */
    private DayScrollItem mTodayItem = null;
    /**
     * Lets the same rows be drawn as one stacked view when the list view is not used.
     */
    WidgetSource mViewListFromScroll = new ViewListFromScroll();

    public ScrollRemoteViewsFactory(boolean withTime) {
        mWithTime = withTime;
    }

    /**
     * Sets up every placed widget of this factory's type in one call. It builds the widget frame,
     * swaps its content for the list layout, points the list at WidgetScrollService, sets the tap
     * template and pushes the result. It then runs a Normal update on both factories. With no
     * placed widgets it does nothing.
     */
    void SetupListView(final Context context) {

        // Must run before anything below reads Global.Context.
        Global.Init(context);

        MainService.CheckStarted();
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(Global.Context);

        MainService.CheckStarted();
        int[] widgetIDs = GetScrollWidgetIDList(widgetManager);

        if (widgetIDs.length > 0) {
            EventLog.Write("WidgetScroll.SetupListView()");
            // Configured as an event list with a bottom bar for the home widget type, with the
            // time flag taken from this factory.
            Widget widget = new Widget(4, 4, null);
            widget.IsEventList = true;
            widget.IsTime = mWithTime;
            widget.mWidgetType = WidgetSource.WidgetType.Home;
            widget.ShowBottomBar = true;

            RemoteViews remoteViews = widget.CreateBackGround();
            remoteViews.removeAllViews(R.id.layoutWidgetContent);
            remoteViews.addView(R.id.layoutWidgetContent, Widget.RemoteViews(R.layout.widget_scroll_eventlist, R.layout.widget_scroll_eventlist_nosh));

            Intent adapter = new Intent(Global.Context, WidgetScrollService.class);
            adapter.putExtra(WidgetScrollService.EXTRA_WITH_TIME, mWithTime);
            // Intent.filterEquals ignores extras. Making the data URI the intent's own URI form
            // lets the with-time and without-time adapter intents compare as different, so the
            // system binds a separate factory for each rather than reusing one.
            adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));

            remoteViews.setRemoteAdapter(R.id.widgetListView, adapter);
            // The reset-filter button is hidden here; the filter notice row in the list plays that
            // role instead.
            remoteViews.setViewVisibility(R.id.widgetBottomButtonResetFilter, View.GONE);

            // Rows carry only fill-in intents. On a tap, this broadcast template is merged with
            // the tapped row's fill-in intent and sent to WidgetActionReciever.
            final Intent templateIntent = new Intent(WidgetActionReciever.Action);
            final PendingIntent pendingIntent = PendingIntent.getBroadcast
                    (Global.Context, ContextMenu.GetPendingIntentRequestCode(),
                            templateIntent, Widget.GetActionPIFlags());
            remoteViews.setPendingIntentTemplate(R.id.widgetListView, pendingIntent);
            // updateAppWidget replaces the whole layout of every id in the array at once.
            widgetManager.updateAppWidget(widgetIDs, remoteViews);

            // A static call, so the other factory is refreshed as well as this one.
            Update(ScrollUpdateType.Normal);
        }
    }

    private WidgetSource.WidgetType GetWidgetType() {
        return WidgetSource.WidgetType.Home;
    }

    /**
     * Returns the ids of every placed widget of the provider chosen by mWithTime. The array is
     * empty when none are placed, and the callers treat that as "skip all work".
     */
    private int[] GetScrollWidgetIDList(final AppWidgetManager widgetManager) {
        return mWithTime ? widgetManager.getAppWidgetIds(new ComponentName(Global.Context, WidgetTimeEventListScroll.class)) :
                widgetManager.getAppWidgetIds(new ComponentName(Global.Context, WidgetEventListScroll.class));
    }

    /**
     * Only flags both instances. The list is rebuilt on the next Update, not here.
     */
    static void SetNeedsUpdate() {
        Global.ScrollRemoteViewsFactoryWithTime.NeedsUpdate = true;
        Global.ScrollRemoteViewsFactory_2.NeedsUpdate = true;
    }

    /**
     * ClearScreen only makes the launcher reload the rows already in each list, after the day
     * cache is dropped. Any other type lets each factory rebuild when needed and then reload.
     */
    static void Update(ScrollUpdateType updateType) {
        if ( updateType == ScrollUpdateType.ClearScreen )
            NotifyDatasetChanged();
        else {
            Global.ScrollRemoteViewsFactoryWithTime.CreateListUpdateWidget();
            Global.ScrollRemoteViewsFactory_2.CreateListUpdateWidget();
        }
    }

    static void NotifyDatasetChanged() {
        Global.ScrollRemoteViewsFactoryWithTime.NotifyDataChanged();
        Global.ScrollRemoteViewsFactory_2.NotifyDataChanged();
    }

    /**
     * Rebuilds when flagged or when the scheduled time is reached. For example, with
     * mNextUpdateDate at 15:00 and SavedNowLong at 15:01, the list is rebuilt and the schedule is
     * reset to 0 so that AddEvent can pick the next one. The launcher is notified whenever widgets
     * exist, even if nothing was rebuilt.
     */
    private void CreateListUpdateWidget() {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(Global.Context);
        if ( GetScrollWidgetIDList(widgetManager).length == 0 )
            return;
        if ( GetScrollWidgetIDList(widgetManager).length > 0 ) {
            // Since && binds tighter than ||, this reads as: flagged, or (a time is scheduled and
            // now has reached it).
            if ( NeedsUpdate || mNextUpdateDate != 0 && DateTime.SavedNowLong >= mNextUpdateDate ) {
                mNextUpdateDate = 0;
                // Holding mList's lock keeps getCount and getViewAt from seeing a half-built list
                // while it is refilled.
                synchronized (mList) {
                    CreateAdapterList();
                }
            }
            NotifyDataChanged();
        }
    }

    /**
     * Rows come out in this order: the non-event rows, then day headers with their events up to
     * the stop date, then undated events, then, if that preference is set, balances at the bottom.
     * The adapter and preference state are read as they are at call time.
     */
    private void CreateAdapterList() {
        EventLog.StartTimer();
        AllEventListAdapter adapter = Global.EventList().AllEventListAdapterObj;

        // The loop breaks at the first day later than this date, so every entry after it in
        // DayList is skipped, dated or not.
        long StopDate = Global.EventListView.GetStopDate(WidgetSource.WidgetType.Home);
        synchronized ( this ) {
            mList.clear();
        }
        // Restarts the id counter so the rows of this build get ids 0, 1, 2, and so on, in the
        // order they are created.
        ScrollItemMaxID = -1;

        AddNonEventItems();
        // Cleared after AddNonEventItems and before the day loop, so AddDay cannot hand back a
        // today header left over from the previous build.
        mTodayItem = null;
        synchronized ( Global.EventList().AllEventListAdapterObj ) {
            // Used only in compact view. It is created directly rather than through AddDay, so it
            // gathers undated event captions without being placed in mList.
            DayScrollItem withoutDateDay = null;
            DayScrollItem curItem = null;
            for (int group = 0; group < adapter.DayList.size(); group++ ) {
                AllEventListAdapter.EventListItem e = adapter.DayList.get(group);

                if (e instanceof AllEventListAdapter.Day) {
                    AllEventListAdapter.Day day = ((AllEventListAdapter.Day) e);
                    if (day.Date > StopDate)
                        break;

                    DayScrollItem dayItem = null;
                    // With the today-event preference on, today gets a bordered header even when
                    // it has no widget events, so it always shows up.
                    if ( mTodayItem == null && Prefs.mTodayEvent && DateTime.IsTodayDate(day.Date)) {
                        dayItem = AddDay(DateTime.SavedTodayLong);
                        dayItem.mBottomBorderVisible = true;
                    }

                    for (Event event : day.List) {
                        if ( EventListView.IsForWidget(event) ) {
                            // The first widget event of a day at or after today creates that day's
                            // header. In compact view a weather day event leaves curItem and
                            // dayItem null, and a later event of the same day creates the header.
                            // In full view the gap days and month captions are inserted before the
                            // new header.
                            if ( dayItem == null && day.Date >= DateTime.SavedTodayLong ) {
                                if ( Prefs.mEventListCompactView ) {
                                    if ( !(event instanceof Weather.DayEvent) )
                                        curItem = AddDay(day.Date);
                                    else
                                        curItem = dayItem;
                                }
                                else {
                                    AddEmptyDays(curItem, day.Date);
                                    curItem = AddDay(day.Date);
                                }
                                dayItem = curItem;
                            }
                            // Weather is attached only to a header that already exists. A weather
                            // day event that comes before any header of its day is therefore not
                            // shown as header weather.
                            if (dayItem != null &&
                                    event instanceof BalanceBYWeather.DayEvent )
                                if ( Global.GetPref("weatherWidgetInEventList", true) )
                                    dayItem.SetWeather((BalanceBYWeather.DayEvent) event);
                            // Today and alarm events never get rows of their own. Weather day
                            // events get one only when their description is visible in the widget.
                            if (!(event instanceof EventList.TodayEvent) &&
                                    !(event instanceof AlarmEvent))
                                if ((!(event instanceof Weather.DayEvent)) ||
                                    ((Weather.DayEvent)event).IsDescriptionVisibleInWidget() )
                                    AddEvent(event, false, dayItem);
                        }
                    }
                    // A header keeps its bottom border only when no event rows follow it. In
                    // compact view AddEvent never fills mEventList, so compact headers always keep
                    // the border.
                    if ( dayItem != null )
                        dayItem.mBottomBorderVisible = dayItem.mEventList.isEmpty();
                } else if (e instanceof AllEventListAdapter.WithoutDate) {
                    // Undated events have no header in full view (dayItem stays null), so each
                    // becomes a plain row.
                    if ( withoutDateDay == null && Prefs.mEventListCompactView )
                        withoutDateDay = new DayScrollItem(0);
                    for (Event event : ((AllEventListAdapter.WithoutDate) e).List)
                        AddEvent(event, true, withoutDateDay);
                }
            }
        }
        // When both mHideWithoutChanges and mBalanceAtBottom are set, balances are added twice:
        // once at the top by AddNonEventItems and once here.
        if ( Prefs.mBalanceAtBottom )
            AddBalance(true);

        NeedsUpdate = false;

        EventLog.Finish("=> Scroll.Update(), withTime="+mWithTime+", NextUpdate in " + DateTime.ToString(mNextUpdateDate));

        // Gives the last row of today's events the border that the today header gave up in
        // AddEvent.
        if ( mLastTodayEventItem != null )
            mLastTodayEventItem.mBottomBorderVisible = true;
    }

    /**
     * Keeps today down to one header per build by returning mTodayItem for today's date. Any other
     * date gets a new header appended to mList; a today header created here registers itself as
     * mTodayItem through the constructor.
     */
    DayScrollItem AddDay(final long date) {
        if ( mTodayItem != null && DateTime.IsTodayDate(date) )
            return mTodayItem;
        final DayScrollItem item = new DayScrollItem(date);
        mList.add(item);
        return item;
    }

    /**
     * Appends the rows that sit above the dated events, in this fixed order: missed call, clock
     * (with-time factory only), last call, SMS, mail, weather cities, top balances, the two
     * shoppers, the filter notice, content-provider errors, permission errors and status. The
     * filter notice and status rows are always added and hide their own content when there is
     * nothing to say.
     */
    private void AddNonEventItems() {
        if ( MissedCall.ShowEventType() && Global.WSMissedCall.IsExists )
            mList.add(new MissedCallScrollItem());
        if ( mWithTime )
            mList.add(new TimeScrollItem());
        if ( Global.WSLastCall.IsActive() )
            mList.add(new LastCallScrollItem());
        if ( SMSList.ShowEventType() ) {
            synchronized ( Global.WSSMSList.List ) {
                SMSList.SMSPriceItem priceItem = null;
                long prevDate = 0;
                for (SMSList.SMSItem item : Global.WSSMSList.List) {
                    // priceItem is the latest price message seen so far. The skip below applies
                    // only to priced messages that come after it in the list.
                    if ( item instanceof SMSList.SMSPriceItem )
                        priceItem = (SMSList.SMSPriceItem) item;
                    // a collapsed price message hides the priced messages of its day
                    if ( priceItem != null && item.mPrice > 0 &&
                            DateTime.GetDate(item.Date) == DateTime.GetDate(priceItem.Date) &&
                            priceItem.mIsCollapsed )
                        continue;
                    // Spacing goes before the first message of each new day. prevDate starts at 0,
                    // so the first message gets spacing. For messages dated A, A, B the flags are
                    // true, false, true.
                    final boolean isSpacingBefore = prevDate != DateTime.GetDate(item.Date);
                    mList.add(new SMSScrollItem(item, isSpacingBefore));
                    prevDate = DateTime.GetDate(item.Date);
                }
            }
        }
        if ( AquaMail.ShowEventType() ) {
            for (AquaMail.MailItem item : Global.WSAquaMail.List)
                mList.add(new MailScrollItem(item));
        }
        if ( BalanceBYWeather.ShowEventType() && Global.GetPref("weatherWidgetPanel", true) ) {
            for (BalanceBYWeather.City city : Global.Store.WSBalanceBYWeather.CityList.values())
                if ( city.Filter.IsShown )
                    mList.add(new WeatherCityScrollItem(city));
        }
        // Top balances are added unless they belong at the bottom. The hide-without-changes
        // preference forces a top pass as well.
        if ( Prefs.mHideWithoutChanges || !Prefs.mBalanceAtBottom )
            AddBalance(false);
        AddShopper(Shopper.GetLazyShopper());
        AddShopper(Shopper.GetDrShopper());
        mList.add(new SelectedEventListFilter());
        // Provider errors are skipped while the event list is still updating.
        if ( !Global.EventList().IsUpdating ) {
            for (ContentProviderCheck check : ContentProviderCheck.GetList())
                if ( check.IsError() )
                    mList.add(new ContentProviderCheckScrollItem(check));
        }
        for (PermissionCheck check : PermissionCheck.mPermissionCheckList)
            if ( !check.CheckPermition() )
                mList.add(new PermissionErrorMessageScrollItem(check));
        mList.add(new StatusScrollItem());
    }

    /**
     * Goes through three balance sources in a fixed order. The first two get an account-status row
     * before their balances; the third gets only its balances.
     */
    private void AddBalance(boolean atBottom) {
        if ( Global.GetWebLoadAccountList().ShowEventType() ) {
            mList.add(new AccountStatusScrollItem(Global.GetWebLoadAccountList()));
            AddBalanceToList(Global.GetWebLoadAccountList(), atBottom);
        }
        if ( Global.Store.WSBalanceByList.ShowEventType() ) {
            mList.add(new AccountStatusScrollItem(Global.Store.WSBalanceByList));
            AddBalanceToList(Global.Store.WSBalanceByList, atBottom);
        }
        if ( Global.Store.WSAnyBalanceList.ShowEventType() )
            AddBalanceToList(Global.Store.WSAnyBalanceList, atBottom);
    }

    /**
     * Adds up to two list rows for one shopper, told apart by the suffix "1" or "2". Nothing is
     * added when the shopper is hidden.
     */
    private void AddShopper(Shopper.Base shopper) {
        if ( !shopper.IsShow() )
            return;
        synchronized (this) {
            if ( shopper.IsShowList1() )
                mList.add(new ShopperListScrollItem(shopper, "1"));
            if ( shopper.IsShowList2() )
                mList.add(new ShopperListScrollItem(shopper, "2"));
        }
    }

    /**
     * Dated events arrive here already filtered by the caller; undated ones are checked against
     * IsForWidget here. In compact view no row is made: only the caption is added to the day
     * header's list, and weather events are left out. In full view the row class is chosen by the
     * event type and the row is appended at once.
     */
    private void AddEvent(Event event, boolean withoutDate, DayScrollItem dayItem) {
        if (withoutDate && !EventListView.IsForWidget(event))
            return;
        if ( Prefs.mEventListCompactView ) {
            if ( dayItem != null &&
                    !(event instanceof Weather.BaseEvent) )
                dayItem.mCompactEventNameList.add(event.GetEventCaption(true, false, false));
        }
        else {
            synchronized (this) {
                final BorderedScrollItem item;
                // The type tests run in this order: TV, diary, hourly weather, then the generic
                // event row.
                if (event instanceof BalanceByTV.Shedule.TVEvent)
                    item = new TVEventScrollItem((BalanceByTV.Shedule.TVEvent) event);
                else if (event instanceof BalanceByDiary.Diary.DiaryEvent)
                    item = new DiaryEventScrollItem(event);
                else
                    if (event instanceof Weather.HourWeatherEvent)
                        item = new HourWeatherEventScrollItem((Weather.HourWeatherEvent) event);
                    else
                        item = new EventScrollItem(event);
                mList.add(item);

                // Each of today's events overwrites this, so the last one added wins.
                if (Prefs.mShowTodayBorder)
                    if (DateTime.IsTodayDate(event.EventDate))
                        mLastTodayEventItem = item;
                // The header records its events. That list decides its bottom border and whether
                // IsEmptyCaption applies.
                if ( dayItem != null )
                    dayItem.mEventList.add(event);
                // Both the visible start and the visible end of an event can become the next
                // rebuild time.
                TryDateForNextUpdate(event.VisibleStartDate);
                TryDateForNextUpdate(event.VisibleEndDate);

                // Today's header loses its bottom border as soon as an event row follows it.
                if ( dayItem != null && dayItem == mTodayItem )
                    dayItem.mBottomBorderVisible = false;
            }
        }
    }

    /**
     * Keeps the earliest date that is later than now and falls on today. For example, at 10:00
     * with events starting at 12:00 and ending at 11:00, it keeps 11:00; a time tomorrow at 09:00
     * is ignored, since the daily refresh covers it.
     */
    private void TryDateForNextUpdate(final long date) {
        if ( (mNextUpdateDate == 0 || date < mNextUpdateDate) && date > DateTime.SavedNowLong )
            if (DateTime.IsTodayDate(date))
                mNextUpdateDate = date;
    }

    @Override
    public void onCreate() {
    }

    /**
     * Left empty: a reload request from the launcher does not rebuild anything. Rows come from
     * whatever the last CreateAdapterList left in mList.
     */
    @Override
    public void onDataSetChanged() {
    }

    /**
     * Empties the day cache first so headers are drawn again, then asks the launcher to reload the
     * list. When the widget is set to show the list without scrolling, no list reload is
     * requested.
     */
    void NotifyDataChanged() {
        InvalidateCache();
        EventLog.Write("->ScrollWidget.NotifyDataChanged()");
        if ( Prefs.mEventListViewWithoutScroll )
            return;

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(Global.Context);
        widgetManager.notifyAppWidgetViewDataChanged(GetScrollWidgetIDList(widgetManager), R.id.widgetListView);
    }

    /**
     * Fills the gap between the previous header's day and the given date, with both ends left out.
     * With the previous header on Monday and the date on Thursday, the days checked are Tuesday
     * and Wednesday. With no previous header it starts from yesterday, so today is the first day
     * checked.
     */
    private void AddEmptyDays(final DayScrollItem curItem, final long date) {
        if ( Prefs.mEventListCompactView )
            return;
        final boolean addEmptyDays = Prefs.EmptyDaysInWidget() ;
        long prevDate;
        if ( curItem == null )
            prevDate = DateTime.YesterdayLong();
        else
            prevDate = DateTime.GetDate(curItem.mDate);
        int prevMonth = DateTime.ToCalendar(prevDate).get(Calendar.MONTH);

        final long stopDate = DateTime.GetDate(date);
        for (long startDate = prevDate + DateTime.MillsInDay; startDate < stopDate; startDate += DateTime.MillsInDay) {
            // Today (with the today-event preference) and the alarm day get a bordered header, but
            // only while no today header exists yet. Other gap days get empty-day rows only when
            // that preference is on.
            if ( Prefs.mTodayEvent && startDate == DateTime.SavedTodayLong || IsAlarmDate(startDate) ) {
                if ( mTodayItem == null )
                    AddDay(startDate).mBottomBorderVisible = true;
            } else if ( addEmptyDays ) {
                int newMonth = DateTime.ToCalendar(startDate).get(Calendar.MONTH);
                // A month caption is placed before the first gap day of a new month. The prevDate
                // != 0 test keeps a zero start date from producing a caption.
                if ( prevDate != 0 && newMonth != prevMonth )
                    mList.add( new MonthCaptionScrollItem(newMonth) );
                prevMonth = newMonth;
                mList.add( new EmptyDayScrollItem(startDate) );
            }
        }
        // After the gap, the new day's own month is compared with the last one seen. That puts a
        // caption before its header when the month changes exactly at that day.
        int newMonth = DateTime.ToCalendar(date).get(Calendar.MONTH);
        if ( prevDate != 0 && newMonth != prevMonth )
            mList.add( new MonthCaptionScrollItem(newMonth) );
    }

    /**
     * Compares against the day start of the alarm's date, so callers must pass a date already cut
     * to its day start.
     */
    private boolean IsAlarmDate(long date) {
        return Global.EventList().Alarm != null && date == DateTime.GetDate(Global.EventList().Alarm.EventDate);
    }


    @Override
    public void onDestroy() {
    }

    private void InvalidateCache() {
        synchronized (mList) {
            mDayCache.clear();
        }
    }

    @Override
    public int getCount() {
        synchronized (mList) {
            return mList.size();
        }
    }

    /**
     * Indexes that are out of range, and rows that return null, get the unknown-item layout. The
     * launcher can ask for a position after the list has shrunk.
     */
    @Override
    public RemoteViews getViewAt(int i) {
        synchronized (mList) {
            if ( i < mList.size() && i >= 0 ) {
                ScrollItem item = mList.get(i);
                RemoteViews remoteViews = null;
                if (item != null)
                    remoteViews = item.CreateRemoteViews(true);

                if (remoteViews == null)
                    remoteViews = new RemoteViews(Global.Context.getPackageName(), R.layout.scroll_item_unknown);
                return remoteViews;
            }
            else
                return new RemoteViews(Global.Context.getPackageName(), R.layout.scroll_item_unknown);
        }
    }

    @Override
    public RemoteViews getLoadingView() {
        return new RemoteViews(Global.Context.getPackageName(), R.layout.scroll_item_loading);
    }

    /**
     * Counts the member classes declared in this class (the row classes, the enum and
     * ViewListFromScroll) and adds one.
     */
    @Override
    public int getViewTypeCount() {
        synchronized (this) {
            return this.getClass().getDeclaredClasses().length+1;
        }
    }

    /**
     * Ids follow creation order within a build, because the ScrollItem constructor takes them from
     * the per-factory counter.
     */
    @Override
    public long getItemId(int i) {
        synchronized (mList) {
            if (i < mList.size())
                return mList.get(i).ID;
            else
                return 0;
        }
    }

    /**
     * Ids restart at 0 on every rebuild, so the same id can name different rows in two builds.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Builds the context-menu intent for a whole list, an account or one balance (null arguments
     * mean the wider level) and attaches it to the given view through Widget.SetOnClick. Whether a
     * fill-in or an own pending intent is used depends on scrollItem.
     */
    private void SetBalanceItemPIntent(final AbsBalanceList balanceList,
                                       final AbsBalanceList.BaseAccount account,
                                       final AbsBalanceList.BaseBalance balance,
                                       final RemoteViews layoutBalance,
                                       final int viewID,
                                       ScrollItem scrollItem,
                                       boolean atBottom) {
        Intent action = AbsBalanceList.GetBalanceContextMenu(balanceList, account, balance);
        Widget.SetOnClick(layoutBalance, viewID, action, scrollItem);
    }

    /**
     * The intent is cached on the balance list. AddBalanceToList clears that cache at the start of
     * each build, so it is made again from current state.
     */
    public static Intent GetBalanceTapActionFillInIntent(final AbsBalanceList balanceList) {
        if ( balanceList.mTapActionBalanceFillInIntent == null )
            balanceList.mTapActionBalanceFillInIntent = AbsBalanceList.GetTapActionIntent(balanceList);
        return balanceList.mTapActionBalanceFillInIntent;
    }

    /**
     * Lays out one balance as a horizontal run of text pieces in balanceValueRoot: an optional
     * caption, then either the text value, or the value with units followed by the per-day minus,
     * per-day plus and last-change pieces. The update time can be added at the end.
     */
    private static RemoteViews CreateBalanceHorRemoteViews(final AbsBalanceList.BaseBalance balance,
                                                           final boolean isFirst,
                                                           final boolean isShowTime,
                                                           final boolean isShowCaption,
                                                           final boolean isSingleLine,
                                                           final float fontSize,
                                                           final ScrollItem scrollItem) {
        RemoteViews widgetBalanceRemoteViews = new RemoteViews(Global.Context.getPackageName(), R.layout.widget_balance_value_root_scroll_hor );

        widgetBalanceRemoteViews.removeAllViews(R.id.balanceValueRoot);

        if ( isShowCaption )
            AddRemoteViewsText(widgetBalanceRemoteViews, R.id.balanceValueRoot, balance.GetCaptionForWidget(isFirst) + " ", AbsBalanceList.GetAccountColor(), fontSize, true, AbsBalanceList.Padding.NoPadding, scrollItem);

        if (balance.TextValue.length() > 0)
            AddRemoteViewsText(widgetBalanceRemoteViews, R.id.balanceValueRoot, balance.TextValue, balance.GetColor(), fontSize, isSingleLine, AbsBalanceList.Padding.DoPadding, scrollItem);
        else {
            // With show-only-changes set, the value itself is left out and only the change pieces
            // are shown.
            if ( !balance.mIsShowOnlyChanges )
                AddRemoteViewsText(widgetBalanceRemoteViews, R.id.balanceValueRoot, balance.GetValueWithUnitsText(true), balance.GetColor(), fontSize, true, balance.GetValuePadding(), scrollItem);
            AddRemoteViewsText(widgetBalanceRemoteViews, R.id.balanceValueRoot, balance.GetPerDayMinusText(true), balance.GetPerDayMinusColor(), fontSize, true, AbsBalanceList.Padding.NoPadding, scrollItem);
            AddRemoteViewsText(widgetBalanceRemoteViews, R.id.balanceValueRoot, balance.GetPerDayPlusText(true), balance.GetPerDayPlusColor(), fontSize, true, AbsBalanceList.Padding.NoPadding, scrollItem);
            AddRemoteViewsText(widgetBalanceRemoteViews, R.id.balanceValueRoot, balance.GetLastChangeText(true), balance.GetLastChangeColor(), fontSize, true, AbsBalanceList.Padding.NoPadding, scrollItem);
        }
        if (isShowTime)
            AddUpdateTimeRemoteViews(balance.Account, scrollItem, widgetBalanceRemoteViews, fontSize);

        return widgetBalanceRemoteViews;
    }

    private static void AddUpdateTimeRemoteViews(final AbsBalanceList.BaseAccount account, final ScrollItem scrollItem, final RemoteViews widgetBalanceRemoteViews, final float fontSize) {
        AddRemoteViewsText(widgetBalanceRemoteViews, R.id.balanceValueRoot, " " + account.GetUpdateTimeText(true), AbsBalanceList.GetAccountColor(), fontSize, true, AbsBalanceList.Padding.DoPadding, scrollItem);
    }

    /**
     * Stacks the caption above the value. The value uses the main font size when the balance has
     * no text value, and the small size otherwise.
     */
    private static RemoteViews CreateLongTextBalanceRemoteViews(final AbsBalanceList.BaseBalance balance, ScrollItem item) {
        RemoteViews verticalRemoteViews = Widget.RemoteViews(R.layout.layout_vertical, R.layout.layout_vertical);
        verticalRemoteViews.removeAllViews(R.id.layoutVerticalRoot);
        final float captionFontSize = Global.GetSmallFontSize("");
        AddRemoteViewsText(verticalRemoteViews, R.id.layoutVerticalRoot, balance.Caption, AbsBalanceList.GetAccountColor(), captionFontSize, false, AbsBalanceList.Padding.NoPadding, item);
        final float fontSize = balance.TextValue.isEmpty() ? Global.GetMainFontSize("") : Global.GetSmallFontSize("");
        RemoteViews balanceRemoteViews = CreateBalanceHorRemoteViews(balance, false, false, false, false, fontSize, item);
        verticalRemoteViews.addView(R.id.layoutVerticalRoot, balanceRemoteViews);
        return verticalRemoteViews;
    }

    private static void AddRemoteViewsText(final RemoteViews rv, final int viewID, final String s, final ColorTB color, final float fontSize, final boolean isSingleLine, final AbsBalanceList.Padding padding, ScrollItem scrollItem) {

       AbsBalanceList.AddRemoteViewsText(rv, viewID, s, color, fontSize, isSingleLine, padding, scrollItem);
    }

    private boolean IsAccountAlwaysVisible(AbsBalanceList.BaseAccount account) {
        return BalanceBYWeather.IsProviderType(account.ProviderType) ||
                BalanceByDoc.IsProviderType(account.ProviderType);
    }

    /**
     * Adds the rows for one balance list. In compact mode that is one row for the whole list.
     * Otherwise each account gets a row, with its balances either inline on that row or on rows of
     * their own, depending on the caption, folding and expansion settings. Price accounts also
     * drop blacklisted and near-duplicate products.
     */
    private void AddBalanceToList(AbsBalanceList balanceList, boolean atBottom) {
        balanceList.mTapActionBalanceFillInIntent = null;
        ArrayList<String> productBlackList = new ArrayList<>();
        String productBlackListText = Global.GetPrefString("productBlackList");
        // The preference text is split on newlines (TextUtils.split takes a regex). Empty entries
        // are dropped, because String.contains("") is true and an empty entry would blacklist
        // every product.
        String[] blackList = TextUtils.split(productBlackListText, "\\n");
        for (String item: blackList)
            if ( !item.isEmpty() )
                productBlackList.add(item);

        if ( balanceList.AccountList == null )
            return;

        synchronized(this) {
            // With neither separate account lines nor folding, the whole list becomes one row,
            // added only if at least one balance is visible.
            if ((!Prefs.mBalanceAccountSeparateLine) && !Prefs.mBalanceFolding) {
                boolean balanceVisible = false;
                synchronized (balanceList) {
                    for (AbsBalanceList.BaseAccount account : balanceList.getOrderedList()) {
                        for (AbsBalanceList.BaseBalance balance : account)
                            if (balance.IsVisibleInWidget(false)) {
                                balanceVisible = true;
                                break;
                            }
                        if (balanceVisible) break;
                    }
                }
                if (balanceVisible)
                    mList.add(new BalanceListScrollItem(balanceList, atBottom));
            } else {
                synchronized (balanceList) {
                    for (AbsBalanceList.BaseAccount account : balanceList.getOrderedList()) {
                        // Counts the balances that are not hidden and are visible at this
                        // position. A single multi-line balance is enough to make the account
                        // eligible for folding.
                        int balanceCount = 0;
                        boolean isMultiLine = false;
                        for (AbsBalanceList.BaseBalance balance : account) {
                            if ( !balance.isHidden() && (balance.IsVisibleInWidget(!atBottom)) ) {
                                balanceCount += 1;

                                if (balance.mIsMultiLine)
                                    isMultiLine = true;
                            }
                        }

                        ArrayList<AbsBalanceList.BaseBalance> balanceInSameLineList = new ArrayList<>();
                        // Non-web accounts count as updating (frequency 1). An account with no
                        // visible balances still gets a row at the bottom when it updates; in that
                        // case balanceCount is 0, so its row shows the update time instead.
                        float updateFreq = 1;
                        if ( account instanceof WebLoadAccountList.WebLoadAccount )
                            updateFreq = ((WebLoadAccountList.WebLoadAccount)account).getMUpdateFreqHour();
                        if (balanceCount > 0 || atBottom && updateFreq > 0) {
                            // Folding needs a price account or shown captions, the folding
                            // preference, and either more than three balances or a multi-line one.
                            // For example, five balances with captions shown and folding on fold;
                            // three balances do not.
                            final boolean withFolding = (account.mIsPriceAccount || Prefs.mBalanceShowCaption) && Prefs.mBalanceFolding && (balanceCount > 3 || isMultiLine);
                            AccountScrollItem accountItem = new AccountScrollItem(account, balanceList, withFolding, atBottom, balanceCount == 0);
                            mList.add( accountItem );

                            // Counts the balances placed so far. The first one always goes inline
                            // on the account row, except for expanded folded accounts that show
                            // captions.
                            int visualPos = 0;
                            for (AbsBalanceList.BaseBalance balance : account) {
                                if ( account.mIsPriceAccount ) {
                                    // A product is kept only when it is not blacklisted and no
                                    // kept product has the same value with a caption starting with
                                    // this one's first two words. Kept ones after the first get
                                    // their own rows, but only when expanded or unfolded.
                                    if ( !InProductBlackList(productBlackList, balance) && !IsContainsProductLike(balanceInSameLineList, balance) ) {
                                        balanceInSameLineList.add(balance);
                                        if (visualPos == 0) {
                                            accountItem.mBalancesInSameLine.add(balance);
                                        } else if (accountItem.IsExpanded() || !accountItem.mWithFolding)
                                            mList.add(new BalancePriceScrollItem(balanceList, balance, visualPos == 0, visualPos == balanceCount - 1));
                                        visualPos += 1;
                                    }
                                } else {
                                    if ( balance.isHidden() )
                                        continue;
                                    else if (balance.IsVisibleInWidget(!atBottom) ) {
                                        // Without captions, every visible balance goes inline on
                                        // the account row, comma-separated when drawn.
                                        if (!Prefs.mBalanceShowCaption)
                                            accountItem.mBalancesInSameLine.add(balance);
                                        else if (accountItem.mWithFolding) {
                                            // Folded and expanded: every balance gets its own row,
                                            // the first included. Folded and collapsed: only the
                                            // first balance is shown, inline.
                                            if (accountItem.IsExpanded())
                                                mList.add(new BalanceScrollItem(balanceList,
                                                        balance,
                                                        visualPos == 0,
                                                        visualPos == balanceCount - 1,
                                                        atBottom));
                                            else if (visualPos == 0)
                                                accountItem.mBalancesInSameLine.add(balance);
                                        } else {
                                            // Not folded: the first balance goes inline, and each
                                            // later one gets its own row.
                                            if (visualPos > 0) {
                                                mList.add(new BalanceScrollItem(balanceList,
                                                        balance,
                                                        visualPos == 0,
                                                        visualPos == balanceCount - 1,
                                                        atBottom));
                                            } else
                                                accountItem.mBalancesInSameLine.add(balance);
                                        }
                                        visualPos += 1;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Treats a product as already kept when some kept product has an equal value and a caption
     * that begins with this caption's first two words. "Milk 3.2% 1L" and "Milk 3.2% 0.9L" at the
     * same value count as the same product.
     */
    private boolean IsContainsProductLike(ArrayList<AbsBalanceList.BaseBalance> keptProducts, AbsBalanceList.BaseBalance balance) {
        String caption = GetTwoFirstWordList(balance.Caption);
        for(AbsBalanceList.BaseBalance item : keptProducts)
            if ( (item.Value == balance.Value) && (item.Caption.startsWith(caption)) ) {
                return true;
            }
        return false;
    }

    /**
     * Matches by substring. An entry "Milk" blacklists every product whose caption contains
     * "Milk".
     */
    private boolean InProductBlackList(ArrayList<String> productBlackList, AbsBalanceList.BaseBalance balance) {
        for(String item : productBlackList)
            if ( balance.Caption.contains(item) )
                return true;
        return false;
    }

    /**
     * Returns the text up to and including the second space, or the whole text when it has fewer
     * than two spaces. "Milk 3.2% 1L" gives "Milk 3.2% ", and "Bread" gives "Bread".
     */
    private String GetTwoFirstWordList(String s) {
        int pos = 0;
        int pos2 = 0;
        while ( pos < s.length() ) {
            if ( s.substring( pos, pos + 1 ).equals( " " ) )
                pos2 += 1;
            pos += 1;
            if ( pos2 >= 2 ) {
                break;
            }
        }
        return s.substring(0, pos);
    }

    /**
     * Static and built once, so every filter-notice row of both factories shares the same
     * broadcast. The receiver is told to set the event filter back to default.
     */
    private static Intent GetSetByDefaultIntent() {
        if ( mSelectedEventListFilterFillInIntent == null )
            mSelectedEventListFilterFillInIntent = new Intent(WidgetActionReciever.Action).putExtra("SetEventFilterByDefault", true);
        return mSelectedEventListFilterFillInIntent;
    }

    /**
     * Normal may rebuild the list; ClearScreen only reloads what is already there.
     */
    enum ScrollUpdateType {
        Normal,
        ClearScreen
    }

    /**
     * Draws this factory's rows one under another for widgets without a list view
     * (eventListViewWithoutScroll). This factory's mList and the day cache are rebuilt
     * first, as a list refresh would. The rows are made as not for the list, so their taps get their
     * own pending intents instead of fill-in intents.
     */
    class ViewListFromScroll extends WidgetSource {
        ViewListFromScroll() {
            super( "ViewListFromScroll" );
        }

        @Override
        RemoteViews CreateRemoteViews(WidgetType type) {
            RemoteViews result = Widget.RemoteViews(R.layout.layout_vertical, R.layout.layout_vertical);
            result.removeAllViews(R.id.layoutVerticalRoot);
            synchronized (mList) {
                // Any null row is left out of the stacked view, instead of getting the placeholder
                // that getViewAt would use.
                CreateAdapterList();
                InvalidateCache();
                for (ScrollItem item : mList) {
                    RemoteViews remoteViews = item.CreateRemoteViews(false);
                    if (remoteViews != null)
                        result.addView(R.id.layoutVerticalRoot, remoteViews);
                }
            }
            return result;
        }
    }

    /**
     * The base of every list row. Each row takes the next id from its factory's counter, starts
     * with the main font size, and draws itself in CreateRemoteViews.
     */
    abstract class ScrollItem {
        public static final String EXTRA_ITEM_POS = "EXTRA_ITEM_POS";
        public int ID = -1;
        float mFontSize;

        /**
         * The shared empty views are created here on first use, so NearestEventScrollItem can
         * return them later without a null check.
         */
        ScrollItem() {
            ScrollItemMaxID += 1;
            ID = ScrollItemMaxID;
            mFontSize = Global.GetMainFontSize(null);
            if ( mEmptyRemoteViews == null )
                mEmptyRemoteViews = new RemoteViews(Global.Context.getPackageName(), R.layout.empty);
        }


        public String toString() {
            String[] s = this.getClass().getSimpleName().split("\\.");
            if ( s.length > 0 ) {
                s = s[s.length - 1].split("$");
                if ( s.length > 0 )
                    return s[s.length-1];
                else
                    return "";
            }
            else

                return "";
        }

        /**
         * forWidget is true for rows served to the list through getViewAt and false for the
         * stacked drawing in ViewListFromScroll.
         */
        abstract RemoteViews CreateRemoteViews(boolean forWidget);

        /**
         * Passes this row to the drawing helpers for list use and null otherwise. The helpers use
         * that to choose fill-in intents or pending intents of the row's own.
         */
        ScrollItem Item(boolean forWidget) {
            if ( forWidget )
                return this;
            else
                return null;
        }
    }

    /**
     * Adds top and bottom border flags that the build sets and the drawing helpers receive through
     * Item. Item is overridden only to return the narrower type.
     */
    abstract class BorderedScrollItem extends ScrollItem {
        boolean mTopBorderVisible = false;
        boolean mBottomBorderVisible = false;

        BorderedScrollItem Item(boolean forWidget) {
            if ( forWidget )
                return this;
            else
                return null;
        }
    }

    // getItem(position)   getItemId(position)
    // |-------|-------|---------|--------|--------|
    // Day1 Event1 Event2     Day2     Warning  Warning
    private int ScrollItemMaxID = -1;

    /////////
    // ЧАСЫ
    /////////

    RemoteViews TimeCachedRemoteViews = null;
    /**
     * Each cache is built on its first draw; after that the same object is returned without being
     * rebuilt. The list and the stacked drawing keep separate caches because their tap intents
     * differ.
     */
    RemoteViews TimeCachedRemoteViewsNotification = null;
    class TimeScrollItem extends ScrollItem {
        @Override
        RemoteViews CreateRemoteViews(boolean forWidget) {
            // The clock block is shared: the layout the last widget drawn chose for it is dropped.
            Global.WSTimeView.Reset();
            if (forWidget) {
                if (TimeCachedRemoteViews == null)
                    TimeCachedRemoteViews = Global.WSTimeView.CreateRemoteViews(GetWidgetType(), Item(forWidget));
                return TimeCachedRemoteViews;
            }
            else {
                if (TimeCachedRemoteViewsNotification == null)
                    TimeCachedRemoteViewsNotification = Global.WSTimeView.CreateRemoteViews(GetWidgetType(), Item(forWidget));
                return TimeCachedRemoteViewsNotification;
            }
        }
    }

    ///////////////////
    //ПРОПУЩЕННЫЕ ЗВОНКИ
    ///////////////////

    class MissedCallScrollItem extends ScrollItem {
        @Override
        RemoteViews CreateRemoteViews(boolean forWidget) {
            return Global.WSMissedCall.CreateRemoteViews(GetWidgetType());
        }
    }

    /**
     * Draws the last-call panel as it is now; nothing is cached.
     */
    class LastCallScrollItem extends ScrollItem {
        @Override
        RemoteViews CreateRemoteViews(boolean forWidget) {
            return Global.WSLastCall.CreateRemoteViews(GetWidgetType());
        }
    }

    ///////////////////
    //SMS-СООБЩЕНИЕ
    ///////////////////
    class SMSScrollItem extends ScrollItem {
        /**
         * Given by AddNonEventItems: true when this message starts a new day.
         */
        private boolean mIsSpacingBefore = false;
        private SMSList.SMSItem mItem;

        SMSScrollItem(SMSList.SMSItem item, final boolean isSpacingBefore) {
            mIsSpacingBefore = isSpacingBefore;
            mItem = item;
        }

        @Override
        RemoteViews CreateRemoteViews(boolean forWidget) {
            // The views are cached on the SMS item itself, so they survive rebuilds. They are
            // built with the spacing flag and Item of the first draw, and each draw returns a
            // clone made by Widget.Clone.
            if ( mItem.CachedScrollRemoteViews == null )
                mItem.CachedScrollRemoteViews = mItem.CreateRemoteViews(Item(forWidget), GetWidgetType(), mIsSpacingBefore);
            return Widget.Clone(mItem.CachedScrollRemoteViews);
        }
    }

    ///////////////////
    //ПИСЬМО
    ///////////////////
    class MailScrollItem extends ScrollItem {
        private AquaMail.MailItem mItem;

        MailScrollItem(AquaMail.MailItem item) {
            mItem = item;
        }

        @Override
        RemoteViews CreateRemoteViews(boolean forWidget) {
            // Cached on the mail item like the SMS rows and returned as a clone. The Item of the
            // first draw is the one kept in the cache.
            if ( mItem.CachedScrollRemoteViews == null )
                mItem.CachedScrollRemoteViews = mItem.CreateRemoteViews(Item(forWidget), GetWidgetType());
            return Widget.Clone(mItem.CachedScrollRemoteViews);
        }
    }

    class WeatherCityScrollItem extends ScrollItem {
        private BalanceBYWeather.City mCity;

        WeatherCityScrollItem(BalanceBYWeather.City city) {
            mCity = city;
        }

        @Override
        RemoteViews CreateRemoteViews(boolean forWidget) {
            // Separate caches on the city for list and stacked drawing, each built once and
            // returned as a clone.
            if (forWidget) {
                if ( mCity.CachedScrollRemoteViews == null )
                    mCity.CachedScrollRemoteViews = mCity.CreatePanelRemoteViews(GetWidgetType(), Item(forWidget));
                return Widget.Clone(mCity.CachedScrollRemoteViews);
            }
            else {
                if ( mCity.CachedScrollRemoteViewsNotification == null )
                    mCity.CachedScrollRemoteViewsNotification = mCity.CreatePanelRemoteViews(GetWidgetType(), Item(forWidget));
                return Widget.Clone(mCity.CachedScrollRemoteViewsNotification);
            }
        }
    }

    //////////////////////////////////////////////////////////////
    // ЗАГОЛОВКИ, СОБЫТИЯ
    //////////////////////////////////////////////////////////////
    private HashMap<Long, RemoteViews> mDayCache = new HashMap<>();

    class MonthCaptionScrollItem extends ScrollItem {
        private int mMonth;
        MonthCaptionScrollItem(int month) {
            mMonth = month;
        }

        @Override
        RemoteViews CreateRemoteViews(boolean forWidget) {
            // The standalone month name comes first in the formatted text, and only that word is
            // kept, so the year given does not show. The first letter is then upper-cased. A month
            // of 0 gives the locale's name for January.
            final String s = new SimpleDateFormat("LLLL yyyy").format(new Date(2000, mMonth, 1));
            String caption = TextUtils.split(s, " ")[0];
            caption = caption.substring(0, 1).toUpperCase() + caption.substring(1);
            RemoteViews remoteViews = Widget.RemoteViews(R.layout.layout_vertical, R.layout.layout_vertical);
            remoteViews.removeAllViews(R.id.layoutVerticalRoot);
            remoteViews.addView(R.id.layoutVerticalRoot, EventListView.GetTextViews(caption, Global.GetSmallFontSize(null)));
            remoteViews.setTextColor(R.id.textText, Color.GRAY);
            return remoteViews;
        }

        @Override
        public String toString() {
            return  String.format( "MonthCaption %d", mMonth );
        }
    }

    /**
     * Stands for a day with no events in full view. It always has a bottom border.
     */
    class EmptyDayScrollItem extends BorderedScrollItem {
        private long mDate;
        EmptyDayScrollItem(final long date) {
            mDate = date;
            mBottomBorderVisible = true;
        }

        @Override
        RemoteViews CreateRemoteViews(boolean forWidget) {
            // The cache is reused only on Android 9 (API 28) and later. On older versions the
            // views are built on every draw, but they are still stored.
            if ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) && mDayCache.containsKey(mDate) ) {
                return Widget.Clone(mDayCache.get(mDate));
            }
            final RemoteViews remoteViews = EventListView.CreateEmptyDay(mDate, Item(forWidget) );
            mDayCache.put(mDate, remoteViews);
            return remoteViews;
        }

        public String toString() {
            return  String.format( "EmptyDayItem %s", DateTime.DateToString(DateTime.ToCalendar(mDate)) );
        }
    }

    /**
     * The header of one day, and the owner of what that day needs for drawing. In compact view it
     * is the only row of its day and lists the event captions; in full view it records its events
     * for border and caption decisions, and optionally shows weather.
     */
    class DayScrollItem extends BorderedScrollItem {
        ArrayList<String> mCompactEventNameList = new ArrayList<>();

        private BalanceBYWeather.DayEvent mWeather = null;
        void SetWeather(BalanceBYWeather.DayEvent weather) {
            mWeather = weather;
        }
        private long mDate;
        ArrayList<Event> mEventList = new ArrayList<>();

        /**
         * A header for today registers itself as mTodayItem. AddDay relies on this to avoid a
         * second today header.
         */
        DayScrollItem( final long date) {
            mDate = date;
            if ( DateTime.IsTodayDate(date) )
                mTodayItem = this;
        }
        @Override
        RemoteViews CreateRemoteViews(boolean forWidget) {
                // Without caching, or on a cache miss, the header is built and stored. Either way
                // a clone of the stored views is returned, so changes made on the way out do not
                // touch the cache.
                if ( !Prefs.CacheRemoteViews() || !mDayCache.containsKey(mDate) ) {
                    final RemoteViews remoteViews;
                    if (Prefs.mEventListCompactView) {
                        remoteViews = Global.EventListView.CreateDayGroupCompactView(mDate, mFontSize, forWidget, this);
                    }
                    else {
                        remoteViews = Global.EventListView.CreateDayGroup(mDate, mFontSize, forWidget, this, IsEmptyCaption());
                    // Today's header shows a progress bar while an event-list update or a balance
                    // update is scheduled.
                    if ((DateTime.IsTodayDate(mDate)) &&
                            ((Global.EventList().mScheduledUpdate.IsUpdateScheduled()) || (Global.Store.WSBalanceByList.mIsBalanceUpdateSheduled)) )
                            remoteViews.setViewVisibility(R.id.progressBar, View.VISIBLE);
                    // The alarm and weather sections are hidden first and shown again only when
                    // this date has an alarm or weather. The alarm section needs its preference to
                    // be on.
                    remoteViews.setViewVisibility(R.id.layoutAlarmWithBell, View.GONE);
                    if (Prefs.AlarmInEventList() && IsAlarmDate(mDate))
                        EventListView.SetupAlarmRemoteViews( mFontSize, remoteViews, Global.EventList().Alarm, Item(forWidget) );

                    remoteViews.setViewVisibility(R.id.layoutWeather, View.GONE);
                    if ( mWeather != null )
                        Weather.SetupRemoteViewsWeatherEvent( mFontSize, Prefs.mTodayEventsBold, remoteViews, mWeather, mDate );
                }
                mDayCache.put(mDate, remoteViews);

            }
            return Widget.Clone(mDayCache.get(mDate));
        }

        /**
         * The caption is left empty only on days that are not today, have no events, and have
         * weather whose city is in detail mode. The weather detail then fills the header.
         */
        private boolean IsEmptyCaption() {
            return mWeather != null &&
                    mWeather.Info_3.City.IsInDetailMode() &&
                    !DateTime.IsTodayDate(mDate) &&
                    mEventList.isEmpty();
        }

        public String toString() {
            return  String.format( "DayItem %s", DateTime.DateToString(DateTime.ToCalendar(mDate)) );
        }
    }

    ///////////////////
    //СОБЫТИЕ
    ///////////////////
    class EventScrollItem extends BorderedScrollItem {
        /**
         * Weather day events use the small font; every other event uses the main font set by
         * ScrollItem.
         */
        Event mEvent;
        EventScrollItem(final Event event) {
            mEvent = event;
            if ( mEvent instanceof Weather.DayEvent )
                mFontSize = Global.GetSmallFontSize(null);
        }

        @Override
        RemoteViews CreateRemoteViews(boolean forWidget) {
            return Global.EventListView.CreateEventRemoteViews(mFontSize, mEvent, forWidget, this, GetWidgetType());
        }

        public String toString() {
            return  String.format( "EventItem %s", DateTime.DateToString(DateTime.ToCalendar(mEvent.EventDate)) );
        }
    }

    ///////////////////
    //ДНЕВНИКОВОЕ СОБЫТИЕ
    ///////////////////
    class DiaryEventScrollItem extends EventScrollItem {
        DiaryEventScrollItem(final Event event) {
            super(event);
        }

        /**
         * Adds the diary mark to the second-name field in full view when the event has a shown
         * mark. When colored event text is on, it is colored with the mark color or, if mark
         * colors are off, with the event's own colors.
         */
        @Override
        RemoteViews CreateRemoteViews(boolean forWidget) {
            RemoteViews remoteViews = super.CreateRemoteViews(forWidget);
                BalanceByDiary.Diary.DiaryEvent event = ((BalanceByDiary.Diary.DiaryEvent)mEvent);
                if ( !Prefs.mEventListCompactView && event.HasMark() && event.IsMarkShown() ) {
                    remoteViews.setViewVisibility(R.id.eventSecondName, View.VISIBLE);
                    event.SetRemoteViewText(event.GetMarkText(), remoteViews, R.id.eventSecondName, Global.GetMainFontSize(null), true);

                    if (Global.GetPref("eventListViewColorEventText", true)) {
                        ColorTB color;
                        if (Global.GetPref("colorDiaryMarks", true)) {
                            color = event.GetMarkColor();
                        }
                        else
                            color = event.mColorTB;
                        remoteViews.setTextColor(R.id.eventSecondName, color.Text);
                        Widget.SetBackGroundColor(remoteViews, R.id.eventSecondName, color.Background);
                    }
                }

            return remoteViews;
        }

        public String toString() {
            return  String.format( "EventItem %s", DateTime.DateToString(DateTime.ToCalendar(mEvent.EventDate)) );
        }
    }


    class HourWeatherEventScrollItem extends EventScrollItem {

        /**
         * The same event as the base class's mEvent, kept with the hourly-weather type.
         */
        private Weather.HourWeatherEvent mEvent;
        HourWeatherEventScrollItem(final Weather.HourWeatherEvent event) {
            super(event);
            mEvent = event;
        }

        void SetText(RemoteViews remoteViews, int viewID, String text, int backgroundColor, float fontSize) {
            mEvent.SetRemoteViewText(text, remoteViews, viewID, fontSize, true);
            // Every hourly field is forced to one line, so the row keeps its height.
            remoteViews.setBoolean(viewID, "setSingleLine", true);
            Widget.SetBackGroundColor(remoteViews, viewID, backgroundColor);

        }

        @Override
        RemoteViews CreateRemoteViews(boolean forWidget) {
            // When the hourly weather filter is hidden, the plain event row is drawn instead.
            if ( !Global.EventListFilter().WeatherBalanceByHourlyFilter.IsShown )
                return super.CreateRemoteViews(forWidget);

            RemoteViews remoteViews = Widget.RemoteViews(R.layout.widget_event_hour_weather, R.layout.widget_event_hour_weather_nosh);
            final float fontSize = Global.GetSmallFontSize(null);
            BalanceBYWeather.Info info = (BalanceBYWeather.Info) mEvent.Info_2;

            // An hour still ahead shows its start time, and a current or past one shows "- " and
            // its end. At 14:10, an hour starting at 15:00 shows "15:00", and one running
            // 14:00–15:00 shows "- 15:00".
            String timeText = info.Begins > DateTime.SavedNowLong ?
                                    DateTime.TimeToStringMin(info.Begins) :
                                    "- " + DateTime.TimeToStringMin(info.Ends);
            SetText( remoteViews, R.id.time, timeText, Color.TRANSPARENT, fontSize );
            SetText( remoteViews, R.id.temperature, mEvent.GetTemperatureText(info.Temperature), BalanceBYWeather.GetColorByTemp(info.Temperature), fontSize);
            SetText( remoteViews, R.id.comfort_temperature, info.GetComfortString(false), BalanceBYWeather.GetColorByTemp(info.ComfortTemperature), fontSize );
            SetText( remoteViews, R.id.pressure, info.GetPressureString(false), Color.TRANSPARENT, fontSize );
            SetText( remoteViews, R.id.wind, info.GetWindString(false, true), Color.TRANSPARENT, fontSize );
            mEvent.SetRemoteViewText(mEvent.GetEventCaption(true, false, false), remoteViews, R.id.eventDescr, fontSize, true);

            // The small icon replaces the large image block.
            remoteViews.setViewVisibility(R.id.eventImageLayout, View.GONE);
            remoteViews.setViewVisibility(R.id.eventImageSmall, View.VISIBLE);
            remoteViews.setImageViewResource(R.id.eventImageSmall, info.GetDrawbleID());

            EventListView.SetupColorView(mEvent, remoteViews);

            Widget.SetBackGroundColor(remoteViews, R.id.eventLayout, mEvent.mColorTB.Background);
            EventListView.SetupBorder( mEvent, Item(forWidget), remoteViews);
            EventListView.ApplyScreenStateVisibility(remoteViews, R.id.eventLayout);
            mEvent.SetupPendingIntent(remoteViews, R.id.eventLayout, Item(forWidget), false);

            return remoteViews;
        }

        public String toString() {
            return  String.format( "EventItem %s", DateTime.DateToString(DateTime.ToCalendar(mEvent.EventDate)) );
        }
    }


    ///////////////////
    //СОБЫТИЕ ПРОГРАММЫ ТВ
    ///////////////////
    class TVEventScrollItem extends BorderedScrollItem {
        private BalanceByTV.Shedule.TVEvent mEvent;
        TVEventScrollItem(final BalanceByTV.Shedule.TVEvent event) {
            mEvent = event;
        }

        @Override
        RemoteViews CreateRemoteViews(boolean forWidget) {
            final RemoteViews remoteViews = Widget.RemoteViews(R.layout.widget_event_tv, R.layout.widget_event_tv_nosh);
            // A non-empty error text takes the place of the title and details; the layout keeps
            // only visibility and the tap action.
            if ( mEvent.ErrorText != null && mEvent.ErrorText.length() > 0 )
                mEvent.SetRemoteViewText( mEvent.ErrorText, remoteViews, R.id.eventName, Global.GetMainFontSize(null), true );
            else {
                    final String selectedText = (mEvent.IsSelected() ? "(*) " : "" );
                    final String beginTime = ( mEvent.EventDate > DateTime.SavedNowLong ? DateTime.TimeToStringMin(mEvent.EventDate) + " " : "" );
                    String description = selectedText + beginTime + mEvent.GetTypeShortCaption() + mEvent.Title;
                    mEvent.SetRemoteViewText( description, remoteViews, R.id.eventName, Global.GetMainFontSize(null), true );
                    // The details end with Desc up to and including its first "+". When Desc has
                    // no "+", indexOf returns -1 and the substring is empty.
                    final String interval =
                            mEvent.GetInterval( true, true ) + " [" +
                            mEvent.Channel + "] " +
                            mEvent.Desc.substring(0, mEvent.Desc.indexOf("+") + 1);
                    mEvent.SetRemoteViewText( interval, remoteViews, R.id.eventDescr, Global.GetSmallFontSize(null), true );

                    Widget.SetBackGroundColor(remoteViews, R.id.eventLayout, mEvent.mColorTB.Background);

                    EventListView.SetupBorder(mEvent, Item(forWidget), remoteViews);
            }
            EventListView.ApplyScreenStateVisibility(remoteViews, R.id.eventLayout);
            mEvent.SetupPendingIntent(remoteViews, R.id.eventLayout, Item(forWidget), false);
            return remoteViews;
        }

        public String toString() {
            return  String.format( "EventItem %s", DateTime.DateToString(DateTime.ToCalendar(mEvent.EventDate)) );
        }
    }

    //////////////////////////////
    //Баланс
    /////////////////////////////
    class AccountStatusScrollItem extends ScrollItem {
        /**
         * Shows one line naming the accounts of a list that are updating now (status 3) and those
         * that are waiting to update. The line is hidden when both groups are empty.
         */
        private AbsBalanceList mBalanceList;
        AccountStatusScrollItem(final AbsBalanceList list ) {
            mBalanceList = list;
        }

        @Override
        RemoteViews CreateRemoteViews(boolean forWidget) {
            ArrayList<String> list;
            RemoteViews widgetBalanceRemoteViews = Widget.RemoteViews(R.layout.text_width_fill, R.layout.text_width_fill_nosh);
            widgetBalanceRemoteViews.setViewVisibility(R.id.eventImageSmall, View.GONE);

            list = new ArrayList<>();
            synchronized( mBalanceList ) {
                for (AbsBalanceList.BaseAccount account : mBalanceList.getOrderedList())
                    if (account.UpdateStatus == 3)
                        list.add(account.Caption);
            }

            ArrayList<String> toUpdateList = new ArrayList<>();
            synchronized( mBalanceList ) {
                for (AbsBalanceList.BaseAccount account : mBalanceList.getOrderedList())
                    if (account.UpdateStatus != 3)
                        if (AbsBalanceList.IsAccountStatusUpdating(account.UpdateStatus))
                            toUpdateList.add(account.Caption);
            }

            // With A updating and B, C waiting, the line reads "<updating text>: A, <to-update
            // text>: B, C". A group with no accounts leaves its part out.
            String resultMsg = "";
            if ( list.size() > 0 )
                resultMsg = Global.Text(R.string.balanceAccountUpdating) + ": " + TextUtils.join(", ", list);
            if ( toUpdateList.size() > 0 )
                resultMsg += ( resultMsg.isEmpty() ? "" : ", " ) +
                        Global.Text(R.string.balanceAccountToUpdate) + ": " + TextUtils.join(", ", toUpdateList);

            if ( !resultMsg.isEmpty() ) {
                widgetBalanceRemoteViews.setViewVisibility(R.id.textRoot, View.VISIBLE);
                Widget.SetText(widgetBalanceRemoteViews, R.id.textText, resultMsg, AbsBalanceList.GetAccountColor(), Global.GetSmallFontSize(null), false);
            }
            else
                widgetBalanceRemoteViews.setViewVisibility(R.id.textRoot, View.GONE);
            // The tap gives the list-level context menu, since account and balance are null.
            SetBalanceItemPIntent(mBalanceList, null, null, widgetBalanceRemoteViews, R.id.textRoot, Item(forWidget), true);

            return widgetBalanceRemoteViews;
        }
    }

    class ShopperListScrollItem extends ScrollItem {
        private Shopper.Base mShopper;
        private String mSuffix;

        ShopperListScrollItem(Shopper.Base shopper, String suffix) {
            mShopper = shopper;
            mSuffix = suffix;
        }

        @Override
        RemoteViews CreateRemoteViews(boolean forWidget) {
            // The suffix is appended to the shopper's list key to pick list "1" or list "2".
            return mShopper.CreateRemoteViewsForList(mShopper.KeyShopperList + mSuffix, GetWidgetType(), Item(forWidget));
        }
    }

    /**
     * The row for one account: caption, status and error marks, icon, and the balances shown
     * inline. AddBalanceToList fills mBalancesInSameLine after construction and before any draw.
     */
    class AccountScrollItem extends ScrollItem {
        private final boolean mIsAddTime;
        private final ArrayList<AbsBalanceList.BaseBalance> mBalancesInSameLine = new ArrayList<>();
        private final AbsBalanceList.BaseAccount mAccount;
        private final boolean mAtBottom;
        private final AbsBalanceList mBalanceList;
        private final boolean mWithFolding;

        AccountScrollItem(final AbsBalanceList.BaseAccount account,
                          final AbsBalanceList balanceList,
                          final boolean withFolding,
                          final boolean atBottom,
                          final boolean isAddTime) {
            mAccount = account;
            mAtBottom = atBottom;
            mBalanceList = balanceList;
            mWithFolding = withFolding;
            mIsAddTime = isAddTime;
            mFontSize = Global.GetMainFontSize("balanceFontSize");
        }

        /**
         * Expansion is kept apart for the top and bottom placements, so one account can be
         * expanded in one and collapsed in the other.
         */
        private boolean IsExpanded() {
           return mAtBottom ? mAccount.IsExpandedWidgetBottom : mAccount.IsExpandedWidgetTop;
        }

        @Override
        RemoteViews CreateRemoteViews(boolean forWidget) {
            RemoteViews widgetBalanceRemoteViews = Widget.RemoteViews(R.layout.widget_balance_account_scroll, R.layout.widget_balance_account_scroll_nosh);
                // The caption is also shown whenever folding is on, since it is a tap target for
                // expanding.
                if ( Prefs.mBalanceAccountShowCaption || mWithFolding ) {
                    widgetBalanceRemoteViews.setViewVisibility(R.id.balanceAccount, View.VISIBLE);
                    Widget.SetText(widgetBalanceRemoteViews, R.id.balanceAccount, " " + mAccount.Caption + ": ", AbsBalanceList.GetAccountColor(), mFontSize, true);
                } else
                    widgetBalanceRemoteViews.setViewVisibility(R.id.balanceAccount, View.GONE);

                AbsBalanceList.ClearRVImages(widgetBalanceRemoteViews);
                // Arrows appear only for foldable accounts with more than one balance. An expanded
                // price account also gets a sort button.
                if (mWithFolding && mAccount.size() > 1) {
                    widgetBalanceRemoteViews.setViewVisibility(R.id.accountExpandImage, View.VISIBLE);
                    widgetBalanceRemoteViews.setImageViewResource(R.id.accountExpandImage, IsExpanded() ? R.drawable.arrow_down : R.drawable.arrow_right);
                    if ( mAccount.mIsPriceAccount && IsExpanded() ) {
                        widgetBalanceRemoteViews.setViewVisibility(R.id.accountSortImage, View.VISIBLE);
                        Widget.SetOnClick(widgetBalanceRemoteViews, R.id.accountSortImage, GetToggleSortPIntent(), Item(forWidget));
                    }
                }
                if (mAccount.UpdateStatus == 3)
                    widgetBalanceRemoteViews.setViewVisibility(R.id.accountUpdating, View.VISIBLE);
                else if ( AbsBalanceList.IsAccountStatusUpdating(mAccount.UpdateStatus) )
                    widgetBalanceRemoteViews.setViewVisibility(R.id.accountToUpdate, View.VISIBLE);
                if (!mAccount.IsStatusOK()) {
                    widgetBalanceRemoteViews.setViewVisibility(R.id.accountUpdateError, View.VISIBLE);
                    Widget.SetOnClick(widgetBalanceRemoteViews, R.id.accountUpdateError, mBalanceList.GetUpdateStartAccountServiceIntent( mAccount.ID ), Item(forWidget));

                    if ( Global.GetPref("balanceAccountShowError", true) ) {
                        widgetBalanceRemoteViews.setViewVisibility(R.id.accountErrorText, View.VISIBLE);
                        Widget.SetText( widgetBalanceRemoteViews, R.id.accountErrorText, mAccount.mErrorMessage, AbsBalanceList.GetAccountColor(), Global.GetSmallFontSize(null), false);
                    }
                }

                widgetBalanceRemoteViews.removeAllViews(R.id.balanceValueRoot);
                synchronized( mBalanceList ) {
                    for (final AbsBalanceList.BaseBalance b : mBalancesInSameLine) {
                        // A ", " goes before every inline balance but the first, and only the last
                        // one shows the update time. Three inline balances draw as "v1, v2, v3
                        // time".
                        if ( mBalancesInSameLine.indexOf(b) > 0 )
                            AddRemoteViewsText(widgetBalanceRemoteViews, R.id.balanceValueRoot, ", ", AbsBalanceList.GetAccountColor(), mFontSize, true, AbsBalanceList.Padding.NoPadding, Item(forWidget));
                        widgetBalanceRemoteViews.addView(R.id.balanceValueRoot,
                                CreateBalanceHorRemoteViews(b, true,
                                        b == mBalancesInSameLine.get(mBalancesInSameLine.size() - 1),
                                        Prefs.mBalanceAccountSeparateLine &&
                                                Prefs.mBalanceShowCaption &&
                                                mAccount.size() > 1, true,
                                        Global.GetMainFontSize("balanceFontSize"),
                                        Item(forWidget)
                                ) );
                    }
                }

                // Set when the account has no visible balances, so the row still shows when it
                // last updated.
                if (mIsAddTime)
                    AddUpdateTimeRemoteViews(mAccount, Item(forWidget), widgetBalanceRemoteViews, Global.GetMainFontSize("balanceFontSize"));

                if ( Global.GetPref("balanceAccountShowIcon", true) ) {
                        widgetBalanceRemoteViews.setViewVisibility(R.id.accountImage, View.VISIBLE);
                        mAccount.ApplyIconToRemoteViews( widgetBalanceRemoteViews );
                }
                else
                    widgetBalanceRemoteViews.setViewVisibility(R.id.accountImage, View.GONE);

                // Context-menu actions first go on the caption and the values. Foldable accounts
                // then also get the expand toggle on the arrow and the caption, and on the values
                // only while collapsed.
                SetBalanceItemPIntent(mBalanceList, mAccount, null, widgetBalanceRemoteViews, R.id.balanceAccount, Item(forWidget), mAtBottom);
                SetBalanceItemPIntent(mBalanceList, mAccount, mBalancesInSameLine.isEmpty() ? null : mBalancesInSameLine.get(0), widgetBalanceRemoteViews, R.id.balanceValueRoot, Item(forWidget), mAtBottom);
                if (mWithFolding && mAccount.size() > 1) {
                    Widget.SetOnClick(widgetBalanceRemoteViews, R.id.accountExpandImage, GetToggleExpandedPIntent(), Item(forWidget));
                    Widget.SetOnClick(widgetBalanceRemoteViews, R.id.balanceAccount, GetToggleExpandedPIntent(), Item(forWidget));
                    if ( !IsExpanded() )
                        Widget.SetOnClick(widgetBalanceRemoteViews, R.id.balanceValueRoot, GetToggleExpandedPIntent(), Item(forWidget));
                }
                // Tapping the account icon starts an update of this account.
                Widget.SetOnClick(widgetBalanceRemoteViews, R.id.accountImage, mBalanceList.GetUpdateStartAccountServiceIntent( mAccount.ID ), Item(forWidget));

            SetBalanceItemPIntent(mBalanceList, mAccount, null, widgetBalanceRemoteViews, R.id.balanceAccountRoot, Item(forWidget), mAtBottom);
            return widgetBalanceRemoteViews;
        }

        /**
         * The receiver uses these extras to find the account and the placement whose expansion it
         * flips.
         */
        private Intent GetToggleExpandedPIntent() {
            return new Intent( WidgetActionReciever.Action ).
                    putExtra( "BalanceAccountExpandToggle", true ).
                    putExtra( "ACCOUNT_ID", mAccount.ID ).
                    putExtra( WidgetActionReciever.EXTRA_BALANCE_AT_BOTTOM, mAtBottom ).
                    putExtra( "BalanceListName", mBalanceList.Name );
        }

        private Intent GetToggleSortPIntent() {
            return new Intent( WidgetActionReciever.Action ).
                    putExtra( "BalanceAccountSortToggle", true ).
                    putExtra( "AccountID", mAccount.ID ).
                    putExtra( "BalanceListName", mBalanceList.Name );
        }
    }

    /**
     * A row for one balance of an account that shows its balances separately. mIsShowTime is set
     * when this is the last visible balance, so the update time ends the account's block.
     */
    class BalanceScrollItem extends ScrollItem {
        private AbsBalanceList.BaseBalance mBalance;
        private boolean mIsFirst;
        private boolean mIsShowTime;
        private boolean mAtBottom;
        private AbsBalanceList mBalanceList;

        BalanceScrollItem(final AbsBalanceList balanceList, final AbsBalanceList.BaseBalance b, final boolean isFirst, final boolean isShowTime, final boolean atBottom) {
            mBalance = b;
            mIsFirst = isFirst;
            mIsShowTime = isShowTime;
            mAtBottom = atBottom;
            mBalanceList = balanceList;
        }

        @Override
        RemoteViews CreateRemoteViews(boolean forWidget) {
            RemoteViews widgetBalanceRemoteViews;
            if (mBalance.mIsMultiLine)
                widgetBalanceRemoteViews = CreateLongTextBalanceRemoteViews( mBalance, Item(forWidget) );
            else
                widgetBalanceRemoteViews = CreateBalanceHorRemoteViews(mBalance, mIsFirst, mIsShowTime,
                        Prefs.mBalanceAccountSeparateLine &&
                                Prefs.mBalanceShowCaption &&
                                mBalance.Account.size() > 1,
                        true,
                        Global.GetMainFontSize("balanceFontSize"),
                        Item(forWidget));

            // Multi-line balances are drawn in the vertical layout, so the tap target is chosen to
            // match the layout used.
            SetBalanceItemPIntent(mBalanceList, mBalance.Account, mBalance, widgetBalanceRemoteViews, mBalance.mIsMultiLine ? R.id.layoutVerticalRoot : R.id.balanceValueRoot, Item(forWidget), mAtBottom);

            return widgetBalanceRemoteViews;
        }
    }

    /**
     * A row for one product of an expanded or unfolded price account, drawn in small font with
     * caption, price and last change.
     */
    class BalancePriceScrollItem extends ScrollItem {
        private AbsBalanceList.BaseBalance mBalance;
        private boolean mIsFirst;
        private boolean mIsShowTime;
        private AbsBalanceList mBalanceList;

        BalancePriceScrollItem(final AbsBalanceList balanceList, final AbsBalanceList.BaseBalance b,
                               final boolean isFirst, final boolean isShowTime) {
            mBalance = b;
            mIsFirst = isFirst;
            mIsShowTime = isShowTime;
            mBalanceList = balanceList;
        }

        @Override
        RemoteViews CreateRemoteViews(boolean forWidget) {
            RemoteViews widgetBalanceRemoteViews = Widget.RemoteViews(R.layout.widget_balance_value_root_price, R.layout.widget_balance_value_root_price_nosh);
            float fontSize =Global.GetSmallFontSize(null);
            Widget.SetText(widgetBalanceRemoteViews, R.id.productCaption, mBalance.GetCaptionForWidget(mIsFirst), AbsBalanceList.GetAccountColor(), fontSize, false);
            Widget.SetText(widgetBalanceRemoteViews, R.id.productPriceValue, mBalance.GetValueWithUnitsText(true), mBalance.GetColor(), fontSize, true);
            Widget.SetText(widgetBalanceRemoteViews, R.id.productPriceChange, mBalance.GetLastChangeText(true), mBalance.GetLastChangeColor(), fontSize, true);
            // Tapping the price asks, through MessageBox, to add this product's caption to the
            // product blacklist.
            Intent sendToBlackList = MessageBox.GetIntent("");
            sendToBlackList.putExtra( MessageBox.EXTRA_ACTION, MessageBox.ACTION_SEND_PRODUCT_TO_BLACK_LIST );
            sendToBlackList.putExtra( "ProductName", mBalance.Caption );
            Widget.SetOnClick(widgetBalanceRemoteViews, R.id.layoutPrice, sendToBlackList, Item(forWidget));

            SetBalanceItemPIntent(mBalanceList, mBalance.Account, mBalance, widgetBalanceRemoteViews, R.id.balanceValueRoot, Item(forWidget), true);

            return widgetBalanceRemoteViews;
        }
    }

    class BalanceListScrollItem extends ScrollItem {
        private final AbsBalanceList mBalanceList;
        private final boolean mAtBottom;
        BalanceListScrollItem(final AbsBalanceList balanceList, final boolean atBottom) {
            mBalanceList = balanceList;
            mAtBottom = atBottom;

        }

        @Override
        RemoteViews CreateRemoteViews(boolean forWidget) {
            // The balance list draws its own combined views, used when neither separate account
            // lines nor folding is on.
            RemoteViews balanceListRemoteViews = mBalanceList.CreateRemoteViews(GetWidgetType(), Item(forWidget));
            SetBalanceItemPIntent( mBalanceList, null, null, balanceListRemoteViews, R.id.accountListRoot,  Item(forWidget), mAtBottom);
            return balanceListRemoteViews;
        }
    }

    ///////////////////
    //ПАМЯТЬ
    ///////////////////
    class MemoryScrollItem extends ScrollItem {
        /**
         * Shows the memory-use text from DebugApp in the default font colors.
         */
        public MemoryScrollItem() {
        }

        @Override
        RemoteViews CreateRemoteViews(boolean forWidget) {
            RemoteViews remoteViews;
            remoteViews = Widget.RemoteViews(R.layout.text_width_fill, R.layout.text_width_fill_nosh);

            remoteViews.setViewVisibility(R.id.eventImageSmall, View.GONE);

            String text = DebugApp.GetMemoryUsedText();
            ColorTB color = new ColorTB("fontColor", R.string.constDefaultFontColor, R.string.constDefaultBackGroundColor);
            Widget.SetText(remoteViews, R.id.textText, text, color, Global.GetSmallFontSize(null), false);
            return remoteViews;
        }
    }

    class SelectedEventListFilter extends ScrollItem {
        SelectedEventListFilter() {
        }

        @Override
        RemoteViews CreateRemoteViews(boolean forWidget) {
            final RemoteViews rvWithButton = Widget.RemoteViews(R.layout.sel_event_list_filter, R.layout.sel_event_list_filter_nosh);

            // Icon and text start hidden and are shown only when a filter other than the default
            // is selected. Otherwise the row stays empty.
            rvWithButton.setViewVisibility(R.id.eventImageSmall, View.GONE);
            rvWithButton.setViewVisibility(R.id.textText, View.GONE);

            final String s = Global.Store.EventListFilter.GetNonDefaultFilterCaptionList();
            EventLog.Write("SelectedEventListFilter: " + s);
            if ( !s.isEmpty() ) {
                final String text = Global.String(R.string.eventFilterSelected) + ": " + s;
                rvWithButton.setViewVisibility(R.id.eventImageSmall, View.VISIBLE);
                rvWithButton.setViewVisibility(R.id.textText, View.VISIBLE);
                ColorTB color = new ColorTB("fontColor", R.string.constDefaultFontColor, R.string.constDefaultBackGroundColor);
                Widget.SetText(rvWithButton, R.id.textText, text, color, Global.GetSmallFontSize(null), false);
                rvWithButton.setImageViewResource(R.id.eventImageSmall, android.R.drawable.btn_star);
                // Tapping the notice sends the shared broadcast that resets the event filter to
                // default.
                Widget.SetOnClick(rvWithButton, R.id.textRoot, GetSetByDefaultIntent(), Item(forWidget));
            }
            return rvWithButton;
        }
    }

    ///////////////////
    //БЛИЖАЙШЕЕ СОБЫТИЕ
    ///////////////////
    class NearestEventScrollItem extends BorderedScrollItem {
        NearestEventScrollItem(){
        }

        @Override
        RemoteViews CreateRemoteViews(boolean forWidget) {
            // With no nearest event the shared empty views are returned.
            if ( Global.EventList().Nearest != null )
                return Global.EventListView.CreateEventRemoteViews(mFontSize, Global.EventList().Nearest, forWidget, this, GetWidgetType());
            else
               return mEmptyRemoteViews;
        }
    }

    class ContentProviderCheckScrollItem extends ScrollItem {
        private ContentProviderCheck mCheck;
        ContentProviderCheckScrollItem(ContentProviderCheck check) {
            mCheck = check;
        }
        @Override
        RemoteViews CreateRemoteViews(boolean forWidget) {
           // The failed provider check draws its own message.
           return mCheck.CreateRemoteViews(Item(forWidget));
        }
    }

    class PermissionErrorMessageScrollItem extends ScrollItem {
        private PermissionCheck mCheck;
        PermissionErrorMessageScrollItem(PermissionCheck check) {
            mCheck = check;
        }
        @Override
        RemoteViews CreateRemoteViews(boolean forWidget) {
           // The failed permission check draws its own error message.
           return mCheck.CreateErrorRemoteViews(Item(forWidget));
        }
    }

    ///////////////////
    //ИНФОРМАЦИОННОЕ СООБЩЕНИЕ
    ///////////////////
    class StatusScrollItem extends ScrollItem{
        /**
         * Shows the current progress message, trimmed and with two leading spaces, in the status
         * color. The row collapses when the message is empty, and a tap opens the event-list
         * context menu.
         */
        StatusScrollItem() {
        }

        @Override
        RemoteViews CreateRemoteViews(boolean forWidget) {
            RemoteViews rvWithButton = Widget.RemoteViews(R.layout.text_width_fill, R.layout.text_width_fill_nosh);

            rvWithButton.setViewVisibility(R.id.eventImageSmall, View.GONE);
            String text = Global.WSStatusMessage.GetProgressMessage().trim();
            rvWithButton.setViewVisibility(R.id.textRoot, text.length() > 0 ? View.VISIBLE : View.GONE);
            if ( text.length() > 0 ) {
                text = "  " + text;
                Widget.SetText(rvWithButton, R.id.textText, text, StatusMessage.GetColor(), Global.GetSmallFontSize(null), false);

                Intent intent = EventListView.CreateContextMenuIntent(0, null);
                Widget.SetOnClick(rvWithButton, R.id.textRoot, intent, Item(forWidget));
            }
            return rvWithButton;
        }
    }
}
