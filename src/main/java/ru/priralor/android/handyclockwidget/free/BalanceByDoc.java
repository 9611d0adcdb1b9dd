/*
 * Turns hidden balances of matching web-load accounts into doctor-slot, booked-appointment and
 * time-range events, and lets the user book or cancel an appointment from an event's context menu.
 * Update clears the per-account Doc map and then fills it either from real accounts (UpdateReal,
 * AddFromWebLoad) or from synthetic strings (UpdateTest). Both paths feed ProcessBalance, which
 * either adds an event to the global event list or stores a field on the account's Doc. Event
 * constructors look their Doc up in List by account ID, so a Doc must be in List before its
 * balances are processed. Booking and cancelling run a RequestTask that logs out, logs in with
 * policy number and birthday, then calls the operation endpoint.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;

import ru.priralor.android.handyclockwidget.free.webload.Connection;
import ru.priralor.android.handyclockwidget.free.webload.WebLoadAccountList;

/**
 * Serializable holder of the Doc map; every event class is an inner class and reaches List through
 * this outer instance.
 */
public class BalanceByDoc implements Serializable {

    /**
     * The EMIAS pair is compared by exact equality in IsProviderTypeEMIAS, while the ZDRAVMOSREG
     * value is matched as a prefix in IsProviderTypeZDRAVMOSREG.
     */
    private static final String PROVIDERTYPE_EMIAS = "other_ru_emias";
    private static final String PROVIDERTYPE_EMIAS_TEST = "100019";
    private static final String PROVIDERTYPE_ZDRAVMOSREG = "other_ru_zdravmosreg.xml";
    private static final String PROVIDERTYPE_ZDRAVMOSREG_TEST = "100013";

    /**
     * Reads the "showBalanceBYDoc" preference, which is false when it was never set.
     */
    public static boolean ShowEventType() { return Global.GetPref( "showBalanceBYDoc", false ); }

    /**
     * Account ID to Doc. Update clears it, AddFromWebLoad and UpdateTest fill it, and writes are
     * synchronized on this object because UI code iterates it while the background task rebuilds
     * it.
     */
    HashMap<Long, Doc> List = new HashMap<Long, Doc>();

    /**
     * Reads the "account_provider_type" column of the current cursor row and applies the string
     * check below.
     */
    private boolean IsProviderType( Cursor aCursor ) {
        return IsProviderType(aCursor.getString(aCursor.getColumnIndex("account_provider_type")));
    }

    /**
     * True when either provider family matches. A null type gives false, because both helpers test
     * for null first.
     */
    static boolean IsProviderType(final String aProviderType) {
        return IsProviderTypeEMIAS(aProviderType) || IsProviderTypeZDRAVMOSREG(aProviderType);

    }

    /**
     * Prefix match, so any provider type that starts with the constant also counts.
     */
    private static boolean IsProviderTypeZDRAVMOSREG( final String aProviderType ) {
        return ( aProviderType != null ) && ( aProviderType.startsWith( PROVIDERTYPE_ZDRAVMOSREG ) );
    }

    /**
     * Only an exact match with one of the two EMIAS constants counts.
     */
    private static boolean IsProviderTypeEMIAS( final String aProviderType ) {
        return ( aProviderType != null ) && ( aProviderType.equals( BalanceByDoc.PROVIDERTYPE_EMIAS_TEST ) ||
                                              aProviderType.equals( BalanceByDoc.PROVIDERTYPE_EMIAS ) );
    }

    /**
     * Parses "year-month-day" and "hour:minute" joined by "T", with the seconds fixed at "0". Text
     * without a "T" leaves a one-element array, so dateAndTime[1] throws; the SetEventDate callers
     * catch that and record the error.
     */
    private static long DateFromStr(String aStr) {
        final String[] dateAndTime = TextUtils.split(aStr, "T");
        final String[] date = TextUtils.split(dateAndTime[0], "-");
        final String[] time = TextUtils.split(dateAndTime[1], ":");
        return DateTime.ToLong(DateTime.GetCalendar(date[0], date[1], date[2], time[0], time[1], "0"));
    }

    /**
     * Parses "day.month.year" and "hour:minute" joined by "T" into the same timestamp form as
     * DateFromStr, passing the year first as DateFromStr does.
     */
    private static long GetDateDDMMYYY_T_HHMM(String aStr) {
        final String[] dateAndTime = TextUtils.split(aStr, "T");
        // TextUtils.split takes a regular expression, so the dot must be escaped; an unescaped "."
        // would match every character.
        final String[] date = TextUtils.split(dateAndTime[0], "\\.");
        final String[] time = TextUtils.split(dateAndTime[1], ":");
        return DateTime.ToLong(DateTime.GetCalendar(date[2], date[1], date[0], time[0], time[1], "0"));
    }

    /**
     * Each call builds a new ColorTB from the "docEventDefaultColor" key and the two default
     * doc-color string resources.
     */
    private static ColorTB GetDefaultColor() {
        return new ColorTB("docEventDefaultColor",
                R.string.constDefaultDocColor,
                R.string.constDefaultDocColorBackground );
    }

    private boolean LastUpdateSuccess = true;

