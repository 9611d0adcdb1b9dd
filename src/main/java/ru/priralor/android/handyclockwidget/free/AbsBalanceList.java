/*
 * Keeps a set of accounts, each a sorted set of balances, and shows them three ways: as widget
 * RemoteViews, as one text string, and as an expandable row in the in-app event list. Subclasses
 * fill AccountList through ReadAccountList, and UpdateAccountList clears the event cache before
 * rereading. Each balance is compared with a "reseted" baseline stored in Global.Prefs_2 to work
 * out its last change and whether it is hidden when the hide-unchanged filter is on.
 * SetCurrentValueAsReseted saves new baselines and CleanResetedValues deletes stored keys that no
 * loaded balance uses. Code reading AccountList synchronizes on the list instance.
 */
package ru.priralor.android.handyclockwidget.free;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.TreeSet;

import ru.priralor.android.handyclockwidget.free.webload.WebLoadAccountListActivity;

public abstract class AbsBalanceList extends WidgetSource {
	
	/**
	 * Limit on balance rows across all accounts in one CreateRemoteViews call. The test runs
	 * before the counter is incremented, so up to 51 rows are added before the remaining balances
	 * are skipped.
	 */
	private static final int MAX_REMOTEVIEWS_BALANCE_COUNT = 50;
	
    private static final String cClassName = "BalanceEvent";
    /**
     * Accounts with more than this many balances get a collapse toggle in the event view. In the
     * widget the loop stops after the seventh visible balance and appends "...".
     */
    private static final int cMaxBalanceCountForExpanding = 6;
    
    /**
     * Static counters shared by every instance of every subclass. They hand out balance and
     * account IDs, and ReadTestAccountList resets both to 0.
     */
    private static int BalanceMaxID = 0;
    private static int AccountMaxID = 0;
    /**
     * Keyed by account ID. LinkedHashMap keeps insertion order, which is the order getOrderedList
     * returns.
     */
    public LinkedHashMap<Long, BaseAccount> AccountList = new LinkedHashMap<Long, BaseAccount>();
    /**
     * Set by the BalanceEvent constructor so that UpdateAccountList can invalidate that event's
     * cached view.
     */
    private BalanceEvent mBalanceEvent = null;
    protected long UpdatingAccountID;
    public boolean LastUpdateSuccess = true;
    /**
     * Static and built once from the first fill colour passed to GetBackGroundBitmap, then reused
     * for every later colour.
     */
    private static BitmapDrawable mBackGroundBitmap;
    /**
     * Each new BaseBalance takes the next value, so MyComparator keeps non-price balances in
     * creation order.
     */
    private static int BalanceMaxSortOrder = 0;
    Intent mTapActionBalanceFillInIntent = null;
	/**
	 * One comparator instance shared by every BaseAccount TreeSet. Because TreeSet treats a result
	 * of 0 as a duplicate, balances the comparator cannot tell apart are stored only once.
	 */
	private Comparator<BaseBalance> mComparator = new MyComparator();
    /**
     * When true, price-account balances are ordered by Value; when false, by Caption.
     */
    boolean SortByPriceAlp = false; 
    /**
     * Read from the preference under GetExpandedKey in the constructor and flipped by a tap on the
     * event row.
     */
    private boolean mIsExpanded = false;
    public abstract String GetPackageName();
    public abstract String GetActivityName();
    public abstract Intent GetUpdateStartAccountServiceIntent( long accountID );
    /**
     * Preference key that enables this source (see ShowEventType). It is also the suffix of the
     * expanded-state key.
     */
    private String KeyEnabled;
    private int BalanceEventSortOrder;
    private String AppCaption, TapAction;
    /**
     * Widget units longer than this are cut, for example "minutes" becomes "minut".
     */
    private static final int cMaxUnitsWidgetLength = 5;
    
    /**
     * Reads the saved expanded state right away, so Global preferences must be usable before any
     * subclass is constructed.
     */
    public AbsBalanceList( final String keyEnabled, final int eventSortOrder, final String appCaption, final String tapAction) {
    	super( appCaption );
    	KeyEnabled = keyEnabled;
    	BalanceEventSortOrder = eventSortOrder;
    	AppCaption = appCaption;
        TapAction = tapAction;
        mIsExpanded = Global.GetPref( GetExpandedKey(), false);
        
    }


    @Override
    public String toString() {
    	String Result = "";
		// Puts a separator line before each account's dump.
		for ( BaseAccount a : getOrderedList() ) {
			Result += "--------------------------\n\n" + a.toString();
		}
        return Result;
    }

	private String GetExpandedKey() {
		// Appends KeyEnabled so each subclass with its own key keeps its own expanded flag.
		return "BALANCELIST_EXPANDED" + KeyEnabled;
	}


	@Override
	protected void onChangeCO( final Uri uri ) {
		// Forwards content-observer changes to OnChange, which subclasses override; the base
		// version does nothing.
		OnChange(uri);
	}
    protected void OnChange( final Uri uri ) {
	}

	public void hideBalance( final BaseBalance aBalance ) {
	}
    
    public enum Status { OK, Error, Updating }
    
	enum Padding { DoPadding, NoPadding };
    
	/**
	 * An account is itself a TreeSet of balances ordered by the list's mComparator. As an inner
	 * class it can read the outer list's fields and counters.
	 */
	public class BaseAccount extends TreeSet<BaseBalance> {
		
		public long ID;
		public String mErrorMessage = "";
		public int UpdateStatus = 0;
		public long UpdateOKTime = 0;
		public long LastUpdateTime = 0;
		String IconUri = null;
		public String Plan = "", Caption;
		boolean mIsPriceAccount = false;
		boolean IsExpandedInEventView = false, IsExpandedWidgetBottom = false, IsExpandedWidgetTop = false;
		public String ProviderType = "";
		protected boolean WeatherAccount = false;
		public int mSortOrder = 0; 
		public int mErrorUpdateCount = 0;
		
		/**
		 * Error-only account: it leaves ID at 0, does not advance AccountMaxID, and turns a null
		 * message into "".
		 */
		public BaseAccount(final String errorMessage ) {
			super( mComparator );
			mErrorMessage = (errorMessage == null) ? "" : errorMessage; 
		}
		
		/**
		 * Takes the next AccountMaxID as its ID, so accounts built after a counter reset are
		 * numbered from 1.
		 */
		BaseAccount( final String caption, final long lastUpdateTime ) {
			super( mComparator );
			AccountMaxID++;
			ID = AccountMaxID;
			Caption = caption;
			LastUpdateTime = lastUpdateTime;
		}

		/**
		 * Linear scan comparing string IDs; returns null when nothing matches.
		 */
		public BaseBalance GetBalanceByID(final String id) {
			for ( BaseBalance b : this ) 
				if ( b.ID.equals(id) )
					return b;
			return null;
		}
		
	    @Override
	    public String toString() {
	    	String Result = "Account ID = " + ID + ", Caption = " + Caption + 
	    	", IsPrice = " + mIsPriceAccount +
	    	", Status = " + UpdateStatus +
	    	", StatusEnum = " + GetStatus() +
	    	", Error = " + mErrorMessage +
	    	", LastUpdateTime = " + DateTime.ToString(LastUpdateTime) +
	    	", Plan = " + Plan +
	    	", IconUri = " + IconUri;
			for ( BaseBalance b : this ) 
				Result += "\n" + b.toString();
	        return Result;
	    }
	    
