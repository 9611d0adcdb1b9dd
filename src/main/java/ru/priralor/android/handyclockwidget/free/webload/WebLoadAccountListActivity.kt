/*
 * Shows the accounts of the shared WebLoadAccountList through a BaseAdapter over mList, a local
 * copy that only UpdateList refills. Every change path ends in UpdateList: the add, edit, copy and
 * remove dialogs, the return to the screen, and the list's observable. A change is put into
 * AccountList under a lock on the list object, written by saveXML, and then followed by a refresh
 * or a full update. Provider files come in through a file picker in the companion, and its result
 * returns through onActivityResult.
 */
package ru.priralor.android.handyclockwidget.free.webload

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.util.Observer
import org.jsoup.nodes.Element
import ru.priralor.android.handyclockwidget.free.AbsBalanceList
import ru.priralor.android.handyclockwidget.free.DateTime
import ru.priralor.android.handyclockwidget.free.EventList
import ru.priralor.android.handyclockwidget.free.FileSelectDialog
import ru.priralor.android.handyclockwidget.free.Global
import ru.priralor.android.handyclockwidget.free.MainPreferenceActivity
import ru.priralor.android.handyclockwidget.free.R
import ru.priralor.android.handyclockwidget.free.Theme

/**
 * The web-load accounts: a tap refreshes an account, a long tap offers a refresh (also with a
 * debug log), edit, copy and remove. The menu adds an account, installs a provider file into the
 * webload folder, or opens the settings.
 */
class WebLoadAccountListActivity : Activity() {
    /**
     * Row positions from the click listeners index into this copy, so it must change only together
     * with notifyDataSetChanged, as UpdateList does.
     */
    private val mList = ArrayList<WebLoadAccountList.WebLoadAccount>()
    private lateinit var mListView: ListView
    // Notified on the GUI thread; the refresh is posted so the account list rereads first.
    private val mObserver = Observer { _, _ -> mListView.post { UpdateList() } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Global.Init(this)
        // Published for other code; onDestroy clears it only while it still points to this
        // instance, so a second instance is not dropped when the first one is destroyed.
        mActivity = this
        setContentView(R.layout.activity_web_load_account_list)
        mListView = findViewById<ListView>(R.id.list_view)!!
        // mAdapter is a property initializer, so it already exists when onCreate runs.
        mListView.adapter = mAdapter
        // A tap starts the refresh service with the intent the account list builds for this
        // account's ID.
        mListView.setOnItemClickListener { _, _, position, _ ->
            startService(Global.GetWebLoadAccountList().GetUpdateStartAccountServiceIntent(mList[position].ID))
        }
        mListView.setOnItemLongClickListener { _, _, position, _ ->
            val account = mList[position]
            Theme.CreateDialog(this)
                .setTitle(account.Caption)
                .setItems(arrayOf(getString(R.string.refresh_account), getString(R.string.refresh_account_with_debug),
                        getString(R.string.edit_account), getString(R.string.copy_account), getString(R.string.remove_account))) { _, which ->
                    when (which) {
                        0 -> startService(Global.GetWebLoadAccountList().GetUpdateStartAccountServiceIntent(account.ID))
                        // Unlike item 0, this goes straight to WebLoadRefreshService with both
                        // flags true; item 1 is the "with debug" entry of the array above.
                        1 -> WebLoadRefreshService.startActionRefresh(account, true, true)
                        2 -> AddAccount(account, false)
                        3 -> AddAccount(account, true)
                        else -> RemoveAccount(account)
                    }
                }
                .show()
            // Returning true consumes the long press, so the item click listener does not fire
            // after it.
            true
        }
        // Registered here and removed in onDestroy, so notifications also arrive while the screen
        // is paused.
        Global.GetWebLoadAccountList().mObservable.addObserver(mObserver)
    }

    override fun onResume() {
        super.onResume()
        // Rereads the accounts each time the screen returns to the front.
        UpdateList()
    }

    override fun onDestroy() {
        Global.GetWebLoadAccountList().mObservable.deleteObserver(mObserver)
        if (mActivity === this)
            mActivity = null
        super.onDestroy()
    }

    private fun UpdateList() {
        mList.clear()
        mList.addAll(Global.GetWebLoadAccountList().getOrderedList())
        mAdapter.notifyDataSetChanged()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.web_load_activity_menu, menu)
        // Both menu resources are inflated into one menu; onOptionsItemSelected handles their
        // items together.
        menuInflater.inflate(R.menu.menu_web_load_account_list, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_add -> AddAccount()
            // The picker's result comes back through onActivityResult below and is copied by the
            // callback in the companion.
            R.id.menu_add_provider -> mAddProviderFileSelectDialog.startFilePickerIntent(this, null)
            R.id.action_settings -> startActivity(Intent(this, MainPreferenceActivity::class.java))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is handed to the picker with its request code; the picker was built with
        // ADD_PROVIDER_REQUEST_CODE.
        mAddProviderFileSelectDialog.onActivityResult(this, null, requestCode, resultCode, data)
    }

