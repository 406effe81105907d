package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import com.dorviren.jointo.gfx.Canvas
import com.dorviren.jointo.gfx.Matrix
import java.io.BufferedWriter
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import org.json.JSONObject

object McpP2Test {

    // ---- Efekt tutamaçları: dönüşüm matrisi ----
    private fun fxHandles(): String {
        val p = Templates.create(TemplateKind.BLANK, "Efekt tutamağı", Aspect.LANDSCAPE, 12, -1, null)
        McpTools.ensureFrames(p, 6)
        p.world = WorldRect(0f, 0f, 3600f, 720f)
        p.tracks.add(Track(-100000, mutableListOf(Key(0f, floatArrayOf(2320f, 0f, 1f, 0f), Ease.STEP))))
        val e = Effect.create(FxKind.CONFETTI, 0f, 1f).apply { screen = true; x = 0.5f; y = 0.3f }
        p.fx.add(e)
        val st = EditorState(p, OpsHub.store).apply { frozen = true; selFx = e.id }
        // kamera x=2320: ekrandaki fx merkezi (640,216) dünyada (2960,216) olur
        val m: Matrix = screenFxMatrix(st, e)!!
        val c = floatArrayOf(640f, 216f)
        m.mapPoints(c)
        // 640 + 2320 = 2960, and y stays 216 because only x is shifted. The tolerance allows half
        // a pixel of float error.
        check(abs(c[0] - 2960f) < 0.5f && abs(c[1] - 216f) < 0.5f) { "eşleme ${c.toList()}" }
        check(fxGrabAt(st, c[0], c[1], 10f, 35f) == FxGrab.MOVE) { "merkez tutamacı yakalanmadı" }
        // The untransformed screen point must miss, which proves the handle follows the matrix and
        // not the canvas frame.
        check(fxGrabAt(st, 640f, 216f, 10f, 35f) == FxGrab.NONE) { "tuval çerçevesinde tutamak kaldı" }
        // sürükleme: +128,+72 ekran px → x 0.6, y 0.4
        check(st.beginFxDrag(c[0], c[1], 10f, 35f)) { "sürükleme başlamadı" }
        st.dragFx(c[0] + 128f, c[1] + 72f)
        endFxDrag(st)
        // 128 / 1280 = 0.1 and 72 / 720 = 0.1, so x goes 0.5 → 0.6 and y goes 0.3 → 0.4.
        check(abs(e.x - 0.6f) < 0.002f && abs(e.y - 0.4f) < 0.002f) { "sürükleme sonrası ${e.x}, ${e.y}" }
        // 2× yakın kamerada tutamak yine yakalanır
        p.tracks.clear()
        p.tracks.add(Track(-100000, mutableListOf(Key(0f, floatArrayOf(1000f, 0f, 2f, 0f), Ease.STEP))))
        // The normalised position times 1280×720 gives screen pixels before the 2× camera matrix,
        // e.g. 0.6, 0.4 → 768, 288.
        val c2 = floatArrayOf(e.x * 1280f, e.y * 720f)
        screenFxMatrix(st, e)!!.mapPoints(c2)
        // The 4 px offset checks that an off-centre point still hits after zooming.
        check(fxGrabAt(st, c2[0] + 4f, c2[1], 10f, 35f) == FxGrab.MOVE) { "yakın kamerada" }
        // sahne efekti: matris yok, dünya konumunda yakalanır
        e.screen = false
        // With no matrix, the effect is hit at its plain scene position.
        check(screenFxMatrix(st, e) == null && fxGrabAt(st, e.x * 1280f, e.y * 720f, 10f, 35f) == FxGrab.MOVE) {
            "sahne efekti"
        }
        return "merkez (640,216) → dünya (${c[0].toInt()},${c[1].toInt()}); sürükleme → x " +
            "%.2f".format(0.6f) + ", y " + "%.2f".format(0.4f) + "; 2× yakınlıkta isabet"
    }