		/**
		 * Joins the GetText of each selected, visible balance with ", " and ends with "; ". For
		 * example, "10р" and "50 Mb" give "10р, 50 Mb; ". Once the text passes 1000 characters, "
		 * ..." is added and the loop stops. When noChangesFilter is true, visibility is checked
		 * with forWidget false, so the hide-unchanged filter does not apply.
		 */
		String GetBalanceText( final boolean noChangesFilter, final boolean forWidget ) {
			String Result = "";
			for ( BaseBalance b : this ) {
				if ( Result.length() > 1000 ) {
					Result += " ...";
					break;
				}
				if ( b.IsSelectedInPrefs(b.Account) && b.IsVisibleInWidget( ! noChangesFilter ) )
					if ( b.IsVisibleInWidget( !noChangesFilter ) )
				Result += b.GetText(forWidget) + ", ";
			}
			// Replaces the trailing ", " with "; ". The length check leaves an empty result as "".
			if ( Result.length() >= 2 )
				Result = Result.substring( 0, Result.length() - 2 ) + "; ";
			return Result;
		}

		/**
		 * Updating counts as OK; only Error fails.
		 */
		public boolean IsStatusOK() {
			return GetStatus() != Status.Error;
		}

		public int CompareTo(final BaseAccount another) {
			return (int)(ID - another.ID);
		}

		String GetFullCaption() {
		    return "[" + Caption + "] ";
		}
		
		/**
		 * Price accounts never count as empty. Other accounts are empty when no balance is
		 * selected in prefs, and the base IsSelectedInPrefs selects every balance.
		 */
		boolean IsEmpty() {
			if ( mIsPriceAccount )
				return false;
			for ( BaseBalance balance : this ) 
				if ( balance.IsSelectedInPrefs( balance.Account )  )
			{
				return false;
			}
			return true;
		}
		
		/**
		 * Chooses the icon: weather first, then ProviderType matches. Anything unmatched,
		 * including a null ProviderType, keeps pref_balance.
		 */
		public int GetIconResource() {
			int Result = R.drawable.pref_balance;
			if ( WeatherAccount ) {
				Result = R.drawable.pref_sun;
			} else if ( ProviderType != null ) {
				if ( ProviderType.equals("1004") ) {
					Result = R.drawable.pref_phone_blue;
				} else if ( ProviderType.equals("other_ru_strelka") ) {
					Result = R.drawable.small_bus;
				} else if ( ProviderType.equals("other_ru_strelka") ) {
					Result = R.drawable.small_bus;
				} else {
					Global.BalanceByDiary();
					if ( BalanceByDiary.IsProviderType(  ProviderType  ) ) {
						Result = R.drawable.pref_school;
					} else {
						Global.BalanceByDoc();
						if ( BalanceByDoc.IsProviderType( ProviderType ) )
							Result = R.drawable.pref_help_white;
					}
				} 
			}
			return Result;
		}
			
		/**
		 * Sets the back-reference and runs AfterCreate before insertion. The TreeSet fixes a
		 * balance's position when it is added, and AfterCreate can still change Caption.
		 */
		public void Add( final BaseBalance balance ) {
			balance.Account = this;
        	balance.AfterCreate(); 
			add( balance );
		}
		    
		/**
		 * Empty hooks that subclasses override to draw the account icon.
		 */
		void ApplyImageToView( final ImageView imgView) {
	    }

		public void ApplyIconToRemoteViews( final RemoteViews rv) {
	    }

		/**
		 * The widget form (withCaption) strips spaces and returns "" when
		 * balanceShowUpdateTimeInWidget is off. Otherwise it returns the full interval text.
		 */
		String GetUpdateTimeText( final boolean withCaption) {
			if ( withCaption ) {
				if ( Global.GetPref("balanceShowUpdateTimeInWidget", true) )
					return AbsBalanceList.GetUpdateTimeText( BaseAccount.this, false ).replace( " ", "" );
				else 
					return "";
			} else
				return AbsBalanceList.GetUpdateTimeText( BaseAccount.this, false );
		}
		
		/**
		 * The base status is always OK, so GetStatusText returns "" unless a subclass overrides
		 * this.
		 */
		public Status GetStatus() {
			return Status.OK;
		}
		String GetStatusText( ) {
			if ( this.GetStatus() == Status.Error )
				return Global.String(R.string.balanceAccountUpdateFailed);
			else if ( this.GetStatus() == Status.Updating )
				return Global.String(R.string.updaing);
			else 
				return "";
		}
		
	    /**
	     * Equality is by account ID only, through CompareTo.
	     */
	    @Override
	    public boolean equals(Object o) {
	        return CompareTo((BaseAccount)o) == 0;
	    }
	}
	
    public class BaseBalance implements Serializable { 
		public String ID;
		public String Caption;
		public double Value;
		public String TextValue = "";
		public String Units = "";
		public BaseAccount Account;
		public boolean mIsShowOnlyChanges = false;
		/**
		 * 9999 only applies to the no-arg constructor; the other constructors take the next
		 * BalanceMaxSortOrder.
		 */
		public int SortOrder = 9999;
		public boolean Fractional;
		double PerDayMinus = 0.0;
		double PerDayPlus = 0.0;
		public double LastChange = 0.0;
		/**
		 * Baseline kept as a float, so comparisons cast Value to float too.
		 */
		float ResetedValue = 0.0F;
		String ResetedTextValue = "";
		String ErrorText;
		boolean IsOld = false;
		public boolean mIsMultiLine = false;
		protected boolean mIsDiffInPercent = false;

		
	    public BaseBalance() {
		}
	    
	    /**
	     * Cuts long captions to the short or long preference length and adds "…". For example,
	     * with a length of 5, "Internet" becomes "Inter…". Price-account captions are never cut.
	     */
	    String GetCaptionForWidget(final boolean isShort) {
	    	if ( Caption == null )
	    		return "";
	    	int maxLen = Prefs.mBalanceLongCaptionLen;
	    	if ( isShort )
	    		maxLen = Prefs.mBalanceShortCaptionLen;
			if ( !Account.mIsPriceAccount && Caption.length() > maxLen )
				return Caption.substring( 0, maxLen ) + "\u2026"; 
			else
				return Caption;
		}
		
		/**
		 * Generates the ID from the shared BalanceMaxID counter; the next constructor takes the ID
		 * from the caller.
		 */
		public BaseBalance( final BaseAccount account, final double value, final String textValue, final String units, final String caption, final double lastChange ) {
			Account = account;
			BalanceMaxID++;
			ID = String.valueOf(BalanceMaxID);
			BalanceMaxSortOrder++;
			SortOrder = BalanceMaxSortOrder;
			Value = value;
			Units = units;
			Caption = caption;
			PerDayMinus = 0.0;
			PerDayPlus = 0.0;
			Fractional = false;
			LastChange = lastChange;
			TextValue = textValue;
		}
		
		/**
		 * The ID is supplied, but the shared sort-order counter still advances.
		 */
		public BaseBalance( final BaseAccount account, final String id, final double value, final String textValue, final String units, final String caption, final double lastChange ) {
			Account = account;
			ID = id;
			BalanceMaxSortOrder++;
			SortOrder = BalanceMaxSortOrder;
			Value = value;
			Units = units;
			Caption = caption;
			PerDayMinus = 0.0;
			PerDayPlus = 0.0;
			Fractional = false;
			LastChange = lastChange;
			TextValue = textValue;
		}

		@Override
		public String toString() {
			return "Balance ID = " + ID + ", Caption = " + Caption + ", Value = " + Value + 
					", TextValue = " + TextValue + 
					", Units = " + Units + 
					", PerDayMinus = " + PerDayMinus +
					", PerDayPlus = " + PerDayPlus +
					", LastChange = " + LastChange +
					", Fractional = " + Fractional +
					", ErrorText = " + ErrorText;
		}
		
		/**
		 * Balances whose ID starts with "h__" are never shown, keep an untrimmed TextValue, and
		 * are skipped when reset keys are collected.
		 */
		public boolean isHidden() {
			return ID.startsWith( "h__" );
		}
		
		/**
		 * Ties stored baselines to app caption, account ID and balance ID. For example, "A", 3 and
		 * "7" give "_A_3_7", so the value key is "BalanceResetedValue_A_3_7".
		 */
		private String GetKeySuffix() {
			return "_" + AppCaption + "_" + Account.ID + "_" + ID;
		}	
		
