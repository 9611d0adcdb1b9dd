/*
 * Reads accounts and their balances from an external balance app's content provider and keeps them
 * in AccountList. ReadRealAccountList rebuilds the account map, reusing earlier Account objects,
 * and collects new or refreshed accounts in mUpdateAccountList. ReadRealBalances then queries
 * balances only for those accounts, attaches them, redraws, quick-updates the dependent lists and
 * clears the update list. OnChange handles provider notifications: changes to accounts reload the
 * account list at once, while changes to balances are debounced through ScheduleBalanceUpdate so
 * that a burst of changes leads to one read.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.PendingIntent;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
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
import java.util.Locale;

public final class BalanceByList extends AbsBalanceList implements Serializable {

	/**
	 * Hidden balances are filtered in SQL by comparing the first three characters of balance_id,
	 * which is this prefix's length.
	 */
	public static final String cHiddenBalancePrefix = "h__";
	static final String KeyEnabled = "eventListWidgetShowBalanceBY";
	static final String keyProductBlackList = "productBlackList";
    static final String Sep = " - ";


	/**
	 * Construct also runs after deserialization, so both paths register the same four URIs, the
	 * free and pro variants of accounts and balances.
	 */
	public BalanceByList() {
		super(KeyEnabled, Event.BalanceByEventSortOrder, "Balance BY", "balanceByTapAction" );
		Construct();
	}
	private void Construct() {
		Register( BalanceBY_ProviderMetaData.Accounts.CONTENT_URI );
		Register( BalanceBY_ProviderMetaData.Accounts.CONTENT_URI_PRO );
		Register( BalanceBY_ProviderMetaData.Balances.CONTENT_URI );
		Register( BalanceBY_ProviderMetaData.Balances.CONTENT_URI_PRO );		
	}

	/**
	 * Java deserialization does not run this class's constructor, so the URI registration is
	 * repeated after the fields are restored.
	 */
	private void readObject( ObjectInputStream stream) throws IOException, ClassNotFoundException {

        stream.defaultReadObject();

		Construct();
	}

    /**
     * The tap action targets the balance app's accounts activity, whose name depends on whether
     * the pro provider is installed.
     */
    PendingIntent GetTapPendingIntent() {

        return AppSelectPreference.GetActionPIntent("balanceByTapAction", AppSelectPreference.GetAppName(GetPackageName(), GetActivityName()), null, null, 0);
    }

    /**
     * UpdatingAccountID is set by ReadRealAccountList to the last account whose status is 3, or -1
     * when none is.
     */
    long GetUpdatingAccountID() { synchronized ( this ) { return UpdatingAccountID; } }

	public final class Account extends BaseAccount {
		/**
		 * Reads the cursor's current row; a null tariff plan becomes "" so that GetFullCaption can
		 * append it without a null check.
		 */
		Account( Cursor result ) {
			super( result.getString( result.getColumnIndex( "account_error_message" ) ) );
			ProviderType = result.getString( result.getColumnIndex( "account_provider_type" ) );
			ID = result.getLong( result.getColumnIndex( "_id" ) );
			Caption = result.getString( result.getColumnIndex( "account_name" ) ) ;
			UpdateOKTime = DateTime.UTCToLong( result.getLong( result.getColumnIndex( "account_update_time" ) ) )  ;
			Plan = result.getString( result.getColumnIndex( "account_tarif_plan" ) ) ;
			if ( Plan == null )
				Plan = "";
			UpdateStatus = result.getInt( result.getColumnIndex( "account_status" ) );
			WeatherAccount = Gismeteo.IsProviderType( ProviderType );
			
			// The eleven balance slot columns fill BalanceIDList in slot order, and that order
			// later becomes each balance's SortOrder.
			AddBalanceID( result, "account_balance_0" );
			AddBalanceID( result, "account_balance_1" );
			AddBalanceID( result, "account_balance_2" );
			AddBalanceID( result, "account_balance_3" );
			AddBalanceID( result, "account_balance_4" );
			AddBalanceID( result, "account_balance_5" );
			AddBalanceID( result, "account_balance_6" );
			AddBalanceID( result, "account_balance_7" );
			AddBalanceID( result, "account_balance_8" );
			AddBalanceID( result, "account_balance_9" );
			AddBalanceID( result, "account_balance_10" );
            mIsPriceAccount = BalanceByList.IsPriceAccount(ProviderType);

			mGroup = result.getInt( result.getColumnIndex( "account_group" ) ) ;
            mOrderIndex = result.getInt( result.getColumnIndex( "account_order_index" ) ) ;
		}

        /**
         * Orders by group, then by order index within a group, and falls back to the base
         * comparison only when both are equal; for example group 1 sorts before group 2 whatever
         * their order indexes are.
         */
        @Override
		public int CompareTo(BaseAccount other) {
			int result = mGroup - ( (Account)other ).mGroup;
			if ( result == 0 )
				result = mOrderIndex - ( (Account)other ).mOrderIndex;
			if ( result == 0 )
				result = super.CompareTo(other);
			return result;
		}
		

		/**
		 * Null slots are skipped, so a balance's index is its position among the non-null slots
		 * only: with slot 0 null and slot 1 holding "a", "a" gets index 0.
		 */
		void AddBalanceID(Cursor result, String aKey) {
			int column = result.getColumnIndex( aKey );
			if ( !result.isNull( column ) ) {
				String balanceID = result.getString( column );
				BalanceIDList.add( balanceID );
			}
		}
		ArrayList<String> BalanceIDList = new ArrayList<>();
        private int mGroup;
        private int mOrderIndex;

        /**
         * The plan is appended straight after the base caption, with no separator, unless the
         * balanceShowPlan preference is off (it defaults to on).
         */
        @Override
		protected String GetFullCaption() {
			String result = super.GetFullCaption();
			if ( Global.GetPref( "balanceShowPlan", true ) )
				result += Plan;
			return result;
		}

        @Override
        public void ApplyIconToRemoteViews(RemoteViews remoteViews) {
            remoteViews.setImageViewResource( R.id.accountImage, GetIconResource() );
        }

        @Override
        void ApplyImageToView( ImageView imageView ) {
            imageView.setImageResource( GetIconResource() );
        }

        /**
         * Status 3 maps to Updating; 1, 2, 21 and 104 map to OK, as does 100 when the error text
         * mentions CursorWindow, as does any status the base class counts as updating; everything
         * else maps to Error.
         */
        @Override
        public Status GetStatus() {

            if ( UpdateStatus == 3 )
                return Status.Updating;
            else if ( UpdateStatus == 1 ||
                    UpdateStatus == 2 ||
                    UpdateStatus == BalanceByList.STATUS_TOUPDATE21 ||
                    UpdateStatus == 104
                    )
                return Status.OK;
            else if ( mErrorMessage != null && mErrorMessage.contains( "CursorWindow" ) && UpdateStatus == 100 )
                return Status.OK;
            else if ( AbsBalanceList.IsAccountStatusUpdating( UpdateStatus ) )
                return Status.OK;
            else
                return Status.Error;
        }

	}
	
	/**
	 * The column indexes are static fields, so InitColumnIndex must have run on a balance cursor
	 * before this constructor is called.
	 */
	public final class Balance extends BaseBalance {
        String _ID;
		Balance( Cursor result ) {
			super( );
            _ID = result.getString( mfiBalance_ID );
			ID = result.getString( mfiBalanceID );
			Value = result.getDouble( mfiBalanceValueDouble );
			Units = result.getString( mfiBalanceUnits );
			Caption = result.getString( mfiBalanceName ) ;
			PerDayMinus = result.getDouble( mfiBalanceDelatMinus2 );
			PerDayPlus = result.getDouble( mfiBalanceDeltaPlus2 );
			LastChange = result.getDouble( mfiBalanceDeltaPlus1 );
            IsOld = result.getInt( mfiBalanceStatus ) == 2;
            // When the plus delta is exactly 0.0, the last change is taken from the minus delta
            // with its sign flipped: a plus delta of 0 and a minus delta of 5 give -5.
            if ( LastChange == 0.0 )
                LastChange = -result.getDouble( mfiBalanceDeltaMinus1 );
            Fractional = result.getInt( mfiBalanceFractional ) == 1;
            // Only type 1 balances carry a text value; for the others TextValue keeps its default.
            if ( result.getInt( mfiBalanceType ) == 1 )
                TextValue = result.getString( mfiBalanceValueString );
		}


        /**
         * A balance counts as selected when the preference selects all values, when its ID starts
         * with "allways__", or when its preference ID is in the stored selection.
         */
        @Override
        public boolean IsSelectedInPrefs(BaseAccount account) {
            boolean result = BalanceByValueSelectPreference.GetIsAll();
            if ( !result )
                result =  ID.startsWith( "allways__" ) ||
                    BalanceByValueSelectPreference.IsIDInList( GetIDForPref( account ) );
            return result;
        }
        @Override
        public ColorTB GetColor() {
            return super.GetColor();
        }
	}
	
	enum ReadBalances {Yes, No};

	/**
	 * No projection or selection arguments are passed, so every column is returned and Where must
	 * already hold literal values.
	 */
	Cursor GetCursor( Uri Uri, String Where, String orderBy ) {
        return EventList.GetCursor(Uri, null, Where, null, orderBy, false);
	}

	/**
	 * Time of the latest balance change notification; the debounce measures quiet time from this
	 * value.
	 */
	private long mBalanceLastChangeTime = 0;
	boolean mIsBalanceUpdateSheduled = false;
    /**
     * Accounts whose balances must be re-read. ReadRealAccountList fills it, ReadRealBalances
     * passes it to the dependent lists and then clears it.
     */
    private ArrayList<BaseAccount> mUpdateAccountList = new ArrayList<>();
	
	/**
	 * Does nothing unless this list or one of the dependent types (transport, weather, diary, doc,
	 * TV) is shown.
	 */
	@Override
    protected void OnChange( Uri aUri ) {
		if ( ShowEventType() || ru.priralor.android.handyclockwidget.free.Transport.ShowEventType() || BalanceBYWeather.ShowEventType() || BalanceByDiary.ShowEventType() || BalanceByDoc.ShowEventType() || BalanceByTV.ShowEventType() ) {
			if ( aUri.toString().contains( BalanceBY_ProviderMetaData.Balances.CONTENT_URI.toString() ) || aUri.toString().contains( BalanceBY_ProviderMetaData.Balances.CONTENT_URI_PRO.toString() ) ) {
				// The dataset is notified only by the call that starts a new delayed check, that
				// is, once per burst of balance changes.
				boolean wasUpdateScheduled = mIsBalanceUpdateSheduled;						
				ScheduleBalanceUpdate();
				if ( !wasUpdateScheduled && mIsBalanceUpdateSheduled )
                    ScrollRemoteViewsFactory.NotifyDatasetChanged();
			} else {
				// Any other registered URI means the accounts changed, so the account list is
				// reloaded and the weather list is marked for update.
				UpdateAccountList( All.No );
				Global.Store.WSBalanceBYWeather.SetNeedsUpdate();
				Global.EventList().NotifyToDraw( Name + ".onChangeCO()", false, false );
			}
		}
	}
	// Balances are re-read only after changes have stopped for the threshold time
	private void ScheduleBalanceUpdate() {
		mBalanceLastChangeTime = DateTime.NowLong();
		// Only one delayed check is pending at any time; later notifications within the window
		// only move mBalanceLastChangeTime forward.
		if ( !mIsBalanceUpdateSheduled ) {
			mIsBalanceUpdateSheduled = true;						
			Global.GUIHandler.postDelayed( new Runnable() {						
				public void run() { 						
					// The flag is cleared first so that the rescheduling call below can post a new
					// check.
					mIsBalanceUpdateSheduled = false;
					EventLog.WriteWithMs( "BalanceBy.ScheduleBalanceUpdate() run" );
                    if ( DateTime.NowLong() - mBalanceLastChangeTime > ScheduledUpdate.Companion.getThresholdInMs() )
                        ReadRealBalances( All.No, UpdateWidget.Yes );
					else {
						// ScheduleBalanceUpdate stamps the current time, so the real last change
						// time is restored. With a 1000 ms threshold and changes at 0 and 800 ms,
						// the check at 1000 ms sees only 200 ms of quiet and reschedules; the
						// check at 2000 ms sees 1200 ms and reads the balances.
						long lastChangeTime = mBalanceLastChangeTime;
						ScheduleBalanceUpdate();
						mBalanceLastChangeTime = lastChangeTime;
					}
				}								
			}, ScheduledUpdate.Companion.getThresholdInMs() );								
		}
	}
	
	/**
	 * Suburban, bus and TV provider accounts never have their balances read by this list.
	 */
	private boolean IsAccountToSkip(Account account) {
		return (
                        ru.priralor.android.handyclockwidget.free.Transport.IsSuburbanProviderType( account.ProviderType )
                        || ru.priralor.android.handyclockwidget.free.Transport.IsBusProviderType( account.ProviderType )
                        || BalanceByTV.IsProviderType( account.ProviderType )
                );
	}

	/**
	 * An account is read when it is queued in mUpdateAccountList or when its isEmpty() returns
	 * true, unless it is of a skipped provider type.
	 */
	private boolean IsAccountToUpdate( Account account ) {
		return (mUpdateAccountList.contains( account ) || account.isEmpty() ) &&
                !IsAccountToSkip(account);
	}

    @Override
    protected void UpdateAccountList( All all ) {
        super.UpdateAccountList( all );
    }


    /**
     * With All.Yes the list is cleared first, so every account comes back as new and is queued for
     * a balance read.
     */
    private void ReadRealAccountList( All all, UpdateWidget updWidget) {
		EventLog.StartTimer();

		if ( all == All.Yes ) {
            Clear();
		}
			
		UpdatingAccountID = -1;
		Global.WSStatusMessage.Set("");

		LinkedHashMap< Long, BaseAccount > NewAccountList = new LinkedHashMap<>();

        LastUpdateSuccess = false;
		// Accounts with status 102 are left out, and rows arrive in group, then order index,
		// order.
		Cursor result = GetCursor( GetAccountsUri(), "account_status<>102", "account_group, account_order_index" );
		// A null cursor leaves LastUpdateSuccess false and, through the assignment below, replaces
		// AccountList with an empty map.
		if ( result != null ) {
            LastUpdateSuccess = true;
			while ( result.moveToNext() ) {
				Account record = new Account( result );
				
				Account prevRec = (Account)AccountList.get( record.ID );
				
				boolean newRecord = false;
				if ( prevRec != null ) {
					// A known account is re-read only when its update time moved and its status is
					// OK; the earlier object is kept and updated in place so that the balances
					// already attached to it remain.
					newRecord = ( prevRec.UpdateOKTime != record.UpdateOKTime && record.IsStatusOK() );
					prevRec.UpdateStatus = record.UpdateStatus;
					prevRec.UpdateOKTime = record.UpdateOKTime;
					prevRec.mErrorMessage = record.mErrorMessage;
					prevRec.Caption = record.Caption;
					prevRec.mGroup = record.mGroup;
                    prevRec.mOrderIndex = record.mOrderIndex;
					prevRec.Plan = record.Plan;
				} else
					newRecord = true;
					
				if ( newRecord ) {
					NewAccountList.put( record.ID, record );
					if ( !mUpdateAccountList.contains( record ) )
						mUpdateAccountList.add( record );
				} else
					NewAccountList.put( prevRec.ID, prevRec );
				// When several accounts report status 3, the last one in cursor order wins.
				if ( record.UpdateStatus == 3 )
					UpdatingAccountID = record.ID;
			}
            EventList.CloseCursor( result );
		}
		// The map is replaced as a whole, so accounts that no longer come from the provider drop
		// out.
		AccountList = NewAccountList; 
		

		// These captions are gathered only for the log line below.
		ArrayList<String> UpdatingAccounts = new ArrayList<>();
		synchronized ( this ) {
            for ( BaseAccount account : getOrderedList() ) {
				if ( IsAccountToUpdate( (Account)account ) )
					UpdatingAccounts.add( account.Caption );
			}
		}
		EventLog.Finish( String.format( "BalanceByList.ReadRealAccountList(): accounts updated: %s ", TextUtils.join( ", ", UpdatingAccounts ) ) );
		// Balances are read from here only for All.Yes.
		if ( all == All.Yes ){
			ReadRealBalances( all, updWidget );
        }
	}
	
	void ReadRealBalances( All all, UpdateWidget updWidget) {
		EventLog.StartTimer();

		// balanceCount counts every row read, including rows skipped below, so the log can report
		// more rows read than balances added.
		int balanceCount = 0;

		ArrayList<String> balanceAddedCaptionList = new ArrayList<>();
		Cursor result;
		synchronized ( this ) {
            for ( BaseAccount account : getOrderedList() )
				if ( IsAccountToUpdate( (Account)account ) ) {

					// Locale.US keeps %d as ASCII digits. For account 7 the filter becomes
					// "(balance_account_id = 7) AND ( SUBSTR( balance_id, 1, 3 ) <> 'h__' )".
					String Where = String.format( Locale.US, "(%s = %d)",
							"balance_account_id", account.ID );
					Where += String.format( " AND ( SUBSTR( %s, 1, 3 ) <> '%s' )", "balance_id", cHiddenBalancePrefix );
					result = GetCursor( GetBalancesUri(), Where, "_id" );
					if ( result != null ) {
						while ( result.moveToNext() ) {
							// Only the first balance row in the process fills the static column
							// indexes; later calls return at once.
							InitColumnIndex( result );
							++balanceCount;

							Long accountID = result.getLong( mfiBalanceAccountID );
                            Balance balance = new Balance( result );
                            synchronized ( this ) {

                                Account destAccount = (Account)AccountList.get( accountID );
                                if ( destAccount != null ) {
                                    // Old balances are never shown for price accounts, while price
                                    // accounts skip the preference selection that other accounts
                                    // must pass unless All.Yes is given.
                                    if ( destAccount.mIsPriceAccount && balance.IsOld )
                                        continue;
                                    else if ( !(all == All.Yes || destAccount.mIsPriceAccount || balance.IsSelectedInPrefs( destAccount )) )
                                        continue;

                                    // A balance whose provider _id is missing from the account's
                                    // slot list keeps its default SortOrder.
                                    if ( destAccount.BalanceIDList.contains( balance._ID ) )
                                        balance.SortOrder = destAccount.BalanceIDList.indexOf( balance._ID );
                                    destAccount.Add( balance );
                                    balanceAddedCaptionList.add( destAccount.Caption + "." + balance.Caption );
                                } else {
                                    EventLog.Write( String.format( "Account with ID = %d not found", accountID ) );
                                }
                            }
						}
						EventList.CloseCursor( result );
					}
				}
		}
		EventLog.Finish( String.format( "BalanceByList.ReadRealBalances(): %d balance read, %d balance added: %s",
                balanceCount, balanceAddedCaptionList.size(), TextUtils.join( ", ", balanceAddedCaptionList ) ) );
		// The redraw is requested only when at least one balance was added and this type is shown.
		if ( !balanceAddedCaptionList.isEmpty() && ShowEventType() ) {
            SetNeedsUpdate();

            Global.ScrollRemoteFactorySetNeedUpdate();
            Global.EventList().NotifyToDrawInGUI( "!balanceAddedCaptionList.isEmpty()", false );
        }
		// The dependent lists receive mUpdateAccountList before it is cleared on the next line.
		if ( updWidget == UpdateWidget.Yes )
            UpdateExtentions();

		mUpdateAccountList.clear();
	}

    /**
     * Each dependent type that is shown gets a quick update with the accounts just refreshed;
     * transport updates without that list.
     */
    private void UpdateExtentions() {
        if ( ru.priralor.android.handyclockwidget.free.Transport.ShowEventType() )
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

    /**
     * The indexes are cached only once, guarded by the -1 in mfiBalance_ID, on the assumption that
     * every balance cursor has the same column layout.
     */
    static void InitColumnIndex( Cursor result ) {
		if ( mfiBalance_ID == -1 ) {
			mfiBalance_ID = result.getColumnIndex( "_id" );
			mfiBalanceID = result.getColumnIndex( "balance_id" );
			mfiBalanceAccountID = result.getColumnIndex( "balance_account_id" );
			mfiBalanceValueDouble = result.getColumnIndex( "balance_value_double" );
			mfiBalanceUnits = result.getColumnIndex( "balance_units" );
			mfiBalanceName = result.getColumnIndex( "balance_name" );
			mfiBalanceDelatMinus2 = result.getColumnIndex( "balance_delta_minus_2" );
			mfiBalanceDeltaPlus2 = result.getColumnIndex( "balance_delta_plus_2" );
			mfiBalanceDeltaPlus1 = result.getColumnIndex( "balance_delta_plus_1" );
            mfiBalanceStatus = result.getColumnIndex( "balance_status" );
            mfiBalanceDeltaMinus1 = result.getColumnIndex( "balance_delta_minus_1" );
            mfiBalanceFractional = result.getColumnIndex( "balance_fractional" );
            mfiBalanceType = result.getColumnIndex( "balance_type" );
            mfiBalanceValueString = result.getColumnIndex( "balance_value_string" );
            mfiBalanceColor = result.getColumnIndex( "balance_color" );
		}
	}

	/**
	 * -1 marks the column indexes as not yet read.
	 */
	static int mfiBalance_ID = -1;
	static int mfiBalanceID;
	static int mfiBalanceAccountID;
    private static int mfiBalanceValueDouble;
	private static int mfiBalanceUnits;
	static int mfiBalanceName;
    private static int mfiBalanceDelatMinus2;
    private static int mfiBalanceDeltaPlus2;
    private static int mfiBalanceDeltaPlus1;
    static int mfiBalanceStatus;
    private static int mfiBalanceType;
    static int mfiBalanceValueString;
    private static int mfiBalanceColor;
    private static int mfiBalanceDeltaMinus1;
    private static int mfiBalanceFractional;


    /**
     * In test-data mode the accounts come from ReadTestAccountList instead of the provider.
     */
    @Override
    public void ReadAccountList( All all, UpdateWidget updateWidget) {
        if ( !Prefs.TestContentProviderData() )
            ReadRealAccountList( all, updateWidget );
        else
            ReadTestAccountList();
	}
	/**
	 * GetStatus treats this status as OK.
	 */
	static int STATUS_TOUPDATE21 = 21;

    private static boolean IsPromoDixy(String providerType) { return providerType.equals("100014" ) || providerType.equals("other_ru_promodixy" ); }
    private static boolean IsPromo5ka(String providerType) { return providerType.equals("100015" ) || providerType.equals("other_ru_promo5ka" ); }
    /**
     * A null provider type is never a price account; otherwise the "other_ru_promo" prefix or one
     * of the two listed codes qualifies it.
     */
    private static boolean IsPriceAccount( String providerType ) {
        if ( providerType == null )
            return false;
        return providerType.startsWith("other_ru_promo" ) ||
        IsPromoDixy(providerType) ||
        IsPromo5ka(providerType);
    }
    /**
     * A price account whose status is 104 counts as old.
     */
    public static boolean IsOldPriceAccount( BaseAccount account ) {
        return account.mIsPriceAccount && account.UpdateStatus == 104;
    }

    /**
     * The pro URIs are chosen whenever the pro provider can be reached, and IsPro checks this
     * again on every call.
     */
    static Uri GetAccountsUri() {
        Uri uri = BalanceBY_ProviderMetaData.Accounts.CONTENT_URI;
        if ( IsPro() )
            uri = BalanceBY_ProviderMetaData.Accounts.CONTENT_URI_PRO;
        return uri;
    }
    static Uri GetBalancesUri() {
        Uri uri = BalanceBY_ProviderMetaData.Balances.CONTENT_URI;
        if ( IsPro() )
            uri = BalanceBY_ProviderMetaData.Balances.CONTENT_URI_PRO;
        return uri;
    }
    // The pro version is detected by the presence of its content provider
    private static boolean IsPro() {
        boolean result = false;
        try {
            // In test-data mode the pro provider is never probed and the result stays false.
            if (!Prefs.TestContentProviderData())
            {
                // The client is released at once because only its presence matters; any exception
                // leaves the result false.
                ContentProviderClient client = Global.Context.getContentResolver().acquireContentProviderClient("com.vladyud.balancepro.BalanceProvider");
                result = client != null;
                if (client != null)
                    client.release();
            }
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public String GetPackageName() {
        // The name ends with a dot so that GetActivityName can append the activity class name
        // directly.
        return "com.".concat( IsPro() ? "vladyud.balancepro." : "vladyud.balance." );
    }

    @Override
    public String GetActivityName() {
        return GetPackageName() + "AccountsActivity";
    }

    /**
     * accountList is pasted into the IN clause as it is, so it must already be a comma-separated
     * list of IDs: "1, 2" gives "( balance_account_id IN ( 1, 2 ) ) AND ( balance_status <> 2 )".
     */
    static String GetBalanceUriWhere(String accountList) { return String.format(Locale.US, "( %s IN ( %s ) ) AND ( %s <> %d )", "balance_account_id", accountList, "balance_status", 2 ); }

    /**
     * Starts the update service for the account and then closes the context menu activity that
     * hosts the button.
     */
    void AddUpdateAccountButton( final ContextMenu contextMenuActivity, final long accountID, LinearLayout root ) {
        Button button = MainActivity.CreateButton();
        button.setText("Обновить аккаунт");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartUpdateAccountService(accountID);
                contextMenuActivity.finish();
            }
        });
        root.addView(button);
    }

    /**
     * Unlike the text button, this image button leaves the current screen open after starting the
     * update.
     */
    void AddUpdateAccountImageButton( final long accountID, LinearLayout root ) {
        EventListFilter.AddImage( root, R.drawable.update ).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartUpdateAccountService(accountID);
            }
        });
    }

    /**
     * The action and the target package both follow whether the pro provider is present, and the
     * account ID is narrowed to int for the extra.
     */
    @Override
    public Intent GetUpdateStartAccountServiceIntent( long accountID ) {
        String packageName;

        if (IsPro())
            packageName = "com.vladyud.balancepro";
        else
            packageName = "com.vladyud.balance";

        Intent i = new Intent();
        i.setAction(packageName + ".SERVICE.UPDATE_ACCOUNT" );
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setPackage(packageName);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("ACCOUNT_ID", (int)accountID);
        return i;
    }
    void StartUpdateAccountService(long accountID) {
        Global.Context.startService( GetUpdateStartAccountServiceIntent( accountID ) );
    }
    void ResetExpand() {
        DateTime.SaveNow();
        long interval = Global.GetPrefStringAsInt( "eventFilterResetOldItemsInterval", 0 ) * DateTime.MillsInMinute.intValue();
        if ( interval > 0 )
            synchronized ( this ) {
            }
    }

}
