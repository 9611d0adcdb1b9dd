/*
 * Keeps the web-load accounts listed in an XML file under the app directory and turns their "date"
 * balances into list events. Each account also has its own SharedPreferences file that holds its
 * status, error text, plan and balances. ReadAccountList parses the XML into WebLoadAccount
 * objects and reloads their balances from preferences, and saveXML writes the ordered list back.
 * Status and data changes are posted through WebLoadObservable back to this list's update and
 * OnChange, where a URI carrying an account ID reloads just that account and quick-updates the
 * dependent lists. Access to AccountList is guarded by synchronizing on the list object, and event
 * rebuilding runs in AsyncTasks over a copy of the map.
 */
package ru.priralor.android.handyclockwidget.free.webload

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.util.Log
import android.widget.LinearLayout
import android.widget.RemoteViews
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Observable
import java.util.Observer
import kotlin.math.min
import kotlin.math.pow
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.parser.Parser
import ru.priralor.android.handyclockwidget.free.AbsBalanceList
import ru.priralor.android.handyclockwidget.free.AppSelectPreference
import ru.priralor.android.handyclockwidget.free.BalanceBYWeather
import ru.priralor.android.handyclockwidget.free.BalanceByDiary
import ru.priralor.android.handyclockwidget.free.BalanceByDoc
import ru.priralor.android.handyclockwidget.free.BalanceByTV
import ru.priralor.android.handyclockwidget.free.CalendarEvent
import ru.priralor.android.handyclockwidget.free.ContextMenu
import ru.priralor.android.handyclockwidget.free.DateTime
import ru.priralor.android.handyclockwidget.free.DebugApp
import ru.priralor.android.handyclockwidget.free.Event
import ru.priralor.android.handyclockwidget.free.EventLog
import ru.priralor.android.handyclockwidget.free.Global
import ru.priralor.android.handyclockwidget.free.MainActivity
import ru.priralor.android.handyclockwidget.free.Orthodoxy
import ru.priralor.android.handyclockwidget.free.R
import ru.priralor.android.handyclockwidget.free.Widget

/**
 * The list observes its own observable, so notifications posted on the GUI thread by worker code
 * arrive in OnChange.
 */
class WebLoadAccountList: AbsBalanceList( "", Event.WebLoadBalanceEventSortOrder, "Web load", "webLoadTapAction"), Observer {
    val mObservable = WebLoadObservable()
    /**
     * Account IDs queued by OnChange for a partial reload. updateExtentions reads them, and
     * ReadAccountList then clears them.
     */
    var mUpdateAccountIDList = ArrayList<Long>()
    var mDir = Global.DirName + "/webload/"
    val mFile = File(mDir + "/account_list.xml")

    init {
        // Creates the webload directory that holds provider scripts and account_list.xml. A
        // directory that already exists just makes mkdirs return false, which is ignored.
        File(mDir, "").mkdirs()
        mObservable.addObserver(this)
    }

    override fun getOrderedList(): List<WebLoadAccount> {
        synchronized(this) {
            // Ascending by mSortOrder. sortedBy is stable, so equal orders keep the map's
            // insertion order.
            return AccountList.values.sortedBy { it.mSortOrder } as List<WebLoadAccount>
        }
    }

    /**
     * STATUS_UPDATED stamps both times with now, STATUS_ERROR stamps only LastUpdateTime, and any
     * other status stamps neither. Both times are put into the editor on every call, but nothing
     * here commits it, so they reach storage only when the editor is applied elsewhere.
     */
    fun setAccountStatus(account: WebLoadAccount, status: Int ) {
        synchronized(this) {
            account.UpdateStatus = status
            account.mPrefEditor.putInt( "UpdateStatus", status)
            if ( status == DBData.Account.STATUS_UPDATED || status == DBData.Account.STATUS_ERROR )
                account.LastUpdateTime = DateTime.NowLong()
            if ( status == DBData.Account.STATUS_UPDATED )
                account.UpdateOKTime = DateTime.NowLong()
            account.mPrefEditor.putLong("UpdateOKTime", account.UpdateOKTime )
            account.mPrefEditor.putLong("LastUpdateTime", account.LastUpdateTime )
        }
        // Posted outside the lock and on the GUI thread, so OnChange never runs while this list is
        // locked here.
        UiUtils.RunOnGuiThread { mObservable.notify ( WEBLOAD_ACCOUNT_STATUS_UPDATE_URI ) }
    }
    fun getListCopy(): LinkedHashMap<Long, BaseAccount> {
        // A shallow clone: callers can iterate without holding the lock, but the account objects
        // are still shared with the live map.
        synchronized(this) { return AccountList.clone() as LinkedHashMap<Long, BaseAccount> }
    }