    /**
     * Asks for the name, provider file, update period (hours), login, password and the values of
     * the provider's <preference> entries of a new account, or of the given one (edited, or copied
     * under a new id), writes it to account_list.xml and starts its refresh. Each value is an
     * attribute of the <account> element, under the lowercase name AccountWebParser reads.
     */
    private fun AddAccount(source: WebLoadAccountList.WebLoadAccount? = null, isCopy: Boolean = false) {
        val list = Global.GetWebLoadAccountList()
        // Providers are the xml files of the webload folder and of the bundled assets.
        val providers = File(list.mDir).listFiles { f -> f.isFile && f.name.endsWith(".xml") && f.name != list.mFile.name }
            .orEmpty().map { it.name }.plus(assets.list("webload").orEmpty()).distinct().sorted()
        // The folder scan skips the account list file itself, and distinct keeps a name found in
        // both the folder and the assets only once; e.g. folder {bank.xml, account_list.xml} plus
        // assets {bank.xml, shop.xml} gives [bank.xml, shop.xml]. If both sources are empty, no
        // dialog opens.
        if (providers.isEmpty()) {
            Toast.makeText(this, R.string.install_provider, Toast.LENGTH_LONG).show()
            return
        }
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        val name = EditText(this)
        name.setHint(R.string.webload_account_pref_provider_name)
        val provider = Spinner(this)
        provider.prompt = getString(R.string.webload_account_pref_provider_type)
        provider.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, providers)
        val updateFreq = EditText(this)
        updateFreq.setHint(R.string.webload_account_pref_update_freq)
        // The decimal flag admits fractional hours such as 0.5; the text is stored in UpdateFreq
        // as typed, with no check here.
        updateFreq.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        // New accounts default to 3 hours; for an edited or copied account this is overwritten
        // below, and becomes empty if the account has no UpdateFreq attribute, since jsoup returns
        // "" for a missing attribute.
        updateFreq.setText("3")
        val login = EditText(this)
        login.hint = "login"
        val password = EditText(this)
        password.hint = "password"
        password.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        val preferences = LinearLayout(this)
        preferences.orientation = LinearLayout.VERTICAL
        val preferenceFields = LinkedHashMap<String, EditText>()
        if (source != null) {
            name.setText(source.Caption)
            // indexOf gives -1 when the account's provider file is no longer listed;
            // coerceAtLeast(0) then selects the first provider.
            provider.setSelection(providers.indexOf(source.ProviderType).coerceAtLeast(0))
            updateFreq.setText(source.mXML.attr("UpdateFreq"))
            login.setText(source.mXML.attr("login"))
            password.setText(source.mXML.attr("password"))
        }
        // One field for each <preference> of the chosen provider's script, holding the account's
        // value or else the script's default.
        fun ShowPreferences() {
            preferences.removeAllViews()
            preferenceFields.clear()
            // Never null here, since the list has at least one provider.
            val providerType = provider.selectedItem.toString()
            for (preference in list.loadProviderXML(providerType).getElementsByTag("preference")) {
                val key = preference.attr("name").lowercase()
                val field = EditText(this)
                field.hint = preference.attr("name")
                // The account's value is used only while the chosen provider is still the
                // account's own; switching providers shows the script defaults. The name is
                // lowercased for the key, so a preference "Region" is looked up and saved as
                // "region".
                field.setText(if (source != null && source.ProviderType == providerType && source.mXML.hasAttr(key)) source.mXML.attr(key) else preference.attr("default"))
                preferenceFields[key] = field
                preferences.addView(field)
            }
        }
        // Built once for the initial selection; after that the listener rebuilds the fields on
        // each provider change, and values typed into the old fields are lost.
        ShowPreferences()
        provider.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = ShowPreferences()
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        layout.addView(name)
        layout.addView(provider)
        layout.addView(updateFreq)
        layout.addView(login)
        layout.addView(password)
        layout.addView(preferences)
        Theme.CreateDialog(this)
            .setTitle(if (source == null) R.string.add_acount else if (isCopy) R.string.copy_account else R.string.edit_account)
            .setView(layout)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                // An edited or copied account keeps the attributes the dialog does not show; a
                // copy gets a new id.
                val xml = (source?.mXML?.clone() ?: Element("account"))
                    .attr("name", name.text.toString())
                    .attr("provider", provider.selectedItem.toString())
                    .attr("UpdateFreq", updateFreq.text.toString())
                    .attr("login", login.text.toString())
                    .attr("password", password.text.toString())
                for ((key, field) in preferenceFields)
                    xml.attr(key, field.text.toString())
                // An edit keeps the source's id, so the account below replaces the old entry under
                // the same key.
                if (source != null && !isCopy)
                    xml.attr("id", source.ID.toString())
                else
                    xml.removeAttr("id")
                // account.ID is read after this constructor, so the AccountList key is whatever ID
                // the new object holds.
                val account = list.WebLoadAccount(xml)
                if (source != null && !isCopy) {
                    // The edited account keeps its place in the order and reloads its stored
                    // balances into the new object.
                    account.mSortOrder = source.mSortOrder
                    account.readBalances()
                }
                // The same lock RemoveAccount takes around AccountList; saveXML runs after the
                // lock is released.
                synchronized(list) { list.AccountList[account.ID] = account }
                list.saveXML()
                UpdateList()
                // The new or changed account is refreshed at once, not on its next period.
                startService(list.GetUpdateStartAccountServiceIntent(account.ID))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * After the user confirms, the account leaves the list and account_list.xml, and a full update
     * takes its balances, events and weather off the widgets.
     */
    private fun RemoveAccount(account: WebLoadAccountList.WebLoadAccount) {
        Theme.CreateDialog(this)
            .setTitle(account.Caption)
            .setMessage(R.string.remove_account_confirmation)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val list = Global.GetWebLoadAccountList()
                // Removes by ID under the list's lock; an ID no longer present leaves the map
                // unchanged.
                synchronized(list) { list.AccountList.remove(account.ID) }
                list.saveXML()
                UpdateList()
                EventList.Update(R.string.userCommand)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * getItemId returns the account's own ID, so ListView item IDs follow accounts, not positions.
     */
    private val mAdapter = object : BaseAdapter() {
        override fun getCount(): Int = mList.size
        override fun getItem(position: Int): Any = mList[position]
        override fun getItemId(position: Int): Long = mList[position].ID

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Rows are recycled; each field is set on every call, so nothing carries over from the
            // previous account.
            val view = convertView ?: layoutInflater.inflate(R.layout.webload_account_item, parent, false)
            val account = mList[position]
            SetText(view, R.id.text_name, account.Caption)
            SetText(view, R.id.text_status, when (account.GetStatus()) {
                AbsBalanceList.Status.Error -> getString(R.string.balanceAccountUpdateFailed)
                AbsBalanceList.Status.Updating -> getString(R.string.updaing)
                else -> ""
            })
            // An UpdateOKTime of 0 means no successful update, and SetText then hides the date.
            SetText(view, R.id.text_date, if (account.UpdateOKTime != 0L) DateTime.ToString(account.UpdateOKTime) else "")
            // The time of the last attempt is shown only when that attempt failed.
            SetText(view, R.id.text_date_failed, if (!account.IsStatusOK() && account.LastUpdateTime != 0L) DateTime.ToString(account.LastUpdateTime) else "")
            SetText(view, R.id.text_error, account.mErrorMessage)
            SetText(view, R.id.text_plan, account.Plan)
            // Always visible, since the caption and ": " make the text non-empty even when the
            // hours are empty.
            SetText(view, R.id.text_update_freq, getString(R.string.webload_account_pref_update_freq) + ": " + account.mUpdateFreqHour)
            return view
        }

        private fun SetText(view: View, id: Int, text: String?) {
            val textView = view.findViewById<TextView>(id)!!
            textView.text = text
            // Null or empty text removes the view from the row layout; e.g. the status is ""
            // unless it is Error or Updating, so OK accounts show no status line.
            textView.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    }

    companion object {
        /**
         * Held statically; onCreate sets it and onDestroy clears it.
         */
        var mActivity: Activity? = null

        /**
         * Ties the picker's startFilePickerIntent to the result passed back in onActivityResult.
         */
        private const val ADD_PROVIDER_REQUEST_CODE = 1

        /**
         * The chosen file is copied into the webload folder under its own name, where
         * loadProviderXML looks for providers.
         */
        private val mAddProviderFileSelectDialog = FileSelectDialog({ _, _, fileUri, isContentUri ->
            val fileName = if (isContentUri) FileSelectDialog.getFileName(Uri.parse(fileUri)) else Uri.parse(fileUri).lastPathSegment
            FileSelectDialog.copyFile(fileUri, Global.GetWebLoadAccountList().mDir + "/" + fileName, isContentUri)
        }, "*/*", "xml", ADD_PROVIDER_REQUEST_CODE, R.string.error_add_provider)
    }
}
