/*
 * Shows a signed-in web panel inside a WebView under a top app bar and a floating button, and
 * replaces the page's own add-task flow with a native AddTaskSheet. The page reaches native code
 * through the "ManagerAndroid" JavaScript bridge, and script injected after each page load
 * reroutes its add-task buttons to that bridge. Bridge calls, app-bar and button taps all go
 * through openNativeAddTask, which sets three pieces of Compose state on the main thread; the
 * sheet is shown while showAddTask is true. Session and CSRF cookies are copied from SessionStore
 * into CookieManager at creation, on each page start and finish, and after every session refresh.
 */
package ir.lanbefen.manager.ui

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import ir.lanbefen.manager.BuildConfig
import ir.lanbefen.manager.data.ApiClient
import ir.lanbefen.manager.data.SessionStore
import ir.lanbefen.manager.sync.SyncScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicReference

/** Hosts the web panel in a WebView; add-task actions from the page or the app bar open the native sheet. */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebShellScreen(session: SessionStore, startUrl: String?, onLogout: () -> Unit) {
    // Holds the WebView load percentage from onProgressChanged; it is read together with loading
    // to decide whether the progress bar shows.
    val progress = remember { mutableIntStateOf(0) }
    val loading = remember { mutableStateOf(false) }
    val showAddTask = remember { mutableStateOf(false) }
    // Kind and manager flag passed to the sheet; openNativeAddTask writes both before it sets
    // showAddTask, so the sheet reads matching values.
    val addTaskKind = remember { mutableStateOf("once") }
    val addTaskForManager = remember { mutableStateOf(false) }
    // Set by the AndroidView factory and update callbacks; stays null until the view exists, so
    // every use goes through a safe call.
    val webViewHolder = remember { mutableStateOf<WebView?>(null) }

    // Fallback order: an explicit startUrl wins, then the stored dashboard URL, then a path built
    // from the base URL and the org slug.
    val url = startUrl ?: session.dashboardUrl ?: "${session.baseUrl}/p/${session.orgSlug}/"
    val handler = remember { Handler(Looper.getMainLooper()) }
    val context = LocalContext.current

    // On first composition the holder is usually still null, so this loadUrl does nothing and the
    // factory loads the URL itself; when url changes later, this reloads the existing view.
    LaunchedEffect(url) {
        webViewHolder.value?.loadUrl(url)
        // Runs even when the view is null; the refresh still happens, and only the cookie
        // injection afterwards is skipped.
        refreshSessionAndCookies(handler, session, webViewHolder.value)
    }

    DisposableEffect(Unit) {
        onDispose {
            // Frees the WebView when the screen leaves composition; the holder is not cleared, so
            // later safe calls can still reach the destroyed view.
            webViewHolder.value?.destroy()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(session.displayName ?: "مدیر برنامه") },
                navigationIcon = {
                    IconButton(onClick = { webViewHolder.value?.goBack() }) {
                        Icon(Icons.Filled.ArrowForward, contentDescription = "بازگشت")
                    }
                },
                actions = {
                    IconButton(onClick = { openNativeAddTask(handler, addTaskKind, addTaskForManager, showAddTask) }) {
                        Icon(Icons.Filled.Add, contentDescription = "افزودن تسک")
                    }
                    IconButton(onClick = { webViewHolder.value?.goForward() }) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "جلو")
                    }
                    IconButton(
                        onClick = {
                            refreshSessionAndCookies(handler, session, webViewHolder.value)
                            webViewHolder.value?.reload()
                        },
                    ) {
                        Icon(Icons.Filled.Refresh, contentDescription = "تازه‌سازی")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                ),
            )
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = { openNativeAddTask(handler, addTaskKind, addTaskForManager, showAddTask) },
            ) {
                Icon(Icons.Filled.Add, contentDescription = "افزودن تسک سریع")
            }
        },
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.TopStart,
        ) {
            // The bar appears only for 1 to 99 percent, so nothing is drawn at 0 before loading
            // starts or at 100 when it ends.
            if (loading.value && progress.intValue in 1..99) {
                LinearProgressIndicator(
                    progress = { progress.intValue / 100f },
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.TopCenter),
                )
            }
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        @Suppress("DEPRECATION")
                        settings.databaseEnabled = true
                        settings.cacheMode = WebSettings.LOAD_DEFAULT
                        settings.useWideViewPort = true
                        settings.loadWithOverviewMode = true
                        settings.builtInZoomControls = false
                        settings.displayZoomControls = false
                        settings.textZoom = 100
                        settings.javaScriptCanOpenWindowsAutomatically = true
                        settings.setSupportMultipleWindows(false)
                        // Appends the app version to the default user agent, which lets the server
                        // tell this shell apart from a normal browser.
                        settings.userAgentString = settings.userAgentString + " ManagerAndroid/${BuildConfig.VERSION_NAME}"
                        setLayerType(View.LAYER_TYPE_HARDWARE, null)

                        // The URL of the page now loaded, written on the main thread by the page
                        // callbacks and read by bridge methods, which WebView runs on its own
                        // background thread, hence the atomic holder.
                        val currentPageUrl = AtomicReference<String?>(null)
                        // Every bridge method checks this first, so a page from any other origin
                        // gets no cookie refresh, an empty CSRF token and no sheet.
                        fun pageIsPanel(): Boolean = isSameOrigin(currentPageUrl.get(), session.baseUrl)

                        addJavascriptInterface(object {
                            @JavascriptInterface fun refreshCookies() {
                                if (!pageIsPanel()) return
                                refreshSessionAndCookies(handler, session, this@apply)
                            }

                            // Returns an empty string both when the page is not the panel and when
                            // no token is stored.
                            @JavascriptInterface fun getCsrfToken(): String =
                                if (pageIsPanel()) session.csrfToken ?: "" else ""

                            @JavascriptInterface fun openAddTask() {
                                if (!pageIsPanel()) return
                                openNativeAddTask(handler, addTaskKind, addTaskForManager, showAddTask)
                            }

                            @JavascriptInterface fun openAddTaskWithOptions(kind: String?, forManager: Boolean) {
                                if (!pageIsPanel()) return
                                // A null kind from the page becomes "once"; any other value is
                                // checked again in openNativeAddTask.
                                openNativeAddTask(handler, addTaskKind, addTaskForManager, showAddTask, kind ?: "once", forManager)
                            }
                        }, "ManagerAndroid")

                        webChromeClient = object : WebChromeClient() {
                            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                                progress.intValue = newProgress
                                // Derives the loading flag from progress, so loading turns false
                                // exactly when progress reaches 100.
                                loading.value = newProgress < 100
                            }
                        }
                        webViewClient = object : WebViewClient() {
                            override fun shouldOverrideUrlLoading(
                                view: WebView?,
                                request: WebResourceRequest?,
                            ): Boolean {
                                val target = request?.url?.toString().orEmpty()
                                // Any navigation whose URL contains "/logout", on any host, is
                                // blocked and handed to onLogout instead of being loaded.
                                if (target.contains("/logout")) {
                                    onLogout()
                                    return true
                                }
                                // Returning false lets the WebView load every other URL itself.
                                return false
                            }

                            override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                                // Records the URL before the page runs any script, so bridge calls
                                // from the new page are checked against its own origin.
                                currentPageUrl.set(url)
                                injectCookies(session, this@apply)
                            }

                            override fun onPageFinished(view: WebView?, finishedUrl: String?) {
                                // Set again here because redirects can make the finished URL
                                // differ from the one seen at page start.
                                currentPageUrl.set(finishedUrl)
                                injectCookies(session, this@apply)
                                // Route the page's add-task buttons and modal hooks to the native sheet.
                                view?.evaluateJavascript(
                                    """
                                    (function(){
                                      document.documentElement.classList.add('android-webview');
                                      window.openSmTaskModal = function(opts){
                                        opts = opts || {};
                                        if (window.ManagerAndroid) {
                                          window.ManagerAndroid.openAddTaskWithOptions(opts.kind || 'once', !!opts.forManager);
                                        }
                                      };
                                      window.openQuickAddModal = function(){
                                        if (window.ManagerAndroid) window.ManagerAndroid.openAddTask();
                                      };
                                      function bindAdd(el, forManager){
                                        if (!el || el.__nativeAddBound) return;
                                        el.__nativeAddBound = true;
                                        el.addEventListener('click', function(e){
                                          e.preventDefault();
                                          e.stopPropagation();
                                          var kind = el.dataset && el.dataset.kind ? el.dataset.kind : (forManager ? 'daily' : 'once');
                                          if (window.ManagerAndroid) window.ManagerAndroid.openAddTaskWithOptions(kind, !!forManager);
                                        }, true);
                                      }
                                      bindAdd(document.getElementById('quickAddFab'), false);
                                      document.querySelectorAll('.js-open-quick-add, .js-sm-task-add, .bottom-nav-add').forEach(function(el){ bindAdd(el, false); });
                                      document.querySelectorAll('.js-sm-task-add-manager').forEach(function(el){ bindAdd(el, true); });
                                    })();
                                    """.trimIndent(),
                                    null,
                                )
                            }
                        }
                        // Cookies are set before the first loadUrl so the first request already
                        // carries the session.
                        injectCookies(session, this)
                        loadUrl(url)
                        // Published here as well as in update, so the LaunchedEffect and app-bar
                        // actions can reach the view right after it is created.
                        webViewHolder.value = this
                    }
                },
                update = { view -> webViewHolder.value = view },
                modifier = Modifier.fillMaxSize(),
            )
        }
    }

    // Kind and manager flag are read when the sheet opens; openNativeAddTask set them before
    // showAddTask, so they match the action that opened it.
    if (showAddTask.value) {
        val kind = addTaskKind.value
        val forManager = addTaskForManager.value
        // Passes the chosen kind and manager flag to the sheet; dismissing it only hides it, while
        // a successful save runs onCreated.
        AddTaskSheet(
            session = session,
            initialKind = kind,
            initialForHoldingManager = forManager,
            onDismiss = { showAddTask.value = false },
            onCreated = {
                Toast.makeText(
                    context,
                    "تسک ذخیره شد",
                    Toast.LENGTH_SHORT,
                ).show()
                SyncScheduler.triggerNow(context)
                webViewHolder.value?.evaluateJavascript(
                    "if(location.pathname.includes('my-tasks') || location.pathname.includes('team-tasks')) location.reload();",
                    null,
                )
            },
        )
    }
}

