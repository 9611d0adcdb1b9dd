/*
 * Builds school-diary events for the shared event list from balance accounts whose provider type
 * marks them as diaries, and shows them as lessons with times, marks and homework. One Diary per
 * account is kept in List, keyed by account ID and guarded by locking this object. Each Diary
 * turns hidden balances into DiaryEvents, or attaches schedule detail to an existing event when
 * the balance ID starts with a day prefix. QuickUpdate starts a background task that drops all
 * DiaryEvent entries from the global list, rebuilds List through Update and re-adds every diary's
 * events, then refreshes filters and views on the UI thread.
 */
package ru.priralor.android.handyclockwidget.free;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import ru.priralor.android.handyclockwidget.free.webload.WebLoadAccountList;

/**
 * Представляет балансы дневников
 */
public class BalanceByDiary implements Serializable {

    /**
     * Returns the "showBalanceBYDairy" preference, or false when it is unset.
     */
    public static boolean ShowEventType() {
        return Global.GetPref( "showBalanceBYDairy", false );
    }

    /**
     * Список дневников
     */
    HashMap<Long, Diary> List = new HashMap<>();

    /**
     * Возвращает типы баланса являющиеся дневниками
     * @param providerType - тип баланса
     * @return - результат
     */
    static boolean IsProviderType( String providerType ) {
        // A null type is never a diary; otherwise the type must equal the fixed code or contain
        // the given substring.
        if( providerType == null )
            return false;
        else
            return providerType.equals( "100011" ) ||
                    providerType.contains( "other_ru_schoolmosreg" );
    }

    /**
     * Быстрое обновление элементов дневников
     * @param List - список аккаунтов
     */
    public void QuickUpdate(ArrayList<AbsBalanceList.BaseAccount> List) {
        // Stops at the first account that is either already a known diary or has a diary provider
        // type, so one call starts at most one task; accounts matching neither are skipped, and an
        // empty list starts nothing.
        for( AbsBalanceList.BaseAccount Account: List ) {
            // List is read under the same lock that UpdateReal and AddFromWebLoad hold while they
            // clear and fill it.
            synchronized ( BalanceByDiary.this ) {
                if (!this.List.containsKey(Account.ID))
                    if (!IsProviderType(Account.ProviderType))
                        continue;
            }
            // No task starts while the event list reports an update in progress, but the method
            // still returns, so this change waits for a later call.
            if( !Global.EventList().IsUpdating )
                new UpdateInnerTask().execute(false);
            return;
        }
    }

    /**
     * Runs the diary rebuild on a background thread; onPreExecute and onPostExecute run on the UI
     * thread before and after it.
     */
    @SuppressWarnings("WeakerAccess")
    class UpdateInnerTask extends AsyncTask<Boolean, Void, Void> {

        @Override
        protected void onPreExecute() { Global.WSStatusMessage.Set( "Дневник. Обновление..." ); }
        @Override
        protected Void doInBackground(Boolean... params) {
            // The start time is used only to log the elapsed milliseconds below.
            long Time = DateTime.NowLong();
            // Saves the current time before rebuilding; captions later compare events against
            // SavedNowLong and SavedTodayLong.
            DateTime.SaveNow();
            // Old diary events must be removed first, because UpdateReal adds every diary event
            // anew and would otherwise leave a second copy of each.
            Global.EventList().RemoveAllEventWithClass(BalanceByDiary.Diary.DiaryEvent.class);
            BalanceByDiary.this.Update();
            EventLog.Write( "Diary.QuickUpdate" + String.format( ", elapsed %d ms, ", DateTime.NowLong() - Time ) + Global.EventList().GetInfo());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The filter list is rebuilt before the adapters and views are refreshed, so the
            // per-diary filters created during Update are present when they redraw.
            Global.EventListFilter().Create();
            Global.WSStatusMessage.Set( "" );
            Global.EventList().AllEventListAdapterObj.Update();
            Global.EventListView.SetNeedsUpdate();
            Global.ScrollRemoteFactorySetNeedUpdate();
            Global.EventList().NotifyToDraw("Diary.QuickUpdate.onPostExecute", false, false );
        }
    }

