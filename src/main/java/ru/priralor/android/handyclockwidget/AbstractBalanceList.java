/*
 * Holds accounts of numeric balances and draws them in two places: as a row in the app's event
 * list, and as RemoteViews for the home-screen widget. Subclasses supply ReadAccountList, which
 * fills AccountList with BaseAccount sets of BaseBalance entries. onChange re-reads that list when
 * the enabled preference is on and then calls OnChange. Each balance keeps a snapshot of its
 * value, per-day deltas and text in shared preferences, stored under keys built from the app
 * caption, account ID and balance ID. SetCurrentValueAsReseted refreshes those snapshots, and the
 * hide-without-changes option compares against them to decide what the widget shows. Static
 * counters give new balances and accounts rising IDs and sort orders, and these drive both the
 * ordering and the preference keys.
 */
package ru.priralor.android.handyclockwidget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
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

import java.util.ArrayList;
import java.util.Comparator;
import java.util.TreeSet;

public abstract class AbstractBalanceList extends WidgetSource {
	static final String cClassName = "BalanceEvent";

	
	/**
	 * An account with more balances than this gets an arrow toggle and collapses in the event
	 * view. For example, an account with 4 balances can collapse, while one with 3 is always shown
	 * in full.
	 */
	public static final int cMaxBalanceCountForExpanding = 3;
	enum Status { OK, Error, Updating }
	enum Padding { DoPadding, NoPadding }

	private static final String keyLastResetDate = "balanceLastResetDate";

	/**
	 * These counters are shared by every list instance. ReadTestAccountList resets the two ID
	 * counters to 0 but leaves BalanceMaxSortOrder rising.
	 */
	private static int BalanceMaxID = 0;
	private static int BalanceMaxSortOrder = 0;
	private static int AccountMaxID = 0;

	/**
	 * In the widget, units longer than this are cut. For example, "rubles" becomes "ruble".
	 */
	private static final int cMaxUnitsWidgetLength = 5;

	private String AppCaption;
	private String KeyEnabled;
	private int BalanceEventSortOrder;
	/**
	 * The action key passed to AppSelectPreference. It builds the tap intent both for the event
	 * row and for the widget roots.
	 */
	String TapAction;
	// -----------------------------------------
	class BaseBalance {
		protected int SortOrder;
		double Value;
		String Caption, ID;
		String TextValue = "";
		String Units = "";
		BaseAccount Account;
		boolean Fractional;
		String ErrorText;
		double PerDayMinus = 0, PerDayPlus = 0, LastChange = 0;
		/**
		 * The snapshots are floats because they are stored with putFloat. Comparisons against the
		 * double Value therefore cast Value to float first.
		 */
		float ResetedValue = 0;
		float ResetedPerDayMinus = 0;
		float ResetedPerDayPlus = 0;
		String ResetedTextValue = "";
		/**
		 * Only read by the event view, where it turns the caption grey. It is assigned outside
		 * this class.
		 */
		boolean IsOld = false;
		
		public BaseBalance() {
		}