/**
 * Origins match when scheme, host and effective port are all equal. For example, an https page on
 * host "Panel.Example" with no port and an https base on "panel.example" with port 443 both give
 * port 443, and the hosts match ignoring case, so the result is true. A null or empty value on
 * either side, or a missing scheme, gives false.
 */
private fun isSameOrigin(pageUrl: String?, baseUrl: String?): Boolean {
    if (pageUrl.isNullOrEmpty() || baseUrl.isNullOrEmpty()) return false
    val page = Uri.parse(pageUrl)
    val base = Uri.parse(baseUrl)
    val pageScheme = page.scheme?.lowercase() ?: return false
    val baseScheme = base.scheme?.lowercase() ?: return false
    // An explicit port wins; otherwise https means 443, http means 80, and any other scheme gives
    // -1, so two such URLs compare equal on port alone.
    fun effectivePort(uri: Uri, scheme: String): Int =
        if (uri.port != -1) uri.port else if (scheme == "https") 443 else if (scheme == "http") 80 else -1
    return pageScheme == baseScheme &&
        page.host != null && page.host.equals(base.host, ignoreCase = true) &&
        effectivePort(page, pageScheme) == effectivePort(base, baseScheme)
}

/**
 * Writes the stored session id and CSRF token as cookies on the base URL; a null value is skipped,
 * so an existing cookie of that name is left as it is.
 */
