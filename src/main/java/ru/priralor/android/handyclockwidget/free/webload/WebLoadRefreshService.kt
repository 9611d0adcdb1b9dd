/*
 * Refreshes the web-loaded balances of one account on the IntentService worker thread.
 * startActionRefresh packs the account ID, the debug flag and, only for user requests, a from-user
 * marker into an intent. onHandleIntent either shows a no-connection toast or calls
 * handleActionRefresh. That method runs in the foreground while it resets the cancel flag, looks
 * up and parses the account, reloads its balances and may start image loading; in debug mode it
 * then offers to mail the logs.
 */
package ru.priralor.android.handyclockwidget.free.webload

import android.app.IntentService
import android.content.Intent
import android.widget.Toast
import java.io.File
import ru.priralor.android.handyclockwidget.free.DebugApp
import ru.priralor.android.handyclockwidget.free.Global
import ru.priralor.android.handyclockwidget.free.R
import ru.priralor.android.handyclockwidget.free.Theme

const val ACTION_REFRESH = "ru.priralor.android.handyclockwidget.free.webload.action.SERVICE.REFRESH"

const val EXTRA_ACCOUNT_ID = "ACCOUNT_ID"
const val EXTRA_DEBUG = "DEBUG"
const val EXTRA_FROM_USER = "FROM_USER"
const val EXTRA_BALANCE_LIST_NAME = "BalanceListName"
const val EXTRA_BALANCE_ID = "BALANCE_ID"

class WebLoadRefreshService : IntentService("WebLoadRefreshService") {
    companion object {
        @JvmStatic
        fun startActionRefresh(account: WebLoadAccountList.WebLoadAccount, fromUser: Boolean, debug: Boolean) {
            Global.Context.startService(Intent(Global.Context, WebLoadRefreshService::class.java).apply {
                action = ACTION_REFRESH
                putExtra(EXTRA_ACCOUNT_ID, account.ID)
                putExtra(EXTRA_DEBUG, debug)
                // The extra is put only when true, because onHandleIntent tests it with hasExtra
                // rather than reading its value.
                if (fromUser) putExtra(EXTRA_FROM_USER, true)
            })
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        when (intent?.action) {
            ACTION_REFRESH -> {
                // Only user-started refreshes check the connection, so background refreshes always
                // go on to parse. The toast is posted to the GUI thread because this method runs
                // on the worker thread.
                if (intent.hasExtra(EXTRA_FROM_USER) && !AccountWebParser.isNetworkConnection())
                    UiUtils.RunOnGuiThread {
                        Toast.makeText(
                            Global.Context,
                            R.string.no_connection,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                else
                    handleActionRefresh(
                        intent.getLongExtra(EXTRA_ACCOUNT_ID, 0),
                        intent.getBooleanExtra(EXTRA_DEBUG, false)
                    )
            }
        }
    }

    private fun handleActionRefresh(accountID: Long, isDebug: Boolean) {
        // The notification has empty texts; the finally below removes it even when parsing throws.
        startForeground(
            Global.NOTIFICATION_ID_REFRESH_SERVICE,
            StatusText.GetNotification(
                "",
                "",
                R.drawable.refresh,
                Global.OPERATION_NOTIFICATION_CHANNEL_ID
            )
        )
        try {
            // The list lock is taken before the WebLoadAccountList lock. An unknown ID, including
            // the default 0 from a missing extra, makes !! throw here.
            val account = synchronized (Global.GetWebLoadAccountList()) {
                synchronized (WebLoadAccountList) { WebLoadAccountList.mIsCancelRefresh = false }
                Global.GetWebLoadAccountList().AccountList[accountID]!! as WebLoadAccountList.WebLoadAccount
            }
            AccountWebParser(account, isDebug).parse()
            // The run wrote its balances to the account's preferences; the account takes them in.
            synchronized (Global.GetWebLoadAccountList()) { account.readBalances() }
            // Image loading is started only when the account reports that it needs images.
            if (account.NeedImagesLoad())
                WebLoadImageLoadService.startAction()
        } finally {
            stopForeground(true)
        }
        // The debug dialog comes after stopForeground and appears only while the account list
        // activity instance is set.
        if (isDebug)
            UiUtils.RunOnGuiThread {
                if ( WebLoadAccountListActivity.mActivity != null )
                    Theme.CreateDialog(WebLoadAccountListActivity.mActivity)
                        .setMessage(R.string.sendDebugInfoToDeveloper)
                        .setPositiveButton(android.R.string.yes) { _, _ ->
                            DebugApp.sendMailWithFiles(
                                "HandyClock webload log",
                                true,
                                Global.String(R.string.sendWebLoadDebugInfoMailText),
                                R.string.sendDebugInfoToDeveloper,
                                ArrayList<File>().apply {
                                    // The attachments are the main log file plus every file found
                                    // in the log directory.
                                    add(AccountWebParser.logFile)
                                    for (file in File(AccountWebParser.mLogDir).listFiles())
                                        add(file)
                                })
                        }
                        .setNegativeButton(android.R.string.no, null)
                        .create()
                        .show()
            }
    }
}
