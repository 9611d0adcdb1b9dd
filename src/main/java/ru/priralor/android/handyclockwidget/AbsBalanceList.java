/*
 * Keeps accounts, each holding an ordered set of balances, and renders them three ways: as nested
 * RemoteViews rows for a home-screen widget, as one joined string when word wrap is on, and as
 * ordinary Android views inside an event list through the inner BalanceEvent. Subclasses fill
 * AccountList through ReadAccountList and supply the app package, activity and update intent.
 * Whether a balance is shown depends on preferences and on a reset baseline kept in
 * Global.Prefs_2. SetCurrentValueAsReseted stores the current values as that baseline, and later
 * changes are measured against it. Code that walks AccountList synchronizes on the list instance,
 * and static counters number accounts and balances across all instances.
 */
package ru.priralor.android.handyclockwidget;

import android.annotation.SuppressLint;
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
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.TreeSet;

abstract public class AbsBalanceList extends WidgetSource {
    /**
     * Accounts with more balances than this get a collapsible row in the event view, where only
     * the first balance and changed ones show until the row is expanded.
     */
    public static final int cMaxBalanceCountForExpanding = 6;
    /**
     * Unit strings longer than this are cut in widget text, and the same value is passed to the
     * Event constructor.
     */
    private static final int cMaxUnitsWidgetLength = 5;
    static final String cClassName = "BalanceEvent";
    private static final int MAX_REMOTEVIEWS_BALANCE_COUNT = 50;
    /**
     * Shared by every instance and only ever incremented, except that ReadTestAccountList resets
     * both ID counters to zero. Balance IDs feed the preference keys built in GetKeySuffix, so a
     * different numbering reads different stored reset values.
     */
    private static int BalanceMaxID = 0;
    private static int BalanceMaxSortOrder = 0;
    private static int AccountMaxID = 0;
    /**
     * Built once from the first color given to GetBackGroundBitmap and then reused by every
     * instance, whatever color later callers pass.
     */
    private static BitmapDrawable mBackGroundBitmap = null;
    /**
     * Keyed by account ID. LinkedHashMap keeps insertion order, which is the order accounts appear
     * in the widget, the text and the event view. Iterations elsewhere lock on this object.
     */
    public LinkedHashMap<Long, BaseAccount> AccountList = new LinkedHashMap<Long, BaseAccount>();
    /**
     * Set by the BalanceEvent constructor, so UpdateAccountList can drop that event's cached view
     * when data is reloaded.
     */
    BalanceEvent Event = null;
    boolean LastUpdateSuccess = true;
    private String KeyEnabled;
    private int BalanceEventSortOrder;
    /**
     * Orders the balances inside every BaseAccount TreeSet, so it must be created before any
     * account is built.
     */
    private Comparator<BaseBalance> mComparator = new MyComparator();
    /**
     * Read by MyComparator and applies to price accounts only.
     */
    boolean SortByPriceAlp = false;
    private String AppCaption;
    String TapAction;

    public AbsBalanceList(String KeyEnabled, int BalanceEventSortOrder, String AppCaption, String TapAction) {
        super( AppCaption );

        this.KeyEnabled = KeyEnabled;
        this.BalanceEventSortOrder = BalanceEventSortOrder;
        this.AppCaption = AppCaption;
        this.TapAction = TapAction;
    }

    public String toString() {
        String result = "";
        for ( BaseAccount Account : AccountList.values() ) {
            result += "--------------------------\n\n" + Account.toString();
        }
        return result;
    }

    @Override
    protected void onChangeCO( Uri uri ) {
        // Logs only the last path segment of the changed content URI, or "null", before
        // delegating.
        EventLog.WriteWithMs(Name + ".onChangeCO() " + (uri != null ? uri.getLastPathSegment() : "null" ));
        OnChange( uri );
    }

    /**
     * Empty hook here; package-private and non-final, so subclasses can override it to react to
     * content changes.
     */
    void OnChange( Uri uri ) {

    }

    boolean ShowEventType() {
        // The preference key comes from the constructor and defaults to off. When it is off,
        // CreateRemoteViews returns null.
        return Global.GetPref( KeyEnabled, false );
    }

    abstract String GetActivityName();

    abstract String GetPackageName();

    protected void UpdateAccountList(All mode) {
        // The cache is invalidated before reading, so the next event view build uses the reloaded
        // accounts.
        if ( Event != null ) Event.InvalidateCache();
        ReadAccountList( mode, UpdateWidget.Yes );
    }

    protected void ReadTestAccountList() {
        // Resetting the counters makes the sample data get the same IDs, and so the same
        // reset-value keys, on every call.
        AbsBalanceList.BalanceMaxID = 0;
        AbsBalanceList.AccountMaxID = 0;
        synchronized (this) {
            AccountList.clear();
            // These balances go in through TreeSet.add, not Add, so AfterCreate does not run:
            // units stay unconverted and no reset values are loaded.
            BaseAccount account = new BaseAccount( "Namea", DateTime.SavedNowLong );
            account.add(new BaseBalance(account, 20, "", "р", "blaр", 0 ));
            account.add(new BaseBalance(account, 50, "", "Mb", "blaMb", 25 ));
            account.add(new BaseBalance(account, 60, "", "min", "blaMin", 25 ));
            account.add(new BaseBalance(account, 70, "", "count", "blaSMS", 2 ));
            account.add(new BaseBalance(account, 80, "", "count", "blaSMS2", 3 ));
            AccountList.put( account.ID, account );
            account = new BaseAccount( "Nameb", DateTime.SavedNowLong );
            account.add(new BaseBalance(account, 120, "", "р", "blaр", 1.25 ));
            AccountList.put( account.ID, account );
            account = new BaseAccount( "Namec", DateTime.SavedNowLong );
            account.add(new BaseBalance(account,130, "", "р", "blaр", 0 ));
            account.add(new BaseBalance(account,80, "", "Mb", "blaMb", 0 ));
            AccountList.put( account.ID, account );
            account = new BaseAccount( "Named", DateTime.SavedNowLong );
            account.add(new BaseBalance(account,140, "", "р", "blaр", 0 ));
            AccountList.put( account.ID, account );
            account = new BaseAccount( "Namee", DateTime.SavedNowLong );
            account.add(new BaseBalance(account,150, "", "р", "blaр", 0 ));
            AccountList.put( account.ID, account );
            account = new BaseAccount( "Namef", DateTime.SavedNowLong );
            account.add(new BaseBalance(account,140, "", "р", "blaр", 0 ));
            AccountList.put( account.ID, account );
            account = new BaseAccount( "Nameg", DateTime.SavedNowLong );
            account.add(new BaseBalance(account,150, "", "р", "blaр", 0 ));
            AccountList.put( account.ID, account );
            account = new BaseAccount( "Promo", DateTime.SavedNowLong );
            // Set before the balances are added, because MyComparator reads the owner's price flag
            // to choose caption order, which the Russian product names below exercise.
            account.mIsPriceAccount = true;
            account.add(new BaseBalance(account,10, "", "р", "Молоко", 9 ));
            account.add(new BaseBalance(account,150, "", "р", "Сметана", 0 ));
            account.add(new BaseBalance(account,15, "", "р", "Кефир", 17 ));
            account.add(new BaseBalance(account,150, "", "р", "Сок с разницей в цене вишневый", 160 ));
            account.add(new BaseBalance(account,151, "", "р", "Сок с разницей в цене ананасовый", 160 ));
            account.add(new BaseBalance(account,10, "", "р", "Сок очень вкусный или не очень вкусный", 23 ));
            account.add(new BaseBalance(account,150, "", "р", "  Продукт с пробелом в начале ", 145 ));
            account.add(new BaseBalance(account,10, "", "р", "Продукт такой же как и предыдущий", 12 ));
            account.add(new BaseBalance(account,10, "", "р", "Продукт такой же как и предыдущий, но с отличием", 12 ));
            AccountList.put( account.ID, account );
        }
    }

