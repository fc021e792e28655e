/*
 * Persists the signed-in session, notification bookkeeping and update state in one private
 * SharedPreferences file. Each value is read from and written to that file directly, with no
 * cached copy. Writes use apply(), so a later read in the same process already sees the new value.
 * Notification keys share a single newline-joined entry, so every notify helper reads the whole
 * set, changes it and writes it all back.
 */
package ir.lanbefen.manager.data

import android.content.Context
import android.content.SharedPreferences
import ir.lanbefen.manager.update.UpdateInfo

/**
 * Session and notification state stored in SharedPreferences.
 */
class SessionStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) { prefs.edit().putString(KEY_TOKEN, value).apply() }

    /**
     * Falls back to DEFAULT_BASE_URL when unset; the setter strips trailing slashes, so
     * "host/api//" is stored as "host/api".
     */
    var baseUrl: String
        get() = prefs.getString(KEY_BASE_URL, DEFAULT_BASE_URL) ?: DEFAULT_BASE_URL
        set(value) { prefs.edit().putString(KEY_BASE_URL, value.trimEnd('/')).apply() }

    var orgSlug: String?
        get() = prefs.getString(KEY_ORG, null)
        set(value) { prefs.edit().putString(KEY_ORG, value).apply() }

    var displayName: String?
        get() = prefs.getString(KEY_NAME, null)
        set(value) { prefs.edit().putString(KEY_NAME, value).apply() }

    var dashboardUrl: String?
        get() = prefs.getString(KEY_DASHBOARD, null)
        set(value) { prefs.edit().putString(KEY_DASHBOARD, value).apply() }

    var sessionId: String?
        get() = prefs.getString(KEY_SESSION, null)
        set(value) { prefs.edit().putString(KEY_SESSION, value).apply() }

    var csrfToken: String?
        get() = prefs.getString(KEY_CSRF, null)
        set(value) { prefs.edit().putString(KEY_CSRF, value).apply() }

    var lastSyncHash: String?
        get() = prefs.getString(KEY_SYNC_HASH, null)
        set(value) { prefs.edit().putString(KEY_SYNC_HASH, value).apply() }

    /**
     * Needs both a non-blank token and a non-blank dashboard URL, so a token alone still counts as
     * logged out.
     */
    val isLoggedIn: Boolean
        get() = !token.isNullOrBlank() && !dashboardUrl.isNullOrBlank()

    /**
     * Splits on newlines and drops blank pieces, so an unset entry yields an empty mutable set
     * that callers change and pass to saveNotifyKeys.
     */
    fun getNotifyKeys(): MutableSet<String> {
        val json = prefs.getString(KEY_NOTIFY_KEYS, "") ?: ""
        if (json.isBlank()) return mutableSetOf()
        return json.split("\n").filter { it.isNotBlank() }.toMutableSet()
    }

    fun saveNotifyKeys(keys: Collection<String>) {
        prefs.edit().putString(KEY_NOTIFY_KEYS, keys.joinToString("\n")).apply()
    }

    /**
     * Handled and shown states share one set and differ only by prefix: marking "t3" adds
     * "handled:t3".
     */
    fun markNotifyHandled(key: String) {
        val handled = getNotifyKeys()
        handled.add("handled:$key")
        saveNotifyKeys(handled)
    }

    fun isNotifyHandled(key: String): Boolean =
        getNotifyKeys().contains("handled:$key")

    fun wasNotifyShown(key: String): Boolean =
        getNotifyKeys().contains("shown:$key")

    fun markNotifyShown(key: String) {
        val keys = getNotifyKeys()
        keys.add("shown:$key")
        saveNotifyKeys(keys)
    }

    /**
     * Keeps an entry only if it has a known prefix and its bare key is in activeKeys. With
     * activeKeys {"t3"}, "shown:t3" stays and "handled:m9" is dropped.
     */
    fun pruneNotifyKeys(activeKeys: Set<String>) {
        // Prune keys that are no longer active
        val kept = getNotifyKeys().filter { k ->
            when {
                k.startsWith("handled:") -> k.removePrefix("handled:") in activeKeys
                k.startsWith("shown:") -> k.removePrefix("shown:") in activeKeys
                else -> false
            }
        }
        saveNotifyKeys(kept)
    }

    // Version code for which we've already shown the update notification
    var lastUpdateNotifyCode: Int
        get() = prefs.getInt(KEY_UPDATE_NOTIFY_CODE, 0)
        set(value) { prefs.edit().putInt(KEY_UPDATE_NOTIFY_CODE, value).apply() }

    /**
     * Strict comparison against a stored code that defaults to 0: with 12 stored, 12 gives false
     * and 13 gives true.
     */
    fun shouldNotifyUpdate(versionCode: Int): Boolean = versionCode > lastUpdateNotifyCode
    fun markUpdateNotified(versionCode: Int) { lastUpdateNotifyCode = versionCode }

    /**
     * Size is stored as a Float, so loadPendingUpdate returns it at single precision, not the
     * exact Double passed in.
     */
    fun savePendingUpdate(info: UpdateInfo) {
        prefs.edit()
            .putInt(KEY_PENDING_UPDATE_CODE, info.versionCode)
            .putString(KEY_PENDING_UPDATE_NAME, info.versionName)
            .putString(KEY_PENDING_UPDATE_URL, info.downloadUrl)
            .putString(KEY_PENDING_UPDATE_NOTES, info.releaseNotes)
            .putFloat(KEY_PENDING_UPDATE_SIZE, info.sizeMb.toFloat())
            .apply()
    }

    /**
     * A non-positive or absent code, or a missing URL, means nothing is pending; a missing name or
     * notes becomes empty, and a missing size becomes 0.
     */
    fun loadPendingUpdate(): UpdateInfo? {
        val code = prefs.getInt(KEY_PENDING_UPDATE_CODE, 0)
        if (code <= 0) return null
        val url = prefs.getString(KEY_PENDING_UPDATE_URL, null) ?: return null
        return UpdateInfo(
            code,
            prefs.getString(KEY_PENDING_UPDATE_NAME, "") ?: "",
            url,
            prefs.getString(KEY_PENDING_UPDATE_NOTES, "") ?: "",
            prefs.getFloat(KEY_PENDING_UPDATE_SIZE, 0f).toDouble(),
        )
    }

    /**
     * Removes only the pending-update entries; the session and lastUpdateNotifyCode stay.
     */
    fun clearPendingUpdate() {
        prefs.edit()
            .remove(KEY_PENDING_UPDATE_CODE)
            .remove(KEY_PENDING_UPDATE_NAME)
            .remove(KEY_PENDING_UPDATE_URL)
            .remove(KEY_PENDING_UPDATE_NOTES)
            .remove(KEY_PENDING_UPDATE_SIZE)
            .apply()
    }

    /**
     * Wipes every entry, including the token, so isLoggedIn becomes false.
     */
    fun clear() { prefs.edit().clear().apply() }

    companion object {
        private const val PREFS = "manager_session"
        private const val KEY_TOKEN = "token"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_ORG = "org_slug"
        private const val KEY_NAME = "display_name"
        private const val KEY_DASHBOARD = "dashboard_url"
        private const val KEY_SESSION = "session_id"
        private const val KEY_CSRF = ""
        private const val KEY_SYNC_HASH = "sync_hash"
        private const val KEY_NOTIFY_KEYS = "notify_keys"
        private const val KEY_UPDATE_NOTIFY_CODE = "update_notify_code"
        private const val KEY_PENDING_UPDATE_CODE = "pending_update_code"
        private const val KEY_PENDING_UPDATE_NAME = "pending_update_name"
        private const val KEY_PENDING_UPDATE_URL = "pending_update_url"
        private const val KEY_PENDING_UPDATE_NOTES = "pending_update_notes"
        private const val KEY_PENDING_UPDATE_SIZE = "pending_update_size"

        const val DEFAULT_BASE_URL = "https://panel.example"
    }
}
