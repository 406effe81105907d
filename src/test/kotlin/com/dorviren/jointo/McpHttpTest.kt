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

    private fun post(conf: JSONObject, body: JSONObject, sid: String? = null, token: String = conf.getString("token")) =
        http.send(HttpRequest.newBuilder(URI(conf.getString("url"))).header("Content-Type", "application/json")
            .header("Authorization", "Bearer $token").also { b -> sid?.let { b.header("Mcp-Session-Id", it) } }
            .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString())

    private fun rpc(id: Int, method: String, params: JSONObject) =
        JSONObject().put("jsonrpc", "2.0").put("id", id).put("method", method).put("params", params)

    @Test
    fun initializesAndCallsAToolOverHttpWithASession() {
        assertTrue(McpHttp.start())
        try {
            val conf = JSONObject(McpHttp.configFile.readText())
            assertEquals(401, post(conf, rpc(1, "initialize", JSONObject()), token = "wrong").statusCode())
            val init = post(conf, rpc(1, "initialize", JSONObject().put("protocolVersion", "2025-06-18")))
            assertEquals(200, init.statusCode(), init.body())
            val sid = init.headers().firstValue("Mcp-Session-Id").get()
            assertEquals("jointo", JSONObject(init.body()).getJSONObject("result").getJSONObject("serverInfo").getString("name"))

            val args = JSONObject().put("name", "Over HTTP").put("frames", 2).put("show_in_editor", false)
            val res = post(conf, rpc(2, "tools/call", JSONObject().put("name", "create_project").put("arguments", args)), sid)
            val r = JSONObject(res.body()).getJSONObject("result")
            assertFalse(r.getBoolean("isError"), r.toString())
            // The project the HTTP client made is the app's: another session sees it.
            val pid = r.getJSONObject("structuredContent").getString("project_id")
            assertEquals("Over HTTP", OpsHub.snapshot(pid).name)
        } finally { McpHttp.stop() }
    }
}
