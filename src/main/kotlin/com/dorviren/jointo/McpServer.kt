/*
 * Dispatches JSON-RPC 2.0 messages for an MCP server. handleRaw parses a raw body, either a single
 * object or a batch array, and passes each message to handle. handle routes by method to the
 * lifecycle replies, tool listing and calls, resources, prompts and a few fixed stub replies.
 * Per-client state lives in McpSession objects held in a concurrent map keyed by session id; the
 * tools a session sees depend on its profiles, and setProfiles queues a list_changed notification
 * in the session outbox for drain to flush. While a tool runs, callTool puts the client's progress
 * token on the session so progress can send throttled notifications through the session sink, and
 * it clears the token once the run ends.
 */
package com.dorviren.jointo

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * MCP (Model Context Protocol) kalbi: JSON-RPC 2.0 iletilerini işler.
 * [PROTOCOL] sürümü ile uyumludur; önceki sürümler de kabul edilir.
 *
 * Araç sözleşmesi [McpArgs]/[McpResult]/[McpProfiles]'te; doküman kaynakları [McpResources]'ta;
 * uzun çağrılar için ilerleme oturumun progressToken'ı üzerinden gider.
 */
object McpServer {
    const val PROTOCOL = "2025-06-18"
    /**
     * initialize echoes the client's requested version only if it appears here and otherwise
     * answers with PROTOCOL; for example, "2024-11-05" is echoed back, while "2023-01-01" gets
     * "2025-06-18".
     */
    private val SUPPORTED = listOf(PROTOCOL, "2025-03-26", "2024-11-05")

    /**
     * Lazy, so McpTools.all() first runs when the tools are listed or called; toolMap is built
     * from the same list, and associateBy keeps the last tool when two share a name.
     */
    val tools: List<McpTool> by lazy { McpTools.all() }
    private val toolMap: Map<String, McpTool> by lazy { tools.associateBy { it.name } }

    /**
     * Read on every access, falling back to "dev" when the system property is unset.
     */
    val version: String get() = System.getProperty("jointo.version") ?: "dev"
    /**
     * Volatile so that threads reading these values see the latest write without locking.
     */
    @Volatile var lastClient: String? = null
    @Volatile var lastCallAt: Long = 0L
    private val sessions = ConcurrentHashMap<String, McpSession>()
    /**
     * A null id and the literal id "default" resolve to the same shared session; unknown ids
     * create a session instead of failing.
     */
    fun session(id: String?): McpSession = sessions.getOrPut(id ?: "default") { McpSession(id ?: "default") }
    /**
     * Unlike session, this lookup never creates a session.
     */
    fun find(id: String): McpSession? = sessions[id]
    /**
     * The new session is registered under a random UUID before it is returned, so find can see it
     * straight away.
     */
    fun newSession(): McpSession {
        val id = UUID.randomUUID().toString()
        return McpSession(id).also { sessions[id] = it }
    }
    /**
     * Removing an id that is not present does nothing.
     */
    fun endSession(id: String) { sessions.remove(id) }

    /**
     * Sent once, as the instructions field of the initialize result.
     */
    const val INSTRUCTIONS =
        "Jointo is a 2D animation studio (felt/paper-cut puppets, drawings, speech bubbles, effects, camera).\n" +
        "Workflow: create_project (or open_project / the project open in the editor) → add_puppet / add_shape / add_text / add_bubble / set_background → " +
        "animate with apply_motion, add_path, set_keyframe, set_camera → check with render_frame / render_contact_sheet → export.\n" +
        "Multi-beat stories (walk, talk, walk…): one storyboard call manages frames, camera and bubbles; add_voice adds a voice file with lip sync.\n" +
        "Units: canvas pixels, origin top-left, x right, y DOWN. Time is in frames (0-based) everywhere; fields ending in _s are seconds. Colours \"#RRGGBB\" / \"#AARRGGBB\".\n" +
        "Every change is one undo step in the editor (\"AI: …\"); the undo tool reverts yours. Ids are stable (get_project_summary lists every element with its frame ranges). \"project\" (or the project id) addresses the project itself.\n" +
        "More tools on demand: enable_profile {\"profile\":\"film\"|\"3d\"|\"studio\"|\"documents\"|\"projects\"|\"collab\"|\"music\"|\"all\"} (studio = keyframes and key mode, rig and bones, characters, drawing, layers and frames, effect / light / path edits, group/align/distribute, text effects, sticker library, QR, beat sync, comments, brand kit, versions; projects = rename/duplicate/trash, search, .jointo import/export, backup, project & app settings, cloud sync, share links, YouTube; collab = live sessions and classes). Angles in degrees. Examples: jointo://guide.\n" +
        "Write user-visible text (bubbles, titles, names) in the user's language."

