/*
 * Checks the server for a newer app build, downloads it through the system DownloadManager and
 * opens the package installer for it. check makes the network call on a new thread, saves any
 * result as the session's pending update and posts the notification and callback to the main
 * thread. download queues the file into the app's external downloads folder. It then registers a
 * one-shot receiver that, when that same download id completes, calls installDownloadedApk to hand
 * the file to the installer through a FileProvider URI.
 */
package ir.lanbefen.manager.update

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.content.FileProvider
import ir.lanbefen.manager.BuildConfig
import ir.lanbefen.manager.data.ApiClient
import ir.lanbefen.manager.data.SessionStore
import ir.lanbefen.manager.notify.NotificationHelper
import java.io.File

object AppUpdater {
    fun check(
        context: Context,
        session: SessionStore,
        notify: Boolean = true,
        onUpdate: ((UpdateInfo) -> Unit)? = null,
    ) {
        if (!session.isLoggedIn) return
        // A plain thread keeps the network call off the caller's thread, and check returns at
        // once. Every exception is swallowed, so no error ever reaches the caller.
        Thread {
            try {
                val info = fetchUpdate(session) ?: return@Thread
                session.savePendingUpdate(info)
                // The notification and onUpdate run on the main looper, so onUpdate may touch UI.
                // The notification is gated by version code through shouldNotifyUpdate and
                // markUpdateNotified. savePendingUpdate has already run even when nothing is
                // shown.
                Handler(Looper.getMainLooper()).post {
                    if (notify && session.shouldNotifyUpdate(info.versionCode)) {
                        NotificationHelper.showUpdateNotification(context, info)
                        session.markUpdateNotified(info.versionCode)
                    }
                    onUpdate?.invoke(info)
                }
            } catch (_: Exception) {
            }
        }.start()
    }

    private fun fetchUpdate(session: SessionStore): UpdateInfo? {
        val data = ApiClient(session).checkUpdate()
        if (!data.optBoolean("ok")) return null
        // A missing version_code defaults to 0, which the next check rejects for any positive
        // build version code.
        val code = data.optInt("version_code", 0)
        // Only versions newer than this build's version code are offered.
        if (code <= BuildConfig.VERSION_CODE) return null
        val url = data.optString("download_url", "")
        // A blank or missing download_url leaves nothing to fetch, so no update is reported.
        if (url.isBlank()) return null
        return UpdateInfo(
            versionCode = code,
            versionName = data.optString("version", ""),
            downloadUrl = url,
            releaseNotes = data.optString("release_notes", ""),
            sizeMb = data.optDouble("size_mb", 0.0),
        )
    }

    fun download(context: Context, info: UpdateInfo) {
        NotificationHelper.cancelUpdate(context)
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Slashes and backslashes in the version name become underscores so the name cannot add
        // path segments; for example, 2.1/beta gives manager-2.1_beta.apk.
        val fileName = "manager-${info.versionName.replace('/', '_').replace('\\', '_')}.apk"
        // The completion notification stays visible, the file lands in the app-specific external
        // downloads folder, and metered and roaming networks are allowed so the download is not
        // held back.
        val request = DownloadManager.Request(Uri.parse(info.downloadUrl))
            .setTitle("\u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0645\u062f\u06cc\u0631 \u0628\u0631\u0646\u0627\u0645\u0647")
            .setDescription(info.releaseNotes.ifBlank { "نسخه ${info.versionName}" })
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)

        val downloadId = manager.enqueue(request)
        Toast.makeText(context, "در حال دانلود نسخه ${info.versionName}…", Toast.LENGTH_SHORT).show()

        // The receiver hears every download-complete broadcast. It ignores other ids and
        // unregisters itself once its own download finishes. runCatching absorbs the exception
        // that unregistering an already removed receiver throws.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                if (id != downloadId) return
                runCatching { ctx.unregisterReceiver(this) }
                installDownloadedApk(ctx, downloadId)
            }
        }
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // From Android 13 registerReceiver needs an export flag. The completion broadcast comes
        // from the system download service, outside the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(receiver, filter)
        }
    }

    /**
     * Finds the download by id and continues only when the row exists, the status is successful
     * and a local URI is present; otherwise it returns silently. The file path is wrapped with the
     * authority package name plus ".fileprovider". An ACTION_VIEW intent with the APK MIME type
     * and a read grant then opens the installer. NEW_TASK allows starting it from a non-activity
     * context.
     */
    internal fun installDownloadedApk(context: Context, downloadId: Long) {
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(downloadId)
        val cursor = manager.query(query)
        // The cursor is closed on both paths before any return.
        if (!cursor.moveToFirst()) {
            cursor.close()
            return
        }
        val uriString: String? = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
        val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
        cursor.close()
        if (uriString == null || status != DownloadManager.STATUS_SUCCESSFUL) return
        val localUri = Uri.parse(uriString)
        val file = File(localUri.path ?: return)
        val contentUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(contentUri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
    }
}