    /**
     * Полное обновление событий из дневников, Полностью очищает список дневников и заполняет новыми данными
     */
    void Update() {
        // When Prefs.TestContentProviderData is set, fixed sample diaries replace the account
        // data.
        if( !Prefs.TestContentProviderData() )
            UpdateReal();
        else {
            UpdateTest();
        }
    }

    /**
     * Полное обновление событий из дневников
     */
    private void UpdateReal() {
        EventLog.StartTimer();
        synchronized (this) {
            // All previous diaries and their events are dropped; diaries are recreated from
            // scratch rather than updated in place.
            List.clear();
        }

        // When web-load events are not shown, List stays empty and no diary events are added.
        if( Global.GetWebLoadAccountList().ShowEventType() )
            AddFromWebLoad();

        // Events are handed to the global list under the lock, so List cannot change while it is
        // walked.
        synchronized (this) {
            for (Diary diary : List.values()) {
                for( Diary.DiaryEvent Event: diary.DiaryEventList  )
                    Global.EventList().AddEvent( Event );
            }
        }
        EventLog.Finish( "Diary.Update()" );
    }

    private void AddFromWebLoad() {
        for (AbsBalanceList.BaseAccount Account: Global.GetWebLoadAccountList().getListCopy().values() ) {
            if( IsProviderType( Account.ProviderType ) ) {
                // The WebLoadAccount type supplies the caption, ID and last successful update time
                // that the Diary constructor reads.
                WebLoadAccountList.WebLoadAccount account = (WebLoadAccountList.WebLoadAccount) Account;
                // The Diary is bound to the instance returned by Global.BalanceByDiary(), so its
                // events lock and look up that object's List.
                Diary diary = Global.BalanceByDiary().new Diary( account );
                synchronized (BalanceByDiary.this) {
                    // The diary is stored before its balances are processed; a second account with
                    // the same ID replaces the first.
                    List.put( account.ID, diary );
                }
                // Only hidden balances with non-empty text are used. A schedule-detail balance
                // attaches only to an event that already exists, so its lesson's balance must come
                // earlier in the account's order.
                for( AbsBalanceList.BaseBalance balance: account )
                    if( balance.isHidden() && !balance.TextValue.isEmpty() )
                        diary.ProcessBalance( balance );
            }
        }

    }

    /**
     * Counts diaries whose schedule filter is shown; GetCaptionText adds the diary name only when
     * this count is above one.
     */
    private int GetShownSheduleCount() {
        synchronized ( this ) {
            int result = 0;
            for (Diary diary : List.values()) {
                if (diary.Filter.IsShown )
                    ++result;
            }
            return result;
        }
    }

