/*
 * Runs one update of a web-load account. When a network is connected, it marks the account as
 * updating, loads the provider XML, fills the maps shared with the action tree, and lets
 * RootAction walk the provider element with this parser as context. Failures become the account's
 * error text and status. The finally block either stores the new preferences with ErrorUpdateCount
 * 0 or restores the previous ones and increments the count. The refresh flag, notification and
 * progress are reset whatever the outcome.
 */
package ru.priralor.android.handyclockwidget.free.webload

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Log
import java.io.File
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import org.jsoup.nodes.Element
import ru.priralor.android.handyclockwidget.free.DebugApp
import ru.priralor.android.handyclockwidget.free.Global
import ru.priralor.android.handyclockwidget.free.R

class AccountWebParser(val mAccount: WebLoadAccountList.WebLoadAccount, val mDebug: Boolean) {

    var mLogFileNum = 0
    var mMaxBalanceSortOrder = 0
    var mResultTDList: Sequence<MatchResult>? = null
    var mCallBackParam1 = ""
    var mCallBackParam2 = ""
    var mResponseHeaders = mapOf<String, String>()
    val mVarMap: MutableMap<String, String> = LinkedHashMap<String, String>()
    val mPropertyMap: MutableMap<String, String> = LinkedHashMap<String, String>()
    val mCookiesMap: MutableMap<String, String> = LinkedHashMap<String, String>()
    val mCallbackMap: MutableMap<String, Element> = LinkedHashMap<String, Element>()
    /**
     * Logging to a file happens only in debug mode; log() always writes to logcat.
     */
    val mLogFile: File? = if ( mDebug )
                                            logFile
                                        else
                                            null
    var mProviderUrl: String = ""
    val mCookieManager = CookieManager()

    fun log(logText: String?) {
        if ( logText == null )
            return
        if (mLogFile != null)
            mLogFile.appendText(logText + "\n")

        Log.v("WebParser", logText)
    }

    /**
     * Does nothing without a connection. The editor is cleared before parsing, so when it is
     * applied on success only values written during this run remain.
     */
    fun parse() {
        if ( isNetworkConnection() ) {
            mCookieManager.setCookiePolicy( CookiePolicy.ACCEPT_ALL )
            mAccount.mPrefEditor = mAccount.mPref.edit()
            mAccount.mPrefEditor.clear()
            mAccount.setErrorText( "" )

            File( "$mLogDir/" ).mkdirs()
            if ( mLogFile != null )
                // In debug mode, older logs in the directory are deleted first.
                File( "$mLogDir/" ).listFiles().forEach { it.delete() }
            Global.GetWebLoadAccountList().setAccountStatus( mAccount, DBData.Account.STATUS_UPDATING )

            StatusText.mStatus.SetNotificationTitle("Webload account update")
            val progressThread = StatusText.mStatus.Start( mAccount.Caption, false  )
            Global.SetPrefAsync( Global.IS_REFRESHING, true )
            // Sets the process-wide default cookie handler, so HTTP connections made during
            // parsing share this manager's cookies.
            CookieHandler.setDefault( mCookieManager );

            try {
                try {
                    mAccount.setErrorText( "" )
                    val doc = mAccount.loadProviderXML()

                    // An early return here still runs the finally block.
                    if ( doc == null )
                        return
                    val providerElement = doc.getElementsByTag("provider").first()
                        ?: return

                    mProviderUrl = providerElement.attr("url")
                    mLogFile?.writeText("")

                    // Account attributes become properties under lowercase keys, and callback
                    // elements are stored under "callback." plus their name.
                    mAccount.mXML.attributes().forEach { mPropertyMap.put( it.key.lowercase(), mAccount.mXML.attr( it.key.lowercase() ) ); }
                    providerElement.getElementsByTag("callback").forEach { mCallbackMap.put( "callback." + it.attr("name"), it) }
                    try {
                        RootAction( providerElement, null, this).parse("")
                        Global.GetWebLoadAccountList().setAccountStatus( mAccount, DBData.Account.STATUS_UPDATED )
                    } catch (e: Exception) {
                        // Timeouts and connection or unknown-host errors are replaced by localized
                        // messages; other exceptions keep their toString text.
                        var logText = e.toString()
                        if ( logText.contains("Timeout") )  logText = Global.String( R.string.timeout_exception ) else
                        if ( logText.contains("ConnectException") || logText.contains("java.net.UnknownHost") ) logText = Global.String( R.string.connect_exception )
                        mAccount.setErrorText( logText )
                        Global.GetWebLoadAccountList().setAccountStatus( mAccount, DBData.Account.STATUS_ERROR )
                        log( mAccount.mErrorMessage )
                        if ( mLogFile != null )
                            mLogFile.appendText( DebugApp.GetStackTrace(e) )
                    }
                    // Observers are notified on the GUI thread with the account ID appended to the
                    // update URI, after success or after a parser error.
                    UiUtils.RunOnGuiThread {
                        Global.GetWebLoadAccountList().mObservable.notify( Uri.withAppendedPath( WebLoadAccountList.WEBLOAD_ACCOUNT_DATA_UPDATED_URI, mAccount.ID.toString() ) )
                    }
                } catch (e: Exception) {
                    Global.GetWebLoadAccountList().setAccountStatus(mAccount, DBData.Account.STATUS_ERROR)
                    mAccount.setErrorText( e.toString() )
                }
            } finally {
                if ( mAccount.IsStatusOK() ) {
                    mAccount.mPrefEditor.putInt( "ErrorUpdateCount", 0 )
                    mAccount.mPrefEditor.apply()
                } else  {
                    // On error, the stored values are reloaded and a new editor replaces the
                    // cleared one, so the data from before this run is kept. The error message is
                    // saved before reloading and set again afterwards.
                    val errorMessage = mAccount.mErrorMessage
                    mAccount.readFromPrefFile()
                    mAccount.mPrefEditor = mAccount.mPref.edit()
                    mAccount.mErrorUpdateCount++;
                    mAccount.mPrefEditor.putInt( "ErrorUpdateCount", mAccount.mErrorUpdateCount )
                    mAccount.setErrorText( errorMessage );
                    Global.GetWebLoadAccountList().setAccountStatus(mAccount, DBData.Account.STATUS_ERROR)
                    mAccount.mPrefEditor.apply()
                }

                Global.SetPrefAsync( Global.IS_REFRESHING, false )
                StatusText.NOTIF_MGR.cancel( Global.NOTIFICATION_ID_REFRESH_SERVICE )
                StatusText.mStatus.End( progressThread )
                StatusText.mStatus.SetNotificationTitle( "" )
            }
        }
    }

    companion object {
        /**
         * Computed once, when the companion is first used.
         */
        internal val mLogDir: String = Global.GetWebLoadAccountList().mDir + "log/"
        fun isNetworkConnection(): Boolean {
            val connectivityManager = Global.Context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            return activeNetworkInfo != null && activeNetworkInfo.isConnected
        }
        /**
         * Builds a new File for the log path on each access.
         */
        internal val logFile: File
            get() = File( Global.GetWebLoadAccountList().mDir + "/webload.log" )
    }
}
