/*
 * Runs one background sync for a logged-in session. It fetches the sync payload, stores a
 * fingerprint of its badge, tasks, messages and notifications, shows notifications from the
 * payload, and then starts an update check. A failure, or a payload without a true ok flag, asks
 * WorkManager to retry with backoff. A logged-out session ends as success, so it never starts a
 * retry loop.
 */
package ir.lanbefen.manager.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import ir.lanbefen.manager.data.ApiClient
import ir.lanbefen.manager.data.SessionStore
import ir.lanbefen.manager.notify.NotificationHelper
import ir.lanbefen.manager.update.AppUpdater
import org.json.JSONObject

class SyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val session = SessionStore(applicationContext)
        if (!session.isLoggedIn) return Result.success()

        return try {
            val data = ApiClient(session).sync()
            // optBoolean gives false when ok is absent, so a malformed payload is retried as well.
            if (!data.optBoolean("ok")) return Result.retry()

            val hash = buildHash(data)
            if (hash != session.lastSyncHash) {
                session.lastSyncHash = hash
            }
            NotificationHelper.showFromSync(applicationContext, data, session.baseUrl, session)
            // The update check runs on its own thread, so its outcome never changes this worker's
            // Result.
            AppUpdater.check(applicationContext, session, notify = true)
            Result.success()
        } catch (_: Exception) {
            Result.retry()
        }
    }

    /**
     * Joins the fields with '|' in array order. For example, badge 3 plus one task with id 7, date
     * d and title x gives "3|t7:d:x". A missing array adds nothing, and missing fields become 0 or
     * "". A non-object array element throws, and doWork turns that into a retry.
     */
    private fun buildHash(sync: JSONObject): String {
        val parts = mutableListOf<String>()
        parts.add(sync.optInt("badge").toString())
        sync.optJSONArray("tasks")?.let { arr ->
            for (i in 0 until arr.length()) {
                val t = arr.getJSONObject(i)
                parts.add("t${t.optInt("task_id")}:${t.optString("date")}:${t.optString("title")}")
            }
        }
        sync.optJSONArray("messages")?.let { arr ->
            for (i in 0 until arr.length()) {
                val m = arr.getJSONObject(i)
                parts.add("m${m.optInt("message_id")}:${m.optString("body")}")
            }
        }
        sync.optJSONArray("notifications")?.let { arr ->
            for (i in 0 until arr.length()) {
                val n = arr.getJSONObject(i)
                parts.add("n${n.optString("key")}:${n.optString("subtitle")}")
            }
        }
        return parts.joinToString("|")
    }
}