    /**
     * Rebuilds doctor events in the background, but only when at least one passed account is
     * already a known Doc or has a matching provider type. Otherwise it does nothing, so unrelated
     * account updates cost no work.
     */
    public void QuickUpdate(ArrayList<AbsBalanceList.BaseAccount> aAccountList) {
        boolean lContains = false;
        for ( AbsBalanceList.BaseAccount account: aAccountList )
            if ( BalanceByDoc.this.List.containsKey( account.ID ) || IsProviderType(account.ProviderType) ) {
                lContains = true;
                break;
            }
        if ( !lContains )
            return;

        // Skips the run while the global event list reports that it is updating, so this task does
        // not remove events from under that update.
        if ( Global.EventList().IsUpdating )
            return;

        // Removing and re-adding events happens in doInBackground. The filter and view refreshes
        // run in onPostExecute on the UI thread.
        class UpdateInnerTask extends AsyncTask<Boolean, Void, Boolean> {

            @Override
            protected void onPreExecute() {
                Global.WSStatusMessage.Set( "Врачи. Обновление..." );
            }

            @Override
            protected Boolean doInBackground(Boolean... aParam) {
                // Start time for the elapsed-milliseconds figure written to the event log.
                final long startTime = DateTime.NowLong();
                DateTime.SaveNow();
                // Both event classes are removed before Update re-adds them, so the new events
                // replace the previous pass's events instead of sitting beside them.
                Global.EventList().RemoveAllEventWithClass( BaseDocEvent.class );
                Global.EventList().RemoveAllEventWithClass( DocOrderEvent.class );
                Update();
                EventLog.Write("Doc.QuickUpdate" + String.format(", elapsed %d ms, ", ( DateTime.NowLong() - startTime)) + Global.EventList().GetInfo() );
                return null;
            }

            @Override
            protected void onPostExecute(Boolean result) {

                // Update created a new Doc, and with it a new BalanceByDocFilter, for each
                // account, so the filter is rebuilt before the adapters and views refresh.
                Global.EventListFilter().Create(); //Обязательно перезаполняем фильтр
                Global.WSStatusMessage.Set( "" );
                Global.EventList().AllEventListAdapterObj.Update();
                Global.EventListView.SetNeedsUpdate();
                Global.ScrollRemoteFactorySetNeedUpdate();
                Global.EventList().NotifyToDraw("Doc.QuickUpdate.onPostExecute", false, false);
            }
        }
        // The false argument is ignored by doInBackground.
        new UpdateInnerTask().execute(false);
    }

    /**
     * Per-account state. ProcessBalance fills the patient and clinic fields from named balances
     * and collects the account's slot, range and order events, which the event classes read
     * through mAccount.
     */
    public class Doc implements Serializable {

        long AccountID = 0;
        long UpdateTime = 0;
        /**
         * Slot and range events keyed by event ID. Only events that Global.EventList().AddEvent
         * accepted are stored here.
         */
        HashMap<Long, BaseDocEvent> DocEventList = new HashMap<Long, BaseDocEvent>();
        EventListFilter.BalanceByDocFilter Filter = null;
        /**
         * Order events of this account. ProcessBalance scans this list to skip an order whose
         * inherited mPosID is already present.
         */
        private ArrayList<DocOrderEvent> OrderEventList = new ArrayList<DocOrderEvent>();
        /**
         * mCaption has no initializer, so it stays null unless a constructor sets it. The other
         * fields start as empty strings so that comparisons such as mNPol.equals and
         * mSpecID.equals work before ProcessBalance fills them.
         */
        String mCaption, mFIO = "", mNPol = "", mBirthday = "", mLPUCaption = "", mLPUCode = "", mLPUID = "", mSpecID = "", mSpecName = "", mDocID = "", mMail = "";
        /**
         * Set only when a "loadOrder" balance equals "1". When true, every DocEvent context menu
         * offers a booking button for this Doc.
         */
        boolean mLoadOrder = false;
        private int UpdateStatus;
        private String ErrorMessage = "";
        String ProviderType = "";

        /**
         * Constructor used by UpdateTest. Like the other two constructors, it creates a
         * BalanceByDocFilter bound to this Doc.
         */
        Doc(String aCaption, long aAcountID, String aProviderType, long aUpdateTime, int aUpdateStatus, String aErrorMessage  ) {
            mCaption= aCaption;
            AccountID = aAcountID;
            UpdateTime = aUpdateTime;
            UpdateStatus = aUpdateStatus;
            ErrorMessage = aErrorMessage;
            ProviderType = aProviderType;
            Filter = Global.EventListFilter().new BalanceByDocFilter(null, Doc.this);
        }

        /**
         * Builds from an account cursor row. mFIO is taken from the "account_tarif_plan" column,
         * and the update time is converted from UTC.
         */
        Doc(Cursor aCursor) {
                mCaption = aCursor.getString(aCursor.getColumnIndex("account_name"));
                mFIO = aCursor.getString(aCursor.getColumnIndex("account_tarif_plan"));
                AccountID = aCursor.getLong(aCursor.getColumnIndex("_id"));
                ProviderType = aCursor.getString(aCursor.getColumnIndex("account_provider_type"));
                UpdateTime = DateTime.UTCToLong(aCursor.getLong(aCursor.getColumnIndex("account_update_time")));
                UpdateStatus = aCursor.getInt(aCursor.getColumnIndex("account_status"));
                ErrorMessage = aCursor.getString(aCursor.getColumnIndex("account_error_message"));
                Filter = Global.EventListFilter().new BalanceByDocFilter(null, Doc.this);
        }
        /**
         * Builds from a web-load account. mFIO is taken from the account's Plan, and UpdateTime
         * from its last successful update time.
         */
        Doc(WebLoadAccountList.WebLoadAccount aAcount) {
            mCaption = aAcount.Caption;
            mFIO = aAcount.Plan;
            AccountID = aAcount.ID;
            ProviderType = aAcount.ProviderType;
            UpdateTime = aAcount.UpdateOKTime;
            UpdateStatus = aAcount.UpdateStatus;
            ErrorMessage = aAcount.mErrorMessage;
            Filter = Global.EventListFilter().new BalanceByDocFilter(null, Doc.this);
        }