		/**
		 * Takes the next ID and SortOrder from the static counters. In a non-price account, a
		 * balance created later therefore sorts after earlier ones.
		 */
		public BaseBalance(BaseAccount acc, double _Value, String _Units, String BalanceCaption, double _LastChange) {
			Account = acc;

			BalanceMaxID++;
			ID = String.valueOf( BalanceMaxID );
			BalanceMaxSortOrder++;
			SortOrder = BalanceMaxSortOrder;
			Value = _Value;
			Units = _Units;
			Caption = BalanceCaption;
			PerDayMinus = 0;
			PerDayPlus = 0;
			Fractional = false;
			LastChange = _LastChange;
			TextValue = "";
		}
		@Override
		public String toString() {
			return " ID = " + ID + "\n" +				
				   " Caption = " + Caption + "\n" +								
				   " Value = " + Value + "\n" +				
				   " TextValue = " + TextValue + "\n" +				
				   " Units = " + Units + "\n" +				
				   " PerDayMinus = " + PerDayMinus + "\n" +				
				   " PerDayPlus = " + PerDayPlus + "\n" +				
				   " LastChange = " + LastChange + "\n" +				
				   " Fractional = " + Fractional + "\n" +
				   " ErrorText = " + ErrorText;
		}
		/**
		 * Captions longer than 8 characters are cut to 8 plus an ellipsis, so "Internet traffic"
		 * becomes "Internet…". Caption must not be null here.
		 */
		String GetCaptionForWidget() {
			final int cMaxBalanceWidgetCaptionLen = 8;
			if ( Caption.length() <= cMaxBalanceWidgetCaptionLen )
				return Caption;
			return Caption.substring( 0, cMaxBalanceWidgetCaptionLen) + "…";
		}
		/**
		 * Joining the app caption, account ID and balance ID keeps snapshots of different lists
		 * and accounts apart. A stored snapshot is found again only if the next read produces the
		 * same account and balance IDs.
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
		 * Called by BaseAccount.Add after Account is set, which matters because the key suffix
		 * reads Account.ID. It normalises the text, converts kilobyte units, loads the snapshots
		 * and fills in LastChange.
		 */
		void AfterCreate() {
			if ( TextValue == null )
				TextValue = "";
			else
				TextValue = TextValue.trim();
			
			// A null caption on a kilobyte-unit balance gets a default caption. This must happen
			// before the conversion below rewrites Units.
			if ( Caption == null && ( Units.equals( "Kb" ) || Units.equals("Кб")) )
				Caption = "трафик";
			
			// kilobytes are shown as megabytes
			if ( Units.equals( "Kb" ) ) {
				// All four quantities are divided so the deltas stay in the same units as the
				// value. For example, Value 2048 in Kb becomes 2.0 in Mb.
				Value /= 1024;
				PerDayMinus /= 1024;  
				PerDayPlus /= 1024;  
				LastChange /= 1024;				
				Units = "Mb";
			}else if ( Units.equals( "Кб" ) ) { 
				Value /= 1024;
				PerDayMinus /= 1024;  
				PerDayPlus /= 1024;  
				LastChange /= 1024;		
				Units = "Мб";
			}
			// Giving this balance "$" units makes IsMoneyUnits true, so money thresholds, warnings
			// and rounding apply to it.
			if ( ID.equals("6rate_val") && Caption.equals( "Курс" ) )
				Units = "$";
			// A balance that was never reset reads 0 and "" here.
			ResetedValue = Global.Prefs.getFloat( GetResetedValueKey(), 0 );
			ResetedPerDayMinus = Global.Prefs.getFloat( GetResetedPerDayMinusKey(), 0 );
			ResetedPerDayPlus = Global.Prefs.getFloat( GetResetedPerDayPlusKey(), 0 );
			ResetedTextValue = Global.Prefs.getString( GetResetedTextValueKey(), "" );

			// When the source gave no last change, it is derived from the snapshot: Value 120 with
			// ResetedValue 100 gives LastChange 20. With no snapshot, LastChange becomes Value
			// itself, and GetLastChangeText suppresses that case.
			if ( LastChange == 0 && ResetedValue != Value)
				LastChange = Value - ResetedValue;
			// This runs after the kilobyte conversion, so converted Mb units count as traffic when
			// the caption is replaced with the localized string.
			if ( Global.GetPref( "balanceConvertBalanceCaption" ) )
				if ( IsTrafficUnits() )
					Caption = Global.String( R.string.balanceTraffic );
			// For price accounts, LastChange is always measured from the snapshot, overriding any
			// value the source gave, and both per-day deltas are zeroed.
			if ( BalanceByList.IsPriceAccount( Account ) ) {
				LastChange = Value - ResetedValue;
				PerDayPlus = PerDayMinus = PerDayMinus = 0;
			}
		}
		/**
		 * Free text wins. Otherwise the result is value with units, then per-day minus, per-day
		 * plus, and last change in brackets. With default options outside the widget, 120 "р" with
		 * PerDayMinus 5 and LastChange -10 gives "120 р-5[-10]".
		 */
		@SuppressLint("DefaultLocale") String GetText( boolean inWidget ) {
			String result;
			if ( TextValue.length() > 0 )
				result = TextValue;
			else {
				String lastChangeText = GetLastChangeText( inWidget );
				if ( lastChangeText.length() > 0 )
					lastChangeText = "[" + lastChangeText + "]";
				result = GetValueWithUnitsText( inWidget ) + GetPerDayMinusText( inWidget ) + GetPerDayPlusText( inWidget ) + lastChangeText;
			}
			return result;
		}
		/**
		 * In the widget there is no space between value and units, "USD" becomes "$", and the
		 * units are cut to cMaxUnitsWidgetLength.
		 */
		String GetValueWithUnitsText( boolean inWidget ) {
			String valueText = GetFractionalText( inWidget, Value );
			String units = this.Units;
			if ( inWidget )	{
				units = units.replace( "USD", "$" );
				if ( inWidget && units.length() > cMaxUnitsWidgetLength )
					units = units.substring( 0, cMaxUnitsWidgetLength );
			}						
			return String.format( inWidget ? "%s%s" : "%s %s", valueText, units );
		}
		String GetLastChangeText( boolean inWidget ) {
			String result = "";
			// Last change is hidden when it only repeats the negated per-day minus, the per-day
			// plus or the whole value, or when its magnitude is below 0.001. For example,
			// PerDayMinus 5 with LastChange -5 gives "".
			if ( !( LastChange == -PerDayMinus || LastChange == PerDayPlus || LastChange == Value || Math.abs( LastChange ) < 0.001 ) ) {
				final boolean showLastChangesInWidgetOption = Global.Prefs.getBoolean( "balanceShowLastChangesInWidget", true );
				// Outside the widget it is always shown. In the widget it needs the option and,
				// when hide mode is on, at least one per-day delta that differs from its snapshot.
				// && binds tighter than ||, which groups the conditions this way.
				final boolean widgetShowLastChanges = !inWidget || 
						 showLastChangesInWidgetOption &&
						 ( !HideWithoutChanges()|| HasDiff((float)PerDayMinus, ResetedPerDayMinus) || HasDiff((float)PerDayPlus, ResetedPerDayPlus) );
				if ( widgetShowLastChanges && LastChange != 0)
					if ( LastChange >= 0 )
						result = String.format( "+%s", GetFractionalText( inWidget, LastChange ) );			        	
					else
						result = String.format( "%s", GetFractionalText( inWidget, LastChange ) );
			}
			return result;
		}
		String GetPerDayMinusText( boolean inWidget ) {
			String result = "";			
			final boolean changesPerDayOption = Global.Prefs.getBoolean( "balanceBYChangesPerDay", true );
			// Shown as "-x" only when the option is on and the delta is non-zero and differs from
			// Value. In the widget with hide mode on, it also has to differ from its snapshot.
			if ( changesPerDayOption &&  PerDayMinus != 0 && PerDayMinus != Value && ( !inWidget || !HideWithoutChanges() || HasDiff((float)PerDayMinus, ResetedPerDayMinus) ) )
				result = String.format( "-%s", GetFractionalText( inWidget, PerDayMinus ) );
			return result;
		}
		String GetPerDayPlusText( boolean inWidget ) {
			String result = "";		
			final boolean changesPerDayOption = Global.Prefs.getBoolean( "balanceBYChangesPerDay", true );		
			if ( changesPerDayOption && PerDayPlus != 0 && PerDayPlus != Value && ( !inWidget || !HideWithoutChanges() || HasDiff((float)PerDayPlus, ResetedPerDayPlus) ) )
				result = String.format( "+%s", GetFractionalText( inWidget, PerDayPlus ) );
			return result;
		}
		/**
		 * With the no-fraction option (on by default) and money or traffic units, differences
		 * under 1 are ignored: 100.4 against 100.0 gives false, while 101 against 100 gives true.
		 * Other units compare exactly.
		 */
		boolean HasDiff(double a, double b) {
			final boolean noFractionWidgetOption = Global.Prefs.getBoolean( "balanceNoFractionalInWidget", true );
			if ( noFractionWidgetOption && ( IsMoneyUnits() || IsTrafficUnits() ) ) 
				return Math.abs( a - b ) >= 1;				
			else 
				return a != b;
		}
		/**
		 * Fractional values get two decimals, with any locale comma turned into a dot. In the
		 * widget with the no-fraction option, money and traffic values of magnitude 2 or more are
		 * rounded: 12.7 gives "13", but 1.5 gives "1.50".
		 */
		String GetFractionalText( boolean inWidget, double value ) {
			boolean isFractional = Fractional;
			if ( inWidget && Fractional ) {
				final boolean noFractionWidgetOption = Global.Prefs.getBoolean( "balanceNoFractionalInWidget", true );
				if ( noFractionWidgetOption &&
						!( Math.abs( value ) < 2 ) &&
						( IsMoneyUnits() || IsTrafficUnits() ) )
					isFractional = false;
				else
					isFractional = true;
			}
			return isFractional ? String.format( "%.2f", value ).replace(",", ".") : String.format( "%.0f", value );
		}
		boolean IsVisibleInWidget() {
			boolean result;
			// When the account status is not OK and the error option is on, the balance counts as
			// visible so the account still shows its error. A NaN value is always hidden
			// otherwise.
			if ( Account.GetStatus() == Status.OK || !Global.GetPref( "balanceShowUpdateErrorInWidget" ) ) {
				if ( Double.isNaN( Value ) )
					result = false;
				else {				
					if ( HideWithoutChanges() ) {
						// In hide mode, a balance whose LastChange equals Value is hidden when
						// BalanceByList reports its account as an old price account.
						if ( LastChange == Value && BalanceByList.IsOldPriceAccount( Account ) )
							result = false;
						else {
							int thresholdPerDay = GetThresholdPerDay();
							// Otherwise it is visible only if the value or text moved from the
							// snapshot and PerDayMinus reaches the unit threshold. A threshold of
							// 0 disables that check. For example, threshold 10 with PerDayMinus 7
							// hides the balance.
							result = ( HasDiff(ResetedValue, (float)Value) || !TextValue.equals(ResetedTextValue) ) && ( thresholdPerDay == 0 || PerDayMinus >= thresholdPerDay );							
						}
					} else	
						result = true;
				}
			} else
				result = true;
			return result;
		}

