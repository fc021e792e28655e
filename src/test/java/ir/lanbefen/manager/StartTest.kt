package ir.lanbefen.manager

import android.Manifest
import android.app.NotificationManager
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : PanelTest() {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun applicationCreatesChannelsAndActivityShowsLoginWithoutSession() {
        val manager = context.getSystemService(NotificationManager::class.java)
        mapOf(
            "manager_tasks" to R.string.channel_tasks,
            "manager_messages" to R.string.channel_messages,
            "manager_alerts" to R.string.channel_alerts,
            "manager_updates" to R.string.channel_updates,
        ).forEach { (id, name) -> assertEquals(context.getString(name), manager.getNotificationChannel(id).name) }

        shadowOf(context).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = launch().get()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        compose.onNodeWithText(context.getString(R.string.login_button)).assertExists()
    }

    @Test
    fun storedSessionOpensTheShell() {
        signIn()
        val activity = launch().get()
        compose.waitForIdle()
        compose.onNodeWithText(context.getString(R.string.login_button)).assertDoesNotExist()
        compose.onNodeWithText("علی رضایی").assertExists()
    }
}