    @Override
    public RemoteViews CreateRemoteViews(WidgetType type) {
        // A null scroll item is passed, which is what the scrolling factory overload uses to tell
        // a plain widget apart.
        return CreateRemoteViews( type, null );
    }

    public RemoteViews CreateRemoteViews(WidgetType type, ScrollRemoteViewsFactory.ScrollItem scrollItem) {
        RemoteViews resultView = null;
        if ( ShowEventType() ) {
            float fontSize = Global.GetMainFontSize( "balanceFontSize" );
            // Starts from a fresh layout and empties both roots; accounts go to the vertical root
            // in separate-line mode and to the horizontal root otherwise.
            resultView = new RemoteViews(Global.Context.getPackageName(), R.layout.widget_balance_account_list );
            resultView.removeAllViews( R.id.accountListRootHor );
            resultView.removeAllViews( R.id.accountListRootVert );
            if ( AccountList == null )
                AccountList = new LinkedHashMap<Long, BaseAccount>();
            // Computed up front because the word-wrap branch needs it; the per-account branch
            // prints each account's own update time instead.
            BaseAccount LastUpdateTimeAccount = GetLastUpdateTime();
            if( ! Global.GetPref("balanceBYWordWrap", false) ) {
                synchronized (this) {
                    int ItemsCount = 0;
                    // Price accounts and accounts whose balance set is empty are skipped. This
                    // uses TreeSet.isEmpty, not the preference-aware IsEmpty.
                    for (BaseAccount account : AccountList.values()) {
                        if (!account.isEmpty() && !account.mIsPriceAccount) {
                            RemoteViews vAccount = Widget.RemoteViews(R.layout.widget_balance_account, R.layout.widget_balance_account_nosh);
                            ClearRVImages( vAccount );
                            vAccount.removeAllViews(R.id.balanceValueRoot);
                            if (Prefs.mBalanceAccountShowCaption)
                                Widget.SetText(vAccount, R.id.balanceAccount, " " + account.Caption + ": ", GetAccountColor(), fontSize, true);
                            else
                                vAccount.setViewVisibility(R.id.balanceAccount, View.GONE);
                            // When this preference is on, the account's status text is placed
                            // before its balances. For a base account GetStatus is always OK, so
                            // the text is empty and AddRemoteViewsText adds nothing.
                            if ( Global.GetPref( "balanceShowUpdateErrorInWidget", false ) )
                                AddRemoteViewsText( vAccount, R.id.balanceValueRoot, account.GetStatusText(), GetAccountColor(), fontSize, true, Padding.DoPadding, scrollItem );
                            if (Global.GetPref("balanceAccountShowIcon", true)) {
                                vAccount.setViewVisibility(R.id.accountImage, View.VISIBLE);
                                account.ApplyIconToRemoteViews(vAccount);
                            }
                            int balanceIndex = 0;
                            int accountWidgetBalanceCount = 0;
                            // Balances are listed when the account is OK or error display is off.
                            // Otherwise the else branch bumps the counter so the row still
                            // appears, carrying only its status text.
                            if ( account.GetStatus() == Status.OK || ! Global.GetPref( "balanceShowUpdateErrorInWidget", false ) ) {
                                // A first pass counts visible balances so the second pass knows
                                // which one is last and gets the update time, and which ones need
                                // a trailing comma.
                                for ( BaseBalance Balance : account )
                                    if ( Balance.InWidget() )
                                        accountWidgetBalanceCount++;
                                for (BaseBalance Balance : account) {
                                    // The limit counts balances across all accounts. The check
                                    // runs before the increment, so up to 51 balance views are
                                    // added before the loop stops.
                                    if ( ItemsCount > MAX_REMOTEVIEWS_BALANCE_COUNT )
                                        break;
                                    if (Balance.InWidget()) {
                                        ItemsCount++;
                                        RemoteViews vBalance = new RemoteViews(Global.Context.getPackageName(), R.layout.widget_balance_value_root);
                                        vBalance.removeAllViews(R.id.balanceValueRoot);
                                        // A per-balance caption is shown only with separate lines
                                        // and captions on, and only when the account has more than
                                        // one balance. The first balance in the account gets the
                                        // short caption length.
                                        if (Prefs.mBalanceAccountSeparateLine && Prefs.mBalanceShowCaption && account.size() > 1 )
                                            AddRemoteViewsText( vBalance, R.id.balanceValueRoot, Balance.GetCaptionForWidget( balanceIndex == 0 ) + " ", GetAccountColor(), fontSize, true, Padding.NoPadding, scrollItem );
                                        // A text value replaces all numeric parts. Otherwise
                                        // value, per-day minus, per-day plus and last change are
                                        // added in that order, and empty parts add no view.
                                        if ( Balance.TextValue.length() > 0 )
                                            AddRemoteViewsText( vBalance, R.id.balanceValueRoot, Balance.TextValue, Balance.GetColor(), fontSize, true, Padding.DoPadding, scrollItem );
                                        else {
                                            AddRemoteViewsText( vBalance, R.id.balanceValueRoot, Balance.GetValueWithUnitsText(true), Balance.GetColor(), fontSize, true, Balance.GetValuePadding(), scrollItem );
                                            AddRemoteViewsText( vBalance, R.id.balanceValueRoot, Balance.GetPerDayMinusText(true), Balance.GetPerDayMinusColor(), fontSize, true, Padding.NoPadding, scrollItem );
                                            AddRemoteViewsText( vBalance, R.id.balanceValueRoot, Balance.GetPerDayPlusText(true), Balance.GetPerDayPlusColor(), fontSize, true, Padding.NoPadding, scrollItem );
                                            AddRemoteViewsText( vBalance, R.id.balanceValueRoot, Balance.GetLastChangeText(true), Balance.GetLastChangeColor(), fontSize, true, Padding.NoPadding, scrollItem );
                                        }
                                        // Example: with three visible balances, index 2 is the
                                        // last one and gets the account update time.
                                        // GetUpdateTimeText returns empty unless the widget
                                        // update-time preference is on.
                                        if (balanceIndex == accountWidgetBalanceCount - 1)
                                            AddRemoteViewsText( vBalance, R.id.balanceValueRoot, " " + account.GetUpdateTimeText(true), GetAccountColor(), fontSize, true, Padding.DoPadding, scrollItem );
                                        vAccount.addView(R.id.balanceValueRoot, vBalance);
                                        // In separate-line mode each balance row is pushed at once
                                        // and a fresh container with no caption and hidden images
                                        // takes over. The container left at the end is added after
                                        // the loop.
                                        if (Prefs.mBalanceAccountSeparateLine && Prefs.mBalanceShowCaption) {
                                            resultView.addView(R.id.accountListRootVert, vAccount);
                                            vAccount = Widget.RemoteViews(R.layout.widget_balance_account, R.layout.widget_balance_account_nosh);
                                            vAccount.setViewVisibility(R.id.balanceAccount, View.GONE);
                                            ClearRVImages( vAccount );
                                        }
                                        else if (balanceIndex < accountWidgetBalanceCount - 1)
                                            AddRemoteViewsText( vBalance, R.id.balanceValueRoot, ", ", Balance.GetValueColor(), fontSize, true, Padding.NoPadding, scrollItem );
                                        balanceIndex++;
                                        // The check follows the increment, so after the seventh
                                        // visible balance an ellipsis is added and the rest of the
                                        // account is skipped.
                                        if (balanceIndex > 6) {
                                            AddRemoteViewsText( vBalance, R.id.balanceValueRoot, "...", Balance.GetColor(), fontSize, true, Padding.DoPadding, scrollItem );
                                            break;
                                        }
                                    }
                                }
                            } else
                                accountWidgetBalanceCount++; //показываем, если хотя бы один
                            if ( accountWidgetBalanceCount > 0 ) {
                                if (Prefs.mBalanceAccountSeparateLine)
                                    resultView.addView(R.id.accountListRootVert, vAccount);
                                else
                                    resultView.addView(R.id.accountListRootHor, vAccount);
                            }
                        }
                    }
                }
            } else {
                // In word-wrap mode everything is joined into one string by GetText. Only a
                // non-home widget type gets the click flag on that text.
                String str = GetText( false, true, LastUpdateTimeAccount );
                if ( str.length() > 0 )
                    AddRemoteViewsText( resultView, R.id.accountListRootHor, str, GetAccountColor(), fontSize, type != WidgetType.Home, Padding.NoPadding, scrollItem );
            }
            // With hide-without-changes on, tapping sends a broadcast that carries the reset flag,
            // presumably so current values become the new baseline. Otherwise the configured tap
            // action opens.
            if (Prefs.mHideWithoutChanges) {
                Intent i = new Intent("ru.priralor.android.handyclockwidget.WIDGET_ACTION").putExtra("BalanceResetLastChanges", true );
                Widget.SetOnClick(resultView, R.id.accountListRoot, i, scrollItem );
            } else {
                SetTapActionPIntent( resultView, R.id.accountListRoot, scrollItem );
            }
        }
        return resultView;
    }