		boolean HideWithoutChanges() {
			return Global.Prefs.getBoolean( "balanceHideWithoutChanges", false );
		}

		/**
		 * The threshold is read from a string preference chosen by unit category. Units outside
		 * the four categories get 0, so they are never filtered by threshold.
		 */
		private int GetThresholdPerDay() {
			int result = 0;
			if ( IsMoneyUnits() )
				result = Global.GetPrefStringAsInt( "balanceBYPerDayThresholdMoney", 0 );
			else if ( IsTrafficUnits() )
				result = Global.GetPrefStringAsInt( "balanceBYPerDayThresholdTraffic", 0 );
			else if ( IsMinuteUnits() )
				result = Global.GetPrefStringAsInt( "balanceBYPerDayThresholdMinute", 0 );
			else if ( IsCountUnits() )
				result = Global.GetPrefStringAsInt( "balanceBYPerDayThresholdCount", 0 );
			return result;
		}
		/**
		 * Only money and traffic units can warn, when Value is below their border preference. For
		 * example, border 50 with Value 30 gives true. Other units never warn, even though border
		 * stays 0.
		 */
		boolean IsWarning() {
			boolean result = false;
			int border = 0;
			if ( IsMoneyUnits() ) {
				border = Global.GetPrefIntDefID( "balanceBYWarningBorderMoney", R.string.constDefaultWarningBorderMoney );
				result = true;
			} else if ( IsTrafficUnits() ) {
				border = Global.GetPrefIntDefID( "balanceBYWarningBorderTraffic", R.string.constDefaultWarningBorderTraffic );
				result = true;
			}
			return ( Value < border ) && result;
		}
		boolean IsMoneyUnits() {
			// The unit categories compare exact strings. Kilobyte units were already rewritten by
			// AfterCreate, so only the megabyte spellings need to match traffic.
			return Units.equals( "р" ) || Units.equals( "$" );
		}
		boolean IsTrafficUnits() {
			return Units.equals( "Mb" ) || Units.equals( "Мб" );
		}
		boolean IsMinuteUnits() {
			return Units.equals( "мин" );
		}
		boolean IsCountUnits() {
			return Units.equals( "шт" );
		}
		private ColorTB GetValueWarningColor() { 
			return new ColorTB( "balanceValueWarningColor", R.string.constDefaultBalanceValueWarningColor, R.string.constDefaultTransparentColor );
		}
		private ColorTB GetValueColor() { 
			return new ColorTB( "balanceValueColor", R.string.constDefaultBalanceValueColor, R.string.constDefaultTransparentColor );
		}
		private ColorTB GetPerDayMinusColor() { 
			return new ColorTB( "balancePerDayMinusColor", R.string.constDefaultBalancePerDayMinusColor, R.string.constDefaultTransparentColor );
		}
		private ColorTB GetPerDayPlusColor() { 
			return new ColorTB( "balancePerDayPlusColor", R.string.constDefaultBalancePerDayPlusColor, R.string.constDefaultTransparentColor );
		}
		private ColorTB GetLastChangeColor() {
			return LastChange > 0 ? 
					  new ColorTB( "balanceLastChangePlusColor", R.string.constDefaultBalanceLastChangePlusColor, R.string.constDefaultTransparentColor )
					: new ColorTB( "balanceLastChangeMinusColor", R.string.constDefaultBalanceLastChangeMinusColor, R.string.constDefaultTransparentColor );
		}
		
		/**
		 * The warning color replaces the normal value color whenever IsWarning holds.
		 */
		ColorTB GetColor() {
			ColorTB result = GetValueColor();
			if ( IsWarning() ) 
				result = GetValueWarningColor();
			return result;
		}
		/**
		 * These two are the filters the list-building code applies. Here InWidget is
		 * IsVisibleInWidget, and IsSelectedInPrefs accepts every account.
		 */
		boolean InWidget( ) {
			return IsVisibleInWidget();
		}
		boolean IsSelectedInPrefs( BaseAccount account ) {
			return true;
		}

		@SuppressLint("CommitPrefEdits")
		void ResetValues( ) {
			if ( HasDiff(ResetedValue, (float) Value) || !(TextValue.equals( ResetedTextValue ) ) ) {
				ResetedValue = (float) Value;
				ResetedPerDayMinus = (float) PerDayMinus;
				ResetedPerDayPlus = (float) PerDayPlus;
				ResetedTextValue = TextValue;
				SharedPreferences.Editor editor = Global.Prefs.edit();
				editor.putFloat( GetResetedValueKey(), ResetedValue );
				editor.putFloat( GetResetedPerDayMinusKey(), ResetedPerDayMinus );
				editor.putFloat( GetResetedPerDayPlusKey(), ResetedPerDayPlus );
				editor.putString( GetResetedTextValueKey(), ResetedTextValue );
				Global.PrefsCommitAsync( editor );
			}
		}

		/**
		 * Values in warning state use the padded layout in the widget.
		 */
		public Padding GetValuePadding() { return IsWarning() ? Padding.DoPadding : Padding.NoPadding; }

