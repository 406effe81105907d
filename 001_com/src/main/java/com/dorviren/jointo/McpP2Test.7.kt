package com.dorviren.jointo

import java.io.BufferedWriter
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

import org.json.JSONObject

/**
 * P2 ilerleme sınavları: uzun işlemlerin ilerleme bildirimlerini stdio ve HTTP
 * üzerinden ayrı ayrı dener.
 */
object McpP2Test {
    private var rid = 5_000
    private val made = mutableListOf<String>()

    // Kimlik gönderimden önce artırılır; stdioProgress beklenen yanıt kimliğini rid + 1 olarak hesaplar.
    private fun req(method: String, params: JSONObject) = JSONObject()
        .put("jsonrpc", "2.0").put("id", ++rid).put("method", method).put("params", params)

    private fun j(vararg kv: Pair<String, Any>): JSONObject = JSONObject().apply { for ((k, v) in kv) put(k, v) }

    /** Köprü sınavı için geçici bir proje kaydeder; proje dosyası kapanışta silinir. */
    fun bridgeProject(): String {
        val p = Templates.create(TemplateKind.CAT, "Köprü ilerleme", Aspect.LANDSCAPE, 12, -1, null)
        McpTools.ensureFrames(p, 24)
        Ids.ensure(p)
        OpsHub.store.save(p)
        // Deletion runs at JVM exit, so the project file stays readable for the child process
        // during the test.
        Runtime.getRuntime().addShutdownHook(Thread { File(AppDirs.files, "projects/${p.id}.json").delete() })
        return p.id
    }

    /** Ayrı bir --mcp süreci başlatır, stdio üzerinden belirteçli GIF ihracatı ister; ilerleme bildirimlerinin belirteçle gelip sonucun en sonda olduğunu denetler. */
    fun stdioProgress(pid: String): String {
        fun send(w: BufferedWriter, o: JSONObject) {
            w.write(o.toString())
            w.newLine()
            w.flush()
        }

        // Falls back to the java binary under java.home when the current command is unavailable.
        val java0 = ProcessHandle.current().info().command().orElse(File(System.getProperty("java.home"), "bin/java").path)
        val cmd = arrayOf(java0, "-Djava.awt.headless=true", "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), "com.dorviren.jointo.MainKt", "--mcp")
        val pb = ProcessBuilder(*cmd)
        pb.environment()["JOINTO_DATA"] = AppDirs.data.absolutePath
        // Stderr goes to a file so stdout carries only JSON-RPC lines and an unread stderr pipe
        // cannot stall the child.
        pb.redirectError(File(AppDirs.data, "p2-stdio.log"))
        val p = pb.start()
        val w = p.outputStream.bufferedWriter()
        val r = p.inputStream.bufferedReader()
        try {
            send(w, req("initialize", j("protocolVersion" to "2025-06-18", "clientInfo" to j("name" to "p2-stdio"))))
            // Consumes the initialize response so it is not mistaken for export output; the
            // initialized notification gets no reply and is not read.
            r.readLine()
            send(w, JSONObject().put("jsonrpc", "2.0").put("method", "notifications/initialized"))
            send(w, req("tools/call", j("name" to "open_project", "arguments" to j("project" to pid, "show_in_editor" to false))))
            r.readLine()
            val id = rid + 1
            // A numeric token is sent here, so the check reads it back with getInt; the HTTP test
            // uses a string token.
            val tok = 77
            send(w, req("tools/call", j(
                "name" to "export",
                "arguments" to j("format" to "gif", "size" to 160, "path" to File(AppDirs.data, "p2-export").absolutePath, "name" to "stdio"),
                "_meta" to j("progressToken" to tok))))
            val lines = mutableListOf<JSONObject>()
            while (true) {
                val l = r.readLine() ?: break
                val o = JSONObject(l)
                lines += o
                // Notifications carry no id, so they are collected until the export response
                // arrives; if the child exits first, readLine returns null and the check below
                // fails.
                if (o.opt("id") == id) break
            }
            val prog = lines.filter { it.optString("method") == "notifications/progress" }
            check(prog.isNotEmpty() && prog.all { it.getJSONObject("params").getInt("progressToken") == tok }
                && lines.last().has("result")) { "stdio ilerleme: $lines" }
            return "${prog.size} satır, sonuç sonda (${if (McpHttp.running) "köprü SSE" else "başsız"})"
        } finally { runCatching { w.close() }; p.destroy() }
    }

    /** HTTP üzerinden belirteçli GIF ihracatının SSE olarak aktığını ve ilerleme olaylarından sonra sonucun en sonda geldiğini; belirteçsiz isteğin düz JSON döndüğünü denetler. */
    fun httpProgress(): String {
        check(McpHttp.start()) { "HTTP kapalı" }
        val hc = HttpClient.newHttpClient()
        // Only tools/call advertises text/event-stream, so initialize and other calls are answered
        // as plain JSON.
        fun post(body: JSONObject, sid: String? = null): HttpResponse<String> =
            hc.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:${McpHttp.port}/mcp")).header("Content-Type", "application/json")
                .header("Accept", if (body.optString("method") == "tools/call") "application/json, text/event-stream" else "application/json")
                .apply { if (sid != null) header("Mcp-Session-Id", sid) }
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                HttpResponse.BodyHandlers.ofString())
        val sid = post(req("initialize", j("protocolVersion" to "2025-06-18", "clientInfo" to j("name" to "p2-http")))).headers().firstValue("Mcp-Session-Id").orElseThrow()
        // The tool result text is itself a JSON string, hence the second parse.
        val pid = JSONObject(JSONObject(post(req("tools/call", j("name" to "create_project", "arguments" to j("name" to "HTTP ilerleme", "frames" to 24))), sid).body())
            .getJSONObject("result").getJSONArray("content").getJSONObject(0).getString("text")).getString("project_id")
        made += pid
        post(req("tools/call", j("name" to "add_puppet", "arguments" to j("kind" to "robo"))), sid)
        val out = File(AppDirs.data, "p2-export"); out.mkdirs()
        val resp = post(req("tools/call", j(
            "name" to "export", "arguments" to j("format" to "gif", "size" to 160, "path" to out.absolutePath, "name" to "http"),
            "_meta" to j("progressToken" to "h1"))), sid)
        // SSE events are split on blank lines and each data payload is parsed as one JSON line.
        val events = resp.body().split("\n\n").filter { it.contains("data:") }.map { JSONObject(it.substringAfter("data:").trim()) }
        check((resp.headers().firstValue("Content-Type").orElse("")).startsWith("text/event-stream")) { "SSE değil" }
        val prog = events.filter { it.optString("method") == "notifications/progress" }
        // The result must be the only one and the last event: its first index equals size - 1, so
        // no result precedes a progress event.
        check(prog.isNotEmpty() && events.last().has("result")
            && events.indexOfFirst { it.has("result") } == events.size - 1) { "SSE sırası: ${resp.body().take(300)}" }
        // Belirteçsiz istek: sunucu düz JSON dönmeli
        val plain = post(req("tools/call", j("name" to "render_frame", "arguments" to j("frame" to 0, "width" to 64))), sid)
        check((plain.headers().firstValue("Content-Type").orElse("")).startsWith("application/json")) { "belirteçsiz SSE" }
        return "SSE: ${prog.size} ilerleme olayı + sonuç; belirteçsiz düz JSON"
    }

}
