/*
 * Runs SyncWorker and NotificationHelper.showFromSync against PanelServer and checks what is
 * posted: ids, channels, action buttons and the reply's RemoteInput key. It also checks that an
 * item already shown does not come back after its notification is dismissed. Stored keys of items
 * that leave the sync are pruned. A revoked token makes the worker ask for a retry. The boot
 * receiver schedules or cancels the periodic sync depending on whether a session exists.
 */
package ir.lanbefen.manager

import android.app.NotificationManager
import android.content.Intent
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.testing.TestListenableWorkerBuilder
import ir.lanbefen.manager.data.ApiClient
import ir.lanbefen.manager.notify.NotificationHelper
import ir.lanbefen.manager.sync.SyncWorker
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

class SyncTest : PanelTest() {
    private val manager get() = context.getSystemService(NotificationManager::class.java)

    /**
     * The builder creates the worker outside WorkManager, so doWork's Result can be compared
     * directly.
     */
    private fun runSync() = runBlocking { TestListenableWorkerBuilder<SyncWorker>(context).build().doWork() }

    /** What the sync posted, by id; the update check's own notification is left out. */
    private fun posted() = manager.activeNotifications
        .filter { it.notification.channelId != "manager_updates" }.associate { it.id to it.notification }

    @Test
    fun syncShowsEachItemOnceAndPrunesKeysOfItemsNoLongerListed() {
        signIn()
        assertEquals(Result.success(), runSync())
        // Alerts are numbered 7000 plus their key's hashCode; tasks 11 and 12 appear as 3011 and
        // 3012 and message 21 as 5021.
        val comment = 7000 + "comment-31".hashCode()
        val notice = 7000 + "notice-32".hashCode()
        val shown = posted()
        assertEquals(setOf(3011, 3012, 5021, comment, notice), shown.keys)
        fun actions(id: Int) = shown.getValue(id).actions.orEmpty().map { it.title.toString() }
        val reply = context.getString(R.string.action_reply)
        assertEquals("manager_tasks", shown.getValue(3011).channelId)
        assertEquals(listOf(context.getString(R.string.action_done), context.getString(R.string.action_skip)), actions(3011))
        assertEquals("manager_messages", shown.getValue(5021).channelId)
        assertEquals(listOf(reply), actions(5021))
        // The reply action carries a RemoteInput whose result key is key_reply, the key that the
        // receiver reads the typed text from.
        assertEquals("key_reply", shown.getValue(5021).actions[0].remoteInputs.single().resultKey)
        assertEquals("manager_alerts", shown.getValue(comment).channelId)
        assertEquals(listOf(reply), actions(comment))
        assertEquals(emptyList<String>(), actions(notice))

        // After the notifications are dismissed, a second sync posts nothing, because the keys it
        // showed are stored in SessionStore.
        manager.cancelAll()
        assertEquals(Result.success(), runSync())
        assertTrue(posted().isEmpty())

        // Marking task 11 done removes it from the next sync, so its "shown:" key is pruned while
        // task 12's stays.
        ApiClient(store).smTaskAction(11, "done", "2026-12-16")
        runSync()
        assertFalse("shown:11:2026-12-16" in store.getNotifyKeys())
        assertTrue("shown:12:2026-12-16" in store.getNotifyKeys())

        // With no tokens left every authorised call gets 401, and the worker answers with retry
        // instead of failure.
        panel.tokens.clear()
        assertEquals(Result.retry(), runSync())
    }

    @Test
    fun keylessAlertIsShownOnceAndATaskDoesNotOverwriteAMessage() {
        signIn()
        // Task 2021 is chosen so that, by the 3000 + id and 5000 + id numbering above, it and
        // message 21 would both get 5021; three active notifications prove the message was not
        // replaced.
        val sync = """{"tasks": [{"task_id": 2021, "date": "2026-12-16"}], "messages": [{"message_id": 21}],
            "notifications": [{"title": "بدون کلید"}]}"""
        NotificationHelper.showFromSync(context, JSONObject(sync), store.baseUrl, store)
        assertEquals(3, manager.activeNotifications.size)
        manager.cancelAll()
        NotificationHelper.showFromSync(context, JSONObject(sync), store.baseUrl, store)
        // Nothing comes back on the second call, not even the alert that has no key.
        assertTrue(manager.activeNotifications.isEmpty())
    }

    @Test
    fun bootSchedulesSyncOnlyWithASession() {
        signIn()
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Runs the boot receiver, whose work is posted to the main looper.
        ShadowLooper.idleMainLooper()
        assertEquals(WorkInfo.State.ENQUEUED, uniqueWork("manager-sync").single().state)

        // Clearing the store removes the token, so the next boot cancels the unique work instead
        // of enqueuing it.
        store.clear()
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        ShadowLooper.idleMainLooper()
        assertEquals(WorkInfo.State.CANCELLED, uniqueWork("manager-sync").single().state)
    }
}