		/**
		 * Produces "accountID-balanceID". PopulateList uses it as the checkbox tag, and it is
		 * matched against the saved selection list.
		 */
		String GetIDForPref( BaseAccount account ) {
			return String.valueOf( account.ID ) + "-" + ID;
		}

	}
	// ---------------------------------------------------

		
	static void PopulateList( AbstractBalanceList balanceList, ViewGroup parentGroup, String keySelectedLists, char separator )
	{
		// Reads a fresh list with icons assigned, then adds one checkbox per balance of each
		// non-price account, captioned "account.balance". A null list adds nothing.
		final ArrayList<BaseAccount> accountList = balanceList.ReadAccountList( true );
		if ( accountList != null )
			for ( BaseAccount account : accountList )
				if ( !BalanceByList.IsPriceAccount( account ) )
					for ( BaseBalance b : account )
						AddListCheckBox ( b.GetIDForPref( account ), account.Caption + "." + b.Caption, parentGroup, keySelectedLists, separator );
	}
	static TextUtils.SimpleStringSplitter GetSplitter( String keySelectedLists, char separator ) {	
		return ListSelectPreference.GetSplitter( keySelectedLists, separator );
	}
	static void AddListCheckBox ( String ID, String _Caption, ViewGroup VG, String keySelectedLists, char separator )
	{
		// The tag carries the preference ID. The box is checked if any entry split from the saved
		// list equals it, and stays unchecked when the list is empty.
		CheckBox b = new CheckBox( Global.Context );
		b.setTextSize( TypedValue.COMPLEX_UNIT_DIP, Global.GetViewSmallFontSize() );
		b.setTag( ID );
		b.setText( _Caption );
		b.setChecked( false );
		for ( String strID : GetSplitter( keySelectedLists, separator ) ) {
			if ( ( ( String ) b.getTag() ).equals( strID ) )
				b.setChecked( true );
		}
		VG.addView( b );
	}

	/**
	 * Replaced by UpdateAccountList. It may become null, since every ReadAccountList result is
	 * null-checked before use.
	 */
	private ArrayList<BaseAccount> AccountList = new ArrayList<BaseAccount>();
	/**
	 * Set by the BalanceEvent constructor. UpdateAccountList clears its cached view so the row is
	 * rebuilt from the new data.
	 */
	BalanceEvent Event = null;
	boolean LastUpdateSuccess = true;
	

	public AbstractBalanceList( String keyEnabled, int balanceEventSortOrder, String appCaption, String tapAction ) { 
		super( appCaption );
		KeyEnabled = keyEnabled;
		BalanceEventSortOrder = balanceEventSortOrder;
		AppCaption = appCaption;
		TapAction = tapAction;
	}
	abstract String GetActivityName();

	abstract String GetPackageName();

	@Override
	public String toString() {
		String result = "";
		for ( final BaseAccount i : AccountList )
			result += "--------------------------\n\n" + i.toString();
		return result;
		
	}

	@Override
	public void onChange(boolean selfChange) {
		if (ShowEventType() )
			UpdateAccountList();
		OnChange();
	}
	
	abstract void OnChange();
	
	
	boolean ShowEventType() {
		return Global.Prefs.getBoolean( KeyEnabled, false );
	}
	protected void UpdateAccountList() {
	    DebugApp.StartTimer();
	    // Because the event row caches its view, dropping LastListView is what makes a new
	    // AccountList appear there.
	    if ( Event != null )
	    	Event.LastListView = null;
	    AccountList = ReadAccountList( false );
	    DebugApp.LogEventFinish( getClass().getSimpleName() + ".UpdateAccountList()" );
	}

	/**
	 * Resets the ID counters and builds seven sample accounts. Balances are added with TreeSet.add
	 * rather than Add, so AfterCreate does not run and no snapshots are loaded.
	 */
	protected ArrayList<BaseAccount> ReadTestAccountList() {
		BalanceMaxID = 0;
		AccountMaxID = 0;
		ArrayList<BaseAccount> result = new ArrayList<BaseAccount>();
		BaseAccount account = new BaseAccount( "Namea", DateTime.SavedNowLong );
		account.add( new BaseBalance( account, 20, "р", "blaР", 0 ) );
		account.add( new BaseBalance( account, 50, "Mb", "blaMb", 25 ) );
		account.add( new BaseBalance( account, 60, "min", "blaMin", 25 ) );
		account.add( new BaseBalance( account, 70, "count", "blaSMS", 2 ) );
		account.add( new BaseBalance( account, 80, "count", "blaSMS2", 3 ) );
		result.add( account );
		account = new BaseAccount( "Nameb", DateTime.SavedNowLong );
		account.add( new BaseBalance( account, 120, "р", "blaР", 1.25 ) );
		result.add( account );
		account = new BaseAccount( "Namec", DateTime.SavedNowLong );
		account.add( new BaseBalance( account, 130, "р", "blaР", 0 ) );
		account.add( new BaseBalance( account, 80, "Mb", "blaMb", 0 ) );
		result.add( account );
		account = new BaseAccount( "Named", DateTime.SavedNowLong );
		account.add( new BaseBalance( account, 140, "р", "blaР", 0 ) );
		result.add( account );
		account = new BaseAccount( "Namee", DateTime.SavedNowLong );
		account.add( new BaseBalance( account, 150, "р", "blaР", 0 ) );
		result.add( account );
		account = new BaseAccount( "Namef", DateTime.SavedNowLong );
		account.add( new BaseBalance( account, 140, "р", "blaР", 0 ) );
		result.add( account );
		account = new BaseAccount( "Nameg", DateTime.SavedNowLong );
		account.add( new BaseBalance( account, 150, "р", "blaР", 0 ) );
		result.add( account );
		return result;
	}
	
	/**
	 * An event-list row that stands for the whole balance list. It has no date, no days-before
	 * window, and never appears in the widget on its own.
	 */
	public class BalanceEvent extends Event 
	{
		public BalanceEvent(  ) 
		{				
			// Reads the account list and registers itself as Event before turning on view caching,
			// so later updates can drop its cached view.
			super( null, cClassName, -1, false, null, GetAccountColor(), false, BalanceEventSortOrder, 5 );
			SetWidgetID();
			ID = WidgetID;
			UpdateAccountList();
			Event = this;
			CacheListView = true;
		}

		@Override
		String GetCaptionForID() {
			return ClassName + ID;
		}

		@Override
		int GetDaysBefore() {
			return 0;
		}
		@Override
		void SetVisibleEndDate() {
		}
		@Override
		void SetEventDate() {
			EventDate = 0;
		}
		@Override
		public boolean IsVisibleInWidget()
		{
			return false;
		}

		@Override
		protected
		String GetEventCaptionVirtual( boolean widgetCaption, boolean isEventListCaption, boolean showTimeLeft ) {
			// Inside the event list (not as a widget caption), the caption is the full text of
			// every balance. Otherwise it is the localized word for balance plus the app caption.
			return ( isEventListCaption && !widgetCaption ) ? 
					  GetText( AccountList, true, widgetCaption, GetLastUpdateTime( AccountList ) )
					: ( Global.Context.getString( R.string.balance ) + " " + AppCaption );
		}
		
		/**
		 * Reassigned for each account in SetupCreatedEventView. AddText attaches whichever
		 * listener is current at the time, so each account's views toggle their own account.
		 */
		private View.OnClickListener mOnClickToggle;
		
