package ru.priralor.android.handyclockwidget.free.webload

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import ru.priralor.android.handyclockwidget.free.DebugApp
import ru.priralor.android.handyclockwidget.free.Global
import ru.priralor.android.handyclockwidget.free.Prefs
import ru.priralor.android.handyclockwidget.free.R

/**
 * Progress of web-load work in notification -3 of the operation channel, the one the refresh
 * services start in the foreground. Operations nest: Start gives each one an ID, End removes it.
 * The notification shows the title and the first running operation; with "show progress info"
 * on, every running operation, the bytes loaded and the last error.
 */
class StatusText {
    private val mOperations = LinkedHashMap<Int, String>()
    private var mLastID = 0
    private var mTitle = ""
    private var mBytes = 0L
    private var mError = ""

    /**
     * isProgressBar is taken as the callers give it; every caller passes false, so no progress
     * bar is shown.
     */
    @Synchronized
    fun Start(text: String, isProgressBar: Boolean): Int {
        // A new round of work starts with no bytes and no error left from the last one.
        if (mOperations.isEmpty()) {
            mBytes = 0
            mError = ""
        }
        mOperations[++mLastID] = text
        show()
        return mLastID
    }

    @Synchronized
    fun End(id: Int) {
        mOperations.remove(id)
        show()
    }

    @Synchronized
    fun Change(id: Int, text: String) {
        if (mOperations.containsKey(id)) {
            mOperations[id] = text
            show()
        }
    }

    @Synchronized
    fun SetNotificationTitle(title: String) {
        mTitle = title
        show()
    }

    @Synchronized
    fun AddBytes(count: Int) {
        mBytes += count
        show()
    }

    /**
     * The error goes to the error log and, as its text or the exception's, to the notification.
     */
    @Synchronized
    fun SetError(operation: String, url: String, text: String, ex: Exception) {
        DebugApp.AddErrorToLog("$operation $url $text".trim(), ex)
        mError = text.ifEmpty { ex.toString() }
        show()
    }

    private fun show() {
        // With no operation left the notification goes; a service's foreground notification
        // stays until the service leaves the foreground.
        if (mOperations.isEmpty()) {
            NOTIF_MGR.cancel(Global.NOTIFICATION_ID_REFRESH_SERVICE)
            return
        }
        var text = if (Prefs.mShowProgressInfo) mOperations.values.joinToString("\n") else mOperations.values.first()
        if (Prefs.mShowProgressInfo && mBytes > 0)
            text += "\n" + String.format("%d KB", mBytes / 1024)
        if (Prefs.mShowProgressInfo && mError.isNotEmpty())
            text += "\n" + mError
        val notification = GetNotification(mTitle, text, R.drawable.refresh, Global.OPERATION_NOTIFICATION_CHANNEL_ID)
        NOTIF_MGR.notify(Global.NOTIFICATION_ID_REFRESH_SERVICE, notification)
    }

    companion object {
        @JvmField
        val mStatus = StatusText()

        val NOTIF_MGR: NotificationManager
            get() = Global.Context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        /**
         * The notification carries a Cancel action, which stops the running refresh.
         */
        @JvmStatic
        fun GetNotification(title: String, text: String, icon: Int, channel: String): Notification =
            Notification.Builder(Global.Context, channel)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText(text))
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .addAction(Notification.Action.Builder(null, Global.String(R.string.cancel), WebLoadAccountList.createCancelPI()).build())
                .build()
    }
}
