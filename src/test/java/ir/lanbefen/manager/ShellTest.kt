package ir.lanbefen.manager

import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.work.WorkInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

class ShellTest : PanelTest() {
    @get:Rule val compose = createEmptyComposeRule()

    private fun webView(controller: ActivityController<MainActivity>): WebView {
        compose.waitForIdle()
        return findWebView(controller.get().window.decorView)!!
    }

    @Test
    fun shellLoadsTheDashboardWithRefreshedSessionCookies() {
        signIn()
        val loginSession = store.sessionId
        val webView = webView(launch())
        assertEquals("${panel.baseUrl}/p/lanbefen/dashboard/", shadowOf(webView).lastLoadedUrl)

        // The cookies are Secure, so they are read back for the https form of the panel's address.
        val cookies = { CookieManager.getInstance().getCookie(panel.baseUrl.replace("http:", "https:")).orEmpty() }
        await { store.sessionId != loginSession && "sessionid=${store.sessionId}" in cookies() }
        assertTrue("csrftoken=${store.csrfToken}" in cookies())
    }

    @Test
    fun pageBridgeAnswersOnlyThePanelsOrigin() {
        signIn()
        val webView = webView(launch())
        val bridge = shadowOf(webView).getJavascriptInterface("ManagerAndroid")
        fun call(name: String, vararg args: Any?) =
            bridge.javaClass.methods.first { it.name == name }.apply { isAccessible = true }.invoke(bridge, *args)
        val client = shadowOf(webView).webViewClient

        client.onPageStarted(webView, "https://other.example/p/lanbefen/", null)
        assertEquals("", call("getCsrfToken"))
        call("openAddTaskWithOptions", "daily", true)
        compose.onNodeWithText("روتین تکرارشونده برای مدیر").assertDoesNotExist()

        client.onPageStarted(webView, "${panel.baseUrl}/p/lanbefen/my-tasks/", null)
        assertEquals(store.csrfToken, call("getCsrfToken"))
        call("openAddTaskWithOptions", "daily", true)
        compose.onNodeWithText("روتین تکرارشونده برای مدیر").assertExists()
    }

    @Test
    fun deepLinkOpensInsteadOfTheDashboardAlsoThroughOnNewIntent() {
        signIn()
        val first = "${panel.baseUrl}/p/lanbefen/my-tasks/"
        val controller = launch(Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_URL, first))
        assertEquals(first, shadowOf(webView(controller)).lastLoadedUrl)

        val second = "${panel.baseUrl}/p/lanbefen/chat/"
        val next = Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_URL, second)
        // Android's recreate() keeps the intent given to setIntent; Robolectric's controller
        // recreates with its own, so it is handed the same one.
        ReflectionHelpers.setField(controller, "intent", next)
        controller.newIntent(next)
        assertEquals(second, shadowOf(webView(controller)).lastLoadedUrl)
    }

    @Test
    fun logoutLinkRevokesTheTokenClearsTheSessionAndShowsLogin() {
        signIn()
        val webView = webView(launch())
        assertEquals(WorkInfo.State.ENQUEUED, uniqueWork("manager-sync").single().state)
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("${panel.baseUrl}/accounts/logout/")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request))

        await { store.token == null }
        assertTrue(panel.tokens.isEmpty())
        assertNull(store.dashboardUrl)
        assertEquals(WorkInfo.State.CANCELLED, uniqueWork("manager-sync").single().state)
        compose.onNodeWithText(context.getString(R.string.login_button)).assertExists()
    }
}