		/**
		 * Empty text adds nothing and returns null. A background with non-zero alpha is drawn as a
		 * bitmap with a rounded border in the text color. Only collapsible, collapsed accounts get
		 * the toggle on their text.
		 */
		TextView AddText( String text, LinearLayout LL, ColorTB color, BaseAccount account ) {
			TextView result = null;
			if ( text.length() > 0 ) {
			    TextView TV = new TextView( LL.getContext() );
			    LL.addView( TV );
			    TV.setText( text );
			    TV.setTextSize( TypedValue.COMPLEX_UNIT_DIP, Global.GetMainFontSize( null ) );
			    TV.setTextColor(Color.rgb( 255, 255, 255));
			    TV.setGravity( Gravity.CENTER );
			    result = TV;
				result.setTextColor( color.Text );
				if ( Color.alpha( color.Background ) != 0 )
					result.setBackgroundDrawable( new BitmapDrawable( GetBackGroundBitmap( color ) ) );
				else
					result.setBackgroundColor( color.Background );
				result.setSingleLine();
				result.setAutoLinkMask( Linkify.WEB_URLS );
				result.setLinksClickable( false );
				if ( account != null && account.size() > cMaxBalanceCountForExpanding && !account.IsExpanded )
					TV.setOnClickListener( mOnClickToggle );
			}
		    return result;
		}
		@Override
		public void SetupCreatedEventView( LinearLayout TV, ColorTB color ) {
			super.SetupCreatedEventView( TV, color );
					
			// Every container gets the same tap intent. When the action yields no intent, no click
			// listener is set on them.
			final Intent IntentOnTap = AppSelectPreference.GetActionIntent( TapAction, AppSelectPreference.GetAppName( GetPackageName(), GetActivityName() ), null, null, 0 );
		    HorizontalScrollView HS = new HorizontalScrollView( Global.Context );			
			TV.addView( HS );
			LinearLayout LL = new LinearLayout( Global.Context );
			LL.setOrientation( LinearLayout.VERTICAL );
			HS.addView( LL );
			if ( IntentOnTap != null ) {
				View.OnClickListener OnClick = new View.OnClickListener() {					
					@Override
					public void onClick( View v ) {
						Global.Context.startActivity( IntentOnTap );
					} };
				TV.setOnClickListener( OnClick );
				LL.setOnClickListener( OnClick );
				HS.setOnClickListener( OnClick );
			}

		    // Each non-empty account gets a row holding its icon, an arrow when it can collapse,
		    // and its caption with status, followed by its balances.
		    if ( AccountList != null ) {
		    	for ( final BaseAccount account : AccountList )
			    	if ( !account.isEmpty() ) {
			    		LinearLayout HorAccLL = new LinearLayout( Global.Context );
			    		HorAccLL.setGravity( Gravity.CENTER_VERTICAL );
			    		HorAccLL.setOrientation( LinearLayout.HORIZONTAL );
			    		LL.addView( HorAccLL );
			    		account.ApplyImageToView( AddImage( HorAccLL ) );
			    		mOnClickToggle = new View.OnClickListener() {
			    			@Override
			    			public void onClick( View v ) {
			    				// Flips the expanded state, drops the cached view and notifies the
			    				// event list, so the row is rebuilt with the other layout.
			    				if (account.size() > cMaxBalanceCountForExpanding) {
			    					account.IsExpanded = !account.IsExpanded;
			    					LastListView = null;
			    					Global.EventList.Observable.Notify();
			    				} 							
			    			}
			    		};
			    		if( account.size() > cMaxBalanceCountForExpanding ) {
		    			 	ImageView image = AddImage( HorAccLL );
			    			  image.setImageResource( account.IsExpanded ? R.drawable.arrow_down : R.drawable.arrow_right );
			    		   image.setOnClickListener( mOnClickToggle );
			    		} 			
			    		
			    		TextView lvlView = AddText( account.GetFullCaption() + ":" + account.GetStatusText() + " ", HorAccLL, GetAccountColor(), account );
			    		// The caption text always contains a colon, so AddText returns a view
			    		// here.
			    		lvlView.setOnClickListener( mOnClickToggle );
			    		
			    		for ( final BaseBalance balance : account ) {
			    			// A collapsed account shows only its first balance and the balances
			    			// that pass the widget filter.
			    			if ( account.size() > cMaxBalanceCountForExpanding && !account.IsExpanded && account.first() != balance && !balance.InWidget() )
			    				continue;
			    			
			    			// The first balance shares the account row unless the caption is
			    			// longer than 50 characters. Every other balance starts a row of its
			    			// own.
			    			if ( account.GetFullCaption().length() > 50 || account.first() != balance  )
			    			{
						    		HorAccLL = new LinearLayout( Global.Context );
									HorAccLL.setOrientation( LinearLayout.HORIZONTAL );
									HorAccLL.setPadding( 0, 0, 0, 0 );
						    		LL.addView( HorAccLL );	
			    			}
			    			// The text always contains ": ", so captionView is never null here.
			    			TextView captionView = AddText( " " + balance.Caption + ": ", HorAccLL, GetAccountColor(), account );

			    			// Yellow marks a balance that hide mode would still show in the
			    			// widget. A balance flagged as old is shown in grey instead.
			    			if ( balance.IsVisibleInWidget() && balance.HideWithoutChanges() ) 
			    				captionView.setTextColor( 0xFFFFFF00 );		
			    			else if ( balance.IsOld )
			    				captionView.setTextColor( 0xFF444444 );
			    			// Each part goes into its own view so it can carry its own color.
			    			// Empty parts are skipped by AddText.
			    			if ( balance.TextValue.length() == 0 ) {
			    				captionView = AddText( balance.GetValueWithUnitsText( false ), HorAccLL, balance.GetColor(), account );
				    			if ( balance.IsVisibleInWidget() && balance.HideWithoutChanges() ) 
				    				captionView.setTextColor( 0xFFFFFF00 );		
				    			AddText( balance.GetPerDayMinusText( false ), HorAccLL, balance.GetPerDayMinusColor(), account );
				    			AddText( balance.GetPerDayPlusText( false ), HorAccLL, balance.GetPerDayPlusColor(), account );
				    			AddText( balance.GetLastChangeText( false ), HorAccLL, balance.GetLastChangeColor(), account );
			    			} else
			    				AddText( balance.TextValue, HorAccLL, balance.GetColor(), account );
			    		}
			            // The account's update interval is appended to the last row built for that
			            // account.
			            AddText( ", " + DateTime.IntervalFromNowToString( account.LastUpdateTime, true ), HorAccLL, GetAccountColor(), account );
			    	} 
		    	// A final row shows the caption and update interval of the non-empty account that
		    	// was updated earliest.
		    	LinearLayout HorAccLL = new LinearLayout( Global.Context );
		    	HorAccLL.setOrientation( LinearLayout.HORIZONTAL );
	    		LL.addView( HorAccLL );
	    		AddText( GetUpdateTimeText( GetLastUpdateTime( AccountList ), true), HorAccLL, GetAccountColor(), null );
		    }
		}
		ImageView AddImage( LinearLayout HorLL ) {
			final ImageView image = new ImageView( Global.Context );
			// The icon width equals the balance font size converted to pixels, with 5 dp margins
			// on both sides.
			LinearLayout.LayoutParams LP_KBN = new LinearLayout.LayoutParams( MainActivity.DpToPx( Global.GetMainFontSize( "balanceFontSize" ) ), LinearLayout.LayoutParams.WRAP_CONTENT );
			LP_KBN.setMargins( MainActivity.DpToPx( 5 ), 0, MainActivity.DpToPx( 5 ), 0 );
			HorLL.addView( image, LP_KBN );
			image.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
			image.setAdjustViewBounds( true );
			return image;
		}	
	}
	



