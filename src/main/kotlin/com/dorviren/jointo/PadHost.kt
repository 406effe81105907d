/*
 * Runs a TCP server that serves one phone tablet at a time: it checks the phone's pairing key,
 * turns its touch and button messages into calls on the shared EditorState, and sends back state
 * JSON and JPEG previews. start opens the socket and an accept thread, and hands each accepted
 * socket to the Swing thread, where accept replaces any current PadLink. Message and close
 * callbacks are also posted to the Swing thread, and they are ignored unless they come from the
 * current link. changed sends state only when it differs and throttles previews, which sendImage
 * renders on the Swing thread and encodes on a separate executor.
 */
package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dorviren.jointo.gfx.Bitmap
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.swing.SwingUtilities
import javax.swing.Timer
import org.json.JSONObject

/**
 * PC tarafı: telefondan (Jointo Pad) **Wi-Fi üzerinden** tablet çizimi alır.
 *
 * Güvenlik: bağlantı kurulduğunda telefon eşleme anahtarını gönderir; PC ekranda
 * gösterilen anahtarla eşleşirse kabul eder (ağdaki rastgele cihazları dışlamak için).
 */
class PadHost {

    /**
     * Connection phase shown in the UI: Off while no server is open, Waiting while listening
     * without a paired phone, and Connected only after a correct hello.
     */
    sealed class Status {
        data object Off : Status()
        data object Waiting : Status()
        /** Telefon bağlı (ad telefondan gelir). */
        data class Connected(val name: String) : Status()
    }

    /**
     * Compose state, so the UI recomposes when it changes; only this class assigns it.
     */
    var status: Status by mutableStateOf(Status.Off); private set
    /** Yayın adresi (`null` ⇒ kapalı). */
    var address: PadAddress? by mutableStateOf(null); private set
    val connected: Boolean get() = status is Status.Connected

    /**
     * Editor the tablet drives; handle, changed and sendImage return early while it is null.
     */
    private var state: EditorState? = null
    private var server: ServerSocket? = null
    private var link: PadLink? = null
    /**
     * True once the current link has sent the right key; accept resets it for each new socket, and
     * it gates all input and all outgoing state and previews.
     */
    private var authed = false

    // Önizleme akışı: tavan hız (~10 kare/sn) + boşta kare gönderme.
    private var lastImg = 0L
    /**
     * Set while a one-shot timer for a delayed preview is pending, so a burst of changed calls
     * schedules at most one.
     */
    private var imgPending = false
    /**
     * Last state JSON sent; it is cleared on pairing so the next changed call resends it.
     */
    private var lastStateJson = ""
    /** JPEG kodlama işi (büyük tuvallerde UI thread'ini kilitlememek için). */
    private val encoder: ExecutorService =
        Executors.newSingleThreadExecutor { r -> Thread(r, "jointo-pad-jpeg").apply { isDaemon = true } }

    /** Dinleyeci thread'inden güvenli UI çağrısı. */
    private fun ui(block: () -> Unit) {
        SwingUtilities.invokeLater(block)
    }

    /**
     * Stores the editor on every call but opens the server only once; a later call while listening
     * only swaps the editor.
     */
    fun start(s: EditorState) {
        state = s
        if (server != null) return
        // -padPort / -padKey: sabit port ve anahtar (boş ⇒ otomatik).
        val port = DebugArgs.arg("-padPort")?.toIntOrNull() ?: 0
        val key = DebugArgs.arg("-padKey") ?: PadAddress.randomKey()
        // Backlog of 4 pending connections; if binding fails, address and status stay unchanged
        // and only an error is printed.
        runCatching { ServerSocket(port, 4) }.onSuccess { ss ->
            server = ss
            address = PadAddress(PadAddress.localIPv4(), ss.localPort, key, PadAddress.getDeviceName())
            status = Status.Waiting
            Thread({
                while (!ss.isClosed) {
                    // accept throws once stop closes the socket, and that ends the loop.
                    val c = runCatching { ss.accept() }.getOrNull() ?: break
                    runCatching { c.tcpNoDelay = true }
                    // Link replacement happens on the Swing thread, in the same place as message
                    // handling.
                    ui { accept(c, key) }
                }
            }, "jointo-pad-accept").apply { isDaemon = true }.start()
        }.onFailure { System.err.println("Jointo Pad: dinlenemedi: $it") }
    }

    /** Her şeyi kapatır. */
    fun stop() {
        // Sends bye before finish. The link's onClose runs later on the Swing thread, but link is
        // null by then, so the callback changes nothing.
        link?.let { it.send(JSONObject().put("t", "bye")); it.finish() }
        link = null
        runCatching { server?.close() }
        server = null
        address = null
        status = Status.Off
        cancelTouch()
    }

    /** Tabletiyle bağı keser; yayın açıksa yeniden bağlantı bekler. */
    fun disconnect() {
        link?.let { it.send(JSONObject().put("t", "bye")); it.finish() }
        link = null
        // Goes back to Waiting only if the server is still listening.
        if (server != null) status = Status.Waiting
        cancelTouch()
    }

    /** Cancels a stroke the tablet left open, so the mouse is no longer ignored. */
    private fun cancelTouch() { state?.let { s -> if (s.padTouching) { s.padTouching = false; s.cancelGesture() } } }

    // ---------------------------------------------------------------- bağlantı