		String GetResetedValueKey() {
			return "BalanceResetedValue" + GetKeySuffix();
		}
		
		String GetResetedPerDayMinusKey() {
			return "BalanceResetedPerDayMinus" + GetKeySuffix();
		}

		String GetResetedPerDayPlusKey() {
			return "BalanceResetedPerDayPlus" + GetKeySuffix();
		}
		
		String GetResetedTextValueKey() {
			return "BalanceResetedTextValue" + GetKeySuffix();
		}
		
		/**
		 * Normalizes a freshly added balance. Units are converted before the baseline is loaded
		 * and compared, so both sides are in the same units.
		 */
		void AfterCreate() {
			if ( TextValue == null )
				TextValue = "";
			else if ( ! isHidden() )
				TextValue = TextValue.trim();
			if ( Caption == null && (Units.equals( "Kb" ) || Units.equals( "Кб" ) || Units.equals( "ГБ" ))  )
				Caption = "трафик";
			
			// Kilobyte units (Latin or Cyrillic) become megabytes: Value 2048 becomes 2, and the
			// per-day and change fields are divided the same way.
			if ( Units.equals( "Kb" ) ) {
				Value /= 1024;
				PerDayMinus /= 1024;
				PerDayPlus /= 1024;
    			LastChange /= 1024;
				Units = "Mb";
			} else if ( Units.equals( "Кб" ) ) {
				Value /= 1024;
				PerDayMinus /= 1024;
				PerDayPlus /= 1024;
    			LastChange /= 1024;
				Units = "Мб";
			}
			if ( ID.equals("6rate_val") && Caption.equals("Курс") )
    			Units = "$";
			
			// Baselines are read only for real data; test content keeps 0 and "".
			if ( !Prefs.TestContentProviderData() ) {
				ResetedValue = Global.Prefs_2.getFloat( GetResetedValueKey(), 0 );
				ResetedTextValue = Global.Prefs_2.getString( GetResetedTextValueKey(), "" );
			}
			
			// When the source gives no change, it is taken from the baseline. For example, Value
			// 120 and ResetedValue 100 give LastChange 20.
			if ( (LastChange == 0) && ResetedValue != Value )
				LastChange = Value - ResetedValue;
			if ( Global.GetPref("balanceConvertBalanceCaption", true) )
				if ( IsTrafficUnits() )
					Caption = Global.String(R.string.balanceTraffic); 
			
			// Price accounts always use the baseline difference, overriding any LastChange passed
			// in, and drop per-day values.
			if (Account.mIsPriceAccount ) {
				LastChange = Value - ResetedValue;
				PerDayPlus = 0.0;
				PerDayMinus = 0.0;
			}
		}
			
		/**
		 * TextValue, when present, replaces everything. Otherwise the result is value with units,
		 * then per-day minus and plus, then the bracketed last change. For example, Value 50,
		 * Units "Mb", LastChange 25 give "50 Mb[+25]" outside the widget.
		 */
		String GetText( final boolean forWidget ) {
			String text = "";
			if ( TextValue.length() > 0 )
				return TextValue;
			else {
				text = GetLastChangeText(forWidget);
				if ( text.length() > 0 )
					text = "[" + text + "]";
				return GetValueWithUnitsText(forWidget) +
						GetPerDayMinusText(forWidget) +
						GetPerDayPlusText(forWidget) +
						text;
			}
		}
		
		/**
		 * In the widget the space is dropped, "USD" becomes "$" and units are cut to five
		 * characters, so 50 "Mb" gives "50Mb".
		 */
		public String GetValueWithUnitsText( final boolean forWidget ) {
			final String value = GetFractionalText( forWidget, Value );
			String units = Units;
			if ( forWidget ) { 
				units = units.replace("USD", "$");
				if ( ( forWidget ) && units.length() > cMaxUnitsWidgetLength )
					units = units.substring(0, cMaxUnitsWidgetLength);
			}
			return String.format( forWidget ? "%s%s" : "%s %s", value, units );
		}

		/**
		 * Returns nothing when the change equals the negated per-day minus, the per-day plus or
		 * the whole value, or is under 0.001 in size. In percent mode, a change of 10 on a Value
		 * of 200 gives "+5%".
		 */
		String GetLastChangeText( final boolean forWidget ) {
			if ( LastChange == -PerDayMinus || LastChange == PerDayPlus || LastChange == Value || Math.abs(LastChange) < 0.001 )
				return "";
			if ( forWidget && !Prefs.mBalanceShowLastChangesInWidget  )
				return "";
			double v = LastChange;
			if ( v != 0 ) {
				if ( mIsDiffInPercent )
					v = v / Math.abs(Value) * 100; 
				final String v_str;
				if ( v >= 0 )
					v_str = String.format( "+%s", GetFractionalText( forWidget, v) );
				else
					v_str = String.format( "%s", GetFractionalText( forWidget, v) );
				return mIsDiffInPercent ? v_str + "%" : v_str;
			} else
				return "";
			
		}
		/**
		 * Both per-day texts need the per-day preference, a nonzero value, and a value different
		 * from Value.
		 */
		String GetPerDayMinusText( final boolean forWidget ) {
			if ( !Prefs.mBalanceBYChangesPerDay || PerDayMinus == Value || PerDayMinus == 0 )
				return "";
			else
				return String.format("-%s", GetFractionalText( forWidget, PerDayMinus) );
		}
		String GetPerDayPlusText( final boolean forWidget ) {
			if ( !Prefs.mBalanceBYChangesPerDay || PerDayPlus == 0 || PerDayPlus == Value )
				return "";
			else
				return String.format("+%s", GetFractionalText( forWidget, PerDayPlus) );
		}

		/**
		 * Unless fractions are shown, values count as different only when at least 1 apart. For
		 * example, 10.4 and 10.9 count as unchanged; with fractions shown, any inequality counts.
		 */
		boolean HasDiff( final double value1, final double value2 ) {
			if ( !(Fractional && !Prefs.mBalanceNoFractionalInWidget) )
				return Math.abs(value1 - value2) >= 1;
			else
				return value1 != value2;
		}
		    
				    
		/**
		 * In the widget, fractional balances keep two decimals when the no-fraction preference is
		 * off, when the value is under 2 in size, or when the units are neither money nor traffic.
		 * For example, money 1.5 gives "1.50" and 10.5 gives "11". A locale comma becomes "." and
		 * ".00" is removed, so 3.00 shows as "3".
		 */
		String GetFractionalText( final boolean forWidget, final double aValue ) {
			final boolean showFraction;
			if ( forWidget && Fractional )
				showFraction = !Prefs.mBalanceNoFractionalInWidget || Math.abs(aValue) < 2 || !IsMoneyUnits() && !IsTrafficUnits();
			else
				showFraction = Fractional;
			String value;
			if ( showFraction )
				value = String.format( "%.2f", aValue ).replace( ",", "." );
			else
				value = String.format( "%.0f", aValue );
			return value.replace( ".00", "" );
		}
		
		/**
		 * Checks run in order: hidden, not selected, NaN. The change filter applies only for the
		 * widget with mHideWithoutChanges set. Example: a baseline of 100 with a non-fractional
		 * Value of 100.4 and unchanged text is hidden. With a threshold of 10, a PerDayMinus of 5
		 * is also hidden.
		 */
		public boolean IsVisibleInWidget(final boolean forWidget) {
			if ( isHidden() )
				return false;
			if ( !IsSelectedInPrefs(Account) )
				return false;
			if ( Double.isNaN( Value ) )
				return false;
			if ( forWidget && Prefs.mHideWithoutChanges ) {
				// The cast to BalanceByList.Account is only evaluated after the instanceof test
				// has passed.
				if ( this instanceof BalanceByList.Balance &&
					 BalanceByDoc.IsProviderType(((BalanceByList.Account)Account).ProviderType) &&
					 ResetedValue > (float)Value )
					return false;
				if ( LastChange == Value && BalanceByList.IsOldPriceAccount(Account) )
					return false;
				final int threshold = GetThresholdPerDay();
				if ( !HasDiff(ResetedValue, (float)Value) && TextValue.equals(ResetedTextValue) ||
					 threshold != 0 && !(PerDayMinus >= threshold) )
					return false;
			}
			return true;
		}
		