	/**
	 * Builds one text per account, with the caption and line break controlled by preferences, and
	 * skips accounts with no text. With all set, the widget filters are bypassed. The update time
	 * is appended only when it is past the threshold.
	 */
	String GetText( ArrayList<BaseAccount> data, boolean all, boolean inWidget, BaseAccount lastUpdateTimeAccount )
	{
		String result = "";
		for ( final BaseAccount account : data ) {
			final String balanceText = account.GetBalanceText( all, inWidget );			
	
			if ( balanceText.length() > 0 ) {
				if ( Global.Prefs.getBoolean( "balanceAccountShowCaption", true ) )
					result += account.Caption + ": ";	
				result +=  balanceText + " ";
				if ( Global.Prefs.getBoolean( "balanceAccountSeparateLine", true ) )
					result += "\n";
			}
		}	
		
		if ( lastUpdateTimeAccount != null && IsUpdateTimeVisible( lastUpdateTimeAccount.LastUpdateTime ) ) 
			result += GetUpdateTimeText( lastUpdateTimeAccount, true );
		return result;
	}
	/**
	 * Counts the balances that pass the widget filter across all accounts.
	 */
	int GetItemCount( ArrayList<BaseAccount> data )
	{
		int result = 0;
		for ( final BaseAccount account : data )
			for ( final BaseBalance balance : account )
				if ( balance.InWidget() )
					result++;
		return result;
	}
	/**
	 * The threshold is in minutes: the default 60 means 3,600,000 ms. A time of 0 is never shown.
	 */
	private boolean IsUpdateTimeVisible( long lastUpdateTime ) {
		boolean result = false;
		if ( lastUpdateTime != 0 ) {
			// threshold is set in minutes
			final int threshold = Global.GetPrefStringAsInt( "balanceBYUpdateTimeThreshold", 60 );
			if ( DateTime.NowLong() - lastUpdateTime >= threshold * 1000 * 60 )
				result = true;
		}
		return result;
	}
	/**
	 * Returns null while the list is disabled. Without word wrap, each account becomes nested
	 * RemoteViews. With word wrap, everything is one text view built by GetText.
	 */
	@Override
	public RemoteViews CreateRemoteViews( boolean lockScreen ) 
	{
		RemoteViews balanceListRootVert = null;
		if ( Global.Prefs.getBoolean( KeyEnabled, false ) )	
		{
			final float fontSize = Global.GetMainFontSize( "balanceFontSize" );		       
		    balanceListRootVert = new RemoteViews( Global.Context.getPackageName(), R.layout.widget_balance_account_list );

		    // Reads the list on demand if an earlier read left it null.
		    if ( AccountList == null )
		    	AccountList = ReadAccountList( false );
		    long lastUpdateTime = 0;
	    	BaseAccount lastUpdateTimeAccount = null;
			if ( AccountList != null )
			{
				lastUpdateTimeAccount = GetLastUpdateTime( AccountList );
				if ( lastUpdateTimeAccount != null )
					lastUpdateTime = lastUpdateTimeAccount.LastUpdateTime;
				if ( !Global.Prefs.getBoolean( "balanceBYWordWrap", false ) ) {
					for ( final BaseAccount account : AccountList )
						{
							if ( account.isEmpty() )
								continue;
							RemoteViews balanceAccountRoot = new RemoteViews( Global.Context.getPackageName(), R.layout.widget_balance_account );
					    	if ( Global.Prefs.getBoolean( "balanceAccountShowCaption", true ) )
					    		Widget.SetText( balanceAccountRoot, R.id.balanceAccount, " " + account.Caption + ": ", GetAccountColor(), fontSize, true );
					    	else 
					    		balanceAccountRoot.setViewVisibility( R.id.balanceAccount, View.GONE );
							if ( Global.GetPref( "balanceShowUpdateErrorInWidget" ) ) {
								AddRemoteViewsText( balanceAccountRoot, R.id.balanceAccountRoot, account.GetStatusText(), GetAccountColor(), fontSize, true, Padding.DoPadding );
					    	}
							if ( Global.Prefs.getBoolean( "balanceAccountShowIcon", true ) ) {
								balanceAccountRoot.setViewVisibility( R.id.accountImage, View.VISIBLE );
								account.ApplyIconToRemoteViews( balanceAccountRoot );
							}
							int count = 0;
							// count holds the number of visible balances. It places the update
							// time after the last one and the separators between the others. For
							// an account in error with the option on, its balances are skipped and
							// count becomes 1, so the row still appears with its status.
							if ( account.GetStatus() == Status.OK || !Global.GetPref( "balanceShowUpdateErrorInWidget" ) ) {
								for ( BaseBalance b : account )
							 		if ( b.InWidget() )
							 			count++;
						    	int balanceIter = 0;
						    	for ( final BaseBalance balance : account ) 
						    	{ 
						    		if ( !balance.InWidget() )
						    			continue;
						    		RemoteViews balanceValueRoot = new RemoteViews( Global.Context.getPackageName(), R.layout.widget_balance_value_root );
						    		// A caption per balance appears only with separate lines, the
						    		// caption option on, and more than one balance in the account.
						    		if ( Global.Prefs.getBoolean( "balanceAccountSeparateLine", true ) && Global.Prefs.getBoolean( "balanceShowCaption", false ) && account.size() > 1 )
						    		{
										AddRemoteViewsText( balanceValueRoot, R.id.balanceValueRoot, balance.GetCaptionForWidget() + " ", GetAccountColor(), fontSize, true, Padding.NoPadding );
						    		}					       	
									if ( balance.TextValue.length() > 0 ) {
										AddRemoteViewsText( balanceValueRoot, R.id.balanceValueRoot, balance.TextValue, balance.GetColor(), fontSize, true, Padding.DoPadding );						
									} else {
										AddRemoteViewsText( balanceValueRoot, R.id.balanceValueRoot, balance.GetValueWithUnitsText( true ), balance.GetColor(), fontSize, true, balance.GetValuePadding() );
						    			AddRemoteViewsText( balanceValueRoot, R.id.balanceValueRoot, balance.GetPerDayMinusText( true ), balance.GetPerDayMinusColor(), fontSize, true, Padding.NoPadding );
						    			AddRemoteViewsText( balanceValueRoot, R.id.balanceValueRoot, balance.GetPerDayPlusText( true ), balance.GetPerDayPlusColor(), fontSize, true, Padding.NoPadding );
						    			AddRemoteViewsText( balanceValueRoot, R.id.balanceValueRoot, balance.GetLastChangeText( true ), balance.GetLastChangeColor(), fontSize, true, Padding.NoPadding );
									}	
									// In hide mode, tapping a value sends the widget action
									// broadcast with the reset extra.
									if ( balance.HideWithoutChanges( ) ) {
							           	Intent intentUpdate = new Intent( "ru.priralor.android.handyclockwidget.WIDGET_ACTION" );										        											
								        intentUpdate.putExtra( "BalanceResetLastChanges", true );
										PendingIntent pi;
										pi = PendingIntent.getBroadcast( Global.Context, ContextMenu.GetPendingIntentRequestCode(), 
										                                          intentUpdate, 0 );
								        balanceValueRoot.setOnClickPendingIntent( R.id.balanceValueRoot, pi );
									}										
									// The last visible balance carries the account's update time.
									if ( balanceIter == count - 1 ) {					    					
										AddRemoteViewsText( balanceValueRoot, R.id.balanceValueRoot, 
																  " " + account.GetUpdateTimeText( true ), GetAccountColor(), fontSize, true, Padding.DoPadding );
						    		}
						    		balanceAccountRoot.addView( R.id.balanceAccountRoot, balanceValueRoot );
									// With separate lines and captions, each balance becomes a row
									// of its own, and a fresh account root with its caption hidden
									// takes the next one.
									if ( Global.Prefs.getBoolean( "balanceAccountSeparateLine", true ) && Global.Prefs.getBoolean( "balanceShowCaption", false ) ) {
						    			balanceListRootVert.addView( R.id.balanceListRootVert, balanceAccountRoot );
						    			balanceAccountRoot = new RemoteViews( Global.Context.getPackageName(), R.layout.widget_balance_account );
						    			balanceAccountRoot.setViewVisibility( R.id.balanceAccount, View.GONE );
						    		} else if ( balanceIter < count - 1 )
						    			AddRemoteViewsText( balanceValueRoot, R.id.balanceValueRoot, ", ", balance.GetValueColor(), fontSize, true, Padding.NoPadding );					    		
						    		balanceIter++;
						    		// After seven balances, "..." is appended and the loop stops.
						    		// For example, nine visible balances show seven followed by
						    		// "...".
						    		if ( balanceIter > 6 ) {
						    			AddRemoteViewsText( balanceValueRoot, R.id.balanceValueRoot, "...", balance.GetColor(), fontSize, true, Padding.DoPadding );
						    			break;
						    		}
								}
							} else
								count++;

					    	// An account with nothing visible is left out. The parent container
					    	// depends on the separate-line option.
					    	if ( count > 0 ) {
					    		if ( Global.Prefs.getBoolean( "balanceAccountSeparateLine", true ) )
					    			balanceListRootVert.addView( R.id.balanceListRootVert, balanceAccountRoot );
					    		else
					    			balanceListRootVert.addView( R.id.balanceListRoot, balanceAccountRoot );
					    	}
					    }
					// A trailing row shows the oldest update time once it is past the threshold.
					if ( IsUpdateTimeVisible( lastUpdateTime ) ) {
						RemoteViews balanceValueRoot = new RemoteViews( Global.Context.getPackageName(), R.layout.widget_balance_value_root );
						AddRemoteViewsText( balanceValueRoot, R.id.balanceValueRoot, GetUpdateTimeText( lastUpdateTimeAccount, true ), GetAccountColor(), fontSize, false, Padding.NoPadding );
						balanceListRootVert.addView( R.id.balanceListRoot, balanceValueRoot );
					}
				}
				else {
					// Word-wrap mode applies the widget filters (all is false) and adds the text
					// only when it is non-empty.
					String textData = GetText( AccountList, false, true, lastUpdateTimeAccount );
					if ( textData.length() > 0 )	
						AddRemoteViewsText( balanceListRootVert, R.id.balanceListRoot, textData, GetAccountColor(), fontSize, lockScreen, Padding.NoPadding );
				}
			} 


		    
		    
			// Both roots get the tap intent, since either one may hold content depending on the
			// layout mode.
			SetPIntent( balanceListRootVert, R.id.balanceListRoot );
			SetPIntent( balanceListRootVert, R.id.balanceListRootVert );
		}
		return balanceListRootVert;
	}
	private void AddRemoteViewsText( RemoteViews parentRemooteViews, int parentID, String text, ColorTB color, float fontSize, boolean isOneLine, Padding padding ) {
		// Empty text adds no view. The padding argument picks between the two layouts, and the
		// image slot is always hidden.
		if ( text.length() > 0 ) 
		{
			RemoteViews balanceValueText = null;			
			if ( padding == Padding.DoPadding ) 
				balanceValueText = new RemoteViews( Global.Context.getPackageName(), R.layout.text_image_background_padding );
			else 
				balanceValueText = new RemoteViews( Global.Context.getPackageName(), R.layout.text_image_background );
			Widget.SetText( balanceValueText, R.id.textText, text, color, fontSize, isOneLine );
			balanceValueText.setViewVisibility( R.id.textImageView, View.GONE );			
			parentRemooteViews.addView( parentID, balanceValueText );
		}
	}
	void SetPIntent( RemoteViews rv, int id ) {
		// When the action resolves to no intent, the view is left without a click handler.
		final PendingIntent pi = AppSelectPreference.GetActionPIntent( TapAction, AppSelectPreference.GetAppName( GetPackageName(), GetActivityName() ), null, null, 0 );
        if ( pi != null )
        	rv.setOnClickPendingIntent( id, pi );    
	}

