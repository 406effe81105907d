package com.dorviren.jointo

import org.json.JSONObject
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * macOS capture backend using ScreenCaptureKit through an external helper process. The helper
 * writes the recording to the given file and streams newline-JSON events on stdout; pause, resume
 * and stop are sent as line commands on its stdin.
 */
class MacGrab : ScreenGrab {
    override val name = "ScreenCaptureKit"
    private var proc: Process? = null
    private var reader: Thread? = null
    @Volatile private var done: JSONObject? = null
    @Volatile private var error: String? = null
    /**
     * One-shot: released by the first of done, error or end of output, and never reset.
     */
    private val doneLatch = CountDownLatch(1)

    override fun start(
        t: RecTarget, fps: Int, maxSide: Int, cursor: Boolean, excludeSelf: Boolean,
        out: File, onStarted: () -> Unit, onError: (String) -> Unit,
    ) {
        val h = RecHelper.file
        if (h == null) { onError("nohelper"); return }
        // Helper argv: record --out file --fps N --max-side P --cursor 0|1
        // [--display id] [--window id] [--rect x,y,w,h] [--exclude-pid pid].
        val a = mutableListOf(h.absolutePath, "record", "--out", out.absolutePath,
            "--fps", fps.toString(), "--max-side", maxSide.toString(),
            "--cursor", if (cursor) "1" else "0")
        when (t.mode) {
            // Without a window the helper gets id 0.
            RecMode.WINDOW -> a += listOf("--window", (t.window?.id ?: 0L).toString())
            RecMode.REGION -> {
                t.display?.let { a += listOf("--display", it.id.toString()) }
                t.rect?.let { a += listOf("--rect",
                    "${it.x},${it.y},${it.width},${it.height}") }
            }
            RecMode.SCREEN -> t.display?.let { a += listOf("--display", it.id.toString()) }
        }
        // Region/screen capture the whole display, so leave this process's own windows out of the frames.
        if (excludeSelf && t.mode != RecMode.WINDOW) {
            a += listOf("--exclude-pid", ProcessHandle.current().pid().toString())
        }
        // Stderr is discarded so an unread pipe cannot fill and stall the helper.
        val p = runCatching { ProcessBuilder(a).redirectError(ProcessBuilder.Redirect.DISCARD).start() }
            .getOrNull() ?: run { onError("failed"); return }
        proc = p
        val rdr = Thread({
            try {
                p.inputStream.reader().buffered().forEachLine { line ->
                    val ev = runCatching { JSONObject(line) }.getOrNull() ?: return@forEachLine
                    when (ev.optString("ev")) {
                        "started" -> onStarted()
                        "done" -> { done = ev; doneLatch.countDown() }
                        "error" -> {
                            val code = ev.optString("code", "failed")
                            error = code; onError(code); doneLatch.countDown()
                        }
                    }
                }
            } catch (_: Throwable) {
            }
            doneLatch.countDown() // EOF without "done": stop() returns null
        }, "jointo-rec").apply { isDaemon = true }
        reader = rdr.also { it.start() }
    }

    /**
     * Before start, or once the helper has exited, commands are dropped silently.
     */
    private fun send(cmd: String) {
        try {
            val o = proc?.outputStream
            o?.write((cmd + "\n").toByteArray())
            o?.flush()
        } catch (_: Throwable) {
        }
    }

    override fun pause() = send("pause")
    override fun resume() = send("resume")

    override fun stop(progress: (Float) -> Unit): RecStats? {
        send("stop")
        // Wait for the helper to finish, then kill it if it is still running.
        doneLatch.await(30, TimeUnit.SECONDS)
        runCatching { proc?.waitFor(5, TimeUnit.SECONDS) }
        if (proc?.isAlive == true) proc?.destroyForcibly()
        progress(1f)
        // After an error event, done stays null and stop returns null.
        val d = done ?: return null
        return RecStats(d.optInt("frames"), d.optInt("fresh"), d.optDouble("seconds"),
            d.optInt("w"), d.optInt("h"), name)
    }
}