    /**
     * Тестовое обновление дневников
     */
    private void UpdateTest() {
        synchronized ( this ) {
            // Clears existing diaries under the lock, as UpdateReal does.
            List.clear();
        }
        ArrayList<String> InfoLines = new ArrayList<>();

        // The prefix is "d" followed by a four-digit year and a two-digit month and day, the same
        // layout that ProcessSheduleInfo parses from balance IDs.
        String DayPrefix = String.format( "d%04d%02d%02d", DateTime.Today().get( Calendar.YEAR ), DateTime.Today().get( Calendar.MONTH ) + 1, DateTime.Today().get( Calendar.DATE ) );
        String Date = DateTime.ToDate(DateTime.Today(), "D MMMMMM", false );
        InfoLines.add(Date + " - 1=Математика -  - 3 -  - распечатка");
        InfoLines.add("h__" + DayPrefix +  "_1=\"Математика\" \"Педагог: Иван Иванович Иванов\" \"Время: 10:00-10:45\" \"Место проведения: 19\"");
        InfoLines.add(Date + " - 2=Рус. язык -  - 4 -  - проект стр.101");
        InfoLines.add(Date + " - 3=Чтение -  - 5 -  - пересказ");
        // Stepping back four days from yesterday gives the date five days ago.
        Date = DateTime.ToDate(DateTime.PreviousDay(DateTime.PreviousDay(DateTime.PreviousDay(DateTime.PreviousDay(DateTime.YesterdayLong())))), "D MMMMMM", false );
        InfoLines.add(Date + " - 1=Литература - 5 -  -  - ппп");
        InfoLines.add(Date + " - 2=Физ-ра -  - 3 -  - выдлофрадфвыолра");
        InfoLines.add(Date + " - 3=Чтение -  - 2 -  - пересказ 111");
        Date = DateTime.ToDate(DateTime.YesterdayLong(), "D MMMMMM", false );
        InfoLines.add(Date + " - 1=Литература -  -  -  - ппп");
        InfoLines.add(Date + " - 2=Физ-ра -  - 5 -  - выдлофрадфвыолра");
        InfoLines.add(Date + " - 3=Чтение -  - 4 -  - пересказ 111");
        Date = DateTime.ToDate(DateTime.Tomorrow(), "D MMMMMM", false );
        InfoLines.add(Date + " - 1=Внекл. чтени -  -  -  - ппп");
        InfoLines.add(Date + " - 2=Нем.яз -  -  -  - выдлофрадфвыолра");
        InfoLines.add(Date + " - 3=Ритмика -  -  -  - ");

        ArrayList<String> InfoLines2 = new ArrayList<>();
        InfoLines2.add(Date + " - 1=Математика -  - 5 - Мододей - распечатка");
        InfoLines2.add("h__" + DayPrefix +  "_1=\"Математика\" \"Педагог: Иван Иванович Иванов\" \"Время: 10:00-10:45\" \"Место проведения: 19\"");
        InfoLines2.add(Date + " - 2=Рус. язык -  - 4 - с минусом - проект стр.101");
        InfoLines2.add(Date + " - 3=Чтение -  - 5 - Охохохох - пересказ");

        synchronized ( this ) {
            // Registers two diaries under account IDs 1 and 2, with the current time as their
            // update time; each gets its own filter.
            List.put((long) 1, Global.BalanceByDiary().new Diary("TestStudent1", 1, DateTime.NowLong()));
            List.put((long) 2, Global.BalanceByDiary().new Diary("TestStudent2", 2, DateTime.NowLong()));
        }

        // Recreates the filters so that the two sample diaries appear in them.
        Global.EventListFilter().Create();
    }

    /**
     * Представляет аккаунт дневника
     */
    class Diary implements Serializable {
        /**
         * Конструктор
         * @param Name - имя аккаунта
         * @param AccountID - ID аккаунта
         * @param UpdateTime - время обновления
         */
        Diary(String Name, long AccountID, long UpdateTime ) {
            Caption = Name;
            this.AccountID = AccountID;
            this.UpdateTime = UpdateTime;
            // Each diary owns a schedule filter bound to itself; IsScheduleShown reads that
            // filter's IsShown flag.
            Filter = Global.EventListFilter().new BalanceBySchoolDiaryFilter(null, this);
        }

        /**
         * Конструктор для аккаунта типа {@link ru.priralor.android.handyclockwidget.free.webload.WebLoadAccountList.WebLoadAccount}
         * @param webAccount - аккаунт типа {@link ru.priralor.android.handyclockwidget.free.webload.WebLoadAccountList.WebLoadAccount}
         */
        Diary(WebLoadAccountList.WebLoadAccount webAccount ) {
            Caption = webAccount.Caption;
            AccountID = webAccount.ID;
            // The account's last successful update time becomes the diary's update time.
            UpdateTime = webAccount.UpdateOKTime;
            Filter = Global.EventListFilter().new BalanceBySchoolDiaryFilter(null, this);
        }