    static void ClearRVImages(RemoteViews vAccount) {
        // Every status and action image is hidden first; callers turn back on only the ones they
        // need, such as the account icon.
        vAccount.setViewVisibility(R.id.accountImage, View.GONE);
        vAccount.setViewVisibility(R.id.accountExpandImage, View.GONE);
        vAccount.setViewVisibility(R.id.accountSortImage, View.GONE);
        vAccount.setViewVisibility(R.id.accountUpdating, View.GONE);
        vAccount.setViewVisibility(R.id.accountToUpdate, View.GONE);
        vAccount.setViewVisibility(R.id.accountUpdateError, View.GONE);
    }

    static void AddRemoteViewsText(RemoteViews resultView, int rootId, String str, ColorTB color, float fontSize, boolean hasIntent, Padding padding, ScrollRemoteViewsFactory.ScrollItem scrollItem) {
        // Empty strings add no view, so callers can pass optional parts such as a zero per-day
        // change without checking them first.
        if ( str.length() > 0 ) {
            RemoteViews vRoot;
            // The padded layouts are used for values that should stand out: warnings through
            // GetValuePadding, status text, update time and the ellipsis.
            if ( padding == Padding.DoPadding )
                vRoot = Widget.RemoteViews(R.layout.text_image_background_padding, R.layout.text_image_background_padding_nosh );
            else
                vRoot = Widget.RemoteViews(R.layout.text_image_background, R.layout.text_image_background_nosh );
            Widget.SetText( vRoot, R.id.textText, str, color, fontSize, hasIntent );
            resultView.addView(rootId, vRoot);
        }
    }

    void SetTapActionPIntent(RemoteViews resultView, int viewId, ScrollRemoteViewsFactory.ScrollItem scrollItem) {
        Widget.SetOnClick( resultView, viewId, GetTapActionIntent( this ), scrollItem );
    }

    static Intent GetTapActionIntent(AbsBalanceList list) {
        // The action is resolved from the stored tap action and the app name built from the
        // subclass package and activity. The other arguments are fixed null, null and 0.
        return AppSelectPreference.GetActionIntent( list.TapAction, AppSelectPreference.GetAppName(list.GetPackageName(), list.GetActivityName()), null, null, 0 );
    }

    /**
     * A new ColorTB is built on each call from the account color preference, with fixed defaults
     * for text and a transparent background.
     */
    static ColorTB GetAccountColor() { return new ColorTB("balanceAccountColor", R.string.constDefaultBalanceAccountColor, R.string.constDefaultTransparentColor ); }

    /**
     * Despite the name, this returns the non-empty account with the smallest UpdateTime, meaning
     * the least recently updated one. Ties keep the earlier account, and it returns null when
     * every account counts as empty.
     */
    BaseAccount GetLastUpdateTime() {
        BaseAccount acc = null;
        synchronized (this) {
            // Uses the preference-aware IsEmpty, so price accounts always take part and non-price
            // accounts need at least one selected balance.
            for (BaseAccount account : AccountList.values())
                if ((acc == null || acc.UpdateTime > account.UpdateTime) && ! account.IsEmpty() )
                    acc = account;
        }
        return acc;
    }

    String GetText(boolean expandPrice, boolean inWidget, BaseAccount LastUpdateTimeAccount ) {
        String result = "";
        synchronized (this) {
            for (BaseAccount account : AccountList.values())
                if (! account.mIsPriceAccount ) {
                    // Each account adds "Caption: text " when its text is non-empty, plus a
                    // newline in separate-line mode. Price accounts are left out here too.
                    String curText = account.GetBalanceText( expandPrice, inWidget );
                    if (curText.length() > 0 ) {
                        if (Prefs.mBalanceAccountShowCaption)
                            result += ( account.Caption == null ? "null" : account.Caption ) + ": ";
                        result += curText + " ";
                        if (Prefs.mBalanceAccountSeparateLine)
                            result += "\n";
                    }
                }
        }
        // The stale account's age is appended only once it passes the threshold in
        // IsUpdateTimeVisible.
        if ( LastUpdateTimeAccount != null && IsUpdateTimeVisible( LastUpdateTimeAccount.UpdateTime ) )
            result += GetUpdateTimeText(LastUpdateTimeAccount, true);
        return result;
    }

    /**
     * Counts balances visible in the widget across all accounts, price accounts included, unlike
     * the rendering loops that skip those.
     */
    int GetItemCount() {
        int result = 0;
        synchronized (this) {
            for (BaseAccount account : AccountList.values())
                for (BaseBalance Balance : account)
                    if ( Balance.InWidget() )
                        result++;
        }
        return result;
    }

