// Stand-in for the web panel server, which can't be had here. It answers the paths that the app
// calls under /api/mobile/ from a state loaded from seed.json beside it, and serves a plain page
// for every other GET so that the WebView has something to load. Used by the tests and by the
// README's start on localhost.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class PanelServer(seed: File = File("stubs/seed.json"), port: Int = 0) {
    private val state = JSONObject(seed.readText())
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    val baseUrl = "http://localhost:${server.address.port}"

    /** The latest app version that update/ offers; tests may change it. */
    val version: JSONObject = state.getJSONObject("version")
    val tasks: JSONArray = state.getJSONArray("tasks")
    /** Login token -> username; logout removes the token. */
    val tokens = mutableMapOf<String, String>()
    /** "task_id:date" -> "done" or "skip". */
    val taskActions = mutableMapOf<String, String>()
    val replies = mutableListOf<JSONObject>()
    val comments = mutableListOf<JSONObject>()

    init {
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (!path.startsWith("/api/mobile/")) {
            return send(ex, 200, "<!doctype html><html><body><h1>پنل</h1><p>$path</p></body></html>", "text/html")
        }
        val body = ex.requestBody.readBytes().decodeToString().ifBlank { "{}" }.let(::JSONObject)
        when (path.removePrefix("/api/mobile/")) {
            "login/" -> return login(ex, body)
            "update/" -> return sendJson(ex, 200, JSONObject()
                .put("ok", true)
                .put("version_code", version.getInt("version_code"))
                .put("version", version.getString("version"))
                .put("download_url", baseUrl + version.getString("download_path"))
                .put("release_notes", version.getString("release_notes"))
                .put("size_mb", version.getDouble("size_mb")))
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val user = tokens[token]?.let(::findUser) ?: return error(ex, 401, "unauthorized")
        val org = user.getString("org")
        when (path.removePrefix("/api/mobile/")) {
            "sync/" -> sync(ex, user)
            "session/" -> sendJson(ex, 200, newSession(JSONObject().put("ok", true)))
            "logout/" -> {
                tokens.remove(token)
                sendJson(ex, 200, JSONObject().put("ok", true))
            }
            "actions/sm-task/" -> {
                val task = findTask(body.optInt("task_id")) ?: return error(ex, 404, "task not found")
                val action = body.optString("action")
                if (action != "done" && action != "skip") return error(ex, 400, "invalid action")
                taskActions["${task.getInt("task_id")}:${body.optString("date", task.getString("date"))}"] = action
                val verb = if (action == "done") "انجام شد" else "رد شد"
                sendJson(ex, 200, ok("/p/$org/my-tasks/").put("message", "«${task.getString("title")}» $verb"))
            }
            "actions/reply/" -> {
                replies += JSONObject().put("from", user.getString("username"))
                    .put("text", body.getString("text")).put("parent_id", body.opt("parent_id"))
                sendJson(ex, 200, ok("/p/$org/chat/"))
            }
            "actions/comment/" -> {
                val task = findTask(body.optInt("task_id")) ?: return error(ex, 404, "task not found")
                comments += JSONObject().put("from", user.getString("username"))
                    .put("task_id", task.getInt("task_id")).put("text", body.getString("text"))
                sendJson(ex, 200, ok("/p/$org/tasks/${task.getInt("task_id")}/"))
            }
            "actions/sm-task-create/" -> createTask(ex, user, body)
            else -> error(ex, 404, "not found")
        }
    }

    private fun login(ex: HttpExchange, body: JSONObject) {
        val user = findUser(body.optString("username"))
        if (user == null || user.getString("password") != body.optString("password")) {
            return error(ex, 401, "invalid credentials")
        }
        if (user.isNull("org")) return error(ex, 403, "no organization")
        if (user.getString("role") !in setOf("schedule_manager", "holding_manager")) {
            return error(ex, 403, "forbidden_role")
        }
        val token = UUID.randomUUID().toString()
        tokens[token] = user.getString("username")
        val org = user.getString("org")
        sendJson(ex, 200, newSession(JSONObject()
            .put("token", token)
            .put("org_slug", org)
            .put("display_name", user.getString("display_name"))
            .put("base_url", "$baseUrl/")
            .put("dashboard_url", "$baseUrl/p/$org/dashboard/")))
    }

    private fun sync(ex: HttpExchange, user: JSONObject) {
        val name = user.getString("username")
        val org = user.getString("org")
        val open = JSONArray()
        for (task in list(tasks)) {
            if (task.getString("assignee") != name) continue
            if ("${task.getInt("task_id")}:${task.getString("date")}" in taskActions) continue
            open.put(JSONObject().put("task_id", task.getInt("task_id")).put("date", task.getString("date"))
                .put("title", task.getString("title")).put("subtitle", task.optString("subtitle"))
                .put("url", "/p/$org/my-tasks/"))
        }
        val answered = replies.filter { it.getString("from") == name }.map { it.opt("parent_id") }
        val messages = JSONArray()
        for (m in list(state.getJSONArray("messages"))) {
            if (m.getString("to") != name || m.getInt("message_id") in answered) continue
            messages.put(JSONObject().put("message_id", m.getInt("message_id"))
                .put("title", m.getString("title")).put("body", m.getString("body")))
        }
        val notifications = JSONArray()
        for (n in list(state.getJSONArray("notifications"))) {
            if (n.getString("to") != name) continue
            notifications.put(JSONObject().put("key", n.getString("key")).put("kind", n.getString("kind"))
                .put("title", n.getString("title")).put("subtitle", n.getString("subtitle"))
                .put("url", "/p/$org/tasks/${n.getInt("task_id")}/").put("task_id", n.getInt("task_id")))
        }
        sendJson(ex, 200, JSONObject()
            .put("ok", true)
            .put("badge", open.length() + messages.length() + notifications.length())
            .put("tasks", open)
            .put("messages", messages)
            .put("chat_url", "/p/$org/chat/")
            .put("notifications", notifications))
    }

    private fun createTask(ex: HttpExchange, user: JSONObject, body: JSONObject) {
        val title = body.optString("title").trim()
        if (title.isEmpty()) return error(ex, 400, "title required")
        val org = user.getString("org")
        val forManager = body.optBoolean("for_holding_manager")
        val organization = list(state.getJSONArray("organizations")).first { it.getString("slug") == org }
        if (forManager && organization.isNull("holding_manager")) return error(ex, 400, "no holding manager")
        val assignee = if (forManager) organization.getString("holding_manager") else user.getString("username")
        val id = list(tasks).maxOf { it.getInt("task_id") } + 1
        tasks.put(JSONObject()
            .put("task_id", id)
            .put("assignee", assignee)
            .put("date", LocalDate.now().toString())
            .put("title", title)
            .put("subtitle", body.optString("time_hint"))
            .put("kind", body.optString("kind"))
            .put("description", body.optString("description"))
            .put("time_hint", body.optString("time_hint"))
            .put("target_count", body.optInt("target_count", 1))
            .put("weekday_mask", body.optJSONArray("weekday_mask") ?: JSONArray())
            .put("for_holding_manager", forManager))
        sendJson(ex, 200, ok("/p/$org/my-tasks/").put("task_id", id))
    }

    private fun findUser(name: String) = list(state.getJSONArray("users")).firstOrNull { it.getString("username") == name }

    private fun findTask(id: Int) = list(tasks).firstOrNull { it.getInt("task_id") == id }

    private fun list(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }

    private fun newSession(o: JSONObject) =
        o.put("session_id", UUID.randomUUID().toString()).put("csrf_token", UUID.randomUUID().toString())

    private fun ok(url: String) = JSONObject().put("ok", true).put("url", url)

    private fun error(ex: HttpExchange, status: Int, message: String) =
        sendJson(ex, status, JSONObject().put("error", message))

    private fun sendJson(ex: HttpExchange, status: Int, o: JSONObject) = send(ex, status, o.toString(), "application/json")

    private fun send(ex: HttpExchange, status: Int, text: String, type: String) {
        val bytes = text.toByteArray()
        ex.responseHeaders.set("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

/** Starts the stand-in alone: arguments are the port (default 8000) and the seed file. */
fun main(args: Array<String>) {
    val server = PanelServer(File(args.getOrElse(1) { "stubs/seed.json" }), args.getOrElse(0) { "8000" }.toInt())
    println("Stand-in panel at ${server.baseUrl}")
}
