package ru.priralor.android.handyclockwidget.free.webload

import android.os.Handler
import android.os.Looper

object UiUtils {
    private val mHandler = Handler(Looper.getMainLooper())

    /**
     * Posts the runnable to the main looper and returns at once, from any thread.
     */
    fun RunOnGuiThread(r: Runnable) {
        mHandler.post(r)
    }
}