        long UpdateTime;
        /**
         * The per-diary schedule filter; its IsShown flag decides whether the diary's lessons are
         * listed and whether tasks appear.
         */
        EventListFilter.BalanceBySchoolDiaryFilter Filter;
        // Имя дневника
        String Caption;
        // ID ссылочного аккаунта
        long AccountID;
        // Список событий
        ArrayList<DiaryEvent> DiaryEventList = new ArrayList<>();
        // Порядковый номер расписания
        HashMap< Long, Integer > mDateMaxNumber = new HashMap<>();

        /**
         * Представляет событие дневника - расписание, оценку и тп.
         */
        public class DiaryEvent extends Event {
            // Имя события
            static final String ClassName = "DiaryEvent";
            /**
             * Returned by GetDaysBefore.
             */
            static final int DAYS_BEFORE = 14;
            DiaryEvent(AbsBalanceList.BaseBalance balance ) {
                // The base event gets the balance's sort order and caption, coloured with the
                // diary's colour; SetData then parses the balance text.
                super(null, ClassName, balance.SortOrder, true, balance.Caption, Diary.this.GetDefaultColor(), true,
                        SchoolDiaryEventSortOrder, SchoolDiaryFiterCode);
                SetData( balance.TextValue);
            }
            // Предметы проведения события
            String Subject = "";
            // Оценка
            String Mark = "";
            // Домашнее задание
            String Task = "";
            // Различная информация
            String Info = "";
            // Порядковый номер в расписании
            int Number = -1;
            // Ошибку, если будет обнаружена при парсинге строки с информацией
            private String ErrorText = "";
            // Сырые данные, ответ от сервервера, для обазделения на составляющие
            String SheduleInfo = "";
            // ИД ссылочного аккаунта
            long AccountID = Diary.this.AccountID;

            /**
             * Adds the hours and minutes at the given indices to the start of EventDate's day; a
             * non-numeric field throws, and SetEventDate catches the exception.
             */
            private long GetDateWithTime(String[] data, int HourIndex, int MinIndex) {
                return DateTime.GetDate( EventDate ) + Integer.parseInt(data[HourIndex].trim() ) * DateTime.MillsInHour + Integer.parseInt(data[MinIndex].trim() ) * DateTime.MillsInMinute;
            }

            /**
             * Задает содержимое события
             * @param InfoLine - сырые даные из сервера
             */
            private void SetData(String InfoLine) {
                try {
                    // For example, "Math -  - 5 - good - page 10" splits into "Math", "", "5",
                    // "good", "page 10", because the second separator follows the first directly.
                    String[] data = TextUtils.split(InfoLine, " - ");
                    // SetEventDate must run first, because the ID below needs EventDate and
                    // Number.
                    SetEventDate();
                    Subject = data[0].trim();
                    // The ID packs the day, the lesson number in hours and the account in 30-day
                    // steps; lesson 2 of account 3 gives the start of the day plus 2 hours plus 90
                    // days.
                    ID = DateTime.GetDate( EventDate ) + Number * DateTime.MillsInHour + AccountID * DateTime.MillsInDay * 30;
                    // Joins the third and fourth fields; in the example above, Mark becomes "5
                    // good", and two empty fields give an empty mark.
                    Mark = (data[2].trim() + " " + data[3].trim()).trim();
                    // The fifth field is the task; "#minus#" is turned back into " - ", which
                    // cannot appear raw because it is the field separator.
                    if( data.length > 4 )
                        Task = data[4].trim().replace("#minus#", " - ");
                } catch( Exception e ) {
                    // Any failure, such as fewer than four fields, is logged. ErrorText is set,
                    // and the caption then shows that text instead.
                    DebugApp.AddErrorToLog( "DiaryEvent.SetData " + InfoLine, e );
                    ErrorText = e.getMessage();
                }
            }

