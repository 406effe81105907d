/*
 * Tests McpHttp, the loopback HTTP transport, end to end with java.net.http. Each test starts the
 * server, reads the URL and bearer token from McpHttp.configFile, posts JSON-RPC bodies and stops
 * the server in finally. initialize must come first, because its response carries the
 * Mcp-Session-Id header that later tools/call requests send back.
 */
package com.dorviren.jointo

import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/** The in-app transport: loopback HTTP with the bearer token from mcp.json and an Mcp-Session-Id. */
class McpHttpTest {
    private val http = HttpClient.newHttpClient()

    /**
     * Builds one POST with a JSON content type and bearer auth. The session header is added only
     * when sid is given. token defaults to the one in the config file, so a test can pass a wrong
     * one.
     */
    private fun post(conf: JSONObject, body: JSONObject, sid: String? = null, token: String = conf.getString("token")) =
        http.send(HttpRequest.newBuilder(URI(conf.getString("url"))).header("Content-Type", "application/json")
            .header("Authorization", "Bearer $token").also { b -> sid?.let { b.header("Mcp-Session-Id", it) } }
            .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString())

    /**
     * A JSON-RPC 2.0 request object with the given id, method and params.
     */
    private fun rpc(id: Int, method: String, params: JSONObject) =
        JSONObject().put("jsonrpc", "2.0").put("id", id).put("method", method).put("params", params)

    @Test
    fun initializesAndCallsAToolOverHttpWithASession() {
        assertTrue(McpHttp.start())
        try {
            val conf = JSONObject(McpHttp.configFile.readText())
            // A wrong token gets 401 before any session exists.
            assertEquals(401, post(conf, rpc(1, "initialize", JSONObject()), token = "wrong").statusCode())
            val init = post(conf, rpc(1, "initialize", JSONObject().put("protocolVersion", "2025-06-18")))
            assertEquals(200, init.statusCode(), init.body())
            // get() fails the test if the response has no session header.
            val sid = init.headers().firstValue("Mcp-Session-Id").get()
            assertEquals("jointo", JSONObject(init.body()).getJSONObject("result").getJSONObject("serverInfo").getString("name"))

            // show_in_editor false asks the tool not to open the new project.
            val args = JSONObject().put("name", "Over HTTP").put("frames", 2).put("show_in_editor", false)
            val res = post(conf, rpc(2, "tools/call", JSONObject().put("name", "create_project").put("arguments", args)), sid)
            val r = JSONObject(res.body()).getJSONObject("result")
            assertFalse(r.getBoolean("isError"), r.toString())
            // The project the HTTP client made is the app's: another session sees it.
            val pid = r.getJSONObject("structuredContent").getString("project_id")
            assertEquals("Over HTTP", OpsHub.snapshot(pid).name)
        } finally { McpHttp.stop() }
    }

    @Test
    fun aClientOverHttpWorksOnTheProjectOpenInTheApp() {
        // The app publishes its open editor to OpsHub.editor, as Root does.
        val p = Project(Ids.next(), "Open in the app", 640, 360).also { OpsHub.store.save(it) }
        val ed = EditorState(p, OpsHub.store)
        // Set before the server starts, so a new session finds the open editor. It is reset to
        // null in finally.
        OpsHub.editor = ed
        assertTrue(McpHttp.start())
        try {
            val conf = JSONObject(McpHttp.configFile.readText())
            val sid = post(conf, rpc(1, "initialize", JSONObject().put("protocolVersion", "2025-06-18")))
                .headers().firstValue("Mcp-Session-Id").get()
            // Local helper that posts a tools/call with the saved session id and returns the
            // result object.
            fun call(id: Int, tool: String, args: JSONObject) = JSONObject(post(conf,
                rpc(id, "tools/call", JSONObject().put("name", tool).put("arguments", args)), sid).body()).getJSONObject("result")
            // No project chosen: the session works on the one the app shows.
            assertEquals("Open in the app", call(2, "get_project_summary", JSONObject()).getJSONObject("structuredContent").getString("name"))
            val r = call(3, "add_text", JSONObject().put("text", "Seen by the app").put("x", 320).put("y", 180))
            assertFalse(r.getBoolean("isError"), r.toString())
            // Reads the project back from ed, the same EditorState object the app was given.
            assertTrue("Seen by the app" in Json.toJson(ed.project).toString(), "the app's editor holds the change")
        } finally { McpHttp.stop(); OpsHub.editor = null }
    }
}