	private static ColorTB GetAccountColor() {
		return new ColorTB( "balanceAccountColor", R.string.constDefaultBalanceAccountColor, R.string.constDefaultTransparentColor );
	}
	
	/**
	 * A set of balances ordered by mComparator. Because it is a TreeSet, a balance that compares
	 * equal to one already present is not added.
	 */
	public class BaseAccount extends TreeSet<BaseBalance> {
		public BaseAccount() {
			super( mComparator );
		}		
		long ID;
		public String Caption;
		long LastUpdateTime = 0;
		Uri IconUri = null;
		String Plan = "";
		boolean IsExpanded = false;

		@Override
		public String toString() {
			String result = " ID = " + ID + "\n" +
					" Caption = " + Caption + "\n" +
					" LastUpdateTime = " + DateTime.ToString( LastUpdateTime ) + "\n" +
					" Plan = " + Plan + "\n" +
					" IconUri = " + IconUri;

			for ( BaseBalance b : this )
				result += "\n\n" + b.toString();

			return result;
		}
		
		/**
		 * Takes the next account ID from the shared static counter, and that ID becomes part of
		 * every snapshot key for its balances.
		 */
		public BaseAccount( String _UidAndCaption, long _LastUpdateTime ) {
			super( mComparator );
			AccountMaxID++;
			ID = AccountMaxID;
			Caption = _UidAndCaption;
			LastUpdateTime = _LastUpdateTime;
		}