    private fun accept(c: Socket, key: String) {
        // The old link's onClose finds link pointing at the new one when it runs, so it does not
        // reset the new connection.
        link?.finish()         // tek tablet — eski varsa düşür
        cancelTouch()
        authed = false
        // The callbacks are built before l exists, so they compare against self; the reader thread
        // starts only after self is assigned.
        var self: PadLink? = null
        val l = PadLink(c, onMessage = { m -> ui { if (link === self) handle(m, key, self!!) } },
            onClose = {
                ui {
                    if (link === self) {
                        link = null
                        if (server != null) status = Status.Waiting
                        cancelTouch()
                    }
                }
            })
        self = l
        link = l
        l.start()
    }

    private fun handle(m: JSONObject, key: String, l: PadLink) {
        val t = m.optString("t")
        val s = state ?: return

        // The first message must be hello with the matching key; anything else gets no and the
        // link is closed.
        if (!authed) {
            if (t == "hello" && m.optString("k") == key) {
                authed = true
                l.send(JSONObject().put("t", "ok")
                    .put("w", s.project.width).put("h", s.project.height)
                    .put("name", s.project.name))
                status = Status.Connected(m.optString("dev").ifBlank { tr("Telefon") })
                // Clearing lastStateJson makes the state message go out right after pairing, and
                // force lets a preview through even if a stroke is marked open.
                lastStateJson = ""; changed(force = true)
            } else {
                l.send(JSONObject().put("t", "no")); l.finish()
            }
            return
        }

        // Eşlenmiş tablet girdisi.
        when (t) {
            "d" -> { s.playing = false; s.padTouching = true; s.begin(xOf(m, s), yOf(m, s), s.project.width * 0.03f, pOf(m)) }
            "m" -> if (s.padTouching) s.move(xOf(m, s), yOf(m, s), pOf(m))
            "u" -> if (s.padTouching) { s.padTouching = false; s.end(); changed(force = true) }
            "c" -> if (s.padTouching) { s.padTouching = false; s.cancelGesture() }
            "cmd" -> {
                // Düğme komutları.
                when (m.optString("c")) {
                    "undo" -> s.undo()
                    "redo" -> s.redo()
                    "play" -> s.playing = !s.playing
                    "prev" -> s.seek(s.frameIndex - 1)
                    "next" -> s.seek(s.frameIndex + 1)
                    "brush" -> s.tool = Tool.BRUSH
                    "eraser" -> s.tool = Tool.ERASER
                }
                // Every command, even an unknown one, triggers a forced state and preview update.
                changed(force = true)
            }
        }
    }

    // ------------------------------------------------------------ önizleme

    /** Durum değişti; tablet hız sınırlı önizlemeyi alsın. [force]: çizgi/geri alma bitti. */
    fun changed(force: Boolean = false) {
        val l = link ?: return
        val s = state ?: return
        if (!authed) return
        val st = JSONObject().put("t", "state")
            .put("tool", s.tool.name).put("frame", s.frameIndex + 1)
            .put("frames", s.project.frames.size).put("undo", s.canUndo).put("redo", s.canRedo)
            .put("color", "#%08X".format(s.color)).put("size", s.size.toDouble())
        val j = st.toString()
        // State goes out only when its JSON text differs from the last one sent.
        if (j != lastStateJson) { lastStateJson = j; l.send(st) }
        // Devam eden çizimde görüntüyü gönderme; çizgi bitince kaç update'lik biriktiyse
        // olsun tablet en son halden başlasın diye güncel görüntü yazılır (`force`).
        if (s.padTouching && !force) return
        // Allows at most one preview per 100 ms. For example, if the last image went out 30 ms
        // ago, gap is 70 and a single one-shot Swing timer sends the image 70 ms later; imgPending
        // absorbs further calls in the meantime.
        val gap = 100 - (System.currentTimeMillis() - lastImg)
        if (gap > 0) {
            if (!imgPending) {
                imgPending = true
                Timer(gap.toInt()) { imgPending = false; sendImage() }.apply { isRepeats = false; start() }
            }
            return
        }
        sendImage()
    }

    private fun sendImage() {
        val l = link ?: return
        val s = state ?: return
        if (!authed) return
        // Stamped when rendering starts, before encoding finishes.
        lastImg = System.currentTimeMillis()
        val p = s.project
        // Caps the longer side at 1024 pixels and never upscales: a 2048×1536 project gives k =
        // 0.5 and a 1024×768 preview, and both sides stay at least 1.
        val k = minOf(1f, 1024f / maxOf(p.width, p.height))
        val w = maxOf(1, (p.width * k).toInt()); val h = maxOf(1, (p.height * k).toInt())
        // Render EDT'de; JPEG kodlama ayrı iş parçacığında.
        val bmp = Renderer.bitmap(p, s.frameIndex, w, h)
        // Captures bmp and l, so the image goes to the link that was current at render time; it is
        // JPEG quality 70, and the bitmap is recycled before sending.
        encoder.execute {
            val baos = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, 70, baos)
            val bytes = baos.toByteArray()
            bmp.recycle()
            l.send(JSONObject().put("t", "img").put("d", Base64.getEncoder().encodeToString(bytes)))
        }
    }

    /**
     * Phone coordinates are 0..1 fractions of the canvas, so x = 0.5 on a 1920-wide project gives
     * 960; a missing field gives 0.
     */
    private fun xOf(m: JSONObject, s: EditorState) = m.optDouble("x", 0.0).toFloat() * s.project.width
    private fun yOf(m: JSONObject, s: EditorState) = m.optDouble("y", 0.0).toFloat() * s.project.height
    /** Basınç (`-1` ⇒ yok). */
    private fun pOf(m: JSONObject) = m.optDouble("p", -1.0).toFloat()
}
