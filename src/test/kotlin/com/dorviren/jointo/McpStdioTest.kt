/*
 * Starts the app's main class with --mcp in a child JVM and talks to it over stdin and stdout, one
 * JSON object per line. JOINTO_DATA points the child at a temporary data folder. Its stderr goes
 * to a log in that folder, which is shown if the process ends early. rpc writes a request and then
 * reads lines until one carries the same id. Closing stdin in finally must let the process exit
 * within 20 seconds.
 */
package com.dorviren.jointo

import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/** A client speaking JSON-RPC, one message a line, to `Jointo --mcp` started as its own process. */
class McpStdioTest {
    @Test
    fun aSeparateMcpProcessInitializesListsToolsAndCreatesAProject() {
        val data = Files.createTempDirectory("jointo-stdio").toFile()
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Uses the same java binary and classpath as the test, so the child runs the code under
        // test.
        val pb = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.dorviren.jointo.MainKt", "--mcp")
            .redirectError(File(data, "stderr.log"))
        pb.environment()["JOINTO_DATA"] = data.path
        val p = pb.start()
        val w = p.outputStream.bufferedWriter()
        val r = p.inputStream.bufferedReader()
        var id = 0
        fun rpc(method: String, params: JSONObject = JSONObject()): JSONObject {
            w.write(JSONObject().put("jsonrpc", "2.0").put("id", ++id).put("method", method).put("params", params).toString())
            w.newLine(); w.flush()
            // Notifications (no id) may come before the answer.
            while (true) {
                val o = JSONObject(r.readLine() ?: error("the --mcp process ended: " + File(data, "stderr.log").readText()))
                // A line whose id does not match, such as a notification, is skipped, and the loop
                // reads the next one.
                if (o.opt("id") == id) return o
            }
        }
        try {
            assertEquals("jointo", rpc("initialize", JSONObject().put("protocolVersion", "2025-06-18"))
                .getJSONObject("result").getJSONObject("serverInfo").getString("name"))
            // The initialized notification has no id, so no reply is read for it.
            w.write("""{"jsonrpc":"2.0","method":"notifications/initialized"}"""); w.newLine(); w.flush()
            val names = rpc("tools/list").getJSONObject("result").getJSONArray("tools").map { (it as JSONObject).getString("name") }
            assertTrue("create_project" in names && "add_puppet" in names, names.toString())

            val r1 = rpc("tools/call", JSONObject().put("name", "create_project")
                .put("arguments", JSONObject().put("name", "Over stdio").put("frames", 4))).getJSONObject("result")
            assertFalse(r1.getBoolean("isError"), r1.toString())
            val made = r1.getJSONObject("structuredContent")
            assertEquals(4, made.getInt("frame_count"))
            assertFalse(made.getBoolean("opened_in_editor"), "no app is running to open it in")
            // The headless server saved it in its own data folder.
            assertTrue(File(data, "projects/${made.getString("project_id")}.json").isFile, data.path)
        } finally {
            w.close()
            // waitFor returns false if the process is still running after 20 s.
            assertTrue(p.waitFor(20, TimeUnit.SECONDS), "the server ends when stdin closes")
            // Stops the process if it is somehow still alive before the data folder is removed.
            p.destroy()
            data.deleteRecursively()
        }
    }
}