            /**
             * Возвращает цвет текстовой строки с оценкой
             * @return - результат
             */
            ColorTB GetMarkColor() {
                // Chooses the colour by the mark's first character, 2, 3 or 4; anything else,
                // including 5 or an empty mark, gets the mark-5 colour.
                String name = Mark.startsWith("2") ? "schoolDiaryEventMark2Color" :
                              Mark.startsWith("3") ? "schoolDiaryEventMark3Color" :
                              Mark.startsWith("4") ? "schoolDiaryEventMark4Color" :
                                                     "schoolDiaryEventMark5Color";
                return new ColorTB( name, R.string.constDefaultSchoolDiaryColor, R.string.constTransparentColor);
            }

            @Override
            public void SetEventDate() {
                try {
                    // EventDateString is "day monthname - number". The number goes through Float,
                    // so "2.0" gives 2. The year is the current one, or the last one for a December
                    // date read in January.
                    String[] Data = TextUtils.split(EventDateString, " - ");
                    Number = (int) Float.parseFloat(Data[1].trim());
                    String[] DataDate = TextUtils.split(Data[0].trim(), " ");
                    int year = DateTime.Today().get(Calendar.YEAR);
                    if ( DateTime.RPToMonth( DataDate[1] ) == Calendar.DECEMBER && DateTime.Today().get(Calendar.MONTH) == Calendar.JANUARY )
                        year--;
                    EventDate = DateTime.ToLong( DateTime.GetCalendar( year, 1 + DateTime.RPToMonth( DataDate[1] ), Integer.parseInt( DataDate[0] ) ) );
                    long Date = DateTime.GetDate( EventDate );
                    // Keeps the highest lesson number seen for each day; with lessons 1, 2 and 3
                    // the day maps to 3, which the caption uses to spot the day's last lesson.
                    mDateMaxNumber.put( Date, Math.max( Number, mDateMaxNumber.containsKey( Date ) ? mDateMaxNumber.get( Date ) : 0 ) );

                    // With the quoted parts "Math" "Time: 10:00-10:45", removing each quote-space
                    // pair and splitting on quote runs leaves one piece per quoted part, with an
                    // empty piece before the first.
                    Data = SheduleInfo.replace("\" ","").split( "\"+" );
                    // The piece starting with "Время:" sets the times; every other piece is added
                    // to Info as its own line, with quotes turned into spaces.
                    for (String Data2: Data )
                        if( Data2.startsWith("Время:") ) {
                            String[] Times = Data2.split( "[:\\-]" );
                            // "Время: 10:00-10:45" splits into five parts, giving a start of 10:00
                            // and an end of 10:45 on the event's day. Any other shape leaves the
                            // dates unchanged.
                            if( Times.length == 5 ) {
                                EventDate = GetDateWithTime(Times, 1, 2 );
                                EndDate = GetDateWithTime(Times, 3, 4 );
                            }
                        }
                        else
                            Info += Data2.replace("\"", " ") + "\n";
                } catch( Exception e ) {
                    // Errors here are not logged; they only set ErrorText.
                    ErrorText = e.getMessage();
                }

            }
            @Override
            public void SetVisibleEndDate() {
                // The event stays visible until the end of its day.
                VisibleEndDate = DateTime.GetDate(EventDate) + DateTime.MillsInDay;
            }
            @Override
            public String GetDebug() {
                return super.GetDebug() +
                        "\nScheduleInfo=" + SheduleInfo +
                        "\nSubject=" + Subject +
                        "\nNumber=" + Number +
                        "\nTask=" + Task +
                        "\nMark=" + Mark +
                        "\nInfo=" + Info;
            }
            @SuppressWarnings("ConstantConditions")
            @Override
            protected String GetEventCaptionVirtual( boolean NeedRemainingTime, boolean IsSpeach, boolean HighLightNow ) {
                // A parse error replaces the whole caption.
                if( ErrorText != null && !ErrorText.isEmpty() )
                    return ErrorText;
                String Prefix;

                final long TWO_HOURS = DateTime.MillsInHour * 2;
                // While the lesson runs, the prefix shows the remaining time and the end time. Up
                // to two hours after the day's last lesson ends, it shows the end time and the
                // time since then. After any other past lesson it is empty, and otherwise it shows
                // the start and end times.
                if( NeedRemainingTime && DateTime.NowBetween( EventDate, EndDate ) ) //now
                    Prefix = DateTime.IntervalFromNowToString( EndDate, true, false ) + " - " + DateTime.TimeToStringMin(EndDate) + ": ";
                else if( NeedRemainingTime && DateTime.NowBetween( EndDate, EndDate + TWO_HOURS ) && Number == mDateMaxNumber.get( DateTime.GetDate( EventDate) ) ) //last today event
                    Prefix = DateTime.TimeToStringMin(EndDate) + " - "  + DateTime.IntervalFromNowToString( EndDate, true, false ) + ": ";
                else if( NeedRemainingTime && DateTime.SavedNowLong > EndDate )
                    Prefix = "";
                else
                    Prefix = DateTime.TimeToStringMin(EventDate) + " - "  + DateTime.TimeToStringMin(EndDate) + ": ";

                // The text depends on which of the mark filter and this diary's schedule filter
                // are shown; with both hidden, the caption is empty.
                if (IsMarkShown() && !IsScheduleShown())
                    if( NeedRemainingTime )
                        return Diary.this.Caption + ": " + DaysAgoToString() + Subject;
                    else
                        return Diary.this.Caption + ": " + Subject;
                else if (!IsMarkShown() && IsScheduleShown()) {
                    // Spoken text always names the diary; displayed text names it only when
                    // several diaries are shown.
                    if( IsSpeach )
                        return String.format("%s: %s%d. %s", Diary.this.Caption, Prefix, Number, Subject );
                    else
                        return GetCaptionText() + String.format("%s%d. %s", Prefix, Number, Subject);
                }
                else if (IsMarkShown() && IsScheduleShown())
                {
                    // A past lesson that has a mark shows how many days ago it was, in place of
                    // its times.
                    if( IsSpeach )
                        return String.format("%s: %d. %s%s \n%s", Diary.this.Caption, Number, Prefix, Subject, GetMarkText()).trim();
                    else if( NeedRemainingTime && EventDate < DateTime.SavedTodayLong && HasMark() )
                        return GetCaptionText() + String.format("%s: %d. %s", DaysAgoToString(), Number, Subject).trim();
                    else
                        return GetCaptionText() + String.format("%d. %s%s", Number, Prefix, Subject).trim();
                }
                else
                    return "";
            }

