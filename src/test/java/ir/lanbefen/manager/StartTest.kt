/*
 * Checks that starting the app creates the four notification channels with their named strings. It
 * then checks that MainActivity asks for POST_NOTIFICATIONS when the permission is denied and
 * shows the login screen when there is no session. With a session stored, the same activity must
 * show the WebView shell and the user's display name.
 */
package ir.lanbefen.manager

import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : PanelTest() {
    @Test
    fun applicationCreatesChannelsAndActivityShowsLoginOrShell() {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Channels exist before any activity starts, so they are created when the application
        // starts.
        mapOf(
            "manager_tasks" to R.string.channel_tasks,
            "manager_messages" to R.string.channel_messages,
            "manager_alerts" to R.string.channel_alerts,
            "manager_updates" to R.string.channel_updates,
        ).forEach { (id, name) -> assertEquals(context.getString(name), manager.getNotificationChannel(id).name) }

        // startPanel grants this permission, so it is denied here to make the activity request it.
        shadowOf(context).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = launch().get()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        compose.onNodeWithText(context.getString(R.string.login_button)).assertExists()
        activity.finish()

        // The session is stored only after the first launch, so the second launch starts with a
        // token and opens the shell.
        signIn()
        val shell = launch().get()
        compose.waitForIdle()
        assertNotNull(findWebView(shell.window.decorView))
        compose.onNodeWithText("علی رضایی").assertExists()
    }
}
