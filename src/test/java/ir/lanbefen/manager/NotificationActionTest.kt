/*
 * Sends NotificationActionReceiver the broadcasts that notification buttons send. It checks that
 * each one reaches PanelServer, is marked handled under its notify key in SessionStore and cancels
 * its notification. press builds each intent, attaching a RemoteInput result under
 * NotificationHelper.KEY_REPLY when a reply is given, as the system does when the user types into
 * an inline reply.
 */
package ir.lanbefen.manager

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import androidx.core.app.RemoteInput
import ir.lanbefen.manager.data.ApiClient
import ir.lanbefen.manager.notify.NotificationActionReceiver
import ir.lanbefen.manager.notify.NotificationHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class NotificationActionTest : PanelTest() {
    private val manager get() = context.getSystemService(NotificationManager::class.java)

    /** Sends what a notification's action button sends, with [reply] typed into its RemoteInput. */
    private fun press(action: String, key: String, id: Pair<String, Int>, date: String? = null, reply: String? = null) {
        val intent = Intent(context, NotificationActionReceiver::class.java).setAction(action)
            .putExtra(id.first, id.second).putExtra("task_date", date).putExtra("notify_key", key)
        if (reply != null) {
            val input = RemoteInput.Builder(NotificationHelper.KEY_REPLY).build()
            RemoteInput.addResultsToIntent(arrayOf(input), intent, Bundle().apply { putCharSequence(NotificationHelper.KEY_REPLY, reply) })
        }
        context.sendBroadcast(intent)
    }

    @Test
    fun actionsReachThePanelCancelTheirNotificationsAndMarkThemHandled() {
        signIn()
        // Posts the sync's notifications first, so the presses below have notifications to cancel.
        NotificationHelper.showFromSync(context, ApiClient(store).sync(), store.baseUrl, store)

        // Task keys are "task_id:date", a message's key is its id, and an alert's key comes from
        // NotificationHelper.alertKey; these same keys are checked as handled below.
        press(NotificationHelper.ACTION_TASK_DONE, "11:2026-12-16", "task_id" to 11, "2026-12-16")
        press(NotificationHelper.ACTION_TASK_SKIP, "12:2026-12-16", "task_id" to 12, "2026-12-16")
        press(NotificationHelper.ACTION_REPLY, "21", "message_id" to 21, reply = "فرستادم")
        // The comment goes to task 11 but is keyed by the alert it answers, comment-31.
        press(NotificationHelper.ACTION_COMMENT, NotificationHelper.alertKey("comment-31"), "task_id" to 11, reply = "عکس را گذاشتم")
        // The receiver's requests finish on other threads, so the test polls PanelServer's
        // recorded lists.
        await { panel.taskActions.size == 2 && panel.replies.size == 1 && panel.comments.size == 1 }

        // PanelServer records task actions under "task_id:date", so both the id and the date sent
        // by each press are checked here.
        assertEquals(mapOf("11:2026-12-16" to "done", "12:2026-12-16" to "skip"), panel.taskActions)
        assertEquals("فرستادم", panel.replies[0].getString("text"))
        assertEquals(21, panel.replies[0].getInt("parent_id"))
        assertEquals(11, panel.comments[0].getInt("task_id"))
        assertEquals("عکس را گذاشتم", panel.comments[0].getString("text"))
        listOf("11:2026-12-16", "12:2026-12-16", "21", NotificationHelper.alertKey("comment-31")).forEach { assertTrue(store.isNotifyHandled(it)) }
        await { manager.activeNotifications.any { it.id == 9001 } }
        val left = manager.activeNotifications.map { it.id }.filter { it != 9001 && it != NotificationHelper.ID_UPDATE }
        // Of the sync's notifications only the notice is left, because it has no action to press;
        // its id is 7000 plus the hashCode of its key, as SyncTest computes it.
        assertEquals(listOf(7000 + "notice-32".hashCode()), left)
    }

    @Test
    fun serverErrorIsToasted() {
        signIn()
        press(NotificationHelper.ACTION_TASK_DONE, "99:2026-12-16", "task_id" to 99, "2026-12-16")
        // Task 99 is not among PanelServer's tasks, so it answers 404 with "task not found", and
        // that raw message is what gets toasted.
        await { ShadowToast.getTextOfLatestToast() == "task not found" }
    }
}
