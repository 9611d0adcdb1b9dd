/*
 * Handles ACTION_AUTO_REFRESH by parsing every web-load account whose refresh interval has passed
 * since its last successful update, then starting the image download service if any refreshed
 * account needs images. A synchronized flag in the companion object makes a request that arrives
 * while another is processing do nothing. The service stays in the foreground for the whole pass,
 * and both the notification and the flag are cleared in a finally block.
 */
package ru.priralor.android.handyclockwidget.free.webload

import android.app.IntentService
import android.content.Intent

import ru.priralor.android.handyclockwidget.free.DateTime
import ru.priralor.android.handyclockwidget.free.Global
import ru.priralor.android.handyclockwidget.free.R

const val ACTION_AUTO_REFRESH = "ru.priralor.android.handyclockwidget.free.webload.action.SERVICE.REFRESH"

class WebLoadAutoRefreshService : IntentService("WebLoadAutoRefreshService") {
    companion object {

        /**
         * Shared by all instances of the service and read or written only through the synchronized
         * isProcessing accessors.
         */
        private var mIsProcessing: Boolean = false

        @get:Synchronized
        @set:Synchronized
        private var isProcessing: Boolean
            get() = mIsProcessing
            set(value){mIsProcessing = value}

    }

    override fun onHandleIntent(intent: Intent?) {
        when (intent?.action) {
            ACTION_AUTO_REFRESH ->
                if (!isProcessing) {
                    isProcessing = true
                    startForeground(Global.NOTIFICATION_ID_REFRESH_SERVICE, StatusText.GetNotification("", "", R.drawable.refresh, Global.OPERATION_NOTIFICATION_CHANNEL_ID))
                    try {
                        var needImages = false
                        for (account in Global.GetWebLoadAccountList().orderedList) {
                            // An interval of zero or less turns auto refresh off for that account.
                            // Example: interval 3600000 ms and a last successful update two hours
                            // ago means the account is due.
                            if (account.timeIntervalInMSecs > 0 && DateTime.NowLong() - account.UpdateOKTime > account.timeIntervalInMSecs) {
                                AccountWebParser(account, false).parse()
                                // Balances are re-read while holding the lock of the account list
                                // object, the same object other code can synchronize on.
                                synchronized (Global.GetWebLoadAccountList()) { account.readBalances() }
                                if (account.NeedImagesLoad())
                                    needImages = true
                            }
                        }
                        if (needImages)
                            WebLoadImageLoadService.startAction()
                    } finally {
                        // Running in finally means a failed parse still removes the notification
                        // and clears the flag; otherwise every later refresh request would be
                        // skipped.
                        stopForeground(true)
                        isProcessing = false
                    }
                }
        }
    }
}