		/**
		 * The threshold depends on the unit class; unknown units give 0, which turns the per-day
		 * test off.
		 */
		private int GetThresholdPerDay() {
			return IsMoneyUnits() ? Prefs.mPerDayThresholdMoney : IsTrafficUnits() ? Prefs.mPerDayThresholdTraffic :
				IsMinuteUnits() ? Prefs.mPerDayThresholdMinute : IsCountUnits() ? Prefs.mPerDayThresholdCount : 0;
		}
		/**
		 * Only money or traffic units can warn, when below their border. For example, a border of
		 * 50 and money Value 30 give true.
		 */
		boolean IsWarning() {
			int warinig = 0;
			boolean done = false;
			if ( IsMoneyUnits() ) {
				done =true;
				warinig = Prefs.mBalanceWarningBorderMoney;
			} else if ( IsTrafficUnits() ) {
				done =true;
				warinig = Prefs.mBalanceWarningBorderTraffic;
			}
			
			return Value < warinig && done;
		}
		boolean IsMoneyUnits() {
			return Units.equals("р") || Units.equals("$");
		}
		boolean IsTrafficUnits() {
			return Units.equals("Mb") || Units.equals("Мб") || Units.equals("ГБ");
		}
		boolean IsMinuteUnits() {
			return Units.equals("мин");
		}
		boolean IsCountUnits() {
			return Units.equals("шт");
		}
		
		ColorTB GetPerDayMinusColor(){
			return new ColorTB( "balancePerDayMinusColor", R.string.constDefaultBalancePerDayMinusColor, R.string.constDefaultTransparentColor );
		}
		
		ColorTB GetPerDayPlusColor(){
			return new ColorTB( "balancePerDayPlusColor", R.string.constDefaultBalancePerDayPlusColor, R.string.constDefaultTransparentColor );
		}
		/**
		 * A positive change uses the plus colour; zero or a negative change uses the minus colour.
		 */
		ColorTB GetLastChangeColor(){
			if ( LastChange > 0 )
			return new ColorTB( "balanceLastChangePlusColor", R.string.constDefaultBalanceLastChangePlusColor, R.string.constDefaultTransparentColor );
			else
				return new ColorTB( "balanceLastChangeMinusColor", R.string.constDefaultBalanceLastChangeMinusColor, R.string.constDefaultTransparentColor );
		}
		public ColorTB GetColor() {
			final ColorTB fill = GetValueColor();
			return IsWarning() ? GetValueWarningColor() : fill;
        }
		
		/**
		 * Stores the current value as the new baseline only when it differs by HasDiff or the text
		 * changed. It writes to the caller's editor, and the caller applies it.
		 */
		void ResetValues(final SharedPreferences.Editor editor) {
			if ( !(HasDiff(ResetedValue, (float)Value) || !TextValue.equals(ResetedTextValue)) )
				return;
			ResetedValue = (float)Value;
			ResetedTextValue = TextValue;
			editor.putFloat(GetResetedValueKey(), ResetedValue);
			editor.putString(GetResetedTextValueKey(), ResetedTextValue);
		}
		/**
		 * Warning values use the padded text layout, matching their highlight colour.
		 */
		public Padding GetValuePadding() {
			if ( IsWarning() )
				return Padding.DoPadding;
			else
				return Padding.NoPadding;
		}
		/**
		 * Removes underscores from the balance ID. For example, account 3 with balance "a_b" gives
		 * "3-ab", the tag PopulateList matches against.
		 */
		public String GetIDForPref( BaseAccount account ) {
			return String.valueOf(account.ID) + "-" + ID.replace( String.valueOf( '_' ), "" );
		}
		public boolean IsSelectedInPrefs( BaseAccount account ) {
			return true;
		}
    }
	
	protected void Clear() {
		synchronized( this ) {
			AccountList.clear();
		}
	}
	
	protected boolean ShowEventType() {
		return Global.GetPref(KeyEnabled, false);
	}
	
    private ColorTB GetValueWarningColor() {
		return new ColorTB( "balanceValueWarningColor", R.string.constDefaultBalanceValueWarningColor, R.string.constDefaultTransparentColor );
	}



	private ColorTB GetValueColor() {
		return new ColorTB( "balanceValueColor", R.string.constDefaultBalanceValueColor, R.string.constDefaultTransparentColor );
	}
	
	/**
	 * The branch depends only on lhs's account. Price accounts compare by Value or Caption, then
	 * ID. Others compare by SortOrder, then ID, then Caption when both are non-null.
	 */
	class MyComparator implements Comparator<BaseBalance>, Serializable 
	{
		@Override
		public int compare( final BaseBalance lhs,
				final BaseBalance rhs ) {
			
			if ( lhs.Account != null && lhs.Account.mIsPriceAccount  ) {
				int Result = 0;
				if ( SortByPriceAlp )
					Result = Double.compare(lhs.Value, rhs.Value);
				else
					Result = lhs.Caption.compareTo(rhs.Caption);
				if ( Result == 0 )
					Result = lhs.ID.compareTo(rhs.ID);
				return Result ;
			} else {
				// Subtraction gives the sign, for example SortOrder 3 vs 5 gives -2.
				int Result = lhs.SortOrder - rhs.SortOrder;
				if ( Result == 0 )
					Result = lhs.ID.compareTo(rhs.ID);
				if ( Result == 0 )	if ( lhs.Caption != null && rhs.Caption != null)
					Result = lhs.Caption.compareTo(rhs.Caption);
				return Result ;
			}
		}			
	};

	/**
	 * values() is a live view backed by the map. The lock covers only getting the view, so callers
	 * such as CreateRemoteViews and GetText iterate inside their own synchronized block.
	 */
	public Collection<BaseAccount> getOrderedList() {
		synchronized( this ) {
			return AccountList.values();
		}
	}    
	public enum UpdateWidget { Yes, No };
	public enum All { Yes, No };
	/**
	 * The cache is invalidated first so the event row is rebuilt from the reread data.
	 */
	protected void UpdateAccountList( final All aAll ) {
		if ( mBalanceEvent != null )
			mBalanceEvent.InvalidateCache();
		ReadAccountList( aAll, UpdateWidget.Yes );
		return;
	}
	
    public abstract void ReadAccountList( final All aAll, final UpdateWidget updateWidget );
    