    /**
     * The code becomes the JSON-RPC error code in handle, for example -32602 for an unknown tool
     * name.
     */
    class McpProtocolError(val code: Int, msg: String) : Exception(msg)

    /** Tek bir MCP mesajını işler. Dönüş = yanıt (bildirimlerde null). Doğrudan çağrılabilir (simülasyon). */
    fun handle(msg: JSONObject, s: McpSession): JSONObject? {
        val method = msg.optString("method", "")
        /**
         * A message with no method, or an empty one, gets no reply even when it carries an id.
         */
        if (method.isEmpty()) return null
        val id = msg.opt("id") // null/yok = bildirim → yanıt yok
        /**
         * An explicit "id": null counts as a notification, just like a missing id, so result and
         * the error paths return null for it.
         */
        val isRequest = msg.has("id") && id != JSONObject.NULL
        /**
         * A missing params object is replaced by an empty one, so every handler below can use opt
         * lookups safely.
         */
        val params = msg.optJSONObject("params") ?: JSONObject()

        /**
         * Notifications always yield null, and a null payload for a request becomes an empty
         * result object.
         */
        fun result(r: JSONObject?) = if (!isRequest) null
            else JSONObject().put("jsonrpc", "2.0").put("id", id).put("result", r ?: JSONObject())

        return try {
            when (method) {
                // Yaşam döngüsü
                "initialize" -> {
                    val asked = params.optString("protocolVersion", PROTOCOL)
                    // A missing clientInfo, or a clientInfo without a name, records the client as
                    // "?".
                    s.client = params.optJSONObject("clientInfo")?.optString("name", "?") ?: "?"
                    s.initialized = true // oturum başlatıldı
                    lastClient = s.client
                    result(JSONObject()
                        .put("protocolVersion", if (asked in SUPPORTED) asked else PROTOCOL)
                        .put("capabilities", JSONObject()
                            .put("tools", JSONObject().put("listChanged", true))
                            .put("prompts", JSONObject().put("listChanged", false))
                            .put("resources", JSONObject().put("listChanged", false).put("subscribe", false)))
                        .put("serverInfo", JSONObject().put("name", "jointo")
                            .put("title", "Jointo").put("version", version))
                        .put("instructions", INSTRUCTIONS))
                }
                "notifications/initialized", "notifications/cancelled" -> result(null)
                // İstemciden gelen kök bildirimleri bizde durum taşımıyor; yoksayılır.
                "notifications/roots/list_changed" -> result(null)
                "ping" -> result(JSONObject())
                "tools/list" -> result(toolsList(s))
                "tools/call" -> result(callTool(params, s))
                "resources/list" -> result(JSONObject().put("resources", McpResources.list(s)))
                "resources/templates/list" -> result(JSONObject().put("resourceTemplates", McpResources.templates()))
                "resources/read" -> result(McpResources.read(params.optString("uri"), s))
                "prompts/list" -> result(JSONObject().put("prompts", McpPrompts.list()))
                "prompts/get" -> result(McpPrompts.get(params.optString("name"), params.optJSONObject("arguments") ?: JSONObject()))
                // Günlük düzeyini kabul ediyoruz; yorumlamıyoruz.
                "logging/setLevel" -> result(JSONObject())
                // Öneri kaynağı yok: boş bir liste döner.
                "completion/complete" -> result(JSONObject().put("completion",
                    JSONObject().put("values", JSONArray()).put("hasMore", false)))
                else -> if (isRequest) err(id, -32601, "Method not found: $method") else null
            }
        } catch (e: McpProtocolError) {
            // Protocol errors are answered only for requests; for notifications they are dropped.
            if (isRequest) err(id, e.code, e.message ?: "error") else null
        } catch (e: Exception) {
            // Any other failure is logged to stderr and reported as -32603 with the exception
            // message.
            System.err.println("Jointo MCP: $method hatası: $e")
            if (isRequest) err(id, -32603, "Internal error: ${e.message}") else null
        }
    }

