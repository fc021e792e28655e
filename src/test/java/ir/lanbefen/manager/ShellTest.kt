/*
 * Opens MainActivity with a deep link and checks that the WebView loads it. It then checks that
 * the app refreshes the panel session, so that new sessionid and csrftoken cookies are set. A
 * second deep link delivered through onNewIntent must also load. Finally, the ManagerAndroid
 * JavaScript bridge must answer only after a page on the panel's address has started.
 */
package ir.lanbefen.manager

import android.content.Intent
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

class ShellTest : PanelTest() {
    private fun webView(controller: ActivityController<MainActivity>): WebView {
        // The WebView is added by composition, so the tree has to settle before it is searched
        // for.
        compose.waitForIdle()
        return findWebView(controller.get().window.decorView)!!
    }

    @Test
    fun shellOpensDeepLinksWithRefreshedCookiesAndBridgesOnlyThePanel() {
        signIn()
        val loginSession = store.sessionId
        val first = "${panel.baseUrl}/p/lanbefen/my-tasks/"
        val controller = launch(Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_URL, first))
        assertEquals(first, shadowOf(webView(controller)).lastLoadedUrl)

        // The cookies are Secure, so they are read back for the https form of the panel's address.
        val cookies = { CookieManager.getInstance().getCookie(panel.baseUrl.replace("http:", "https:")).orEmpty() }
        // PanelServer's session/ hands out a fresh UUID on every call, so a changed sessionId
        // shows that the refresh ran; the cookie check shows it reached CookieManager.
        await { store.sessionId != loginSession && "sessionid=${store.sessionId}" in cookies() }
        assertTrue("csrftoken=${store.csrfToken}" in cookies())

        val second = "${panel.baseUrl}/p/lanbefen/chat/"
        val next = Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_URL, second)
        // Android's recreate() keeps the intent given to setIntent; Robolectric's controller
        // recreates with its own, so it is handed the same one.
        ReflectionHelpers.setField(controller, "intent", next)
        // Delivers the second URL the way a tapped notification would reach an activity that is
        // already running.
        controller.newIntent(next)
        val webView = webView(controller)
        assertEquals(second, shadowOf(webView).lastLoadedUrl)

        val bridge = shadowOf(webView).getJavascriptInterface("ManagerAndroid")
        fun call(name: String, vararg args: Any?) =
            bridge.javaClass.methods.first { it.name == name }.apply { isAccessible = true }.invoke(bridge, *args)
        val client = shadowOf(webView).webViewClient
        // A page on another host: from here on the bridge hands out an empty token and ignores
        // requests to open the sheet.
        client.onPageStarted(webView, "https://other.example/p/lanbefen/", null)
        // Empty string, not null, is what a page off the panel receives.
        assertEquals("", call("getCsrfToken"))
        call("openAddTaskWithOptions", "daily", true)
        // This heading would appear if the call had opened the add-task sheet.
        compose.onNodeWithText("روتین تکرارشونده برای مدیر").assertDoesNotExist()

        // Once a panel page has started, the same two calls work again, so the check follows the
        // latest page start.
        client.onPageStarted(webView, second, null)
        assertEquals(store.csrfToken, call("getCsrfToken"))
        call("openAddTaskWithOptions", "daily", true)
        compose.onNodeWithText("روتین تکرارشونده برای مدیر").assertExists()
    }
}
