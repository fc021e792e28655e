/*
 * Builds and cancels the app's Android notifications: tasks, chat messages, generic alerts and app
 * updates, each on its own channel. showFromSync takes one sync JSON payload and walks its
 * "tasks", "messages" and "notifications" arrays. For each item it derives a string key, checks
 * SessionStore, and posts a notification only if that key is neither handled nor already shown.
 * Taps open MainActivity with a resolved URL, while action buttons broadcast to
 * NotificationActionReceiver or UpdateActionReceiver with the extras defined here. createChannels
 * must run before posting, because every builder names one of these channel ids.
 */
package ir.lanbefen.manager.notify

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat

import ir.lanbefen.manager.MainActivity
import ir.lanbefen.manager.R
import ir.lanbefen.manager.data.SessionStore
import ir.lanbefen.manager.update.UpdateActionReceiver
import ir.lanbefen.manager.update.UpdateInfo

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object NotificationHelper {

    /**
     * Channel ids also serve as notification tags, so ids from different bases only clash within
     * the same tag.
     */
    const val CHANNEL_TASKS = "manager_tasks"
    const val CHANNEL_MESSAGES = "manager_messages"
    const val CHANNEL_ALERTS = "manager_alerts"
    const val CHANNEL_UPDATES = "manager_updates"

    /**
     * Extra keys shared with NotificationActionReceiver; both sides must use the same strings.
     */
    const val EXTRA_TASK_ID = "task_id"
    const val EXTRA_TASK_DATE = "task_date"
    const val EXTRA_MESSAGE_ID = "message_id"
    const val EXTRA_URL = "url"
    const val EXTRA_NOTIFY_KEY = "notify_key"

    /** Task notification actions (done / skip) */
    const val ACTION_TASK_DONE = "ir.lanbefen.manager.TASK_DONE"
    const val ACTION_TASK_SKIP = "ir.lanbefen.manager.TASK_SKIP"

    /** Actions that take inline text input */
    const val ACTION_REPLY = "ir.lanbefen.manager.REPLY"
    const val ACTION_COMMENT = "ir.lanbefen.manager.COMMENT"
    /**
     * Posted without a tag, unlike the task, message and alert notifications.
     */
    const val ID_UPDATE = 8001
    const val ACTION_UPDATE_DOWNLOAD = "ir.lanbefen.manager.UPDATE_DOWNLOAD"
    /**
     * Result key under which inline reply text from a RemoteInput is delivered, for both the
     * message reply and the task comment actions.
     */
    const val KEY_REPLY = "key_reply"
    /**
     * Prefix that separates alert keys from task keys ("id:date") and message keys (bare id) in
     * SessionStore.
     */
    const val ALERT_KEY_PREFIX = "alert:"

    /**
     * Offsets added to server ids to form notification ids, e.g. task 42 posts as id 3042 under
     * the CHANNEL_TASKS tag.
     */
    private const val ID_TASK_BASE = 3000
    private const val ID_MESSAGE_BASE = 5000
    private const val ID_ALERT_BASE = 7000

    /** Stable composite notification keys */
    fun taskKey(taskId: Int, date: String): String = "$taskId:$date"

    fun messageKey(messageId: Int): String = "$messageId"

    fun alertKey(key: String): String = "$ALERT_KEY_PREFIX$key"

    fun taskNotifyId(taskId: Int): Int = ID_TASK_BASE + taskId

    fun messageNotifyId(messageId: Int): Int = ID_MESSAGE_BASE + messageId

    /**
     * Takes the unprefixed key; Int addition wraps on overflow, so any hashCode, negative ones
     * included, gives some id.
     */
    fun alertNotifyId(key: String): Int = ID_ALERT_BASE + key.hashCode()

    /**
     * Re-running this is harmless: for an existing channel id, Android only updates the name and
     * description, and the importance stays as the user left it.
     */
    fun createChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_TASKS,
                context.getString(R.string.channel_tasks),
                NotificationManager.IMPORTANCE_HIGH,
            ),
        )
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_MESSAGES,
                context.getString(R.string.channel_messages),
                NotificationManager.IMPORTANCE_HIGH,
            ),
        )
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ALERTS,
                context.getString(R.string.channel_alerts),
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
        val updateChannel = NotificationChannel(
            CHANNEL_UPDATES,
            context.getString(R.string.channel_updates),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = context.getString(R.string.channel_updates_desc)
        }
        manager.createNotificationChannel(updateChannel)
    }

    /**
     * Does nothing when notifications cannot be posted, so the caller gets no sign that the update
     * went unannounced.
     */
    fun showUpdateNotification(context: Context, info: UpdateInfo) {
        if (!canNotify(context)) return

        val launchIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(MainActivity.EXTRA_SHOW_UPDATE, true)
        }
        // Fixed request codes 8100 and 8101 keep the open and download PendingIntents apart;
        // FLAG_UPDATE_CURRENT makes a repeat call replace the earlier extras.
        val openPending = PendingIntent.getActivity(
            context,
            8100,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val downloadIntent = Intent(context, UpdateActionReceiver::class.java).apply {
            action = ACTION_UPDATE_DOWNLOAD
        }
        val downloadPending = PendingIntent.getBroadcast(
            context,
            8101,
            downloadIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val title = context.getString(R.string.update_notify_title, info.versionName)
        // Falls back to a generic body naming the version when the release notes are blank or
        // whitespace.
        val notes = info.releaseNotes.ifBlank {
            context.getString(R.string.update_notify_body, info.versionName)
        }

        val notification = NotificationCompat.Builder(context, CHANNEL_UPDATES)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title)
            .setContentText(notes)
            .setStyle(NotificationCompat.BigTextStyle().bigText(notes))
            .setContentIntent(openPending)
            .addAction(
                0,
                context.getString(R.string.update_notify_action),
                downloadPending,
            )
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
            .build()

        // Reusing ID_UPDATE replaces any earlier update notification instead of stacking a second
        // one.
        NotificationManagerCompat.from(context).notify(ID_UPDATE, notification)
    }

    fun cancelUpdate(context: Context) {
        NotificationManagerCompat.from(context).cancel(ID_UPDATE)
    }

    /**
     * getJSONObject and getInt throw on a malformed item or a missing id; by then earlier items
     * are already posted and marked, and pruning is skipped.
     */
    @Throws(JSONException::class)
    fun showFromSync(
        context: Context,
        sync: JSONObject,
        baseUrl: String,
        session: SessionStore,
    ) {
        if (!canNotify(context)) return

        // Collects every key present in this payload, skipped ones included, so that
        // pruneNotifyKeys receives the full current set.
        val active = mutableSetOf<String>()

        val tasks = sync.optJSONArray("tasks") ?: JSONArray()
        for (i in 0 until tasks.length()) {
            val obj = tasks.getJSONObject(i)
            val taskId = obj.getInt("task_id")
            val date = obj.optString("date", "")
            val notifyKey = taskKey(taskId, date)
            active += notifyKey
            // Checking wasNotifyShown stops each sync from re-posting the same item.
            if (session.isNotifyHandled(notifyKey) || session.wasNotifyShown(notifyKey)) continue
            showTaskNotification(context, obj, baseUrl, notifyKey)
            // Marked only after posting, so an item that throws while being built is retried on
            // the next sync.
            session.markNotifyShown(notifyKey)
        }

        val messages = sync.optJSONArray("messages") ?: JSONArray()
        for (i in 0 until messages.length()) {
            val obj = messages.getJSONObject(i)
            val messageId = obj.getInt("message_id")
            val notifyKey = messageKey(messageId)
            active += notifyKey
            if (session.isNotifyHandled(notifyKey) || session.wasNotifyShown(notifyKey)) continue
            showMessageNotification(
                context,
                obj,
                resolveUrl(baseUrl, sync.optString("chat_url")),
                baseUrl,
                notifyKey,
            )
            session.markNotifyShown(notifyKey)
        }

        val notifications = sync.optJSONArray("notifications") ?: JSONArray()
        for (i in 0 until notifications.length()) {
            val obj = notifications.getJSONObject(i)
            // Without a "key" field the item's JSON text hash stands in, and showAlertNotification
            // computes the same fallback so the notification id matches.
            val key = obj.optString("key", obj.toString().hashCode().toString())
            val notifyKey = alertKey(key)
            active += notifyKey
            if (session.isNotifyHandled(notifyKey) || session.wasNotifyShown(notifyKey)) continue
            showAlertNotification(context, obj, baseUrl, notifyKey)
            session.markNotifyShown(notifyKey)
        }

        // Runs after all three loops, since pruning earlier would see only part of the active
        // keys.
        session.pruneNotifyKeys(active)
    }

    private fun canNotify(context: Context): Boolean {
        // Below API 33 there is no runtime notification permission, so posting is always allowed
        // there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Blank input gives the base without trailing slashes, and absolute http(s) URLs pass through
     * unchanged. For base "B/": "x" becomes "B/x", "/x" becomes "B/x", and "" becomes "B".
     * Resolving a result again leaves it unchanged.
     */
    fun resolveUrl(baseUrl: String, url: String?): String {
        val trimmed = url.orEmpty().trim()
        if (trimmed.isBlank()) return baseUrl.trimEnd('/')
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) return trimmed
        val base = baseUrl.trimEnd('/')
        return if (trimmed.startsWith("/")) "$base$trimmed" else "$base/$trimmed"
    }

    /**
     * Cancel must use the same tag and id as notify, or the notification stays visible.
     */
    fun cancelTask(context: Context, taskId: Int) {
        NotificationManagerCompat.from(context).cancel(CHANNEL_TASKS, taskNotifyId(taskId))
    }

    fun cancelMessage(context: Context, messageId: Int) {
        NotificationManagerCompat.from(context).cancel(CHANNEL_MESSAGES, messageNotifyId(messageId))
    }

    /**
     * Expects the raw key, not the prefixed one from alertKey.
     */
    fun cancelAlert(context: Context, key: String) {
        NotificationManagerCompat.from(context).cancel(CHANNEL_ALERTS, alertNotifyId(key))
    }

    private fun openIntent(context: Context, url: String?, baseUrl: String): PendingIntent {
        val resolved = resolveUrl(baseUrl, url)
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(MainActivity.EXTRA_URL, resolved)
        }
        // The request code is the URL's hash, so different targets get separate PendingIntents,
        // while the same target reuses one with updated extras.
        return PendingIntent.getActivity(
            context,
            resolved.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    @Throws(JSONException::class)
    private fun showTaskNotification(
        context: Context,
        item: JSONObject,
        baseUrl: String,
        notifyKey: String,
    ) {
        val taskId = item.getInt("task_id")
        val title = item.optString("title", "")
        val subtitle = item.optString("subtitle", "")
        val taskDate = item.optString("date", "")
        // Defaults to the "/my-tasks/" path when the item has no URL; openIntent resolves it
        // again, which changes nothing because it is already absolute.
        val url = resolveUrl(baseUrl, item.optString("url", "/my-tasks/"))

        // Done and skip use request codes taskId+1000 and taskId+2000, and also differ by action,
        // so each button keeps its own PendingIntent.
        val doneIntent = actionIntent(
            context,
            ACTION_TASK_DONE,
            taskId,
            taskDate,
            url,
            notifyKey,
            taskId + 1000,
        )
        val skipIntent = actionIntent(
            context,
            ACTION_TASK_SKIP,
            taskId,
            taskDate,
            url,
            notifyKey,
            taskId + 2000,
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_TASKS)
            .setSmallIcon(android.R.drawable.ic_menu_today)
            .setContentTitle(title)
            .setContentText(subtitle.ifBlank { "تسک امروز" })
            .setContentIntent(openIntent(context, url, baseUrl))
            .addAction(0, context.getString(R.string.action_done), doneIntent)
            .addAction(0, context.getString(R.string.action_skip), skipIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // One notification per task id: a second date for the same task replaces the first on
        // screen, though each date has its own SessionStore key.
        NotificationManagerCompat.from(context).notify(CHANNEL_TASKS, taskNotifyId(taskId), notification)
    }

    @Throws(JSONException::class)
    private fun showMessageNotification(
        context: Context,
        item: JSONObject,
        chatUrl: String,
        baseUrl: String,
        notifyKey: String,
    ) {
        val messageId = item.getInt("message_id")
        // Missing title falls back to a fixed default text, and a missing body to empty.
        val title = item.optString("title", "پیام جدید")
        val body = item.optString("body", "")

        val replyIntent = Intent(context, NotificationActionReceiver::class.java).apply {
            action = ACTION_REPLY
            putExtra(EXTRA_MESSAGE_ID, messageId)
            putExtra(EXTRA_URL, chatUrl)
            putExtra(EXTRA_NOTIFY_KEY, notifyKey)
        }
        val remoteInput = RemoteInput.Builder(KEY_REPLY)
            .setLabel("")
            .build()
        // FLAG_MUTABLE is needed because the system writes the typed reply into this intent; the
        // request code is messageId+4000.
        val replyPending = PendingIntent.getBroadcast(
            context,
            messageId + 4000,
            replyIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )

        // The RemoteInput attached here lets the user type a reply inside the notification.
        val replyAction = NotificationCompat.Action.Builder(
            0,
            context.getString(R.string.action_reply),
            replyPending,
        )
            .addRemoteInput(remoteInput)
            .build()

        val notification = NotificationCompat.Builder(context, CHANNEL_MESSAGES)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(openIntent(context, chatUrl, baseUrl))
            .addAction(replyAction)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        NotificationManagerCompat.from(context).notify(CHANNEL_MESSAGES, messageNotifyId(messageId), notification)
    }

    /**
     * Unlike the other show methods this one reads only opt* fields, so a sparse alert item does
     * not throw.
     */
    private fun showAlertNotification(
        context: Context,
        item: JSONObject,
        baseUrl: String,
        notifyKey: String,
    ) {
        val key = item.optString("key", item.toString().hashCode().toString())
        val title = item.optString("title", "")
        val subtitle = item.optString("subtitle", "")
        val kind = item.optString("kind", "")
        val url = item.optString("url", "")
        // Defaults to 0, which keeps the comment action off when the item has no task id.
        val taskId = item.optInt("task_id", 0)

        val builder = NotificationCompat.Builder(context, CHANNEL_ALERTS)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(title)
            .setContentText(subtitle)
            .setStyle(NotificationCompat.BigTextStyle().bigText(subtitle))
            .setContentIntent(openIntent(context, url, baseUrl))
            .setAutoCancel(true)

        // Only alerts of kind "sm-task-comment" with a positive task id get an inline reply, sent
        // as ACTION_COMMENT with request code taskId+6000.
        if (kind == "sm-task-comment" && taskId > 0) {
            val commentIntent = Intent(context, NotificationActionReceiver::class.java).apply {
                action = ACTION_COMMENT
                putExtra(EXTRA_TASK_ID, taskId)
                putExtra(EXTRA_URL, url)
                putExtra(EXTRA_NOTIFY_KEY, notifyKey)
            }
            val remoteInput = RemoteInput.Builder(KEY_REPLY)
                .setLabel("")
                .build()
            val commentPending = PendingIntent.getBroadcast(
                context,
                taskId + 6000,
                commentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            builder.addAction(
                NotificationCompat.Action.Builder(
                    0,
                    context.getString(R.string.action_reply),
                    commentPending,
                ).addRemoteInput(remoteInput).build(),
            )
        }

        // Uses the unprefixed key for the id, matching what cancelAlert computes.
        NotificationManagerCompat.from(context).notify(CHANNEL_ALERTS, alertNotifyId(key), builder.build())
    }

    /**
     * Builds the broadcast for a task button, carrying task id, date, URL and key so the receiver
     * can act and later mark the key handled.
     */
    private fun actionIntent(
        context: Context,
        action: String,
        taskId: Int,
        taskDate: String,
        url: String,
        notifyKey: String,
        requestCode: Int,
    ): PendingIntent {
        val intent = Intent(context, NotificationActionReceiver::class.java).apply {
            this.action = action
            putExtra(EXTRA_TASK_ID, taskId)
            putExtra(EXTRA_TASK_DATE, taskDate)
            putExtra(EXTRA_URL, url)
            putExtra(EXTRA_NOTIFY_KEY, notifyKey)
        }
        // Immutable here, since these buttons take no inline input.
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