    private boolean IsUpdateTimeVisible(long AUpdateTime) {
        boolean result = false;
        // An UpdateTime of zero means no update time and is never shown.
        if (AUpdateTime != 0) {
            int interval = Global.GetPrefStringAsInt( "balanceBYUpdateTimeThreshold", 60 );
            // The threshold preference is in minutes, defaulting to 60, which is 3,600,000 ms. An
            // account updated two hours ago passes it and one updated ten minutes ago does not.
            if (DateTime.NowLong() - AUpdateTime >= 1000 * 60 * interval)
                result = true;
        }
        return result;
    }

    /**
     * Returns an empty string for null, so callers can pass the result of GetLastUpdateTime
     * directly.
     */
    static String GetUpdateTimeText(BaseAccount LastUpdateTimeAccount, boolean includeCaption) {
        String result = "";
        if (LastUpdateTimeAccount != null )
            if (includeCaption)
                result = LastUpdateTimeAccount.Caption + ": " + DateTime.IntervalFromNowToString( LastUpdateTimeAccount.UpdateTime, true );
            else
                result = DateTime.IntervalFromNowToString( LastUpdateTimeAccount.UpdateTime, true );
        return result;
    }

    BitmapDrawable GetBackGroundBitmap(ColorTB color) {
        if (mBackGroundBitmap == null ) {
            // A 100x50 bitmap: a full rounded rect in the text color is drawn first, then an
            // opaque fill in the background RGB inset by one pixel. What stays visible of the
            // first rect is a one-pixel border.
            Bitmap bitmap = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint p = new Paint();
            // The alpha of the background is dropped, so the fill is always fully opaque.
            p.setColor(Color.rgb(Color.red(color.Background), Color.green(color.Background), Color.blue(color.Background)));
            Paint border = new Paint();
            border.setColor( color.Text );
            canvas.drawRoundRect(new RectF(0, 0, 100, 50), 5, 5, border);
            canvas.drawRoundRect(new RectF(1, 1, 99, 49), 5, 5, p);
            mBackGroundBitmap = new BitmapDrawable(bitmap);
        }
        return mBackGroundBitmap;
    }

    static void PopulateList(AbsBalanceList list, ViewGroup checkBoxContainer, String keySelectedLists, char separator) {
        // Reads every account without a widget refresh, because this only fills a preference
        // screen.
        list.ReadAccountList( All.Yes, UpdateWidget.No );
        synchronized (list) {
            for (BaseAccount acc : list.AccountList.values())
                if ( ! acc.mIsPriceAccount )
                    for (BaseBalance balance : acc)
                        AddListCheckBox(balance.GetIDForPref(acc), acc.Caption + "." + balance.Caption, checkBoxContainer, keySelectedLists, separator);
        }
    }

    static TextUtils.SimpleStringSplitter GetSplitter(String keySelectedLists, char separator) {
        return ListSelectPreference.GetSplitter( keySelectedLists, separator );
    }

