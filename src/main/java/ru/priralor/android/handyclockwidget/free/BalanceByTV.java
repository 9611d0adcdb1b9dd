/*
 * Loads TV programme listings from accounts and balances in a content provider and turns each
 * programme into an event in the global event list. UpdateSheduleList puts accounts of the two
 * recognised provider types into SheduleIDList, with one Shedule per account. Each Shedule's Read
 * then replaces its events with its balance rows, taken from the provider or, when
 * Prefs.TestContentProviderData() is set, from built-in sample rows. Update does this on the
 * caller's thread, while QuickUpdate does it in an AsyncTask and then refreshes filters, widgets
 * and lists. Per-schedule filters decide whether a schedule is read at all and which programmes
 * reach the widget. Entries are added to and removed from SheduleIDList and each schedule's event
 * list under the BalanceByTV instance's lock.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class BalanceByTV implements Serializable
{
    /**
     * Maps an account _id from the provider to its schedule. Entries are put only in
     * UpdateSheduleList and AddSheduleTest, each inside synchronized(this), and are removed only
     * by Clear.
     */
    HashMap<Long,Shedule> SheduleIDList = new HashMap<Long, Shedule>();
    /**
     * Raised by the Shedule constructor to the highest schedule ID created so far. The shown code
     * never lowers it.
     */
    private long MaxID;
    /**
     * Raised by both data-carrying TVEvent constructors to the highest event ID created so far.
     */
    private long MaxEventID;

    private static final String PROVIDERTYPE_100017 = "100017";
    /**
     * Category labels compared with the second " - " part of a balance value in SetData. They are
     * compared with equals, so the provider text must match exactly.
     */
    private static final String TYPE_FILM = "фильмы";
    private static final String TYPE_CURIOUS = "познавательное";
    private static final String TYPE_CHILD = "детям";
    private static final String TYPE_SERIAL = "сериалы";
    private static final String TYPE_LEISURE = "досуг";
    private static final String TYPE_INFO = "инфо";
    private static final String TYPE_SPORT = "спорт";
    static final String TYPE_OTHER = "другое";
    private static final String OTHER_RU_TVYANDEX = "other_ru_tvyandex";

    /**
     * The known categories. A TVTypeFilter created with aOther set treats every event type missing
     * from this list as its own.
     */
    ArrayList<String> TypeList = new ArrayList<String>();

    /**
     * Reads a preference that defaults to false when it has never been stored.
     */
    public static boolean ShowEventType() { return Global.GetPref( "showBalanceBYTVShedule", false ); }


    /**
     * Builds a new ColorTB on each call from the preference key for the default TV colour, with
     * string resources for the foreground and background defaults.
     */
    private static ColorTB GetColor() { return new ColorTB( "tvSheduleEventDefaultColor", R.string.constDefaultTVSheduleColor, R.string.constDefaultTVSheduleColorBackground ); }

    protected static final String cLocationSep = "—";


    public BalanceByTV()
    {
        // The list is new and already empty here. The add order below fixes the order of TypeList.
        TypeList.clear();
        TypeList.add( TYPE_FILM );
        TypeList.add( TYPE_CURIOUS );
        TypeList.add( TYPE_CHILD );
        TypeList.add( TYPE_SERIAL );
        TypeList.add( TYPE_LEISURE );
        TypeList.add( TYPE_INFO );
        TypeList.add( TYPE_SPORT );
        TypeList.add( TYPE_OTHER );
    }

    /**
     * Reads the account list again only when asked to. It then calls Read on every schedule with
     * UpdateAllEventList.No, so the list adapter is not refreshed from this thread. Read does
     * nothing for schedules that are not marked NeedsRead or not wanted by the user.
     */
    void Update( boolean aUpdateList )
    {
        EventLog.Write( String.format( "TV.Update(%s)", aUpdateList ) );
        if ( aUpdateList )
            UpdateSheduleList();
        for (Shedule s: SheduleIDList.values())
            s.Read( EventList.UpdateAllEventList.No );
    }

    void Clear()
    {
        // The TVEvents and the schedules are removed together under the lock, so a Read running in
        // parallel cannot re-add events of a schedule that is being dropped. Clearing the nearest
        // event happens afterwards, outside the lock.
        synchronized (this) {
            Global.EventList().RemoveAllEventWithClass( Shedule.TVEvent.class );
            SheduleIDList.clear();
        }
        Global.EventList().SetNearest(null);
    }

    static boolean IsProviderType( Cursor c )
    {
        // Reads the provider type from the cursor's current row, so the cursor must already be
        // positioned on an account row.
        return IsProviderType( c.getString( c.getColumnIndex( "account_provider_type" ) ) );
    }

    static boolean IsProviderType( String ProviderType )
    {
        // Null-safe. Only the two exact provider strings give true: "100017" is accepted, while
        // null and any other text are rejected.
        return (ProviderType != null) && ( ProviderType.equals( PROVIDERTYPE_100017 ) || ProviderType.equals( OTHER_RU_TVYANDEX ) );
    }

    private static String IsProviderTypeSQL()
    {
        // Produces the filter account_provider_type IN ( '100017', 'other_ru_tvyandex' ). It
        // selects the same accounts that IsProviderType accepts.
        return String.format( "%s IN ( '%s', '%s' )", "account_provider_type", PROVIDERTYPE_100017, OTHER_RU_TVYANDEX );
    }

    void QuickUpdate( ArrayList<AbsBalanceList.BaseAccount> aList )
    {
        // Looks for the first account that is either already a schedule or has a TV provider type.
        // Only that one match is handled, because of the break. The cast to BalanceByList.Account
        // runs only when the ID is not already a schedule key, so every such item must be of that
        // class.
        for ( AbsBalanceList.BaseAccount i: aList )
        {
            if ( SheduleIDList.containsKey(i.ID) || IsProviderType( ((BalanceByList.Account)i).ProviderType ) )
            {
                // While the event list is being updated, the matching account changes nothing and
                // the loop still stops.
                if ( !Global.EventList().IsUpdating )
                {
                    // The filters are rebuilt right after the schedule list may have changed and
                    // before any schedule is read. A new schedule's filters therefore exist before
                    // its events arrive.
                    boolean needsEventListFilterCreate = UpdateSheduleList();
                    Global.EventListFilter().Create();
                    // The first schedule that needs reading and is wanted starts one background
                    // task and returns. That task calls Update, which reads every schedule, so the
                    // others are covered too. Returning also skips the filter rebuild below,
                    // because onPostExecute rebuilds the filters anyway.
                    for (Shedule shedule : SheduleIDList.values())
                        if ( shedule.NeedsRead && shedule.IsNeededByUser )
                        {
                            new AsyncTask<Boolean, Void, Void>() {
                                protected void onPreExecute()
                                {
                                    // Runs on the UI thread before the background work and shows
                                    // the TV-schedule updating status.
                                    Global.WSStatusMessage.SetUpdating( R.string.preferenceScreenTVShedule );
                                }
                                protected Void doInBackground(Boolean... params) {
                                    long tickCount = DateTime.NowLong();
                                    // Saves the current time first, so every time comparison
                                    // during the reads uses one fixed "now". Update gets false
                                    // because the account list was already refreshed on the
                                    // calling thread.
                                    DateTime.SaveNow();
                                    Update(params[0]);
                                    EventLog.Write( "TV.QuickUpdate" + String.format( ", elapsed %d ms, ", DateTime.NowLong() - tickCount ) + Global.EventList().GetInfo() );
                                    return null;
                                }

                                // Runs on the UI thread. It rebuilds the filters for the new
                                // events, clears the status line, refreshes the list adapter, list
                                // view and scrolling widget, and requests a redraw.
                                protected void onPostExecute( Void v ) {
                                    Global.EventListFilter().Create();
                                    Global.WSStatusMessage.Set("");
                                    Global.EventList().AllEventListAdapterObj.Update();
                                    Global.EventListView.SetNeedsUpdate();
                                    Global.ScrollRemoteFactorySetNeedUpdate();
                                    Global.EventList().NotifyToDraw( "QuickUpdateTV.onPostExecute", false, false );
                                }
                            }.execute( false );
                            return;
                        }
                    // Reached only when no schedule needed reading. The filters and list are still
                    // refreshed if the schedule list itself changed.
                    if ( needsEventListFilterCreate )
                    {
                        Global.EventListFilter().Create();
                        Global.EventListView.SetNeedsUpdate();
                    }
                }
                break;
            }
        }

    }

    /**
     * Returns true when a schedule was added or when a schedule's status, caption or error text
     * changed. Callers use this to decide whether the filters must be rebuilt. Accounts come from
     * the provider, filtered by IsProviderTypeSQL.
     */
    private boolean UpdateSheduleList()
    {
        boolean result = false;
        if ( Prefs.TestContentProviderData() )
            result = UpdateSheduleListTest();
        else
        {
            Cursor aAccountList = Global.Store.WSBalanceByList.GetCursor( BalanceByList.GetAccountsUri(), IsProviderTypeSQL(), null );
            if (aAccountList != null)
            {
                while ( aAccountList.moveToNext() )
                {
                    long AccountID = aAccountList.getLong( aAccountList.getColumnIndex( "_id" ) );

                    String Name = aAccountList.getString( aAccountList.getColumnIndex( "account_name" ) );
                    String ErrorMessage = aAccountList.getString( aAccountList.getColumnIndex( "account_error_message" ) );
                    int UpdateStatus = aAccountList.getInt( aAccountList.getColumnIndex( "account_status" ) );
                    long LastUpdateTime = DateTime.UTCToLong( aAccountList.getLong( aAccountList.getColumnIndex( "account_update_time" ) ) );
                    // An account is used only when DateTime.GetDate of its update time plus
                    // MillsInDay is at least SavedTodayLong. Accounts failing this test are
                    // neither added nor refreshed, and existing entries for them keep their
                    // earlier values.
                    if ( DateTime.GetDate( LastUpdateTime ) + DateTime.MillsInDay >= DateTime.SavedTodayLong ) {
                        if (!SheduleIDList.containsKey(AccountID)) {
                            synchronized (this) {
                                SheduleIDList.put(AccountID, new Shedule(AccountID, Name, 0, UpdateStatus, ErrorMessage));
                                result = true;
                            }
                        }
                        // Every account seen here is kept. LastUpdateTimeReal records the
                        // provider's latest update time, to be compared with the time of the last
                        // read.
                        SheduleIDList.get( AccountID ).IsDeleted = false;
                        SheduleIDList.get( AccountID ).LastUpdateTimeReal = LastUpdateTime;
                        // Re-reading is needed when the provider has updated since the last read
                        // or the account was renamed. For example, a last read at provider time
                        // 100 followed by a real time of 200 sets NeedsRead.
                        if ( SheduleIDList.get( AccountID ).LastUpdateTime < SheduleIDList.get( AccountID ).LastUpdateTimeReal || !SheduleIDList.get( AccountID ).Caption.equals( Name ) )
                            SheduleIDList.get( AccountID ).NeedsRead = true;
                        // Status fields are copied and a change is reported when status, name or
                        // error text differs. A new error text counts only when the stored text is
                        // non-null.
                        if ( SheduleIDList.get( AccountID ).UpdateStatus != UpdateStatus || !SheduleIDList.get( AccountID ).Caption.equals( Name ) || (SheduleIDList.get( AccountID ).ErrorMessage != null && !SheduleIDList.get( AccountID ).ErrorMessage.equals( ErrorMessage )) ) {
                            SheduleIDList.get( AccountID ).UpdateStatus = UpdateStatus;
                            SheduleIDList.get( AccountID ).ErrorMessage = ErrorMessage;
                            SheduleIDList.get( AccountID ).Caption = Name;
                            result = true;
                        }
                    }
                }
                EventList.CloseCursor( aAccountList );
            }
            // Every TVEvent of every schedule is taken off the event list, so every schedule is
            // read again.
            Global.EventList().RemoveAllEventWithClass( Shedule.TVEvent.class );
            for ( Shedule aShedule : SheduleIDList.values() )
                aShedule.NeedsRead = true;
            EventList.CloseCursor( aAccountList );
        }
        return result;
    }

    private boolean UpdateSheduleListTest()
    {
        // Test mode throws away all schedules and events, then builds one sample schedule.
        Clear();
        AddSheduleTest(1, "Shedule1" );
        EventLog.Write( "TV.UpdateSheduleListTest" );
        // Returns false, so QuickUpdate does not rebuild the filters a second time for test data.
        return false;
    }

    private void AddSheduleTest(long aID, String aShedule) {
        long today = DateTime.SavedTodayLong;
        // The sample schedule's last update time is set to SavedTodayLong plus twelve hours, with
        // status 1 and an empty error text.
        Shedule result = new Shedule( aID, aShedule, today + DateTime.MillsInHour * 12, 1,"" );
        synchronized (this) {
            SheduleIDList.put( result.ID, result );
        }
        result.IsDeleted = false;
        // This runs after the constructor's filters may already have set IsNeededByUser. Setting
        // it to false again means the sample rows are read only after a filter is shown again.
        result.IsNeededByUser = false;
        result.LastUpdateTimeReal = result.LastUpdateTime;
        result.NeedsRead = true;
    }


    /**
     * One TV schedule, matching one provider account. It owns the events it has added to the
     * global list and the filters that control them. Its inner classes reach the enclosing
     * BalanceByTV for the shared map, TypeList and lock.
     */
    class Shedule implements Serializable
    {
        long ID;
        /**
         * Starts true, so a new schedule is read the first time it is wanted. Read clears it, and
         * UpdateSheduleList sets it again.
         */
        boolean NeedsRead = true;
        /**
         * The provider update time as of the last Read. UpdateSheduleList compares it with
         * LastUpdateTimeReal.
         */
        private long LastUpdateTime;
        private String ErrorMessage;
        private int UpdateStatus;
        String Caption = "";
        /**
         * Set to true whenever any of this schedule's filters is shown. Hiding a filter does not
         * reset it, so a schedule stays readable once it has been wanted.
         */
        boolean IsNeededByUser = false;
        private boolean IsDeleted = false;
        long LastUpdateTimeReal;

        /**
         * The order of these checks matters. The account currently being updated counts as OK, and
         * so does status 3, even with no events. Next, an empty event list for a wanted schedule
         * is not OK. After that, status 1 is OK, as is status 100 with an error mentioning
         * CursorWindow. For example, status 2 with no events and IsNeededByUser set gives false,
         * and status 2 with events gives true.
         */
        boolean IsStatusOK()
        {
            if ( Global.Store.WSBalanceByList.GetUpdatingAccountID() == ID )
                return true;
            if (UpdateStatus == 3 )
                return true;
            if (mList.size() == 0 && IsNeededByUser)
                return false;
            if (UpdateStatus == 1 )
                return true;
            if (ErrorMessage != null && ErrorMessage.contains("CursorWindow") && UpdateStatus == 100 )
                return true;
            return ( UpdateStatus == 1 || UpdateStatus == 2 || UpdateStatus == 3 );
        }

        boolean IsStatusUpdating()
        {
            return BalanceByList.IsAccountStatusUpdating(UpdateStatus);
        }

        /**
         * Both filters are created in the Shedule constructor. TVEvent.IsVisibleInWidget reads
         * their IsShown flags to decide widget visibility.
         */
        TVShowSelectedFilter ShowSelectedFilter = null;
        TVShowNowPlayingFilter ShowNowPlayingFilter = null;

        /**
         * A filter that matches no event by itself, since IsForEvent returns false. Its IsShown
         * flag makes selected programmes visible in the widget.
         */
        class TVShowSelectedFilter extends EventListFilter.BaseFilter
        {

            TVShowSelectedFilter()
            {
                // A qualified superclass constructor call: BaseFilter is an inner class of the
                // global EventListFilter instance, so that instance becomes the enclosing object.
                // The stored shown and default flags are loaded right after it.
                Global.EventListFilter().super(null, "Выбранные", "TVSeletced_", Event.TVSheduleFiterCode);
                SetIsShown(Global.GetPref(GetKeyIsShown(), true), false);
                IsDefault = Global.GetPref( GetKeyIsDefault(), false );
            }

            boolean IsForEvent(Event aEvent)
            {
                return false;
            }

            /**
             * Showing the filter marks the schedule as wanted and reads it at once, with a
             * list-adapter refresh. Hiding the filter only updates the base flag.
             */
            void SetIsShown( boolean aIsShown, boolean aMain )
            {
                super.SetIsShown( aIsShown, aMain );
                if ( aIsShown )
                {
                    IsNeededByUser = true;
                    Read( EventList.UpdateAllEventList.Yes );
                }
            }

        }

        /**
         * A filter that matches no event by itself. Its IsShown flag makes programmes that are
         * currently running visible in the widget.
         */
        class TVShowNowPlayingFilter extends EventListFilter.BaseFilter
        {
            TVShowNowPlayingFilter()
            {
                Global.EventListFilter().super(null, "Сейчас", "TVPlayingNow_", Event.TVSheduleFiterCode );
                SetIsShown(Global.GetPref(GetKeyIsShown(), true), false);
                IsDefault = Global.GetPref( GetKeyIsDefault(), false );
            }

            boolean IsForEvent(Event aEvent)
            {
                return false;
            }

            /**
             * Same effect as for the selected filter: showing it marks the schedule as wanted and
             * reads it.
             */
            void SetIsShown( boolean aIsShown, boolean aMain )
            {
                super.SetIsShown( aIsShown, aMain );
                if ( aIsShown )
                {
                    IsNeededByUser = true;
                    Read( EventList.UpdateAllEventList.Yes );
                }
            }
        }


        /**
         * A filter for one programme category, keyed by "TVType_" plus its title. It is built as
         * "other" when aOther is set.
         */
        class TVTypeFilter extends EventListFilter.BaseFilter
        {
            boolean mOther;
            public TVTypeFilter( EventListFilter.Group aGroup, String aTitle, boolean aOther )
            {
                Global.EventListFilter().super( aGroup, aTitle, "TVType_" + aTitle, Event.TVSheduleFiterCode );
                mOther = aOther;
                SetIsShown( Global.GetPref( GetKeyIsShown(), true ), false );
                IsDefault = Global.GetPref(GetKeyIsDefault(), false);
            }

            boolean IsForEvent(Event aEvent)
            {
                // An event the base filter rejects stays rejected. The cast below assumes that
                // every event passing the base check is a TVEvent.
                boolean result = super.IsForEvent( aEvent );
                if ( !result )
                    return result;
                TVEvent e = (TVEvent)aEvent;
                // For the "other" filter, any type missing from TypeList matches, a null type
                // included. For example, the sample type "Type1" matches here.
                if ( mOther && !TypeList.contains( e.Type ) )
                    return true;
                // Otherwise the type must equal Caption. A null type leaves the base result, true,
                // in place.
                if ( e.Type != null )
                    result = e.Type.equals(Caption);
                return result;
            }

            /**
             * Showing any type filter also marks the schedule as wanted and triggers a read.
             */
            void SetIsShown( boolean aIsShown, boolean aMain )
            {
                super.SetIsShown( aIsShown, aMain );
                if ( aIsShown )
                {
                    IsNeededByUser = true;
                    Read( EventList.UpdateAllEventList.Yes );
                }
            }
        }

        /**
         * The events this schedule has successfully added to the global list. It is cleared and
         * filled under the BalanceByTV lock. Read uses it to put back the events of the other
         * schedules.
         */
        ArrayList<TVEvent> mList = new ArrayList<TVEvent>();

        /**
         * Creating the two filters can already run Read. Each filter constructor calls SetIsShown
         * with the stored flag, which defaults to true, and that sets IsNeededByUser while
         * NeedsRead is still true. The fields assigned afterwards therefore overwrite what that
         * read set, and the schedule is not yet in SheduleIDList while it reads.
         */
        Shedule( long aID, String aCaption, long aLastUpdateTime, int aUpdateStatus, String aErrorMessage )
        {
            ID = aID;
            if ( MaxID < ID )
                MaxID = ID;
            Caption = aCaption;
            ShowSelectedFilter = new TVShowSelectedFilter();
            ShowNowPlayingFilter = new TVShowNowPlayingFilter();
            LastUpdateTime = aLastUpdateTime;
            UpdateStatus = aUpdateStatus;
            ErrorMessage = aErrorMessage;
        }


        String GetWhereSQL()
        {
            // For ID 5 this gives "(balance_account_id=5) and (balance_status <> 2)", so rows with
            // balance status 2 are never loaded.
            return "(balance_account_id=" + ID + ")" + " and (balance_status <> 2)";
        }

        void Read( EventList.UpdateAllEventList aUpdateListView )
        {
            // Work happens only for a schedule that is both stale and wanted. NeedsRead is cleared
            // before reading, so a failed read is not retried until something sets the flag again.
            if ( NeedsRead && IsNeededByUser )
            {
                long aStartTime = DateTime.NowLong();
                DateTime.SaveNow();
                NeedsRead = false;
                // This removes the TVEvents of all schedules, then puts back those of the other
                // schedules.
                synchronized (BalanceByTV.this) {
                    Global.EventList().RemoveAllEventWithClass( TVEvent.class );
                    mList.clear();
                    for ( Shedule s : SheduleIDList.values() )
                        if ( s != this )
                            for ( TVEvent e : s.mList )
                                Global.EventList().AddEvent( e );
                }
                if ( Prefs.TestContentProviderData() )
                    ReadFromTest();
                else
                    ReadFromDB();
                // Marks the data as current up to the provider time seen. UpdateSheduleList then
                // requests another read only after that time advances.
                LastUpdateTime = LastUpdateTimeReal;
                // Only callers on the UI path pass Yes. Update and QuickUpdate pass No and refresh
                // the adapter themselves.
                if ( aUpdateListView == EventList.UpdateAllEventList.Yes )
                    Global.EventList().AllEventListAdapterObj.Update();
                EventLog.Write( "TV.Shedule.Read " + Caption + String.format( ", elapsed %d ms, ", DateTime.NowLong() - aStartTime ) );
            }
        }

        void ReadFromDB()
        {
            // The rows are this account's balances, ordered by _id.
            Cursor aBalanceList = Global.Store.WSBalanceByList.GetCursor( BalanceByList.GetBalancesUri(), GetWhereSQL(), "_id" );
            if ( aBalanceList != null )
            {
                while ( aBalanceList.moveToNext() )
                {
                    // The column indexes are set on every row. TVEvent(Cursor) relies on them
                    // being set for this cursor.
                    BalanceByList.InitColumnIndex( aBalanceList );
                    // Balance rows whose name contains "empty" are skipped and produce no event.
                    if ( aBalanceList.getString(  BalanceByList.mfiBalanceName ).contains( "empty" ) )
                        continue;

                    TVEvent e = new TVEvent( aBalanceList );
                    // An event is kept in mList only when the global list accepted it. Rejected
                    // events are therefore not re-added when another schedule is read.
                    if ( Global.EventList().AddEvent( e ) )
                        synchronized (BalanceByTV.this) {
                            mList.add(e);
                        }
                }
                EventList.CloseCursor( aBalanceList );
            }
        }

        private String GetTestBalance( String aBegin, String aEnd, String aChannel, String aTitle, String aType, String aDesc )
        {
            // Builds a row in the provider's format, name and value joined by "=". For example,
            // ("15:00", "15:30", "Ch1", "Title11", TYPE_FILM, "Desc11") gives "YYYY-MM-DDT15:00 -
            // YYYY-MM-DDT15:30.Ch1=Title11 - фильмы - Desc11", with today's date.
            return GetTestDateTime( aBegin ) + " - " + GetTestDateTime( aEnd ) + "." + aChannel + "=" + aTitle + " - " + aType + " - " + aDesc;
        }

        private String GetTestDateTime(String aBegin) {
            Calendar currentTime = DateTime.Today();
            // Calendar.MONTH counts from zero, hence the +1. Month and day are zero-padded to two
            // digits to match what GetDateTime splits.
            return String.format( "%02d-%02d-%02dT%s", currentTime.get( Calendar.YEAR ), currentTime.get( Calendar.MONTH ) + 1, currentTime.get( Calendar.DAY_OF_MONTH ), aBegin );
        }

        void ReadFromTest()
        {
            ArrayList<String> aBalanceList = new ArrayList<String>();
            // The first sample spans from one hour before now to one hour after, so it is always
            // running and exercises the now-playing path.
            aBalanceList.add( GetTestBalance( DateTime.TimeToStringMin(DateTime.NowLong() - DateTime.MillsInHour), DateTime.TimeToStringMin(DateTime.NowLong() + DateTime.MillsInHour), "Ch1", "Title11Long Long Long Long Long Long Long Long Long ", TYPE_FILM, "2016 [\"Россия\"] 12+" ) );
            aBalanceList.add( GetTestBalance( "15:00", "15:30", "Ch1", "Title11", TYPE_FILM, "Desc11" ) );
            aBalanceList.add( GetTestBalance( "16:00", "16:30", "Ch1", "Title12", "Type1", "Desc12" ) );
            aBalanceList.add( GetTestBalance( "16:30", "17:30", "Ch2", "Title21", TYPE_CHILD, "Desc21 Desc21Desc21 Desc21Desc21Desc21 Desc21Desc21Desc21Desc21 Desc21 Desc21 Desc21 D esc21 Desc21Desc21Desc21Desc21Desc21Desc21 D esc21 D esc21 Desc21 Desc21 D esc21 Desc21 Desc21 Desc21 " ) );
            // Sample event IDs are ID*1000 upward. Schedule 1 gets 1000 to 1003, which keeps IDs
            // of different test schedules apart.
            long eventID = ID * 1000;
            synchronized (BalanceByTV.this) {
                for (String Value : aBalanceList) {
                    // Splitting at "=" gives the name part and the value part that SetData
                    // expects.
                    String[] Splitted = TextUtils.split(Value, "=");
                    TVEvent e = new TVEvent(ID, eventID,
                            Splitted[0], Splitted[1]);
                    eventID++;
                    if (Global.EventList().AddEvent(e))
                        mList.add(e);
                }
            }
        }


        /**
         * One programme. As an inner class of Shedule, it reaches its own schedule's filters in
         * IsVisibleInWidget.
         */
        public class TVEvent extends Event
        {
            static final String ClassName = "TVEvent";
            long SheduleID;
            String ErrorText = "";

            @Override
            public String GetIDForVisibility()
            {
                // Visibility is keyed by type plus title only, so hiding a programme also hides
                // same-titled programmes of the same type on other channels or at other times.
                return String.valueOf(Type + Title);
            }

            String Title;
            String Desc;
            String Channel;
            String Type;
            String Url = "";

            @Override
            public String GetCaptionForID() {
                // The caption ID combines the class name, channel and start time, so two
                // programmes on one channel at one start time share it.
                return ClassName + Channel + EventDate;
            }

            @Override
            public void SetRemoteViewText( String aText, RemoteViews aViews, int aRes, float d, boolean aShowCaption ) {
                // The caption flag is always passed on as false, and the text view is forced to a
                // single line.
                super.SetRemoteViewText( aText, aViews, aRes, d, false );
                aViews.setBoolean( aRes, "setSingleLine", true );
            }

            @Override
            protected String GetEventCaptionVirtual( boolean aShowCaption, boolean aShowText, boolean aShowTime ) {
                // An error from SetData replaces the whole caption. Otherwise a selected event
                // gets the "(*) " prefix.
                String selected = IsSelected() ? "(*) " : "";
                String Interval = GetInterval(aShowCaption, aShowText);
                if (ErrorText != null && ErrorText.length() > 0)
                    return ErrorText;
                if ( aShowCaption )
                {
                    String Date = DateTime.TimeToStringMin( EventDate ) + " ";
                    // The start time is included only when the programme has not started yet. For
                    // a selected, unstarted film on channel "Ch 1" titled "Title11", the parts are
                    // "(*) ", the interval, the start time with a space, "[Ch1] ", "х/ф.", then
                    // "Title11" and a trailing space.
                    return String.format( "%s%s%s[%s] %s%s %s", selected, Interval, (DateTime.NowLong() > EventDate ? "" : Date), GetChannelShortCaption(), GetTypeShortCaption(), Title, "" );
                }
                else
                    return String.format( "%s%s - %s %s", selected, DateTime.TimeToStringMin(EventDate), DateTime.TimeToStringMin(EndDate), Title );
            }

            String GetChannelShortCaption()
            {
                // Spaces are removed first, then at most three characters are kept. For example,
                // "Ch 1" gives "Ch1", and "TV" stays "TV".
                String channel = Channel.replace( " ", "" );
                return channel.substring( 0, channel.length() < 3 ? channel.length() : 3 );
            }

            String GetTypeShortCaption()
            {
                // The abbreviation is added only when the filter shows more than one type. An
                // unknown type gives "??.".
                if ( !Global.EventListFilter().IsSingleTypeInFilter() )
                    return (Type.equals( TYPE_OTHER ) ? "др" :
                        Type.equals( TYPE_SPORT ) ? "сп" :
                        Type.equals( TYPE_INFO ) ? "и" :
                        Type.equals( TYPE_LEISURE ) ? "дс" :
                        Type.equals( TYPE_SERIAL ) ? "ср" :
                        Type.equals( TYPE_CHILD ) ? "де" :
                        Type.equals( TYPE_CURIOUS ) ? "пз" :
                        Type.equals( TYPE_FILM ) ? "х/ф" : "??" ) + ".";
                else
                    return "";
            }


            String GetInterval( boolean aShowText, boolean aShowTime )
            {
                // For a running programme with the first flag set, this gives elapsed and
                // remaining time as "elapsed..remaining ". A programme starting today shows its
                // time until start, in one of two forms depending on the second flag. Other days
                // give an empty string.
                return ( aShowText && DateTime.NowBetween( EventDate, EndDate ) ?
                        String.format( "%s..%s ", DateTime.IntervalToStringShortCaption( DateTime.SavedNowLong - EventDate ), DateTime.IntervalToStringShortCaption( EndDate - DateTime.SavedNowLong ) ) :
                        ( DateTime.IsTodayDate( EventDate ) ?
                            ( aShowTime ?
                                String.format( "через %s ", DateTime.IntervalFromNowToString(EventDate, true, false) ) :
                                String.format( "(%s) ", DateTime.IntervalFromNowToString(EventDate, true, false) ) ) : "" ) );
            }

            /**
             * Left empty because EventDate and EndDate are set only by SetData, from the row's own
             * start and end times.
             */
            @Override
            public void SetEventDate()
            {
            }

            TVEvent()
            {
                // A placeholder event: no cursor, ID -1, empty text and a plain ColorTB.
                super( null, ClassName ,-1, false, "", new ColorTB() , true, TVEventSortOrder, TVSheduleFiterCode );
            }

            TVEvent( long aSheduleID, long aID, String aName, String aValue )
            {
                // Used for sample rows. The event text is rebuilt as name=value before SetData
                // parses the parts.
                super( null, ClassName, aID, false, aName + "=" + aValue, BalanceByTV.GetColor(), true, TVEventSortOrder, TVSheduleFiterCode );
                if ( MaxEventID < aID )
                    MaxEventID = aID;
                SheduleID = aSheduleID;
                SetData( aName, aValue );
                SmallImageID = R.drawable.pref_tv_small;
            }

            TVEvent( Cursor aCursor )
            {
                // Column positions come from BalanceByList, so InitColumnIndex must already have
                // run for this cursor.
                super( aCursor, ClassName, aCursor.getLong( BalanceByList.mfiBalance_ID ), false, aCursor.getString( BalanceByList.mfiBalanceName ) + "=" + aCursor.getString( BalanceByList.mfiBalanceValueString ), BalanceByTV.GetColor(), true, TVEventSortOrder, TVSheduleFiterCode );
                if ( MaxEventID < ID )
                    MaxEventID = ID;
                SheduleID = aCursor.getLong( BalanceByList.mfiBalanceAccountID );
                String Name = aCursor.getString( BalanceByList.mfiBalanceName );
                String Val = aCursor.getString( BalanceByList.mfiBalanceValueString );
                SetData( Name, Val );
                SmallImageID = R.drawable.pref_tv_small;
            }

            // Name: "<begin> - <end>.<channel>", value: "<title> - <type> - <description>"
            void SetData( String aName, String aValue )
            {
                // Example: name "YYYY-MM-DDT15:00 - YYYY-MM-DDT15:30.Ch1" gives two times and
                // channel "Ch1". Value "Title11 - фильмы - Desc11" gives title, type and
                // description. The split takes a regular expression, hence the escaped dot. Any
                // missing part throws, which the catch turns into ErrorText. Types not listed
                // below keep the constructor's colour.
                try
                {
                    String[] NameSplitted = TextUtils.split(aName, "\\.");
                    String[] times = TextUtils.split( NameSplitted[0], " - " );
                    long timeBegin = GetDateTime( times[0] );
                    long timeEnd = GetDateTime( times[1] );
                    EventDate = timeBegin;
                    EndDate = timeEnd;
                    Channel = NameSplitted[1];
                    String[] Value = TextUtils.split(aValue, " - ");
                    Title = Value[0].trim().replace( "--", "-" );
                    Type = Value[1].trim();
                    Desc = Value[2].trim().replace( "--", "-" );
                    if ( Type.equals(TYPE_CHILD) )
                        DefaultColor = new ColorTB( "tvSheduleTypeChildEventColor", R.string.constDefaultTVSheduleColor, R.string.constDefaultTVSheduleColorBackground );
                    else if ( Type.equals(TYPE_CURIOUS) )
                        DefaultColor = new ColorTB( "tvSheduleTypeCuriousEventColor", R.string.constDefaultTVSheduleColor, R.string.constDefaultTVSheduleColorBackground );
                    else if ( Type.equals(TYPE_FILM) )
                        DefaultColor = new ColorTB( "tvSheduleTypeFilmEventColor", R.string.constDefaultTVSheduleColor, R.string.constDefaultTVSheduleColorBackground );
                    else if ( Type.equals(TYPE_INFO) )
                        DefaultColor = new ColorTB( "tvSheduleTypeInfoEventColor", R.string.constDefaultTVSheduleColor, R.string.constDefaultTVSheduleColorBackground );
                    else if ( Type.equals(TYPE_LEISURE) )
                        DefaultColor = new ColorTB( "tvSheduleTypeLeisureEventColor", R.string.constDefaultTVSheduleColor, R.string.constDefaultTVSheduleColorBackground );
                    else if ( Type.equals(TYPE_OTHER) )
                        DefaultColor = new ColorTB( "tvSheduleTypeOtherEventColor", R.string.constDefaultTVSheduleColor, R.string.constDefaultTVSheduleColorBackground );
                    else if ( Type.equals(TYPE_SERIAL) )
                        DefaultColor = new ColorTB( "tvSheduleTypeSerialEventColor", R.string.constDefaultTVSheduleColor, R.string.constDefaultTVSheduleColorBackground );
                    else if ( Type.equals(TYPE_SPORT) )
                        DefaultColor = new ColorTB( "tvSheduleTypeSportEventColor", R.string.constDefaultTVSheduleColor, R.string.constDefaultTVSheduleColorBackground );
                }
                catch ( Exception e )
                {
                    // Stores the error text that GetEventCaptionVirtual shows in place of the
                    // caption: the exception, the event date string, the message and one line per
                    // stack frame.
                    ErrorText = e + " (" + EventDateString + ")" + ": " + e.getMessage() + "\n" + GetStackTrace( e );
                }
            }

            private long GetDateTime( String aTimeString ) {
                // Splits "YYYY-MM-DDTHH:MM" at "T", the date at "-" and the time at ":". Seconds
                // are fixed at "0", so "…T15:30" becomes 15:30:00.
                String[] DateTimeSplitted = TextUtils.split(aTimeString, "T");
                String[] Date = TextUtils.split(DateTimeSplitted[0], "-");
                String[] Time = TextUtils.split(DateTimeSplitted[1], ":");
                return DateTime.ToLong( DateTime.GetCalendar(Date[0], Date[1], Date[2], Time[0], Time[1], "0") );
            }

            @Override
            public String toString()
            {
                // Includes GetDaysTo() alongside the parsed fields.
                return String.format( "TVEvent( ID = %d, Title='%s', EventDate = %s, EndDate = %s, DaysTo = %d, Channel='%s', Type='%s' )",
                        ID, Title, DateTime.ToString( EventDate ), DateTime.ToString( EndDate ), GetDaysTo(), Channel, Type );
            }

            @Override
            public String GetDebug()
            {
                // Adds the parsed fields, the end date, the saved "now" and GetDaysBefore() to the
                // base debug text, one per line.
                return super.GetDebug() + String.format( "Title=%s, \n", Title )
                        + String.format( "Channel=%s, \n", Channel ) + String.format( "Type=%s, \n", Type )
                        + String.format( "Desc=%s, \n", Desc ) + String.format( "ErrorText=%s, \n", ErrorText )
                        + String.format( "EndDate=%s, \n", DateTime.ToString( EndDate ) )
                        + String.format( "SavedNowLong=%s, \n", DateTime.ToString( DateTime.SavedNowLong ) )
                        + String.format( "GetDaysBefore()=%d \n", GetDaysBefore() );
            }

            /**
             * Lists each stack frame as "line: method" on its own line.
             */
            String GetStackTrace(Exception e) {
                StackTraceElement[] stack = e.getStackTrace();
                String result="";
                for(StackTraceElement s : stack) {
                    result+=String.valueOf(s.getLineNumber())+": "+s.getMethodName()+"\n";
                }
                return result;
            }

            @Override
            public void SetupTextView( TextView aControl )
            {
                super.SetupTextView(aControl);
            }

            @Override
            public void SetupCreatedEventView( LinearLayout aItemLayout, ColorTB aBackColor )
            {
                super.SetupCreatedEventView( aItemLayout, aBackColor );
                // Adds one line with channel and type below the base event view.
                AddSmallText( aItemLayout, null, Gravity.LEFT, aBackColor, "Канал: " + Channel + ", Тип: " + Type );
            }


            String GetDescriptionString() {
                // HTML for the context menu: channel and type paragraphs, then the justified
                // description.
                return "<p>Канал: " + Channel + "</p><p>Тип: " + Type + "</p><p align=\"justify\" >" + Desc + "</p>";
            }

            @Override
            protected void AddImageViewToListView( LinearLayout aLayout, Activity aActivity )
            {
                // Adds the large TV icon at the top of the list item.
                ImageView image = new ImageView( aLayout.getContext() );
                LinearLayout.LayoutParams controlParams =
                        new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
                controlParams.gravity = Gravity.TOP;
                aLayout.addView( image, controlParams );
                image.setImageResource( R.drawable.pref_tv );
            }


            @Override
            public void AddViewToContextMenu(LinearLayout layout, ContextMenu aMenu)
            {
                // An empty horizontal row is added first. The description WebView with white text
                // and a transparent background follows, then the URL if present, then the select
                // checkbox.
                LinearLayout MyLayout = new LinearLayout( Global.Context );
                MyLayout.setOrientation( LinearLayout.HORIZONTAL );
                MyLayout.setGravity( Gravity.CENTER );
                layout.addView( MyLayout );
                WebView w = new WebView(layout.getContext());
                w.loadData( "<html><body><font color=\"white\"><p >" + GetDescriptionString() + "</p><color></body></html>", "text/html; charset=utf-8", "utf-8");
                w.setBackgroundColor( Color.TRANSPARENT );
                layout.addView( w );
                if ( !Url.equals("") ) {
                    TextView t1 = AddSmallText(layout, null, Gravity.CENTER, null, Url);
                    t1.setLines(2);
                }

                CreateCBSelected( layout, aMenu );
            }


            void CreateCBSelected( LinearLayout aParent, ContextMenu aActivity )
            {
                // The checkbox starts from IsSelected, so an ended programme shows as unchecked
                // even if its preference is still true.
                CheckBox cb = AddCheckBox(aParent, null, R.string.select);
                cb.setChecked( IsSelected() );
                cb.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Saves the choice and refreshes the list and the widget. Every event of
                        // the same schedule is invalidated under the lock, and then the menu
                        // activity is closed.
                        SetSelected( isChecked );
                        Global.EventListView.SetNeedsUpdate();
                        Global.ScrollRemoteFactorySetNeedUpdate();
                        synchronized (BalanceByTV.this) {
                            for( Event e: SheduleIDList.get( SheduleID ).mList )
                                e.InvalidateCache();
                        }
                        Global.EventList().NotifyToDraw( "TV event Selected", false, false );
                        aActivity.finish();
                    }
                } );
            }

            @Override
            public boolean IsVisibleInWidget()
            {
                // A hidden event never shows. Otherwise a running programme shows when the
                // now-playing filter is shown, and a selected one shows when the selected filter
                // is shown. All other cases go to the base rule.
                if ( EventVisibility.IsHidden(this) )
                    return false;
                if ( DateTime.NowBetween( EventDate, EndDate ) && ShowNowPlayingFilter.IsShown )
                    return true;
                if ( IsSelected() && ShowSelectedFilter.IsShown )
                    return true;
                return super.IsVisibleInWidget();
            }

            @Override
            public void SetVisibleEndDate()
            {
                // Visibility in the widget ends when the programme ends, not at its start.
                VisibleEndDate = EndDate;
            }

            @Override
            long GetHideVisibilityMills()
            {
                // The maximum long value is returned as the hide-visibility duration.
                return Long.MAX_VALUE;
            }

            @Override
            public int GetDaysBefore() {
                // A fixed look-ahead of seven days for TV events.
                return 7;
            }

            boolean IsSelected()
            {
                // Selection expires by itself once the saved "now" passes EndDate. For example, a
                // programme ending at 15:30 counts as unselected from then on, even though its
                // preference stays true.
                return Global.GetPref( GetSelectedKey(), false ) && DateTime.SavedNowLong <= EndDate;
            }

            private void SetSelected( boolean aIsSelected )
            {
                SharedPreferences.Editor editor = Global.Prefs_2.edit();
                editor.putBoolean( GetSelectedKey(), aIsSelected );
                Global.PrefsCommitAsync( editor );
            }

            private String GetSelectedKey()
            {
                // The remainder by MillsInDay drops whole days from the start time. The same type
                // and title at the same time of day on a later day therefore share the key and
                // stay selected.
                return "TVEventSeleted_" + Type + Title + (EventDate % DateTime.MillsInDay);
            }

        }
    }

}
