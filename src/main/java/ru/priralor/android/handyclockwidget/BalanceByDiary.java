/*
 * Turns school-diary accounts and their balance rows into calendar-style events: each lesson, its
 * mark, homework and timetable details. Update picks real content-provider data or built-in sample
 * data. UpdateReal first reads accounts, keeping those whose provider type matches, into List
 * keyed by account id. It then reads their balance rows and routes each through
 * Diary.ProcessBalance, which either attaches timetable text to an existing lesson or creates a
 * DiaryEvent. All events are finally pushed into the global event list. List and every
 * DiaryEventList are guarded by the monitor of the owning BalanceByDiary instance, which the UI
 * code also locks.
 */
package ru.priralor.android.handyclockwidget;

import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class BalanceByDiary implements Serializable {
    /**
     * Maps account id to its Diary. It is cleared and refilled by each UpdateReal or UpdateTest,
     * and must be read under synchronized(this).
     */
    HashMap<Long, Diary> List = new HashMap<Long, Diary>();
    /**
     * Set to false at the start of UpdateReal and back to true only once the accounts cursor is
     * obtained, so a missing provider leaves it false.
     */
    boolean LastUpdateSuccess = true;

    /**
     * Reads the user preference that enables diary events; it defaults to off.
     */
    static boolean ShowEventType() {
        return Global.GetPref("showBalanceBYDairy", false);
    };

    /**
     * Reads the provider type column of the current account row; the cursor must already be
     * positioned on a row.
     */
    boolean IsProviderType( Cursor cur ) {
        return IsProviderType( cur.getString( cur.getColumnIndex( "account_provider_type" ) ) );
    }
    /**
     * Accepts only the two literal provider ids; a null type is rejected rather than throwing.
     */
    boolean IsProviderType( String providerType ) {
        return providerType != null && (providerType.equals( "100011" ) || providerType.equals( "other_ru_schoolmosreg" ) );
    }

    private static ColorTB GetDefaultColor() {
        return new ColorTB( "schoolDiaryEventDefaultColor", R.string.constDefaultSchoolDiaryColor, R.string.constDefaultSchoolDiaryColorBackground );
    }

    /**
     * Triggers a background rebuild only when an updated account is already a known diary or has a
     * diary provider type. The cast to BalanceByList.Account runs only when containsKey is false,
     * so unknown accounts must be of that class. If the global event list is mid-update, the
     * request is dropped rather than queued.
     */
    void QuickUpdate( ArrayList<AbsBalanceList.BaseAccount> updatedAccountIDList ) {
        boolean needUpdate = false;
        for( AbsBalanceList.BaseAccount account: updatedAccountIDList )
            if ( List.containsKey( account.ID ) || IsProviderType( ((BalanceByList.Account)account).ProviderType ) ) {
                needUpdate = true;
                break;
            }

        if ( needUpdate )
            if ( !Global.EventList().IsUpdating ) {
                // A local AsyncTask: status text and redraw on the UI thread, the reload off it,
                // then a UI refresh once it finishes.
                class UpdateInnerTask extends AsyncTask<Boolean, Void, Void> {
                    @Override
                    protected void onPreExecute() {
                        Global.WSStatusMessage.Set("Дневник. Обновление...");
                        Global.EventList().NotifyToDraw("Diary.QuickUpdate.onPreExecute", Widget.When.EvenIfScreenOff, false);
                    }

                    @Override
                    protected Void doInBackground(Boolean... params) {
                        long timerStart = DateTime.NowLong();
                        // Freezes the current time before the reload, so date comparisons inside
                        // Update see one consistent moment.
                        DateTime.SaveNow();
                        // Old diary events are removed first, because Update only adds; without
                        // this each quick update would duplicate every lesson.
                        Global.EventList().RemoveAllEventWithClass(Diary.DiaryEvent.class);
                        Update();
                        EventLog.Write("Diary.QuickUpdate" + String.format(", elapsed %d ms, ", DateTime.NowLong() - timerStart) + Global.EventList().GetInfo());
                        return null;
                    }
                    @Override
                    protected void onPostExecute(Void result) {
                        // Filters are rebuilt after the reload, then the adapters, list view and
                        // remote scroll factory are marked stale so every view picks up the new
                        // events.
                        Global.EventListFilter().Create();
                        Global.WSStatusMessage.Set("");
                        Global.EventList().AllEventListAdapterObj.Update();
                        Global.EventListView.SetNeedsUpdate(true);
                        Global.ScrollRemoteFactorySetNeedUpdate();
                        Global.EventList().NotifyToDraw("Diary.QuickUpdate.onPostExecute", false);
                    }
                }
                new UpdateInnerTask().execute(false);
            }
    }

    /**
     * A balance row counts only if its account is in List, its status is not 2, and its value
     * string is present and not a single space. That last check skips placeholder rows.
     */
    private boolean IsDiaryBalance( Cursor cur ) {
        return List.containsKey( cur.getLong(BalanceByList.mfiBalanceAccountID ) ) &&
                cur.getInt(BalanceByList.mfiBalanceStatus ) != 2 &&
                !cur.isNull(BalanceByList.mfiBalanceValueString ) &&
                cur.getString(BalanceByList.mfiBalanceValueString) != null &&
                !cur.getString(BalanceByList.mfiBalanceValueString).equals(" ");
    }

    void Update() {
        if (!Prefs.TestContentProviderData() )
            UpdateReal();
        else
            UpdateTest();
    }
    /**
     * Clears List under the lock before refilling, so readers never see diaries from two loads
     * mixed together.
     */
    void UpdateReal() {

        LastUpdateSuccess = false;
        synchronized ( this ) {
            List.clear();
        }

        // Builds a comma-separated id list such as "5, 9", passed to GetBalanceUriWhere to limit
        // the second query to diary accounts.
        String accountIDList = "";
        Cursor cur = Global.Store.WSBalanceByList.GetCursor( BalanceByList.GetAccountsUri(), null, null );
        if ( cur != null ) {
            LastUpdateSuccess = true;
            while (cur.moveToNext()) {
                if ( IsProviderType( cur ) ) {
                    long id = cur.getLong(cur.getColumnIndex("_id"));
                    synchronized ( this ) {
                        // Diaries are created as inner objects of the global BalanceByDiary, so
                        // their event-list locks use that instance's monitor.
                        List.put(id, Global.BalanceByDiary().new Diary(cur));
                    }
                    if (accountIDList.length() > 0)
                        accountIDList += ", ";
                    accountIDList += id;
                }
            }
            EventList.CloseCursor( cur );
        }

        // Rows are ordered by balance_id. ProcessSheduleInfo can only fill in lessons already
        // added, so a lesson row must come before its schedule row.
        cur = Global.Store.WSBalanceByList.GetCursor( BalanceByList.GetBalancesUri(), BalanceByList.GetBalanceUriWhere( accountIDList ), "balance_id" );
        if ( cur != null ) {
            while (cur.moveToNext()) {
                // Column indexes are refreshed per row before IsDiaryBalance and ProcessBalance
                // read the mfi* fields.
                BalanceByList.InitColumnIndex( cur );
                if ( IsDiaryBalance( cur ) ) {
                    long accountID = cur.getLong(BalanceByList.mfiBalanceAccountID);
                    // Never null here, since IsDiaryBalance already checked that the account id is
                    // a key of List.
                    Diary account = List.get( accountID );
                    account.ProcessBalance( cur );
                }
            }
            EventList.CloseCursor( cur );
        }

        // Events are handed to the global list only after all rows are parsed, so every schedule
        // row has had its chance to enrich its lesson.
        synchronized ( this ) {
            for (Diary diary : List.values())
                for ( Diary.DiaryEvent event: diary.DiaryEventList)
                    Global.EventList().AddEvent( event );
        }
    }

    /**
     * Counts diaries whose schedule filter is shown. GetCaptionText uses it so the diary name is
     * prefixed only when more than one diary is visible.
     */
    int GetShownSheduleCount() {
        int result = 0;
        synchronized ( this ) {
            for (Diary item: List.values())
                if ( item.Filter.IsShown )
                    result++;
        }
        return result;
    }

    /**
     * Fills two sample diaries from fixed strings instead of the content provider, for testing the
     * parsing and display paths.
     */
    void UpdateTest() {
        LastUpdateSuccess = true;
        synchronized ( this ) {
            List.clear();
        }

        // Builds the schedule key prefix for today as "d" followed by four-digit year, two-digit
        // month and two-digit day. The calendar month is zero-based, hence the +1.
        String dateShedule = String.format( "d%04d%02d%02d", DateTime.Today().get( Calendar.YEAR ), DateTime.Today().get( Calendar.MONTH ) + 1, DateTime.Today().get( Calendar.DAY_OF_MONTH ) );
        // Lesson rows use a readable day-and-month date; SetEventDate later splits it into day
        // number and month name.
        String date = DateTime.ToDate( DateTime.Today(), "D MMMMMM", false);
        ArrayList<String> data1 = new ArrayList<String>();
        data1.add( date + " - 1=Математика -  - 3 -  - распечатка" );
        data1.add( "h__" + dateShedule + "_1=\"Математика\" \"Педагог: Иван Иванович Иванов\" \"Время: 10:00-10:45\" \"Место проведения: 19\"" );
        data1.add( date + " - 2=Рус. язык -  - 4 -  - проект стр.101" );
        data1.add( date + " - 3=Чтение -  - 5 -  - пересказ" );

        // A date four days before yesterday, giving a past lesson row so the days-ago and mark
        // display paths are exercised.
        date = DateTime.ToDate( DateTime.PreviousDay( DateTime.PreviousDay( DateTime.PreviousDay( DateTime.PreviousDay( DateTime.YesterdayLong()))  ) ), "D MMMMMM", false);
        data1.add( date + " - 1=Литература - 5 -  -  - ппп" );
        data1.add( date + " - 2=Физ-ра -  - 3 -  - выдлофрадфвыолра" );
        data1.add( date + " - 3=Чтение -  - 2 -  - пересказ 111" );
        date = DateTime.ToDate( DateTime.YesterdayLong(), "D MMMMMM", false);
        data1.add( date + " - 1=Литература -  -  -  - ппп" );
        data1.add( date + " - 2=Физ-ра -  - 5 -  - выдлофрадфвыолра" );
        data1.add( date + " - 3=Чтение -  - 4 -  - пересказ 111" );
        date = DateTime.ToDate( DateTime.Tomorrow(), "D MMMMMM", false);
        data1.add( date + " - 1=Внекл. чтени -  -  -  - ппп" );
        data1.add( date + " - 2=Нем.яз -  -  -  - выдлофрадфвыолра" );
        data1.add( date + " - 3=Ритмика -  -  -  - " );

        ArrayList<String> data2 = new ArrayList<String>();

        // At this point date still holds tomorrow's string, so these rows for the second diary
        // fall on tomorrow.
        data2.add( date + " - 1=Математика -  - 5 - Мододей - распечатка" );
        data2.add( "h__" + dateShedule + "_1=\"Математика\" \"Педагог: Иван Иванович Иванов\" \"Время: 10:00-10:45\" \"Место проведения: 19\"" );
        data2.add( date + " - 2=Рус. язык -  - 4 - с минусом - проект стр.101" );
        data2.add( date + " - 3=Чтение -  - 5 - Охохохох - пересказ" );

        LastUpdateSuccess = true;
        synchronized ( this ) {
            // Both sample diaries get update status 1, which IsStatusOK treats as fine once they
            // have events.
            List.put(1l, Global.BalanceByDiary().new Diary("TestStudent1", 1l, DateTime.NowLong(), 1, "") );
            List.put(2l, Global.BalanceByDiary().new Diary("TestStudent2", 2l, DateTime.NowLong(), 1, "") );
        }
        Global.EventListFilter().Create();
        for ( String item: data1 ) {
            // Each row splits on "=" into a key, the date and lesson number or a schedule id, and
            // a value holding lesson data or timetable text.
            String[] list = TextUtils.split(item, "=");
            List.get( 1l ).ProcessBalance( list[0], list[1] );
        }
        for ( String item: data2 ) {
            String[] list = TextUtils.split(item, "=");
            List.get( 2l ).ProcessBalance( list[0], list[1] );
        }
        synchronized ( this ) {
            for (Diary diary : List.values())
                for ( Diary.DiaryEvent event: diary.DiaryEventList)
                    Global.EventList().AddEvent( event );
        }
    }

    /**
     * Returns the diary for an account id, or null when there is none.
     */
    Diary GetCityByID( long id ) {
        return List.get( id );
    }



    /**
     * One diary account holding its parsed lesson events and the display filter that decides
     * whether its timetable is shown.
     */
    public class Diary implements Serializable {
        String Caption = "";
        long AccountID = 0;
        String Url;
        long UpdateTime = 0;
        String Student;
        protected ArrayList<DiaryEvent> DiaryEventList = new ArrayList<DiaryEvent>();
        /**
         * Created in each constructor with this diary as owner; IsSheduleShown reads its IsShown
         * flag.
         */
        EventListFilter.BalanceBySchoolDiaryFilter Filter = null;
        private int UpdateStatus;
        private String ErrorMessage;

        /**
         * Builds a diary from the current account row. The student text comes from the tariff-plan
         * column, and the update time is converted from UTC.
         */
        public Diary( Cursor cursor ) {
            Caption = cursor.getString( cursor.getColumnIndex( "account_name" ) );
            Student = cursor.getString( cursor.getColumnIndex( "account_tarif_plan" ) );
            AccountID = cursor.getLong( cursor.getColumnIndex( "_id" ) );
            UpdateTime = DateTime.UTCToLong( cursor.getLong( cursor.getColumnIndex( "account_update_time" ) ) );
            UpdateStatus = cursor.getInt( cursor.getColumnIndex( "account_status" ) );
            ErrorMessage = cursor.getString( cursor.getColumnIndex( "account_error_message" ) );
            Filter = Global.EventListFilter().new BalanceBySchoolDiaryFilter( null, this );
        }
        public Diary( String caption, long accountID, long updateTime, int updateStatus, String errorMessage  ) {
            Caption = caption;
            AccountID = accountID;
            UpdateTime = updateTime;
            UpdateStatus = updateStatus;
            ErrorMessage = errorMessage;
            Filter = Global.EventListFilter().new BalanceBySchoolDiaryFilter( null, this );
        }

        /**
         * Adds a lesson from a key and value pair unless the key is a schedule row, which enriches
         * an existing lesson instead.
         */
        void ProcessBalance( String key, String value ) {
            if (!ProcessSheduleInfo(key, value)) {
                DiaryEvent event = new DiaryEvent(key, value);
                synchronized ( BalanceByDiary.this ) {
                    DiaryEventList.add(event);
                }
            }
        }

        /**
         * The cursor form strips the "h__" prefix from the balance id before the schedule check;
         * an ordinary lesson is built from the whole row.
         */
        void ProcessBalance( Cursor cur ) {
            String id = cur.getString( BalanceByList.mfiBalanceID ).replace( "h__", "" );
            String value = cur.getString( BalanceByList.mfiBalanceValueString );
            if (!ProcessSheduleInfo(id, value)) {
                DiaryEvent event = new DiaryEvent( cur );
                synchronized ( BalanceByDiary.this ) {
                    DiaryEventList.add(event);
                }
            }
        }

        // Schedule keys look like "dYYYYMMDD_N"; the value is attached to the matching lesson
        private boolean ProcessSheduleInfo(String id, String value) {
            // Any id starting with "d" returns true, even if parsing fails and the error is only
            // logged. Such rows therefore never become events.
            boolean result = false;
            id = id.replace( "h__", "" );
            if ( id.startsWith( "d" ) ) {
                try {
                    // Fixed offsets: characters 1-4 are the year, 5-6 the month, 7-8 the day, and
                    // everything after the separator at index 9 is the lesson number.
                    final int year = Integer.parseInt(id.substring(1, 5));
                    final int month = Integer.parseInt(id.substring(5, 7));
                    final int day = Integer.parseInt(id.substring(7, 9));;
                    final long date = DateTime.CalendarToLong( DateTime.GetCalendar( year, month, day ) );
                    final int number = Integer.parseInt( id.substring(10) );
                    synchronized ( BalanceByDiary.this ) {
                        for( DiaryEvent item: DiaryEventList) {
                            // The schedule number is one-based and Number is compared with it
                            // minus one; for example suffix _3 matches the lesson whose Number is
                            // 2. Only the first match on that date is updated.
                            if (DateTime.GetDate(item.EventDate) == date && item.Number == number - 1) {
                                item.SheduleInfo = value;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    DebugApp.AddErrorToLog(null, e);
                }
                result = true;
            }
            return result;
        }

        /**
         * Reports success only when the diary has events. It is then true for status 1, 2 or 3, or
         * for status 100 when the error message mentions CursorWindow.
         */
        boolean IsStatusOK() {
            boolean result = false;
            if ( !DiaryEventList.isEmpty() ) {
                if ( this.UpdateStatus == 1 )
                    result = true;
                else if ( ErrorMessage != null && ErrorMessage.contains("CursorWindow") && this.UpdateStatus == 100 )
                    result = true;
                else if ( this.UpdateStatus == 1 || this.UpdateStatus == 2 || this.UpdateStatus == 3 )
                    result = true;
            }
            return result;
        }


        boolean IsStatusUpdating() {
            return BalanceByList.IsAccountStatusUpdating( UpdateStatus );
        }

        /**
         * One lesson row, with subject, mark, homework and optional timetable details.
         */
        public class DiaryEvent extends Event {
            public static final String ClassName = "DiaryEvent";
            String Subject = "";
            String Mark = "";
            String Task = "";
            String Info = "";
            long AccountID = 0;
            int Number = -1;
            /**
             * Returned by GetDaysBefore.
             */
            final static int DAYS_BEFORE = 14;
            private String ErrorText = "";
            String SheduleInfo = "";

            /**
             * The cursor form takes its id and name from the balance row. The key form has no
             * cursor, draws a fresh id from CalendarEvent.GetNextMaxID and uses the key as its
             * name.
             */
            public DiaryEvent( Cursor cursor ) {
                super( cursor, ClassName, cursor.getLong( BalanceByList.mfiBalance_ID ),
                        false,
                        cursor.getString( BalanceByList.mfiBalanceName ),
                        BalanceByDiary.GetDefaultColor(),
                        true,
                        98L, 10 );
                AccountID = cursor.getLong( BalanceByList.mfiBalanceAccountID );
                SetData( cursor.getString( BalanceByList.mfiBalanceValueString ) );
            }
            public DiaryEvent( String key, String value ) {
                super( null, ClassName, CalendarEvent.GetNextMaxID(), true,
                        key,
                        BalanceByDiary.GetDefaultColor(),
                        true,
                        98L, 10 );
                SetData( value );
            }

            /**
             * Starts at midnight of EventDate's day and adds hours and minutes taken from the
             * given indexes of list, which are trimmed first.
             */
            private long GetDateWithTime(String[] list, int hours, int mins ) {
                return DateTime.GetDate(EventDate) + Integer.parseInt(list[hours].trim()) * DateTime.MillsInHour + Integer.parseInt(list[mins].trim()) * DateTime.MillsInMinute.intValue();
            }

            /**
             * Splits the value on " - ". For "Математика -  - 3 -  - распечатка" the parts are
             * subject, empty, "3", empty and the task, so Mark becomes "3 " and Task the last
             * part. Index 1 is not read. Too few parts throws, and the message is kept in
             * ErrorText for display.
             */
            private void SetData( String data ) {
                try {
                    String[] list = TextUtils.split(data, " - ");
                    Subject = list[0].trim();
                    Mark = list[2].trim() + " " + list[3].trim();
                    Task = list[4].trim();
                    SetEventDate();
                    // The id combines account, date and lesson number: account 2 with Number 3
                    // gives 200000 + EventDate + 3.
                    ID = AccountID * 100000l + EventDate + Number;
                } catch ( Exception e ) {
                    ErrorText = e.getMessage();
                }
            }

            @Override
            public String GetDebug() {
                return super.GetDebug() + "\n" + FullDBData;
            }

            @Override
            int GetDaysBefore() {
                return DAYS_BEFORE;
            }

            /**
             * Reads the lesson number and the day-and-month date from EventDateString, then takes
             * the lesson's start and end times and extra info from SheduleInfo.
             */
            @Override
            void SetEventDate() {
                try {
                    String[] list = TextUtils.split(EventDateString, " - ");
                    Number = Integer.valueOf( list[1].trim() );
                    String[] friendlyDate = TextUtils.split(list[0].trim(), " ");
                    int year = DateTime.Today().get(Calendar.YEAR);
                    // Rows carry no year. A December date seen in January is put in the previous
                    // year so it stays in the past.
                    if ( DateTime.RPToMonth(friendlyDate[1]) == Calendar.DECEMBER && DateTime.Today().get(Calendar.MONTH) == Calendar.JANUARY )
                        year--;
                    EventDate = DateTime.CalendarToLong(DateTime.GetCalendar(year, DateTime.RPToMonth(friendlyDate[1]) + 1, Integer.parseInt(friendlyDate[0])));
                    // Removing each quote-plus-space and splitting on runs of quotes turns "A" "B"
                    // "C" into an empty first item followed by A, B and C.
                    list = SheduleInfo.replace( "\" ", "" ).split( "\"+" );;
                    for ( String item: list  ) {
                        if ( item.startsWith( "Время:" ) ) {
                            // Splitting the time item on colons and hyphens gives five parts, the
                            // label, start hour, start minute, end hour and end minute. Any other
                            // count leaves the times unchanged.
                            list = item.split( "[:\\-]");
                            if ( list.length == 5 ) {
                                EventDate = GetDateWithTime( list, 1, 2 );
                                EndDate = GetDateWithTime(list, 3, 4);;
                            }
                        } else
                            Info += item.replace( "\"", " ") + "\n";
                    }
                } catch ( Exception e ) {
                    ErrorText = e.getMessage();
                }
            }
            @Override
            void SetVisibleEndDate() {
                // Keeps the event visible until midnight that ends its day.
                VisibleEndDate = DateTime.GetDate( EventDate ) + DateTime.MillsInDay * 1L;
            }

            @Override
            protected String GetEventCaptionVirtual( boolean inWidget, boolean contextMenu, boolean showTimeLeft ) {
                String result = "";
                if (ErrorText != null && ErrorText.length() > 0)
                    result = ErrorText;
                else {
                    final String TimeText;
                    // In the widget a finished lesson shows no time, a running lesson shows only
                    // its end time, and other cases show the full start-end range.
                    if ( inWidget && DateTime.NowLong() > EndDate )
                        TimeText = "";
                    else if ( inWidget && DateTime.NowLong() > EventDate )
                        TimeText = " - " + DateTime.TimeToStringMin(EndDate) + " ";
                    else
                        TimeText = DateTime.TimeToStringMin(EventDate) + " - " + DateTime.TimeToStringMin(EndDate) + " ";
                    if ( IsMarkShown() && !IsSheduleShown() )
                        if ( inWidget )
                            result = Diary.this.Caption + ": " + DaysAgoToString() + Subject + GetMarkText();
                        else
                            result = Diary.this.Caption + ": " + Subject + GetMarkText();
                    else if ( !IsMarkShown() && IsSheduleShown() )
                        if ( contextMenu )
                            result = String.format( "%s: %s. %d %s", Diary.this.Caption, TimeText, Number + 1, Subject );
                        else
                            result = GetCaptionText() + String.format( "%s. %d %s", TimeText, Number + 1, Subject );
                    else if ( IsMarkShown() && IsSheduleShown() ) {
                        if ( contextMenu )
                            result = String.format( "%s: %d. %s %s \nоценка%s", Diary.this.Caption, Number + 1, TimeText, Subject, GetMarkText()).trim();
                        else if ( inWidget && EventDate < DateTime.SavedTodayLong && HasMark() )
                            result = GetCaptionText() + String.format( "%s: %d. %s%s", DaysAgoToString(), Number + 1, Subject, GetMarkText()).trim();
                        else
                            result = GetCaptionText() + String.format( "%d. %s %s %s", Number + 1, TimeText, Subject, GetMarkText()).trim();
                    }
                }
                return result;
            }

            private String GetCaptionText() {
                String result = "";
                if ( GetShownSheduleCount() > 1 )
                    result = Diary.this.Caption + ": ";
                return result;
            }

            boolean IsSheduleShown() {
                return Filter.IsShown;
            }

            boolean IsMarkShown() {
                return Global.EventListFilter().BalanceBySchoolDiaryMarkFilter.IsShown;
            }
            private String DaysAgoToString() {
                // Past dates produce a prefix such as "- <days> (<weekday>, <day of month>) ".
                // Today, future dates and a zero date produce nothing.
                return (EventDate < DateTime.SavedTodayLong && EventDate != 0 ? "- " + DateTime.DaysToString( Math.abs( GetDaysTo( EventDate ) ), true  ) + " (" + DateTime.ToWeekDayShort( EventDate ) + ", " + DateTime.LongToCalendar( EventDate ).get( Calendar.DATE) + ") " : "");
            }

            private Object GetMarkText() {
                // Returned as Object but always a String; the mark is shown only if one exists and
                // the mark filter is on.
                return HasMark() && IsMarkShown() ? ": " + Mark : "";
            }

            @Override
            public String GetCaptionForID() {
                // The identity string is the event date and lesson number joined by a dot.
                return String.format( "%d.%d", EventDate, Number ).trim();
            }

            /**
             * Explicitly hidden events never show. Marked lessons with marks shown, and rows whose
             * lesson number never parsed (Number still -1), always show. All others follow the
             * base rule.
             */
            @Override
            public boolean IsVisibleInWidget() {
                if ( EventVisibility.IsHidden( this ) )
                    return false;
                else if (  HasMark() && IsMarkShown() || Number == -1 )
                    return true;
                else
                    return super.IsVisibleInWidget();
            }

            @Override
            public void SetupCreatedEventView(  LinearLayout vLayout, ColorTB color ) {
                super.SetupCreatedEventView( vLayout, color );
                // The homework line is drawn only when the diary's timetable is shown and the task
                // is not empty.
                if ( IsSheduleShown() && Task.length() > 0 ) {
                    TextView tv = AddSmallText( vLayout, null, 3, color, Task );
                    SetupTextView(tv);
                }
            }

            @Override
            String GetWidgetInfo() {
                return IsSheduleShown() && Task.length() > 0 ? Task : "";
            }

            boolean HasMark() {
                // Trims first, because SetData joins the two mark parts with a space, so an empty
                // mark arrives as " ".
                return Mark.trim().length() > 0;
            }

            @Override
            void AddViewToContextMenu(final LinearLayout vLayout, final ContextMenu contextMenuActivity) {

                AddSmallText( vLayout, null, 3, new ColorTB(), Task );
                if ( Info.length() > 0 )
                    AddSmallText( vLayout, null, 3, new ColorTB(), Info );

                Button btn = MainActivity.CreateButton();
                btn.setText("Скрыть все оценки");
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Locks the owning instance because it walks every diary's event list.
                        // Only lessons that have a mark, have ended and are still visible get
                        // visibility 1.
                        synchronized ( BalanceByDiary.this ) {
                            for ( Diary diary: BalanceByDiary.this.List.values() )
                                for ( Event event: diary.DiaryEventList ) {
                                    DiaryEvent diaryEvent = (DiaryEvent)event;
                                    if ( diaryEvent.HasMark() && event.EndDate < DateTime.NowLong() && Global.EventList().VisibilityArray.GetEventVisibility( event.ClassName, event.GetIDForVisibility() ).IsVisible() )
                                        Global.EventList().VisibilityArray.SetEventVisibility( event, 1);
                                }
                        }
                        // Closes the menu, then marks the list and remote views stale and redraws
                        // so hidden marks disappear.
                        contextMenuActivity.finish();
                        Global.EventListView.SetNeedsUpdate( true );
                        Global.ScrollRemoteFactorySetNeedUpdate();
                        Global.EventList().NotifyToDraw("DiaryEventList hide all", false );
                    }
                } );
                vLayout.addView(btn);
                Global.Store.WSBalanceByList.AddUpdateAccountButton( contextMenuActivity, AccountID, vLayout );
            }
        }
    }
}