    // ---- tools/list boyutu: çekirdek profilin boyu sınırlanır ----
    private fun listSize(): String {
        val s = session(); s.profiles = setOf("core")
        fun list(): JSONObject =
            McpServer.handle(req("tools/list"), s)!!.getJSONObject("result")
        val core = list()
        val arr = core.getJSONArray("tools")
        val names = (0 until arr.length()).map { arr.getJSONObject(it).getString("name") }
        check(names.contains("storyboard") && names.contains("add_voice") && !names.contains("skin_puppet")) {
            "core: $names"
        }
        val coreSize = core.toString().length
        // The twelve largest tool entries go into the failure message to show what to shorten.
        val big = (0 until arr.length()).map { arr.getJSONObject(it) }
            .sortedByDescending { it.toString().length }
            .take(12).map { "${it.getString("name")} ${it.toString().length}" }
        check(coreSize <= 35_314) { "core tools/list $coreSize karakter (> %50 sınırı); en büyükler: $big" }
        McpServer.setProfiles(s, setOf("core", "studio")); McpServer.drain(s)
        val studio = list().toString()
        check(studio.contains("\"skin_puppet\"")) { "studio: skin_puppet yok" }
        McpServer.setProfiles(s, setOf("core", "all")); McpServer.drain(s)
        val all = list()
        // seçili araçların tek tek boyları
        val minTools = listOf("storyboard", "add_voice", "skin_puppet", "set_background")
        val sizes = minTools.associateWith { n ->
            val a = all.getJSONArray("tools")
            (0 until a.length()).map { a.getJSONObject(it) }.first {
                it.getString("name") == n
            }.toString().length
        }
        return "core ${names.size} araç $coreSize karakter, all ${all.getJSONArray(
            "tools"
        ).length()} araç ${all.toString().length} karakter; araç boyları $sizes"
    }

    // ---- Paralaks katman görselleri ----
    private fun layerPng(name: String, w: Int, h: Int, draw: (Canvas) -> Unit): File {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        draw(Canvas(bmp))
        return save(bmp, name)
    }

    // a ile b arasında, s bitinden başlayan renk kanalını t oranında karıştırır
    private fun blendChannel(a: Int, t: Float, b: Int, s: Int): Int =
        (((a shr s and 0xFF) * (1 - t) + (b shr s and 0xFF) * t).toInt()) shl s

    // dikey renk geçişli arka katman
    private fun paintGradientLayer(c: Canvas) {
        for (y in 0 until 400) {
            // t = y / 400 runs from 0 to 399/400, so the last row is close to the second colour
            // but never exactly it.
            c.drawRect(0f, y.toFloat(), 1200f, y + 1f, paint(blend(-9455617, -9824, y / 400f)))
        }
    }

    // pencereli bina dizisi
    private fun paintBuildingLayer(c: Canvas) {
        var x = 0f
        var k = 0
        while (x < 1600f) {
            // Kotlin reads this as ((k * 41) % 6) * 30, so heights step by 30 from 80 to 230. For
            // example, k=0 gives 80, and k=1 gives 41 % 6 = 5, so 230.
            val h = 80f + k * 41 % 6 * 30f
            c.drawRect(x, 300f - h, x + 90f, 300f, paint(if (k % 2 == 0) -10589272 else -8680496))
            // The first window row starts 10 px below the roof at 300 - h. Rows repeat every 26 px
            // and stop before y 285, so they stay clear of the base at 300.
            var wy = 310f - h
            while (wy < 285f) {
                c.drawRect(x + 14f, wy, x + 26f, wy + 10f, paint(-7557))
                c.drawRect(x + 52f, wy, x + 64f, wy + 10f, paint(-7557))
                wy += 26f
            }
            x += 110f
            k++
        }
    }

    // şerit çizgili yol
    private fun paintRoadLayer(c: Canvas) {
        c.drawRect(0f, 20f, 2400f, 120f, paint(-11185570))
        var x = 0f
        while (x < 2400f) {
            c.drawRect(x, 66f, x + 60f, 74f, paint(-1))
            x += 120f
        }
    }

    // ---- storyboard MCP aracı ----
    private fun storyboardCall(s: McpSession, calls: Ref.IntRef, tool: String, a: JSONObject): JSONObject =
        call(s, tool, a).also { calls.element++ }

    // ---- ilerleme bildirimleri ----
    private fun collectProgress(got: MutableList<JSONObject>, message: JSONObject) {
        // The list is its own lock, so readers must also synchronise on it.
        synchronized(got) { got.add(message) }
    }

    private fun collectLaterProgress(got: MutableList<JSONObject>, message: JSONObject) {
        synchronized(got) { got.add(message) }
    }

    // ---- taşıma: stdio ve HTTP ----
    private fun stdioSend(w: BufferedWriter, o: JSONObject) {
        // Each message takes one line, and org.json escapes newlines inside strings, so a message
        // never spans lines. The flush lets the peer read it at once.
        w.write(o.toString())
        w.write("\n")
        w.flush()
    }

    private fun httpPost(c: HttpClient, body: JSONObject, sid: String? = null): HttpResponse<String> {
        val builder = HttpRequest.newBuilder(URI(McpHttp.url))
            .header("Content-Type", "application/json")
            .header("Accept", "application/json, text/event-stream")
            .header("Authorization", "Bearer " + McpHttp.token)
        // With no session id, as on the first request, the header is left out.
        if (sid != null) builder.header("Mcp-Session-Id", sid)
        return c.send(
            builder.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
            HttpResponse.BodyHandlers.ofString()
        )
    }
}