    static void AddListCheckBox(String ID, String Caption, ViewGroup checkBoxContainer, String keySelectedLists, char separator) {
        CheckBox btn = new CheckBox(Global.Context);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Global.GetViewSmallFontSize());
        btn.setTag(ID);
        btn.setText(Caption);
        btn.setChecked(false);
        // Each saved token is compared with the tag, and any match checks the box. An empty saved
        // list leaves all boxes unchecked.
        for ( String s : GetSplitter( keySelectedLists, separator ) )
            if (((String) btn.getTag()).equals(s))
                btn.setChecked(true);
        checkBoxContainer.addView(btn);
    }

    @SuppressLint("CommitPrefEdits")
    public void SetCurrentValueAsReseted() {
        // All balances write into one editor so the new baseline is applied in a single batch.
        SharedPreferences.Editor editor = Global.Prefs_2.edit();
        synchronized ( this ) {
            for (BaseAccount account : AccountList.values())
                for (BaseBalance Balance : account)
                    Balance.ResetValues( editor );
        }
        // With test content-provider data the editor is never applied, so the sample reset values
        // are not stored. AfterCreate skips reading them in that mode too.
        if ( ! Prefs.TestContentProviderData() )
            Global.Apply(editor);
    }

    static AbsBalanceList GetByName(String listName1) {
        // Any name other than the BalanceByList store's name maps to the AnyBalanceList store.
        return listName1.equals(Global.Store.WSBalanceByList.Name) ? Global.Store.WSBalanceByList: Global.Store.WSAnyBalanceList;
    }

    /**
     * Gives the same per-account dump as toString with a different separator.
     */
    String GetDegubInfo() {
        String result = "";
        for (BaseAccount account : AccountList.values()) {
            result += "\n----------------------------------\n";
            result += account.toString();

        }
        return result;
    }

    /**
     * Subclasses fill AccountList here. All chooses a full or partial read, and UpdateWidget
     * chooses whether a widget refresh follows.
     */
    abstract void ReadAccountList(All AReadAll, UpdateWidget AUpdateWidget);

    abstract Intent GetUpdateStartAccountServiceIntent(long accountID);

    enum All {Yes, No }
    enum UpdateWidget {Yes, No }
    enum Padding { DoPadding, NoPadding }

    enum Status { OK, Error, Updating }

    /**
     * A TreeSet of balances ordered by the enclosing list's comparator. Balances that compare
     * equal, with the same sort key and the same ID, are kept only once.
     */
    public class BaseAccount extends TreeSet<BaseBalance> {
        public String Caption;
        /**
         * Numbered from the static counter by the two-argument constructor. The no-argument
         * constructor leaves it at zero.
         */
        long ID;
        long UpdateTime = 0;
        String IconUri = null;
        String Plan = "";
        boolean mIsPriceAccount = false;
        /**
         * Toggled from the event view and kept in memory only; it decides whether more than
         * cMaxBalanceCountForExpanding balances are all listed.
         */
        protected boolean IsExpandedInEventView = false;
        boolean IsExpandedWidgetBottom = false;
        boolean IsExpandedWidgetTop = false;
        public BaseAccount() {
            super(mComparator);
        }
        public BaseAccount(String ACaption, long AUpdateTime) {
            super(mComparator);
            ID = ++AccountMaxID;
            Caption = ACaption;
            UpdateTime = AUpdateTime;
        }

        public String toString() {
            String result = "Account ID = " + ID +
                    ", Caption = " + Caption +
                    ", IsPrice = " + mIsPriceAccount +
                    ", LastUpdateTime = " + DateTime.ToString( UpdateTime ) +
                    ", Plan = " + Plan +
                    ", IconUri = " + IconUri;
            for ( BaseBalance balance : this )
                result += "\n" + balance.toString();
            return result;
        }
        String GetBalanceText(boolean ACollapsePrice, boolean AInWidget) {
            String str  = "";
            for (BaseBalance Balance : this) {
                // Stops appending once the text passes 1000 characters and marks the cut with an
                // ellipsis.
                if ( str.length() > 1000 ) { str += " ..."; break; }
                // With ACollapsePrice true only the preference selection counts; otherwise the
                // balance must also be visible in the widget.
                if (Balance.IsSelectedInPrefs( Balance.Account )
                        && (ACollapsePrice || Balance.InWidget())
                        && (ACollapsePrice || Balance.IsVisibleInWidget())
                )
                    str += Balance.GetText( AInWidget ) + ", ";
            }
            // The last two characters, normally the trailing ", ", become "; ". For example "10р,
            // 5Mb, " turns into "10р, 5Mb; " so accounts join cleanly in GetText.
            if ( str.length() >= 2 )
                str = str.substring(0, str.length() - 2 ) + "; ";
            return str;
        }
        public int CompareTo(BaseAccount other) {
            // Orders by account ID difference; equals uses it, so two accounts are equal when
            // their IDs match.
            return (int) (ID - other.ID);
        }
        protected String GetFullCaption() {
            return "[" + Caption + "] ";
        }

        boolean IsEmpty() {
            boolean bResult = false;
            // Price accounts never count as empty. A non-price account is empty unless some
            // balance is selected in preferences, and with the base IsSelectedInPrefs that means
            // unless it has any balance.
            if ( ! mIsPriceAccount ) {
                for( BaseBalance balance : this )
                    if ( balance.IsSelectedInPrefs( balance.Account ) )
                        return false;
                return true;
            }
            return bResult;
        }
        /**
         * No-op here; subclasses that know an icon override this and ApplyImageToView.
         */
        void ApplyIconToRemoteViews(RemoteViews vAccount) {
        }

        void ApplyImageToView(ImageView image) {
        }

        /**
         * AfterCreate runs before insertion because it may change Caption and Units. Caption is
         * the sort key for price accounts, so it must be final when TreeSet places the balance.
         */
        void Add(BaseBalance balance) {
            balance.Account = this;
            balance.AfterCreate();
            add(balance);
        }

        String GetUpdateTimeText(boolean inWidget) {
            String result = "";
            // In the widget the time shows only when its preference is on, with all spaces removed
            // to save width. Elsewhere it always shows.
            if ( inWidget ) {
                if ( Global.GetPref("balanceShowUpdateTimeInWidget", false) ) {
                    result = AbsBalanceList.GetUpdateTimeText( this, false );
                    result = result.replace(" ", "");
                }
            }
            else
                result = AbsBalanceList.GetUpdateTimeText( this, false );
            return result;
        }

        Status GetStatus() {
            // The base account always reports OK; accounts that track update errors or progress
            // override this.
            return Status.OK;
        }

        String GetStatusText() {
            // Empty for OK, otherwise the failure or updating string from resources.
            return GetStatus() == Status.Error ? Global.String(R.string.balanceAccountUpdateFailed) : ( GetStatus() == Status.Updating ? Global.String( R.string.updaing) : "" );
        }

        @Override
        public boolean equals( Object obj ) {
            return CompareTo( (BaseAccount) obj ) == 0;
        }
    }

    /**
     * One balance line. Value and its per-day and last-change figures are numeric, and TextValue,
     * when non-empty, replaces the numeric display. ResetedValue and ResetedTextValue hold the
     * baseline last marked as seen.
     */
    class BaseBalance implements Serializable {
        BaseAccount Account;
        double Value;
        String TextValue = "";
        String Units = "", Caption;
        double PerDayMinus = 0, PerDayPlus = 0, LastChange = 0;
        float ResetedValue = 0;
        String ErrorText, ResetedTextValue = "", ID;
        boolean Fractional, IsOld = false;
        /**
         * The default of 9999 applies only to the no-argument constructor; the full constructor
         * takes the next value from the static counter, so balances sort in creation order.
         */
        protected int SortOrder = 9999;

        public BaseBalance() {
        }

        public BaseBalance( BaseAccount Aaccount, double AValue, String ATextValue, String AUnits, String ACaption, double ALastChange ) {
            Account = Aaccount;
            // The ID is a decimal string, so the comparator tiebreak on it is textual; for example
            // "10" sorts before "9".
            ID = String.valueOf( ++BalanceMaxID );
            SortOrder = ++BalanceMaxSortOrder;
            Value = AValue;
            Units = AUnits;
            Caption = ACaption;
            PerDayMinus = 0;
            PerDayPlus = 0;
            Fractional = false;
            LastChange = ALastChange;
            TextValue = ATextValue;
        }

        public String toString() {
            return "Balance ID = " + ID +
                    ", Caption = " + Caption +
                    ", Value = " + Value +
                    ", TextValue = " + TextValue +
                    ", Units = " + Units +
                    ", PerDayMinus = " + PerDayMinus +
                    ", PerDayPlus = " + PerDayPlus +
                    ", LastChange = " + LastChange +
                    ", Fractional = " + Fractional +
                    ", ErrorText = " + ErrorText;
        }

        String GetCaptionForWidget(boolean firstItemInAccount) {
            String result;
            if (Caption == null)
                result = "";
            else {
                // The first balance in an account uses the short length and later ones the long
                // length. Example: Caption "Internet" with a short length of 3 gives "Int…".
                // Price-account captions are never cut.
                int len = Prefs.mBalanceLongCaptionLen;
                if (firstItemInAccount)
                    len = Prefs.mBalanceShortCaptionLen;
                result = !Account.mIsPriceAccount && Caption.length() > len ? Caption.substring(0, len) + "…" : Caption;
            }
            return result;
        }

        private String GetKeySuffix() {
            // Produces "_AppCaption_accountID_balanceID", so reset values are stored per list,
            // account and balance, and depend on the numbering staying the same between reads.
            return "_" + AppCaption + "_" + this.Account.ID + "_" + this.ID;
        }
        String GetResetedValueKey() { return "BalanceResetedValue" + GetKeySuffix(); }
        String GetResetedPerDayMinusKey() { return "BalanceResetedPerDayMinus" + GetKeySuffix(); }
        String GetResetedPerDayPlusKey() { return "BalanceResetedPerDayPlus" + GetKeySuffix(); }
        String GetResetedTextValueKey() { return "BalanceResetedTextValue" + GetKeySuffix(); }
        void AfterCreate() {
            // A null text value becomes empty so later length and equals checks need no null
            // guards; surrounding spaces are trimmed.
            if (TextValue == null )
                TextValue = "";
            else
                TextValue = TextValue.trim();
            // The default caption is set while Units still holds the original kilobyte unit,
            // before the conversion below renames it.
            if (Caption == null)
                if (Units.equals("Kb") || Units.equals("Кб"))
                    Caption = "трафик";
            // Kilobyte figures become megabytes, keeping Latin or Cyrillic spelling. Example:
            // Value 2048 Kb becomes 2 Mb and LastChange 512 Kb becomes 0.5 Mb.
            if (Units.equals("Kb")) {
                Value /= 1024;
                PerDayMinus /= 1024;
                PerDayPlus /= 1024;
                LastChange /= 1024;
                Units = "Mb";
            } else if (Units.equals("Кб")) {
                Value /= 1024;
                PerDayMinus /= 1024;
                PerDayPlus /= 1024;
                LastChange /= 1024;
                Units = "Мб";
            }
            if (ID.equals("6rate_val") && Caption.equals("Курс") )
                Units = "$";
            if ( ! Prefs.TestContentProviderData() ) {
                ResetedValue = Global.Prefs_2.getFloat(GetResetedValueKey(), 0);
                ResetedTextValue  = Global.Prefs_2.getString(GetResetedTextValueKey(), "");
            }
            // When no change is supplied, it is taken from the stored baseline. Example: Value 100
            // and ResetedValue 80 give LastChange 20; a value equal to the baseline keeps 0.
            if ( LastChange == 0 && ResetedValue != Value )
                LastChange = Value - ResetedValue;
            // The caption swap runs after the unit conversion, so former kilobyte balances count
            // as traffic too.
            if ( Global.GetPref("balanceConvertBalanceCaption", false ) && IsTrafficUnits() )
                Caption = Global.String(R.string.balanceTraffic );
            // For price accounts the change is always measured from the baseline, even when one
            // was supplied, and per-day figures are cleared.
            if ( Account.mIsPriceAccount )
            {
                LastChange = Value - ResetedValue;
                PerDayMinus = 0;
                PerDayPlus = 0;
                PerDayMinus = 0;
            }
        }

        @SuppressLint("DefaultLocale")
        String GetText(boolean AInWidget) {
            String result, TotalMinus = "";
            // Example with no text value: Value 100 р, PerDayMinus 5, LastChange 20 out of the
            // widget gives "100 р-5[+20]". Empty parts drop out, and the brackets are added only
            // when a last change exists.
            if ( TextValue.length() > 0 )
                result = TextValue;
            else {
                TotalMinus = GetLastChangeText(AInWidget);
                if (TotalMinus.length() > 0)
                    TotalMinus = "[" + TotalMinus + "]";
                result = GetValueWithUnitsText(AInWidget) + GetPerDayMinusText(AInWidget) + GetPerDayPlusText(AInWidget) + TotalMinus;
            }
            return result;
        }

        String GetValueWithUnitsText(boolean inWidget) {
            String valStr = GetFractionalText(inWidget, Value);
            String units = Units;
            // In the widget "USD" becomes "$", units are cut to five characters and no space is
            // put before them. Example: 100 with "р" gives "100р" in the widget and "100 р"
            // outside it.
            if (inWidget) {
                units = units.replace("USD", "$");
                if (inWidget && units.length() > cMaxUnitsWidgetLength)
                    units = units.substring(0, cMaxUnitsWidgetLength);
            }
            String format = "%s %s";
            if (inWidget)
                format = "%s%s";
            return String.format(format, valStr, units);
        }

        String GetLastChangeText(boolean inWidget) {
            String result = "";
            // The change is hidden when it only repeats the per-day minus, the per-day plus or the
            // whole value, or when it is under 0.001 in size.
            if (!(LastChange == -PerDayMinus || LastChange == PerDayPlus || LastChange == Value) && !(Math.abs(LastChange) < 0.001)) {
                // In the widget it shows only when its preference is on. Positive values get an
                // explicit "+", and negative values keep their own sign.
                if ((!inWidget || Prefs.mBalanceShowLastChangesInWidget) && LastChange != 0 ) {
                    if ( LastChange >= 0 )
                        result = String.format("+%s", GetFractionalText( inWidget, LastChange ) );
                    else
                        result = String.format("%s", GetFractionalText( inWidget, LastChange ) );
                }
            }
            return result;
        }

        String GetPerDayMinusText(boolean inWidget) {
            String result = "";
            // PerDayMinus is kept as a positive amount and printed with a leading "-". Nothing
            // shows when the per-day preference is off, the figure is zero or it equals the value.
            if (Prefs.mBalanceBYChangesPerDay && !(PerDayMinus == Value) && PerDayMinus != 0 )
                result = String.format("-%s", GetFractionalText(inWidget, PerDayMinus));
            return result;
        }

        String GetPerDayPlusText(boolean inWidget) {
            String result = "";
            if (Prefs.mBalanceBYChangesPerDay && PerDayPlus != 0 && !(PerDayPlus == Value) )
                result = String.format("+%s", GetFractionalText(inWidget, PerDayPlus));
            return result;
        }

        /**
         * Example without the exact-compare cases: baseline 10.4 and value 10.9 differ by less
         * than 1 and count as unchanged, while 10 and 11 count as changed.
         */
        boolean HasDiff(double a, double b) {
            // Balances from a BalanceByList account whose provider the diary matches always
            // compare exactly.
            if ( this instanceof BalanceByList.Balance )
                if ( Global.BalanceByDiary().IsProviderType(((BalanceByList.Account) Account).ProviderType) )
                    return a != b;
            if ( Fractional && ! Prefs.mBalanceNoFractionalInWidget )
                return a != b;
            else
                return Math.abs(a - b) >= 1; //так как в виджете не отображаем дробную часть balance, то считаем его изменившимся при целочисленном изменении
        }

        String GetFractionalText(boolean inWidget, double value) {
            // Outside the widget, fractional balances always get two decimals and whole ones none.
            boolean roundedValue = Fractional;
            if ( inWidget && Fractional ) {
                if ( ! Prefs.mBalanceNoFractionalInWidget )
                    roundedValue = true;
                else
                    if ( Math.abs(value) < 2 )
                        roundedValue = true;
                    else
                       roundedValue = ! ( IsMoneyUnits() || IsTrafficUnits() );
            }
            // The comma is turned into a dot because locale formats may use a comma as the decimal
            // separator.
            return roundedValue ? String.format("%.2f", value).replace(",", ".") : String.format("%.0f", value);
        }

        boolean IsVisibleInWidget() {
            // Если ошибка аккаунта
            if ( Account.GetStatus() != Status.OK && Global.GetPref( "balanceShowUpdateErrorInWidget", false ) )
                return true;
            // Число может быть NaN
            if ( ! (Value == Value) )
                return false;
            // When hide-without-changes is off, every non-NaN balance is visible; the checks below
            // apply only in that mode.
            if (!Prefs.mHideWithoutChanges)
                return true;
            if (  this instanceof  BalanceByList.Balance ) {
                if ( Global.BalanceByDoc().IsProviderType(((BalanceByList.Account) Account).ProviderType) ) {
                    // For BalanceByList accounts of the document provider type, a value that
                    // dropped below the baseline is hidden.
                    if (ResetedValue > (float) Value )
                        return false;
                }
            }
            // баланс равняется последнему изменению
            if ( LastChange == Value && BalanceByList.IsOldPriceAccount( Account ) )
                return false;
            // Если последнее показанное значение = текущему
            int threshold = GetThresholdPerDay();
            // Visible only when value or text changed since the baseline and, if a threshold is
            // set, the daily spend reaches it. Example: threshold 10 with PerDayMinus 5 hides the
            // balance even when it changed.
            return ( HasDiff(ResetedValue, (float) Value) || ! TextValue.equals(ResetedTextValue) )
                   &&
                   (threshold == 0 || PerDayMinus >= threshold);
        }

        private int GetThresholdPerDay() {
            // Units other than money, traffic, minutes and pieces have no threshold.
            int result = 0;
            if (IsMoneyUnits())
                result = Prefs.mPerDayThresholdMoney;
            else if (IsTrafficUnits())
                result = Prefs.mPerDayThresholdTraffic;
            else if (IsMinuteUnits())
                result = Prefs.mPerDayThresholdMinute;
            else if (IsCountUnits())
                result = Prefs.mPerDayThresholdCount;
            return result;
        }

        boolean IsWarning() {
            int balance = 0;
            boolean result = false;
            // Only money and traffic balances can warn. Example: border 50 and Value 30 р give a
            // warning, and 60 р does not.
            if (IsMoneyUnits() ) {
                result = true;
                balance = Prefs.mBalanceWarningBorderMoney;
            } else if (IsTrafficUnits() ) {
                result = true;
                balance = Prefs.mBalanceWarningBorderTraffic;
            }

            if (result && Value < balance)
                return result;
            else
                return false;
        }

        boolean IsMoneyUnits() {
            // Units are compared exactly, so other spellings or letter case fall outside every
            // category.
            return Units.equals("р") || Units.equals("$");
        }

        boolean IsTrafficUnits() {
            return Units.equals("Mb") || Units.equals("Мб");
        }
        boolean IsMinuteUnits() {
            return Units.equals("мин");
        }
        boolean IsCountUnits() {
            return Units.equals("шт");
        }

        private ColorTB GetValueWarningColor() { return new ColorTB("balanceValueWarningColor", R.string.constDefaultBalanceValueWarningColor, R.string.constDefaultTransparentColor ); }
        private ColorTB GetValueColor() { return new ColorTB("balanceValueColor", R.string.constDefaultBalanceValueColor, R.string.constDefaultTransparentColor ); }
        ColorTB GetPerDayMinusColor() { return new ColorTB("balancePerDayMinusColor", R.string.constDefaultBalancePerDayMinusColor, R.string.constDefaultTransparentColor ); }
        ColorTB GetPerDayPlusColor() { return new ColorTB("balancePerDayPlusColor", R.string.constDefaultBalancePerDayPlusColor, R.string.constDefaultTransparentColor ); }
        ColorTB GetLastChangeColor() {
            // Zero counts as a minus change here, since only values above zero pick the plus
            // color.
            return LastChange > 0 ? new ColorTB("balanceLastChangePlusColor", R.string.constDefaultBalanceLastChangePlusColor, R.string.constDefaultTransparentColor )
                    : new ColorTB("balanceLastChangeMinusColor", R.string.constDefaultBalanceLastChangeMinusColor, R.string.constDefaultTransparentColor );
        }
        ColorTB GetColor() {
            // The warning color replaces the normal value color when IsWarning holds.
            ColorTB color = GetValueColor();
            if ( IsWarning() )
                color = GetValueWarningColor();
            return color;
        }
        boolean InWidget() {
            // Widget inclusion is the same as visibility here; kept as its own method so
            // subclasses can change one without the other.
            return IsVisibleInWidget();
        }

        boolean IsSelectedInPrefs(BaseAccount account) {
            // Every balance counts as selected in the base class, which makes IsEmpty true only
            // for accounts without balances.
            return true;
        }

        @SuppressLint("CommitPrefEdits")
        void ResetValues(SharedPreferences.Editor editor) {
            // Uses the same change rule as visibility, so a balance hidden as unchanged is not
            // rewritten. The value is stored as float, which is why comparisons elsewhere cast
            // Value to float.
            if ( HasDiff( ResetedValue, (float) Value ) || ! TextValue.equals(ResetedTextValue) ) {
                ResetedValue = (float)Value;
                editor.putFloat( GetResetedValueKey(), ResetedValue );
                ResetedTextValue = TextValue;
                // Only the editor is filled here; the caller decides whether to apply it.
                editor.putString( GetResetedTextValueKey(), ResetedTextValue );
            }
        }

        /**
         * Warning values get the padded layout in the widget.
         */
        public Padding GetValuePadding() { return IsWarning() ? Padding.DoPadding : Padding.NoPadding; }

        String GetIDForPref(BaseAccount acc) {
            // Example: account 3 and balance "17" give "3-17", matching the check box tags built
            // in PopulateList.
            return String.valueOf( acc.ID ) + "-" + ID;
        }

    }

    class MyComparator implements Comparator<BaseBalance>, Serializable {
        public int compare(BaseBalance a, BaseBalance b) {
            int result = 0;
            // Only the first balance's owner picks the mode, so both balances are assumed to
            // belong to the same account.
            if (a.Account != null && a.Account.mIsPriceAccount) {
                // When SortByPriceAlp is set, price balances are ordered by Value, otherwise by
                // Caption.
                if ( SortByPriceAlp )
                    result = Double.compare(a.Value, b.Value);
                else
                    result = a.Caption.compareTo(b.Caption);
                // Equal keys fall back to the ID string, so two different balances compare as zero
                // only when their IDs match, and only then does the set keep just one.
                result = result != 0 ? result : a.ID.compareTo(b.ID);
            } else {
                // Non-price balances keep creation order through SortOrder; for example 3 and 5
                // give -2, so the first sorts earlier.
                result = a.SortOrder - b.SortOrder;
                result = result != 0 ? result : a.ID.compareTo(b.ID);
            }
            return result;
        }
    }

    /**
     * The event-list entry for this balance list. It has no date and is not shown in the widget,
     * and it draws accounts as Android views.
     */
    public class BalanceEvent extends Event
    {
        public BalanceEvent() {
            // The sort order passed here places the balance event among the other events, and
            // cClassName plus the ID form its caption ID.
            super( null, cClassName, -1, false, null, GetAccountColor(), false, BalanceEventSortOrder, cMaxUnitsWidgetLength );
            SetWidgetID();
            // The widget ID must be set before it is copied into ID, which GetCaptionForID and
            // caching use.
            ID = WidgetID;
            // Accounts load here before the Event field is set, so the invalidate step in
            // UpdateAccountList does not reach this new event.
            UpdateAccountList(All.No);
            AbsBalanceList.this.Event = this;
            CacheListView = true;
        }
        @Override
        public String GetCaptionForID() { return ClassName + ID; }
        @Override
        int GetDaysBefore() {
            return 0;
        }

        @Override
        void SetVisibleEndDate() {}

        @Override
        void SetEventDate() {
            // A zero date keeps this event from being tied to any calendar day.
            EventDate = 0;
        }

        @Override
        public boolean IsVisibleInWidget() {
            // Always false, so this event never renders itself in the widget; the widget gets its
            // own views from CreateRemoteViews.
            return false;
        }

        @Override
        protected String GetEventCaptionVirtual(boolean AIsWidget, boolean AllTextInCaption, boolean SetGreyIfPast) {
            // The full balance text, with price accounts expanded, is used only for a non-widget
            // caption that asks for all text; otherwise it is a short "balance AppCaption" label.
            return AllTextInCaption && ! AIsWidget ? AbsBalanceList.this.GetText( true, AIsWidget, GetLastUpdateTime() ) :
                    (Global.Context.getString( R.string.balance) + " " + AppCaption);
        }
        TextView AddText(String AText, LinearLayout vAcc, ColorTB color, BaseAccount account) {
            TextView result = null;
            // Empty text adds no view and returns null, so callers that chain calls on the result
            // must pass text that is never empty.
            if ( AText.length() > 0 ) {
                result = new TextView(vAcc.getContext());
                vAcc.addView( result );
                result.setText(AText);
                result.setPadding(10, 0, 10, 0);
                result.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Global.GetMainFontSize(null));
                result.setTextColor(Theme.GetMenuFontColor());
                result.setGravity(Gravity.CENTER);
                result.setTextColor(color.Text);
                // A background with non-zero alpha uses the shared rounded bitmap; a fully
                // transparent one falls back to a plain background color.
                if (Color.alpha(color.Background) != 0 )
                    result.setBackgroundDrawable( GetBackGroundBitmap(color) );
                else
                    result.setBackgroundColor( color.Background );
                result.setSingleLine();
                result.setAutoLinkMask(Linkify.WEB_URLS);
                result.setLinksClickable(false);
                // mOnClickToggle is read at call time, so each view gets the listener created for
                // the account being built just before.
                if (account != null && account.size() > cMaxBalanceCountForExpanding)
                    result.setOnClickListener(mOnClickToggle);
            }
            return result;
        }
        /**
         * Transient, so it is skipped if the event is serialized. It is reassigned for each
         * account during SetupCreatedEventView.
         */
        private transient View.OnClickListener mOnClickToggle;

        @Override
        public void SetupCreatedEventView(LinearLayout vLayout, ColorTB color) {
            super.SetupCreatedEventView( vLayout, color );
            // The tap action is resolved once per build and opens on a tap anywhere in the three
            // containers; with no resolved intent, taps do nothing.
            final Intent intentAction = AppSelectPreference.GetActionIntent( TapAction, AppSelectPreference.GetAppName( GetPackageName(), GetActivityName()), null, null, 0 );
            // Balance rows go in a vertical layout inside a horizontal scroll, so long single-line
            // rows scroll sideways instead of wrapping.
            HorizontalScrollView horizontalScrollView = new HorizontalScrollView(Global.Context);
            vLayout.addView( horizontalScrollView );
            LinearLayout vLayoutInner = new LinearLayout(Global.Context);
            vLayoutInner.setOrientation(LinearLayout.VERTICAL);
            horizontalScrollView.addView( vLayoutInner );
            if ( intentAction != null ) {
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Global.Context.startActivity( intentAction );
                    }
                };
                vLayout.setOnClickListener(listener);
                vLayoutInner.setOnClickListener(listener);
                horizontalScrollView.setOnClickListener(listener);
            }
            synchronized ( AbsBalanceList.this ) {
                for (final BaseAccount account : AccountList.values())
                    if (  ! account.isEmpty() ) {
                        LinearLayout vAcc = new LinearLayout(Global.Context);
                        vAcc.setGravity( Gravity.CENTER_VERTICAL );
                        vAcc.setOrientation(LinearLayout.HORIZONTAL);
                        vLayoutInner.addView(vAcc);
                        account.ApplyImageToView(AddImage(vAcc));
                        // Created before this account's texts so AddText attaches it. Flipping the
                        // flag alone would not redraw, so the cache is dropped and event-list
                        // observers are told to rebuild.
                        mOnClickToggle = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (account.size() > cMaxBalanceCountForExpanding ) {
                                    account.IsExpandedInEventView = !account.IsExpandedInEventView;
                                    InvalidateCache();
                                    Global.EventList().Observable.Notify();
                                }
                            }
                        };
                        if (account.size() > cMaxBalanceCountForExpanding) {
                            ImageView expandImage = AddImage(vAcc);
                            expandImage.setImageResource(account.IsExpandedInEventView ? R.drawable.arrow_down : R.drawable.arrow_right);
                            expandImage.setOnClickListener(mOnClickToggle);
                        }
                        // The caption always holds at least the brackets and colon, so AddText
                        // returns a view and setting a listener on it is allowed.
                        AddText( account.GetFullCaption() + ":" + account.GetStatusText() + " ", vAcc, GetAccountColor(), account ).setOnClickListener(mOnClickToggle);
                        for (final BaseBalance Balance : account ) {
                            // A balance is drawn when the account is small or expanded, when it is
                            // the first one, or when it changed while hide-without-changes is on.
                            // Changed balances stay visible in a collapsed list.
                            if ( account.size() <= cMaxBalanceCountForExpanding || account.IsExpandedInEventView || account.first() == Balance || (Balance.InWidget() && Prefs.mHideWithoutChanges)) {
                                // The first balance shares the caption row unless the caption is
                                // over 50 characters; every other balance gets its own row.
                                if (account.GetFullCaption().length() > 50 || account.first() != Balance) {
                                    vAcc = new LinearLayout(Global.Context);
                                    vAcc.setOrientation(LinearLayout.HORIZONTAL);
                                    vAcc.setPadding(0, 0, 0, 0);
                                    vLayoutInner.addView(vAcc);
                                }
                                TextView capionView = AddText(" " + Balance.Caption + ": ", vAcc, GetAccountColor(), account);
                                // Yellow marks balances that changed since the baseline, and dark
                                // gray marks old ones that did not.
                                if ( Balance.IsVisibleInWidget() && Prefs.mHideWithoutChanges )
                                    capionView.setTextColor( Color.YELLOW );
                                else if ( Balance.IsOld )
                                    capionView.setTextColor( Color.DKGRAY );
                                if (Balance.TextValue.length() == 0) {
                                    TextView value = AddText(Balance.GetValueWithUnitsText(false), vAcc, Balance.GetColor(), account);
                                    if ( Balance.IsVisibleInWidget() && Prefs.mHideWithoutChanges )
                                        value.setTextColor( Color.YELLOW );
                                    AddText(Balance.GetPerDayMinusText(false), vAcc, Balance.GetPerDayMinusColor(), account);
                                    AddText(Balance.GetPerDayPlusText(false), vAcc, Balance.GetPerDayPlusColor(), account);
                                    AddText(Balance.GetLastChangeText(false), vAcc, Balance.GetLastChangeColor(), account);
                                } else
                                    AddText(Balance.TextValue, vAcc, Balance.GetColor(), account);
                            }
                        }
                        // The account's update age is added to the last row built for the account.
                        AddText(", " + DateTime.IntervalFromNowToString( account.UpdateTime, true ), vAcc, GetAccountColor(), account);
                    }
                LinearLayout vAcc = new LinearLayout(Global.Context);
                vAcc.setOrientation(LinearLayout.HORIZONTAL);
                vLayoutInner.addView(vAcc);
                // A final row shows the least recently updated account and its age; with no such
                // account the text is empty and no view is added.
                AddText(AbsBalanceList.GetUpdateTimeText(GetLastUpdateTime(), true), vAcc, GetAccountColor(), null);
            }
        }
        ImageView AddImage(LinearLayout vAcc) {
            ImageView image = new ImageView(Global.Context);
            // The icon width is the balance font size in dp turned into pixels, so icons grow with
            // the text; height follows the image.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(MainActivity.DpToPx( Global.GetMainFontSize("balanceFontSize")), ViewGroup.LayoutParams.WRAP_CONTENT );
            layoutParams.setMargins(MainActivity.DpToPx(5), 0, MainActivity.DpToPx(5), 0);
            vAcc.addView( image, layoutParams );
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            image.setAdjustViewBounds(true);
            return image;
        }

    }
}