            private String GetCaptionText() {
                // Adds the diary caption only when more than one diary's schedule is shown, so a
                // single diary's lines are not cluttered.
                return GetShownSheduleCount() > 1 ? Diary.this.Caption + ": " : "";
            }

            boolean IsScheduleShown() {
                return Filter.IsShown;
            }
            boolean IsMarkShown() {
                return Global.EventListFilter().BalanceBySchoolDiaryMarkFilter.IsShown;
            }

            private String DaysAgoToString() {
                // Only events that have a date and lie before the saved start of today get the
                // days-ago text with weekday and day of month; otherwise the text is empty.
                return EventDate < DateTime.SavedTodayLong && EventDate != 0 ?
                        "- " + DateTime.DaysToString( Math.abs( GetDaysTo( EventDate ) ), true ) + " (" + DateTime.ToWeekDayShort( EventDate ) + ", " + DateTime.ToCalendar( EventDate ).get( Calendar.DATE ) + ") "
                    : "";
            }

            String GetMarkText() {
                // With "colorDiaryMarks" on, the mark is padded with a space and shown in its own
                // colour; otherwise it is labelled in words.
                return HasMark() && IsMarkShown() ? (Global.GetPref("colorDiaryMarks", true) ? " "
                                                                                             : "Оценка: " )  + Mark + " " : "";
            }

            @Override
            public String GetCaptionForID() {
                // Looks the diary up again in List under the lock; an event whose diary is gone
                // gives an empty string.
                synchronized ( BalanceByDiary.this ) {
                    Diary diary = BalanceByDiary.this.List.get(AccountID);
                    return diary == null ? "" : String.format("%s|%s", diary.Caption, Subject).trim();
                }
            }

