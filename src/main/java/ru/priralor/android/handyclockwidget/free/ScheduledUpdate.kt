/*
 * Debounces an action on the GUI handler: the action runs at once after a quiet spell; otherwise
 * one delayed check waits until no call has come for thresholdInMs.
 */
package ru.priralor.android.handyclockwidget.free

class ScheduledUpdate {
    var mLastChangeTime: Long = 0
    var mIsUpdateScheduled = false

    fun scheduleUpdate(action: Runnable) {
        with(this) {
            if (CanRunNow()) {
                action.run()
                mLastChangeTime = DateTime.NowLong()
                return
            }
            mLastChangeTime = DateTime.NowLong()
            if (!mIsUpdateScheduled) {
                mIsUpdateScheduled = true
                Global.GUIHandler.postDelayed(
                    {
                        // Cleared first, so that scheduleUpdate below can post again.
                        mIsUpdateScheduled = false
                        EventLog.WriteWithMs("scheduleUpdate() run")
                        // Runs the action only after a quiet threshold; otherwise scheduleUpdate
                        // restarts the wait from now. Example, threshold 100: a call at 50 during
                        // a wait posted at 0 makes the check at 100 fail, and the action runs at
                        // 200.
                        if (DateTime.NowLong() - mLastChangeTime >= thresholdInMs) action.run() else scheduleUpdate(action)
                    }, thresholdInMs.toLong()
                )
            }
        }
    }

    fun CanRunNow(): Boolean =
            !mIsUpdateScheduled && DateTime.NowLong() - mLastChangeTime > thresholdInMs

    fun IsUpdateScheduled(): Boolean = mIsUpdateScheduled

    companion object {
        val thresholdInMs: Int
            get() = Global.GetPrefStringAsInt("balanceUpdateDelay", 100);
    }
}