        /**
         * A Doc with no slot or range events is never OK, whatever its status. With events,
         * statuses 1, 2 and 3 count as OK, as does status 100 with a CursorWindow error. For
         * example, status 2 with events gives true, while status 100 with any other error text
         * gives false.
         */
        boolean IsStatusOK() {
            if ( DocEventList.isEmpty() )
                return false;
            if ( UpdateStatus == 1 )
                return true;
            // A CursorWindow error with status 100 still counts as OK
            if ( ( ErrorMessage != null ) && ErrorMessage.contains( "CursorWindow" ) && ( UpdateStatus == 100 ) )
                return true;
            return
                    ( UpdateStatus == 1 ) ||
                            ( UpdateStatus == 2 ) ||
                            ( UpdateStatus == 3 );
        }
        /**
         * Delegates to the shared account-status check in BalanceByList.
         */
        boolean IsStatusUpdating() {
            return BalanceByList.IsAccountStatusUpdating(UpdateStatus);
        }
    }

    /**
     * Base of every doctor event. The constructor resolves mAccount from List, and the overrides
     * below read mAccount fields, so the Doc must already be in List when an event is built.
     */
    public abstract class BaseDocEvent extends Event {
        static final String ClassName = "DocEvent";
        String mFIO = "";
        Doc mAccount = null;
        String mDebugValue = "";
        String SiteUrl = "";
        BaseDocEvent(Cursor aCursor, long aAccountID, long anID, String aSide, String aLPUCaption, String aDebugValue) {
            // The string given to the Event constructor is the balance caption; the date text in
            // aSide is not passed on. UpdateTest puts the same date-time text into the caption,
            // which is why DateTimeToString2 writes it twice.
            super(aCursor, ClassName, anID, false, aLPUCaption, BalanceByDoc.GetDefaultColor(), true, DocEventSortOrder, DocFiterCode);
            mAccount = List.get(aAccountID);
        }

        @Override
        public String GetDebug() {
            // Adds the clinic caption, the raw balance value and FullDBData to the base debug
            // text.
            return super.GetDebug() + mAccount.mLPUCaption + "\n" +
                    mDebugValue + "\n" + FullDBData ;
        }

        @Override
        public void SetVisibleEndDate() {
            // The event stays visible until the end of its own day. For example, a 14:30 event
            // gets the start of that day plus MillsInDay, which is the following midnight.
            VisibleEndDate = DateTime.GetDate( EventDate ) + DateTime.MillsInDay;
        }

        @Override
        public String GetCaptionForID() {
            // Builds the identifying caption from the event's millisecond time and the name. For a
            // slot that is "<millis>.Doc1"; trim only matters when the name is empty.
            return String.format( "%d.%s", EventDate, mFIO ).trim();
        }

        @Override
        public boolean IsVisibleInWidget() {
            // An event the user hid through EventVisibility is dropped before the base widget
            // rules apply.
            if ( EventVisibility.IsHidden( BalanceByDoc.BaseDocEvent.this ) )
                return false;
            return super.IsVisibleInWidget();
        }

        @Override
        public int GetDaysBefore() { return 30; }
    }

    /**
     * A free appointment slot whose balance value holds fields separated by " - ".
     */
    public class DocEvent extends BaseDocEvent {

        String mPosID = "";
        String mData = "";
        String mDoctorID = "";
        String ErrorText = "";

        public DocEvent(Cursor aCursor, long aAccountID, long anID, String aSide, String aCaption, String aDebugValue) {
            super(aCursor, aAccountID, anID, aSide, aCaption, aDebugValue);
            // SetData also runs SetEventDate. That call is virtual, so subclasses get their own
            // date parsing and ID scheme here, before their own constructor bodies run.
            SetData( aDebugValue );
            // Repeats the lookup done in the base constructor.
            mAccount = List.get( aAccountID );
            SmallImageID = R.drawable.pref_help_white;
            SiteUrl = "https://uslugi.mosreg.ru/zdrav/";
        }

        /**
         * Splits the value on " - ". For "Doc1 - 1111 - 0 - {}", mFIO is "Doc1", mPosID is "1111"
         * and mData is "{}", with mDoctorID left empty. With five or more fields, field 3 becomes
         * mDoctorID and field 4 mData. Fewer than two fields throws, and the error is kept in
         * ErrorText.
         */
        private void SetData(String aDebugValue) {
            try {
                mDebugValue = aDebugValue;
                String[] data = TextUtils.split(aDebugValue, " - ");
                // Every "json" in the first field is removed from the name.
                mFIO = data[0].replace( "json", "" );
                mPosID = data[1];
                if (data.length > 3)
                    mData = data[3];
                if (data.length > 4) {
                    mDoctorID = data[3];
                    mData = data[4];
                }

                // Inside a DocOrderEvent, this same parse still runs first, so the inherited
                // mPosID holds the order string's second field. ProcessBalance compares that field
                // to drop duplicate orders.
                SetEventDate();
            } catch (Exception e) {
                ErrorText = e.getMessage() + "\n" + DebugApp.GetStackTrace(e);
            }
        }

        @Override
        public void SetEventDate() {
            try {
                EventDate = DateFromStr(EventDateString);
                // The account ID times 100000 plus the event milliseconds. Order events use 200000
                // and EMIAS orders 300000, so one account at one time gives a different ID for
                // each class. For account 1 at time T, the slot ID is 100000+T and the order ID is
                // 200000+T.
                ID = mAccount.AccountID * 100000 + EventDate;
            } catch (Exception e) {
                ErrorText = e.getMessage();
            }
        }

        @Override
        protected String GetEventCaptionVirtual(boolean aForEditing, boolean aForEditParams, boolean aShort) {
            // A non-empty ErrorText replaces the whole caption with "Error". Otherwise the caption
            // is the time, the Doc caption and the name.
            if ((ErrorText != null) && (ErrorText.length() > 0))
                return "Error";
            else
                return DateTime.TimeToStringMin(EventDate) + " " + mAccount.mCaption + " " + mFIO;
        }

        @Override
        public void SetupTextView( TextView aTextView ) {
            super.SetupTextView( aTextView );

        }