    // Earliest retry time among accounts that are waiting after an error, 0 if none
    fun getRepeatOnErrorNextUpdateTime(): Long {
        synchronized(this) {
            var result = 0L
            for ( account in AccountList.values ) {
                val time = (account as WebLoadAccount).getRepeatOnErrorNextUpdateTime()
                // A zero means that account has no retry pending and is skipped. For example,
                // times 5000, 0 and 3000 give 3000.
                if ( time != 0L && ( result == 0L || time < result ) )
                    result = time
            }
            return result
        }
    }

    /**
     * The smallest update frequency converted to milliseconds; for example, 0.5 h gives half of
     * MillsInHour.
     */
    fun getMinUpdatePeriodInMSecs(): Long = getTimeIntervalInMSecs(getMinUpdateFreq() )

    /**
     * Starts at 24 hours and takes the smallest positive per-account frequency below that, so
     * accounts with 0 are ignored. Frequencies 3 and 0.5 give 0.5, all-zero accounts give 24, and
     * an empty list gives 0.
     */
    private fun getMinUpdateFreq(): Float {
        synchronized(this) {
            if ( AccountList.isNotEmpty() ) {
                var result = 24f
                for ((key, value) in AccountList)
                    if ( (value as WebLoadAccount).mUpdateFreqHour < result && value.mUpdateFreqHour > 0f )
                        result = value.mUpdateFreqHour
                return result
            }
        }
        return 0f
    }

    fun QuickUpdateEventList(updatedAccounts: List<BaseAccount>) {
        // The background step drops every WebLoadEvent and re-adds them from the current balances,
        // then refreshes Orthodoxy. It returns null, so onPostExecute receives null.
        class UpdateInnerTask : AsyncTask<Boolean, Void, Boolean>() {
            override fun doInBackground( vararg params: Boolean? ): Boolean? {
                val start = DateTime.NowLong()
                DateTime.SaveNow()
                Global.EventList().RemoveAllEventWithClass( WebLoadEvent::class.java )
                UpdateEventList()
                Orthodoxy.Update()
                EventLog.Write("Orthodoxy.QuickUpdate" + String.format(", elapsed %d ms, ", DateTime.NowLong() - start ) + Global.EventList().GetInfo())
                return null
            }

            override fun onPreExecute() {
            }
            /**
             * Runs on the main thread after the rebuild: it clears the status message and marks
             * the adapter, list view and scroll factory for redraw.
             */
            override fun onPostExecute( isNotify: Boolean? ) {
                Global.WSStatusMessage.Set( "" )
                Global.EventList().AllEventListAdapterObj.Update()
                Global.EventListView.SetNeedsUpdate()
                Global.ScrollRemoteFactorySetNeedUpdate()
                Global.EventList().NotifyToDraw( "Orthodoxy.QuickUpdate.onPostExecute", false, false )
            }

        }
        // Skipped while the global event list is updating, so this rebuild does not run alongside
        // one.
        if ( !Global.EventList().IsUpdating )
            UpdateInnerTask().execute(false)
    }