    fun toolsList(s: McpSession): JSONObject {
        val arr = JSONArray()
        // Only tools visible under the session's current profiles are listed, so enabling a
        // profile changes what this returns.
        tools.filter { McpProfiles.visible(it, s.profiles) }.forEach { t ->
            arr.put(JSONObject()
                .put("name", t.name)
                .put("title", t.title)
                .put("description", t.description)
                .put("inputSchema", t.schema)
                .put("annotations", annotations(t)))
        }
        return JSONObject().put("tools", arr)
    }

    /** MCP ek açıklamaları — salt hint'lerdir, güvenlik garantisi değil. */
    fun annotations(t: McpTool): JSONObject {
        val a = JSONObject()
        // Read-only tools get only readOnlyHint; destructiveHint is written for every other tool;
        // idempotentHint is written only when true; openWorldHint is always present.
        if (t.readOnly) a.put("readOnlyHint", true)
        else {
            a.put("destructiveHint", t.destructive)
            if (t.idempotent) a.put("idempotentHint", true)
        }
        a.put("openWorldHint", t.openWorld)
        return a
    }

    /** Profilleri ayarlar ve değiştiyse listChanged bildirimini kuyruğa ekler. */
    fun setProfiles(s: McpSession, on: Set<String>) {
        // An equal set queues nothing, so enabling the same profiles twice sends only one
        // notification.
        if (on == s.profiles) return
        s.profiles = on
        // Queued rather than sent; it reaches the client only when drain empties the outbox.
        s.outbox.add(JSONObject().put("jsonrpc", "2.0").put("method", "notifications/tools/list_changed"))
    }

    /** Kuyrukta biriken bildirimleri boşaltır. */
    fun drain(s: McpSession): List<String> = generateSequence { s.outbox.poll() }.map { it.toString() }.toList()

    /**
     * A null id becomes JSON null, which is what the parse-error replies in handleRaw use.
     */
    private fun err(id: Any?, code: Int, msg: String): JSONObject = JSONObject()
        .put("jsonrpc", "2.0").put("id", id ?: JSONObject.NULL)
        .put("error", JSONObject().put("code", code).put("message", msg))

    private fun callTool(params: JSONObject, s: McpSession): JSONObject {
        val name = params.optString("name")
        // An unknown tool name is a protocol error, not a tool result, and McpArgs.suggest may add
        // a closest-name hint.
        val tool = toolMap[name] ?: run {
            val hint = McpArgs.suggest(name, toolMap.keys)?.let { " (did you mean '$it'?)" } ?: ""
            throw McpProtocolError(-32602, "Unknown tool: $name$hint")
        }
        val args = params.optJSONObject("arguments") ?: JSONObject()
        // Recorded before the argument check, so calls that fail validation still update this
        // timestamp.
        lastCallAt = System.currentTimeMillis()
        // İlerleme: istemci _meta.progressToken ile ilerleme istemişse uzun çağrı süresince bildirilir.
        val tok = params.optJSONObject("_meta")?.opt("progressToken")?.takeIf { it is String || it is Number }
        s.progressToken = tok
        // Reset so the new run's first percentage is not suppressed by the values a previous run
        // left on the session.
        s.lastProgress = -1; s.lastProgressAt = 0L
        val res = try {
            // Arguments are checked against the tool before run, so run only sees input that
            // passed McpArgs.check.
            McpArgs.check(tool, args)
            tool.run(s, args)
        } catch (e: OpsError) {
            // Argument, JSON and OpsError failures become isError results that the client reads as
            // text, not JSON-RPC errors.
            McpResult.error(e.message ?: "invalid request") // MCP: araç hataları protokol hatası değil, yanıt metnidir
        } catch (e: IllegalArgumentException) {
            McpResult.error(e.message ?: "invalid argument")
        } catch (e: JSONException) {
            McpResult.error("invalid arguments: ${e.message}")
        } catch (e: Exception) {
            // Unexpected exceptions are logged with a stack trace, and the error text names the
            // tool and the exception class.
            System.err.println("Jointo MCP: $name aracı hatası: $e") // konsola döker
            e.printStackTrace()
            McpResult.error("Jointo error in $name: ${e.javaClass.simpleName}: ${e.message}")
        } finally {
            // Cleared in finally, so progress calls made after the tool ends send nothing even if
            // the tool threw.
            s.progressToken = null
        }
        // isError is always present; structuredContent is added only when the tool produced it.
        val out = JSONObject().put("content", res.content).put("isError", res.isError)
        res.structured?.let { out.put("structuredContent", it) }
        return out
    }

