/*
 * Sends JSON-RPC messages straight to McpServer.handle, with no transport in between, on fresh
 * sessions from McpServer.newSession. rpc wraps each request in a JSON-RPC 2.0 envelope with an
 * increasing id and asserts that a reply came back. call unwraps the result of a tools/call. The
 * tests cover initialize and tools/list, tools acting on the session's current project, and
 * JSON-RPC error codes coming back for bad input instead of exceptions.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO

/** JSON-RPC through McpServer.handle, as the stdio and HTTP transports pass each message on. */
class McpServerTest {
    /**
     * Starts again at 0 in each test, because JUnit makes a new instance for each test method by
     * default.
     */
    private var id = 0
    /**
     * The !! asserts that a request with an id gets a reply.
     */
    private fun rpc(s: McpSession, method: String, params: JSONObject = JSONObject()): JSONObject =
        McpServer.handle(JSONObject().put("jsonrpc", "2.0").put("id", ++id).put("method", method).put("params", params), s)!!

    private fun call(s: McpSession, tool: String, args: JSONObject): JSONObject =
        rpc(s, "tools/call", JSONObject().put("name", tool).put("arguments", args)).getJSONObject("result")

    @Test
    fun createsAProjectAddsTextAndRendersAFrame() {
        val s = McpServer.newSession()
        val init = rpc(s, "initialize", JSONObject().put("protocolVersion", "2025-06-18")
            .put("clientInfo", JSONObject().put("name", "test")))
        assertEquals("jointo", init.getJSONObject("result").getJSONObject("serverInfo").getString("name"))
        val names = rpc(s, "tools/list").getJSONObject("result").getJSONArray("tools").map { (it as JSONObject).getString("name") }
        assertTrue("create_project" in names && "render_frame" in names, names.toString())

        // The later add_text and render_frame calls pass no project id, so they act on the project
        // the session currently holds after this call.
        val created = call(s, "create_project", JSONObject().put("name", "MCP test").put("frames", 3).put("show_in_editor", false))
        assertFalse(created.getBoolean("isError"), created.toString())
        val pid = created.getJSONObject("structuredContent").getString("project_id")
        val listed = call(s, "list_projects", JSONObject()).getJSONObject("structuredContent").getJSONArray("projects")
        assertTrue(listed.any { (it as JSONObject).getString("project_id") == pid })

        assertFalse(call(s, "add_text", JSONObject().put("text", "Merhaba").put("x", 640).put("y", 360)).getBoolean("isError"))
        // Asks for a render 320 wide. The first content item is the base64 PNG.
        val png = call(s, "render_frame", JSONObject().put("frame", 0).put("width", 320))
            .getJSONArray("content").getJSONObject(0)
        assertEquals("image/png", png.getString("mimeType"))
        val img = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(png.getString("data"))))
        // The check below masks each pixel to its blue byte and counts anything under 0x80 as
        // dark. A white pixel 0xFFFFFFFF gives 0xFF, which is not dark.
        assertEquals(320, img.width)
        // The dark text shows on the white background.
        assertTrue((0 until img.width).any { x -> (0 until img.height).any { y -> img.getRGB(x, y) and 0xff < 0x80 } }, "the text is drawn")
    }

    @Test
    fun setBackgroundLaysDepthLayersFarToNear() {
        val s = McpServer.newSession()
        call(s, "create_project", JSONObject().put("name", "MCP layers").put("frames", 2).put("show_in_editor", false))
        // Two blank 400×100 PNGs in a folder under the app data folder serve as the layer images.
        val dir = File(AppDirs.data, "mcp-layers").apply { mkdirs() }
        val (sky, road) = listOf("sky", "road").map { n ->
            File(dir, "$n.png").also { ImageIO.write(BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB), "png", it) }
        }
        // sky is at depth 0.1, and road is at depth 1 with a height of 140, on a world 3600 wide.
        val r = call(s, "set_background", JSONObject().put("world_width", 3600).put("layers", JSONArray()
            .put(JSONObject().put("image", sky.path).put("depth", 0.1))
            .put(JSONObject().put("image", road.path).put("depth", 1).put("height", 140))))
        assertFalse(r.getBoolean("isError"), r.toString())
        val ids = r.getJSONObject("structuredContent").getJSONArray("layers").map { (it as JSONObject).getString("layer_id") }
        val p = OpsHub.snapshot(McpTools.projectOf(s))
        // Far to near at the back; only the far layer keeps a depth, depth 1 moves with the scene.
        assertEquals(ids, p.layers.take(2).map { it.id })
        // ids[0] is sky, so the only depth left is sky's 0.1.
        assertEquals(mapOf(ids[0] to 0.1f), p.depth)
        assertEquals(3600f, p.world?.r)
    }

    @Test
    fun answersUnknownToolsAndMethodsWithProtocolErrors() {
        val s = McpServer.newSession()
        val bad = McpServer.handle(JSONObject().put("jsonrpc", "2.0").put("id", 1).put("method", "tools/call")
            .put("params", JSONObject().put("name", "no_such_tool")), s)!!
        // JSON-RPC 2.0 uses -32602 (invalid params) for an unknown tool name and -32601 (method
        // not found) for an unknown method.
        assertEquals(-32602, bad.getJSONObject("error").getInt("code"))
        val none = McpServer.handle(JSONObject().put("jsonrpc", "2.0").put("id", 2).put("method", "nope"), s)!!
        assertEquals(-32601, none.getJSONObject("error").getInt("code"))
        // A notification gets no answer.
        assertEquals(null, McpServer.handle(JSONObject().put("jsonrpc", "2.0").put("method", "ping"), s))
    }

    @Test
    fun aBatchThatIsNotValidJsonGetsAParseError() {
        val s = McpServer.newSession()
        // The stdio and HTTP transports hand the raw line on; a broken batch is answered, not thrown.
        val r = JSONObject(McpServer.handleRaw("""[{"jsonrpc": "2.0", "id": 1, "method": "ping"""", s)!!)
        // -32700 is the JSON-RPC parse error.
        assertEquals(-32700, r.getJSONObject("error").getInt("code"))
    }
}