    /**
     * The provider script of this type, as an account of it runs it.
     */
    internal fun loadProviderXML( providerType: String ): Document {
        // An empty provider type or a missing storage permission yields an empty document instead
        // of an exception.
        if ( providerType.isEmpty() || !checkPermissions() )
            return Document( "" )
        val file = File(mDir + "/" + providerType )
        // A script file in the webload directory takes precedence over the bundled asset of the
        // same name.
        if ( file.exists() )
            return Jsoup.parse(FileInputStream(file), "utf-8", "", Parser.xmlParser())
        try {
            return Jsoup.parse( Global.Context.assets.open("webload/" + providerType ).bufferedReader().use { it.readText() }, "", Parser.xmlParser() )
        } catch ( ex: FileNotFoundException ) {
            DebugApp.AddErrorToLog( null, ex )
            // A missing asset is logged and then rethrown to the caller.
            throw ex
        }
    }

    /**
     * Writes one root element with a child per account, in sort order. Each child is a copy of the
     * account's stored element with its id attribute set, so the next ReadAccountList gets the
     * same IDs back. The file write happens outside the lock.
     */
    fun saveXML() {
        if ( !checkPermissions() )
            return
        val doc = Document( "" )
        val root = Element("root" )
        doc.appendChild(root)
        synchronized(this) {


            for (account in getOrderedList()) {
                val e = account.mXML.clone()
                // The id is set on the copy, so the account's own mXML is not modified here.
                e.attr( "id", account.ID.toString() )
                root.appendChild(e.clone())
            }
        }
        mFile.writeText( doc.outerHtml() )
    }
    /**
     * Adds a context-menu button that starts the refresh service for this one account and then
     * closes the menu.
     */
    fun AddUpdateAccountButton(
        contextMenuActivity: ContextMenu,
        accountID: Long,
        vLayout: LinearLayout
    ) {
        val button = MainActivity.CreateButton()
        button.text = "Обновить аккаунт"
        button.setOnClickListener {
            Global.Context.startService( GetUpdateStartAccountServiceIntent( accountID ) )
            contextMenuActivity.finish()
        }
        vLayout.addView(button)
    }
    /**
     * The intent targets WebLoadRefreshService with ACTION_REFRESH and the account ID, and
     * EXTRA_FROM_USER marks the request as user-initiated.
     */
    override fun GetUpdateStartAccountServiceIntent( accountID: Long): Intent {
        val intent = Intent(Global.Context, WebLoadRefreshService::class.java)
        intent.action = ACTION_REFRESH
        intent.putExtra(EXTRA_ACCOUNT_ID, accountID)
        intent.putExtra(EXTRA_FROM_USER, true)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        return intent
    }
    /**
     * With All.Yes the map is emptied and every account in the file is rebuilt. With All.No only
     * accounts whose IDs are queued in mUpdateAccountIDList are replaced. If the file is missing,
     * the method returns before the queue is cleared, so queued IDs stay for the next read.
     */
    override fun ReadAccountList(all: All, updateWidget: UpdateWidget?) {
        if ( all == All.Yes)
            synchronized(this) { AccountList.clear() }
        if ( !mFile.exists() )
            return
        UpdatingAccountID = -1
        // Each read numbers the accounts without an id from the start, so they keep their IDs.
        mMaxID = 0
        Global.WSStatusMessage.Set("")
        LastUpdateSuccess = false
        var doc: Document? = null
        try {
            // A parse failure is logged and leaves doc null, so no account is loaded.
            doc = Jsoup.parse(mFile, "utf-8", "", Parser.xmlParser())
        } catch (e: Exception) {
            DebugApp.AddErrorToLog( "Jsoup.parse(mFile", e )
        }
        if ( doc != null && doc.getElementsByTag( "root" ).any() ) {
            for ( xmlAccount in doc.getElementsByTag( "root" ).first()!!.children() ) {
                // The constructor assigns an ID, from the id attribute or the next mMaxID, even
                // for elements that are then skipped. Attribute-less accounts therefore get the
                // same IDs in partial and full reads.
                val newAccount = WebLoadAccount( xmlAccount )
                val updateAccountID = newAccount.ID
                if (all == All.Yes || mUpdateAccountIDList.contains(updateAccountID) ) {
                    synchronized(this) {
                        // A reloaded account keeps its previous sort order and so does not move. A
                        // new account keeps the size-plus-one order set in its constructor.
                        if (AccountList.containsKey(updateAccountID))
                            newAccount.mSortOrder = AccountList[updateAccountID]!!.mSortOrder
                    }
                    // Balances are loaded before the account is published into the map.
                    newAccount.readBalances()
                    synchronized(this) { AccountList[updateAccountID] = newAccount }
                }
            }
        }
        // updateExtentions reads mUpdateAccountIDList, so it has to run before the clear below.
        if ( mUpdateAccountIDList.isNotEmpty() && updateWidget == UpdateWidget.Yes )
            updateExtentions()
        mUpdateAccountIDList.clear()
    }