    /** İstemci bir progressToken verdiyse uzun bir araç içinden ilerlemeyi bildirir.
     *  Yalnız artan yüzdeler gönderilir; %100 dışında en sık 150 ms'de bir. */
    fun progress(s: McpSession, fraction: Float, message: String? = null) {
        val tok = s.progressToken ?: return
        // Progress needs both a token from the client and a sink on the session, otherwise the
        // call does nothing.
        val sink = s.sink ?: return
        // The fraction is clamped and then truncated: 0.456 gives 45, and 1.7 gives 100.
        val p = (fraction.coerceIn(0f, 1f) * 100f).toInt()
        // Locking on the session keeps two concurrent calls from both passing the check with the
        // same percentage.
        synchronized(s) {
            val now = System.currentTimeMillis()
            // For example, after 40 was sent at t=1000, a call with 45 at t=1100 is dropped, while
            // 45 at t=1200 is sent; 100 skips the time limit but must still exceed the last value.
            if (p <= s.lastProgress || (p < 100 && now - s.lastProgressAt < 150)) return
            s.lastProgress = p; s.lastProgressAt = now
        }
        val params = JSONObject().put("progressToken", tok).put("progress", p).put("total", 100)
        if (message != null) params.put("message", message)
        // Failures in the sink are swallowed so that progress reporting cannot abort the running
        // tool.
        runCatching {
            sink(JSONObject().put("jsonrpc", "2.0").put("method", "notifications/progress").put("params", params))
        }
    }

    /** Gelen gövde, ilerleme bildirimi istiyor mu? (tools/call _meta.progressToken) */
    fun wantsProgress(body: Any?): Boolean = when (body) {
        is JSONObject -> body.optString("method") == "tools/call" &&
            body.optJSONObject("params")?.optJSONObject("_meta")?.has("progressToken") == true
        is JSONArray -> (0 until body.length()).any { wantsProgress(body.optJSONObject(it)) }
        else -> false
    }

    /** Ham JSON-RPC gövdesi (istek veya istek dizisi) → yanıt (gerekiyorsa). */
    fun handleRaw(body: String, s: McpSession): String? {
        // Trimmed so that leading whitespace does not hide a batch array.
        val b = body.trim()
        if (b.startsWith("[")) {
            val arr = try {
                JSONArray(b)
            } catch (e: Exception) {
                // An unparsable batch gets one parse error with a null id rather than an array.
                return err(null, -32700, "Parse error: ${e.message}").toString()
            }
            val out = JSONArray()
            for (i in 0 until arr.length()) {
                // Elements that are not objects are skipped without any error entry.
                val r = arr.optJSONObject(i)?.let { handle(it, s) }
                if (r != null) out.put(r)
            }
            // A batch made only of notifications produces no body at all.
            return if (out.length() == 0) null else out.toString()
        }
        val m = try {
            JSONObject(b)
        } catch (e: Exception) {
            // Parse errors on a single message are answered with id null, because no id could be
            // read.
            return err(null, -32700, "Parse error: ${e.message}").toString()
        }
        // Returns null when the message was a notification.
        return handle(m, s)?.toString()
    }
}
