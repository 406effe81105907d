/*
 * Bridges line-delimited JSON-RPC on standard input and output. While a running instance is
 * linked, each non-blank line is posted to it. Otherwise the line is handled by a local McpServer
 * session. While unlinked, the loop probes for an instance at most every five seconds. A failed
 * post gets one rediscovery try before the line falls back to local handling. The last initialize
 * request is kept so that a newly found link is re-initialized before the current line.
 */
package com.dorviren.jointo

import java.io.BufferedReader
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.PrintStream

import org.json.JSONObject

object McpStdio {

    fun run(
        input: InputStream = System.`in`,
        output: OutputStream = FileOutputStream(FileDescriptor.out),
        redirect: Boolean  = true,
    ) {
        val out = PrintStream(output, true, "UTF-8")
        // The reply stream wraps the original stdout descriptor, so pointing System.out at stderr
        // keeps stray prints out of the protocol.
        if (redirect) System.setOut(System.err)
        OpsHub.headless = true
        val reader = BufferedReader(InputStreamReader(input, Charsets.UTF_8))
        val local  = McpServer.newSession().also { s ->
            s.sink = { m -> emit(out, m.toString()) }
        }
        var link: McpHttp.Link? = McpHttp.discover()
        var initLine: String?    = null
        var lastProbe            = System.currentTimeMillis()
        System.err.println(
            "Jointo MCP (stdio): " + (link?.let { "çalışan Jointo'ya köprü ${it.url}" }
                ?: "başsız kip, veri: ${AppDirs.data}")
        )

        while (true) {
            val line = reader.readLine() ?: break
            if (line.isBlank()) continue
            // Text that is not valid JSON counts as "not initialize" instead of ending the loop.
            val isInit = runCatching { JSONObject(line).optString("method") == "initialize" }
                .getOrDefault(false)
            if (isInit) initLine = line
            // Example: after a probe at 0 ms, a line at 3000 ms skips probing and one at 6000 ms
            // probes again.
            if (link == null && System.currentTimeMillis() - lastProbe > 5_000) {
                lastProbe = System.currentTimeMillis()
                McpHttp.discover()?.let { found ->
                    runCatching {
                        // If the handshake throws, runCatching leaves link null, so this line is
                        // handled locally.
                        handshake(initLine, found, line)
                        link = found
                        System.err.println("Jointo MCP (stdio): çalışan Jointo bulundu, köprüye geçildi")
                    }
                }
            }
            val forwarded = link?.let { l ->
                try {
                    l.post(line) { msg -> emit(out, msg) }
                    // Replies are already streamed through emit by the callback, so nothing is
                    // left to write.
                    emptyList()
                } catch (e: Exception) {
                    // One fresh link is tried, and its returned replies become this line's
                    // responses. If that fails too, forwarded is null and the line runs locally.
                    val refreshed = McpHttp.discover()?.let { re ->
                        runCatching { handshake(initLine, re, line); re.post(line) }
                            .getOrNull()?.let { back -> re to back }
                    }
                    if (refreshed != null) {
                        link = refreshed.first
                        System.err.println("Jointo MCP (stdio): köprü yenilendi (${e})")
                        refreshed.second
                    } else {
                        System.err.println("Jointo MCP (stdio): köprü koptu (${e}), başsız kipe geçiliyor")
                        link = null
                        null
                    }
                }
            }
            val responses = forwarded ?: run {
                val direct = McpServer.handleRaw(line, local)
                // Messages queued by the session are written before the direct reply, which may be
                // absent.
                McpServer.drain(local) + listOfNotNull(direct)
            }
            responses.forEach { msg -> emit(out, msg) }
        }
    }

    private fun emit(out: PrintStream, m: String) {
        // Newlines are removed so each message stays on one line of the stream.
        synchronized(out) { out.println(m.replace("\n", "")) }
    }

    /** Kaydedilmiş initialize isteğini (şimdiki satır değilse) yeni köprüye yeniden gönderir. */
    private fun handshake(initLine: String?, l: McpHttp.Link, line: String) {
        // Skipped when no initialize has been seen, or when the current line is that request,
        // since it is posted next anyway.
        val first = initLine?.takeIf { it != line } ?: return
        l.post(first)
        l.post("""{"jsonrpc":"2.0","method":"notifications/initialized"}""")
    }
}
