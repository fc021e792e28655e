/*
 * Checks AppUpdater against PanelServer's update/ answer. A newer version code is stored as the
 * pending update and notified once. Opening MainActivity with EXTRA_SHOW_UPDATE shows the dialog,
 * whose button enqueues the APK with DownloadManager, and the update notification's download
 * action enqueues it again. A completed download then starts the install intent through the
 * FileProvider URI. A version code not above this build offers nothing.
 */
package ir.lanbefen.manager

import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ir.lanbefen.manager.notify.NotificationHelper
import ir.lanbefen.manager.update.AppUpdater
import ir.lanbefen.manager.update.UpdateActionReceiver
import ir.lanbefen.manager.update.UpdateInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

class UpdateTest : PanelTest() {
    private val updateNotification get() =
        shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(NotificationHelper.ID_UPDATE)

    /**
     * The callback can run on another thread, so the offered value is polled until it arrives.
     */
    private fun check(): UpdateInfo {
        var offered: UpdateInfo? = null
        AppUpdater.check(context, store, true) { offered = it }
        await { offered != null }
        return offered!!
    }

    @Test
    fun newerVersionIsNotifiedOnceThenDownloadedAndInstalled() {
        signIn()
        // The seed's version code 7 is above this build, so it is offered and stored.
        assertEquals(7, check().versionCode)
        assertEquals(7, store.loadPendingUpdate()!!.versionCode)
        assertEquals(context.getString(R.string.update_notify_title, "1.3.0"), updateNotification.extras.getString(Notification.EXTRA_TITLE))
        context.getSystemService(NotificationManager::class.java).cancelAll()
        // A second check for the same version does not post the notification again, even though
        // the first one was dismissed.
        check()
        assertNull(updateNotification)

        val intent = Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_SHOW_UPDATE, true)
        launch(intent)
        compose.onNodeWithText("نسخه جدید 1.3.0").assertExists()
        compose.onNodeWithText(panel.version.getString("release_notes")).assertExists()
        // This is the dialog's download button; its text is the same escaped literal as
        // downloadAndInstallButtonContent.
        compose.onNodeWithText("\u062f\u0627\u0646\u0644\u0648\u062f \u0648 \u0646\u0635\u0628").performClick()
        val manager = context.getSystemService(DownloadManager::class.java)
        val downloads = shadowOf(manager)
        assertEquals(1, downloads.requestCount)
        // Reads the one enqueued download: its URI is PanelServer's baseUrl plus the version's
        // download_path, and its id is kept so it can be completed below.
        val id = manager.query(DownloadManager.Query()).use { cursor ->
            cursor.moveToFirst()
            assertEquals("${panel.baseUrl}/media/app/manager-1.3.0.apk", cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)))
            cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))
        }

        context.sendBroadcast(Intent(context, UpdateActionReceiver::class.java).setAction(NotificationHelper.ACTION_UPDATE_DOWNLOAD))
        ShadowLooper.idleMainLooper()
        // The receiver enqueues a new download, so the request count grows to two rather than
        // reusing the first request.
        assertEquals(2, downloads.requestCount)

        shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL)
        // The completion broadcast carries the first download's id, which has just been marked
        // successful.
        context.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        ShadowLooper.idleMainLooper()
        val install = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // Installation opens the APK through the app's FileProvider authority, under the
        // downloaded file's name.
        assertEquals("content://ir.lanbefen.manager.fileprovider/downloads/manager-1.3.0.apk", install.data.toString())
    }

    @Test
    fun versionNotAboveThisBuildOffersNothing() {
        signIn()
        panel.version.put("version_code", 6)
        AppUpdater.check(context, store, true)
        // There is no callback to wait on in this case, so the test sleeps for the background
        // check before running the main looper.
        Thread.sleep(1000)
        ShadowLooper.idleMainLooper()
        assertNull(store.loadPendingUpdate())
        assertNull(updateNotification)
    }
}
