/*
 * Hosts the app's Compose UI and switches between a login screen and a web shell based on
 * remembered session state. Intent extras supply the starting URL and whether to show a stored
 * pending update. The sync schedule is set after notification permission is granted, on login, on
 * logout and while logged in. Each resume while logged in triggers an immediate sync and an update
 * check, and any update found is shown in a dialog.
 */
package ir.lanbefen.manager

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import ir.lanbefen.manager.data.ApiClient
import ir.lanbefen.manager.data.SessionStore
import ir.lanbefen.manager.sync.SyncScheduler
import ir.lanbefen.manager.ui.LoginScreen
import ir.lanbefen.manager.ui.WebShellScreen
import ir.lanbefen.manager.ui.theme.ManagerTheme
import ir.lanbefen.manager.update.AppUpdater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    /**
     * Registered as a field initializer so the launcher exists before the activity starts. A grant
     * schedules sync, while a denial does nothing.
     */
    private val notifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) SyncScheduler.schedule(this)
        }

    companion object {
        /**
         * Intent extra keys read in both onCreate and onNewIntent.
         */
        const val EXTRA_URL = "extra_url"
        const val EXTRA_SHOW_UPDATE = "extra_show_update"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestNotificationPermission()

        setContent {
            ManagerTheme {
                val store = remember { SessionStore(this) }
                // The remembered states are computed once per composition, so later intent changes
                // reach them only through recreate() in onNewIntent.
                var loggedIn by remember { mutableStateOf(store.isLoggedIn) }
                var deepLink by remember { mutableStateOf(extractDeepLink(intent)) }
                // The pending update is loaded only when the intent carries the show-update flag.
                // Otherwise it stays null and no dialog appears until a check supplies one.
                var updateInfo by remember {
                    mutableStateOf(
                        if (intent.getBooleanExtra(EXTRA_SHOW_UPDATE, false)) {
                            store.loadPendingUpdate()
                        } else null
                    )
                }

                // اپ از پس‌زمینه باز شد → همگام‌سازی فوری + چک به‌روزرسانی.
                val lifecycleOwner = LocalLifecycleOwner.current
                // Keying on loggedIn disposes the old observer and adds a fresh one whenever the
                // login state changes. The lambda captures loggedIn's value when it is created, so
                // without this key a stale value would decide whether resume syncs.
                DisposableEffect(lifecycleOwner, loggedIn) {
                    val observer = LifecycleEventObserver { _, event ->
                        if (event == Lifecycle.Event.ON_RESUME && loggedIn) {
                            SyncScheduler.triggerNow(this@MainActivity)
                            // The callback's result is assigned to updateInfo, which shows the
                            // dialog below whenever it is non-null.
                            AppUpdater.check(this@MainActivity, store, true) { updateInfo = it }
                        }
                    }
                    lifecycleOwner.lifecycle.addObserver(observer)
                    onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
                }

                if (loggedIn) {
                    WebShellScreen(store, deepLink) {
                        // خروج در سرور هم ثبت می‌شود؛ خطای آن نادیده گرفته می‌شود.
                        // The session is cleared only after the call, which needs its token.
                        CoroutineScope(Dispatchers.IO).launch {
                            runCatching { ApiClient(store).logout() }
                            // The store is cleared and UI state is reset on the main thread only
                            // after the logout call has finished, whether or not it succeeded.
                            withContext(Dispatchers.Main) {
                                store.clear()
                                SyncScheduler.schedule(this@MainActivity)
                                loggedIn = false
                                deepLink = null
                            }
                        }
                    }
                    // زمان‌بند را (دوباره) تنظیم می‌کنیم.
                    SyncScheduler.schedule(this@MainActivity)
                } else {
                    LoginScreen(store) {
                        loggedIn = true
                        // After login the web shell opens the store's dashboard URL in place of
                        // any link from the intent.
                        deepLink = store.dashboardUrl
                        SyncScheduler.schedule(this@MainActivity)
                        AppUpdater.check(this@MainActivity, store, true) { updateInfo = it }
                    }
                }

                // The dialog's confirm button starts the download, and its later button and
                // dismissal simply clear updateInfo. The prompt can reappear after a later check
                // sets it again.
                updateInfo?.let { info ->
                    AlertDialog(
                        onDismissRequest = { updateInfo = null },
                        confirmButton = {
                            TextButton(onClick = {
                                AppUpdater.download(this@MainActivity, info)
                                updateInfo = null
                            }, content = downloadAndInstallButtonContent)
                        },
                        dismissButton = {
                            TextButton(onClick = { updateInfo = null }, content = laterButtonContent)
                        },
                        title = { Text("نسخه جدید ${info.versionName}") },
                        text = {
                            Text(
                                info.releaseNotes.ifBlank {
                                    "نسخه ${info.versionName} (${info.sizeMb} مگابایت) آماده نصب است."
                                }
                            )
                        }
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent must run first so that recreate() rebuilds the activity with this new intent's
        // extras.
        setIntent(intent)
        val newLink = extractDeepLink(intent)
        val showUpdate = intent.getBooleanExtra(EXTRA_SHOW_UPDATE, false)
        // An intent that has neither a non-blank URL nor the update flag is only stored, and the
        // screen is left as it is.
        if (!newLink.isNullOrBlank() || showUpdate) recreate()
    }

    private fun requestNotificationPermission() {
        // The runtime prompt is needed only on API 33 and later. When permission is already held,
        // nothing is launched and sync is scheduled by the other paths.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun extractDeepLink(intent: Intent?): String? {
        // Returns null for a null intent or when the URL extra is absent.
        return intent?.getStringExtra(EXTRA_URL)
    }
}
