/*
 * Checks that when the shell's WebView is asked to open the panel's /accounts/logout/ link, its
 * WebViewClient takes over the navigation. The token is then revoked on PanelServer, the stored
 * session is cleared, the periodic sync is cancelled and the login screen returns.
 */
package ir.lanbefen.manager

import android.net.Uri
import android.webkit.WebResourceRequest
import androidx.compose.ui.test.onNodeWithText
import androidx.work.WorkInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LogoutTest : PanelTest() {
    @Test
    fun logoutLinkRevokesTheTokenClearsTheSessionAndShowsLogin() {
        signIn()
        val controller = launch()
        compose.waitForIdle()
        val webView = findWebView(controller.get().window.decorView)!!
        assertEquals(WorkInfo.State.ENQUEUED, uniqueWork("manager-sync").single().state)
        // A hand-built request shaped like a tapped link: a main-frame GET with a user gesture and
        // no redirect.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("${panel.baseUrl}/accounts/logout/")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // True means the client handled the URL itself and the WebView does not load the page.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request))

        // Revoking and clearing finish off the main thread, so the test waits for the token to go
        // before checking the rest.
        await { store.token == null }
        assertTrue(panel.tokens.isEmpty())
        assertNull(store.dashboardUrl)
        assertEquals(WorkInfo.State.CANCELLED, uniqueWork("manager-sync").single().state)
        compose.onNodeWithText(context.getString(R.string.login_button)).assertExists()
    }
}