    /**
     * Builds fixed sample accounts, including one price account, after resetting both ID counters.
     * It calls TreeSet.add directly, so AfterCreate never runs: units are not converted and
     * baselines are not read.
     */
    void ReadTestAccountList() {
		BalanceMaxID = 0;
		AccountMaxID = 0;
		synchronized( this ) {
	    	AccountList.clear();
	    	BaseAccount bal1 = new BaseAccount( "Namea", DateTime.SavedNowLong );
	    	bal1.add( new BaseBalance( bal1, 20, "", "р", "blaР", 0.0  ) );
	    	bal1.add( new BaseBalance( bal1, 50, "", "Mb", "blaMb", 25 ) );
	    	bal1.add( new BaseBalance( bal1, 60, "", "min", "blaMin", 25 ) );
	    	bal1.add( new BaseBalance( bal1, 70, "", "count", "blaSMS", 2 ) );
	    	bal1.add( new BaseBalance( bal1, 80, "", "count", "blaSMS2", 3 ) );
	    	
	    	AccountList.put( bal1.ID, bal1 );
	    	BaseAccount bal2 = new BaseAccount( "Nameb", DateTime.SavedNowLong );
	    	bal2.add( new BaseBalance( bal2, 120, "", "р", "blaР", 1.25  ) );
	    	AccountList.put( bal2.ID, bal2 );
	    	BaseAccount bal3 = new BaseAccount( "Namec", DateTime.SavedNowLong );
	    	bal3.add( new BaseBalance( bal3, 130, "", "р", "blaР", 0.0  ) );
	    	bal3.add( new BaseBalance( bal3, 80, "", "Mb", "blaMb", 0.0  ) );
	    	AccountList.put( bal3.ID, bal3 );
	    	BaseAccount bal4 = new BaseAccount( "Named", DateTime.SavedNowLong );
	    	bal4.add( new BaseBalance( bal4, 140, "", "р", "blaР", 0.0  ) );
	    	AccountList.put( bal4.ID, bal4 );
	    	BaseAccount bal5 = new BaseAccount( "Namee", DateTime.SavedNowLong );
	    	bal5.add( new BaseBalance( bal5, 150, "", "р", "blaР", 0.0  ) );
	    	AccountList.put( bal5.ID, bal5 );
	    	BaseAccount bal6 = new BaseAccount( "Namef", DateTime.SavedNowLong );
	    	bal6.add( new BaseBalance( bal6, 140, "", "р", "blaР", 0.0  ) );
	    	AccountList.put( bal6.ID, bal6 );
	    	BaseAccount bal7 = new BaseAccount( "Nameg", DateTime.SavedNowLong );
	    	bal7.add( new BaseBalance( bal7, 150, "", "р", "blaР", 0.0  ) );
	    	AccountList.put( bal7.ID, bal7 );
	    	
	    	// The price flag is set before any balance is added, so the comparator already uses
	    	// the price ordering when inserting.
	    	BaseAccount bal8 = new BaseAccount( "Promo", DateTime.SavedNowLong );
	    	bal8.mIsPriceAccount = true;
	    	bal8.add( new BaseBalance( bal8, 10.0, "", "р", "Молоко", 9 ) );
	    	bal8.add( new BaseBalance( bal8, 150, "", "р", "Сметана", 0 ) );
	    	bal8.add( new BaseBalance( bal8, 15.0, "", "р", "Кефир", 17 ) );
	    	bal8.add( new BaseBalance( bal8, 150, "", "р", "Сок с разницей в цене вишневый", 160 ) );
	    	bal8.add( new BaseBalance( bal8, 151, "", "р", "Сок с разницей в цене ананасовый", 160 ) );
	    	bal8.add( new BaseBalance( bal8, 10, "", "р", "Сок очень вкусный или не очень вкусный", 23 ) );
	    	bal8.add( new BaseBalance( bal8, 150, "", "р", "  Продукт с пробелом в начале ", 145 ) );
	    	bal8.add( new BaseBalance( bal8, 10, "", "р", "Продукт такой же как и предыдущий", 12 ) );
	    	bal8.add( new BaseBalance( bal8, 10, "", "р", "Продукт такой же как и предыдущий, но с отличием", 12 ) );
	    	AccountList.put( bal8.ID, bal8 );

		}
    }
    
    @Override
	public RemoteViews CreateRemoteViews( final WidgetType aType ) {
    	return CreateRemoteViews( aType, null );    	
    }
    /**
     * Returns null when the source is disabled. The word-wrap preference gives a single text view;
     * otherwise a row is built per account, or per balance in separate-line mode.
     */
    public RemoteViews CreateRemoteViews( final WidgetType aType, final ScrollRemoteViewsFactory.ScrollItem aScrollItem ) {
        if( !ShowEventType() )
            return null;
        final float FontSize = Global.GetMainFontSize( "balanceFontSize" );
        RemoteViews rvRoot = new RemoteViews(Global.Context.getPackageName(), R.layout.widget_balance_account_list);
        // Both containers start empty. Combined rows go into the horizontal container and
        // separate-line rows into the vertical one.
        rvRoot.removeAllViews( R.id.accountListRootHor );
        rvRoot.removeAllViews( R.id.accountListRootVert );
        if (AccountList == null)
            AccountList = new LinkedHashMap<Long, BaseAccount>();
        
        // Gets the non-empty account with the smallest LastUpdateTime, or null when there is none.
        BaseAccount lastUpdateAccount = GetLastUpdateTime();
        
        if ( Global.GetPref("balanceBYWordWrap", false) ) {

			// Passing aDetail false and aLog true makes GetBalanceText apply the hide-unchanged
			// filter and use widget formatting.
			String text = GetText( false , true, lastUpdateAccount );
			if ( text.length() > 0  )
				AddRemoteViewsText( rvRoot, R.id.accountListRootHor,
					text, GetAccountColor(), FontSize, aType != WidgetType.Home, Padding.NoPadding, aScrollItem);
		} else {
			RemoteViews rvAccount;

			synchronized (this) {
				int balanceCount = 0;
				for ( BaseAccount account : getOrderedList() ) {
					// пустые и акции не показываем
					if ( account.isEmpty() || account.mIsPriceAccount )
						continue;
					// Создаем остаток для аккаунта, с пустым вью значений остатка
					rvAccount = Widget.RemoteViews(R.layout.widget_balance_account, R.layout.widget_balance_account_nosh);
					// Hides every image and status view so that only the icon enabled below can
					// show.
					ClearRVImages(rvAccount);
					rvAccount.removeAllViews(R.id.balanceValueRoot);
					// Добавляем название счета
					if (Prefs.mBalanceAccountShowCaption)
						Widget.SetText(rvAccount, R.id.balanceAccount, " " + account.Caption + ": ", GetAccountColor(), FontSize, true);
					else
						rvAccount.setViewVisibility(R.id.balanceAccount, View.GONE);
					// Добавляем сообщение об ошибке
					if ( !account.IsStatusOK() )
						AddRemoteViewsText(rvAccount, R.id.balanceValueRoot, account.mErrorMessage , GetAccountColor(), FontSize, true, Padding.DoPadding, aScrollItem);
					// Добавляем иконку
					if (Global.GetPref("balanceAccountShowIcon", true)) {
						rvAccount.setViewVisibility(R.id.accountImage, View.VISIBLE);
						account.ApplyIconToRemoteViews(rvAccount);
					}

					// Определяемся, сколько показывать
					int visibleBalances = 0;
					for ( BaseBalance balance : account )
						if ( balance.IsVisibleInWidget( true ) )
							visibleBalances++;

					int visibleBalanceCount = 0;
					for ( BaseBalance balance : account ) {
						if ( balanceCount > MAX_REMOTEVIEWS_BALANCE_COUNT )
							break;
						if ( !balance.IsVisibleInWidget( true ) )
							continue;
						// Добавляем значения
						balanceCount++;
						RemoteViews rvBalance = new RemoteViews(Global.Context.getPackageName(), R.layout.widget_balance_value_root);
						rvBalance.removeAllViews( R.id.balanceValueRoot );
						// A per-balance caption appears only in separate-line mode with captions
						// on and more than one balance. The first visible balance gets the short
						// caption length.
						if (Prefs.mBalanceAccountSeparateLine && Prefs.mBalanceShowCaption && account.size() > 1) // Выводим название баланса отдельно только если выделяем строки и разрешено отображать название счета
							AddRemoteViewsText(rvBalance, R.id.balanceValueRoot, balance.GetCaptionForWidget(visibleBalanceCount == 0) + " ", GetAccountColor(), FontSize, true, Padding.NoPadding, aScrollItem); // Название баланса

						if (balance.TextValue.length() > 0)
							AddRemoteViewsText(rvBalance, R.id.balanceValueRoot, balance.TextValue, balance.GetColor(), FontSize, true, Padding.DoPadding, aScrollItem);
						else {
							AddRemoteViewsText(rvBalance, R.id.balanceValueRoot, balance.GetValueWithUnitsText(true), balance.GetColor(), FontSize, true, balance.GetValuePadding(), aScrollItem); // Значение
							AddRemoteViewsText(rvBalance, R.id.balanceValueRoot, balance.GetPerDayMinusText(true), balance.GetPerDayMinusColor(), FontSize, true, Padding.NoPadding, aScrollItem); // Скорость изменения
							AddRemoteViewsText(rvBalance, R.id.balanceValueRoot, balance.GetPerDayPlusText(true), balance.GetPerDayPlusColor(), FontSize, true, Padding.NoPadding, aScrollItem); // Скорость изменения
							AddRemoteViewsText(rvBalance, R.id.balanceValueRoot, balance.GetLastChangeText(true), balance.GetLastChangeColor(), FontSize, true, Padding.NoPadding, aScrollItem); // Последнее изменение
						}

						// Only the last visible balance carries the account's update time.
						if (visibleBalanceCount == (visibleBalances - 1)) // Последний ли печатаем
							AddRemoteViewsText(rvBalance, R.id.balanceValueRoot, " " + account.GetUpdateTimeText(true), GetAccountColor(), FontSize, true, Padding.DoPadding, aScrollItem); // Время обновления

						rvAccount.addView(R.id.balanceValueRoot, rvBalance);
						// In separate-line mode each balance row is added to the vertical
						// container at once. A fresh row view without the account caption then
						// takes the next balance.
						if (Prefs.mBalanceAccountSeparateLine && Prefs.mBalanceShowCaption) { // Добавляем каждый в свой ряд
							rvRoot.addView(R.id.accountListRootVert, rvAccount);
							rvAccount = Widget.RemoteViews(R.layout.widget_balance_account, R.layout.widget_balance_account_nosh);
							rvAccount.setViewVisibility(R.id.balanceAccount, View.GONE);
							ClearRVImages(rvAccount);
						} else if (visibleBalanceCount < visibleBalances - 1) // или все вместе; все кроме последнего отделяем запятой
							AddRemoteViewsText(rvBalance, R.id.balanceValueRoot, ", ", GetValueColor(), FontSize, true, Padding.NoPadding, aScrollItem);

						// Ограничиваем длину в балансе в месте тапов
						visibleBalanceCount++;
						// After the seventh visible balance, "..." is appended to that row and the
						// rest of the account is skipped.
						if (visibleBalanceCount > cMaxBalanceCountForExpanding) {
							AddRemoteViewsText(rvBalance, R.id.balanceValueRoot, "...", balance.GetColor(), FontSize, true, Padding.DoPadding, aScrollItem);
							break;
						}
					}
					// Accounts with no visible balances add nothing, including any error text
					// placed earlier.
					if ( visibleBalances > 0 ) { // если выделяем каждую строку отдельно - добавляем строку баланса в вертикальное расположение счета
						if (Prefs.mBalanceAccountSeparateLine)
							rvRoot.addView(R.id.accountListRootVert, rvAccount);
						else
							rvRoot.addView(R.id.accountListRootHor, rvAccount);
					}
				}
			}
		}

        // A tap resets the last changes in hide-unchanged mode; otherwise it opens the configured
        // tap-action target.
        if ( Prefs.mHideWithoutChanges ) {
			final Intent intent = Widget.CreateWidgetActionIntent( "BalanceResetLastChanges" );
			Widget.SetOnClick(rvRoot, R.id.accountListRoot, intent, aScrollItem);
		} else
			SetTapActionPIntent(rvRoot, R.id.accountListRoot, aScrollItem);

		return rvRoot;
        
    }
    
