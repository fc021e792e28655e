/*
 * Wraps blocking HTTP calls to a mobile JSON API whose base URL and bearer token come from a
 * shared SessionStore. login posts credentials without a token and returns the server's session
 * details to the caller instead of writing them into the store. sync, refreshSession and the
 * action methods need session.token and throw "not logged in" when it is null. logout returns
 * quietly in that case instead. Action methods build a JSON body and send it through
 * postActionJson, which maps known server error codes to Persian messages and throws on any
 * non-2xx status. Every call runs synchronously via execute(), so on Android it has to be made off
 * the main thread.
 */
package ir.lanbefen.manager.data

import ir.lanbefen.manager.BuildConfig
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class ApiClient(private val session: SessionStore) {

    /**
     * A connection slower than 15 s or a read stall over 25 s makes execute() throw an
     * IOException. That exception reaches callers directly, not as one of the mapped error
     * messages.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    data class LoginResult(
        val token: String,
        val orgSlug: String,
        val displayName: String,
        val baseUrl: String,
        val dashboardUrl: String,
        val sessionId: String?,
        val csrfToken: String?,
    )

    /**
     * The request goes to whatever session.baseUrl already holds and sends no Authorization
     * header. The returned result still has to be saved by the caller before the token-based
     * methods work.
     */
    fun login(username: String, password: String, deviceName: String): LoginResult {
        val payload = JSONObject()
            .put("username", username)
            .put("password", password)
            .put("device_name", deviceName)
            .put("app_version", BuildConfig.VERSION_NAME)
            .toString()
        val request = Request.Builder()
            .url("${session.baseUrl}/api/mobile/login/")
            .post(payload.toRequestBody(jsonType))
            .build()
        val resp = client.newCall(request).execute()
        val bodyStr = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) {
            // If the error body is not JSON or has no error field, msg is null and the thrown
            // message falls back to the HTTP status code.
            val msg = runCatching { JSONObject(bodyStr).optString("error").takeIf { it.isNotBlank() } }.getOrNull()
            // Three different role codes share one message. Any other server code is passed
            // through unchanged as the exception text.
            val fa = when (msg) {
                "invalid credentials" -> "نام کاربری یا رمز اشتباه است."
                "no organization" -> "حساب شما به پنلی متصل نیست."
                "schedule_manager only", "desktop_app_role_required",
                "forbidden_role" -> "این اپ فقط برای مدیر برنامه یا مدیر هلدینگ است."
                else             -> msg
            }
            throw Exception(fa ?: "خطا در ورود (${resp.code})")
        }
        // A 2xx body missing any of token, org_slug, display_name, base_url or dashboard_url makes
        // getString throw a JSONException.
        val o = JSONObject(bodyStr)
        return LoginResult(
            token        = o.getString("token"),
            orgSlug      = o.getString("org_slug"),
            displayName  = o.getString("display_name"),
            baseUrl      = o.getString("base_url").trimEnd('/'),
            dashboardUrl = o.getString("dashboard_url"),
            sessionId    = o.optString("session_id").takeIf { it.isNotBlank() },
            csrfToken    = o.optString("csrf_token").takeIf { it.isNotBlank() },
        )
    }

    fun sync(): JSONObject {
        val token = session.token ?: throw Exception("not logged in")
        val request = Request.Builder()
            .url("${session.baseUrl}/api/mobile/sync/")
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        val resp = client.newCall(request).execute()
        val bodyStr = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) throw Exception("sync failed ${resp.code}")
        return JSONObject(bodyStr)
    }

    /**
     * A non-2xx status returns false and leaves the stored session untouched. On success both
     * fields are overwritten, and blank values clear them to null. The result is the server's "ok"
     * flag, which is false when absent.
     */
    fun refreshSession(): Boolean {
        val token = session.token ?: throw Exception("not logged in")
        val request = Request.Builder()
            .url("${session.baseUrl}/api/mobile/session/")
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        val resp = client.newCall(request).execute()
        val bodyStr = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) return false
        val o = JSONObject(bodyStr)
        session.sessionId = o.optString("session_id").takeIf { it.isNotBlank() }
        session.csrfToken = o.optString("csrf_token").takeIf { it.isNotBlank() }
        return o.optBoolean("ok")
    }

    /**
     * No Authorization header is sent here, so the update check works before login.
     */
    fun checkUpdate(): JSONObject {
        val request = Request.Builder()
            .url("${session.baseUrl}/api/mobile/update/")
            .get()
            .build()
        val resp = client.newCall(request).execute()
        val bodyStr = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) throw Exception("update check failed ${resp.code}")
        return JSONObject(bodyStr)
    }

    data class ActionResult(val ok: Boolean, val message: String, val url: String?)

    /**
     * The date key is added only when non-null. When the response lacks "message", "skip" gets one
     * fallback text and every other action gets the other.
     */
    fun smTaskAction(taskId: Int, action: String, date: String? = null): ActionResult {
        val body = JSONObject().put("task_id", taskId).put("action", action).apply {
            if (date != null) put("date", date)
        }
        val o = postActionJson("/api/mobile/actions/sm-task/", body)
        return ActionResult(
            ok = o.optBoolean("ok"),
            message = o.optString(
                "message",
                if (action == "skip") "رد شد" else "انجام شد"
            ),
            url = o.optString("url").takeIf { it.isNotBlank() },
        )
    }

    /**
     * A blank or missing url in the response falls back to session.dashboardUrl, so this result's
     * url can be non-null even when the server gives none.
     */
    fun replyMessage(text: String, parentId: Int?): ActionResult {
        val body = JSONObject().put("text", text).apply {
            if (parentId != null) put("parent_id", parentId)
        }
        val o = postActionJson("/api/mobile/actions/reply/", body)
        return ActionResult(
            ok = o.optBoolean("ok"),
            message = "پاسخ ارسال شد",
            url = o.optString("url").takeIf { it.isNotBlank() } ?: session.dashboardUrl,
        )
    }

    fun commentTask(taskId: Int, text: String): ActionResult {
        val body = JSONObject().put("task_id", taskId).put("text", text)
        val o = postActionJson("/api/mobile/actions/comment/", body)
        return ActionResult(
            ok = o.optBoolean("ok"),
            message = "نظر ثبت شد",
            url = o.optString("url").takeIf { it.isNotBlank() },
        )
    }

    /** Creates a task, optionally assigned to the holding manager. */
    fun createSmTask(
        title: String,
        kind: String = "once",
        description: String? = null,
        timeHint: String? = null,
        targetCount: Int = 1,
        weekdayMask: List<Int> = emptyList(),
        forHoldingManager: Boolean = false,
    ): JSONObject {
        // target_count and for_holding_manager are always sent. Blank description or timeHint and
        // an empty mask are omitted rather than sent empty. For example, weekdayMask [0, 2] adds
        // "weekday_mask":[0,2].
        val body = JSONObject()
            .put("title", title)
            .put("kind", kind)
            .put("target_count", targetCount)
            .put("for_holding_manager", forHoldingManager)
        if (!description.isNullOrBlank()) body.put("description", description)
        if (!timeHint.isNullOrBlank())    body.put("time_hint", timeHint)
        if (weekdayMask.isNotEmpty()) body.put("weekday_mask", JSONArray(weekdayMask))
        return postActionJson("/api/mobile/actions/sm-task-create/", body)
    }

    /**
     * The response is closed without checking its status, so a server-side failure goes
     * unreported. Network errors from execute() still propagate.
     */
    fun logout() {
        val token = session.token ?: return
        val request = Request.Builder()
            .url("${session.baseUrl}/api/mobile/logout/")
            .header("Authorization", "Bearer $token")
            .post("{}".toRequestBody(jsonType))
            .build()
        client.newCall(request).execute().close()
    }

    /**
     * Shared by every action method: it attaches the bearer token and posts the body as UTF-8
     * JSON. A 2xx response must carry a JSON object, because an empty or non-object body makes the
     * JSONObject constructor throw.
     */
    private fun postActionJson(path: String, body: JSONObject): JSONObject {
        val token = session.token ?: throw Exception("not logged in")
        val request = Request.Builder()
            .url("${session.baseUrl}$path")
            .header("Authorization", "Bearer $token")
            .post(body.toString().toRequestBody(jsonType))
            .build()
        val resp = client.newCall(request).execute()
        val bodyStr = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) {
            val msg = runCatching { JSONObject(bodyStr).optString("error").takeIf { it.isNotBlank() } }.getOrNull()
            val fa = when (msg) {
                "forbidden"        -> "دسترسی لازم برای این کار را ندارید."
                "no holding manager" -> "برای این پنل مدیر تعریف نشده است."
                "title required"   -> "عنوان را وارد کنید."
                else               -> msg
            }
            // Unmapped server errors are passed through, and a non-JSON body or one with no error
            // field gives the status-code text.
            throw Exception(fa ?: "action failed ${resp.code}")
        }
        return JSONObject(bodyStr)
    }
}