    private fun updateExtentions() {
        val accountList = ArrayList<BaseAccount>()
        for ( id in mUpdateAccountIDList ) {
            // Queued IDs with no matching account are dropped.
            val account = AccountList[id]
            if ( account != null )
                accountList.add(account)
        }

        // Each dependent list gets a quick update only when its event type is shown. This list's
        // own events are rebuilt afterwards.
        if ( BalanceBYWeather.ShowEventType() )
            Global.Store.WSBalanceBYWeather.QuickUpdate(accountList)
        if ( BalanceByDiary.ShowEventType() )
            Global.Store.BalanceByDiary.QuickUpdate(accountList)
        if ( BalanceByDoc.ShowEventType() )
            Global.Store.BalanceByDoc.QuickUpdate(accountList)
        if ( Orthodoxy.ShowEventType() )
            Orthodoxy.QuickUpdate(accountList)

        QuickUpdate()
    }

    /**
     * The same rebuild as QuickUpdateEventList, but without the Orthodoxy refresh and without the
     * IsUpdating check.
     */
    fun QuickUpdate() {
        class UpdateInnerTask : AsyncTask<Boolean, Void, Boolean>() {
            override fun doInBackground( vararg params: Boolean? ): Boolean? {
                val start = DateTime.NowLong()
                DateTime.SaveNow()
                Global.EventList().RemoveAllEventWithClass( WebLoadEvent::class.java )
                UpdateEventList()
                EventLog.Write("WebLoad.QuickUpdate" + String.format(", elapsed %d ms, ", DateTime.NowLong() - start ) + Global.EventList().GetInfo())
                return null
            }

            override fun onPreExecute() {
            }
            override fun onPostExecute( isNotify: Boolean? ) {
                Global.WSStatusMessage.Set( "" )
                Global.EventList().AllEventListAdapterObj.Update()
                Global.EventListView.SetNeedsUpdate()
                Global.ScrollRemoteFactorySetNeedUpdate()
                Global.EventList().NotifyToDraw( "WebLoad.QuickUpdate.onPostExecute", false, false )
            }

        }
        UpdateInnerTask().execute(false)
    }

    fun UpdateEventList() {
        // Iterates a copy, so the lock is not held while events are added.
        for ( account in getListCopy().values )
            for ( balance in account ) {
                balance as Balance
                // Only "date" balances that are selected in preferences and hold a readable date
                // become events.
                if ( balance.mType == "date" && balance.IsSelectedInPrefs(account) && isDateText(balance.TextValue) )
                    Global.EventList().AddEvent(WebLoadEvent( balance ))
            }
    }

    private fun isDateText( text: String? ): Boolean {
        return try {
            // SimpleDateFormat.parse reads from the start of the text and ignores anything after a
            // valid prefix. Null or unparseable text gives false.
            text != null && SimpleDateFormat(DATE_TIME_FORMAT).parse(text) != null
        } catch ( ex: ParseException ) {
            false
        }
    }

