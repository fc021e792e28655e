package ir.lanbefen.manager

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.work.WorkInfo
import ir.lanbefen.manager.data.ApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginTest : PanelTest() {
    @get:Rule val compose = createEmptyComposeRule()

    private fun typeAndSubmit(username: String, password: String) {
        compose.onNodeWithText(context.getString(R.string.username)).performTextInput(username)
        compose.onNodeWithText(context.getString(R.string.password)).performTextInput(password)
        compose.onNodeWithText(context.getString(R.string.login_button)).performClick()
    }

    @Test
    fun loginStoresTheSessionAndOpensTheDashboard() {
        val controller = launch()
        typeAndSubmit("ali", "ali-pass")
        compose.waitUntil(10_000) { findWebView(controller.get().window.decorView) != null }

        val webView = findWebView(controller.get().window.decorView)!!
        assertEquals("${panel.baseUrl}/p/lanbefen/dashboard/", shadowOf(webView).lastLoadedUrl)
        assertEquals(panel.tokens.keys.single(), store.token)
        assertEquals("lanbefen", store.orgSlug)
        assertEquals("علی رضایی", store.displayName)
        assertEquals(panel.baseUrl, store.baseUrl)
        assertEquals(WorkInfo.State.ENQUEUED, uniqueWork("manager-sync").single().state)
    }

    @Test
    fun loginErrorsShowPersianMessagesAndStoreNothing() {
        launch()
        typeAndSubmit("ali", "wrong")
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText("نام کاربری یا رمز اشتباه است.")).fetchSemanticsNodes().isNotEmpty()
        }
        assertNull(store.token)

        val api = ApiClient(store)
        mapOf(
            "nima" to "حساب شما به پنلی متصل نیست.",
            "mina" to "این اپ فقط برای مدیر برنامه یا مدیر هلدینگ است.",
        ).forEach { (user, message) ->
            assertEquals(message, runCatching { api.login(user, "$user-pass", "test") }.exceptionOrNull()?.message)
        }
    }
}
