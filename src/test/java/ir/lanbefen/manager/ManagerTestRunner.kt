package ir.lanbefen.manager

import android.Manifest
import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.work.WorkManager
import androidx.test.core.app.ApplicationProvider
import ir.lanbefen.manager.data.ApiClient
import ir.lanbefen.manager.data.SessionStore
import java.lang.reflect.Method
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import stubs.PanelServer

/**
 * Installs the manifest's content providers before Application.onCreate, as Android does, so that
 * androidx.startup starts WorkManager before ManagerApplication schedules the sync.
 */
class ManagerTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}

/** Each test gets a fresh stand-in panel, reached through SessionStore's base_url setting. */
@RunWith(ManagerTestRunner::class)
abstract class PanelTest {
    /** The compositions' coroutines run on the main thread, as on a device. */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)
    lateinit var panel: PanelServer
    val context: Application get() = ApplicationProvider.getApplicationContext()
    val store get() = SessionStore(context)

    @Before
    fun startPanel() {
        panel = PanelServer()
        store.baseUrl = panel.baseUrl
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Starts MainActivity as the launcher does. */
    fun launch(intent: Intent = Intent(context, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    @After
    fun stopPanel() = panel.stop()

    /** Stores a session from the stand-in's login/, as LoginScreen does. */
    fun signIn(username: String = "ali") {
        val result = ApiClient(store).login(username, "$username-pass", "test")
        store.token = result.token
        store.orgSlug = result.orgSlug
        store.displayName = result.displayName
        store.baseUrl = result.baseUrl
        store.dashboardUrl = result.dashboardUrl
        store.sessionId = result.sessionId
        store.csrfToken = result.csrfToken
    }

    fun findWebView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }

    fun uniqueWork(name: String) = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get()

    /** Runs the main looper and Compose until [done] holds, for work that finishes on other threads. */
    fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            compose.waitForIdle()
            Thread.sleep(20)
        }
    }
}
