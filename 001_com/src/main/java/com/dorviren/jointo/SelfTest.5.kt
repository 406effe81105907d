package com.dorviren.jointo

import androidx.compose.runtime.internal.StabilityInferred
import java.io.BufferedReader
import java.io.File
import java.io.OutputStream
import kotlin.jvm.internal.Ref
import org.json.JSONObject

@StabilityInferred(parameters = 0)
class SelfTest {

    private fun padTest(): String {
        val q = Templates.create(TemplateKind.BLANK, "pad", Aspect.SQUARE, 8, -1, null)
        val st = EditorState(q, ProjectStore())
        val host = PadHost()
        // invokeAndWait returns only after start has run on the Swing thread, so host.address is
        // read after start.
        javax.swing.SwingUtilities.invokeAndWait { host.start(st) }
        val a = checkNotNull(host.address) { "adres yok" }
    // tcpNoDelay sends each short line at once, so the measured stroke-to-image time is not padded
    // by batching.
    val socket = java.net.Socket("127.0.0.1", a.port).apply { tcpNoDelay = true; soTimeout = 4000 }
    val r = socket.getInputStream().bufferedReader()
    val w = socket.getOutputStream()
    send(w, """{"t":"hello","k":"${a.key}","dev":"Test"}""")
    val ok = until(r, "ok")
    until(r, "img") // ilk görüntü

    // Çizgi: vur, 30 adım sürükle, bırak → görüntü gelmeli.
    val t0 = System.nanoTime()
    send(w, """{"t":"d","x":0.2,"y":0.2,"p":-1}""")
    // The last move (i=30) lands on x=0.8, y=0.5.
    for (i in 1..30) send(w, """{"t":"m","x":${0.2 + i * 0.02},"y":${0.2 + i * 0.01},"p":-1}""")
    send(w, """{"t":"u"}""")
    val img = until(r, "img")
        val ms = (System.nanoTime() - t0) / 1_000_000

        // Read after the "img" reply, by which time the stroke is expected to be in the first
        // layer as exactly one element.
        val strokes = q.frames[0].layers[0].size
        send(w, """{"t":"cmd","c":"undo"}""")
        val s2 = until(r, "state")
        socket.close()

    // Yanlış anahtar → "no"
    val bad = java.net.Socket("127.0.0.1", a.port).apply { soTimeout = 4000 }
        bad.getOutputStream().write("""{"t":"hello","k":"yanlis"}"""
            .plus("\n").toByteArray())
    val no = bad.getInputStream().bufferedReader().readLine()
    bad.close()
        javax.swing.SwingUtilities.invokeAndWait { host.stop() }
        // Removes the saved project file so the test leaves nothing behind.
        java.io.File(AppDirs.files, "projects/${q.id}.json").delete()

    check(ok.getInt("w") == 1000 && strokes == 1 && !s2.getBoolean("undo") && no!!.contains("\"no\"")) {
        "beklenmeyen: $ok $strokes $s2 $no"
    }
        return "ok w=${ok.getInt("w")}, vuruş→görüntü ${ms} ms, jpeg ${img.getString("d").length} b64, yanlış anahtar → $no"
    }

    // ----------------------------- çerçeve ---------------------------

    fun runCheck(ok: Ref.BooleanRef, name: String, block: () -> String) {
        val t0 = System.nanoTime()
        val r = runCatching(block)
        val ms = (System.nanoTime() - t0) / 1_000_000
        // runCatching catches every throwable, including failed check calls; ok is only ever set
        // to false, so one failure marks the whole run.
        if (r.isSuccess) println("OK   $name (${ms} ms) ${r.getOrNull()}")
        else {
            ok.element = false
            println("FAIL $name: ${r.exceptionOrNull()}")
            r.exceptionOrNull()?.printStackTrace()
        }
    }

    // ----------------------------- yardımcılar -----------------------

    /** Beyaz olmayan piksellerin sayısı. */
    private fun inked(q: Project, o: RenderOpts): Int {
        val b = Renderer.bitmap(q, 1, 200, 200, o)
        val px = IntArray(200 * 200)
        b.getPixels(px, 0, 200, 0, 0, 200, 200); b.recycle()
        // 0xFFFFFFFF is opaque white; any other value, transparent included, counts as ink.
        return px.count { it != 0xFFFFFFFF.toInt() }
    }

    private fun filesOf(x: Project): List<String?> = listOf(
        x.bgImage, x.music, x.clips.firstOrNull()?.src,
        (x.frames[0].layers[0].firstOrNull() as? ImageEl)?.path,
    )

    /** (80,60)'tan başlayıp x1'e uzanan kapalı bir kement çizer. */
    private fun lasso(st: EditorState, x1: Float) {
        // The path ends at (80,70), 10 units short of its start.
        st.begin(80f, 60f, 20f); st.move(x1, 60f); st.move(x1, 140f)
        st.move(80f, 140f); st.move(80f, 70f); st.end()
    }

    private fun bones(q: Project): List<Bone> = q.rig.bones


    private fun sprites(l: CharacterLook): List<String> =
        Characters.pieces(l).map { it.s }

    private fun withHat(ali: CharacterLook, hat: String): List<String> =
        sprites(ali.copy(hat = hat)).filter { it.startsWith("hair_") }

    private fun walkCount(p: WalkParams): Int =
        Motions.walk(p, 1f, 465f).size

    private fun pixels(p: Project): IntArray {
        val b = Renderer.bitmap(p, 0, 320, 180)
        val a = IntArray(320 * 180); b.getPixels(a, 0, 320, 0, 0, 320, 180); b.recycle()
        return a
    }


    private fun gridPoints(w: Float, h: Float, i: Int) = (0 until 200).asSequence().map {
        val x = w * i / 200f; val y = h * it / 200f; x to y
    }



    private fun encodeGif(w: Int, h: Int, px: IntArray, d: Boolean): java.awt.image.BufferedImage {
        val bo = java.io.ByteArrayOutputStream()
        GifEncoder(w, h, 4, bo, d).apply {
            start(); addFrame(px); finish()
        }
        return javax.imageio.ImageIO.read(java.io.ByteArrayInputStream(bo.toByteArray()))
    }

    // Tek satırlık bir JSON mesajı gönderir.
    private fun send(w: OutputStream, s: String) {
        w.write((s + "\n").toByteArray()); w.flush()
    }

    /**
     * Skips every message whose "t" differs, so unrelated pushes in between are ignored; end of
     * stream throws "kapandı", and the 4000 ms socket timeout turns a silent server into an
     * exception instead of a hang.
     */
    private fun until(r: BufferedReader, t: String): JSONObject {
        var o: JSONObject
        do {
            val line = r.readLine() ?: error("kapandı")
            o = JSONObject(line)
        } while (o.optString("t") != t)
        return o
    }

    private fun hashLine(cases: List<Triple<Int, Int, Int>>, got: List<Float>, raw: List<Int>, i: Int): CharSequence {
        val (x, y, z) = cases[i]
        return String.format(
            java.util.Locale.ROOT,
            "hash($x,$y,$z)=%.9f [0x%08X]", got[i], raw[i],
        )
    }

    private fun ignoreFloatA(it: Float) {}
    private fun ignoreFloatB(it: Float) {}
    private fun ignoreFloatC(it: Float) {}
    private fun fileName(file: File): CharSequence = file.name
    private fun workspaceNull(it: String): Any? = null
    private fun workspaceFromOld(old: Map<String, Any>, it: String): Any? = old[it]
    private fun workspaceStudio(it: String): Any? =
        if (it == "studio.tlH") 300 else null
}