    static void ClearRVImages( RemoteViews aRV ) {
		aRV.setViewVisibility(R.id.accountImage, View.GONE);
		aRV.setViewVisibility(R.id.accountExpandImage, View.GONE);
		aRV.setViewVisibility(R.id.accountSortImage, View.GONE);
		aRV.setViewVisibility(R.id.accountUpdating, View.GONE);
		aRV.setViewVisibility(R.id.accountToUpdate, View.GONE);
		aRV.setViewVisibility(R.id.accountUpdateError, View.GONE);
		aRV.setViewVisibility(R.id.accountErrorText, View.GONE);
	}

	/**
	 * Empty text adds no view, so callers can pass per-day or change strings that may be "".
	 * Padding chooses between the padded and plain layouts.
	 */
	static void AddRemoteViewsText( final RemoteViews aRootRemoteViews, final int aRootRemoteViewsID, final String aText, final ColorTB aColor, final float aFontSize, final boolean aOneLine, final Padding aPadding, final ScrollRemoteViewsFactory.ScrollItem aScrollItem ) {
		if ( aText.length() > 0 ) {
			final RemoteViews rv = aPadding == Padding.DoPadding ? Widget.RemoteViews( R.layout.text_image_background_padding, R.layout.text_image_background_padding_nosh ) : Widget.RemoteViews( R.layout.text_image_background, R.layout.text_image_background_nosh );
			Widget.SetText( rv, R.id.textText, aText, aColor, aFontSize, aOneLine );
			aRootRemoteViews.addView( aRootRemoteViewsID, rv );
		}
	}

	private void SetTapActionPIntent( final RemoteViews aRV, final int aViewID, final ScrollRemoteViewsFactory.ScrollItem aScrollItem ) {
		Widget.SetOnClick( aRV, aViewID, GetTapActionIntent( this ), aScrollItem );
	}

	/**
	 * The web-load list opens its own account activity; other lists resolve their stored tap
	 * action and target app.
	 */
	static Intent GetTapActionIntent( final AbsBalanceList aList ) {
		if ( aList == Global.GetWebLoadAccountList() )
			return new Intent( Global.Context, WebLoadAccountListActivity.class );
		else
			return AppSelectPreference.GetActionIntent( aList.TapAction, AppSelectPreference.GetAppName( aList.GetPackageName(), aList.GetActivityName() ), null, null, 0 );
	}

	/**
	 * Event-list entry for this source. The constructor calls UpdateAccountList before registering
	 * itself in mBalanceEvent, so that refresh invalidates only a previously registered event.
	 */
	public class BalanceEvent extends Event {
        
        public BalanceEvent () {
            super( null, cClassName, -1, false, null, GetAccountColor(), false, BalanceEventSortOrder, BalanceFiterCode );
            SetWidgetID();
            ID = new Long(WidgetID);
            UpdateAccountList(All.No);
            mBalanceEvent = this;
            CacheListView = false;
        }
        
            
        @Override
        public String GetCaptionForID() {
            return ClassName + String.valueOf(ID);
        }
        @Override
        public int GetDaysBefore() {
            return 0;
        }
        @Override
        public void SetEventDate() {
            EventDate = 0;
        }
        /**
         * Detail views outside the log get the full text. Otherwise the caption ends with "-" when
         * expanded or "+" when collapsed.
         */
        @Override
        protected String GetEventCaptionVirtual( final boolean aLog, final boolean aDetail, final boolean aFullScreen ) {
        	
            if( aDetail && !aLog ) {
    			// aDetail true turns off the hide-unchanged filter and selects the non-widget
    			// format.
    			return AbsBalanceList.this.GetText( true, aLog, GetLastUpdateTime() );
            }
            else
            	return Global.Context.getString( R.string.balance ) + " " + AppCaption + (mIsExpanded ? "-" : "+");
        }
        
        /**
         * Always false, so this event never appears as a separate widget item.
         */
        @Override
        public boolean IsVisibleInWidget() {
            return false;
        }
        /**
         * Returns null for empty text, so callers check the result. fill.Text overrides the theme
         * colour set just before it. A fill with a nonzero alpha uses the shared rounded bitmap;
         * otherwise the plain background colour is used.
         */
        TextView AddText(final String text, final LinearLayout hor, final ColorTB fill, final BaseAccount aAccount) {
        	if ( text.length() > 0 ) {
				final TextView textView = new TextView( hor.getContext() );
				hor.addView( textView );
				textView.setText( text );
				textView.setPadding(10, 0, 10, 0);
				final float fontSize = Global.GetMainFontSize( null );
        		textView.setTextSize( TypedValue.COMPLEX_UNIT_DIP, fontSize );
				textView.setTextColor( Theme.GetMenuFontColor() );
				textView.setGravity(Gravity.CENTER);
				textView.setTextColor( fill.Text );
				if ( Color.alpha( fill.Background ) != 0 )
					textView.setBackgroundDrawable( GetBackGroundBitmap( fill ) );
				else
					textView.setBackgroundColor( fill.Background );
				textView.setSingleLine();
				textView.setAutoLinkMask(Linkify.WEB_URLS);
				textView.setLinksClickable(false);

				if ( aAccount != null && aAccount.size() > cMaxBalanceCountForExpanding )
					textView.setOnClickListener( mOnClickToggle );
				return textView;
			}
        	return null;
        } 
        
