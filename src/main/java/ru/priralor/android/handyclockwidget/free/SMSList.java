/*
 * Collects recent inbox SMS messages into a sorted set for the widget's event list, extracts
 * prices from their text with configured patterns, and adds per-day, per-category and overall
 * price total rows. Update reads the inbox provider from seven days back. AddItem filters out
 * messages the user closed, which are kept in RemovedList and persisted in preferences, and it
 * raises notifications. UpdatePrice then rebuilds the total rows. Intents built by SMSItem for
 * widget buttons come back through processSMSAction, which deletes, activates, collapses or opens
 * items and then asks the widget to redraw. Outside the constructor, List and RemovedList are
 * accessed while holding their own monitors.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.priralor.android.handyclockwidget.free.webload.UiUtils;

public final class SMSList extends WidgetSource {

    /**
     * Age limit in days. Update queries from today minus this many days, and IsFreshDate converts
     * it to milliseconds to drop older entries.
     */
    private static final int MAX_DAYS_BEFORE = 7;
    private static final String KEY_SMS_REMOVED_LIST = "SMSRemovedList";
    private static final String SEP_PREF = "___";
    private static final String SEP_PREF_LIST = ";";
    public static final String SMS_PRICE_CAT_1_CAPTION = "sms_price_cat1_caption";
    public static final String SMS_PRICE_CAT_2_CAPTION = "sms_price_cat2_caption";
    public static final String SMS_PRICE_CAT_3_CAPTION = "sms_price_cat3_caption";
    public static final String SMS_PRICE_CAT_4_CAPTION = "sms_price_cat4_caption";
    /**
     * Ordered by Compare. A TreeSet treats a comparison of 0 as equality, so two items with the
     * same day, category, timestamp, original body and sender are stored only once, and contains
     * and remove follow the same rule.
     */
    final TreeSet<SMSItem> List = new TreeSet<SMSItem>( new Comparator<SMSItem>() {
        public int compare(SMSItem object1, SMSItem object2) {
            return Compare( object1, object2 );
        }
    } );
    /**
     * The single expanded item across all views. Update sets it to the newest added message on
     * incremental scans, setSMSActive sets it from a click, and null means nothing is expanded.
     */
    static SMSItem ActiveItem;
    /**
     * Process-wide counter that gives each constructed SMSItem its ItemID, starting at 1.
     */
    private static int MaxItemID = 0;

    /**
     * Orders nulls last, then items with Date 0 after dated ones, then by calendar day, category
     * caption, exact timestamp, original body and sender. A null body or sender on the left skips
     * that tie-break. Example: a plain SMS and a priced one on the same day sort plain first,
     * because the empty caption compares lower than any non-empty one.
     */
    private static int Compare(SMSItem object1, SMSItem object2) {
        if ( object1 == null && object2 != null )
            return 1;
        if ( object1 != null && object2 == null )
            return -1;
        if ( object1 == null && object2 == null )
            return 0;
        if ( object1.Date == 0 && object2.Date > 0 )
            return 1;
        if ( object1.Date > 0 && object2.Date == 0 )
            return -1;
        int res = Long.compare( DateTime.GetDate( object1.Date ), DateTime.GetDate( object2.Date ) );
        if ( res == 0 )
            res = object1.mPriceCategory.compareTo( object2.mPriceCategory );
        if ( res == 0 )
            res = Long.compare( object1.Date, object2.Date );
        if ( res == 0 && object1.mBodyOriginal != null )
            res = object1.mBodyOriginal.compareTo( object2.mBodyOriginal );
        if ( res == 0 && object1.Sender != null )
            res = object1.Sender.compareTo( object2.Sender );
        return res;
    }

    private static final String SMSIDExtra = "SMSID";
    private static final String SMSSenderExtra = "SMSSender";
    private static final String SMSBodyExtra = "SMSBody";
    public static final String SMSBody = "SMSBody";
    public static final String SMSDate = "SMSDate";
    public static final String SMSPriceCategory = "SMSPriceCategory";
    private static final Uri SMS_INBOX_CONTENT_URI = Uri.parse("content://sms/inbox");
    private static final String NOTIF_TAG_SMS_ITEM = "SMSItem";
    static final String cSMSRecievedIntentAction = "android.provider.Telephony.SMS_RECEIVED";
    /**
     * Messages the user closed. IsInList rejects real inbox rows found here, so a closed SMS does
     * not come back on the next inbox scan.
     */
    private ArrayList<SMSList.SMSItem> RemovedList = new ArrayList<SMSList.SMSItem>();
    /**
     * Lower bound for the inbox query, in milliseconds. A value of 0 means it is not set yet, and
     * Update then sets it to today minus MAX_DAYS_BEFORE.
     */
    private long mLastCursorDate = 0;
    private static final Uri cSMSInboxProviderUri = SMS_INBOX_CONTENT_URI;
    /**
     * Static regular-expression rules, one per line of a preference, reloaded by each Update.
     * applyHideRule removes their matches from Body.
     */
    private static final ArrayList<String> mHideTextRuleList = new ArrayList<String>();
    /**
     * Literal substrings that stop a message from being priced. This list must be loaded before
     * any SMSItem is built, because SetPrice reads it.
     */
    private ArrayList<String> mExcludePriceBodyTextList;

    public SMSList() {
        super( "SMS" );
        // Fixes the reference day that IsFreshDate uses for the entries read below.
        DateTime.SetTodayLong();
        RemovedList.clear();
        // Loaded before the removed-list items below are constructed, because their SetBody runs
        // SetPrice, which iterates this list.
        initExcludePriceBodyTextList();

        // The stored format is "sender___date___body;" repeated, the body %-encoded so that its
        // ';' stays inside the entry. A trailing empty entry, or an entry with fewer than two parts,
        // is skipped.
        final String[] listValues = TextUtils.split( Global.GetPrefString( KEY_SMS_REMOVED_LIST ), SEP_PREF_LIST );
        for ( final String pref: listValues ) {
            final String[] valuesInPref = TextUtils.split( pref, SEP_PREF );
            if ( valuesInPref.length >= 2 ) {
                try {
                    final String sender = valuesInPref[ 0 ];
                    final long date = Long.parseLong( valuesInPref[ 1 ] );
                    final String body = valuesInPref.length >= 3 ? Uri.decode( valuesInPref[ 2 ] ) : "";
                    // ID -1 makes IsInList accept the entry during SetBody. isNew=false keeps hide
                    // rules from being applied to it.
                    final SMSItem item = new SMSItem( -1, sender, body, date, false );
                    // Stale entries and entries without a sender are dropped here, so the next
                    // SaveRemovedList also prunes them from the preference.
                    if ( item.IsFreshDate() && !sender.isEmpty() )
                        RemovedList.add( item );
                } catch ( Exception e ) {
                    e.printStackTrace();
                    DebugApp.AddErrorToLog( null, e );
                }
            }
        }
        // Register is given the inbox URI, and changes to it are handled in onChangeCO.
        Register( SMS_INBOX_CONTENT_URI );
    }

    /**
     * Adds an item under the List lock only if it is not already present (by Compare) and passes
     * IsInList, and returns true when it was added. Only plain, unpriced messages get a status-bar
     * notification; priced messages and total rows never do. The lock is re-entrant, so
     * UpdatePrice can call this while it already holds List.
     */
    boolean AddItem( SMSItem item ) {
        synchronized ( List) {
            if ( !List.contains( item ) && IsInList( item ) ) {
                List.add( item );
                if ( !(item instanceof SMSPriceItem) && item.mPriceCategory.isEmpty() )
                    item.AddNotification();
                return true;
            }
            return false;
        }
    }

    /**
     * Accepts every SMSPriceItem and any item with ID 0 or below: messages built from an
     * SmsMessage, restored removed-list entries and total rows. A real inbox row is accepted only
     * when it is not in RemovedList and is still within MAX_DAYS_BEFORE. Example: a row with ID 42
     * that the user closed earlier is in RemovedList and is refused.
     */
    private boolean IsInList( SMSItem item ) {
        synchronized ( RemovedList ) {
            return item.ID <= 0 || !RemovedList.contains( item ) && item.IsFreshDate() || item instanceof SMSPriceItem;
        }
    }

    /**
     * Skipped entirely while SMS events are hidden or permission is missing, so no provider query
     * runs.
     */
    @Override
    protected void onChangeCO( Uri uri ) {
        if ( ShowEventType() )
            QuickUpdate();
    }
    /**
     * Runs an incremental Update off the main thread. Only if that Update added something does
     * onPostExecute, on the main thread, invalidate cached views and redraw.
     */
    public void QuickUpdate() {
        class UpdateInnerTask extends AsyncTask<Boolean, Void, Void> {
            boolean mNeedUpdate = false;
            @Override
            protected void onPreExecute() {}
            @Override
            protected Void doInBackground( Boolean... params ) {
                this.mNeedUpdate = Update( false );
                return null;
            }
            @Override
            protected void onPostExecute( Void result ) {
                if ( mNeedUpdate ) {
                    SetNeedsUpdate();
                    Global.ScrollRemoteFactorySetNeedUpdate();
                    Global.EventList().NotifyToDraw( "SMSList.QuickUpdate.onPostExecute", false, false );
                }
            }
        }
        new UpdateInnerTask().execute();

    }
    /**
     * Rereads inbox rows newer than mLastCursorDate, adds the new ones, and returns true when at
     * least one item was added. With updateAll, the bound is reset and List is emptied first, so
     * the set is rebuilt from the whole seven-day window. Price totals are recomputed when
     * something changed or on a full rebuild.
     */
    boolean Update( boolean updateAll ) {
        initExcludePriceBodyTextList();
        EventLog.StartTimer();
        mHideTextRuleList.clear();
        // Rules are split on newlines, so an empty preference yields no rules. Empty lines are
        // skipped later, in applyHideRule.
        mHideTextRuleList.addAll( Arrays.asList( TextUtils.split( Global.GetPrefString( "sms_hide_text_rule_list", "" ), "\n" ) ) );
        final String[] strFields = {
                "_id",
                "address",
                "body",
                "date"
        };
        boolean result = false;
        String WhereStr = null;
        if ( updateAll )
            mLastCursorDate = 0;
        // The bound is computed once and kept until updateAll resets it, so later incremental
        // calls reread the same window. Rows already in List are then refused by AddItem's
        // contains check.
        if ( mLastCursorDate == 0 ) {
            final Calendar minDate = DateTime.Today();
            minDate.add( Calendar.DATE, -MAX_DAYS_BEFORE );
            mLastCursorDate = minDate.getTimeInMillis();
        }
        WhereStr = "date > " + mLastCursorDate;
        final Cursor cursor = EventList.GetCursor( cSMSInboxProviderUri, strFields, WhereStr, null, "date", true );
        if ( cursor != null ) {
            SMSItem prevItem = null;
            synchronized ( List) {
                if ( updateAll )
                    List.clear();
                while ( cursor.moveToNext() ) {
                    final SMSItem item = new SMSItem( cursor );
                    // On a full rebuild, a row is treated as a duplicate copy when its original
                    // body and sender equal those of the previous kept row and the two are less
                    // than three hours apart. prevItem does not advance on a skip. Example: copies
                    // at 0 h, 2 h and 4 h keep the 0 h and 4 h rows, because 2 h is within three
                    // hours of 0 h and 4 h is not.
                    if ( updateAll && AreTheSameItems( item, prevItem ) )
                        continue;
                    if ( AddItem( item ) ) {
                        // Only incremental updates move the expansion to a newly arrived message,
                        // and the last row added in cursor order wins.
                        if ( !updateAll )
                            ActiveItem = item;
                        result = true;
                    }
                    prevItem = item;
                }
            }
            EventList.CloseCursor( cursor );
            if ( result || updateAll )
                UpdatePrice();

        }
        EventLog.Finish( "SMSList.Update()" );
        return result;
    }

    /**
     * Rebuilds all total rows from scratch under the List lock. Old SMSPriceItems are removed and
     * priced messages are summed per day and category. Then DaySum rows are added, CatSum rows
     * only when priced messages span more than one day, and one AllCatSum row only when there is
     * more than one category and the included total is positive. Example: Food 100 and Taxi 50 on
     * one day plus Food 30 on another give day rows 100, 50 and 30, category rows Food 130 and
     * Taxi 50, and an overall row of 180 if both categories are included.
     */
    void UpdatePrice() {
        initExcludePriceBodyTextList();
        // Maps a category caption to that day's summed price. The keys of dayPriceMap are the day
        // values from DateTime.GetDate.
        class DayPrice extends HashMap<String, Integer>{};
        HashMap<Long, DayPrice> dayPriceMap = new HashMap<Long, DayPrice>();
        synchronized ( List) {
            // Old totals are removed first to keep them out of the sums below, because they carry
            // a category too.
            for(Iterator<SMSItem> iterator = List.iterator(); iterator.hasNext(); ) {
                final SMSItem item = iterator.next();
                if(item instanceof SMSPriceItem)
                    iterator.remove();
            }
            for( SMSItem item: List ) {
                Log.v( "HandyClock", "UpdatePrice item " + item.Body + " " + item.mPrice + " cat = " + item.mPriceCategory );
                if ( item.mPriceCategory.isEmpty() )
                    continue;
                final long date = DateTime.GetDate( item.Date );
                if ( !dayPriceMap.containsKey( date ) )
                    dayPriceMap.put( date, new DayPrice() );
                final DayPrice dayPrice = dayPriceMap.get( date );
                if ( !dayPrice.containsKey( item.mPriceCategory ) )
                    dayPrice.put( item.mPriceCategory, 0 );
                dayPrice.put( item.mPriceCategory, dayPrice.get( item.mPriceCategory ) + item.mPrice );
            }
            // result collects the overall sum across the categories in setCatIncludedInAll.
            int result = 0;
            int catCount = 0;
            // Category totals are accumulated only for the four configured captions. A day
            // category equal to none of them still gets its day row but no category total, and
            // equal captions collapse into one key.
            final HashMap<String, Integer> nameSumMap = new HashMap<String, Integer>();
            nameSumMap.put( Global.GetPrefString( SMS_PRICE_CAT_1_CAPTION ), 0 );
            nameSumMap.put( Global.GetPrefString( SMS_PRICE_CAT_2_CAPTION ), 0 );
            nameSumMap.put( Global.GetPrefString( SMS_PRICE_CAT_3_CAPTION ), 0 );
            nameSumMap.put( Global.GetPrefString( SMS_PRICE_CAT_4_CAPTION ), 0 );
            for( long date: dayPriceMap.keySet() ) {
                for( String priceCat: dayPriceMap.get( date ).keySet() ) {
                    int daySum = dayPriceMap.get( date ).get( priceCat );
                    for ( String catItem : nameSumMap.keySet() )
                        if ( priceCat.equals( catItem ) )
                            nameSumMap.put( catItem, nameSumMap.get( catItem ) + daySum );
                    // ID 0 and the SMSPriceItem type make IsInList accept this row, and AddItem
                    // raises no notification for it.
                    AddItem( new SMSPriceItem( date, priceCat, daySum, SPSPriceType.DaySum ) );
                }
            }
            final HashSet<String> setCatIncludedInAll = createSetCatIncludedInAll();
            for ( String priceCat: nameSumMap.keySet() ) {
                // Only categories with a positive total count toward catCount and the overall sum.
                if ( nameSumMap.get( priceCat ) > 0 ) {
                    int catSum = nameSumMap.get( priceCat );
                    catCount++;
                    // Если 1 день - то сумму по категории не добавляем
                    if ( dayPriceMap.size() > 1 )
                        AddItem( new SMSPriceItem( 0, priceCat, catSum, SPSPriceType.CatSum ) );
                    // Whether a category joins the overall sum comes from its include_in_all
                    // preference, matched by caption, with a default of true.
                    if ( setCatIncludedInAll.contains( priceCat ) )
                        result += catSum;
                }
            }
            // Если 1 категория цен - то общую сумму не добавляем
            if ( catCount > 1 && result > 0 )
                AddItem( new SMSPriceItem( 0, "\u2211", result, SPSPriceType.AllCatSum ) );
        }
    }

    /**
     * Requires an equal original body, an equal non-null sender, and a gap under three hours in
     * either direction. A null on either side returns false.
     */
    private static boolean AreTheSameItems( SMSItem item, SMSItem prevItem ) {
        return prevItem != null &&
                item != null &&
                item.mBodyOriginal.equals( prevItem.mBodyOriginal ) &&
                item.Sender != null && item.Sender.equals( prevItem.Sender ) &&
                Math.abs( item.Date - prevItem.Date ) < DateTime.MillsInHour * 3;
    }

    /**
     * Collects the captions of the categories whose include flag is set; a missing flag counts as
     * set.
     */
    private HashSet<String> createSetCatIncludedInAll() {
        HashSet<String> result = new HashSet<String>();
        addCatIncludeInAll( result, "sms_price_cat1_include_in_all", SMS_PRICE_CAT_1_CAPTION );
        addCatIncludeInAll( result, "sms_price_cat2_include_in_all", SMS_PRICE_CAT_2_CAPTION );
        addCatIncludeInAll( result, "sms_price_cat3_include_in_all", SMS_PRICE_CAT_3_CAPTION );
        addCatIncludeInAll( result, "sms_price_cat4_include_in_all", SMS_PRICE_CAT_4_CAPTION );
        return result;
    }

    private void addCatIncludeInAll( HashSet<String> result, String pref, String captionPref ) {
        if ( Global.GetPref( pref, true ) )
            result.add( Global.GetPrefString( captionPref ) );
    }

    /**
     * Re-read at the start of Update and UpdatePrice so that preference edits apply to the next
     * scan. An empty preference gives an empty list.
     */
    private void initExcludePriceBodyTextList() {
        mExcludePriceBodyTextList = new ArrayList<String>( Arrays.asList( TextUtils.split( Global.GetPrefString( "sms_price_exclude_list", "" ), "\n" ) ) );
    }

    /**
     * Finds the item by sender and displayed body only; the SMSID extra is not consulted, so the
     * first match in sort order wins when two items share both. A bundle without these keys yields
     * null strings, which match nothing, so null is returned.
     */
    SMSItem GetItemByID( Bundle extras ) {
        final String sender = extras.getString( SMSList.SMSSenderExtra );
        final String body = extras.getString( SMSList.SMSBodyExtra );
        synchronized ( List) {
            for ( SMSItem item: List )
                if ( item.Sender.equals( sender ) && item.Body.equals( body ) )
                    return item;
        }
        return null;
    }

    /**
     * Reports empty while SMS events are hidden, consistent with CreateRemoteViews, which then
     * returns null.
     */
    boolean IsEmpty() {
        if ( !ShowEventType() )
            return true;
        synchronized ( List) {
            return List.isEmpty();
        }

    }

    /**
     * Requires both the widget preference and SMS permissions, and both are checked on every call.
     */
    static boolean ShowEventType() {
        return Global.GetPref( "eventListWidgetShowSMSEvents", false ) &&
               Global.HasSMSPermissions();
    }

    void DeleteItem( Bundle extras, boolean updatePrice, boolean storeInPref ) {
        DeleteItem( GetItemByID( extras ), updatePrice, storeInPref );
    }
    /**
     * Closes one item. It records the item in RemovedList so inbox rescans do not bring it back,
     * optionally persists that list, marks the message read on a background thread, cancels its
     * notification and drops it from List. Callers that delete many items pass false for both
     * flags, then save and reprice once at the end. A null item is ignored.
     */
    void DeleteItem( final SMSItem item, boolean updatePrice, boolean storeInPref ) {
        if ( item == null )
            return;

        synchronized ( RemovedList ) {
            if ( !RemovedList.contains( item ) )
                RemovedList.add( item );
        }
        if ( storeInPref )
            SaveRemovedList();

        // Marking as read goes through the content resolver, so it runs on a plain thread to keep
        // provider I/O off the caller's thread.
        new Thread( () -> SetSMSRead(item) ).start();

        // NotificationID stays 0 until AddNotification sets it, so items that never notified skip
        // the cancel.
        if ( item.NotificationID > 0 ) {
            final NotificationManager nm = (NotificationManager) Global.Context.getSystemService( Context.NOTIFICATION_SERVICE );
            nm.cancel(NOTIF_TAG_SMS_ITEM, item.NotificationID);
        }
        synchronized ( List) {
            List.remove( item );
        }

        if ( updatePrice )
            UpdatePrice();
    }

    /**
     * Overwrites the preference with every entry of RemovedList, each followed by a semicolon.
     * commit writes synchronously.
     */
    private void SaveRemovedList() {
        StringBuilder list = new StringBuilder();
        synchronized ( RemovedList ) {
            for ( SMSItem item: RemovedList )
                list.append(item.ToPrefString()).append( SEP_PREF_LIST );
        }
        Global.Prefs_2.edit().putString( KEY_SMS_REMOVED_LIST, list.toString() ).commit();
    }

    /**
     * Marks unread inbox rows with this sender and original body as read. The original body is
     * used because hide rules may have altered Body. When any row changed, a toast with the count
     * is shown on the GUI thread.
     */
    private void SetSMSRead(SMSItem item) {
        final String selection = "read = 0 AND address = ? AND body = ?";
        final String[] selectionArgs = {
                item.Sender, item.mBodyOriginal
        };
        final ContentValues values = new ContentValues();
        values.put( "read", true );
        final ContentResolver cr = Global.Context.getContentResolver();
        final int count = cr.update( cSMSInboxProviderUri, values, selection, selectionArgs );
        if ( count > 0 )
            UiUtils.INSTANCE.RunOnGuiThread( () -> Toast.makeText( Global.Context, "sms updated S" + count, Toast.LENGTH_LONG).show() );
    }

    /**
     * Each flag is checked on its own, so one intent can trigger several actions, in this order:
     * menu, activate, close, close day prices, collapse, view.
     */
    void processSMSAction( Intent intent ) {
        final boolean openSMSMenu = intent.getBooleanExtra( "OpenSMSMenu", false );
        if ( openSMSMenu )
            messageBoxWithAction( R.string.SMSMenuCaption, MessageBox.ACTION_OPEN_SMS_MENU, intent );
        final boolean setSMSActive = intent.getBooleanExtra( "SetSMSActive", false );
        if ( setSMSActive )
            setSMSActive( intent );
        final boolean closeSMS = intent.getBooleanExtra( "CloseSMS", false );
        if ( closeSMS )
            closeSMS( intent );
        final boolean closeSMSAllDayPrice = intent.getBooleanExtra( "CloseSMSAllDayPrice", false );
        if ( closeSMSAllDayPrice )
            closeSMSAllDayPrice( intent );
        final boolean smsPriceCollapseIntent = intent.getBooleanExtra( "SMSPriceCollapseIntent", false );
        if ( smsPriceCollapseIntent )
            collapseSMSItem( intent );
        if ( intent.getBooleanExtra( "ViewSMS", false ) )
            viewSMS( intent );
    }

    /**
     * Builds the per-message menu in the given activity. The activity is finished when the item is
     * gone, when the dialog is cancelled, or after any button that was given the dialog is
     * clicked.
     */
    public void openSMSMenuDialog(Intent intent, Activity activity) {
        SMSItem item = Global.WSSMSList.GetItemByID( intent.getExtras() );
        if ( item == null ) {
            activity.finish();
            return;
        }

        final LinearLayout linearLayout = new LinearLayout( activity );
        linearLayout.setOrientation( LinearLayout.VERTICAL );

        Event.AddSmallText( linearLayout, null, Gravity.CENTER, null, item.Body );

        final LinearLayout dialogControlsLayout = new LinearLayout( activity );
        dialogControlsLayout.setOrientation( LinearLayout.VERTICAL );
        dialogControlsLayout.setPadding( MainActivity.DpToPx( 5 ), 0, 0, MainActivity.DpToPx( 5 ) );
        final AlertDialog d = Theme.CreateDialog( activity )
                .setView( linearLayout )
                .setOnCancelListener( (dialog) -> activity.finish() )
                .create();
        // Must be set before any button is clicked, because CreateButton finishes the dialog's
        // owner activity.
        d.setOwnerActivity( activity );
        // Buttons given d dismiss the dialog and finish the activity after their action. The
        // close-all-prices button gets null instead, so the activity stays up for its confirmation
        // dialog, whose dismissal finishes it.
        CreateButton( R.string.view_SMS, dialogControlsLayout, d, (v) -> viewSMS( intent ) );
        CreateButton( R.string.close_SMS, dialogControlsLayout, d, (v) -> closeSMS( intent ) );
        // Если категория не пустая - то показываем кнопку закрытия всех цен
        if ( !item.mPriceCategory.isEmpty() )
            CreateButton( R.string.close_all_prices, dialogControlsLayout, null, (v) -> closeSMSAllPrices( activity ) );
        CreateButton( R.string.save_SMS_to_calendar, dialogControlsLayout, d,
                (v) -> item.saveSMSToCalendar() );
        CreateButton( R.string.cancel, dialogControlsLayout, d, (v) -> d.dismiss() );
        linearLayout.addView( dialogControlsLayout );
        d.show();
    }

    /**
     * Wraps onClick so the action runs first. Then, when a dialog is given, the dialog is
     * dismissed and its owner activity is finished.
     */
    private void CreateButton( int caption, LinearLayout linearLayout, AlertDialog d, View.OnClickListener onClick ) {
        final Button button = MainActivity.CreateButton();
        button.setText( caption );
        button.setOnClickListener( (v) -> {
            onClick.onClick( v );
            if ( d != null )  {
                d.dismiss();
                d.getOwnerActivity().finish();
            }
        } );
        linearLayout.addView( button );
    }

    /**
     * Toggles mIsCollapsed on the first total row whose exact Date, category and body match the
     * intent; a plain SMS never matches because of the type check. GoHome defaults to true when
     * the extra is missing.
     */
    void collapseSMSItem( Intent intent ) {
        synchronized ( List) {
            for( SMSItem item: List )
                if ( item instanceof SMSPriceItem &&
                        item.Date == intent.getLongExtra( SMSDate, 0 ) &&
                        item.mPriceCategory.equals( intent.getStringExtra( SMSPriceCategory ) ) &&
                        item.Body.equals( intent.getStringExtra( SMSBody ) ) ) {
                    final SMSPriceItem priceItem = (SMSPriceItem) item;
                    priceItem.mIsCollapsed = !priceItem.mIsCollapsed;
                    break;
                }
        }
        if ( intent.getBooleanExtra( "GoHome", true ) )
            ContextMenu.GoHome( null );
        SetNeedsUpdate();
        Global.ScrollRemoteFactorySetNeedUpdate();
        Global.EventList().NotifyToDraw( "SMSPriceCollapseIntent", false, true );
    }
    /**
     * Copies all extras of the incoming intent onto the message box intent, so the sender and body
     * that identify the item travel with it.
     */
    private static void messageBoxWithAction( int title, String action, Intent intent ) {
        final Intent intentMessage = MessageBox.GetIntent( Global.String( title ) );
        intentMessage.putExtra( MessageBox.EXTRA_ACTION, action );
        intentMessage.putExtras( intent );
        Global.Context.startActivity( intentMessage );
    }

    /**
     * Opens the messaging app for the sender, then closes the item and persists that, so viewing
     * also removes the SMS from the widget. If the item is already gone, only the no-op delete and
     * the redraw run.
     */
    private void viewSMS( Intent intent ) {
        SMSItem item = GetItemByID( intent.getExtras() );
        if ( item != null )
            Global.Context.startActivity( item.CreateStartSMSActivityIntent() );
        DeleteItem( intent.getExtras(), true, true );
        SetNeedsUpdate();
        Global.ScrollRemoteFactorySetNeedUpdate();
        Global.EventList().NotifyToDraw( "ViewSMS", false, true );
    }

    /**
     * Serves both the close button and the notification's delete intent.
     */
    private void closeSMS( Intent intent ) {
        DeleteItem( intent.getExtras(), true, true );
        if ( intent.getBooleanExtra( "GoHome", true ) )
            ContextMenu.GoHome( null );
        SetNeedsUpdate();
        Global.ScrollRemoteFactorySetNeedUpdate();
        Global.EventList().NotifyToDraw( "CloseSMS", false, true);
    }

    /**
     * An intent built without item extras, as the collapse image uses via CreateSetActiveSMSIntent
     * with passExtras false, finds no item. ActiveItem then becomes null and the expanded item
     * collapses.
     */
    private void setSMSActive( Intent intent ) {
        ActiveItem = GetItemByID( intent.getExtras() );
        SetNeedsUpdate();
        Global.EventList().NotifyToDraw( "SetSMSActive", false, true);
    }

    /**
     * Closes every item whose day and category match the intent, priced messages and total rows
     * alike. The day is compared through DateTime.GetDate, so any time within that day matches.
     * Items are collected first and deleted afterwards, because deleting during the iteration
     * would modify the set being iterated.
     */
    private void closeSMSAllDayPrice( Intent intent ) {
        ArrayList<SMSItem> listForDel = new ArrayList<SMSItem>();
        synchronized ( List) {
            for (SMSItem item : List)
                if (DateTime.GetDate(item.Date) == DateTime.GetDate( intent.getLongExtra(SMSDate, 0 ) ) &&
                        item.mPriceCategory.equals( intent.getStringExtra( SMSPriceCategory ) ) )
                    listForDel.add(item);
        }
        for (SMSItem item : listForDel) {
            DeleteItem(item, false, false);
        }
        SaveRemovedList();
        UpdatePrice();

        if ( intent.getBooleanExtra( "GoHome", true ) )
            ContextMenu.GoHome( null );

        SetNeedsUpdate();
        Global.ScrollRemoteFactorySetNeedUpdate();
        Global.EventList().NotifyToDraw( "CloseSMSAllDayPrice", false, true);
    }

    /**
     * After confirmation, a background thread closes every item with a non-empty category, then
     * saves once, reprices and redraws. The activity finishes when the dialog is dismissed,
     * whichever button was pressed.
     */
    private void closeSMSAllPrices( Activity activity ) {
        Theme.CreateDialog( activity )
             .setTitle( R.string.close_all_prices_confirm )
             .setNegativeButton( android.R.string.cancel, null )
             .setPositiveButton( android.R.string.ok, (dialog, which) ->
                     new Thread() { public void run() {
                         ArrayList<SMSItem> listForDel = new ArrayList<SMSItem>();
                         synchronized ( List) {
                             for (SMSItem item : List)
                                 if ( !item.mPriceCategory.isEmpty() )
                                     listForDel.add(item);
                         }
                         for (SMSItem item : listForDel) {
                             DeleteItem(item, false, false);
                         }
                         SaveRemovedList();
                         UpdatePrice();

                         SetNeedsUpdate();
                         Global.ScrollRemoteFactorySetNeedUpdate();
                         Global.EventList().NotifyToDraw( "CloseSMSAllPrices", false, true);                     }
                     }.start() )
             .setOnDismissListener( (dialog) -> activity.finish() )
             .create()
             .show();
    }

    /**
     * Stacks each item's view, in List order, into one vertical layout. Returns null when SMS
     * events are hidden and for the notification type.
     */
    @Override
    RemoteViews CreateRemoteViews( WidgetType type ) {
        if ( !ShowEventType() || type == WidgetType.Notification )
            return null;
        RemoteViews views = new RemoteViews( Global.Context.getPackageName(), R.layout.layout_vertical_inner );
        synchronized ( List) {
            for ( SMSItem item : List )
                views.addView( R.id.layoutVerticalRootInner, item.CreateRemoteViews( null, type, false ) );
        }
        return views;
    }

    /**
     * Besides setting the base flag, drops each item's cached scroll views so they are rebuilt on
     * the next draw. It takes ScrollRemoteViewsFactory.mSync before List, and other code that
     * holds both should lock them in the same order.
     */
    @Override
    public void SetNeedsUpdate() {
        super.SetNeedsUpdate();
        synchronized ( ScrollRemoteViewsFactory.mSync ) {
            synchronized ( List) {
                for (SMSItem item : List) {
                    item.CachedScrollRemoteViews = null;
                    item.CachedScrollLockerRemoteViews = null;
                }
            }
        }
    }

    /**
     * DaySum covers one day and category, CatSum one category over all days, and AllCatSum the
     * included categories over all days. Only DaySum uses a single sum sign in its body text.
     */
    enum SPSPriceType { DaySum, CatSum, AllCatSum, }

    /**
     * One message, built from an inbox row, an incoming SmsMessage or a restored removed-list
     * entry; SMSPriceItem reuses it for total rows. Body is the displayed text after hide rules,
     * while mBodyOriginal keeps the unaltered text for ordering, marking as read and persistence.
     */
    class SMSItem {
        /**
         * The provider _id for inbox rows, 0 for messages from an SmsMessage and for total rows,
         * and -1 for restored entries. IsInList always accepts 0 or below.
         */
        long ID = 0;
        /**
         * Sequence number taken from MaxItemID and sent in intents as SMSIDExtra.
         */
        int ItemID;
        long Date;
        String Sender;
        String Body;
        private String mBodyOriginal = "";
        String mPriceCategory = "";
        int NotificationID = 0;
        RemoteViews CachedScrollRemoteViews = null;
        RemoteViews CachedScrollLockerRemoteViews = null;
        /**
         * Integer part of the price captured by the first matching rule, or 0 when the message is
         * unpriced.
         */
        int mPrice = 0;

        /**
         * Date is assigned after SetBody, so price detection does not depend on it.
         */
        public SMSItem( long id, String sender, String body, final Long date, boolean isNew ) {
            ItemID = ++MaxItemID;
            ID = id;
            Sender = sender;
            if ( Sender == null )
                Sender = "";
            SetBody( body );
            if ( isNew )
                applyHideRule();
            Date = date;
        }

        /**
         * ID and Date are set before SetBody so that IsInList sees the real values, and a row that
         * is too old gets no price. Hide rules run after pricing, so price rules see the full
         * text.
         */
        SMSItem( Cursor cursor ) {
            ItemID = ++MaxItemID;
            Sender = cursor.getString( cursor.getColumnIndex( "address" ) );
            if ( Sender == null )
                Sender = "";
            Date = DateTime.ToLong( DateTime.Get( cursor.getLong( cursor.getColumnIndex( "date" ) ) ) );
            ID = cursor.getLong( cursor.getColumnIndex( "_id" ) );
            SetBody( cursor.getString( cursor.getColumnIndex( "body" ) ) );
            applyHideRule();
        }

        /**
         * Built from a received message. Its ID is 0, so it always passes IsInList, and Date is
         * set after pricing.
         */
        SMSItem( SmsMessage sms ) {
            ItemID = ++MaxItemID;
            ID = 0;
            Sender = sms.getOriginatingAddress();
            if ( Sender == null )
                Sender = "";
            SetBody( sms.getMessageBody() );
            applyHideRule();
            Date = DateTime.ToLong( DateTime.Get( sms.getTimestampMillis() ) );
        }

        /**
         * Stores the text in both Body and mBodyOriginal, then tries the four price categories in
         * order. SetPrice returns at once after a category has matched, so the first match wins.
         * Example: if categories 1 and 3 both match, the item is priced under category 1.
         */
        private void SetBody(String body) {
            if ( body == null )
                body = "";
            Body = body;
            mBodyOriginal = body;
            if ( IsInList( this ) ) {
                mPrice = 0;
                SetPrice( "sms_price_cat1_show", "sms_price_cat1_sender", "sms_price_cat1_rule_list", SMS_PRICE_CAT_1_CAPTION );
                SetPrice( "sms_price_cat2_show", "sms_price_cat2_sender", "sms_price_cat2_rule_list", SMS_PRICE_CAT_2_CAPTION );
                SetPrice( "sms_price_cat3_show", "sms_price_cat3_sender", "sms_price_cat3_rule_list", SMS_PRICE_CAT_3_CAPTION );
                SetPrice( "sms_price_cat4_show", "sms_price_cat4_sender", "sms_price_cat4_rule_list", SMS_PRICE_CAT_4_CAPTION );
            }
        }

        /**
         * Each non-empty rule is a regular expression whose matches are removed from Body. An
         * invalid pattern throws a RuntimeException, which is logged, and the remaining rules
         * still apply. Example: the rule \d{6} removes every run of six digits.
         */
        protected void applyHideRule() {
            for ( String rule: mHideTextRuleList )
                if( !rule.isEmpty() )
                    try {
                        Body = Body.replaceAll( rule, "" );
                    } catch ( RuntimeException e ) {
                        DebugApp.AddErrorToLog( null, e );
                    }
        }

        /**
         * Prices the message under one category when that category's show flag is on, the sender
         * matches, and no exclusion text occurs. Each rule is tried as a case-insensitive regex,
         * and the first one whose find succeeds with at least one group wins. Group 1 is parsed as
         * a float and truncated: "paid 12.75" with the rule paid (\d+\.\d+) gives 12. A parse
         * failure or a null group throws, is logged, and the next rule is tried.
         */
        private void SetPrice(String prefShow, String prefSender, String prefList, String prefCaption) {
            if( !mPriceCategory.isEmpty() )
                return;
            if ( !Global.GetPref( prefShow, false  ) ||
                 !isSender( prefSender ) ||
                 isBodyToExcludeFromPrice() )
                return;
            for( String rule: getRuleList( prefList ) ) {
                try {
                    Pattern pattern = Pattern.compile(rule, Pattern.CASE_INSENSITIVE);
                    final Matcher matcher = pattern.matcher(Body);
                    if ( matcher.find() && matcher.groupCount() >= 1 ) {
                        mPrice = (int) Float.parseFloat( matcher.group( 1 ) );
                        mPriceCategory = Global.GetPrefString( prefCaption, "" );
                        break;
                    }
                } catch ( RuntimeException e ) {
                    DebugApp.AddErrorToLog( null, e );
                }
            }
        }

        /**
         * An empty sender preference matches every sender; otherwise the raw address must match
         * exactly.
         */
        private boolean isSender( String prefSender ) {
            final String sender = Global.GetPrefString(prefSender);
            return sender.isEmpty() || sender.equals( Sender );
        }

        private ArrayList<String> getRuleList( String prefList ) {
            return new ArrayList<String>(
                    Arrays.asList( TextUtils.split( Global.GetPrefString( prefList, "" ), "\n" ) ) );
        }

        private boolean isBodyToExcludeFromPrice() {
            // An empty line excludes nothing, as an empty hide rule hides nothing.
            for ( String exclude: mExcludePriceBodyTextList )
                if ( !exclude.isEmpty() && Body.contains( exclude ) )
                    return true;
            return false;
        }

        /**
         * True while the item is less than MAX_DAYS_BEFORE days older than the today value fixed
         * by DateTime.SetTodayLong. It does not recompute today itself.
         */
        boolean IsFreshDate() {
            return DateTime.SavedTodayLong - Date < MAX_DAYS_BEFORE * DateTime.MillsInDay;
        }

        /**
         * Only the body is encoded; the sender and date are written as they are.
         */
        String ToPrefString() {
            return Sender + SEP_PREF + String.valueOf( Date ) + SEP_PREF + Uri.encode( mBodyOriginal );
        }

        /**
         * Delegates to Compare, so List, RemovedList.contains and remove all agree on identity.
         * Passing an object that is not an SMSItem throws ClassCastException.
         */
        @Override
        public boolean equals(Object o) {
            return Compare( this, (SMSItem) o ) == 0;
        }

        /**
         * Uses the provider ID as the notification id. Math.toIntExact throws ArithmeticException
         * when the ID does not fit in an int.
         */
        private int GetNotificationID() {
            return Math.toIntExact(ID);
        }

        /**
         * Looks for an active notification with this class's tag and the given id, so re-running
         * Update does not post a second notification for the same message.
         */
        boolean isNotificationExists( int notifyId ) {
            final NotificationManager nm = (NotificationManager) Global.Context.getSystemService( Context.NOTIFICATION_SERVICE );
            final StatusBarNotification[] lst = nm.getActiveNotifications();
            for ( StatusBarNotification status: lst )
                if ( NOTIF_TAG_SMS_ITEM.equals( status.getTag() ) && status.getId() == notifyId )
                    return true;
            return false;
        }

        /**
         * Posts a notification that shows this item's notification-type view. Swiping it away
         * fires the CloseSMS intent, which closes the item just as the close button does. Nothing
         * happens unless the smsNotification preference is on. The id is stored in NotificationID
         * before the duplicate check, so DeleteItem can cancel it.
         */
        void AddNotification() {
            if ( !Global.GetPref( "smsNotification", false ) )
                return;
            NotificationID = GetNotificationID();
            if ( isNotificationExists( NotificationID ) )
                return;

            RemoteViews views = CreateRemoteViews( null, WidgetType.Notification, false );

            NotificationCompat.Builder builder = new NotificationCompat.Builder( Global.Context, Global.SMS_NOTIFICATION_CHANNEL_ID );
            builder.setSmallIcon( android.R.drawable.stat_notify_chat )
                   .setLargeIcon( BitmapFactory.decodeResource( Global.Context.getResources(), android.R.drawable.stat_notify_chat ) )
                   .setContent( views )
                   .setCustomBigContentView( views )
                   .setDefaults(NotificationCompat.DEFAULT_ALL)
                   .setAutoCancel( true )
                   .setDeleteIntent( Widget.CreatePIntent( CreateDeleteSMSIntent( false ) ) );
            NotificationManager nm = (NotificationManager) Global.Context.getSystemService( Context.NOTIFICATION_SERVICE );
            nm.notify( NOTIF_TAG_SMS_ITEM, NotificationID, builder.build() );
        }

        Intent CreateDeleteSMSIntent( boolean goHome ) {
            return CreateIntent("CloseSMS", goHome, true);
        }

        Intent CreateSetActiveSMSIntent( boolean goHome, boolean passExtras ) {
            return CreateIntent("SetSMSActive", goHome, passExtras);
        }

        /**
         * With passExtras, the item's ItemID, sender and displayed body are added, which are the
         * values GetItemByID matches on. GoHome is always set explicitly here.
         */
        Intent CreateIntent( String action, boolean goHome, boolean passExtras ) {
            final Intent intent = Widget.CreateWidgetActionIntent( action );
            if ( passExtras )
                intent.putExtras( GetExtras() );
            intent.putExtra( "GoHome", goHome );
            return intent;
        }

        Bundle GetExtras() {
            Bundle extras = new Bundle();
            extras.putLong( SMSIDExtra, ItemID );
            extras.putString( SMSSenderExtra, Sender );
            extras.putString( SMSBodyExtra, Body );
            return extras;
        }

        Intent CreateOpenSMSMenuIntent() {
            return CreateIntent( "OpenSMSMenu", false, true );
        }

        Intent CreateViewSMSIntent() {
            return CreateIntent( "ViewSMS", false, true );
        }

        /**
         * NEW_TASK is needed because the intent is started from the application context rather
         * than from an activity.
         */
        Intent CreateStartSMSActivityIntent() {
            final Intent intent = new Intent( Intent.ACTION_VIEW );
            intent.setData(Uri.fromParts("sms", Sender, null));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            return intent;
        }

        /**
         * Scans every SMS row until the address matches exactly and returns its thread_id. Returns
         * 0 when no row matches or the query fails.
         */
        int GetThreadIDByAddress(String address) {
            final Uri uri = Uri.parse( "content://sms" );
            final String[] projection = new String[] { "_id", "thread_id", "address" };
            Cursor cursor = EventList.GetCursor( uri, projection, null, null, null, true );
            int threadID = 0;
            if ( cursor != null ) {
                while ( cursor.moveToNext() )
                    if ( address.equals( cursor.getString( 2 ) ) ) {
                        threadID = cursor.getInt( 1 );
                        break;
                    }
                EventList.CloseCursor( cursor );
            }
            return threadID;
        }

        /**
         * Performs the same scan as GetThreadIDByAddress and returns the same column-1 value.
         */
        int GetSMSIDByAddress(String address) {
            final Uri uri = Uri.parse( "content://sms" );
            final String[] projection = new String[] { "_id", "thread_id", "address" };
            Cursor cursor = EventList.GetCursor( uri, projection, null, null, null, true );
            int threadID = 0;
            if ( cursor != null ) {
                while ( cursor.moveToNext() )
                    if ( address.equals( cursor.getString( 2 ) ) ) {
                        threadID = cursor.getInt( 1 );
                        break;
                    }
                EventList.CloseCursor( cursor );
            }
            return threadID;
        }

        /**
         * Priced messages show no sender name, close button or border. Plain messages get the
         * close button, a colored border outside notifications, and the notification background.
         * Only ActiveItem shows the full body and the control images; other items show a dimmed
         * short body. Tapping the frame views the SMS in a notification, closes the active item,
         * or activates any other item.
         */
        RemoteViews CreateRemoteViews( ScrollRemoteViewsFactory.ScrollItem scrollItem, WidgetType type, boolean firstScrollItemIsCurrentEvent ) {
            final int frameColor = Global.GetPrefColorDefID("eventListWidgetSMSBorderColor", R.string.constDefaultSMSBorderColor );
            final int inactiveFontColor = ColorTB.FromPrefs("eventListWidgetSMSInactiveColor", R.string.constDefaultSMSInactiveColor);
            RemoteViews remoteViewsTmp = Widget.RemoteViews( R.layout.widget_sms_item, R.layout.widget_sms_item_nosh );
            remoteViewsTmp.setViewVisibility( R.id.spacingBefore, View.GONE );
            // Priced messages leave the sender empty, which also skips the contacts lookup in
            // GetSenderName.
            final String sender = mPriceCategory.isEmpty() ? GetSenderName() : "";
            Widget.SetupTextView( sender, remoteViewsTmp, R.id.SMSItemSender, Global.GetMainFontSize( "phoneEventsFontSize" ), false );
            Widget.SetupTextView( Event.TimeWithDateToString( Date ), remoteViewsTmp, R.id.SMSItemDate, Global.GetMainFontSize( "phoneEventsFontSize" ), true );
            if ( !mPriceCategory.isEmpty() && ActiveItem != this ) {
                remoteViewsTmp.setTextColor( R.id.SMSItemSender, inactiveFontColor );
                remoteViewsTmp.setTextColor( R.id.SMSItemDate, inactiveFontColor );
            }
            remoteViewsTmp.setViewVisibility( R.id.btnClose, View.GONE );
            if (mPriceCategory.isEmpty()) {
                remoteViewsTmp.setViewVisibility( R.id.btnClose, View.VISIBLE );
                if ( type != WidgetType.Notification )
                    remoteViewsTmp = Widget.CreateRemoteViewWithColoredBorder(frameColor, true, remoteViewsTmp, null  );
                Widget.ApplyNotificationBackgroundColor( remoteViewsTmp, R.id.layoutBorderFrameLayout, type );
            }

            // Priced messages are prefixed with their category caption and a space, for example
            // "Food " followed by the body.
            final String body = (!mPriceCategory.isEmpty() ? mPriceCategory + " " : "" ) + Body;
            remoteViewsTmp.setViewVisibility( R.id.SMSItemSender, View.VISIBLE );
            if ( ActiveItem == this ) {
                remoteViewsTmp.setViewVisibility( R.id.buttons, View.GONE );

                remoteViewsTmp.setViewVisibility( R.id.SMSItemBody, View.VISIBLE );
                remoteViewsTmp.setViewVisibility( R.id.imageCollapse, View.VISIBLE );
                remoteViewsTmp.setViewVisibility( R.id.imageOpenSMSMenu, isOpenSMSMenuButtonVisible() ? View.VISIBLE : View.GONE );
                if ( Global.GetPref( "SMS.controlButtons", true ) && type != WidgetType.Notification ) {
                    remoteViewsTmp.setViewVisibility( R.id.buttons, View.VISIBLE );
                    Widget.SetOnClick( remoteViewsTmp, R.id.imageOpenSMSMenu, CreateOpenSMSMenuIntent(), scrollItem );
                    final Intent setActiveSMSIntent = CreateSetActiveSMSIntent(false, false);
                    Widget.SetOnClick( remoteViewsTmp, R.id.imageCollapse, setActiveSMSIntent, scrollItem );
                    if ( type == WidgetType.Notification )
                        remoteViewsTmp.setViewVisibility( R.id.imageCollapse, View.GONE );
                    else
                        remoteViewsTmp.setViewVisibility( R.id.imageCollapse, View.VISIBLE );
                }
                Widget.SetupTextView( body, remoteViewsTmp, R.id.SMSItemBody, Global.GetMainFontSize( "phoneEventsFontSize" ), ActiveItem != this );
                remoteViewsTmp.setTextViewText( R.id.SMSItemBodyShort, "" );
            } else {
                remoteViewsTmp.setViewVisibility( R.id.SMSItemBody, View.GONE );
                remoteViewsTmp.setViewVisibility( R.id.imageCollapse, View.GONE );
                remoteViewsTmp.setViewVisibility( R.id.imageOpenSMSMenu, View.GONE );
                Widget.SetupTextView( body, remoteViewsTmp, R.id.SMSItemBodyShort, Global.GetSmallFontSize(null), true );
                remoteViewsTmp.setTextColor( R.id.SMSItemBodyShort, inactiveFontColor );
            }
            Widget.SetOnClick( remoteViewsTmp, R.id.btnClose, CreateDeleteSMSIntent(false), scrollItem );

            if ( type == WidgetType.Notification )
                Widget.SetOnClick(remoteViewsTmp, R.id.SMSItemFrameLayout, CreateViewSMSIntent(), scrollItem );
            else if ( ActiveItem == this )
                Widget.SetOnClick(remoteViewsTmp, R.id.SMSItemFrameLayout, CreateDeleteSMSIntent(false), scrollItem );
            else
                Widget.SetOnClick(remoteViewsTmp, R.id.SMSItemFrameLayout, CreateSetActiveSMSIntent(false, true), scrollItem);
            return remoteViewsTmp;
        }

        /**
         * False for empty bodies and for total rows with Date 0.
         */
        public boolean isOpenSMSMenuButtonVisible() {
            return !Body.isEmpty() && Date != 0;
        }

        /**
         * Looks up the contact display name for the address. Falls back to the raw address when
         * there is no match, the query fails or the column cannot be read.
         */
        String GetSenderName() {
            String contactName = Sender; //initial value is the number
            final Cursor cursor = EventList.GetCursor( Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                                 Uri.encode(Sender)), new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null, true);
            if ( cursor != null ) {
                if ( cursor.moveToFirst() ) {
                    try {
                        contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    } catch ( Exception e ) {
                        DebugApp.AddErrorToLog( null, e );
                    }
                }
                EventList.CloseCursor( cursor );
            }
            return contactName;
        }

        /**
         * Queues a calendar event at the message time, with the sender name and body, on the
         * database write thread. It then closes the SMS, persisting that, and redraws. The toast
         * is shown from the calling thread.
         */
        void saveSMSToCalendar() {
            final CalendarEvent.GoogleCalendarEvent gcEvent =
                    new CalendarEvent().new GoogleCalendarEvent(CalendarEvent.GetNextMaxID(),
                            Global.GetPrefStringAsInt("defaultCalendar", 1), Date, Date, true,
                            GetSenderName(), Body, "", "", "" );
            Global.WriteToDBThread.Add( new CalendarEventEditor().new AddEventAction( gcEvent, false ) );
            Toast.makeText( Global.Context, Global.Context.getString( R.string.calendarEventCreatedFromSMS ), Toast.LENGTH_LONG ).show();

            Global.WSSMSList.DeleteItem( this, true, true );
            ContextMenu.GoHome( null );
            Global.WSSMSList.SetNeedsUpdate();
            Global.ScrollRemoteFactorySetNeedUpdate();
            Global.EventList().NotifyToDraw("SaveSMS", false, true);
        }
    }

    /**
     * A synthetic total row. Its Date is the day value for DaySum rows and 0 for CatSum and
     * AllCatSum rows, which Compare places after all dated items.
     */
    class SMSPriceItem extends SMSItem {
        final SPSPriceType mType;
        boolean mIsCollapsed = false;

        /**
         * The super call runs SetBody on an empty body. The total text and caption are set
         * afterwards, which overrides any category SetPrice may have chosen, and rows start
         * collapsed.
         */
        SMSPriceItem( long date, String caption, Integer price, SPSPriceType type ) {
            super( 0, "", "", date, false );
            mType = type;
            Body = GetPriceBody( caption, price );
            applyHideRule();
            mPriceCategory = caption;
            mIsCollapsed = true;
        }
        /**
         * Returns an empty string for a missing or non-positive price. Otherwise it returns the
         * caption, one sum sign for DaySum or two for the other types, " = ", the price and the
         * unit from sms_price_cat_dimension. Example: Food with 130 as a DaySum reads "Food ∑ =
         * 130" followed by the unit.
         */
        private String GetPriceBody( String caption, Integer price ) {
            StringBuilder result = new StringBuilder();
            if ( price != null && price > 0 )
                result.append( caption ).append( mType == SPSPriceType.DaySum ? " \u2211 = " : " \u2211\u2211 = " ).append( price ).append( Global.GetPrefString( "sms_price_cat_dimension" ) );
            return result.toString();
        }

        /**
         * Always shows the short body and a date label, never the sender. The close button is
         * hidden for totals with Date 0, dimmed text marks days other than today, and tapping the
         * frame toggles collapse.
         */
        @Override
        RemoteViews CreateRemoteViews( ScrollRemoteViewsFactory.ScrollItem scrollItem, WidgetType type, boolean firstScrollItemIsCurrentEvent ) {
            final int inactiveFontColor = ColorTB.FromPrefs( "eventListWidgetSMSInactiveColor", R.string.constDefaultSMSInactiveColor );
            final RemoteViews result = Widget.RemoteViews( R.layout.widget_sms_item, R.layout.widget_sms_item_nosh );
            result.setViewVisibility( R.id.spacingBefore, firstScrollItemIsCurrentEvent ? View.VISIBLE : View.GONE );

            Widget.SetupTextView( DaysToToString(), result, R.id.SMSItemDate, Global.GetMainFontSize( "phoneEventsFontSize" ), true );
            result.setTextColor( R.id.SMSItemDate, inactiveFontColor );
            result.setViewVisibility( R.id.SMSItemSender, View.GONE );
            result.setViewVisibility( R.id.btnClose, Date == 0 ? View.GONE : View.VISIBLE );
            result.setViewVisibility( R.id.SMSItemBody, View.GONE );

            result.setViewVisibility( R.id.imageCollapse, View.GONE );
            result.setViewVisibility( R.id.imageOpenSMSMenu, (ActiveItem == this && isOpenSMSMenuButtonVisible()) ? View.VISIBLE : View.GONE );

            Widget.SetupTextView( Body, result, R.id.SMSItemBodyShort, Global.GetSmallFontSize(null), false );
            if ( !DateTime.IsTodayDate( Date ) )
                result.setTextColor( R.id.SMSItemBodyShort, inactiveFontColor );

            Widget.SetOnClick( result, R.id.btnClose, CreateDeleteAllDayPriceSMSIntent(), scrollItem );
            final Intent intent = CreateSMSPriceCollapseIntent();
            Widget.SetOnClick( result, R.id.SMSItemFrameLayout, intent, scrollItem );

            return result;
        }

        /**
         * The short weekday name followed by Event's days-to text for that day.
         */
        private String DaysToToString() {
            return DateTime.ToWeekDayShort( Date ) + " " + Event.DaysToToString(DateTime.GetDate( Date ));
        }

        /**
         * Carries the row's Date and category, so closeSMSAllDayPrice can close every item of that
         * day and category. GoHome is true.
         */
        Intent CreateDeleteAllDayPriceSMSIntent() {
            return CreateIntent( "CloseSMSAllDayPrice", true, true )
                    .putExtra(SMSDate, Date)
                    .putExtra(SMSPriceCategory, mPriceCategory);
        }

        /**
         * Carries the Date, category and body, which are the three values collapseSMSItem matches
         * exactly.
         */
        Intent CreateSMSPriceCollapseIntent() {
            return CreateIntent( "SMSPriceCollapseIntent", true, true )
                    .putExtra(SMSDate, Date)
                    .putExtra(SMSPriceCategory, mPriceCategory)
                    .putExtra(SMSBody, Body);
        }
    }
}