private fun injectCookies(store: SessionStore, view: WebView) {
    val base = store.baseUrl
    val cm = CookieManager.getInstance()
    cm.setAcceptCookie(true)
    // Third-party cookies are allowed for this specific WebView as well as first-party ones.
    cm.setAcceptThirdPartyCookies(view, true)
    store.sessionId?.let { cm.setCookie(base, "sessionid=$it; Path=/; Secure; SameSite=Lax") }
    store.csrfToken?.let { cm.setCookie(base, "csrftoken=$it; Path=/; Secure; SameSite=Lax") }
    // Flush writes the cookies to persistent storage instead of waiting for the next automatic
    // save.
    cm.flush()
}

/**
 * Refreshes the session on the IO dispatcher and then re-injects cookies on the main looper, where
 * the WebView is used. Any failure of the refresh is swallowed by runCatching, and the cookies are
 * injected anyway from whatever the store then holds.
 */
private fun refreshSessionAndCookies(handler: Handler, store: SessionStore, view: WebView?) {
    CoroutineScope(Dispatchers.IO).launch {
        runCatching {
            ApiClient(store).refreshSession()
        }
        handler.post {
            view?.let { injectCookies(store, it) }
        }
    }
}

private fun openNativeAddTask(
    handler: Handler,
    addTaskKind: MutableState<String>,
    addTaskForManager: MutableState<Boolean>,
    showAddTask: MutableState<Boolean>,
    kind: String = "once",
    forManager: Boolean = false,
) {
    // Bridge methods run off the main thread, so the Compose state changes are posted to the main
    // looper.
    handler.post {
        // Only "once", "daily" and "weekly" are kept; any other kind, such as "monthly" or an
        // empty string, becomes "once".
        val normalizedKind = if (kind in setOf("once", "daily", "weekly")) kind else "once"
        addTaskKind.value = normalizedKind
        addTaskForManager.value = forManager
        showAddTask.value = true
    }
}
