/*
 * Signs in through the real LoginScreen against PanelServer. A wrong password shows the server's
 * error and stores no token. The right one opens the WebView on the dashboard URL, fills the
 * session, enqueues the periodic sync and records a pending update. It then checks the messages
 * that ApiClient gives for two accounts that PanelServer refuses.
 */
package ir.lanbefen.manager

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTextInput
import androidx.work.WorkInfo
import ir.lanbefen.manager.data.ApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginTest : PanelTest() {
    @Test
    fun loginStoresTheSessionAndOpensTheDashboardAfterAnError() {
        val controller = launch()
        compose.onNodeWithText(context.getString(R.string.username)).performTextInput("ali")
        compose.onNodeWithText(context.getString(R.string.password)).performTextInput("wrong")
        compose.onNodeWithText(context.getString(R.string.login_button)).performClick()
        await { compose.onAllNodes(hasText("نام کاربری یا رمز اشتباه است.")).fetchSemanticsNodes().isNotEmpty() }
        // A failed login writes nothing to SessionStore.
        assertNull(store.token)

        // Replacement swaps the whole field; performTextInput would append to "wrong".
        compose.onNodeWithText(context.getString(R.string.password)).performTextReplacement("ali-pass")
        compose.onNodeWithText(context.getString(R.string.login_button)).performClick()
        await { findWebView(controller.get().window.decorView) != null }
        val webView = findWebView(controller.get().window.decorView)!!
        assertEquals("${panel.baseUrl}/p/lanbefen/dashboard/", shadowOf(webView).lastLoadedUrl)
        // single() also proves that the failed attempt created no token on the server.
        assertEquals(panel.tokens.keys.single(), store.token)
        assertEquals("lanbefen", store.orgSlug)
        assertEquals("علی رضایی", store.displayName)
        assertEquals(panel.baseUrl, store.baseUrl)
        assertEquals(WorkInfo.State.ENQUEUED, uniqueWork("manager-sync").single().state)
        // The update check runs after login on another thread, so its stored result is polled
        // rather than read at once.
        await { store.loadPendingUpdate() != null }

        val api = ApiClient(store)
        // These two accounts hit PanelServer's two 403 answers, one without an organisation and
        // one with a role outside schedule_manager and holding_manager; each assertion pins the
        // text ApiClient makes of that answer.
        mapOf(
            "nima" to "حساب شما به پنلی متصل نیست.",
            "mina" to "این اپ فقط برای مدیر برنامه یا مدیر هلدینگ است.",
        ).forEach { (user, message) ->
            assertEquals(message, runCatching { api.login(user, "$user-pass", "test") }.exceptionOrNull()?.message)
        }
    }
}