        String GetDate() {
            Calendar time = DateTime.ToCalendar(EventDate);
            // Unpadded year-month-day. One is added to the month because Calendar months start at
            // zero.
            return String.format("%d-%d-%d", time.get(Calendar.YEAR), time.get(Calendar.MONTH) + 1, time.get(Calendar.DAY_OF_MONTH));
        }

        /**
         * Adds one booking button per Doc passed in. The button text and the login policy number
         * and birthday come from aAccount, while the clinic, department and email parameters come
         * from this event's own mAccount.
         */
        void AddCreateOrderButton(final LinearLayout aParentLayout, Doc aAccount) {
            Button button = MainActivity.CreateButton();
            button.setText(aAccount.mCaption + " Записаться на прием");
            button.setTypeface(Typeface.DEFAULT_BOLD);
            button.setOnClickListener(v -> {
                Calendar time = DateTime.ToCalendar(EventDate);
                // Day and month are zero-padded, for example "05.03.<year>", and the time is
                // written as "HH:mm" in 24-hour form.
                final String dateStr = String.format("%02d.%02d.%d", time.get(Calendar.DAY_OF_MONTH), time.get(Calendar.MONTH) + 1, time.get(Calendar.YEAR));
                final String timeStr = String.format("%02d:%02d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
                // Only "@" here and ":" in the time are percent-encoded by hand. The other values
                // go into the form string as they are.
                final String email = mAccount.mMail.replace("@", "%40");
                final String params = String.format("lpu_code=%s&lpuGuid=%s&doctor_id=%s&date_visit=%s&time_visit=%s&email=%s&email_confirm_agree=1&departmentId=%s&timetableGuid=%s", mAccount.mLPUCode, mAccount.mLPUID, mDoctorID, dateStr, timeStr.replace(":", "%3A"), email, mAccount.mSpecID, mPosID );
                class Task extends RequestTask {
                    Task(Context aContext) {
                        // Empty result tags. The path is appended to the doctor-appointment base
                        // URL inside doInBackground.
                        super("Запись на прием сделана!", "Записаться на прием не удалось: ", "", "", "api/doctors/entry/create", params, aAccount.mNPol, aAccount.mBirthday, aContext);
                    }
                }
                // The task takes the layout's context, which its ProgressDialog needs.
                new Task(aParentLayout.getContext()).execute();

            });
            aParentLayout.addView(button);
        }

        @Override
        protected void AddImageViewToListView(LinearLayout aParentLayout, Activity aActivity) {
            // Shows the small icon chosen by the constructor, passing 10 as the extra argument.
            AddSmallImage(aParentLayout, aActivity, SmallImageID, 10);
        }

        /**
         * Runs a logout, a login and one operation request in order on a background thread,
         * showing a progress dialog meanwhile. As soon as one step sets mErrorText, each later
         * Request returns false without sending.
         */
        class RequestTask extends AsyncTask<Void, Void, Boolean> {
            private final String mOperUrlParams, mOperUrl, mOperResultTag, mOperResultGroupTag, mMessageOperFailed, mMessageOperSuccess, mNPol, mBirthsday;
            private int mResponseCode;
            private String mDebugText;
            private String mErrorText;
            private String mResponseText = "";
            private String mMessage = "";
            private ProgressDialog mDialog;

            RequestTask(String aOperSuccess, String aOperFailed, String aOperResultGroupTag, String aOperResultTag, String aOperUrl, String aOperUrlParams, String aNPol, String aBirthsday, Context aContext) {
                mDebugText = "";
                // The dialog is created with the caller's context. It is shown in onPreExecute and
                // dismissed in onPostExecute.
                mDialog = new ProgressDialog(aContext);
                mMessageOperSuccess = aOperSuccess;
                mMessageOperFailed = aOperFailed;
                mOperResultGroupTag = aOperResultGroupTag;
                mOperResultTag = aOperResultTag;
                mOperUrl = aOperUrl;
                mOperUrlParams = aOperUrlParams;
                mBirthsday = aBirthsday;
                mNPol = aNPol;
            }

            @Override
            protected void onPreExecute() {
                mDialog.setMessage("Отправка запроса");
                mDialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... aParam) {
                // Each run replaces the process-wide default CookieHandler with an empty
                // CookieManager.
                CookieHandler.setDefault(new CookieManager());
                mErrorText = "";
                HashMap<String, String> headers = new HashMap<>();
                // Keeps only the most recently saved cookie list and returns it for any URL, or an
                // empty list before anything was saved.
                class MyCookieJar implements CookieJar{
                    private List<Cookie> cookies = null;
                    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                        this.cookies = cookies;
                    }
                    public List<Cookie> loadForRequest(HttpUrl url) {
                        return cookies != null ? cookies : new ArrayList<Cookie>();
                    }
                }
                mCookieJar = new MyCookieJar();

                // The logout result is ignored. Because its params are null, an empty or non-JSON
                // reply still counts as success and leaves mErrorText as the response set it.
                Request("https://uslugi.mosreg.ru/zdrav/doctor_appointment/logout", null, false );
                // The policy number is sent twice, under nPol and pol, together with the birthday
                // and auth=1.
                String urlParams = String.format("nPol=%s&birthday=%s&auth=1&pol=%s", mNPol, mBirthsday, mNPol );
                // Short-circuit evaluation means the operation request is sent only if the login
                // returned true.
                return Request("https://uslugi.mosreg.ru/zdrav/doctor_appointment/api/personal", urlParams, false) && Request("https://uslugi.mosreg.ru/zdrav/doctor_appointment/" + mOperUrl, mOperUrlParams, true);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                // On success, an account update service is started for every Doc that has booking
                // enabled for the same policy number, or that shares this event Doc's specialty
                // ID. The loop holds the lock because List may be rebuilt concurrently.
                if (result) {
                    synchronized(BalanceByDoc.this) {
                        for (BalanceByDoc.Doc doc: BalanceByDoc.this.List.values())
                            if ( ( doc.mLoadOrder && doc.mNPol.equals( mNPol ) ) || doc.mSpecID.equals( mAccount.mSpecID ) )
                                Global.Context.startService( Global.GetWebLoadAccountList().GetUpdateStartAccountServiceIntent( doc.AccountID ) );
                    }
                    MessageBox.Show(mMessageOperSuccess + " Запущено обновление аккаунта. Изменения отобразятся после обновления" );
                } else {
                    // On failure, the message shows the operation's failure text, the last error
                    // and the whole request log.
                    MessageBox.Show(mMessageOperFailed + mErrorText + "\n" + mDebugText);
                }
            }

            CookieJar mCookieJar = null;

            /**
             * Returns true for a JSON reply whose "success" reads as "true", and false with
             * "Ошибка: <message>" for any other JSON reply. A reply that is empty or not JSON
             * counts as success only when aParams is null. A "success" reply without "message"
             * throws inside the try, so it falls through to that same null-params rule.
             */
            private boolean Request( final String aUrl, final String aParams, final boolean aPrintResponse  ) {
                boolean result = false;
                // A failed earlier step blocks every later request in the same task.
                if ( !mErrorText.isEmpty() )
                    return false;
                mResponseText = "";
                mDebugText += "\n\n\n" + aUrl + "\n";
                if ( aParams != null)
                    mDebugText += aParams + "\n";
                mCookieJar.loadForRequest(HttpUrl.parse("uslugi.mosreg.ru"));
                RequestResult responseResult = Connection.Companion.loadWebContent(aUrl, aParams, null, false, 30000);
                mDebugText += responseResult.mDebugText;
                mResponseCode = responseResult.mResponseCode;
                mResponseText = responseResult.mContent;
                // A null error becomes "" so that the isEmpty check at the start of the next call
                // works.
                mErrorText = responseResult.mErrorText != null ? responseResult.mErrorText : "";
                if ( aPrintResponse)
                    mDebugText += mResponseText + "\n";
                if ( !mResponseText.isEmpty() )
                    try {
                        JSONObject json = new JSONObject(mResponseText);
                        // getString returns the text form of non-string values too, so a boolean
                        // true also matches "true".
                        if ( json.has( "success" ) && json.getString( "success").equals( "true" ) ) {
                            mMessage = json.getString("message");
                            mDebugText += "Message: " + json.getString("message") + "\n";
                            return true;
                        } else {
                            mErrorText = "Ошибка: " + json.getString("message");
                            mDebugText += mErrorText + "\n";
                            return false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mDebugText += e.getMessage();
                    }
                if ( aParams == null )
                    result = true;
                return result;
            }

        }
        @Override
        public String GetIDForVisibility() {
            return mPosID + EventDate;
        }
        /**
         * Adds buttons to copy the policy number, copy the email address and open SiteUrl, then
         * the shared account-update button for this event's account.
         */
        void AddCommonButtons( final LinearLayout aParentLayout, ContextMenu aMenu ) {
            Button btnCopyPolis = MainActivity.CreateButton();
            btnCopyPolis.setText("Копировать полис");
            btnCopyPolis.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View aV) {
                    ClipboardManager clipboard = (ClipboardManager) Global.Context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(mAccount.mNPol);
                    Toast.makeText(Global.Context, "Полис скопирован в буфер обмена", Toast.LENGTH_LONG).show();
                }
            });
            aParentLayout.addView( btnCopyPolis );