		/**
		 * Joins the balances with ", " and ends with "; ". For example, two balances give "120 р,
		 * 50Mb; ". Unless all is set, only widget-visible balances are included. With no balances
		 * the result is "".
		 */
		String GetBalanceText( boolean all, boolean inWidget ) {
			String result = "";
			for ( final BaseBalance balance : this )
				if ( balance.IsSelectedInPrefs( balance.Account ) && ( all || balance.InWidget() ) && ( all || balance.IsVisibleInWidget()) )
					 result += balance.GetText( inWidget )+ ", ";
			if ( result.length() >= 2 )
				result = result.substring( 0, result.length() - 2 ) + "; ";
			return result;
		}

		protected String GetFullCaption() {
			return "[" + Caption + "] ";
		}

		/**
		 * A price account is never empty. Otherwise the account is empty when no balance is
		 * selected, which with IsSelectedInPrefs always true means it has no balances at all.
		 */
		boolean IsEmpty() {
			if ( BalanceByList.IsPriceAccount( this ) )
				return false;
			for ( BaseBalance b : this )
				if ( b.IsSelectedInPrefs( b.Account ) )
					return( false );
			return true;
		}

		void ApplyIconToRemoteViews( RemoteViews accountRootRemoteViews ) {}

		void ApplyImageToView( ImageView image ) {}

		void Add( BaseBalance balance ) {
			// Account must be set first, because AfterCreate builds its keys and price checks from
			// it. The comparator also reads Account, so the insertion comes last.
			balance.Account = this;
			balance.AfterCreate();
			super.add( balance );			
		}

		/**
		 * The widget shows the time only when the option is on, with spaces removed to save width.
		 */
		String GetUpdateTimeText( boolean inWidget ) {
			if ( inWidget )
				return Global.Prefs.getBoolean( "balanceShowUpdateTimeInWidget", false ) ? 
						AbstractBalanceList.GetUpdateTimeText( this, false ).replace( " ", "" ) : "";
			else 
				return AbstractBalanceList.GetUpdateTimeText( this, false );
		}
		/**
		 * Always reports OK here, so GetStatusText returns "" and the error branches treat the
		 * account as up to date.
		 */
		Status GetStatus( ) {			
			return Status.OK;
		}
		String GetStatusText() {
			return GetStatus( ) == Status.Error ? Global.String( R.string.balanceAccountUpdateFailed ) : 
						GetStatus( ) == Status.Updating ? Global.String( R.string.updaing ) : "";
		}
	}

		
	private static Comparator<BaseBalance> mComparator = new Comparator<BaseBalance>() {
		@Override
		public int compare( BaseBalance lhs, BaseBalance rhs ) {
			int result;
			// Balances of price accounts sort by caption. All others sort by SortOrder, that is,
			// creation order. Ties fall back to comparing IDs as strings, so "10" sorts before
			// "9".
			if ( BalanceByList.IsPriceAccount( lhs.Account ) ) {
				result = lhs.Caption.compareTo( rhs.Caption );
				if ( result == 0 )
					result = lhs.ID.compareTo( rhs.ID );
			} else { 
				result = lhs.SortOrder - rhs.SortOrder;
				if ( result == 0 )
					result = lhs.ID.compareTo( rhs.ID );
			}
			return result;
		}
	};
	
	static String GetUpdateTimeText( BaseAccount account, boolean caption ) {
		String result = "";
		// A null account gives "". With caption set, the account name is put before the interval.
		if ( account != null ) {
			if ( caption )
				result = account.Caption + ": " + DateTime.IntervalFromNowToString( account.LastUpdateTime, true );
			else
				result = DateTime.IntervalFromNowToString( account.LastUpdateTime, true );
		}
		return result;
	}
	// non-empty account with the earliest update time
	BaseAccount GetLastUpdateTime( ArrayList<BaseAccount> data ) {
		// Keeps the non-empty account with the smallest LastUpdateTime; on a tie, the first one
		// found wins. The result is null when data is null or every account is empty.
		BaseAccount result = null;
		if ( data != null )
			for ( final BaseAccount account : data )
				if ( ( result == null || result.LastUpdateTime > account.LastUpdateTime ) && !account.IsEmpty() )
					result = account;
		return result;
	}
	
	/**
	 * Draws a 100×50 bitmap: a rounded rectangle in the text color, then the same shape inset by 1
	 * pixel and filled with the background color at full opacity. The result is a one-pixel border
	 * in the text color.
	 */
	Bitmap GetBackGroundBitmap( ColorTB colorTB ) { 


		Bitmap b = Bitmap.createBitmap( 100, 50, Bitmap.Config.ARGB_8888 );
		Canvas c = new Canvas( b );

		Paint pbg = new Paint();
		pbg.setColor( android.graphics.Color.rgb( android.graphics.Color.red( colorTB.Background ),
												  android.graphics.Color.green( colorTB.Background ), 
												  android.graphics.Color.blue( colorTB.Background ) ) );

		Paint p = new Paint();
		p.setColor( colorTB.Text );
	
	    RectF Rect = new RectF( 0, 0, 100, 50 );

	    c.drawRoundRect( Rect, 5, 5, p );    
	    Rect.inset( 1, 1 );
	    c.drawRoundRect( Rect, 5, 5, pbg );    
		
	    return b;
	}
	
	/**
	 * Callers treat a null result as no data. PopulateList passes true for icon assignment, and
	 * the refresh paths pass false.
	 */
	abstract ArrayList<BaseAccount> ReadAccountList( boolean assignKnownIcons );
	
	/**
	 * Takes a new snapshot of every balance. Afterwards, hide mode shows only balances that change
	 * from this point on.
	 */
	public void SetCurrentValueAsReseted() {
		if ( AccountList != null )
			for ( BaseAccount account : AccountList ) {
				for ( BaseBalance balance : account )
					balance.ResetValues();
			}
	}

	
}