            @Override
            public String GetIDForVisibility() {
                // The mark is part of the key, so a visibility setting stored for an event no
                // longer applies once its mark changes.
                return AccountID + "|" + DateTime.GetDate(EventDate) + "|" + Number + "|" + Mark;
            }

            @Override
            public String GetCaptionForColor() {
                return Subject.trim();
            }

            @Override
            public boolean IsVisibleInWidget() {
                // Events hidden by the user are never shown. Marked events with marks shown, and
                // events whose number was never parsed, skip the base class's checks.
                if( EventVisibility.IsHidden( this ) )
                    return false;
                else if( HasMark() && IsMarkShown() || Number == -1 )
                    return true;
                else
                    return super.IsVisibleInWidget();
            }

            @Override
            public void SetupCreatedEventView( LinearLayout layout, ColorTB ColorTB ) {
                super.SetupCreatedEventView( layout, ColorTB );
                // The mark gets its own text view below the standard event view, only when there
                // is a mark and marks are shown.
                if( HasMark() && IsMarkShown() ) {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.gravity = Gravity.START;
                    TextView vw = AddText(layout, lp, GetMarkText() );
                    // With "colorDiaryMarks" on, the mark's colour comes from its value; otherwise
                    // the event's own colour is used.
                    ColorTB tb = Global.GetPref( "colorDiaryMarks", true ) ? GetMarkColor() : mColorTB;
                    vw.setTextColor(tb.Text);
                    vw.setBackgroundColor(tb.Background);
                    vw.setPadding( 10, 0, 10, 3 );
                    SetupTextView(vw);
                }
                // The task line is added after the mark.
                if( IsTaskShown() )
                    SetupTextView(AddSmallText(layout, null, Gravity.START, ColorTB, Task ));
            }

            private boolean IsTaskShown() {
                // A task is shown when it is not empty and the event is always visible or its
                // diary's schedule is shown.
                return (IsAlwaysVisible || IsScheduleShown()) && !Task.isEmpty();
            }

            @Override
            String GetWidgetInfo() {
                return IsTaskShown() ? Task : "";
            }

            @Override
            public int GetDaysBefore() {
                return DAYS_BEFORE;
            }
            /**
             * Does nothing for diary events, so the SetupTextView calls in this class leave views
             * as built.
             */
            @Override
            public void SetupTextView(TextView vw) {}

            boolean HasMark() {
                // Whitespace-only marks count as no mark.
                return Mark.trim().length() > 0;
            }

            @Override
            public void AddViewToContextMenu( LinearLayout layout, ContextMenu menu ) {
                // The context menu always lists the task, and lists the extra schedule info only
                // when there is some.
                AddSmallText( layout, null, Gravity.START, new ColorTB(), Task );
                if( Info.length() > 0 )
                    AddSmallText( layout, null, Gravity.START, new ColorTB(), Info );

                Button btn = MainActivity.CreateButton();
                btn.setText( "Скрыть все оценки" );
                btn.setOnClickListener(view -> {
                            synchronized (BalanceByDiary.this) {
                                for (BalanceByDiary.Diary diary : BalanceByDiary.this.List.values() ) {
                                    for (Event e : diary.DiaryEventList) {
                                        // Hides only marked events that have already ended and
                                        // whose interval is not Always, across every diary in
                                        // List, not just this one.
                                        if (((BalanceByDiary.Diary.DiaryEvent) e).HasMark() && !(e.EndDate >= DateTime.NowLong()))
                                            if (Global.EventList().IntervalArray.GetEventInterval( e ) != EventIntervalArray.Always )
                                                if( Global.EventList().VisibilityArray.GetEventVisibility( e.ClassName, e.GetIDForVisibility() ).IsVisible() ) {
                                                    // Each event is hidden by storing a visibility entry
                                                    // under its ID, which includes its mark.
                                                    Global.EventList().VisibilityArray.SetEventVisibility(e, 1, true );
                                                }
                                    }
                                }
                            }
                            // The menu is closed and the views are flagged before redrawing, so
                            // the hidden marks disappear at once.
                            menu.finish();
                            Global.EventListView.SetNeedsUpdate();
                            Global.ScrollRemoteFactorySetNeedUpdate();
                            Global.EventList().NotifyToDraw( "DiaryEventList hide all", false, true );
                        }
                );
                layout.addView( btn );

                // Adds the shared button that refreshes this diary's account.
                Global.Store.WSBalanceByList.AddUpdateAccountButton(menu, AccountID, layout);
            }
        }

