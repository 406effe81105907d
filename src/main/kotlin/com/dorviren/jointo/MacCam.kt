/*
 * Wraps an external camera helper executable as a camera backend, with one call that lists devices
 * and one that streams frames. The helper path is resolved once and shared by both calls. `open`
 * starts a streaming process and a daemon thread that parses tagged, length-prefixed records from
 * the process's stdout, passing frames and errors to the callbacks. The returned closer sets a
 * shared flag, closes the helper's stdin, waits briefly, force-kills the process if it is still
 * running, then joins the thread.
 */
package com.dorviren.jointo

import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * macOS kamera arka ucu — `jointo-cam` yardımcı süreci üzerinden.
 * Kamera listesi `list` komutunun JSON çıktısından okunur.
 *
 * Kare akışı protokolü (yardımcı stdout → JVM, big-endian):
 *  - `FRAM` | len | width | height | piksel baytları (en az width*height*4)
 *  - `ERR ` | len | UTF-8 hata kodu (akışı sonlandırır)
 *  Diğer etiketler atlanır.
 */
internal class MacCam : CamBackend {

    // Yardımcı yolu ilk kullanımda bir kez çözülür. Dosya çalıştırılabilir
    // değilse ve yapılamıyorsa, bundle dışındaki bir önbelleğe kopyalanır.
    private val helper: File? by lazy {
        // Candidates are tried in order: the explicit system property, the packaged resources
        // directory, then the build output path. The first one that is an existing file wins.
        val candidates = listOfNotNull(
            System.getProperty("jointo.camhelper"),
            System.getProperty("compose.application.resources.dir")?.let { "$it/jointo-cam" },
            "build/appres/macos/jointo-cam",
        ).map(::File)
        candidates.firstOrNull { it.isFile }?.let { src ->
            if (src.canExecute() || src.setExecutable(true)) src else runCatching {
                val dir = File(System.getProperty("user.home"), "Library/Caches/Jointo")
                dir.mkdirs()
                File(dir, "jointo-cam").also { dst ->
                    if (!dst.isFile || dst.length() != src.length()) {
                        src.copyTo(dst, overwrite = true)
                    }
                    dst.setExecutable(true)
                }.takeIf { it.canExecute() }
            }.getOrNull()
        }
    }

    override fun list(): CamList {
        val exe = helper ?: run {
            System.err.println("Jointo: jointo-cam bulunamadı")
            return CamList(emptyList())
        }
        return runCatching {
            val p = ProcessBuilder(exe.absolutePath, "list")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            // Stdout is read to EOF on a separate task while waiting, so the helper never blocks
            // on a full pipe while the JVM waits for it to exit.
            val out = CompletableFuture.supplyAsync { p.inputStream.bufferedReader().readText() }
            // After 8 seconds the process is killed and `error` throws. The outer `getOrElse`
            // turns that into an empty list.
            if (!p.waitFor(8, TimeUnit.SECONDS)) {
                p.destroyForcibly()
                error("zaman aşımı")
            }
            val text = out.get()
            val o = JSONObject(text.trim())
            val a = o.getJSONArray("devices")
            // The "denied" and "restricted" statuses both set the flag, and any devices in the
            // array are still returned.
            val denied = o.optString("auth").let { it == "denied" || it == "restricted" }
            CamList(
                List(a.length()) { i ->
                    val d = a.getJSONObject(i)
                    CamDevice(d.getString("id"), d.getString("name"))
                },
                denied,
            )
        }.getOrElse {
            System.err.println("Jointo: kameralar listelenemedi: $it")
            CamList(emptyList())
        }
    }

    override fun open(
        dev: CamDevice,
        onFrame: (CamFrame) -> Unit,
        onError: (CamError) -> Unit,
    ): AutoCloseable {
        val exe = helper ?: run {
            onError(CamError.FAILED)
            return AutoCloseable {}
        }
        // The reader thread and the closer share this flag. Once it is set, no error is reported
        // to `onError`.
        val closed = AtomicBoolean(false)
        val p = runCatching {
            ProcessBuilder(exe.absolutePath, "stream", dev.id, "640")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
        }.getOrElse {
            onError(CamError.FAILED)
            return AutoCloseable {}
        }
        val t = Thread({
            var err: CamError? = null
            try {
                val inp = DataInputStream(p.inputStream.buffered(1 shl 20))
                val header = ByteArray(4)
                while (!closed.get()) {
                    inp.readFully(header)
                    val size = inp.readInt()
                    // The size is rejected if it is negative or larger than 64 MiB (67,108,864
                    // bytes).
                    if (size < 0 || size > 64 shl 20) { err = CamError.FAILED; break }
                    when (String(header, Charsets.US_ASCII)) {
                        "FRAM" -> {
                            val w = inp.readInt(); val h = inp.readInt()
                            // The declared size counts the two 4-byte dimension ints. For example,
                            // a 640x480 frame has 1,228,800 pixel bytes and a size of 1,228,808. A
                            // size below 8 throws here and ends up as FAILED.
                            val px = ByteArray(size - 8); inp.readFully(px)
                            // Frames with non-positive dimensions, or fewer than w*h*4 bytes, are
                            // silently dropped and the loop continues.
                            if (w > 0 && h > 0 && px.size >= w * h * 4) onFrame(CamFrame(w, h, px))
                        }
                        "ERR " -> {
                            val code = String(ByteArray(size).also(inp::readFully), Charsets.UTF_8)
                            err = when (code) {
                                "disconnected" -> CamError.DISCONNECTED
                                "denied" -> CamError.DENIED
                                "nodevice" -> CamError.NO_CAMERA
                                else -> CamError.FAILED
                            }
                            break
                        }
                        else -> inp.skipNBytes(size.toLong()) // bilinmeyen etiket: atla
                    }
                }
            } catch (e: EOFException) {
                // EOF after close is the expected shutdown path. Otherwise it counts as a
                // disconnection.
                if (!closed.get()) err = CamError.DISCONNECTED
            } catch (e: Throwable) {
                if (!closed.get()) {
                    System.err.println("Jointo: kamera hatası: $e")
                    err = CamError.FAILED
                }
            }
            // This runs after the loop ends for any reason, so `onError` fires at most once per
            // stream.
            if (!closed.get()) err?.let(onError)
            runCatching { p.destroy() }
        }, "jointo-cam")
        t.isDaemon = true
        t.start()
        return AutoCloseable {
            closed.set(true)
            // Closing stdin lets the helper stop on its own. If it is still running after 800 ms
            // it is force-killed, and the reader thread gets up to 800 ms to finish.
            runCatching { p.outputStream.close() }
            if (!runCatching { p.waitFor(800, TimeUnit.MILLISECONDS) }.getOrDefault(false)) {
                p.destroyForcibly()
            }
            runCatching { t.join(800) }
        }
    }
}