        /**
         * Reassigned for each account in SetupCreatedEventView. AddText attaches whichever
         * listener is current when it runs.
         */
        private transient View.OnClickListener mOnClickToggle;
		@Override
        public void SetupCreatedEventView( final LinearLayout hor, final ColorTB aColors ) {
			super.SetupCreatedEventView( hor, aColors );
			hor.setOnClickListener( view1 -> {
				mIsExpanded = !mIsExpanded;
				Global.SetPrefAsync( GetExpandedKey(), mIsExpanded);
				InvalidateCache();
				Global.EventList().AllEventListAdapterObj.notifyDataSetChanged();
			} );
			if ( !mIsExpanded )
				return;
			final Intent intent = AppSelectPreference.GetActionIntent( TapAction, AppSelectPreference.GetAppName( GetPackageName(), GetActivityName() ), null, null, 0);
			final HorizontalScrollView scroller = new HorizontalScrollView( Global.Context );
			hor.addView( scroller );
			final LinearLayout ver = new LinearLayout( Global.Context );
			ver.setOrientation(LinearLayout.VERTICAL);
			scroller.addView( ver );
            // GetActionIntent may return null; then the scroller and list get no launch listener.
            if ( intent != null ) {
				View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Global.Context.startActivity( intent );

					}
				};
    			ver.setOnClickListener( listener );
    			scroller.setOnClickListener( listener );
            }
            synchronized( AbsBalanceList.this ) {

				TextView text;
				LinearLayout horInner;
				for ( BaseAccount account : getOrderedList() ) {
					if ( account.isEmpty() )
						continue;

					horInner = new LinearLayout( Global.Context );
					horInner.setGravity( Gravity.CENTER_VERTICAL );
					horInner.setOrientation(LinearLayout.HORIZONTAL);
					ver.addView( horInner );

					account.ApplyImageToView( AddImage( horInner ) );

					// Flips the account's own expansion only for accounts with more than six
					// balances, then notifies the event list observers.
					mOnClickToggle = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if ( account.size() > cMaxBalanceCountForExpanding ) {
								account.IsExpandedInEventView = !account.IsExpandedInEventView;
								InvalidateCache();
								Global.EventList().Observable.Notify();
							}
						}

					} ;
					if ( account.size() > cMaxBalanceCountForExpanding ) {
						final ImageView imagev = AddImage(horInner);
						imagev.setImageResource( account.IsExpandedInEventView ? R.drawable.arrow_down : R.drawable.arrow_right );
						imagev.setOnClickListener( mOnClickToggle );
					}
					text = AddText( account.GetFullCaption() + ":" + account.GetStatusText() + " ", horInner, GetAccountColor(), account);
					if ( text != null )
						 text.setOnClickListener( mOnClickToggle );

