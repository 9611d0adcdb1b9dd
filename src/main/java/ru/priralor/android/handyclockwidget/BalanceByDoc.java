/*
 * Turns medical-appointment accounts from the balance content provider into events for the app's
 * event list, and books or cancels visits over HTTP. Update clears the account map and then calls
 * either UpdateReal, which reads accounts and their balance rows from the provider, or UpdateTest,
 * which builds sample rows; both feed ProcessBalance. ProcessBalance routes each row by its id
 * prefix: some rows create slot or booked-visit events, others fill fields of the owning Doc.
 * QuickUpdate runs Update on a background task, and clearing or adding to the account map and the
 * per-account event lists happens inside synchronized(this). The context-menu buttons start
 * RequestTask, which logs out, logs in with policy number and birthday, and then calls the
 * operation while one cookie manager keeps the session.
 */
package ru.priralor.android.handyclockwidget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class BalanceByDoc implements Serializable
{

    /**
     * RequestTask appends "logout", "submit" or the operation path to this base.
     */
    protected final String SITE_URL = "https://uslugi.mosreg.ru/zdrav/doctor_appointment/" ;

	/**
	 * Keyed by account _ID. ProcessBalance and the DocEvent constructor look accounts up here, so
	 * an account must be stored before any of its balance rows are processed.
	 */
	protected HashMap<Long, Doc> List = new HashMap<Long, Doc>();
    /**
     * UpdateReal sets this to false first and back to true only when the accounts cursor is
     * obtained. UpdateTest always sets it to true.
     */
    boolean LastUpdateSuccess = true;
	
	/**
	 * Each provider family is recognised by its named type or by its numeric test type.
	 */
	private static final String PROVIDERTYPE_EMIAS = "other_ru_emias";
    private static final String PROVIDERTYPE_ZDRAVMOSREG = "other_ru_zdravmosreg";
    private static final String PROVIDERTYPE_ZDRAVMOSREG_TEST = "100013";
	private static final String PROVIDERTYPE_EMIAS_TEST = "100019";

    /**
     * Reads the "showBalanceBYDoc" preference, which is off by default.
     */
    static boolean ShowEventType()
    {
        return Global.GetPref("showBalanceBYDoc", false);
    }

	
	/**
	 * Takes the provider type from the cursor's current row and looks up the column index on every
	 * call.
	 */
	boolean IsProviderType( Cursor cur )
	{
		return IsProviderType(cur.getString( cur.getColumnIndex( "account_provider_type" )));
	}
	
	boolean IsProviderType( String providerType )
	{
		return IsProviderTypeEMIAS( providerType ) || IsProviderTypeZDRAVMOSREG( providerType );
	}

    /**
     * A null type never matches, and the same holds for the EMIAS check below.
     */
    boolean IsProviderTypeZDRAVMOSREG( String providerType )
    {
        return providerType != null && ( providerType.equals(PROVIDERTYPE_ZDRAVMOSREG_TEST) || providerType.equals(PROVIDERTYPE_ZDRAVMOSREG) );
    }

    boolean IsProviderTypeEMIAS( String providerType )
    {
        return providerType != null && ( providerType.equals(PROVIDERTYPE_EMIAS_TEST) || providerType.equals(PROVIDERTYPE_EMIAS) );
    }


    /**
     * Splits on "T", then splits the date on "-" and the time on ":", and always uses 0 seconds.
     * For example, "Y-M-DT14:30" gives hour 14 and minute 30. Input without a "T" or ":" throws an
     * index exception, which the callers catch into ErrorText.
     */
    static long DateFromStr(String dateStr )
    {

        String[] dateTimeList = TextUtils.split( dateStr, "T");
        String[] dateList = TextUtils.split( dateTimeList[0], "-");
        String[] timeList = TextUtils.split( dateTimeList[1], ":");
        return DateTime.CalendarToLong(DateTime.GetCalendar(dateList[0], dateList[1], dateList[2], timeList[0], timeList[1], "0"));

    }

    /**
     * Uses the "docEventDefaultColor" preference, with the text and background defaults taken from
     * string resources.
     */
    private static ColorTB GetDefaultColor() {
        return new ColorTB("docEventDefaultColor", R.string.constDefaultDocColor, R.string.constDefaultDocColorBackground);
    }

    /**
     * An update is needed if any changed account is already tracked or has a matching provider
     * type. Every element is cast to BalanceByList.Account, so the list must hold only that type.
     * Nothing starts while the global event list is updating, and each call starts at most one
     * task.
     */
    void QuickUpdate( ArrayList<AbsBalanceList.BaseAccount> updatedAccountIDList )
    {
        boolean needUpdate = false;
        for(AbsBalanceList.BaseAccount account: updatedAccountIDList)
            if ( List.containsKey(account.ID) || IsProviderType(((BalanceByList.Account)account).ProviderType) )
            {
                needUpdate = true;
                break;
            }
        if ( needUpdate && !Global.EventList().IsUpdating )
        {
            // onPreExecute and onPostExecute run on the UI thread, and only doInBackground
            // rebuilds the data.
            class UpdateInnerTask extends AsyncTask<Boolean, Void, Boolean >
            {
                

                @Override
                protected void onPreExecute() {
                    Global.WSStatusMessage.Set( "Врачи. Обновление...");
                    Global.EventList().NotifyToDraw("Doc.QuickUpdate.onPreExecute", Widget.When.EvenIfScreenOff, false );
                }

                @Override
                protected  Boolean doInBackground( Boolean... params )
                {
		    		long timerStart = DateTime.NowLong();
                    DateTime.SaveNow();
		    		// The doc events are removed before Update, because Update adds an event again
		    		// for every qualifying balance row.
		    		Global.EventList().RemoveAllEventWithClass(DocEvent.class);
		    		Global.EventList().RemoveAllEventWithClass(DocOrderEvent.class);
		    		BalanceByDoc.this.Update();
		    		long timerElapsed = DateTime.NowLong() - timerStart;

                            EventLog.Write("Doc.QuickUpdate" + String.format(", elapsed %d ms, ", timerElapsed) + Global.EventList().GetInfo());
                    // The result is not used; onPostExecute ignores its parameter.
                    return null;
                }

                @Override
                protected void onPostExecute( Boolean isNotify )
                {
                    {
                        // The filter is rebuilt after Update because each new Doc creates its own
                        // BalanceByDocFilter.
                        Global.EventListFilter().Create();
                        Global.WSStatusMessage.Set( "");
                        Global.EventList().AllEventListAdapterObj.Update();
                        Global.EventListView.SetNeedsUpdate(true);
                        Global.ScrollRemoteFactorySetNeedUpdate();

                        Global.EventList().NotifyToDraw("Doc.QuickUpdate.onPostExecute", false);
                    }
                }
            };
            new UpdateInnerTask().execute(false);
        }
    }

	/**
	 * A row counts only when its account is tracked, its status is not 2, its value string is
	 * neither null nor a single space, and its id starts with "h__". InitColumnIndex must have run
	 * on this cursor first.
	 */
	private boolean IsDocBalance( Cursor cur )
	{
		return List.containsKey(cur.getLong( BalanceByList.mfiBalanceAccountID ))
				&& cur.getInt( BalanceByList.mfiBalanceStatus ) != 2 
				&& !cur.isNull( BalanceByList.mfiBalanceValueString )	
				&& cur.getString( BalanceByList.mfiBalanceValueString ) != null
				&& !cur.getString( BalanceByList.mfiBalanceValueString ).equals(" ")
				&& cur.getString( BalanceByList.mfiBalanceID ).startsWith("h__")
				;			
	}
			
	/**
	 * The map is cleared first so that accounts which no longer exist do not survive a refresh.
	 */
	void Update()
	{
		synchronized( this )
		{
			List.clear();
		}
        if ( !Prefs.TestContentProviderData() )
		    UpdateReal();
        else
			UpdateTest();
	}
	
	/**
	 * Runs two passes. The first stores a Doc for each matching account and builds a
	 * comma-separated id list such as "3, 7". The second queries only the balances of those
	 * accounts, ordered by _ID. If the accounts cursor is null, the second query still runs with
	 * an empty list.
	 */
	void UpdateReal()
	{
        LastUpdateSuccess = false;
		String accountIDList = "";
		Cursor cur = Global.Store.WSBalanceByList.GetCursor( BalanceByList.GetAccountsUri(), null, null );
		if ( cur != null )
		{
            LastUpdateSuccess = true;
            while ( cur.moveToNext() )
                if ( IsProviderType( cur ) )
                {
                    long id = cur.getLong( cur.getColumnIndex( BaseColumns._ID ) );
                    synchronized (this)
                    {
                        // The Doc is bound to the global BalanceByDoc instance, not necessarily to
                        // this one.
                        List.put( id, Global.BalanceByDoc().new Doc( cur ) );
                    }
					if ( accountIDList.length() > 0 )
						accountIDList += ", ";
					accountIDList += id;
                }
			EventList.CloseCursor(cur);
		}
		
		cur = Global.Store.WSBalanceByList.GetCursor( BalanceByList.GetBalancesUri(), BalanceByList.GetBalanceUriWhere(accountIDList), BaseColumns._ID );
		if ( cur != null )
		{
            while ( cur.moveToNext() )
            {
		    	// Column indexes are reinitialised for each row before IsDocBalance reads them.
		    	BalanceByList.InitColumnIndex( cur );
		        if ( IsDocBalance(cur) )
		        {
		    		long accountID = cur.getLong( BalanceByList.mfiBalanceAccountID );
		        	long _id = cur.getLong( BalanceByList.mfiBalance_ID );
					// Removes the prefix, so "h__Pos…" becomes "Pos…"; ProcessBalance then strips
					// "Pos" itself.
					String id = cur.getString( BalanceByList.mfiBalanceID ).replace("h__", "");
					String key = cur.getString( BalanceByList.mfiBalanceName );
					String value = cur.getString( BalanceByList.mfiBalanceValueString );
		            ProcessBalance(Global.BalanceByDoc(), accountID, _id, id, key, value);
		        }
            }
			EventList.CloseCursor(cur);
		}
	}
	
	/**
	 * The accountID must already be in List, because every branch uses the Doc it returns. Ids
	 * that match no branch are ignored.
	 */
	void ProcessBalance( BalanceByDoc balanceByDoc, long accountID, long _id, String id, String key, String value )
	{
		Doc account = List.get( accountID );
		
		// A "Pos" id becomes a slot event. It joins the account's DocEventList only if the global
		// list accepts it.
		if ( id.startsWith( "Pos" ))
		{
			id = id.replace("Pos", "");
			Event event = balanceByDoc.new DocEvent(null, accountID, _id, id, key, value);
            if ( Global.EventList().AddEvent(event) )
				synchronized( this )
				{
	                account.DocEventList.add( (DocEvent)event );
				}
		}
		else if ( id.startsWith( "Order" ) )
		{
			id = id.replace("Order", "");
            Event event;
            // ZDRAVMOSREG accounts get DocOrderEvent, which reads dates as dd.MM.yyyy. Every other
            // provider gets the EMIAS variant, which reads Y-M-D dates.
            if ( IsProviderTypeZDRAVMOSREG( account.ProviderType) )
                event = balanceByDoc.new DocOrderEvent(null, accountID, _id, id, key, value );
            else
                event = balanceByDoc.new DocOrderEventEMIAS(null, accountID, _id, id, key, value );
            // Rejects a second order whose mPosID, the second " - " field of the value, matches
            // one the account already holds. For example, "Order1 - 1112 - …" is keyed by "1112".
            boolean ok = true;
            synchronized( this )
            {
                for(DocOrderEvent item: account.OrderEventList)
                    if ( item.mPosID.equals( ((DocOrderEvent)event).mPosID ) )
                        ok = false;
            }
            if ( ok && Global.EventList().AddEvent(event) )
				synchronized( this )
				{
                    account.OrderEventList.add((DocOrderEvent) event);
				}
		}
		else if ( id.equals("lpuCode") )
			account.mLPUCode = value;
		else if ( id.equals("nPol") )
			account.mNPol = value;
		else if ( id.equals("Birthday") )
			account.mBirthday = value;
		else if ( id.equals("specID") )
			account.mSpecID = value;
		else if ( id.equals("specName") )
			account.mSpecName = value;
		else if ( id.equals("doctorID") )
			account.mDocID = value;
		else if ( id.equals("mail") )
			account.mMail = value;
		else if ( id.equals("lpuCaption") )
			account.mLPUCaption = value;
	}
	
	/**
	 * Repeats the same text on both sides of "=", so splitting the sample line on "=" yields the
	 * id part, a key with the same date, and the value.
	 */
	String DateTimeToString2( Calendar date, String time )
	{
		return DateTimeToString(date, time) + "=" + DateTimeToString(date, time);
	}

    /**
     * Fields are unpadded, for example month index 0 gives "1", which matches what DateFromStr
     * expects.
     */
    String DateTimeToString( Calendar date, String time )
    {
        return String.format("%d-%d-%dT%s", date.get( Calendar.YEAR ), date.get( Calendar.MONTH ) + 1, date.get( Calendar.DAY_OF_MONTH ), time );
    }

	String DateTimeToStringOrder2( Calendar date, String time )
	{
		return DateTimeToStringOrder(date, time) + "=" + DateTimeToStringOrder(date, time);
	}

	/**
	 * Zero-padded day.month.year, the format that DocOrderEvent.SetEventDate parses.
	 */
	String DateTimeToStringOrder( Calendar date, String time )
	{
		return String.format("%02d.%02d.%dT%s", date.get( Calendar.DAY_OF_MONTH ), date.get( Calendar.MONTH ) + 1, date.get( Calendar.YEAR ), time );
	}

	
	/**
	 * Builds four slots five days ahead and two orders for today on one account with id 1. The
	 * account is an EMIAS type, so the orders become DocOrderEventEMIAS and their Y-M-D dates
	 * parse through DateFromStr. Each line splits on "=" into id, key and value, and its index in
	 * the list serves as _id.
	 */
	void UpdateTest()
	{
		LastUpdateSuccess = true;
		BalanceByDoc balanceByDoc = Global.BalanceByDoc();
		ArrayList<String> data = new ArrayList<String>();

        Calendar date = DateTime.Today();
        date.add( Calendar.DAY_OF_MONTH, 5 );
        data.add( "Pos" + DateTimeToString2( date, "14:30" ) + "=Doc1 - 1111 - 0 - {}" );
		data.add( "Pos" + DateTimeToString2( date, "14:40" ) + "=Doc1 - 1111 - 1 - {}" );
		data.add( "Pos" + DateTimeToString2( date, "14:50" ) + "=Doc1 - 1111 - 0 - {}" );
		// This line differs from the previous 14:50 line only in the busy flag, so indexOf still
		// gives each its own index.
		data.add( "Pos" + DateTimeToString2( date, "14:50" ) + "=Doc1 - 1111 - 1 - {}" );
			
		data.add( "Order" + DateTimeToString2( DateTime.Today(), "15:50" ) + "=Order1 - 1112 - 1 - 1 - 1 - 1 - 1" );
		data.add( "Order" + DateTimeToString2( DateTime.Today(), "16:30" ) + "=Order1 - 1114 - 1 - 1 - 1 - 1 - 1" );
		synchronized( this ) 
		{
			List.put( 1L, balanceByDoc.new Doc( "TestDoc", 1,  PROVIDERTYPE_EMIAS, DateTime.NowLong(),
                    1, "" ) );
		}
		// The filter is created after the test Doc is stored and before its events are added.
		Global.EventListFilter().Create();

        for ( String item: data )
		{
			String[] list = TextUtils.split( item, "=");
			ProcessBalance( balanceByDoc, 1L,  data.indexOf(item), list[0], list[1], list[2]  );				
		}
	}
	
/**
 * Per-account state. The constructors fill it from the account row, and ProcessBalance later adds
 * policy, birthday, specialty, clinic and mail from balance rows.
 */
public class Doc implements Serializable 
{
	String mCaption = "";
	String mFIO;
	String mLPUCode;
	String mNPol;
	String mBirthday;
	String mSpecID;
	String mSpecName;
	String mLPUCaption;
	String mDocID;
	String mMail;
	long AccountID = 0;
	public String ProviderType;
    long UpdateTime = 0;
    private int UpdateStatus;
    private String ErrorMessage;
    /**
     * Filled by ProcessBalance with the slot events that the global list accepted. IsStatusOK
     * depends on it being non-empty.
     */
    protected ArrayList<DocEvent> DocEventList = new ArrayList<DocEvent>();
	EventListFilter.BalanceByDocFilter Filter = null;
	/**
	 * Booked visits of this account. ProcessBalance checks it for duplicate position ids before
	 * adding.
	 */
	private ArrayList<DocOrderEvent> OrderEventList = new ArrayList<DocOrderEvent>();
	
	/**
	 * Reads the named account columns. The update time is converted from UTC, and a filter bound
	 * to this Doc is created in the current global filter.
	 */
	public Doc( Cursor cursor ) 
    {
    	mCaption = cursor.getString( cursor.getColumnIndex( "account_name" ) );
    	mFIO = cursor.getString( cursor.getColumnIndex( "account_tarif_plan" ) ) ;
		AccountID = cursor.getLong( cursor.getColumnIndex( BaseColumns._ID ) );
    	ProviderType = cursor.getString( cursor.getColumnIndex( "account_provider_type" ) );
        UpdateTime = DateTime.UTCToLong( cursor.getLong( cursor.getColumnIndex( "account_update_time" ) ) );
		UpdateStatus = cursor.getInt( cursor.getColumnIndex( "account_status" ));
        ErrorMessage = cursor.getString( cursor.getColumnIndex( "account_error_message" ));
        Filter = Global.EventListFilter().new BalanceByDocFilter( null, this );
    }

	
	/**
	 * Used by UpdateTest to build an account without a cursor.
	 */
	public Doc( String caption, long accountID, String providerType, long updateTime, int updateStatus, String errorMessage )  
    {
		mCaption = caption;
        AccountID = accountID;
		UpdateTime = updateTime;
		UpdateStatus = updateStatus;
        ErrorMessage = errorMessage;
    	ProviderType = providerType;
    	Filter = Global.EventListFilter().new BalanceByDocFilter( null, this );
    }

	/**
	 * Needs at least one slot event and a status of 1, 2 or 3, or a status of 100 whose error
	 * message contains "CursorWindow". && binds tighter than ||, so the message test applies only
	 * to status 100.
	 */
	boolean IsStatusOK()
	{
		return !DocEventList.isEmpty() && (
				UpdateStatus == 1 ||
                ErrorMessage != null && ErrorMessage.contains("CursorWindow") && UpdateStatus == 100 ||
				UpdateStatus == 2 ||
				UpdateStatus == 3
				);
	}

	boolean IsStatusUpdating()
	{
		return BalanceByList.IsAccountStatusUpdating( UpdateStatus );
	}

}

	/**
	 * One appointment slot. The value has the form "FIO - PosID - busy - data", and the outer
	 * instance's List supplies the owning account.
	 */
	public class DocEvent extends Event 
	{
    	String mFIO = "";
		String mPosID = "";
		String mData = "";
		Doc mAccount = null;
		protected String ErrorText = "";
		protected boolean mBusy = false;
        protected String SiteUrl = "";
        public static final String ClassName = "DocEvent";
        private  String mDebugValue = "";


	public DocEvent( Cursor cur, long accountID, long _id, String id, String key, String value )
	{
		super( cur, "DocEvent", _id, true, key, GetDefaultColor(), true, 99, 11);
		SetData( value );
		// Looks up the account in the outer instance's List, so the account must be stored before
		// its events are created.
		mAccount = List.get( accountID );
		SmallImageID = R.drawable.pref_help_white;
        SiteUrl = "https://uslugi.mosreg.ru/zdrav/";
	}

        @Override
        public String GetDebug()
        {
            return super.GetDebug() + mDebugValue + "\n" + FullDBData;
        }

        /**
         * For "Doc1 - 1111 - 1 - {}", mFIO is "Doc1", mPosID is "1111", mBusy is true and mData is
         * "{}". With three parts or fewer, busy stays false. Too few parts throw, and the
         * exception is kept in ErrorText so the caption reads "Error". SetEventDate is virtual, so
         * a subclass override runs here during construction.
         */
        private void SetData( String value )
		{
			try
			{
                mDebugValue = value;
				String[] list = TextUtils.split( value, " - ");
				mFIO = list[0];
				mPosID = list[1];
				if ( list.length > 3 )
				{
					mBusy = list[2].equals( "1" );
					mData = list[3];
                }
                SetEventDate();

			}
			catch ( Exception e ) {
				ErrorText = e.getMessage() + "\n" + DebugApp.GetStackTrace(e);
			}			
		}

    @Override
    String GetIDForVisibility()
    {
        // Combines the position id with the event time in milliseconds, so the same slot at
        // another time is hidden separately.
        return mPosID + EventDate;
    }

    @Override
    int GetDaysBefore() {
            return 14;
        }

        @Override
        void SetEventDate()
        {
            try
            {
                // On a parse failure EventDate keeps its earlier value and only the error message
                // is recorded.
                EventDate = DateFromStr( EventDateString );
            }
            catch ( Exception e )
            {
                ErrorText = e.getMessage();
            }
        }

        @Override
        void SetVisibleEndDate()
        {
            // Stays visible until one MillsInDay after DateTime.GetDate of the event time.
            VisibleEndDate = DateTime.GetDate( EventDate ) + DateTime.MillsInDay * 1;
        }

        @Override
        protected String GetEventCaptionVirtual(boolean inWidget, boolean contextMenu, boolean showTimeLeft)
        {
            return (ErrorText != null && ErrorText.length() > 0) ? "Error" : DateTime.TimeToStringMin(EventDate) + " " + mAccount.mCaption + " " + mFIO;
        }

    @Override
    public String GetCaptionForID() {
        return String.format("%d.%s", EventDate, mFIO).trim();
    }

    @Override
    public boolean IsVisibleInWidget() {
        // Hidden when the user hid it, or when it is a plain slot that is busy. Order events never
        // hide for being busy, because their own SetData clears mBusy.
        return !EventVisibility.IsHidden( this ) && !( !(this instanceof DocOrderEvent) && mBusy ) && super.IsVisibleInWidget();
    }

    @Override
	    public void SetupTextView( TextView textView )
	    {
	    	super.SetupTextView(textView);
	        if ( mBusy ) {
                int color = Color.GRAY;

                textView.setTextColor(color);
            }
	    }

        String GetDate() {
            Calendar cal = DateTime.LongToCalendar( EventDate  );
            return String.format( "%d-%d-%d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH) );
        }

    @Override
        void AddViewToContextMenu( LinearLayout vLayout, ContextMenu contextMenuActivity)
        {
            if ( ErrorText.length() == 0 ) {
                AddSmallText(vLayout, null, Gravity.CENTER, new ColorTB(), (mBusy ? "Занято" : "Свободно") + "\n" + mFIO + "\n" + mAccount.mSpecName + "\n" + mAccount.mLPUCaption + "\n" + mAccount.mCaption + "\n Полис: " + mAccount.mNPol + ", ДР: " + mAccount.mBirthday);
            }
            else
                AddSmallText( vLayout, null, Gravity.CENTER, new ColorTB(), ErrorText );
            AddCreateOrderButton( vLayout );
            AddCommonButtons( vLayout, contextMenuActivity );
        }

    /**
     * Adds buttons for the policy, the mail address, the site and the account update, in that
     * order. FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from Global.Context
     * rather than from an Activity.
     */
    protected void AddCommonButtons( LinearLayout vLayout, ContextMenu contextMenuActivity )
        {
            Button btn = MainActivity.CreateButton();
            btn.setText( "Копировать полис" ) ;
            btn.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    ClipboardManager clipboard = (ClipboardManager) Global.Context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(mAccount.mNPol);
                    Toast t = Toast.makeText( Global.Context, "Полис скопирован в буфер обмена", Toast.LENGTH_LONG);
                    t.show();
                }
            } );
            vLayout.addView( btn );

            btn = MainActivity.CreateButton();
            btn.setText( "Копировать адрес почты" ) ;
            btn.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    ClipboardManager clipboard = (ClipboardManager) Global.Context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(mAccount.mMail);
                    Toast t = Toast.makeText( Global.Context,"Полис скопирован в буфер обмена", Toast.LENGTH_LONG);
                    t.show();
                }
            } );
            vLayout.addView( btn );

            btn = MainActivity.CreateButton();
            btn.setText( "Открыть сайт" ) ;
            btn.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SiteUrl) );
                    intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                    Global.Context.startActivity(intent);
                }
            } );
            vLayout.addView( btn );

            Global.Store.WSBalanceByList.AddUpdateAccountButton( contextMenuActivity, mAccount.AccountID, vLayout );

        }

        /**
         * Books this slot through "create_visit" with the account's lpuCode and DTTID set to
         * mPosID. The result XML is read from JSON group "items", key "CreateVisitResult".
         */
        protected void AddCreateOrderButton(final LinearLayout vLayout) {
            Button btn = MainActivity.CreateButton();
            btn.setText( "Записаться на прием" ) ;
            btn.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    RequestTask task = new RequestTask("Запись на прием сделана!",
                            "Записаться на прием не удалось: ",
                            "items", "CreateVisitResult",  "create_visit",
                            String.format("lpuCode=%s&DTTID=%s", mAccount.mLPUCode, mPosID),
                            vLayout.getContext() );
                    task.execute();
                }
            } );
            vLayout.addView( btn );
		}
	
        /**
         * Shows a progress dialog, runs logout, submit and the operation in sequence in the
         * background, parses the last response, then reports the outcome and starts an account
         * refresh on success.
         */
        class RequestTask extends AsyncTask<Void, Void, Boolean>
        {
            String mMessageOperSuccess, mMessageOperFailed, mOperResultTag, mOperResultGroupTag, mOperUrl, mOperUrlParams;
            private String mResponseText = "";
            private int mResponseCode;
            private ProgressDialog mDialog;
            private String mErrorText;

            public RequestTask( String messageOperSuccess, String messageOperFailed, String operResultGroupTag, String operResultTag, String operUrl, String operUrlParams, Context context ) {
                mDialog = new ProgressDialog( context );
                mMessageOperSuccess = messageOperSuccess;
                mMessageOperFailed = messageOperFailed;
                mOperResultGroupTag = operResultGroupTag;
                mOperResultTag = operResultTag;
                mOperUrl = operUrl;
                mOperUrlParams = operUrlParams;
            }

            @Override
            protected void onPreExecute()
            {
                this.mDialog.setMessage("Отправка запроса" );
                this.mDialog.show();
            }

            @Override
            protected Boolean doInBackground( Void... params )
            {
                // Installs a fresh process-wide cookie manager, which HttpURLConnection uses, so
                // the session cookie from submit reaches the operation request.
                CookieManager cookieManager = new CookieManager();
                CookieHandler.setDefault(cookieManager);

                mErrorText = "";
                Request( SITE_URL + "logout",  null );
                // Each step runs only if no earlier step recorded an error in mErrorText.
                if ( mErrorText.length() == 0 )
                    Request(SITE_URL + "submit", String.format("nPol=%s&birthday=%s", mAccount.mNPol, mAccount.mBirthday ));
                if ( mErrorText.length() == 0 )
                    Request(SITE_URL + mOperUrl, mOperUrlParams );
                if ( mErrorText.length() > 0 )
                    return false;

                // Only the response of the last request is parsed.
                boolean resultOK = false;
                mErrorText = "";
                try {
                    // Expects JSON whose "success" value reads "true" and whose group object holds
                    // an XML string under the result key. Success means the XML root has the
                    // attribute Result="true".
                    JSONObject json = new JSONObject(mResponseText);
                    if ( json.getString("success").equals("true") ) {
                        String xml = json.getJSONObject(mOperResultGroupTag).getString(mOperResultTag);

                        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                        // the XML comes from the server, so entities and doctypes are not processed
                        dbFactory.setExpandEntityReferences(false);
                        try {
                            // The parser may reject this feature. The exception is only printed,
                            // and parsing continues.
                            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                        }

                        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                        Document doc = dBuilder.parse(new InputSource(new StringReader(xml)));

                        // The text of the first ErrorDescription element becomes the detail
                        // appended to the failure message.
                        if (doc.getElementsByTagName("ErrorDescription").getLength() > 0)
                            mErrorText = doc.getElementsByTagName("ErrorDescription").item(0).getTextContent();

                        resultOK = doc.getDocumentElement().getAttribute("Result").equals("true");
                    }
                    else
                        mErrorText = "Ошибка: " + mResponseText;
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return resultOK;
            }

            @Override
            protected void onPostExecute( Boolean resultOK )
            {
                if ( mDialog.isShowing() )
                    mDialog.dismiss();
                if ( resultOK )
                {
                    // A change made on the site shows up only after this account update reloads
                    // the balances.
                    Global.Store.WSBalanceByList.StartUpdateAccountService( mAccount.AccountID );
                    MessageBox.Show(mMessageOperSuccess + ". Запущено обновление аккаунта. Изменения отобразятся после обновления");
                }
                else
                    MessageBox.Show( mMessageOperFailed + mErrorText );
            }


            /**
             * Sends POST when params are given and GET otherwise, and reads the body only for
             * POST, so after a GET mResponseText is "". Any exception, including HTTP 400 or
             * higher, is stored in mErrorText.
             */
            private void Request(String urlAddress, String params) {
                mResponseText = "";
                byte[] data = null;
                InputStream is = null;
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(urlAddress);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setDoOutput(true);

                    if (params == null)
                        conn.setRequestMethod("GET");
                    else {
                        conn.setRequestMethod("POST");
                        conn.setDoInput(true);
                        conn.setRequestProperty("Content-Length", "" + Integer.toString(params.getBytes().length));
                        OutputStream os = conn.getOutputStream();
                        data = params.getBytes("UTF-8");
                        os.write(data);
                        os.close();
                    }

                    conn.connect();
                    mResponseCode = conn.getResponseCode();
                    if (mResponseCode >= HttpURLConnection.HTTP_BAD_REQUEST)
                        throw new IOException("HTTP " + mResponseCode);

                    data = null;
                    if (params != null) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        is = conn.getInputStream();
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        while ((bytesRead = is.read(buffer)) != -1) {
                            baos.write(buffer, 0, bytesRead);
                        }
                        data = baos.toByteArray();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    mErrorText = e.toString();
                }
                finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception e) {
                        }
                    }
                    if (conn != null)
                        conn.disconnect();
                }

                // The bytes are decoded with the platform default charset.
                mResponseText = data == null ? "" : new String(data);

            }
        }

		@Override
		protected void AddImageViewToListView( LinearLayout hLayout, Activity activity )
		{
	        AddSmallImage( hLayout, activity, SmallImageID, 10 );
		}
	}
	
	
	
	/**
	 * Differs from DocEvent only in the site URL and in having no booking button, because the
	 * override below adds nothing.
	 */
	public class DocEventEMIAS extends DocEvent
	{

		public DocEventEMIAS( Cursor cur, long accountID, long _id, String id, String key, String value )
		{
			super( cur, accountID, _id, id, key, value );
            SiteUrl = "https://emias.info/";
		}

        @Override
        protected void AddCreateOrderButton(final LinearLayout vLayout)
        {

        }
		
	}

    /**
     * A booked visit. The value has the form "spec - FIO - stub - lpuName - lpuCode - visitID [-
     * data]". mFIO and mData hide DocEvent's fields, so DocEvent.SetData fills the inherited ones
     * and this class's SetData fills its own.
     */
    public class DocOrderEvent extends DocEvent
	{
		String mFIO;
		String mLpuName;
		String mSpecName;
		String mOrderLpuCode;
		String mStubNum;
		String mOrderPosID;
		@SuppressWarnings("unused")
		String mData;

		public DocOrderEvent( Cursor cur, long accountID, long _id, String id, String key, String value )
		{
			super( cur, accountID, _id, id, key, value );
			SmallImageID = R.drawable.pref_help_green;
			// These replace the sort and filter values passed to Event by DocEvent's constructor.
			SortOrder = 90;
			FilterCode = 12;
			SetData( value );
		}

        private void SetData( String value )
		{
			// DocEvent.SetData has already read the third field, the stub number, as a busy flag,
			// so it is reset here. For "Order1 - 1112 - 1 - 1 - 1 - 1 - 1", this mFIO is "1112"
			// and mStubNum is "1".
			mBusy = false;
			try
			{
                String[] list = TextUtils.split( value, " - " );
                mSpecName = list[0];
                mFIO = list[1];
                mStubNum = list[2];
                mLpuName = list[3];
                mOrderLpuCode = list[4];
                mOrderPosID = list[5];
                if (list.length > 6)
                    mData = list[6];
			}
			catch ( Exception e ) {
				ErrorText = e.getMessage() + "\n" + value + "\n" + DebugApp.GetStackTrace(e);
			}
		}

        @Override
        String GetIDForVisibility()
        {
            // Uses the stub number instead of mPosID.
            return mStubNum + EventDate;
        }

        @Override
        void SetEventDate()
        {
            try
            {
                // "\\." is needed because TextUtils.split treats the separator as a regular
                // expression. The parts come day first, so the year is dateList[2].
                String[] dateTimeList = TextUtils.split( EventDateString, "T");
                String[] dateList = TextUtils.split( dateTimeList[0], "\\.");
                String[] timeList = TextUtils.split( dateTimeList[1], ":");
                EventDate = DateTime.CalendarToLong(DateTime.GetCalendar(dateList[2], dateList[1], dateList[0], timeList[0], timeList[1], "0"));
            }
            catch ( Exception e ) {
                ErrorText = e.getMessage() + "\n" + EventDateString + "\n" + DebugApp.GetStackTrace(e);
            }
        }

        @Override
		protected String GetEventCaptionVirtual(boolean inWidget, boolean contextMenu, boolean showTimeLeft)
        {
            return (ErrorText != null && ErrorText.length() > 0) ? "Error" : DateTime.TimeToStringMin(EventDate) + " " + mAccount.mCaption + " - " + mFIO;
        }

        @Override
        void AddViewToContextMenu( LinearLayout vLayout, ContextMenu contextMenuActivity)
        {
        	if ( ErrorText.length() == 0 )
        		AddSmallText( vLayout, null, Gravity.CENTER, new ColorTB(), mLpuName + "\n" + mAccount.mCaption + "\n Полис: " + mAccount.mNPol + ", ДР: " + mAccount.mBirthday );
        	else
        		AddSmallText( vLayout, null, Gravity.CENTER, new ColorTB(), ErrorText );
			AddCancelOrderButton( vLayout );
            AddCommonButtons( vLayout, contextMenuActivity );
        }

        /**
         * Cancels through "cancel_visit" with visitId taken from mOrderPosID, the sixth field. The
         * result is read from group "result", key "CancelVisitResult".
         */
        protected void AddCancelOrderButton(final LinearLayout vLayout)
        {
            Button btn = MainActivity.CreateButton();
            btn.setText( "Отменить запись" ) ;
            btn.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    RequestTask task = new RequestTask("Запись на прием отменена!",
                            "Отменить запись на прием не удалось: ",
                            "result", "CancelVisitResult",  "cancel_visit",
                            String.format("lpuCode=%s&visitId=%s", mAccount.mLPUCode, mOrderPosID),
                            vLayout.getContext() );
                    task.execute();
                }
            } );
            vLayout.addView( btn );
		}
	}

    /**
     * Created by ProcessBalance for every order of a non-ZDRAVMOSREG account. It reads Y-M-D dates
     * through DateFromStr and keeps the inherited cancel button.
     */
    public class DocOrderEventEMIAS extends DocOrderEvent
    {
        public DocOrderEventEMIAS(Cursor cur, long accountID, long _id, String id, String key, String value)
        {
            super( cur, accountID, _id, id, key, value );
        }

        @Override
        void SetEventDate()
        {
            try
            {
                EventDate = DateFromStr( EventDateString );
            }
            catch ( Exception e )
            {
                ErrorText = e.getMessage() + "\n" + EventDateString + "\n" + DebugApp.GetStackTrace(e);
            }
        }
    }
	
	
	/**
	 * Returns the tracked Doc for this account id, or null if there is none.
	 */
	Doc GetCityByID( long id )
	{ 
		return List.get( id );
	}
	
}