    /**
     * Appends the balance's preference ID, wrapped in semicolons, to the stored string unless it
     * is already there. The wrapping stops one ID from matching inside a longer one. The write is
     * asynchronous.
     */
    override fun hideBalance(balance: BaseBalance) {
        val list = Global.Prefs_2.getString(WebLoadBalanceValueSelectPreference.cKeySelectedLists, "")!!
        val itemToAdd = balance.GetIDForPref( balance.Account )
        val newStr = ";" + itemToAdd + ";"
        if ( !list.contains(newStr) )
            Global.SetPrefAsync(WebLoadBalanceValueSelectPreference.cKeySelectedLists, list + newStr )
    }
    override fun GetPackageName(): String = Global.Context.packageName
    override fun GetActivityName(): String = WebLoadAccountListActivity::class.java.canonicalName
    public override fun ShowEventType(): Boolean = true

    /**
     * Highest account ID seen during the current read. ReadAccountList resets it to 0, and each
     * WebLoadAccount constructor raises it.
     */
    var mMaxID: Long =  0

    /**
     * The pending intent comes from the "webLoadTapAction" setting, with this app's account list
     * activity given as the app name.
     */
    fun GetTapPendingIntent(): PendingIntent? {
        return AppSelectPreference.GetActionPIntent(
            "webLoadTapAction",
            AppSelectPreference.GetAppName(GetPackageName(), GetActivityName()), null, null, 0
        )
    }

    /**
     * Only the data-updated URI reloads accounts, and only when one of the balance-based lists is
     * shown. Every call, status URIs included, marks this list and the weather list for redraw.
     */
    override fun OnChange(uri: Uri?) {
        if (!ShowEventType() )
            return
        if ( uri != null && uri.authority == WEBLOAD_ACCOUNT_DATA_UPDATED_URI.authority &&
                (BalanceBYWeather.ShowEventType() || BalanceByDiary.ShowEventType() || BalanceByDoc.ShowEventType() || BalanceByTV.ShowEventType()) ) {
            val accountID = uri.lastPathSegment
            if ( accountID != null ) {
                mUpdateAccountIDList.add( accountID.toLong() )
                UpdateAccountList(All.No)
            }
            else
                UpdateAccountList(All.Yes)
            Global.ScrollRemoteFactorySetNeedUpdate()
        }
        SetNeedsUpdate()
        Global.Store.WSBalanceBYWeather.SetNeedsUpdate()
        Global.EventList().NotifyToDraw( "$Name.onChangeCO()", false, false )
    }


