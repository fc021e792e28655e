/*
 * Handles the reply, done, skip and comment buttons on notifications. It first dismisses the
 * tapped notification and records its key as handled in SessionStore. It then calls the server
 * through ApiClient on an IO coroutine and asks SyncScheduler to sync now. goAsync keeps the
 * broadcast alive during that work, so pendingResult.finish() must run on every path. On success
 * it shows a toast and a short-lived status notification; on failure it shows a toast only.
 */
package ir.lanbefen.manager.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import ir.lanbefen.manager.data.ApiClient
import ir.lanbefen.manager.data.SessionStore
import ir.lanbefen.manager.sync.SyncScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handles notification action buttons (reply, task done, task skip, comment).
 */
class NotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Both exits below must call finish(): the early return for a logged-out session and the
        // coroutine's finally block.
        val pendingResult = goAsync()
        val store = SessionStore(context)
        if (!store.isLoggedIn) {
            pendingResult.finish()
            return
        }

        val client = ApiClient(store)
        // Toasts and notifications are posted through this handler because the coroutine runs on
        // an IO thread.
        val mainHandler = Handler(Looper.getMainLooper())

        // Get notification key for handled tracking
        val notifyKey = intent.getStringExtra(NotificationHelper.EXTRA_NOTIFY_KEY)

        // 1. Dismiss notification before any async work
        when (intent.action) {
            // Each action cancels by the id in its extras; a missing id reads as 0, and then
            // nothing is cancelled.
            NotificationHelper.ACTION_TASK_DONE, NotificationHelper.ACTION_TASK_SKIP -> {
                val taskId = intent.getIntExtra(NotificationHelper.EXTRA_TASK_ID, 0)
                if (taskId > 0) NotificationHelper.cancelTask(context, taskId)
            }
            NotificationHelper.ACTION_REPLY -> {
                val mid = intent.getIntExtra(NotificationHelper.EXTRA_MESSAGE_ID, 0)
                if (mid > 0) NotificationHelper.cancelMessage(context, mid)
            }
            NotificationHelper.ACTION_COMMENT -> {
                // The alert is keyed by the notify key with ALERT_KEY_PREFIX removed. A null key
                // becomes blank, so no alert is cancelled.
                val commentKey = notifyKey?.removePrefix(NotificationHelper.ALERT_KEY_PREFIX) ?: ""
                if (commentKey.isNotBlank()) NotificationHelper.cancelAlert(context, commentKey)
            }
        }

        // 2. Mark handled
        if (notifyKey != null) store.markNotifyHandled(notifyKey)

        // 3. Fire API call on the IO dispatcher while goAsync keeps the receiver alive
        CoroutineScope(Dispatchers.IO).launch {
            // Stays blank when no request is sent, which suppresses the toast and status
            // notification; the sync request below still runs.
            var statusMsg = ""
            try {
                when (intent.action) {
                    NotificationHelper.ACTION_TASK_DONE -> {
                        val taskId = intent.getIntExtra(NotificationHelper.EXTRA_TASK_ID, 0)
                        // A blank date extra is passed to smTaskAction as null.
                        val taskDate = intent.getStringExtra(NotificationHelper.EXTRA_TASK_DATE)?.takeIf { it.isNotBlank() }
                        if (taskId > 0) {
                            val result = client.smTaskAction(taskId, "done", taskDate)
                            statusMsg = result.message.ifBlank { "انجام شد ✓" }
                        }
                    }
                    NotificationHelper.ACTION_TASK_SKIP -> {
                        val taskId = intent.getIntExtra(NotificationHelper.EXTRA_TASK_ID, 0)
                        val taskDate = intent.getStringExtra(NotificationHelper.EXTRA_TASK_DATE)?.takeIf { it.isNotBlank() }
                        if (taskId > 0) {
                            val result = client.smTaskAction(taskId, "skip", taskDate)
                            statusMsg = result.message.ifBlank { "" }
                        }
                    }
                    NotificationHelper.ACTION_REPLY -> {
                        // The typed text arrives through RemoteInput under KEY_REPLY. A
                        // whitespace-only reply is trimmed to blank and nothing is sent.
                        val input = RemoteInput.getResultsFromIntent(intent)
                        val text = input?.getCharSequence(NotificationHelper.KEY_REPLY)?.toString()?.trim()
                        val msgId = intent.getIntExtra(NotificationHelper.EXTRA_MESSAGE_ID, 0)
                        if (!text.isNullOrBlank()) {
                            // A missing message id (read as 0) is sent as null.
                            val result = client.replyMessage(text, if (msgId > 0) msgId else null)
                            statusMsg = result.message.ifBlank { "پاسخ ارسال شد" }
                        }
                    }
                    NotificationHelper.ACTION_COMMENT -> {
                        val input = RemoteInput.getResultsFromIntent(intent)
                        val text = input?.getCharSequence(NotificationHelper.KEY_REPLY)?.toString()?.trim()
                        val taskId = intent.getIntExtra(NotificationHelper.EXTRA_TASK_ID, 0)
                        // A comment needs both non-blank text and a positive task id; otherwise no
                        // call is made.
                        if (!text.isNullOrBlank() && taskId > 0) {
                            val result = client.commentTask(taskId, text)
                            statusMsg = result.message.ifBlank { "نظر ثبت شد" }
                        }
                    }
                }

                // 4. Refresh sync
                SyncScheduler.triggerNow(context)

                // Show visual feedback on main thread
                if (statusMsg.isNotBlank()) {
                    // Reached only when the action did not throw, as is the sync request just
                    // above.
                    mainHandler.post {
                        Toast.makeText(context, statusMsg, Toast.LENGTH_SHORT).show()
                        showStatusNotification(context, statusMsg)
                    }
                }
            } catch (e: Exception) {
                // Any exception shows its message, or a fixed fallback text, as a long toast. No
                // status notification is posted and no sync is requested.
                mainHandler.post {
                    Toast.makeText(context, e.message ?: "خطا در انجام عملیات", Toast.LENGTH_LONG).show()
                }
            } finally {
                // Runs after success or failure and ends the goAsync window. Feedback already
                // posted to the main handler can still run after this.
                pendingResult.finish()
            }
        }
    }

    /**
     * Shows a temporary status notification that auto-dismisses after a few seconds.
     * This gives user feedback that the action was processed.
     */
    private fun showStatusNotification(context: Context, message: String) {
        // Posted on the alerts channel at low priority; setAutoCancel also removes it when tapped.
        val notification = NotificationCompat.Builder(context, NotificationHelper.CHANNEL_ALERTS)
            .setSmallIcon(android.R.drawable.ic_menu_save)
            .setContentTitle("مدیر برنامه")
            .setContentText(message)
            .setAutoCancel(true)
            .setTimeoutAfter(3500L) // auto-dismiss after 3.5 seconds
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // The fixed id 9001 makes each new status replace the previous one instead of stacking.
        NotificationManagerCompat.from(context).notify(9001, notification)
    }
}