					for ( BaseBalance balance : account ) {
						final boolean IsVisible = balance.IsVisibleInWidget( false );
						// A balance is skipped only when its account is large and collapsed, it is
						// not the first balance, and it fails the visibility test. Example: a
						// collapsed account of 10 with 2 changed balances shows its first balance
						// plus those 2.
						if ( !(account.size() > cMaxBalanceCountForExpanding && !account.IsExpandedInEventView && account.first() != balance && !IsVisible) ) {
							// The first balance shares the caption line unless the caption is over
							// 50 characters; later balances each get a new line.
							if ( account.GetFullCaption().length() > 50 || account.first() != balance ) {
								horInner = new LinearLayout( Global.Context );
								horInner.setOrientation(LinearLayout.HORIZONTAL);
								horInner.setPadding(0, 0, 0, 0);
								ver.addView( horInner );
							}
							text = AddText( " " + balance.Caption + ": ", horInner, GetAccountColor(), account);
							// Yellow marks balances that pass IsVisibleInWidget(false); old ones
							// are shown dark grey instead.
							if ( IsVisible )
								text.setTextColor( Color.YELLOW );
							else if ( balance.IsOld )
								text.setTextColor( Color.DKGRAY );
							if ( balance.TextValue.length() == 0 ) {
								text = AddText( balance.GetValueWithUnitsText( false ), horInner, balance.GetColor(), account);
								if ( text != null )
									if ( IsVisible )
										text.setTextColor( Color.YELLOW );
								AddText( balance.GetPerDayMinusText( false ), horInner, balance.GetPerDayMinusColor(), account);
								AddText( balance.GetPerDayPlusText( false ), horInner, balance.GetPerDayPlusColor(), account);
								AddText( balance.GetLastChangeText( false ), horInner, balance.GetLastChangeColor(), account);
							} else
								AddText( balance.TextValue, horInner, balance.GetColor(), account);
						}
					}
					// The update interval goes on the account's last line.
					AddText( ", " + DateTime.IntervalFromNowToString( account.UpdateOKTime, true, false ), horInner, GetAccountColor(), account);
				}
				horInner = new LinearLayout( Global.Context );
				horInner.setOrientation(LinearLayout.HORIZONTAL);
				ver.addView( horInner );
				// The closing line names the account with the oldest update and how long ago it
				// updated.
				AddText( AbsBalanceList.GetUpdateTimeText( GetLastUpdateTime(), true ), horInner, GetAccountColor(), null);
			}
        }
        
        /**
         * The image width equals the balance font size converted to pixels, with 5dp margins on
         * each side.
         */
        ImageView AddImage( LinearLayout horInner ) { 
			// добавили картинку
			final ImageView image = new ImageView( Global.Context );
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( MainActivity.DpToPx(Global.GetMainFontSize( "balanceFontSize")), ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins( MainActivity.DpToPx(5), 0, MainActivity.DpToPx(5), 0);
			horInner.addView(image, params);
			image.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
			image.setAdjustViewBounds(true);
			return image;
		}
    
		@Override
		public void SetVisibleEndDate() {
		}
    
    }
    /**
     * Keeps the non-empty account with the smallest LastUpdateTime, replacing the candidate
     * whenever an older non-empty one appears.
     */
    private BaseAccount GetLastUpdateTime() {
		BaseAccount result = null;
		synchronized( this ) {
			
			for ( BaseAccount account : AccountList.values() ) 
				if ( result == null || result.LastUpdateTime > account.LastUpdateTime )
	    			if ( !account.IsEmpty() ) 
		    			result = account;
		}
		return result;
	}
    
    /**
     * Skips price accounts and adds each account's text, with an optional caption and a newline in
     * separate-line mode. The oldest-updated account's time is appended only when it passes the
     * IsUpdateTimeVisible threshold.
     */
    private String GetText( final boolean aDetail, final boolean  aLog, BaseAccount aLastUpdatedAccount ) {
    	String Result = "";
    	synchronized( this ) {
            for ( BaseAccount account : getOrderedList() ) {
                if ( account.mIsPriceAccount )
                    continue;
                String text = account.GetBalanceText( aDetail, aLog );
                if ( text.length() > 0 )                                                        {
                    if ( Prefs.mBalanceAccountShowCaption )
                        Result += (account.Caption != null ? account.Caption : "null") + ": ";
                    Result += text + " ";
                    if ( Prefs.mBalanceAccountSeparateLine )
                    	Result += "\n";
                }
            }
    	}
        
        if ( aLastUpdatedAccount != null ) {
        	if ( IsUpdateTimeVisible( aLastUpdatedAccount.UpdateOKTime )  ) {
        		Result += GetUpdateTimeText( aLastUpdatedAccount, true );
        	}
        }
        
        return Result;
    }
    
    
	/**
	 * An UpdateOKTime of 0 never shows. Example: with the default threshold of 60, an update 90
	 * minutes old shows and one 30 minutes old does not.
	 */
	private boolean IsUpdateTimeVisible(long UpdateOKTime) {
		if ( UpdateOKTime != 0 ) {
			int thresholdMinutes = Global.GetPrefStringAsInt("balanceBYUpdateTimeThreshold", 60);
			if ( DateTime.NowLong() - UpdateOKTime >= thresholdMinutes * DateTime.MillsInMinute ) 
				return true; 
		}
		return false;	
	}

	private static String GetUpdateTimeText( final BaseAccount aAccount, final boolean aShowName ) {
		if ( aAccount != null ) {
	    	if ( aShowName ) 
				return aAccount.Caption + ": " + DateTime.IntervalFromNowToString( aAccount.UpdateOKTime, true, false );
	    	else
	    		return DateTime.IntervalFromNowToString( aAccount.UpdateOKTime, true, false );
		} else
			return "";
		
	}
	
	/**
	 * Draws a 100x50 rounded rectangle in the text colour, then one inset by 1px in the opaque
	 * background colour, leaving a 1px border.
	 */
	private BitmapDrawable GetBackGroundBitmap(final ColorTB fill) {
		if ( mBackGroundBitmap == null ) {
			final Bitmap bitmap = Bitmap.createBitmap( 100, 50, Bitmap.Config.ARGB_8888 );
			final Canvas c = new Canvas( bitmap );
			Paint p = new Paint();
			p.setColor(Color.rgb(Color.red(fill.Background), Color.green(fill.Background), Color.blue(fill.Background)));
			Paint textPaint = new Paint();
			textPaint.setColor( fill.Text );
			final RectF rect = new RectF();
			rect.set( 0, 0, 100, 50 );
			final int radius = 5;
			c.drawRoundRect(rect, radius, radius, textPaint);
			rect.set( 1, 1, 99, 49 );
			c.drawRoundRect(rect, radius, radius, p);
			mBackGroundBitmap = new BitmapDrawable( bitmap );
		}
		return mBackGroundBitmap;
	}
	
	/**
	 * Rereads every account without updating the widget, then adds one checkbox per balance of
	 * non-price accounts, tagged with GetIDForPref.
	 */
	public static void PopulateList( final AbsBalanceList aList,
			final ViewGroup aLayout, final String aValue, final char aSeparator) {
		aList.ReadAccountList(All.Yes, UpdateWidget.No);
		synchronized( aList ) {
			for ( BaseAccount account : aList.getOrderedList() )  {
				if ( account.mIsPriceAccount )
					continue;
				for ( BaseBalance balance : account )  {
					AddListCheckBox( balance.GetIDForPref( account ), account.Caption + "." + balance.Caption, aLayout, aValue, aSeparator );
				}
			}
		}
	}
	private static TextUtils.SimpleStringSplitter GetSplitter( final String aValue, final char aSeparator )  {
		return ListSelectPreference.GetSplitter( aValue, aSeparator );
    	
    }
    
    /**
     * A checkbox is checked when its tag matches any part of aValue. For example, "3-7,4-1" with
     * ',' checks the box tagged "3-7".
     */
    private static void AddListCheckBox( final String aKey, final String aTitle,
			final ViewGroup aLayout, final String aValue, final char aSeparator ) {
		final CheckBox check = Event.AddCheckBox( aLayout, null, aTitle );
        check.setTag( aKey );
        check.setChecked( false );
		for( String sId: GetSplitter( aValue, aSeparator ) ) {
			if( check.getTag().equals( sId ) )
				check.setChecked( true );
		}
	}
	/**
	 * Collects every baseline change in one editor and applies it once; test data is never
	 * written.
	 */
	public void SetCurrentValueAsReseted() {
		SharedPreferences.Editor editor = Global.Prefs_2.edit();
		synchronized( AbsBalanceList.this ) {
			for ( BaseAccount a : AccountList.values() )
				for ( BaseBalance b : a )			
				{
					b.ResetValues(editor);
				}
		}
		if ( !Prefs.TestContentProviderData())
			Global.Apply( editor );
	}

    /**
     * Any name other than the web-load or BalanceByList name falls back to WSAnyBalanceList.
     */
    static AbsBalanceList GetByName( final String  aName ) {
        if ( aName.equals(Global.GetWebLoadAccountList().Name ) )
            return Global.GetWebLoadAccountList();
        else if ( aName.equals(Global.Store.WSBalanceByList.Name) )
        	return Global.Store.WSBalanceByList;
        else
            return Global.Store.WSAnyBalanceList;
    }
	String GetDegubInfo() {
		String Result = "";
		synchronized( this ) {
			for ( BaseAccount a : getOrderedList() ) {
				Result += "\n----------------------------------\n";
				Result +=a.toString();
			}
		}
		return Result;
	}
	static ColorTB GetAccountColor() {
		return new ColorTB( "balanceAccountColor", R.string.constDefaultBalanceAccountColor, R.string.constDefaultTransparentColor );
	}

	/**
	 * Adds the four reset-key names of each non-hidden balance.
	 */
	public  void AddResetValueKeys( final HashSet<String> aSet ) {
		synchronized( AbsBalanceList.this ) {
			for ( BaseAccount a : AccountList.values() )
				for ( BaseBalance b : a )
				{
					if ( b.isHidden() )
						continue;

					aSet.add(b.GetResetedPerDayMinusKey() );
					aSet.add(b.GetResetedPerDayPlusKey() );
					aSet.add(b.GetResetedTextValueKey() );
					aSet.add(b.GetResetedValueKey() );
				}
		}
    }

    /**
     * Deletes "BalanceReseted" keys that no balance in the three lists uses. Hidden balances add
     * no keys and accounts not currently loaded are not seen, so their stored baselines are
     * removed too.
     */
    public static void CleanResetedValues() {
		HashSet<String> usedKeys = new HashSet<String>();
		Global.Store.WSBalanceByList.AddResetValueKeys( usedKeys );
		Global.GetWebLoadAccountList().AddResetValueKeys( usedKeys );
		Global.Store.WSAnyBalanceList.AddResetValueKeys( usedKeys );
		SharedPreferences.Editor editor = Global.Prefs_2.edit();
		for ( String s : Global.Prefs_2.getAll().keySet() ) {
			if ( s == null )
				continue;
			if ( !s.startsWith( "BalanceReseted" ) )
				continue;
			if ( !usedKeys.contains( s ) )
				editor.remove( s );
    	}
		editor.apply();
	}
	/**
	 * Works on raw integer status codes, not the Status enum.
	 */
	static boolean IsAccountStatusUpdating( final int Status ) {
		return  Status == 3 ||
				Status == BalanceByList.STATUS_TOUPDATE21 ||
				Status == 2;
	}

	/**
	 * Builds the ContextMenu intent. The account ID (long) and balance ID (string) are added only
	 * when given; the list name is always added.
	 */
	static Intent GetBalanceContextMenu( final AbsBalanceList  aList , final BaseAccount aAccount, final BaseBalance aBalance ) {
		final Intent contextMenu = new Intent (Global.Context, ru.priralor.android.handyclockwidget.free.ContextMenu.class);
		if ( aAccount != null )
			contextMenu.putExtra("ACCOUNT_ID", aAccount.ID);
		if (aBalance != null)
			contextMenu.putExtra("BALANCE_ID", aBalance.ID);
		contextMenu.putExtra("BalanceListName", aList.Name);
		AppSelectPreference.PutComponentToExtra( contextMenu );
		return contextMenu;
	}
}
