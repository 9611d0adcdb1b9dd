/*
 * Reads accounts and their counters from an external balance content provider and turns them into
 * accounts and balances for the event list widget. The constructor and deserialization both
 * register for changes on the account URI, and a change calls OnChange, which re-reads the list
 * and requests a redraw. ReadAccountList either queries the provider or loads a built-in JSON
 * sample. Each row's counters JSON is parsed by Account into Balance objects, filtered by the
 * selection kept in AnyBalanceValueSelectPreference. AccountList is always cleared and filled
 * under the list's lock.
 */
package ru.priralor.android.handyclockwidget.free;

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
  
	public AnyBalanceList() {
		super ( KeyEnabled, Event.AnyBalanceEventSortOrder, "Any Balance", "anyBalanceTapAction" );
		Register( AnyBalance_ProviderMetaData.Account.CONTENT_URI );
	}
	
  /**
   * Deserialization skips the constructor, so its change registration is repeated here after the
   * fields are restored; without it a restored list would never get OnChange.
   */
  private void readObject(ObjectInputStream in)
  throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    Register( AnyBalance_ProviderMetaData.Account.CONTENT_URI );
  }	
	
  @Override
  public String GetActivityName() { return (GetPackageName() + ".AnyBalanceActivity"); }
  @Override
  public String GetPackageName() { return "com.dukei.android.apps.anybalance"; }

 
  @Override
  public void ReadAccountList( All aAll, UpdateWidget aUpdateWidget ) {
    // Prefs.TestContentProviderData switches to the fixed sample account instead of the provider
    // query; aUpdateWidget is unused on both paths.
    if ( ! Prefs.TestContentProviderData() )
      ReadAccountListReal(aAll);
    else   
      ReadTestAccountListAnyBalanceFromJSon();
  }

  /**
   * Accounts are read from the account content URI with the suffix -ex appended to its string
   * form.
   */
  static Uri GetAccountsUri() { return Uri.parse( AnyBalance_ProviderMetaData.Account.CONTENT_URI.toString() + "-ex" ); }
  
  private Cursor GetCursor( Uri uri, String aSelection, String aSortOrder ) {
    return EventList.GetCursor( uri, null, aSelection, null, aSortOrder, false );
  }
  
  /**
   * AccountList is cleared first, so a missing cursor leaves it empty; LastUpdateSuccess turns
   * true as soon as a cursor is returned, even one with no rows.
   */
  private void ReadAccountListReal( All aAll ) {
    synchronized(this) {
      AccountList.clear();
    }
    LastUpdateSuccess = false;
    Cursor c = GetCursor(GetAccountsUri(), null, null);
    if ( c != null ) {
      LastUpdateSuccess = true;
      while ( c.moveToNext() ) {
        long aID = c.getLong( c.getColumnIndex( "_id" ) );
        String Caption = c.getString( c.getColumnIndex( "account_name" ));
        String JSONAccounts = c.getString( c.getColumnIndex( "last_counters" ));
        long aDateTimeUTC =  c.getLong( c.getColumnIndex( "last_checked" )); 
        // last_error holds a JSON object whose message field becomes the account error; a null or
        // malformed value leaves the error empty, which GetStatus reports as OK.
        String errorMessage = "";
        try {
          String JSONError = c.getString( c.getColumnIndex( "last_error" ));
          JSONObject jo = new JSONObject(JSONError);
          errorMessage = jo.getString( "message");
        }
        catch ( JSONException | NullPointerException e ) { e.printStackTrace(); }
        // A row whose counters JSON cannot be parsed is reported and skipped, and the remaining
        // rows are still read.
        try {
          synchronized(this) {
            AccountList.put( aID, new Account(aID, Caption, JSONAccounts, aAll, DateTime.UTCToLong(aDateTimeUTC), errorMessage ));
          }
        } catch (JSONException | NullPointerException e) {
          DebugApp.ShowError( null, e );
        }
      } 
      EventList.CloseCursor( c );
    }
  }
  
  /**
   * Builds one account with ID 1 from a fixed counters sample, keeping every balance (All.Yes) and
   * an update time of 0.
   */
  private void ReadTestAccountListAnyBalanceFromJSon() {
    synchronized( this ) {
      AccountList.clear();
    }
    try {
      
      String JSON =
          "{\"counters\":[{\"diffs\":{\"last_diff\":{\"neg\":\"0\",\"abs\":\"0\",\"pos\":\"0\"},\"last_diff_accumulated\":{\"neg\":\"-9,59\",\"abs\":\"-9,59\",\"pos\":\"+100\"},\"day_diff\":{\"neg\":\"10\",\"abs\":\"10\",\"pos\":\"20\"},\"week_diff\":{\"neg\":\"0\",\"abs\":\"0\",\"pos\":\"0\"},\"month_diff\":{\"neg\":\"-164,59\",\"abs\":\"-14,59\",\"pos\":\"+150\"},\"prev_month_diff\":{\"neg\":\"-10,8\",\"abs\":\"+68,1\",\"pos\":\"+78,9\"},\"year_diff\":{\"neg\":\"-175,39\",\"abs\":\"+53,51\",\"pos\":\"+228,9\"}},\"valueDisplay\":\"71,41 \ufffd\",\"type\":\"NUMERIC\",\"valueNoUnits\":\"71,41\",\"valueOriginal\":71.41,\"key\":\"balance\",\"name\":\"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\"},{\"diffs\":{\"last_diff\":{\"neg\":\"10\",\"abs\":\"10\",\"pos\":\"20\"},\"last_diff_accumulated\":{\"neg\":\"-50\",\"abs\":\"-50\",\"pos\":\"+100\"},\"day_diff\":{\"neg\":\"10\",\"abs\":\"-10\",\"pos\":\"20\"},\"week_diff\":{\"neg\":\"0\",\"abs\":\"0\",\"pos\":\"0\"},\"month_diff\":{\"neg\":\"-50\",\"abs\":\"+50\",\"pos\":\"0\"},\"prev_month_diff\":{\"neg\":\"0\",\"abs\":\"-100\",\"pos\":\"0\"},\"year_diff\":{\"neg\":\"-50\",\"abs\":\"-50\",\"pos\":\"0\"}},\"valueDisplay\":\"50 \ufffd\",\"type\":\"NUMERIC\",\"valueNoUnits\":\"50\",\"valueOriginal\":50,\"key\":\"last_pay_sum\",\"name\":\"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\"},{\"diffs\":{\"last_diff\":{\"neg\":\"0\",\"abs\":\"0\",\"pos\":\"0\"},\"last_diff_accumulated\":{\"neg\":\"-9,59\",\"abs\":\"-9,59\",\"pos\":\"+100\"},\"day_diff\":{\"neg\":\"10\",\"abs\":\"-5\",\"pos\":\"5\"},\"week_diff\":{\"neg\":\"0\",\"abs\":\"0\",\"pos\":\"0\"},\"month_diff\":{\"neg\":\"-164,59\",\"abs\":\"-14,59\",\"pos\":\"+150\"},\"prev_month_diff\":{\"neg\":\"-10,8\",\"abs\":\"+68,1\",\"pos\":\"+78,9\"},\"year_diff\":{\"neg\":\"-175,39\",\"abs\":\"+53,51\",\"pos\":\"+228,9\"}},\"valueDisplay\":\"71,41 \ufffd\",\"type\":\"NUMERIC\",\"valueNoUnits\":\"71,41\",\"valueOriginal\":71.41,\"key\":\"balance\",\"name\":\"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\"},{\"valueDisplay\":\"\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\",\"type\":\"TEXT\",\"valueNoUnits\":\"\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\",\"valueOriginal\":\"\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\",\"key\":\"__tariff\",\"name\":\"\"}],\"diff_names\":{\"last_diff\":\"\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\",\"last_diff_accumulated\":\"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\",\"day_diff\":\"\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\",\"week_diff\":\"\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\",\"month_diff\":\"\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\",\"prev_month_diff\":\"\ufffd\ufffd\ufffd\ufffd.\ufffd\ufffd\ufffd\ufffd\ufffd\",\"year_diff\":\"\ufffd\ufffd \ufffd\ufffd\ufffd\"}}";
      
      final Account account = new Account(1l, "Namea", JSON, All.Yes, 0, "" );
      synchronized( this ) {
        AccountList.put( account.ID, account );
      }
    } catch ( JSONException e ) {
      DebugApp.ShowError( null, e);
    }
  }
  
  
  
  /**
   * One provider row: the icon URI is the provider's icon URI with the account ID appended, and
   * the counters become balances.
   */
  final class Account extends BaseAccount {
    String JSON = "";
    
    Account(long aID, String aCaption, String aJSONLastCounters, All aAll, long aDateTimeUTC, String errorMessage) throws JSONException {
      super( errorMessage );
      ID = aID;
      Caption = aCaption;
      IconUri = Uri.withAppendedPath( AnyBalance_ProviderMetaData.ICON_CONTENT_URI, String.valueOf(ID) ).toString() ;
      JSONObject jo = new JSONObject( aJSONLastCounters );
      JSONArray ja = jo.getJSONArray("counters");
      // A counter keyed __tariff sets Plan from its display text instead of becoming a balance.
      // Duplicates are dropped through contains, which relies on Balance.equals comparing IDs, and
      // a balance is kept when all are requested or it is selected in preferences.
      for ( int i = 0; i< ja.length(); i++ ) {
        if ( ja.getJSONObject( i ).getString("key").equals( "__tariff" ) )
          Plan = ja.getJSONObject( i ).getString("valueDisplay");
        else {
          AnyBalanceList.Balance b = new AnyBalanceList.Balance( ja.getJSONObject(i), this );
          if ( ! contains( b ) )
            if ( ( aAll == All.Yes ) || b.IsSelectedInPrefs( this ) ) {
              synchronized( this ) {
                Add( b );
              }
            }
          }
      }
      UpdateOKTime = aDateTimeUTC;
      // The parsed counters are kept as text indented by two spaces.
      JSON = jo.toString(2);
    }

    @Override
    public void ApplyIconToRemoteViews(RemoteViews remoteView) {
      if ( IconUri != null )
        remoteView.setImageViewUri(R.id.accountImage, Uri.parse( IconUri ) );
    }

    @Override
    void ApplyImageToView( ImageView aView ) {
      if ( IconUri != null )
        aView.setImageURI( Uri.parse( IconUri ) );
    }

    /**
     * An error message that is null, blank or the literal {} counts as no error.
     */
    @Override
    public Status GetStatus() {
      if ( (mErrorMessage == null) || 
          mErrorMessage.trim().length() == 0 ||
          mErrorMessage.equals( "{}" ) )
        return AbsBalanceList.Status.OK;
      else
        return AbsBalanceList.Status.Error;
    }
  }
  
  /**
   * One counter of an account; its ID joins the account ID and counter key, e.g. account 7 with
   * key balance gives 7balance, which equals compares.
   */
  public final class Balance extends BaseBalance {
    /**
     * transient, so this object is not carried through serialization.
     */
    transient JSONObject JSON; 
    
    @Override
    public String toString() {
      String s =  super.toString();
      try {
        s += "\n JSON = " + JSON.toString(2) ;
      } catch (JSONException e) {
        s += "\n " + e.getLocalizedMessage();
      }
      return s;
    }
    
    Balance( JSONObject aJSONCounter, Account aAccount ) throws JSONException, NumberFormatException {
      JSON = aJSONCounter;
      ID = String.valueOf(aAccount.ID) + aJSONCounter.getString("key");
      Caption = aJSONCounter.getString("name");
      String valueDisplay = aJSONCounter.getString("valueDisplay");
      // Only NUMERIC and TIME_INTERVAL counters get a numeric Value; other types, or a value that
      // fails to parse, keep the display text in TextValue.
      if ( aJSONCounter.getString("type").equals("NUMERIC") || 
           aJSONCounter.getString("type").equals("TIME_INTERVAL") ) {
        Value = JSonToDouble (aJSONCounter, "valueNoUnits" );
        if ( !Double.isNaN( Value ) ) {
          Units = "";
          // Units are the display text minus the bare value, e.g. valueDisplay "12,5 kg" with
          // valueNoUnits "12,5" gives "kg"; with no space in the display text, units stay empty.
          if ( valueDisplay.contains(" ") )
            Units = valueDisplay.replace( aJSONCounter.getString("valueNoUnits"), "" ).trim();
          if ( ! aJSONCounter.isNull("diffs") ) {
            JSONObject jsonDiffs = aJSONCounter.getJSONObject("diffs");
            // Daily falls and rises are stored as magnitudes, e.g. neg "-9,59" gives 9.59.
            PerDayMinus = Math.abs( JSonToDouble(jsonDiffs.getJSONObject("day_diff"), "neg" ) );
            PerDayPlus = Math.abs( JSonToDouble(jsonDiffs.getJSONObject("day_diff"), "pos" ) );
            LastChange = JSonToDouble(jsonDiffs.getJSONObject("last_diff"), "abs" );
            // When last_diff.abs is exactly zero the change comes from neg with its sign flipped,
            // e.g. abs "0" and neg "10" give -10; a NaN abs is not zero and is kept.
            if ( LastChange == 0 )
              LastChange = -JSonToDouble(jsonDiffs.getJSONObject("last_diff"), "neg" );
          }
        }
        else
          TextValue = valueDisplay;
      }
      else 
        TextValue = valueDisplay;
      // The value counts as fractional when its unit-free text has a dot or comma, whatever its
      // type.
      Fractional = aJSONCounter.getString("valueNoUnits").contains(".") || 
          aJSONCounter.getString("valueNoUnits").contains(",");
    }
    
    /**
     * A missing or unparsable key returns NaN and records the object in ErrorText; an empty string
     * returns NaN without it. Commas become dots and no-break spaces are removed, so "1 234,5"
     * with a no-break space parses as 1234.5.
     */
    private double JSonToDouble(JSONObject aJSONData, String aKey ) throws JSONException, NumberFormatException {
      String d;
      try {
        d = aJSONData.getString( aKey);
      }
      catch( JSONException aE ) {
        ErrorText = aJSONData.toString();
        return Double.NaN;
      }
      if ( d.equals("") )
        return Double.NaN;
      try {
        return Double.parseDouble( d.replace(",", ".").replace("\u00A0", "") );
      }
      catch( NumberFormatException aE) {
        ErrorText = aKey + ": '" + d + "'\n" + aJSONData.toString();
        return Double.NaN;
      }
    }

    /**
     * With the all-values option set every balance counts as selected; otherwise its preference ID
     * must be in the saved selection.
     */
    @Override
    public boolean IsSelectedInPrefs( BaseAccount aAccount ) {
      boolean isAll = AnyBalanceValueSelectPreference.GetIsAll();
      if ( ! isAll )
        return ( AnyBalanceValueSelectPreference.IsIDInList( GetIDForPref( aAccount ) ) ); 
      return isAll;       
    }

    @Override
    public boolean equals(Object o) {
      if ( o instanceof Balance )
        return ((Balance)o).ID.equals( ID ); 
      else
        return false;
    }
    
    
  }


  /**
   * Acts only while this event type is shown: re-reads keeping only selected balances, marks the
   * list and scrolling factory stale, then requests a redraw.
   */
  @Override
  protected void OnChange( Uri aUri ) {
    if ( ShowEventType() ) {
      UpdateAccountList( All.No );
      SetNeedsUpdate();
      Global.ScrollRemoteFactorySetNeedUpdate();
      Global.EventList().NotifyToDraw( Name + ".onChangeCO()", false, false );
    }
  }

  /**
   * No service intent is offered to start an update for these accounts, so callers get null.
   */
  @Override
  public Intent GetUpdateStartAccountServiceIntent(long accountID ) {
    return null;
  }

  
}