        /**
         * Добавляет балансы дневника в список
         * @param Balance - добавляемый баланс
         */
        void ProcessBalance( AbsBalanceList.BaseBalance Balance ) {
            // Schedule-detail balances never become events; any other balance with non-blank text
            // becomes a DiaryEvent.
            if( !ProcessSheduleInfo( Balance.ID, Balance.TextValue ) )
                if( !Balance.TextValue.trim().isEmpty() )
                    AddToList( new DiaryEvent( Balance) );
        }

        /**
         * Добавляет элемент дневника
         * @param Event - элемент дневника
         */
        private void AddToList(DiaryEvent Event) {
            synchronized (BalanceByDiary.this) {
                // The same day and lesson number count as one event: the first one added is kept
                // and later ones are dropped.
                for( DiaryEvent E: this.DiaryEventList ) //чтобы не дублировались
                    if( ( DateTime.GetDate( E.EventDate ) == DateTime.GetDate( Event.EventDate ) ) && (E.Number == Event.Number) )
                        return;
                DiaryEventList.add( Event );
            }
        }

        /**
         * Обрабатывает строку с расписанием
         * @param ID - ID
         * @param SheduleInfo - расписание
         * @return - результат
         */
        private boolean ProcessSheduleInfo(String ID, String SheduleInfo) {
            // An ID such as "h__dYYYYMMDD_N" becomes "dYYYYMMDD_N": the year is taken from
            // positions 1 to 4, the month from 5 and 6, the day from 7 and 8, and the lesson
            // number from position 10 on.
            ID = ID.replace("h__", "");
            if( ID.startsWith("d") ) {
                try {
                    // The month is passed 1-based, as in SetEventDate.
                    long Date = DateTime.ToLong( DateTime.GetCalendar(Integer.parseInt( ID.substring( 1, 5 ) ), Integer.parseInt( ID.substring( 5, 7 ) ), Integer.parseInt( ID.substring( 7, 9 ) ) ) );
                    int Number = Integer.parseInt( ID.substring(10) );
                    synchronized (BalanceByDiary.this) {
                        for (DiaryEvent Event: DiaryEventList  )
                            if( DateTime.GetDate(Event.EventDate) == Date && Event.Number == Number ) {
                                // Stores the raw detail on the first matching lesson; when no
                                // lesson matches yet, the detail is not kept.
                                Event.SheduleInfo = SheduleInfo;
                                break;
                            }
                    }
                } catch( Exception e ) {
                    DebugApp.AddErrorToLog( null, e );
                }
                // Returns true for every ID starting with "d", even when parsing fails, so such
                // balances are never turned into events.
                return true;
            }
            return false;
        }

        /**
         * Возвращает цвет дневника
         * @return - результат
         */
        ColorTB GetDiaryColor() {
            // Reads this account's colour from the "diaryColor" preference, falling back to the
            // default diary colour.
            return BalanceByDiaryColorPreference.GetColorFrom(Global.Prefs_2.getString( "diaryColor", "" ), AccountID, new ColorTB( "schoolDiaryEventDefaultColor", R.string.constDefaultSchoolDiaryColor, R.string.constDefaultSchoolDiaryColorBackground) );
        }

        /**
         * Возвращает цвет дневника по умолчанию
         * @return - результат
         */
        private ColorTB GetDefaultColor() {
            // Used by DiaryEvent's constructor to colour new events.
            return GetDiaryColor();
        }
    }
}
