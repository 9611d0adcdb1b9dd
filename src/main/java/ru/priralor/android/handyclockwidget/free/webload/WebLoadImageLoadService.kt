/*
 * Downloads the images named by image balances of web-load accounts, using a pool of ten
 * minimum-priority threads. startAction starts the service only when some account needs images,
 * and onHandleIntent drops user-started requests when there is no network. handleActionRefresh
 * clears the cancel flag and runs downloadAllImages, which submits one task per image balance.
 * Each task calls downloadImage, which streams into a temp file and renames it on completion.
 * finishExecutionService then waits for the futures in order, updating the progress status and
 * summing how many new files were written. The shared cancel flag is checked before every read
 * chunk and before waiting on each future.
 */
package ru.priralor.android.handyclockwidget.free.webload

import android.app.IntentService
import android.content.Intent
import android.widget.Toast

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ThreadFactory

import ru.priralor.android.handyclockwidget.free.AbsBalanceList
import ru.priralor.android.handyclockwidget.free.EventImage
import ru.priralor.android.handyclockwidget.free.Global
import ru.priralor.android.handyclockwidget.free.Orthodoxy
import ru.priralor.android.handyclockwidget.free.Prefs
import ru.priralor.android.handyclockwidget.free.R

class WebLoadImageLoadService : IntentService("WebLoadImageLoadService") {
    companion object {

        @JvmStatic
        fun startAction() {
            var needImages = false
            // Scans a copy of the account map rather than the live one.
            for (account in Global.GetWebLoadAccountList().getListCopy().values) {
                if ((account as WebLoadAccountList.WebLoadAccount).NeedImagesLoad())
                    needImages = true
            }
            if (!needImages)
                return
            val intent = Intent(Global.Context, WebLoadImageLoadService::class.java)
            // onHandleIntent here does not look at the action; only a null intent and
            // EXTRA_FROM_USER change what happens.
            intent.action = ACTION_AUTO_REFRESH
            Global.Context.startService(intent)
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        if (intent == null)
            return
        if (intent.hasExtra(EXTRA_FROM_USER) && !AccountWebParser.isNetworkConnection()) {
            // IntentService runs onHandleIntent on a worker thread, so the toast is posted to the
            // GUI thread.
            UiUtils.RunOnGuiThread { Toast.makeText(Global.Context, R.string.no_connection, Toast.LENGTH_LONG).show() }
            return
        }
        handleActionRefresh()
    }

    private fun createExecutorService(threadCount: Int): ExecutorService {
        val factory = ThreadFactory { r ->
            val thread = Thread(r)
            thread.priority = Thread.MIN_PRIORITY
            thread
        }
        return Executors.newFixedThreadPool(threadCount, factory)
    }

    /**
     * Submits one download per image balance and waits for all of them. If any new file was
     * written, it updates Orthodoxy accounts and deletes temp-directory files not named in imageFileNames.
     */
    private fun downloadAllImages(executor: ExecutorService) {
        Global.CheckDir(Global.ImageDirName)
        val status = StatusText.mStatus
        val statusText = Global.Context.getString(R.string.donwloadingImages)
        // startId ties this status entry to the End call in the finally block below.
        val startId = status.Start(statusText, false)
        // This set is filled from worker threads, so every access to it is synchronized on the set
        // itself.
        val needUpdateAccountList = HashSet<AbsBalanceList.BaseAccount>()
        val imageFileNames = HashSet<String>()
        try {
            val tasks = ArrayList<Future<Int>>()
            Global.GetWebLoadAccountList().getListCopy().values.forEach { account ->
                account.forEach {
                    val balance = it as WebLoadAccountList.Balance
                    if (balance.mIsImage) {
                        val url = balance.TextValue
                        // The file name comes from the balance caption, not the URL, and is
                        // recorded so the cleanup below keeps that file.
                        val fileName = EventImage.getImageFileName(balance.Caption)
                        imageFileNames.add(fileName)
                        tasks.add(
                            executor.submit<Int> {
                                var isEventImageChanged = 0
                                try {
                                    if (downloadImage(url, fileName)) {
                                        isEventImageChanged++
                                        if (Orthodoxy.IsProviderType(account.ProviderType))
                                            synchronized(needUpdateAccountList) { needUpdateAccountList.add(account) }
                                    }
                                } catch (e: Exception) {
                                    // Errors are reported to the status and not rethrown, so a
                                    // failed download still completes its future with 0.
                                    status.SetError("", "", "", e)
                                }
                                // Each task yields 1 when a new file was written and 0 otherwise.
                                isEventImageChanged
                            }
                        )
                    }
                }
            }
            val totalCount = finishExecutionService(statusText, startId, tasks)
            if (totalCount > 0) {
                val accountsToUpdate = synchronized(needUpdateAccountList) { needUpdateAccountList.toList() }
                if (accountsToUpdate.isNotEmpty() && Orthodoxy.ShowEventType())
                    Orthodoxy.QuickUpdate(accountsToUpdate)
                // remove temporary files that belong to no current image balance
                val listFiles = File(Global.TempImageDirName).listFiles()
                listFiles.forEach {
                    if (!imageFileNames.contains(it.name))
                        it.delete()
                }
            }
        } finally {
            status.End(startId)
        }
    }

    @Throws(IOException::class)
    private fun downloadImage(imgUrl: String, fileName: String): Boolean {
        // Returns false without downloading when refresh is cancelled or when either the temp or
        // the final file already exists, so each file name is fetched at most once.
        if (!WebLoadAccountList.isCancelRefresh()) {
            val tempFileName: String = EventImage.GetImagePath("temp_" + fileName, true)
            val finalImageFileName: String = EventImage.GetImagePath(fileName, true)
            if (!(File(tempFileName).exists() || File(finalImageFileName).exists())) {
                var conn: Connection? =  null
                try {
                    conn = Connection(imgUrl, Prefs.mConnectionTimeout)
                    var isComplete = false
                    // Data goes to a temp_ file first, so a partial download never appears under
                    // the final name.
                    val output = FileOutputStream(tempFileName)
                    try {
                        val input = conn.inputStream
                        try {
                            val chunk = ByteArray(2048)
                            var bytesReadTotal = 0
                            var connectionUpdatedBytes = 0
                            // Cancellation is checked before each 2048-byte read; a cancel leaves
                            // isComplete false, and the temp file is deleted below.
                            while (!WebLoadAccountList.isCancelRefresh()) {
                                val bytesRead = input.read(chunk)
                                // A read result of -1 (end of stream), and also 0, counts as a
                                // finished download.
                                if (bytesRead <= 0) {
                                    isComplete = true
                                    break
                                }
                                output.write(chunk, 0, bytesRead)
                                bytesReadTotal += bytesRead
                                connectionUpdatedBytes += bytesRead
                                if (connectionUpdatedBytes >= 10 * 1024)
                                    connectionUpdatedBytes = 0
                            }
                            // The byte total is added whenever the loop exits without an
                            // exception, including after a cancel.
                            StatusText.mStatus.AddBytes(bytesReadTotal)
                        } finally {
                            input.close()
                        }
                    } finally {
                        output.flush()
                        output.close()
                    }
                    if (!isComplete) {
                        File(tempFileName).delete()
                        return false
                    }
                    File(tempFileName).renameTo(File(finalImageFileName))
                    return true
                } catch (e: IOException) {
                    // Deleting the temp file matters because the exists check above also looks at
                    // the temp file; a leftover would block every later download of this image.
                    File(tempFileName).delete()
                    throw e
                } finally {
                    conn?.disconnect()
                }
            }
        }
        return false
    }

    private fun finishExecutionService(statusText: String, statusId: Int, futures: ArrayList<Future<Int>>): Int {
        // Progress reads "done/total", starting at 0/N.
        StatusText.mStatus.Change(statusId, statusText + String.format(" %d/%d", 0, futures.size))
        var totalResult = 0
        for (future in futures) {
            try {
                if (WebLoadAccountList.isCancelRefresh())
                    // Cancelling with false does not interrupt a task that is already running;
                    // such tasks see the cancel flag in downloadImage and stop there.
                    future.cancel(false)
                else {
                    val result = future.get()
                    // Example: finishing the third of five futures shows "3/5".
                    StatusText.mStatus.Change(statusId, statusText + String.format(" %d/%d", futures.indexOf(future) + 1, futures.size))
                    if (result > 0)
                        totalResult += result
                }
            } catch (e: Exception) {
                // Exceptions from get, such as a cancelled or interrupted wait, are printed and
                // add nothing to the total.
                e.printStackTrace()
            }
        }
        return totalResult
    }

    private fun handleActionRefresh() {
        startForeground(Global.NOTIFICATION_ID_REFRESH_SERVICE,
            StatusText.GetNotification("", Global.String(R.string.donwloadingImages), R.drawable.refresh, Global.OPERATION_NOTIFICATION_CHANNEL_ID)
        )
        try {
            // The flag is cleared under the WebLoadAccountList lock before any task starts, so an
            // earlier cancel does not stop this run.
            synchronized(WebLoadAccountList) { WebLoadAccountList.mIsCancelRefresh = false }

            val service = createExecutorService(10)
            try {
                downloadAllImages(service)
            } finally {
                // shutdown accepts no new tasks and lets any task still running finish, after
                // which the pool threads exit.
                service.shutdown()
            }
        } finally {
            // Runs even if downloading throws, so the foreground notification never outlives the
            // work.
            stopForeground(true)
        }
    }
}