    companion object {
        /**
         * For example, 3 hours gives 3 × MillsInHour milliseconds; the fraction is truncated by
         * toLong.
         */
        fun getTimeIntervalInMSecs( hours: Float ): Long =  (hours * DateTime.MillsInHour).toLong()


        fun createCancelPI(): PendingIntent {
            val cancelIntent = Widget.CreateWidgetActionIntent("Cancel")
            return PendingIntent.getBroadcast(Global.Context, ContextMenu.GetPendingIntentRequestCode(), cancelIntent, Widget.GetActionPIFlags())
        }
        val WEBLOAD_ACCOUNT_STATUS_UPDATE_URI = Uri.parse("content://WEBLOAD_ACCOUNT_STATUS_UPDATE")
        val WEBLOAD_ACCOUNT_DATA_UPDATED_URI = Uri.parse("content://WEBLOAD_ACCOUNT_DATA_UPDATED")

        const val ClassName = "WebLoadEvent"
        /**
         * Shared counter for all WebLoadEvent instances. Its value is passed to Event before the
         * init block increments it, so the first event gets 0 and each later one the next number.
         */
        var MaxID: Long = 0
        /**
         * Separator that joins a balance's fields into a single preference string.
         */
        const val SEP = "***|||***"
        const val DATE_TIME_FORMAT = "dd.MM.yyyy HH:mm"
        const val BALANCE_PREFIX = "BALANCE_"
        /**
         * BALANCE_PLAN itself starts with BALANCE_PREFIX, so readBalances must test for the plan
         * key first.
         */
        const val BALANCE_PLAN = BALANCE_PREFIX + "__PLAN"

        /**
         * Cancellation flag, read and written under the companion object's lock.
         */
        var mIsCancelRefresh = false

        fun cancelRefresh() {
            synchronized(this) {
                mIsCancelRefresh = true
            }
        }
        fun isCancelRefresh(): Boolean {
            synchronized(this) {
                return mIsCancelRefresh
            }
        }

        fun checkPermissions(): Boolean {
            // Only the read permission is checked, and it gates both loading scripts and writing
            // the account file.
            return Global.Context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * WebLoadObservable always passes a Uri, which the cast relies on.
     */
    override fun update(observable: Observable, arg: Any) {
        OnChange( arg as Uri )
    }

    /**
     * Built from one child element of root, and that element is kept for saveXML. mPref is set
     * during construction, but mPrefEditor must be assigned before setAccountStatus, setErrorText,
     * addBalance or setPlan run, or the lateinit access throws.
     */
    inner class WebLoadAccount( val mXML: Element ): BaseAccount( "" ) {
        lateinit var mPref: SharedPreferences
        lateinit var mPrefEditor: SharedPreferences.Editor
        var mUpdateFreqHour: Float
        override fun ApplyIconToRemoteViews( accountViews: RemoteViews ) {
            accountViews.setImageViewResource( R.id.accountImage, GetIconResource() )
        }
        /**
         * Every other value, including the default 0, is reported as an error.
         */
        override fun GetStatus(): Status {
            when( UpdateStatus ) {
                DBData.Account.STATUS_UPDATED ->
                    return Status.OK
                DBData.Account.STATUS_UPDATING ->
                    return Status.Updating
                else ->
                    return Status.Error
            }
        }
        init {
            // A missing attribute reads as "", which fails toFloat, so a missing or non-numeric
            // UpdateFreq means 3 hours.
            mUpdateFreqHour = try {
                mXML.attr("UpdateFreq").toFloat()
            } catch (ex: NumberFormatException) {
                3f
            }
            // For elements with ids 5 and then none, the IDs become 5 and 6; in the reverse order
            // they become 1 and 5. A non-numeric id throws NumberFormatException.
            ID = if (mXML.hasAttr("id")) mXML.attr("id").toLong() else ++mMaxID
            if (ID > mMaxID)
                mMaxID = ID
            Caption = mXML.attr("name")
            ProviderType = mXML.attr("provider")
            synchronized(this) {
                // Places the account after those already in the map. ReadAccountList may override
                // this with the previous order.
                mSortOrder = Global.GetWebLoadAccountList().AccountList.size + 1
            }
            // The preferences file name combines the provider type and ID, so this call must
            // follow their assignment.
            readFromPrefFile()
            WeatherAccount = BalanceBYWeather.IsProviderType(ProviderType)
            // If a key holds a value of another type, ClassCastException stops the reads, and the
            // remaining fields keep their defaults.
            try {
                mErrorMessage = mPref.getString("ERROR_TEXT", "")
                UpdateStatus = mPref.getInt("UpdateStatus", 0)
                UpdateOKTime = mPref.getLong("UpdateOKTime", 0)
                LastUpdateTime = mPref.getLong("LastUpdateTime", 0)
                Plan = mPref.getString(BALANCE_PLAN, "")
                mErrorUpdateCount = mPref.getInt("ErrorUpdateCount", 0)
            }
            catch (ex: ClassCastException) { }
        }

        fun readFromPrefFile() {
            mPref = Global.Context.getSharedPreferences( "{" + ProviderType + "}" + ID, Activity.MODE_PRIVATE )
        }
        val timeIntervalInMSecs: Long
            get() = getTimeIntervalInMSecs(mUpdateFreqHour)
        fun setErrorText(value: String?) {
            mErrorMessage = value ?: ""
            // Removes the prefix that Exception.toString adds to plain exceptions.
            mErrorMessage = mErrorMessage.replace("java.lang.Exception: ", "")
            mPrefEditor.putString( "ERROR_TEXT", mErrorMessage )
            UiUtils.RunOnGuiThread { mObservable.notify ( WEBLOAD_ACCOUNT_STATUS_UPDATE_URI ) }
        }
        fun addBalance( id: String, name: String, value: String, oldValue: String, units: String, type: String, isFractional: String, sortOrder: Int, options: String ) {
            Log.v( "ContentValues", "addBalance " + listOf( id, value, units, name, oldValue, type, isFractional, sortOrder, options ).joinToString( SEP ) )
            // Stored under BALANCE_PREFIX plus the name. The field order id, value, units, name,
            // oldValue, type, isFractional, sortOrder, options matches the indexes that Balance's
            // string constructor reads.
            mPrefEditor.putString( BALANCE_PREFIX + name, listOf( id, value, units, name, oldValue, type, isFractional, sortOrder, options ).joinToString( SEP ) )
        }
        internal fun loadProviderXML(): Document = this@WebLoadAccountList.loadProviderXML( ProviderType )

        /**
         * Rebuilds the balance collection from every preference key. The plan key is tested first
         * because it shares the balance prefix.
         */
        fun readBalances() {
            clear()
            for ( item in mPref.all )
                if ( item.key.startsWith(BALANCE_PLAN ) )
                    Plan = item.value.toString()
                else if ( item.key.startsWith( WebLoadAccountList.BALANCE_PREFIX ) )
                    Add( Balance( this, item.value.toString()))
        }
        fun setPlan( value: String ) {
            Plan = value
            mPrefEditor.putString(BALANCE_PLAN, Plan)
        }

        fun NeedImagesLoad(): Boolean {
            for ( balance: BaseBalance in this )
                if ( (balance as Balance).mIsImage )
                    return true
            return false
        }

        // Retry delay grows with the error count, capped by the update period
        fun getRepeatOnErrorNextUpdateTime(): Long {
            // A frequency of 0 or an error count of 0 means no retry. Otherwise the delay is
            // MillsInMinute raised to the error count, capped at the update period. For example,
            // count 1 gives MillsInMinute, and count 2 gives its square or the period, whichever
            // is smaller.
            if ( mUpdateFreqHour == 0f )
                return 0
            if ( mErrorUpdateCount == 0 )
                return 0
            else
                return LastUpdateTime + min( (mUpdateFreqHour * DateTime.MillsInHour).toLong(),
                                              DateTime.MillsInMinute.toDouble().pow( mErrorUpdateCount ).toLong() )
        }
    }

    inner class WebLoadObservable: Observable() {
        /**
         * setChanged must come first, because Observable.notifyObservers does nothing unless the
         * changed flag is set.
         */
        fun notify( uri: Uri ) {
            setChanged()
            notifyObservers(uri)
        }
    }

    inner class Balance: BaseBalance {
        var mType = ""
        var mIsImage = false
        var mOldValue: Double = 0.0
        var mIsShowOnlyChanged = false

        override fun isHidden(): Boolean {
            // Image balances are always hidden.
            return super.isHidden() || mIsImage
        }

        override fun IsSelectedInPrefs( account: BaseAccount ): Boolean {
            // When the "all" setting is on, every balance counts as selected. Otherwise its
            // preference ID must be in the list.
            val result = WebLoadBalanceValueSelectPreference.GetIsAll()
            if ( !result )
                return WebLoadBalanceValueSelectPreference.IsIDInList( GetIDForPref( account ) )
            return result
        }

        constructor( webLoadAccount: WebLoadAccount, id: String, doubleValue: Double, value: String, units: String, caption: String, lastChange: Double, oldValue: String, sortOrder: Int ): super( webLoadAccount, id, doubleValue, value, units, caption, lastChange )

        /**
         * Parses a SEP-joined record by field index. Fewer than four fields throws on items[2] or
         * items[3]; later fields fall back to defaults. For example, a record with fields a, 12,5,
         * kg, Weight, 10 gives Value 12.5, mOldValue 10, LastChange 2.5, an empty type, and an
         * empty TextValue.
         */
        constructor( webLoadAccount: WebLoadAccount, value: String ): this( webLoadAccount, "", 0.0, "", "", "", 0.0, "", 0 ) {
            val items = value.split(WebLoadAccountList.SEP)
            mType = if ( items.size > 5 ) items[5] else ""
            // When the field is absent, the value counts as fractional.
            Fractional = if ( items.size > 6 ) items[6].toBoolean() else true
            ID = items[0]
            Units = items[2]
            TextValue = if (mType == "text" || mType == "image" || mType == "date") items[1] else ""
            mIsImage = mType == "image"
            Caption = items[3]
            Value = try {
                items[1].replace(",", ".").toDouble()
            } catch ( ex: NumberFormatException ) {
                0.0
            }
            mOldValue = try {
                items[4].replace(",", ".").toDouble()
            } catch ( ex: Exception ) {
                0.0
            }
            SortOrder = try {
                items[7].toInt()
            } catch ( ex: Exception ) {
                0
            }
            if ( items.size > 8 ) {
                val options: String = items[8]
                if (options.contains("multi_line"))
                    mIsMultiLine = true
                if (options.contains("show_only_changed"))
                    mIsShowOnlyChanged = true

                if (options.contains("diff_in_percent"))
                    mIsDiffInPercent = true
                if (options.contains("show_only_changes"))
                    mIsShowOnlyChanges = true
            }
            // An old value of 0 means no previous value, so no change is recorded.
            LastChange = if ( mOldValue != 0.0 ) Value - mOldValue else 0.0
        }
        /**
         * When onlyWithChanges is false, show_only_changed balances are hidden. Otherwise the base
         * class decides.
         */
        override fun IsVisibleInWidget(onlyWithChanges: Boolean) = !(!onlyWithChanges && mIsShowOnlyChanged) && super.IsVisibleInWidget(onlyWithChanges)
    }

    /**
     * An event for one date balance, whose date is parsed from the balance text by SetEventDate.
     */
    inner class WebLoadEvent( private val mBalance: Balance): Event(null,
        ClassName, MaxID, true, "", mBalance.GetColor(), true, 0, WebLoadFiterCode ) {

        init {
            MaxID++
        }

        override fun GetCaptionForID(): String = mBalance.Account.Caption + " " + mBalance.ID
        override fun GetEventCaptionVirtual(inWidget: Boolean, contextMenu: Boolean, showTimeLeft: Boolean): String {

            // The time prefix is shown in the context menu. Elsewhere it is shown only when
            // EventDate differs from DateTime.GetDate(EventDate) and that GetDate value equals the
            // saved today.
            val timePrefix = if ( contextMenu || ((EventDate != DateTime.GetDate(EventDate)) && (DateTime.SavedTodayLong == DateTime.GetDate(EventDate))))
                DateTime.TimeToStringMin(EventDate) + ": "
            else
                ""
            return timePrefix + mBalance.Account.Caption + " - " + mBalance.Caption
        }
        override fun GetDebug(): String =
                ("\n                 " + super.GetDebug() + String.format("GetDaysBefore()=%d \n", GetDaysBefore() ) +
                String.format("GetDaysAfter()=%d \n", Orthodoxy.GetDaysAfter() ) +
                "\n                 " + mBalance.toString() + "\n                 ").trimIndent()

        override fun toString(): String = GetDebug()
        override fun GetDaysBefore(): Int = CalendarEvent.GetDaysBeforeStatic()
        override fun SetVisibleEndDate() {
            // The event stays visible until one MillsInDay past DateTime.GetDate(EventDate).
            VisibleEndDate = DateTime.GetDate(EventDate) + DateTime.MillsInDay
        }
        override fun SetEventDate() {
            try {
                val c = Calendar.getInstance()
                // UpdateEventList admits only text that isDateText accepts, which uses the same
                // format. A ParseException here is printed and leaves EventDate unchanged.
                val d = SimpleDateFormat(DATE_TIME_FORMAT).parse(mBalance.TextValue)!!
                c.setTimeInMillis(d.time)
                EventDate = DateTime.ToLong(c)
            } catch ( ex: ParseException) {
                ex.printStackTrace()
            }
        }
    }
}
