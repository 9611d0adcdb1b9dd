/*
 * Mirrors the accounts and balances of an external balance content provider into this widget's
 * account list, reading from one of two URI sets depending on which provider answers. Construction
 * and deserialization register content observers. OnChange then either re-reads the account list
 * at once or schedules a delayed balance re-read. ReadRealAccountList merges fresh account rows
 * into existing Account objects and queues new or changed ones in mUpdateAccountList.
 * ReadRealBalances loads balance rows for queued or empty accounts, notifies the event list and
 * dependent lists, then empties the queue.
 */
package ru.priralor.android.handyclockwidget;

import android.app.PendingIntent;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class BalanceByList extends AbsBalanceList implements Serializable {

    /**
     * Preference key passed to the base class as this list's enabled key.
     */
    static final String KeyEnabled = "eventListWidgetShowBalanceBY";
    /**
     * Balance rows whose balance_id starts with this three-character prefix are excluded from the
     * SQL filter in ReadRealBalances.
     */
    static final String cHiddenBalancePrefix = "h__";
    static final String keyProductBlackList = "productBlackList";
    static final String Sep = " - ";
    /**
     * Column indexes shared by every Balance constructor; they are filled once by InitColumnIndex,
     * and mfiBalance_ID == -1 marks them as not yet read.
     */
    static int mfiBalanceAccountID;
    static int mfiBalanceColor;
    static int mfiBalanceDelatMinus2;
    static int mfiBalanceDeltaMinus1;
    static int mfiBalanceDeltaPlus1;
    static int mfiBalanceDeltaPlus2;
    static int mfiBalanceFractional;
    static int mfiBalanceID;
    static int mfiBalanceName;
    static int mfiBalanceStatus;
    static int mfiBalanceType;
    static int mfiBalanceUnits;
    static int mfiBalanceValueDouble;
    static int mfiBalanceValueString;
    static int mfiBalance_ID = -1;
    /**
     * Account status meaning "to update"; IsAccountStatusUpdating treats it as updating, and
     * GetStatus maps it to OK.
     */
    static int STATUS_TOUPDATE21 = 21;
    /**
     * ID of the account whose row reports status 3 in the latest account read, or -1 when none
     * does.
     */
    long UpdatingAccountID;
    /**
     * Accounts that are new or changed since the last read; ReadRealBalances queries only these
     * and accounts reporting empty, passes them to the dependent lists, then clears the list.
     */
    ArrayList<BaseAccount> mUpdateAccountList = new ArrayList<>();
    /**
     * Time of the most recent balance-URI change; the debounce in SheduleBalanceUpdate compares
     * against it.
     */
    private long mBalanceLastChangeTime = 0;
    /**
     * Guards against posting more than one pending balance-update runnable at a time.
     */
    private boolean mIsBalanceUpdateSheduled = false;

    public BalanceByList(  ) {
        // The last argument is the same tap-action key that GetTapPendingIntent looks up.
        super( BalanceByList.KeyEnabled,
               8,
               "Balance BY",
               "balanceByTapAction" );
        Construct();

    }

    /**
     * Observes account URIs for both provider variants; balance URIs are observed only on API 16
     * and above. All four registrations share mContentObserver, which routes to OnChange.
     */
    private void Construct(  ) {
        Global.Context.getContentResolver().registerContentObserver( BalanceBY_ProviderMetaData.Accounts.CONTENT_URI,
                                                                     false, mContentObserver );
        Global.Context.getContentResolver().registerContentObserver( BalanceBY_ProviderMetaData.Accounts.CONTENT_URI_PRO,
                                                                    false, mContentObserver );
        if ( Build.VERSION.SDK_INT >= 16 ) {
            Global.Context.getContentResolver().registerContentObserver( BalanceBY_ProviderMetaData.Balances.CONTENT_URI,
                                                                         false, mContentObserver );
            Global.Context.getContentResolver().registerContentObserver( BalanceBY_ProviderMetaData.Balances.CONTENT_URI_PRO,
                                                                        false, mContentObserver );
        }

    }

    /**
     * Observer registrations do not survive serialization, so they are made again after the
     * default fields are restored.
     */
    private void readObject( ObjectInputStream in )
            throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        Construct();
    }

    PendingIntent GetTapPendingIntent(  ) {
        return AppSelectPreference.GetActionPIntent( "balanceByTapAction",
                                                     AppSelectPreference.GetAppName( GetPackageName(), GetActivityName() ),
                                                             null, null, 0L );
    }

    /**
     * Reports whether the provider authority in the call can be acquired, releasing the client at
     * once because only its existence matters. Returns false in test-data mode, and also when
     * acquisition throws, since every exception is swallowed.
     */
    private static boolean IsPro(  ) {
        boolean res = false;
        try {
            if ( !Prefs.TestContentProviderData() ) {
                ContentProviderClient client = Global.Context.getContentResolver().acquireContentProviderClient( "com.vladyud.balancepro.BalanceProvider" );
                res = client != null;
                if ( res )
                    client.release();
            }
        }
        catch ( Exception ignored ) {
        }
        return res;
    }

    /**
     * Each call re-probes the provider through IsPro, so the URI follows whichever variant is
     * currently present.
     */
    static Uri GetAccountsUri(  ) {
        Uri res = BalanceBY_ProviderMetaData.Accounts.CONTENT_URI;
        if ( IsPro() )
            res = BalanceBY_ProviderMetaData.Accounts.CONTENT_URI_PRO;
        return res;
    }

    @Override
    String GetPackageName(  ) {
        String pkgName = "vladyud.balance.";
        if ( IsPro() )
            pkgName = "vladyud.balancepro.";

        return "com." + pkgName;
    }

    @Override
    protected String GetActivityName(  ) {
        return GetPackageName() + "AccountsActivity";
    }

    static Uri GetBalancesUri(  ) {
        Uri res = BalanceBY_ProviderMetaData.Balances.CONTENT_URI;
        if ( IsPro() )
            res = BalanceBY_ProviderMetaData.Balances.CONTENT_URI_PRO;
        return res;
    }

    Cursor GetCursor( Uri uri, String Where, String orderBy ) {
        Cursor cur = EventList.GetCursor( uri, null, Where, null, orderBy, false );
        return cur;
    }

    @Override
    void OnChange( Uri uri ) {
        if ( ShowEventType() || ru.priralor.android.handyclockwidget.Transport.ShowEventType() || BalanceBYWeather.ShowEventType() ||
                     BalanceByDiary.ShowEventType() || BalanceByDoc.ShowEventType() || BalanceByTV.ShowEventType() ) {
            if ( uri.equals( BalanceBY_ProviderMetaData.Balances.CONTENT_URI ) ||
                         uri.equals( BalanceBY_ProviderMetaData.Balances.CONTENT_URI_PRO ) ) {
                SheduleBalanceUpdate();
            }
            else {
                UpdateAccountList( All.No );
                Global.EventList().NotifyToDraw( Name + ".onChangeCO()", false );
            }
        }
    }

    // Balances are re-read only after the changes have stopped for the configured delay
    private void SheduleBalanceUpdate(  ) {
        mBalanceLastChangeTime = DateTime.NowLong();
        if ( !mIsBalanceUpdateSheduled ) {
            mIsBalanceUpdateSheduled = true;
            Global.GUIHandler.postDelayed( new Runnable() {
                @Override
                public void run() {
                    mIsBalanceUpdateSheduled = false;
                    EventLog.WriteWithMs( "BalanceBy.SheduleBalanceUpdate() run" );
                    if ( DateTime.NowLong() - mBalanceLastChangeTime > GetBalanceSheduleUpdateThresholdInMs() )
                        ReadRealBalances( All.No, UpdateWidget.Yes );
                    else {
                        // Rescheduling through SheduleBalanceUpdate stamps the current time as a
                        // change. Restoring the saved time keeps the next check measured from the
                        // real last change, so the wait cannot extend itself forever.
                        long lastChangeTime = mBalanceLastChangeTime;
                        SheduleBalanceUpdate();
                        mBalanceLastChangeTime = lastChangeTime;
                    }
                }
            }, GetBalanceSheduleUpdateThresholdInMs() );
        }
    }

    /**
     * Reads the delay from the "balanceUpdateDelay" preference, defaulting to 100 ms. The same
     * value is both the post delay and the quiet period required before reading.
     */
    private int GetBalanceSheduleUpdateThresholdInMs(  ) {
        return Global.GetPrefStringAsInt( "balanceUpdateDelay", 100 );
    }

    /**
     * Accounts whose provider type belongs to the transport or TV lists are left to those lists
     * and never get their balances read here.
     */
    private boolean IsAccountToSkip( Account account ) {
        return ru.priralor.android.handyclockwidget.Transport.IsSuburbanProviderType( account.ProviderType ) ||
               ru.priralor.android.handyclockwidget.Transport.IsBusProviderType( account.ProviderType ) ||
               BalanceByTV.IsProviderType( account.ProviderType );
    }

    private boolean IsAccountToUpdate( Account account ) {
        // Relies on Account equality for the contains check; accounts reporting empty are also
        // reread so that they get balances filled in.
        return ( mUpdateAccountList.contains( account ) || account.isEmpty() ) && !IsAccountToSkip( account );
    }

    private void ReadRealAccountList( All allBalances, UpdateWidget updateWidget ) {
        EventLog.StartTimer();
        // With All.Yes the existing list is dropped, so every row becomes a new account and is
        // queued for a full balance read at the end.
        if ( allBalances == All.Yes )
            Clear();

        UpdatingAccountID = -1;
        Global.WSStatusMessage.Set( "" );

        LinkedHashMap<Long, BaseAccount> tempList = new LinkedHashMap<>();

        LastUpdateSuccess = false;

        // Accounts with status 102 are left out; rows come sorted by group, then order index, and
        // the LinkedHashMap keeps that order.
        Cursor cur = GetCursor( GetAccountsUri(), "account_status<>102", "account_group, account_order_index" );
        if ( cur != null ) {
            LastUpdateSuccess = true;
            while ( cur.moveToNext() ) {
                Account newAccount = new Account( cur );
                Account oldAccount = ( Account ) AccountList.get( newAccount.ID );
                boolean accountUpdated = false;
                if ( oldAccount != null ) {
                    // A known account counts as updated only when its update time moved and its
                    // new status passes IsStatusOK. Otherwise the old object, with its loaded
                    // balances, is kept and only its descriptive fields are refreshed in place.
                    accountUpdated = oldAccount.UpdateTime != newAccount.UpdateTime && newAccount.IsStatusOK();
                    oldAccount.UpdateStatus = newAccount.UpdateStatus;
                    oldAccount.UpdateTime = newAccount.UpdateTime;
                    oldAccount.mErrorMessage = newAccount.mErrorMessage;
                    oldAccount.Caption = newAccount.Caption;
                    oldAccount.mGroup = newAccount.mGroup;
                    oldAccount.mOrderIndex = newAccount.mOrderIndex;
                    oldAccount.Plan = newAccount.Plan;
                }
                else {
                    accountUpdated = true;
                }
                // An updated or unseen account is replaced by the fresh, balance-less object and
                // queued. Because the replacement starts empty, IsAccountToUpdate also selects it
                // on its own.
                if ( accountUpdated ) {
                    tempList.put( newAccount.ID, newAccount );
                    if ( !mUpdateAccountList.contains( newAccount ) )
                        mUpdateAccountList.add( newAccount );
                }
                else {
                    tempList.put( oldAccount.ID, oldAccount );
                }
                // status 3: account is being updated
                if ( newAccount.UpdateStatus == 3 ) {
                    // Marks the object now stored for this ID, whether old or new, as not having
                    // current balance data while the provider reports it as updating.
                    UpdatingAccountID = newAccount.ID;
                    ( ( Account ) tempList.get( newAccount.ID ) ).mBalanceDataWasUpdated = false;
                }
            }
            EventList.CloseCursor( cur );
        }
        // The map is swapped in whole, so accounts no longer returned by the query disappear from
        // AccountList.
        AccountList = tempList;
        ArrayList<String> accountCaptionList = new ArrayList<>();
        synchronized ( this ) {
            for ( BaseAccount item : AccountList.values() ) {
                if ( IsAccountToUpdate( ( Account ) item ) )
                    accountCaptionList.add( item.Caption );

            }
        }
        EventLog.Finish( String.format( "BalanceByList.ReadRealAccountList(): accounts updated: %s ", TextUtils.join( ", ", accountCaptionList ) ) );

        // Only a full read loads balances here; partial reads rely on the debounced balance update
        // or on the caller.
        if ( allBalances == All.Yes )
            ReadRealBalances( allBalances, updateWidget );
    }

    /**
     * Queries balances one account at a time for every account chosen by IsAccountToUpdate,
     * excluding hidden IDs, in _id order. The nested synchronized block re-enters the same
     * monitor, which Java allows.
     */
    void ReadRealBalances( All allBalances, UpdateWidget updateWidget ) {
        EventLog.StartTimer();
        int balanceCount = 0;
        ArrayList<String> balanceAddedCaptionList = new ArrayList<>();
        synchronized ( this ) {
            for ( BaseAccount item : AccountList.values() ) {
                if ( IsAccountToUpdate( ( Account ) item ) ) {
                    final String where = String.format( "(%s = %d)", "balance_account_id", item.ID );
                    // hidden balances are skipped
                    Cursor cur = GetCursor( GetBalancesUri(),
                                            where + String.format( " AND ( SUBSTR( %s, 1, 3 ) <> '%s' )", "balance_id", cHiddenBalancePrefix ),
                                            "_id" );
                    if ( cur != null ) {
                        while ( cur.moveToNext() ) {
                            // Returns at once after the first successful call, because the indexes
                            // are cached statically.
                            InitColumnIndex( cur );
                            balanceCount++;
                            Long account_id = cur.getLong( mfiBalanceAccountID );
                            Balance balance = new Balance( cur );
                            synchronized ( this ) {
                                Account account = ( Account ) AccountList.get( account_id );
                                if ( account != null ) {
                                    // Any returned row, even one filtered out below, marks the
                                    // account's balance data as current again.
                                    account.mBalanceDataWasUpdated = true;
                                    // Price accounts drop balances whose status marks them old.
                                    // Weather accounts drop rows that the weather check matches,
                                    // so those are not shown as balances.
                                    if ( account.mIsPriceAccount && balance.IsOld )
                                        continue;
                                    if ( account.WeatherAccount )
                                        if ( Gismeteo.IsWeatherBalance( balance.Caption ) )
                                            continue;
                                    // All.Yes adds every row; price accounts always add theirs;
                                    // other accounts add only balances selected in preferences.
                                    if ( allBalances == All.Yes || account.mIsPriceAccount || balance.IsSelectedInPrefs( account ) ) {
                                        if ( account.BalanceIDList.contains( balance._ID ) ) {
                                            // A balance named in one of the account's
                                            // account_balance_N columns sorts by the position of
                                            // that column. Example: _ID "7" stored in
                                            // account_balance_2 gets SortOrder 2. This overrides
                                            // the numeric value parsed from _ID in the Balance
                                            // constructor.
                                            balance.SortOrder = account.BalanceIDList.indexOf( balance._ID );
                                        }
                                        account.Add( balance );
                                        balanceAddedCaptionList.add( account.Caption + "." + balance.Caption );
                                    }
                                }
                                else {
                                    EventLog.Write( String.format( "Account with ID = %d not found", account_id ) );
                                }
                            }
                        }
                        EventList.CloseCursor( cur );
                    }
                }
            }
        }
        EventLog.Finish( String.format( "BalanceByList.ReadRealBalances(): %d balance read, %d balance added: %s", balanceCount, balanceAddedCaptionList.size(), TextUtils.join( ", ", balanceAddedCaptionList ) ) );

        // Redraws are requested only when at least one balance was added and this list is shown.
        if ( !balanceAddedCaptionList.isEmpty() && ShowEventType() ) {
            SetNeedsUpdate( true );
            Global.ScrollRemoteFactorySetNeedUpdate();
            Global.EventList().NotifyToDrawInGUI( "balanceAddedCaptionList.isEmpty()" );
        }

        // Must run before the clear below, because the dependent lists receive mUpdateAccountList
        // itself.
        if ( updateWidget == UpdateWidget.Yes )
            UpdateExtentions();

        mUpdateAccountList.clear();

    }

    /**
     * Passes the accounts changed in this read to each shown dependent list for a quick refresh;
     * the transport list refreshes without that argument.
     */
    private void UpdateExtentions(  ) {
        if ( ru.priralor.android.handyclockwidget.Transport.ShowEventType() )
            Global.Store.Transport.QuickUpdate();
        if ( BalanceBYWeather.ShowEventType() )
            Global.Store.WSBalanceBYWeather.QuickUpdate( mUpdateAccountList );
        if ( BalanceByDiary.ShowEventType() )
            Global.BalanceByDiary().QuickUpdate( mUpdateAccountList );
        if ( BalanceByDoc.ShowEventType() )
            Global.BalanceByDoc().QuickUpdate( mUpdateAccountList );
        if ( BalanceByTV.ShowEventType() )
            Global.BalanceByTV().QuickUpdate( mUpdateAccountList );
    }

    void Clear( ) {
        synchronized ( this ) {
            AccountList.clear();
        }
    }

    /**
     * Statuses 2, 3 and 21 count as updating; GetStatus still shows 2 and 21 as OK and only 3 as
     * Updating.
     */
    static boolean IsAccountStatusUpdating( int status ) {
        return status == 3 || status == STATUS_TOUPDATE21 || status == 2;
    }

    /**
     * Assumes every balance cursor has the same column layout as the first one seen. If "_id" is
     * missing, its index stays -1, so the lookup repeats on each call.
     */
    static void InitColumnIndex( Cursor cur ) {
        if ( mfiBalance_ID == -1 ) {
            mfiBalance_ID = cur.getColumnIndex( "_id" );
            mfiBalanceID = cur.getColumnIndex( "balance_id" );
            mfiBalanceAccountID = cur.getColumnIndex( "balance_account_id" );
            mfiBalanceValueDouble = cur.getColumnIndex( "balance_value_double" );
            mfiBalanceUnits = cur.getColumnIndex( "balance_units" );
            mfiBalanceName = cur.getColumnIndex( "balance_name" );
            mfiBalanceDelatMinus2 = cur.getColumnIndex( "balance_delta_minus_2" );
            mfiBalanceDeltaPlus2 = cur.getColumnIndex( "balance_delta_plus_2" );
            mfiBalanceDeltaPlus1 = cur.getColumnIndex( "balance_delta_plus_1" );
            mfiBalanceStatus = cur.getColumnIndex( "balance_status" );
            mfiBalanceDeltaMinus1 = cur.getColumnIndex( "balance_delta_minus_1" );
            mfiBalanceFractional = cur.getColumnIndex( "balance_fractional" );
            mfiBalanceType = cur.getColumnIndex( "balance_type" );
            mfiBalanceValueString = cur.getColumnIndex( "balance_value_string" );
            mfiBalanceColor = cur.getColumnIndex( "balance_color" );
        }
    }

    @Override
    void ReadAccountList( All allBalances, UpdateWidget updateWidget ) {
        // In test-data mode the test reader is used and the provider is not queried.
        if ( !Prefs.TestContentProviderData() )
            ReadRealAccountList( allBalances, updateWidget );
        else
            ReadTestAccountList();
    }

    private static boolean IsPromoDixy( String providerType ) {
        return providerType.equals( "100014" ) || providerType.equals( "other_ru_promodixy" );
    }

    private static boolean IsPromo5ka( String providerType ) {
        return providerType.equals( "100015" ) || providerType.equals( "other_ru_promo5ka" );
    }

    /**
     * Null-safe; any "other_ru_promo" prefix qualifies, besides the two numeric codes checked by
     * the helpers above.
     */
    private static boolean IsPriceAccount( String providerType ) {
        return providerType != null &&
                       ( providerType.startsWith( "other_ru_promo" ) || IsPromoDixy( providerType ) || IsPromo5ka( providerType ) );
    }

    /**
     * The cast assumes the account is an Account from this list; an account is old when it is a
     * price account with status 104.
     */
    public static boolean IsOldPriceAccount( BaseAccount account ) {
        return account.mIsPriceAccount && ( ( Account ) account ).UpdateStatus == 104;
    }

    /**
     * Example: "3, 5" gives "( balance_account_id IN ( 3, 5 ) ) AND ( balance_status <> 2 )",
     * which drops rows with the old status. The ID list is inserted as is, so it must already be a
     * comma-separated list.
     */
    static String GetBalanceUriWhere( String accountIDList ) {
        return String.format( "( %s IN ( %s ) ) AND ( %s <> %d )",
                              "balance_account_id", accountIDList,
                              "balance_status", 2 );
    }

    void StartUpdateAccountService( long ID ) {
        Global.Context.startService( GetUpdateStartAccountServiceIntent( ID ) );
    }

    @Override
    Intent GetUpdateStartAccountServiceIntent( long ID ) {
        // Targets the detected provider's package explicitly, so only that app can receive the
        // update request.
        final String appName = IsPro() ? "com.vladyud.balancepro" : "com.vladyud.balance";
        Intent intentStartUpdateAccount = new Intent();
        intentStartUpdateAccount.setAction( appName + ".SERVICE.UPDATE_ACCOUNT" );
        intentStartUpdateAccount.addCategory( Intent.CATEGORY_DEFAULT );
        intentStartUpdateAccount.setPackage( appName );
        intentStartUpdateAccount.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        // The extra is sent as an int, so the long ID is narrowed by the cast.
        intentStartUpdateAccount.putExtra( "ACCOUNT_ID", ( int ) ID );
        return intentStartUpdateAccount;
    }

    void AddUpdateAccountButton( final ContextMenu contextMenuActivity, final long accountID, LinearLayout vLayout ) {
        Button btn = MainActivity.CreateButton();
        // The Russian label reads "Update account".
        btn.setText( "Обновить аккаунт" );
        btn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                StartUpdateAccountService( accountID );
                // Closes the context menu right after asking the provider to refresh the account.
                contextMenuActivity.finish();

            }
        } );
        vLayout.addView( btn );
    }

    void AddUpdateAccountImageButton( final long accountID, LinearLayout vLayout ) {
        View btn = EventListFilter.AddImage( false, vLayout, R.drawable.update );
        btn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                StartUpdateAccountService( accountID );
            }
        } );
    }

    /**
     * Saves the current time, then enters the list's monitor only when the reset interval
     * preference, converted to milliseconds, is positive.
     */
    void ResetExpand( ) {
        DateTime.SaveNow();
        if ( Global.GetPrefStringAsInt( "eventFilterResetOldItemsInterval", 0 ) *
                     DateTime.MillsInMinute.intValue() > 0L )
            synchronized ( this ) {
            }
    }

    /**
     * Account row from the provider; it holds the IDs of the balances listed in its
     * account_balance_0 to account_balance_10 columns, and its status drives the update check, the
     * displayed status and old price detection.
     */
    public final class Account extends BaseAccount {
        ArrayList<String> BalanceIDList = new ArrayList<>();
        String ProviderType = "";
        /**
         * Set to false by the account reader while the provider reports status 3, and set back to
         * true when any balance row for the account is read.
         */
        boolean mBalanceDataWasUpdated = true;
        int UpdateStatus;
        private boolean WeatherAccount;
        private int mGroup;
        private int mOrderIndex;
        String mErrorMessage;

        public Account( Cursor cur ) {
            // Each field is looked up by column name per row, unlike Balance, which uses the
            // cached static indexes.
            ProviderType = cur.getString( cur.getColumnIndex( "account_provider_type" ) );
            ID = cur.getLong( cur.getColumnIndex( "_id" ) );
            Caption = cur.getString( cur.getColumnIndex( "account_name" ) );
            UpdateTime = DateTime.UTCToLong( cur.getLong( cur.getColumnIndex( "account_update_time" ) ) );
            Plan = cur.getString( cur.getColumnIndex( "account_tarif_plan" ) );
            if ( Plan == null )
                Plan = "";
            UpdateStatus = cur.getInt( cur.getColumnIndex( "account_status" ) );
            WeatherAccount = Gismeteo.IsProviderType( cur );
            AddBalanceID( cur, "account_balance_0" );
            AddBalanceID( cur, "account_balance_1" );
            AddBalanceID( cur, "account_balance_2" );
            AddBalanceID( cur, "account_balance_3" );
            AddBalanceID( cur, "account_balance_4" );
            AddBalanceID( cur, "account_balance_5" );
            AddBalanceID( cur, "account_balance_6" );
            AddBalanceID( cur, "account_balance_7" );
            AddBalanceID( cur, "account_balance_8" );
            AddBalanceID( cur, "account_balance_9" );
            AddBalanceID( cur, "account_balance_10" );
            mIsPriceAccount = IsPriceAccount( ProviderType );
            mGroup = cur.getInt( cur.getColumnIndex( "account_group" ) );
            mOrderIndex = cur.getInt( cur.getColumnIndex( "account_order_index" ) );
            mErrorMessage = cur.getString( cur.getColumnIndex( "account_error_message" ) );
        }

        @Override
        public int CompareTo( BaseAccount object ) {
            Account account = ( Account ) object;
            int result = mGroup - account.mGroup;
            if ( result == 0 )
                result = mOrderIndex - account.mOrderIndex;
            if ( result == 0 )
                result = super.CompareTo( object );
            return result;
        }

        /**
         * Null columns are skipped, so the list positions are not the column numbers once a gap
         * occurs. Example: with balance_0 null and balance_1 "7", "7" is at index 0.
         */
        void AddBalanceID( Cursor cur, String columnName ) {
            if ( !cur.isNull( cur.getColumnIndex( columnName ) ) ) {
                String id = cur.getString( cur.getColumnIndex( columnName ) );
                BalanceIDList.add( id );
            }
        }

        @Override
        protected String GetFullCaption() {
            String result = super.GetFullCaption();
            // The plan is appended directly after the base caption with no separator when the
            // "balanceShowPlan" preference is on, which is the default.
            if ( Global.GetPref( "balanceShowPlan", true ) )
                result += Plan;
            return result;
        }

        /**
         * Accepts status 1, statuses that count as updating, 104, and status 100 only when the
         * error message mentions CursorWindow.
         */
        boolean IsStatusOK( ) {
            return UpdateStatus == 1 ||
                           mErrorMessage != null && mErrorMessage.contains( "CursorWindow" ) && UpdateStatus == 100 ||
                           IsAccountStatusUpdating( UpdateStatus ) || UpdateStatus == 1 || UpdateStatus == 104;
        }

        /**
         * Weather accounts take priority over provider type; an unmatched or null provider type
         * keeps the default balance icon.
         */
        int GetIconResource( ) {
            int result = R.drawable.pref_balance;
            if ( WeatherAccount )
                result = R.drawable.pref_sun;
            else if ( ProviderType != null ) {
                if ( ProviderType.equals( "1004" ) )
                    result = R.drawable.pref_phone_blue;
                else if ( ProviderType.equals( "other_ru_strelka" ) )
                    result = R.drawable.small_bus;
                else if ( ProviderType.equals( "other_ru_strelka" ) )
                    result = R.drawable.small_bus;
                else if ( Global.BalanceByDiary().IsProviderType( ProviderType ) )
                    result = R.drawable.pref_school;
                else if ( ProviderType.equals( "100013" ) )
                    result = R.drawable.pref_help_white;
                else if ( IsPromoDixy( ProviderType ) )
                    result = R.drawable.dixy;
                else if ( IsPromo5ka( ProviderType ) )
                    result = R.drawable.pyaterochka;
            }
            return result;
        }

        @Override
        void ApplyIconToRemoteViews( RemoteViews accountViews ) {
            accountViews.setImageViewResource( R.id.accountImage, GetIconResource() );
        }

        @Override
        void ApplyImageToView( ImageView image ) {
            image.setImageResource( GetIconResource() );
        }

        @Override
        Status GetStatus() {
            // Statuses 1, 2, 21 and 104 show as OK, 3 as Updating, and all others as Error.
            return ( UpdateStatus == 1 || UpdateStatus == 2 || UpdateStatus == STATUS_TOUPDATE21 || UpdateStatus == 104 ) ? Status.OK :
                           ( UpdateStatus == 3 ? Status.Updating : Status.Error );
        }

    }

    /**
     * Balance row built from a cursor whose indexes InitColumnIndex must have cached first.
     */
    public final class Balance extends BaseBalance {
        String _ID;

        public Balance( Cursor cur ) {
            // _ID is the provider's row key, compared against the account's BalanceIDList; ID is
            // the balance_id value used for hidden and "allways__" checks.
            _ID = cur.getString( mfiBalance_ID );
            ID = cur.getString( mfiBalanceID );
            Value = cur.getDouble( mfiBalanceValueDouble );
            Units = cur.getString( mfiBalanceUnits );
            Caption = cur.getString( mfiBalanceName );
            PerDayMinus = cur.getDouble( mfiBalanceDelatMinus2 );
            PerDayPlus = cur.getDouble( mfiBalanceDeltaPlus2 );
            LastChange = cur.getDouble( mfiBalanceDeltaPlus1 );
            IsOld = cur.getInt( mfiBalanceStatus ) == 2;
            // When the positive delta is zero, the negated negative delta is used instead.
            // Example: delta_plus_1 0 and delta_minus_1 12.5 give LastChange -12.5.
            if ( LastChange == 0 )
                LastChange = -cur.getDouble( mfiBalanceDeltaMinus1 );
            Fractional = cur.getInt( mfiBalanceFractional ) == 1;
            // Type 1 marks a text balance, so only those carry the string value.
            if ( cur.getInt( mfiBalanceType ) == 1 )
                TextValue = cur.getString( mfiBalanceValueString );
            try {
                // A non-numeric _ID leaves SortOrder at its inherited value.
                SortOrder = Integer.parseInt( _ID );
            }
            catch ( NumberFormatException ignored ) {
            }
        }

        @Override
        boolean IsSelectedInPrefs( BaseAccount account ) {
            // True when all balances are selected; otherwise an ID starting with "allways__" or a
            // preference entry for this account and balance selects it.
            boolean result = BalanceByValueSelectPreference.GetIsAll();
            if ( !result ) {
                if ( ID.startsWith( "allways__" ) || BalanceByValueSelectPreference.IsIDInList( GetIDForPref( account ) ) )
                    result = true;
            }
            return result;
        }

        @Override
        boolean InWidget(  ) {
            return super.InWidget();
        }

        @Override
        ColorTB GetColor() {
            ColorTB res = super.GetColor();
            return res;
        }
    }

    enum ReadBalances {
        Yes,
        No
    }
}