            Button btnCopyMail = MainActivity.CreateButton();
            btnCopyMail.setText("Копировать адрес почты");
            btnCopyMail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View aV) {
                    ClipboardManager clipboard = (ClipboardManager) Global.Context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(mAccount.mMail);
                    Toast.makeText(Global.Context, "Полис скопирован в буфер обмена", Toast.LENGTH_LONG).show();
                }
            });
            aParentLayout.addView( btnCopyMail );

            Button btnOpenSite = MainActivity.CreateButton();
            btnOpenSite.setText("Открыть сайт");
            btnOpenSite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View aV) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse( SiteUrl ));
                    // The activity is started from Global.Context rather than an Activity, so
                    // Android requires FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Global.Context.startActivity(intent);
                }
            });
            aParentLayout.addView( btnOpenSite );

            Global.GetWebLoadAccountList().AddUpdateAccountButton(aMenu, mAccount.AccountID, aParentLayout);
        }
        /**
         * Shows either the slot details or the parse error, then one booking button for each Doc
         * with mLoadOrder set, then the common buttons.
         */
        @Override
        public void AddViewToContextMenu(LinearLayout aParentLayout, ContextMenu aMenu) {
            //Текст события
            if ( ErrorText.length() == 0 )
                AddSmallText(aParentLayout, null, Gravity.CENTER, new ColorTB(), mFIO + "\n" + mAccount.mSpecName + "\n" + mAccount.mLPUCaption +"\n" + mAccount.mCaption + "\n Полис: " + mAccount.mNPol + ", ДР: " + mAccount.mBirthday );
            else
                AddSmallText(aParentLayout, null, Gravity.CENTER, new ColorTB(), ErrorText );

            //Создаем предложение о записи
            synchronized(BalanceByDoc.this) {
                // Iterates under the lock because Update may clear or refill List on the
                // background thread.
                for (Doc account : BalanceByDoc.this.List.values()) {
                    if (account.mLoadOrder)
                        AddCreateOrderButton(aParentLayout, account);
                }
            }

            AddCommonButtons( aParentLayout, aMenu );
        }
    }

    /**
     * An appointment that is already booked. The balance value holds at least six " - " fields.
     */
    public class DocOrderEvent extends DocEvent {
        /**
         * These fields hide the inherited mFIO and mData. The caption below reads this class's
         * mFIO, while ProcessBalance's duplicate check reads the inherited mPosID.
         */
        String mOrderPosID, mOrderLpuCode, mLpuName, mData, mSpecName, mStubNum, mFIO;

        DocOrderEvent(Cursor aCursor, long aAccountID, long anID, String aEventDate, String aEndDate, String aDebugValue) {
            // The DocEvent constructor has already parsed the value in the slot layout and run
            // this class's SetEventDate before the fields below are set.
            super(aCursor, aAccountID, anID, aEventDate, aEndDate, aDebugValue);
            SortOrder = DocOrderEventSortOrder;
            SmallImageID = R.drawable.pref_help_green;
            FilterCode = DocOrderFiterCode;
            SetData( aDebugValue );

        }
        @Override
        public String GetIDForVisibility() {
            // Key used to hide this order: the stub number followed by the event milliseconds.
            return mStubNum + EventDate;
        }
        /**
         * For "Order1 - 1112 - 1 - 1 - 1 - 1 - 1", the specialty is "Order1", the name is "1112",
         * and the stub, clinic name, clinic code and order position are "1", with the seventh
         * field going to mData. Fewer than six fields throws, and the error is kept in ErrorText.
         */
        private void SetData(String aDebugValue) {
            try {
                String[] data = TextUtils.split(aDebugValue, " - ");
                mSpecName = data[0];
                mFIO = data[1].replace( "json", "" );
                mStubNum = data[2];
                mLpuName = data[3];
                mOrderLpuCode = data[4];
                mOrderPosID = data[5];
                if (data.length > 6)
                    mData = data[6];
            } catch (Exception e) {
                ErrorText = e.getMessage() + "\n" + aDebugValue + "\n" + DebugApp.GetStackTrace(e);
            }
        }
        @Override
        public void SetEventDate() {
            try {
                // Order dates arrive as "day.month.year" and "hour:minute" joined by "T", unlike
                // slot dates.
                EventDate = GetDateDDMMYYY_T_HHMM(EventDateString);
                ID = mAccount.AccountID * 200000 + EventDate;
            } catch (Exception e) {
                ErrorText = e.getMessage() + "\n" + EventDateString + "\n" + DebugApp.GetStackTrace(e);
            }

        }
        @Override
        protected String GetEventCaptionVirtual(boolean aForEditing, boolean aForEditParams, boolean aShort) {
            // Same rule as DocEvent, but the name is read from this class's own mFIO and set off
            // with " - ".
            if ((ErrorText != null) && (ErrorText.length() > 0))
                return "Error";
            else
                return DateTime.TimeToStringMin(EventDate) + " " + mAccount.mCaption + " - " + mFIO;
        }
        @Override
        public void AddViewToContextMenu(LinearLayout aParentLayout, ContextMenu aMenu) {
            //Текст события
            if ( ErrorText.length() == 0 )
                AddSmallText(aParentLayout, null, Gravity.CENTER, new ColorTB(), mLpuName + "\n" + mAccount.mCaption + "\n Полис: " + mAccount.mNPol + ", ДР: " + mAccount.mBirthday );
            else
                AddSmallText(aParentLayout, null, Gravity.CENTER, new ColorTB(), ErrorText );

            // Booked orders offer a cancel button instead of the booking buttons.
            AddCancelOrderButton(aParentLayout);

            AddCommonButtons( aParentLayout, aMenu );
        }
        void AddCancelOrderButton(final LinearLayout aParentLayout) {
            Button button = MainActivity.CreateButton();
            button.setText("Отменить запись");
            button.setTypeface(Typeface.DEFAULT_BOLD);
            // The cancel request sends an empty, non-null params string. A non-JSON reply
            // therefore counts as failure, unlike the logout step.
            button.setOnClickListener(v -> {
                class Task extends DocEvent.RequestTask {
                    Task(Context aContext) {
                        super("Запись на прием отменена!",
                                "Отменить запись на прием не удалось: ", "result", "",
                                "api/doctors/entry/cancel/" + mOrderPosID, "",
                                mAccount.mNPol, mAccount.mBirthday, aContext);
                    }
                }
                new Task(aParentLayout.getContext()).execute();
            });
            aParentLayout.addView(button);
        }

    }
    /**
     * Order event for accounts that are not ZDRAVMOSREG. Only the date format and the ID
     * multiplier differ from DocOrderEvent.
     */
    class DocOrderEventEMIAS extends DocOrderEvent {
        DocOrderEventEMIAS(Cursor aCursor, long aAccountID, long anID, String aSide, String aCaption, String aDebugValue) {
            super(aCursor, aAccountID, anID, aSide, aCaption, aDebugValue);
        }
        @Override
        public void SetEventDate() {
            try {
                // EMIAS order dates use the "year-month-day" form, so DateFromStr is used here.
                EventDate = DateFromStr(EventDateString);
                ID = mAccount.AccountID * 300000 + EventDate;
            } catch (Exception e) {
                ErrorText = e.getMessage() + "\n" + EventDateString + "\n" + DebugApp.GetStackTrace(e);
            }

        }

    }
    /**
     * EMIAS slot event. It opens a different site, and its empty override removes the booking
     * button from the context menu.
     */
    protected class DocEventEMIAS extends DocEvent {

        public DocEventEMIAS(Cursor aCursor, long aAccountID, long anID, String aEventDate, String aEventFIO, String aJobPost) {
            super(aCursor, aAccountID, anID, aEventDate, aEventFIO, aJobPost);
            SiteUrl = "https://emias.info/";
        }
        @Override
        protected void AddCreateOrderButton(final LinearLayout aParentLayout, Doc aAccount) {};
    }
    /**
     * A grey event spanning a time range. The date text holds "start - end", each part in
     * "day.month.year" and "hour:minute" form joined by "T".
     */
    public class DocRangeEvent extends BaseDocEvent {

        public static final String ClassName = "DocRangeEvent";
        /**
         * Parse error kept separately from DocEvent's ErrorText; only this class's caption reads
         * it.
         */
        private String mErrorText = "";

        DocRangeEvent(Cursor aCursor, long aAccountID, long anID, String aEventDate, String aEndDate, String aDebugValue) {
            super(aCursor, aAccountID, anID, aEventDate, aEndDate, aDebugValue);
            SmallImageID = -1;
            DefaultColor = new ColorTB("grayedColor", R.string.constDefaultGrayedColor, R.string.constDefaultBackGroundColor);
            SortOrder = DocEventRangeSortOrder;
            // The whole raw value is used as the name; no " - " fields are split out.
            mFIO = aDebugValue;
        }
        @Override
        public void SetEventDate() {
            try {
                String[] data = TextUtils.split(EventDateString, " - ");
                // Text without " - " leaves one element, so data[1] throws, and the caption turns
                // into "Error".
                EventDate = GetDateDDMMYYY_T_HHMM(data[0]);
                EndDate = GetDateDDMMYYY_T_HHMM(data[1]);
            } catch (Exception e) {
                mErrorText =  e.getMessage() + "\n" + EventDateString + "\n" + DebugApp.GetStackTrace(e);
            }

        }
        @Override
        protected String GetEventCaptionVirtual( boolean aForEditing, boolean aForEditParams, boolean aShort) {
            if ( ( mErrorText != null ) && ( mErrorText.length() > 0 ) )
                return "Error";
            else
                return DateTime.TimeToStringMin(EventDate) + " - " + DateTime.TimeToStringMin(EndDate) + " " + mAccount.mCaption + " - " + mFIO;
        }
        @Override
        public String GetIDForVisibility() {
            // The name, start and end together, so two ranges that differ in either bound are
            // hidden separately.
            return mFIO + EventDate + EndDate;
        }

        @Override
        public String GetCaptionForID() {
            return String.format("%d%d.%s", EventDate, EndDate, mFIO).trim();
        }
    }

    private boolean IsDocBalance( Cursor aCur ) {
        // True only when the row's account is a known Doc, its status is not 2, its text value is
        // present and not a single space, and its balance ID starts with "h__".
        final long id = aCur.getLong(BalanceByList.mfiBalanceAccountID);
        return BalanceByDoc.this.List.containsKey(id)
                && aCur.getInt(BalanceByList.mfiBalanceStatus) != 2
                && !aCur.isNull(BalanceByList.mfiBalanceValueString)
                && aCur.getString(BalanceByList.mfiBalanceValueString) != null
                && !aCur.getString(BalanceByList.mfiBalanceValueString).equals(" ")
                && aCur.getString(BalanceByList.mfiBalanceID).startsWith("h__");
    }

    /**
     * Only the Doc map is cleared here, not the events; QuickUpdate removes the old events before
     * calling this.
     */
    void Update() {
        synchronized(BalanceByDoc.this) {
            List.clear();
        }
        // The test-data preference sends the rebuild to UpdateTest instead of the web-load
        // accounts.
        if ( !Prefs.TestContentProviderData() ) {
            UpdateReal();
        }
        else
            // Testing
            UpdateTest();
    }

    private final String SITE_URL = "https://uslugi.mosreg.ru/zdrav/doctor_appointment/";

    private void UpdateReal() {
        // When the web-load list's event type is switched off, List stays empty after Update.
        if ( !Global.GetWebLoadAccountList().ShowEventType() )
            return;
        AddFromWebLoad();
    }

    /**
     * Walks a copy of the web-load accounts. Each matching account must be a WebLoadAccount for
     * the cast to work. Its Doc is put into List before its balances are processed, because event
     * constructors look it up there.
     */
    private void AddFromWebLoad() {
        for ( AbsBalanceList.BaseAccount base: Global.GetWebLoadAccountList().getListCopy().values() )
            if ( IsProviderType( base.ProviderType ) ) {
                final WebLoadAccountList.WebLoadAccount account = (WebLoadAccountList.WebLoadAccount) base;
                final Doc doc = Global.BalanceByDoc().new Doc(account);
                synchronized (BalanceByDoc.this) {
                    List.put(account.ID, doc);
                }
                for (AbsBalanceList.BaseBalance balance : account) {
                    // Only hidden balances with non-empty text are passed on.
                    if (balance.isHidden())
                        if ( !balance.TextValue.isEmpty() )
                            ProcessBalance( BalanceByDoc.this, base.ID, balance.SortOrder, balance.ID, balance.Caption, balance.TextValue );
                }
            }
    }

    /**
     * Removes every "h__" from the balance ID, then branches on what remains. "Pos", "Order" and
     * "Range" prefixes become events, with the rest of the ID as the date text. Known names such
     * as "nPol" or "mail" set Doc fields, and any other ID is ignored. The account must already be
     * in List, or doc is null.
     */
    private void ProcessBalance( BalanceByDoc aBalanceByDoc, long aAccountID, long aDefaultSortOrder, String aID, String aCaption, String aValue) {
        BalanceByDoc.Doc doc = List.get(aAccountID);
        final String id = aID.replace( "h__", "" );
        if ( id.startsWith("Pos") ) {
            final String eventDate = id.replace( "Pos", "" );
            // The sort order goes into the event's ID argument. The event is kept in DocEventList
            // only if the global list accepted it.
            DocEvent docEvent = aBalanceByDoc.new DocEvent(null, aAccountID, aDefaultSortOrder,  eventDate, aCaption, aValue );
            if ( Global.EventList().AddEvent( docEvent ) )
                synchronized (BalanceByDoc.this) {
                    doc.DocEventList.put( docEvent.ID, docEvent );
                }
        } else if ( id.startsWith("Order") ) {
            final String eventDate = id.replace( "Order", "" );
            DocOrderEvent orderEvent;
            // ZDRAVMOSREG accounts get DocOrderEvent; every other matching account gets the EMIAS
            // variant with the "year-month-day" date form.
            if ( IsProviderTypeZDRAVMOSREG(doc.ProviderType ) )
                orderEvent = aBalanceByDoc.new DocOrderEvent(null, aAccountID, aDefaultSortOrder, eventDate, aCaption, aValue);
            else
                orderEvent = aBalanceByDoc.new DocOrderEventEMIAS(null, aAccountID, aDefaultSortOrder, eventDate, aCaption, aValue);
            boolean mustAdd = true;
            synchronized(BalanceByDoc.this) {
                for (BalanceByDoc.DocOrderEvent orderEventInner : doc.OrderEventList)
                    if (orderEventInner.mPosID.equals(orderEvent.mPosID)) {
                        mustAdd = false;
                        break;
                    }
            }
            if ( mustAdd && Global.EventList().AddEvent( orderEvent ) )
                synchronized (BalanceByDoc.this) {
                    doc.OrderEventList.add( orderEvent );
                }
        } else if ( id.startsWith("Range") ) {
            final String eventDate = id.replace( "Range", "" );
            DocRangeEvent rangeEvent = aBalanceByDoc.new DocRangeEvent(null, aAccountID, aDefaultSortOrder, eventDate, aCaption, aValue);
            if ( Global.EventList().AddEvent( rangeEvent ) )
                synchronized (BalanceByDoc.this) {
                    doc.DocEventList.put( rangeEvent.ID, rangeEvent );
                }
        }
        else if ( id.equals("lpuCode") ) doc.mLPUCode = aValue;
        else if ( id.equals("lpuID") ) doc.mLPUID = aValue;
        else if ( id.equals("nPol") ) doc.mNPol = aValue;
        else if ( id.equals("Birthday") ) doc.mBirthday = aValue;
        else if ( id.equals("specID") ) doc.mSpecID = aValue;
        else if ( id.equals("specName") ) doc.mSpecName = aValue;
        else if ( id.equals("doctorID") ) doc.mDocID = aValue;
        else if ( id.equals("mail") ) doc.mMail = aValue;
        else if ( id.equals("loadOrder") ) doc.mLoadOrder = aValue.equals( "1" );
        else if ( id.equals("lpuCaption") ) doc.mLPUCaption = aValue;
    }

    /**
     * Writes the same date-time text twice, joined by "=", so that splitting a test line on "="
     * gives the prefixed date, the date again as caption, and the value.
     */
    private String DateTimeToString2( Calendar aCal, String aTime ) {
        return DateTimeToString( aCal, aTime ) + "=" +  DateTimeToString( aCal, aTime );
    }
    private String DateTimeToString( Calendar aCal, String aTime ) {
        // Unpadded "year-month-dayTtime", the form DateFromStr parses.
        return String.format("%d-%d-%dT%s", aCal.get(Calendar.YEAR), aCal.get(Calendar.MONTH) + 1, aCal.get(Calendar.DAY_OF_MONTH), aTime);
    }
    private String DateTimeToStringOrder2( Calendar aCal, String aTime ) {
        return DateTimeToStringOrder( aCal, aTime ) + "=" +  DateTimeToStringOrder( aCal, aTime );
    }
    private String DateTimeToStringOrder( Calendar aCal, String aTime ) {
        // Zero-padded "day.month.yearTtime", the form GetDateDDMMYYY_T_HHMM parses.
        return String.format("%02d.%02d.%dT%s", aCal.get(Calendar.DAY_OF_MONTH), aCal.get(Calendar.MONTH) + 1, aCal.get(Calendar.YEAR), aTime);
    }

    /**
     * Builds one ZDRAVMOSREG test Doc with account ID 1. It gets four slots five days ahead, two
     * of them at 14:50 with different third fields, and two orders today, each fed through
     * ProcessBalance like real balances.
     */
    private void UpdateTest() {
        LastUpdateSuccess = true;
        BalanceByDoc balanceByDoc = Global.BalanceByDoc();
        ArrayList<String> data = new ArrayList<String>();
        Calendar cal = DateTime.Today();
        cal.add( Calendar.DATE, 5 );
        data.add("Pos" + DateTimeToString2( cal, "14:30" ) + "=Doc1 - 1111 - 0 - {}" );
        data.add("Pos" + DateTimeToString2( cal, "14:40" ) + "=Doc1 - 1111 - 1 - {}" );
        data.add("Pos" + DateTimeToString2( cal, "14:50" ) + "=Doc1 - 1111 - 0 - {}" );
        data.add("Pos" + DateTimeToString2( cal, "14:50" ) + "=Doc1 - 1111 - 1 - {}" );
        data.add("Order" + DateTimeToStringOrder2( DateTime.Today(), "15:50" ) + "=Order1 - 1112 - 1 - 1 - 1 - 1 - 1");
        data.add("Order" + DateTimeToStringOrder2( DateTime.Today(), "16:30" ) + "=Order1 - 1114 - 1 - 1 - 1 - 1 - 1");

        synchronized(BalanceByDoc.this) {
            List.put(1L, balanceByDoc.new Doc("TestDoc", 1, PROVIDERTYPE_ZDRAVMOSREG, DateTime.NowLong(), 1, ""));
        }
        Global.EventListFilter().Create(); //Обязательно перезаполняем фильтр
        for ( String id: data ) {
            String[] parts = TextUtils.split( id, "=" );
            // The list index becomes the sort order. The first part carries no "h__", so
            // ProcessBalance's replace leaves it unchanged.
            ProcessBalance( balanceByDoc, 1, data.indexOf( id ), parts[ 0 ], parts[ 1 ], parts[ 2 ] );
        }
    }

    /**
     * Returns null when no Doc exists for the account ID.
     */
    Doc GetDocByID(long accountID) {
        return List.get( accountID );
    }

}
