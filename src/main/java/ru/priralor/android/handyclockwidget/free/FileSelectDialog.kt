package ru.priralor.android.handyclockwidget.free

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import java.io.File

/**
 * Picks a file through the system picker and hands it to the callback: a content URI as text
 * with isContentUri true, or a plain path with false. A file whose name has none of the
 * space-separated extensions, or a failing callback, shows the error text.
 */
class FileSelectDialog(private val mCallback: OnFileSelected,
                       private val mMime: String,
                       private val mExts: String,
                       private val mRequestCode: Int,
                       private val mErrorResId: Int) {

    fun interface OnFileSelected {
        fun onFileSelected(activity: Activity, event: Event?, fileName: String, isContentUri: Boolean)
    }

    /**
     * Kept for the result, in case the activity that gets it no longer knows the event.
     */
    private var mEvent: Event? = null

    fun startFilePickerIntent(activity: Activity, event: Event?) {
        mEvent = event
        val intent = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mMime)
        try {
            activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.select_file)), mRequestCode)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, mErrorResId, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Every activity result may come here; only this dialog's request code is handled.
     */
    fun onActivityResult(activity: Activity, event: Event?, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != mRequestCode || resultCode != Activity.RESULT_OK)
            return
        try {
            val uri = data?.data ?: throw IllegalArgumentException("no file selected")
            val name = getFileName(uri).lowercase()
            if (mExts.split(' ').none { it.isNotEmpty() && name.contains(".$it") })
                throw IllegalArgumentException("wrong file type: $name")
            val isContentUri = uri.scheme == ContentResolver.SCHEME_CONTENT
            mCallback.onFileSelected(activity, event ?: mEvent, if (isContentUri) uri.toString() else uri.path!!, isContentUri)
        } catch (e: Exception) {
            DebugApp.AddErrorToLog(null, e)
            Toast.makeText(activity, mErrorResId, Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        fun copyFile(src: String, dest: String, isContentUri: Boolean): Boolean =
            if (isContentUri) Global.CopyFile(Uri.parse(src), dest) else Global.CopyFile(src, dest)

        fun copyFile(src: File, dest: File): Boolean =
            try {
                src.copyTo(dest, true)
                true
            } catch (e: Exception) {
                DebugApp.AddErrorToLog(null, e)
                false
            }

        fun copyFileToDownload(path: String, notify: Boolean): Boolean =
            copyFileToDownload(path, Global.BACKUP_FOLDER, notify)

        /**
         * Copies the file into Downloads/subFolder, replacing an earlier copy of the same name. With
         * notify the outcome is shown in a toast.
         */
        fun copyFileToDownload(path: String, subFolder: String, notify: Boolean): Boolean {
            val src = File(path)
            val result = try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    copyToDownloads(src, Environment.DIRECTORY_DOWNLOADS + "/" + subFolder + "/")
                else
                    copyFile(src, File(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), subFolder).apply { mkdirs() }, src.name))
            } catch (e: Exception) {
                DebugApp.AddErrorToLog(null, e)
                false
            }
            if (notify)
                Toast.makeText(Global.Context, String.format(Global.String(if (result) R.string.fileCopiedToDownloadsFolder else R.string.unableToSaveFile), src.name), Toast.LENGTH_LONG).show()
            return result
        }

        private fun copyToDownloads(src: File, relativePath: String): Boolean {
            val resolver = Global.Context.contentResolver
            val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
            val uri = resolver.query(collection, arrayOf(MediaStore.MediaColumns._ID),
                    MediaStore.MediaColumns.DISPLAY_NAME + " = ? AND " + MediaStore.MediaColumns.RELATIVE_PATH + " = ?",
                    arrayOf(src.name, relativePath), null)?.use { c ->
                if (c.moveToFirst()) ContentUris.withAppendedId(collection, c.getLong(0)) else null
            } ?: resolver.insert(collection, ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, src.name)
                put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            }) ?: return false
            val out = resolver.openOutputStream(uri, "wt") ?: return false
            out.use { src.inputStream().use { input -> input.copyTo(it) } }
            return true
        }

        fun getFileName(uri: Uri): String = Global.GetFileName(uri)
    }
}
