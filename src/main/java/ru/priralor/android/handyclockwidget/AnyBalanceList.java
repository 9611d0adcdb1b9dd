/*
 * Builds the widget's balance list from the accounts an external balance app exposes through its
 * content provider, with one Account per provider row and one Balance per counter in that row's
 * JSON. ReadAccountList either queries the provider (ReadAccountListReal) or, when the test-data
 * preference is on, loads a built-in JSON sample. Both paths clear AccountList under the list's
 * lock before refilling it. A content observer registered at construction and again after
 * deserialization calls OnChange, which reloads only the counters selected in preferences and asks
 * the widget to redraw.
 */
package ru.priralor.android.handyclockwidget;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.ObjectInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AnyBalanceList extends AbsBalanceList {
	static final String KeyEnabled = "eventListWidgetShowAnyBalance";

	/**
	 * Splits the counters JSON: the entry keyed "__tariff" becomes Plan and the rest become
	 * Balance entries. A balance is added only if an equal one (same ID) is not already there, and
	 * either all is Yes or the preference selects it. A missing "counters" array or malformed JSON
	 * throws JSONException to the caller, and JSON keeps the text pretty-printed with indent 2.
	 */
	public final class Account extends BaseAccount {
		String JSON = "";
		private String LastError;
		public Account( long id, String caption, String jSon, All all, long time, String lastError ) throws JSONException {
			ID = id;
			Caption = caption;
			IconUri = Uri.withAppendedPath( AnyBalance_ProviderMetaData.ICON_CONTENT_URI, String.valueOf(ID) ).toString();
			LastError = lastError;
			JSONObject root = new JSONObject( jSon );
			JSONArray array = root.getJSONArray( "counters" );
			for( int i = 0; i < array.length(); i++ )
				if ( array.getJSONObject(i).getString( "key" ).equals( "__tariff" ) ) {
					Plan = array.getJSONObject(i).getString( "valueDisplay" );
				} else {
					Balance balance = new Balance( array.getJSONObject(i), this);
					if( !contains( balance ) && ( all == All.Yes || balance.IsSelectedInPrefs( this ) ) )
						synchronized( this ) {
							Add( balance );
						}
				}
			UpdateTime = time;
			JSON = root.toString( 2 );
		}

		@Override
		void ApplyIconToRemoteViews(RemoteViews accountViews){
			if ( IconUri != null )
				accountViews.setImageViewUri( R.id.accountImage, Uri.parse( IconUri ) );
		}
		@Override
		void ApplyImageToView(ImageView image){
			if ( IconUri != null )
				image.setImageURI( Uri.parse( IconUri ) );
		}

		@Override
		Status GetStatus() {
			return ( LastError == null || LastError.trim().length() == 0 || LastError.equals( "{}" ) ? Status.OK : Status.Error );
		}

	}

	public final class Balance extends BaseBalance {
		@Override
		public String toString() {
			String result = super.toString();
			try {
				result += "\n JSON = " + JSON.toString( 2 );
			} catch ( JSONException e ) {
				result += "\n " + e.getLocalizedMessage();
			}
			return result;
		}

		transient JSONObject JSON;
		/**
		 * ID is the account ID followed by the counter key, so account 1 with key "balance" gives
		 * "1balance". NUMERIC and TIME_INTERVAL counters with a parsable value get Units by
		 * stripping the number from the display text, so "71,41 р" minus "71,41" gives "р". Other
		 * types, and unparsable values, keep the display text as TextValue. A "diffs" object
		 * without "day_diff" or "last_diff" throws JSONException.
		 */
		public Balance( JSONObject jSONObject, Account account ) throws JSONException, NumberFormatException {

			JSON = jSONObject;
			ID = String.valueOf( account.ID ) + jSONObject.getString( "key" );
			Caption = jSONObject.getString( "name" );
			String valueDisplay = jSONObject.getString( "valueDisplay" );
			if ( jSONObject.getString( "type" ).equals( "NUMERIC" ) ||
					jSONObject.getString("type").equals( "TIME_INTERVAL" ) ) {
				Value = JSonToDouble( jSONObject, "valueNoUnits" );
				if ( !Double.isNaN( Value ) ) {
					Units = "";
					if ( valueDisplay.contains( " " ) )
						Units = valueDisplay.replace( jSONObject.getString( "valueNoUnits" ), "" ).trim();
					if ( !( jSONObject.isNull("diffs" ) ) ) {
						JSONObject jSONDiffs = jSONObject.getJSONObject( "diffs" );
						PerDayMinus = Math.abs( JSonToDouble( jSONDiffs.getJSONObject( "day_diff" ), "neg" ) );
						PerDayPlus = Math.abs( JSonToDouble( jSONDiffs.getJSONObject( "day_diff" ), "pos" ) );
						LastChange = JSonToDouble( jSONDiffs.getJSONObject( "last_diff" ), "abs" );
						// LastChange falls back to the negated "neg" only when "abs" parses to
						// exactly 0. For example, abs "0" with neg "10" gives -10, while a NaN abs
						// is left as NaN.
						if ( LastChange == 0 )
							LastChange = - JSonToDouble( jSONDiffs.getJSONObject( "last_diff" ), "neg" );
					}
				} else {
					TextValue = valueDisplay;
				}
			} else
				TextValue = valueDisplay;
			// Fractional looks at the raw text for either decimal separator, so "71,41" counts as
			// fractional and "50" does not.
			Fractional = ( jSONObject.getString( "valueNoUnits" ).contains( "." ) ||
					jSONObject.getString( "valueNoUnits" ).contains( "," ) );

		}
		private double JSonToDouble( JSONObject jSONObject, String name ) throws JSONException, NumberFormatException {
			double result = Double.NaN;
			String strValue = "";
			try {
				strValue = jSONObject.getString( name );
			} catch ( JSONException e ) {
				ErrorText = jSONObject.toString();
				return result;
			}
			if ( !strValue.equals( "" ) )
				try {
					result = Double.parseDouble( strValue.replace( ",", "." ).replace( "\u00A0", "" ) );
				} catch ( NumberFormatException e ) {
					ErrorText = name + ": '" +	strValue + "'" + '\n' + jSONObject.toString();
				}
			return result;
		}

		@Override
		boolean IsSelectedInPrefs( BaseAccount account ) {
			// The preference's all flag selects every value; otherwise the ID this balance yields
			// for preferences must be in the stored selection list.
			boolean result = AnyBalanceValueSelectPreference.GetIsAll();
			if( !result )
				result = AnyBalanceValueSelectPreference.IsIDInList( GetIDForPref( account ) );
			return result;
		}

		@Override
		public boolean equals( Object o ) {
			// Equality depends on ID alone, so two counters with the same key in one account
			// compare equal.
			return o instanceof Balance ? ( (Balance)o).ID.equals( this.ID ) : false;
		}

	}

	public AnyBalanceList() {
		super(KeyEnabled, 9, "Any Balance" , "anyBalanceTapAction");
		Global.Context.getContentResolver().
				registerContentObserver( AnyBalance_ProviderMetaData.Account.CONTENT_URI, true, mContentObserver );
	}

	/**
	 * Deserialization does not run the constructor, so the content observer is registered again
	 * here to keep change notifications arriving.
	 */
	private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		Global.Context.getContentResolver().
				registerContentObserver( AnyBalance_ProviderMetaData.Account.CONTENT_URI, true, mContentObserver );
	}

	/**
	 * The account list is read from the provider's account URI with "-ex" appended to its text.
	 */
	static Uri GetAccountsUri() {
		return Uri.parse( AnyBalance_ProviderMetaData.Account.CONTENT_URI.toString() + "-ex" );
	}
	Cursor GetCursor( Uri uri, String filter, String sortBy ) {
		Cursor cur = EventList.GetCursor(
				uri,
				null,
				filter,
				null,
				sortBy,
				false );
		return cur;

	}

	@Override
	protected String GetActivityName() {
		return GetPackageName() + ".AnyBalanceActivity";
	}
	@Override
	protected String GetPackageName() {
		return "com.dukei.android.apps.anybalance";
	}

	/**
	 * Builds a single account with ID 1 from a fixed sample that includes a duplicate "balance"
	 * key and a "__tariff" entry, using All.Yes so every distinct counter is kept.
	 */
	public void ReadTestAccountListAnyBalanceFromJSon() {
		String jSonString;
		synchronized( this ) {
			AccountList.clear();
		}
		jSonString =
				"{\"counters\":[{\"diffs\":{\"last_diff\":{\"neg\":\"0\",\"abs\":\"0\",\"pos\":\"0\"},\"last_diff_accumulated\":{\"neg\":\"-9,59\",\"abs\":\"-9,59\",\"pos\":\"+100\"},\"day_diff\":{\"neg\":\"10\",\"abs\":\"10\",\"pos\":\"20\"},\"week_diff\":{\"neg\":\"0\",\"abs\":\"0\",\"pos\":\"0\"},\"month_diff\":{\"neg\":\"-164,59\",\"abs\":\"-14,59\",\"pos\":\"+150\"},\"prev_month_diff\":{\"neg\":\"-10,8\",\"abs\":\"+68,1\",\"pos\":\"+78,9\"},\"year_diff\":{\"neg\":\"-175,39\",\"abs\":\"+53,51\",\"pos\":\"+228,9\"}},\"valueDisplay\":\"71,41 р\",\"type\":\"NUMERIC\",\"valueNoUnits\":\"71,41\",\"valueOriginal\":71.41,\"key\":\"balance\",\"name\":\"Баланс\"},"
						+ "{\"diffs\":{\"last_diff\":{\"neg\":\"10\",\"abs\":\"10\",\"pos\":\"20\"},\"last_diff_accumulated\":{\"neg\":\"-50\",\"abs\":\"-50\",\"pos\":\"+100\"},\"day_diff\":{\"neg\":\"10\",\"abs\":\"-10\",\"pos\":\"20\"},\"week_diff\":{\"neg\":\"0\",\"abs\":\"0\",\"pos\":\"0\"},\"month_diff\":{\"neg\":\"-50\",\"abs\":\"+50\",\"pos\":\"0\"},\"prev_month_diff\":{\"neg\":\"0\",\"abs\":\"-100\",\"pos\":\"0\"},\"year_diff\":{\"neg\":\"-50\",\"abs\":\"-50\",\"pos\":\"0\"}},\"valueDisplay\":\"50 р\",\"type\":\"NUMERIC\",\"valueNoUnits\":\"50\",\"valueOriginal\":50,\"key\":\"last_pay_sum\",\"name\":\"Последний платеж\"},"
						+ "{\"diffs\":{\"last_diff\":{\"neg\":\"0\",\"abs\":\"0\",\"pos\":\"0\"},\"last_diff_accumulated\":{\"neg\":\"-9,59\",\"abs\":\"-9,59\",\"pos\":\"+100\"},\"day_diff\":{\"neg\":\"10\",\"abs\":\"-5\",\"pos\":\"5\"},\"week_diff\":{\"neg\":\"0\",\"abs\":\"0\",\"pos\":\"0\"},\"month_diff\":{\"neg\":\"-164,59\",\"abs\":\"-14,59\",\"pos\":\"+150\"},\"prev_month_diff\":{\"neg\":\"-10,8\",\"abs\":\"+68,1\",\"pos\":\"+78,9\"},\"year_diff\":{\"neg\":\"-175,39\",\"abs\":\"+53,51\",\"pos\":\"+228,9\"}},\"valueDisplay\":\"71,41 р\",\"type\":\"NUMERIC\",\"valueNoUnits\":\"71,41\",\"valueOriginal\":71.41,\"key\":\"balance\",\"name\":\"Баланс\"},"
						+ "{\"valueDisplay\":\"Всё просто\",\"type\":\"TEXT\",\"valueNoUnits\":\"Всё просто\",\"valueOriginal\":\"Всё просто\",\"key\":\"__tariff\",\"name\":\"\"}],\"diff_names\":{\"last_diff\":\"За последний запрос\",\"last_diff_accumulated\":\"Последнее изменение\",\"day_diff\":\"За день\",\"week_diff\":\"За неделю\",\"month_diff\":\"За месяц\",\"prev_month_diff\":\"Пред.месяц\",\"year_diff\":\"За год\"}}";

		try {
			Account account = new Account( 1, "Namea", jSonString, All.Yes, 0, "" );
			synchronized( this ) { AccountList.put( account.ID, account ); }
		} catch ( JSONException e ) {
			DebugApp.ShowError( null, e );
		}

	}


	/**
	 * A null cursor returns with the list empty and LastUpdateSuccess false. A row whose JSON
	 * fails to parse, or raises NullPointerException, is reported and skipped while the other rows
	 * still load. last_checked goes through DateTime.UTCToLong before it is stored as the update
	 * time.
	 */
	void ReadAccountListReal( All all ) {
		synchronized( this ) {
			AccountList.clear();
		}
		LastUpdateSuccess = false;
		Uri uri = GetAccountsUri();
		Cursor cur = GetCursor( uri, null, null );
		if ( cur == null )
			return;
		LastUpdateSuccess = true;
		while ( cur.moveToNext() ) {
			long ID = cur.getLong(  cur.getColumnIndex( "_id" ) );
			String caption = cur.getString( cur.getColumnIndex( "account_name" ) );
			String jSon = cur.getString( cur.getColumnIndex( "last_counters" ) );
			long time = DateTime.UTCToLong( cur.getLong( cur.getColumnIndex( "last_checked" ) ) );
			String lastError = cur.getString( cur.getColumnIndex( "last_error" ) );
			try {
				synchronized( this ) {
					AbsBalanceList.BaseAccount account = new Account( ID, caption, jSon, all, time, lastError );
					AccountList.put( account.ID, account );
				}
			} catch ( JSONException e ) {
				DebugApp.ShowError( null, e );
			} catch ( NullPointerException e ) {
				DebugApp.ShowError( null, e );
			}

		}
		EventList.CloseCursor(cur);

	}

	@Override
	void ReadAccountList( All all, UpdateWidget isWidget ) {
		if ( !Prefs.TestContentProviderData() )
			ReadAccountListReal( all );
		else
			ReadTestAccountListAnyBalanceFromJSon();
	}

	@Override
	protected void OnChange( Uri uri ) {
		if ( ShowEventType() ) {
			UpdateAccountList( All.No );
			SetNeedsUpdate( true );
			Global.ScrollRemoteFactorySetNeedUpdate();
			Global.EventList().NotifyToDraw( Name + ".onChangeCO()", false );
		}
	}

	@Override
	Intent GetUpdateStartAccountServiceIntent( long accountID ) {
		return null;
	}
}
