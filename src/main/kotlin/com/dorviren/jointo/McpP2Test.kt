/*
 * Runs end-to-end checks of MCP tools in-process: each scenario opens a session with an initialize
 * request, sends tools/call requests built with req, j and arr through McpServer.handle, and
 * unwraps the replies with call or fail. It then inspects project state through OpsHub.snapshot,
 * EditorState, the renderers and the JSON codec. The asset helpers draw test images on the gfx
 * canvas and save them as PNGs in a data folder that is kept between runs. Project ids collected
 * in made are deleted when run finishes. The requestId counter is shared by every request,
 * including those written to a child process, and stdioProgress predicts a reply id from it.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import com.dorviren.jointo.gfx.Canvas
import com.dorviren.jointo.gfx.Matrix
import com.dorviren.jointo.gfx.Paint
import com.dorviren.jointo.gfx.RectF
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * MCP araçlarının uçtan uca testleri: storyboard, ses ekleme, kukla
 * giydirme, katmanlı paralaks arka plan, ilerleme bildirimi, ekrana sabit
 * efekt tutamaçları, tools/list boyutu.
 * Test projeleri sonunda silinir; png çıktıları kalıcı.
 *
 * MCP uçtan uca sınamaları.
 *
 * İlerleme sınavları: uzun işlemlerin ilerleme bildirimlerini stdio ve HTTP
 * üzerinden ayrı ayrı dener.
 */
object McpP2Test {
    /**
     * Shared JSON-RPC id counter for every session and transport; req pre-increments it, so the
     * first request sent carries id 5001.
     */
    private var requestId = 5000

    /**
     * Returns a session that has already received an initialize request with client info, so later
     * tool calls in a scenario all go to the same session object.
     */
    private fun session(): McpSession {
        val s = McpServer.newSession()
        // The reply is discarded; only the effect of initialize on the session is needed.
        McpServer.handle(
            req(
                "initialize",
                JSONObject().put("protocolVersion", "2025-06-18").put(
                    "clientInfo",
                    JSONObject().put("name", "p2").put("version", "1"),
                ),
            ),
            s,
        )
        return s
    }

    /**
     * Wraps a tool name and its arguments into a tools/call request, adding meta under
     * params._meta when it is given (progress tests pass a progressToken this way). It returns
     * only successful results: a null reply, a JSON-RPC error or a result flagged isError each
     * throw an IllegalStateException naming the tool.
     */
    private fun call(s: McpSession, tool: String, args: JSONObject, meta: JSONObject? = null): JSONObject {
        val r = McpServer.handle(
            req("tools/call", JSONObject().put("name", tool).put("arguments", args).apply { meta?.let { put("_meta", it) } }),
            s,
        ) ?: error("yanıt yok")
        // A protocol-level error object is distinct from a tool result marked isError (next
        // check); both are turned into exceptions, so callers never see either.
        r.optJSONObject("error")?.let { error("$tool: ${it.optString("message")}") }
        val res = r.getJSONObject("result")
        // text(res) needs a text entry in content; if there is none, first throws
        // NoSuchElementException instead of this message.
        if (res.optBoolean("isError")) error("$tool hata: ${text(res)}")
        return res
    }

    /**
     * Inverse of call, used to test rejected input: it returns the JSON-RPC error message, or the
     * text of an isError result, and throws if the tool succeeded, quoting at most 200 characters
     * of its output.
     */
    private fun fail(s: McpSession, tool: String, args: JSONObject): String {
        val r = McpServer.handle(req("tools/call", JSONObject().put("name", tool).put("arguments", args)), s) ?: error("yanıt yok")
        r.optJSONObject("error")?.let { return it.optString("message") }
        val res = r.getJSONObject("result")
        if (!res.optBoolean("isError")) error("$tool hata vermedi: ${text(res).take(200)}")
        return text(res)
    }

    /**
     * Picks the first content entry whose type is "text"; with no such entry, first throws
     * NoSuchElementException.
     */
    private fun text(res: JSONObject): String = res.getJSONArray("content").let { arr ->
        (0 until arr.length()).map { arr.getJSONObject(it) }.first { it.optString("type") == "text" }.getString("text")
    }

    /**
     * The tools tested here report structured data as JSON inside the text entry, so this parses
     * that text as one object.
     */
    private fun json(res: JSONObject): JSONObject = JSONObject(text(res))

    /**
     * Decodes the first "image" content entry from standard Base64 into raw PNG bytes; a result
     * without an image throws NoSuchElementException.
     */
    private fun png(res: JSONObject): ByteArray = res.getJSONArray("content").let { arr ->
        (0 until arr.length()).map { arr.getJSONObject(it) }.first { it.optString("type") == "image" }
            .getString("data").let { Base64.getDecoder().decode(it) }
    }

    /** Bitmap'in tüm pikselleri (satır satır ARGB). */
    private fun pixels(b: Bitmap): IntArray = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }

    /** Macenta piksellerin oranı. */
    private fun magenta(px: IntArray): Float = px.count {
        // Alpha is ignored; a pixel counts when red and blue are both above 230 and green is below
        // 40, so a fully opaque 0xFFFF00FF pixel counts. Projects that use #FF00FF as their
        // background show any uncovered area this way. An empty array gives 0f/0, which is NaN,
        // and NaN fails every "< limit" check that uses this ratio.
        val r = it shr 16 and 0xFF
        val g = it shr 8 and 0xFF
        val b = it and 0xFF
        r > 230 && g < 40 && b > 230
    }.toFloat() / px.size
// Kimlik gönderimden önce artırılır; stdioProgress beklenen yanıt kimliğini requestId + 1 olarak hesaplar.
private fun req(method: String, params: JSONObject = JSONObject()): JSONObject =
    JSONObject().put("jsonrpc", "2.0").put("id", ++requestId).put("method", method).put("params", params)

/**
 * Null values are stored as JSONObject.NULL because org.json's put with null removes the key
 * instead of keeping it.
 */
private fun j(vararg kv: Pair<String, Any?>): JSONObject = JSONObject().also { o -> kv.forEach { o.put(it.first, it.second ?: JSONObject.NULL) } }

/**
 * Values are added in order; ints, strings and nested JSONObjects keep their JSON types.
 */
private fun arr(vararg v: Any?): JSONArray = JSONArray().also { a -> v.forEach { a.put(it) } }

/**
 * Writes the bitmap as a PNG into dir and then recycles it, so callers must not touch the bitmap
 * afterwards. mascotSheet decodes the saved file again for that reason.
 */
private fun save(b: Bitmap, name: String): File = File(dir, name).also { f ->
    FileOutputStream(f).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    b.recycle()
}

/**
 * Returns a fresh Paint with the given ARGB colour; every drawing helper creates a new Paint per
 * shape.
 */
private fun paint(c: Int): Paint = Paint(1).apply { color = c }

// Test görselleri ASSET olarak üretilir — kalıcı klasörde kalırlar.
    private val dir: File
        get() = File(AppDirs.data, "p2-assets").also { it.mkdirs() }

    /** Sahne klasörü ve varsa JOINTO_P2_OUT ortam değişkenindeki klasör. */
    private fun outDirs(sceneDir: File): List<File> =
        listOfNotNull(sceneDir, System.getenv("JOINTO_P2_OUT")?.let { File(it).apply { mkdirs() } })

    /**
     * Runs the scenarios in a fixed order, each passed to check as a label plus a block that
     * returns a summary string. The finally block deletes the saved JSON files of every project id
     * collected in made, even if a block throws out of check.
     */
    fun run(sceneDir: File, check: (String, () -> String) -> Unit) {
        try {
            check("mcp P2: storyboard — 38 sn'lik 5 vuruşlu yürü–konuş hikâyesi tek çağrıda (kare, kamera, balon, ses, geçiş, tek geri alma)") { storyboard(sceneDir) }
            check("mcp P2: add_voice — Türkçe ses, dudak senkronu (ağız anahtarları), balon süresi, editör motoru") { voice(sceneDir) }
            check("mcp P2: skin_puppet — 3 parçalı maskot, otomatik pivot, yürür, kütüphane, JSON gidiş-dönüş, tek görselden kesim") { skin(sceneDir) }
            check("mcp P2: set_background layers — katmanlı paralaks zemin (derinlik, kaplama, kayma)") { parallax(sceneDir) }
            // Besides the in-process checks, progress() also starts a child process through
            // stdioProgress.
            check("mcp P2: export notifications/progress (süreç içi + stdio başsız)") { progress() }
            check("mcp P2: ekrana sabit efektin tutamaçları kamera çerçevesinde (isabet + sürükleme)") { fxHandles() }
            check("mcp P2: tools/list boyutu (core: storyboard + add_voice; studio: skin_puppet)") { listSize() }
        } finally {
            // testte oluşturulan projeleri sil
            made.forEach { File(AppDirs.files, "projects/$it.json").delete() }
            // Clearing made stops a later run from deleting the same files again.
            made.clear()
        }
    }

    /** 2000x400, gökyüzü–şehir–yol katmanlı test arka planı. */
    fun cityPano(): File {
        // The panorama is 2000×400; storyboard expects set_background in pano mode to turn it into
        // a world whose right edge is 3600 ±1.
        val w = 2000
        val h = 400
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        // gökyüzü gradyanı
        for (y in 0 until h) {
            // t grows from 0 to 399/400 down the image, so each one-pixel row moves linearly from
            // the first colour towards the second without quite reaching it.
            val t = y.toFloat() / h
            val col = blend(0xFF9AD8FF.toInt(), 0xFFFFE7C2.toInt(), t)
            c.drawRect(0f, y.toFloat(), w.toFloat(), y + 1f, paint(col))
        }
        // uzak binalar
        var x = 0f
        var k = 0
        // Buildings are placed left to right until x passes the width. Widths and heights cycle
        // through fixed steps derived from k. For k=1: width 70+((37)%5)·18 = 70+2·18 = 106,
        // height 120+((53)%7)·22 = 120+4·22 = 208.
        while (x < w) {
            val bw = 70f + (k * 37) % 5 * 18f
            val bh = 120f + (k * 53) % 7 * 22f
            // Three facade colours repeat with k%3.
            val c2 = listOf(0xFF5E6BA8.toInt(), 0xFF7B8BD0.toInt(), 0xFF4A5590.toInt())[k % 3]
            // Each building runs from 310−bh down to 320, where the road band starts, so buildings
            // touch the road.
            c.drawRect(x, 310f - bh, x + bw, 320f, paint(c2))
            // pencere noktaları
            var wy = 330f - bh
            // Window rows start 20 px under the roof and stop before y 300; columns start 10 px in
            // and stop 14 px before the right side. For k=0 (width 70, height 120, top 190) this
            // gives rows at 210, 232, 254, 276, 298 and columns at x+10, x+26, x+42, which is 15
            // windows.
            while (wy < 300f) {
                var wx = x + 10f
                while (wx < x + bw - 14f) {
                    c.drawRect(wx, wy, wx + 8f, wy + 10f, paint(0xFFFFE27B.toInt()))
                    wx += 16f
                }
                wy += 22f
            }
            // A 14 px gap separates buildings, so the k=0 building moves x to 84.
            x += bw + 14f
            k++
        }
        // yol
        c.drawRect(0f, 320f, w.toFloat(), h.toFloat(), paint(0xFF6D6A75.toInt()))
        // Lane dashes are 50 px long, start every 100 px and sit at y 356–362 inside the road
        // band.
        var lx = 0f
        while (lx < w) {
            c.drawRect(lx, 356f, lx + 50f, 362f, paint(0xFFFFFFFF.toInt()))
            lx += 100f
        }
        // The file is overwritten on each call; the bitmap is recycled inside save.
        return save(b, "city-pano.png")
    }

    /**
     * Linear interpolation per colour channel, a+(b−a)·t truncated toward zero, with alpha forced
     * to opaque. For a channel going from 0 to 200 at t=0.5 the result is 100.
     */
    private fun blend(a: Int, b: Int, t: Float): Int {
        // s is the bit shift of the channel (16 red, 8 green, 0 blue); the result is shifted back
        // into place so that the three channels can be OR-ed together.
        fun ch(s: Int) = ((a shr s) and 0xFF).let { av -> ((b shr s) and 0xFF).let { bv -> (av + (bv - av) * t).toInt() shl s } }
        return 0xFF000000.toInt() or ch(16) or ch(8) or ch(0)
    }

    /** Üç parçalı maskot (şeffaf PNG): baş + gövde + bacak. */
    fun mascotParts(): Map<String, File> {
        // baş: kafa + gözler
        val head = Bitmap.createBitmap(300, 280, Bitmap.Config.ARGB_8888).also { b ->
            val c = Canvas(b)
            // The outer oval is drawn first and a slightly smaller oval is drawn over it, leaving
            // a thin rim of the first colour.
            c.drawOval(20f, 20f, 280f, 270f, paint(0xFFE07B22.toInt()))
            c.drawOval(28f, 26f, 272f, 262f, paint(0xFFFF9F43.toInt()))
            // The white eye circles come first; the dark pupils are drawn 6 px right of and below
            // each eye centre.
            c.drawCircle(108f, 120f, 30f, paint(0xFFFFFFFF.toInt())); c.drawCircle(192f, 120f, 30f, paint(0xFFFFFFFF.toInt()))
            c.drawCircle(114f, 126f, 14f, paint(0xFF231A3D.toInt())); c.drawCircle(198f, 126f, 14f, paint(0xFF231A3D.toInt()))
            // yanaklar
            c.drawOval(60f, 165f, 100f, 190f, paint(0x66FF4D6D)); c.drawOval(200f, 165f, 240f, 190f, paint(0x66FF4D6D))
        }
        // The body uses the same rim technique, with a rounded rectangle inset by 6 px inside the
        // first one.
        val body = Bitmap.createBitmap(260, 320, Bitmap.Config.ARGB_8888).also { b ->
            val c = Canvas(b)
            c.drawRoundRect(RectF(20f, 10f, 240f, 310f), 90f, 90f, paint(0xFF1FA89C.toInt()))
            c.drawRoundRect(RectF(26f, 16f, 234f, 304f), 84f, 84f, paint(0xFF2EC4B6.toInt()))
            c.drawOval(70f, 110f, 190f, 270f, paint(0xFFBFF3EC.toInt())) // göbek
        }
        // A single leg image; skin_puppet later uses it for both legs and mirrors one copy.
        val leg = Bitmap.createBitmap(110, 230, Bitmap.Config.ARGB_8888).also { b ->
            val c = Canvas(b)
            c.drawRoundRect(RectF(30f, 8f, 80f, 200f), 25f, 25f, paint(0xFF6C4DF5.toInt()))
            c.drawOval(14f, 180f, 104f, 224f, paint(0xFF3E2BA8.toInt()))
        }
        // The keys head, body and leg are the slot names that skin_puppet receives in its parts
        // object.
        return mapOf("head" to save(head, "mascot-head.png"), "body" to save(body, "mascot-body.png"), "leg" to save(leg, "mascot-leg.png"))
    }

    /** Baş, gövde ve bacak parçalarını üst üste tek bir sprite-sheet'te birleştirir. */
    fun mascotSheet(): File {
        // The saved PNGs are decoded again because save recycled the original bitmaps; the !!
        // throws if decoding fails.
        val parts = mascotParts().mapValues { Bitmap.decode(it.value.readBytes())!! }
        // The parts are drawn at their native sizes: the head covers y 0–280 and the body y
        // 260–580, so the body hides the head's lowest 20 rows. The leg covers y 520–750 and
        // overlaps the body by 60 rows. The cuts in skin() are chosen to avoid these overlaps.
        val sheet = Bitmap.createBitmap(600, 760, Bitmap.Config.ARGB_8888)
        val c = Canvas(sheet)
        c.drawBitmap(parts.getValue("head"), null, RectF(150f, 0f, 450f, 280f), null)
        c.drawBitmap(parts.getValue("body"), null, RectF(170f, 260f, 430f, 580f), null)
        c.drawBitmap(parts.getValue("leg"), null, RectF(200f, 520f, 310f, 750f), null)
        // The decoded parts are recycled once drawn; only the sheet is saved (and recycled by
        // save).
        parts.values.forEach { it.recycle() }
        return save(sheet, "mascot-sheet.png")
    }

    // ── 2) Türkçe TTS ────────────────────────────────────────────────────────
    /** Türkçe metni sese çevirir; macOS'ta `say -v Yelda` kullanır.
     *  Olmazsa deterministik hece tonu dizisi üretir (ağ yok, crash yok).
     *  İkinci değer kullanılan yöntemi belirtir. */
    fun turkishVoice(text: String, name: String): Pair<File, String> {
        // Output goes to dir under the given name and overwrites any earlier file.
        val f = File(dir, "$name.wav")
        // Speech synthesis is only tried on macOS; every other platform goes straight to the
        // synthetic signal.
        if (AppDirs.isMac) {
            try {
                val pr = ProcessBuilder(
                    "say", "-v", "Yelda", "-o", f.absolutePath,
                    "--data-format=LEI16@22050", text,
                ).redirectErrorStream(true).start()
                // The result is only accepted if say ends within 30 seconds with exit code 0 and
                // writes more than 1000 bytes. Otherwise, or if starting the process throws, the
                // synthetic signal below is written to the same file.
                if (pr.waitFor(30, TimeUnit.SECONDS) && pr.exitValue() == 0 && f.length() > 1000) {
                    return f to "say -v Yelda"
                }
            } catch (e: Throwable) { /* fallback'e düş */ }
        }
        // Çevrimdışı fallback: hece-grubu sentez — 22050 Hz,
        // ritmik 3.2 Hz amplitüd modülasyonu, sesli/sessiz aralıklar.
        val rate = 22_050; val sec = 2.4f
        // 22 050 × 2.4 gives 52 920 mono 16-bit samples.
        val n = (rate * sec).toInt()
        val data = ShortArray(n)
        for (i in 0 until n) {
            val t = i / rate.toFloat()
            // 3.2 Hz hece-grubu zarfı; aralıklı sessizlik
            val syl = (kotlin.math.sin(2 * kotlin.math.PI * 3.2 * t)).toFloat().coerceAtLeast(0f)
            // Samples are muted where floor(t·1.1) mod 3 equals 2, which is t from about 1.82 s
            // onward, so the clip ends in silence.
            val gap = if ((t * 1.1f).toInt() % 3 == 2) 0f else 1f
            // Three harmonics weighted 0.6, 0.25 and 0.10 add up to at most 0.95. Scaled by 22 000
            // the peak is about 20 900, which stays inside the Short range.
            val v = (kotlin.math.sin(2 * kotlin.math.PI * 190.0 * t) * 0.6 +
                kotlin.math.sin(2 * kotlin.math.PI * 380.0 * t) * 0.25 +
                kotlin.math.sin(2 * kotlin.math.PI * 760.0 * t) * 0.10) * syl * gap
            data[i] = (v * 22_000).toInt().toShort()
        }
        // The samples are written as a one-channel WAV at 22 050 Hz; the label returned with the
        // file records that the synthetic path was used.
        Audio.writeWav(Audio.Pcm(data, rate, 1), f)
        return f to "yapay konuşma"
    }

    // ── 3) Paralaks arka plan ────────────────────────────────────────────────
    /** Gökyüzü + uzak siluet + yakın zemin = 3 PNG katman. */
    fun parallaxImages(): Triple<File, File, File> {
        // The three layers have different widths (1200, 1600, 2400) and heights, so set_background
        // has to fit images of unequal size.
        val sky = layerPng("px-sky.png", 1200, 400) { c -> paintGradientLayer(c) }
        val city = layerPng("px-city.png", 1600, 300) { c -> paintBuildingLayer(c) }
        val road = layerPng("px-road.png", 2400, 120) { c -> paintRoadLayer(c) }
        return Triple(sky, city, road)
    }

    /**
     * Ids of projects created by the scenarios; run's finally deletes their files. bridgeProject
     * does not add to it.
     */
    private val made = mutableListOf<String>()

    private fun storyboard(sceneDir: File): String {
        // All three storyboard steps go through storyboardCall, so calls ends at 3 and the summary
        // reports that count.
        val s = session()
        val calls = Ref.IntRef()

        // A magenta background makes any uncovered area visible to magenta() in the rendered
        // frames later on.
        val pid = json(storyboardCall(s, calls, "create_project", j(
            "name" to "Robo ve Yarının Şehri", "aspect" to "landscape", "fps" to 12,
            "background" to "#FF00FF",
        ))).getString("project_id").also { made.add(it) }
        val bg = json(storyboardCall(s, calls, "set_background", j(
            "image" to cityPano().absolutePath, "mode" to "pano")))
        check(abs(bg.getJSONObject("world").getDouble("r") - 3600.0) < 1.0) { "pano dünyası: $bg" }

        // The beats last 8+6+9+7+8 = 38 seconds, which is 456 frames at 12 fps. The expected
        // ranges follow from this: 96 frames (0–95), 72 (96–167), 108 (168–275), 84 (276–359) and
        // 96 (360–455).
        val beats = arr(
            j(
                "seconds" to 8,
                "actions" to arr(j("puppet" to "Robo", "walk_to" to j("x" to 1500))),
                "sfx" to arr(j("sfx" to "mv_steps")),
                "music" to j("track" to "happy", "volume" to 0.5),
                "transition" to "fade",
            ),
            j(
                "seconds" to 6,
                "actions" to arr(j("puppet" to "Robo", "motion" to "wave")),
                "say" to j("text" to "Merhaba! Ben Robo.", "speaker" to "Robo"),
                "sfx" to arr(j("sfx" to "ui_pop", "at" to 0.2)),
            ),
            j(
                "seconds" to 9,
                "actions" to arr(j("puppet" to "Robo", "walk_by" to j("x" to 1250))),
                "transition" to "smooth",
            ),
            j(
                "seconds" to 7,
                "say" to j("text" to "Burası yarının şehri!", "speaker" to "Robo"),
                "camera" to "close",
            ),
            j(
                "seconds" to 8,
                "actions" to arr(j("puppet" to "Robo", "motion" to "cheer")),
                "say" to j("text" to "Hadi keşfedelim!", "speaker" to "Robo", "delay" to 1),
                "camera" to "wide",
                "effect" to "confetti",
                "sfx" to arr(j("sfx" to "ui_tada", "at" to 0.5)),
                "transition" to "fade",
            ),
        )
        // This snapshot is taken before the storyboard so that the single undo later can be
        // checked against it.
        val before = OpsHub.snapshot(pid)
        val cast = arr(j("kind" to "robo", "name" to "Robo", "x" to 260, "y" to 640, "height" to 300))
        val r = json(storyboardCall(s, calls, "storyboard", j("cast" to cast, "beats" to beats)))
        val p = OpsHub.snapshot(pid)
        // The frame count reported by the tool and the project's actual frame list must both equal
        // 38×12.
        check(r.getInt("frame_count") == 456 && p.frames.size == 456) { "kare sayısı ${r.getInt("frame_count")}" }
        val bs = r.getJSONArray("beats")
        val ranges = (0 until bs.length()).map { bs.getJSONObject(it).getJSONArray("frames").let { a -> a.getInt(0) to a.getInt(1) } }
        check(ranges == listOf(0 to 95, 96 to 167, 168 to 275, 276 to 359, 360 to 455)) { "vuruş aralıkları $ranges" }
        val modes = (0 until bs.length()).map { bs.getJSONObject(it).getString("camera") }
        // Beats with a walk get "follow", the wave beat without a camera field gets "hold", and
        // the explicit camera fields give "close" and "wide".
        check(modes == listOf("follow", "hold", "follow", "close", "wide")) { "kamera kipleri $modes" }

        val state = EditorState(p, OpsHub.store).also { it.frozen = true }
        // Maps sample frames to the x of puppet 0's feet, read from EditorState; the !! throws if
        // the puppet has no feet position.
        val fx = listOf(0, 95, 120, 167, 275, 300, 455).associateWith { f ->
            val feet = McpTools.puppetFeet(state, 0, f)!!
            feet[0]
        }
        // walk_to ends at x 1500 by the last frame of beat 1 (95). walk_by then moves a further
        // 1250, so frame 275 should be near 1500+1250 = 2750.
        check(abs(fx.getValue(95) - 1500f) < 25f && abs(fx.getValue(275) - 2750f) < 40f) { "yürüyüş: $fx" }
        // Frames 120–167 lie inside the wave beat and 300–455 span the two talking beats, so the
        // feet may drift at most 20 px there.
        check(abs(fx.getValue(120) - fx.getValue(167)) < 20f &&
            abs(fx.getValue(300) - fx.getValue(455)) < 20f) { "konuşurken kaydı: $fx" }
        check(p.camFollow.size == 2) { "takip ${p.camFollow.size}" }
        // One camera sample per frame; index 0 is compared as x and index 2 as zoom, which is how
        // fxHandles builds its camera keys.
        val cam = (0 until 456).map { fi -> CameraFollow.cameraAt(p, p.timeOf(fi))!! }
        // Frames 110 and 160 are both inside the hold beat, so the camera x must not move.
        check(abs(cam[110][0] - cam[160][0]) < 1f) { "hold: kamera kaydı ${cam[110][0]} → ${cam[160][0]}" }
        check(cam[300][2] > 1.5f && cam[400][2] < 1.05f) { "close/wide yakınlık ${cam[300][2]} / ${cam[400][2]}" }
        // The follow camera has to pan more than 500 px during beat 1 and more than 600 px during
        // beat 3.
        check(cam[90][0] - cam[0][0] > 500f && cam[270][0] - cam[170][0] > 600f) {
            "takip kaymadı ${cam[0][0]} ${cam[90][0]} ${cam[170][0]} ${cam[270][0]}"
        }
        // The visible rectangle at sample frames in every beat must stay within the world's left
        // and right edges, with 2 px of tolerance.
        for (fi in listOf(0, 50, 95, 130, 200, 275, 320, 420)) {
            val v = McpContent.viewRect(p, fi)
            val w = SceneWorld.rect(p)
            check(v.left >= w.l - 2f && v.right <= w.r + 2f) { "kare $fi kadraj dünya dışında $v" }
        }

        // The bubble of the second beat must appear exactly on that beat's frames, 96 to 167.
        val b2 = bs.getJSONObject(1).getJSONArray("say").getJSONObject(0)
        val b2id = b2.getString("bubble_id")
        val on = (0 until p.frames.size).filter { fi ->
            p.frames[fi].layers.flatten().any { el -> el.id == b2id } }
        check(on.first() == 96 && on.last() == 167) { "balon 2 kareleri ${on.first()}..${on.last()}" }
        val bubbleLayers = p.frames[100].layers.indices.filter { li ->
            p.frames[100].layers[li].any { it is TextEl && it.bubble != Bubble.NONE } }.toSet()
        val b5 = bs.getJSONObject(4).getJSONArray("say").getJSONObject(0)
        // A one-second delay in beat 5 moves the bubble start from 360 to 360+12 = 372.
        check(b5.getJSONArray("frames").getInt(0) == 372) { "gecikmeli balon ${b5.getJSONArray("frames")}" }
        for (fi in listOf(100, 300, 400)) {
            // bw is used as a width centred on x, so the bubble's left and right edges are x∓bw/2
            // and must lie inside the view.
            val e = p.frames[fi].layers.flatten().filterIsInstance<TextEl>().first { it.bubble != Bubble.NONE }
            val v = McpContent.viewRect(p, fi)
            check(e.x - e.bw / 2 >= v.left - 2 && e.x + e.bw / 2 <= v.right + 2) { "kare $fi balon kadraj dışında" }
        }
        // Counts project layers that carry a bubble on any frame. Together with the frame-100 set
        // this requires every bubble to share a single layer.
        val count = p.layers.count { l -> p.frames.any { f -> f.layers[p.layers.indexOf(l)].any { it is TextEl && it.bubble != Bubble.NONE } } }
        check(count == 1 && bubbleLayers.size == 1) { "balonlar tek katmanda değil" }

        // Three clips come from the three sfx entries in beats 1, 2 and 5; the music track comes
        // from beat 1.
        check(p.music == MusicTrack.HAPPY.res && p.clips.size == 3) { "ses: ${p.music} ${p.clips.size}" }
        // The only effect must be confetti, starting at frame 360, the first frame of beat 5.
        check(p.fx.single().kind == "confetti" && McpTools.frameOf(p, p.fx[0].start) == 360) { "efekt" }
        // The fade layer is found by its translated name and must be the last layer, driven by an
        // animation track.
        val fade = p.layers.indexOfFirst { it.name == tr("Geçiş") }
        check(fade == p.layers.lastIndex && p.tracks.any { it.layer == p.layers[fade].id }) { "karartma katmanı" }
        // Component 4 of the layer's animated value is read as opacity: above 0.95 at frame 360
        // and below 0.01 at frame 200. A missing value defaults so that the check fails.
        val fs = KeyAnim.layerAt(p, p.layers[fade].id, p.timeOf(360))
        check((fs?.get(4) ?: 0f) > 0.95f && (KeyAnim.layerAt(p, p.layers[fade].id, p.timeOf(200))?.get(4) ?: 1f) < 0.01f) {
            "karartma opaklığı"
        }

        // Twelve frames in 4 columns give a 3-row sheet with 320 px wide cells, written to each
        // output folder.
        val sheetSt = call(s, "render_contact_sheet", j(
            "frames" to arr(0, 48, 95, 110, 150, 200, 275, 300, 340, 365, 400, 455),
            "columns" to 4, "cell_width" to 320,
        ))
        val sheet = png(sheetSt)
        outDirs(sceneDir).forEach { d -> File(d, "p2_storyboard_sheet.png").writeBytes(sheet) }
        // One frame per beat is rendered at 960 px wide and saved with its 1-based beat number;
        // under 1 % magenta means the background panorama covers the frame.
        for ((i, fi) in listOf(48, 130, 230, 320, 420).withIndex()) {
            val img = png(call(s, "render_frame", j("frame" to fi, "width" to 960)))
            outDirs(sceneDir).forEach { d -> File(d, "p2_storyboard_beat${i + 1}_f$fi.png").writeBytes(img) }
            val bmp = Bitmap.decode(img)!!
            check(magenta(pixels(bmp)) < 0.01f) { "kare $fi zemin boş (pembe-mor ${magenta(pixels(bmp))})" }
            bmp.recycle()
        }

        // A single undo must revert the whole storyboard.
        val u = json(call(s, "undo", JSONObject()))
        // Besides the "undone" label, the frame count must match the earlier snapshot, and
        // puppets, follow segments and clips must all be gone. The background set before the
        // storyboard is not checked.
        val back = OpsHub.snapshot(pid)
        check(
            u.getString("undone") == tr("Senaryo") && back.frames.size == before.frames.size &&
                back.rig.puppets.isEmpty() && back.camFollow.isEmpty() && back.clips.isEmpty(),
        ) { "undo: ${back.frames.size} kare" }

        // Misspelled or invalid nested fields must be rejected with a helpful message.
        val m = fail(s, "storyboard", j("beats" to arr(j("secondz" to 2))))
        check("Did you mean 'seconds'" in m) { "iç içe alan denetimi: $m" }
        val m1 = fail(s, "storyboard", j("beats" to arr(j("say" to j("txt" to "a")))))
        check("'beats[0].say.txt'" in m1) { "say alanı: $m1" }
        val m2 = fail(s, "storyboard", j("beats" to arr(j("frames" to 4, "camera" to "zoomy"))))
        check("camera must be one of" in m2) { "kamera kipi: $m2" }
        // Each bad input must be rejected with a message that names the dotted path of the bad
        // field and, for typos, the correct name.
        val m3 = fail(s, "storyboard", j(
            "cast" to arr(j("kind" to "robo", "heigth" to 3)), "beats" to arr(j("frames" to 4))))
        check("'cast[0].heigth'" in m3 && "height" in m3) { "cast alanı: $m3" }
        val m4 = fail(s, "storyboard", j("beats" to arr(
            j("frames" to 4, "actions" to arr(j("puppet" to "x", "walkto" to j("x" to 1)))))))
        check("walk_to" in m4) { "eylem alanı: $m4" }

        // The same cast and beats are applied again after the undo and the rejected calls, so the
        // input must still be accepted. This call goes through call, so it is not counted in
        // calls.
        call(s, "storyboard", j("cast" to cast, "beats" to beats))
        return "hikâye ${calls.element} çağrıda (create_project + set_background + storyboard; " +
            "incelemede ~90), 456 kare / 5 vuruş $ranges, kamera $modes, 2 takip, tek geri alma"
    }

    /** add_voice + seslendirme: kareler, a/briz anahtarlı ağız, geri alınabilir balon bloğu. */
    private fun voice(sceneDir: File): String {
        // The first add_voice starts at frame 6 of a 12-frame project, so the tool has to extend
        // the frame list to fit the clip.
        val s = session()
        val pid = json(call(s, "create_project", j("name" to "Seslendirme",
            "fps" to 12, "frames" to 12, "background" to "#FFF4E0"))).getString("project_id")
        made += pid
        val robo = json(call(s, "add_puppet", j("kind" to "robo", "name" to "Robo",
            "x" to 640, "y" to 660, "height" to 420))).getString("puppet_id")

        // how records whether system speech or the synthetic signal produced the file, and it
        // appears in the summary.
        val (wav, how) = turkishVoice("Merhaba! Ben Robo. Yarının şehrine hoş geldin.",
            "robo-merhaba")
        val r = json(call(s, "add_voice", j("path" to wav.absolutePath,
            "puppet" to robo, "frame" to 6, "text" to "Merhaba! Ben Robo.")))
        val p = OpsHub.snapshot(pid)
        val clip = p.clips.single()
        // The clip must be bound to puppet index 0, carry a loudness envelope and last longer than
        // a second.
        check(clip.puppet == 0 && clip.env.isNotEmpty() && clip.duration > 1f) {
            "klip ${clip.puppet} ${clip.env.size} ${clip.duration}"
        }
        val fr = r.getJSONArray("frames")
        // The end frame must cover the clip at 12 fps, less 2 frames of slack. For the 2.4 s
        // synthetic clip this is 6+28−2 = 32, and the project must then hold at least 33 frames.
        check(fr.getInt(0) == 6 && fr.getInt(1) >= 6 + (clip.duration * 12).toInt() - 2
            && p.frames.size >= fr.getInt(1) + 1) { "kareler $fr / ${p.frames.size}" }

        // Ağız: robo'nun kendi ağzı kullanılır, yeni ağız eklenmez
        check(r.getInt("mouth_parts") >= 1 && !r.getBoolean("mouth_added")) { "ağız (robo'nun kendi ağzı): $r" }
        // At least 4 open-mouth frames and 3 mouth keys are required.
        val keys = r.getJSONArray("mouth_keys")
        check(r.getInt("mouth_open_frames") >= 4 && keys.length() >= 3) { "ağız anahtarları $keys" }

        // karelerin farklı açılış seviyelerinde farklı çizilmeli
        val open = Voice.mouthKeys(p, clip).filter { it.second > 0.4f }.map { it.first }
        val closed = Voice.mouthKeys(p, clip).filter { it.second < 0.01f }.map { it.first } + listOf(0)
        check(open.isNotEmpty()) { "açık ağız karesi yok" }
        // An open frame and a closed frame are rendered at 640×360 and compared pixel by pixel;
        // more than 40 changed pixels shows that the mouth drawing follows the keys.
        val a = pixels(Renderer.bitmap(p, open.first(), 640, 360))
        val b = pixels(Renderer.bitmap(p, closed.first(), 640, 360))
        val diff = a.indices.count { a[it] != b[it] }
        check(diff > 40) { "ağız çizimi değişmedi ($diff piksel)" }

        // balon bloğu konuşma kareleriyle aynı aralıkta olmalı
        val bid = r.getString("bubble_id")
        // The bubble must appear on exactly the frame range that add_voice reported.
        val on = p.frames.indices.filter { fi -> p.frames[fi].layers.flatten().any { it.id == bid } }
        check(on.first() == fr.getInt(0) && on.last() == fr.getInt(1)) {
            "balon ${on.first()}..${on.last()} ≠ $fr"
        }

        // kontakt sayfası: ilk kare, açık ağız kareleri ve son konuşma karesi
        val sheet = png(call(s, "render_contact_sheet", j("frames" to arr(0, open.first(),
            open.getOrElse(3) { open.first() }, fr.getInt(1)), "columns" to 4, "cell_width" to 320)))
        for (d in outDirs(sceneDir)) File(d, "p2_voice_sheet.png").writeBytes(sheet)

        // maskotun ağzı yok: add_voice ona ağız eklemeli
        val parts = mascotParts()
        val sk = json(call(s, "skin_puppet", j("name" to "Sesli Maskot",
            "parts" to j("head" to parts.getValue("head").absolutePath,
                "body" to parts.getValue("body").absolutePath), "x" to 300, "y" to 660, "save" to false)))
        val r2 = json(call(s, "add_voice", j("path" to wav.absolutePath,
            "puppet" to sk.getString("puppet_id"))))
        check(r2.getBoolean("mouth_added") && r2.getInt("mouth_parts") == 1
            && r2.getInt("mouth_open_frames") > 0) { "maskot ağzı: $r2" }

        // anlatıcı (puppet yok): yalnız balon bloğu, ağız anahtarı yok
        val r3 = json(call(s, "add_voice", j("path" to wav.absolutePath, "text" to "Bir varmış bir yokmuş")))
        check(!r3.has("mouth_keys") && r3.has("bubble_id")) { "anlatıcı: $r3" }

        // bozuk dosya: açık hata
        val bad = File(dir, "bozuk.wav").apply { writeText("ses değil") }
        check("not a readable audio" in fail(s, "add_voice", j("path" to bad.absolutePath))) { "bozuk dosya" }

        // editörde eklenen ses: klip + balon tek geri alma adımı
        val ep = Templates.create(TemplateKind.BLANK, "Editör sesi", Aspect.LANDSCAPE, 12, -1, null)
        McpTools.ensureFrames(ep, 48)
        OpsHub.store.save(ep); made += ep.id
        val st = EditorState(ep, OpsHub.store)
        st.addPuppet(PuppetKind.ROBO)
        val n0 = ep.clips.size
        // addVoiceFile reports failure by returning false, with the reason in st.message.
        check(st.addVoiceFile(wav, 0, "Selam!")) { "editör ekleyemedi: ${st.message}" }
        val bubbleIn = ep.frames[0].layers.flatten().any { (it as? TextEl)?.text == "Selam!" }
        check(ep.clips.size == n0 + 1 && ep.clips.last().puppet == 0
            && ep.clips.last().env.isNotEmpty()
            && bubbleIn) { "editör klibi / balonu" }
        // One undo must remove both the clip and the bubble while keeping the puppet added before
        // them.
        st.undo()
        check(ep.clips.size == n0 && ep.rig.puppets.size == 1 && ep.frames[0].layers.flatten()
            .none { (it as? TextEl)?.text == "Selam!" }) { "editör geri alma tek adım değil" }

        // speak_text: yalnız TTS varsa denenir
        var tts = ""
        // speak_text is checked only when Tts.available is true, after enabling the studio
        // profile. Its spoken form writes numbers and the time as words and splits into 7 words.
        if (Tts.available) {
            call(s, "enable_profile", j("profile" to "studio"))
            val t = json(call(s, "speak_text", j("text" to "Saat 14:30'da 3 kukla sahnede.",
                "seed" to 0)))
            check(File(t.getString("path")).length() > 1000
                && t.getString("spoken").startsWith("saat on dört otuzda üç kukla")
                && t.getJSONArray("words").length() == 7) { "speak_text: $t" }
            // ve doğrudan sahneye: klip + ağız anahtarları + balon tek çağrıda
            val n1 = OpsHub.snapshot(pid).clips.size
            val t2 = json(call(s, "speak_text", j("text" to "Merhaba, ben Robo!", "add" to true,
                "puppet" to robo, "frame" to 0, "bubble" to true)))
            val p2 = OpsHub.snapshot(pid)
            val c2 = p2.clips.last()
            check(p2.clips.size == n1 + 1 && c2.puppet == 0 && c2.env.isNotEmpty()
                && t2.getJSONObject("placed").getInt("mouth_open_frames") >= 3
                && t2.getJSONObject("placed").has("bubble_id")) { "speak_text add: $t2" }
            tts = "; speak_text ${t2.getDouble("seconds")} sn, ağız açık ${t2.getJSONObject("placed").getInt("mouth_open_frames")} kare"
        }

        // The summary lists the voice method, the clip length to one decimal and the mouth and
        // pixel statistics.
        return "$how ${"%.1f".format(clip.duration)} sn: kareler $fr, ağız açık ${r.getInt("mouth_open_frames")} kare, " +
            "anahtarlar ${keys.length()}, çizim farkı $diff px; maskota ağız eklendi; editör tek adım$tts"
    }

    private fun skin(sceneDir: File): String {
        // A one-frame project is enough here; add_path later extends it.
        val s = session()
        val pid = json(call(s, "create_project",
            j("name" to "Maskot", "fps" to 12, "frames" to 1, "background" to "#F4EFE8")))
            .getString("project_id").also { made += it }

        val parts = mascotParts()
        // ── 1. TARİF: üç parça, "şu kutu bu parça" ──────────────────
        val r = json(call(s, "skin_puppet", j(
            "name" to "Turuncu",
            "parts" to j(
                "head" to parts.getValue("head").absolutePath,
                "body" to parts.getValue("body").absolutePath,
                "leg" to parts.getValue("leg").absolutePath,
            ),
            "mouth" to j("x" to 0.5, "y" to 0.74, "width" to 0.28),
            "x" to 400, "y" to 650, "height" to 380,
        )))
        // The single leg image becomes two leg parts, so exactly four parts come back and exactly
        // one is mirrored.
        val ps = r.getJSONArray("parts")
        // head, body, 2 bacak
        check(ps.length() == 4 &&
            (0 until 4).count { ps.getJSONObject(it).optBoolean("mirrored") } == 1) { "parçalar $ps" }
        // Pivot and end are read as fractions of the image height: the thigh pivot must sit in the
        // top 15 % and its end in the bottom 15 %.
        val legP = (0 until 4).map { ps.getJSONObject(it) }
            .first { it.getString("slot") == "left_thigh" }
        check(legP.getJSONArray("pivot").getDouble(1) < 0.15 &&
            legP.getJSONArray("end").getDouble(1) > 0.85) { "bacak pivotu $legP" }
        val g = r.getString("puppet_id")

        // ── 2. YÜRÜT: yol + el sallama ──────────────────────────────
        call(s, "add_path", j("target" to g, "start" to 0, "frames" to 36,
            "shape" to j("type" to "line",
                "to" to j("x" to 600, "y" to 0), "relative" to true)))
        call(s, "apply_motion", j("puppet" to g, "motion" to "wave", "start" to 36, "cycles" to 2))

        val p = OpsHub.snapshot(pid)
        val grp = p.rig.puppets.single()
        // The group must hold a skin with four parts, 10 bones, and a rig of kind humanoid.
        check(grp.skin != null && SkinLook.from(grp.skin)!!.parts.size == 4 &&
            grp.count == 10 && p.rig.kind == "humanoid") { "grup" }

        // Yürüdü mü: ayak konumu 0→35 kareleri arasında 500 px'ten fazla
        // kaymalı (add_path), kare 0'da x=400 civarında durmalı.
        val st = EditorState(p, OpsHub.store).also { it.frozen = true }
        // puppetFeet is read at frames 0 and 35: the start must be within 8 px of the placement x
        // 400, and the 600 px path must move the feet more than 500 px.
        val feet0 = McpTools.puppetFeet(st, 0, 0)!![0]
        val feet35 = McpTools.puppetFeet(st, 0, 35)!![0]
        check(feet35 - feet0 > 500f) { "maskot yürümedi $feet0 → $feet35" }
        check(abs(feet0 - 400f) < 8f) { "konum x $feet0" }

        // Salınım: ilk 12 karede bacak açısı 10°'den fazla değişmeli.
        val legBone = grp.start + 6
        val angles = (0 until 12).map { p.frames[it].pose.angles[legBone] ?: 0f }
        check(angles.max() - angles.min() > 10f) { "bacak sallanmadı $angles" }

        // ── 3. YERLEŞ: görseller projenin, ağız grubun, JSON döner ──
        val imgs = p.frames[0].layers.flatten().filterIsInstance<ImageEl>()
            .filter { grp.contains(it.bone) }
        check(imgs.size == 4 && imgs.count { it.flipX } == 1 &&
            imgs.all { File(it.path).isFile && it.path.contains(File(AppDirs.files, "images").path) }) {
            "görseller projeye kopyalanmadı"
        }
        // The mouth part must be attached to the bone right after the group's first bone.
        check(p.frames[0].layers.flatten().any { it is Part && it.role == "mouth" && it.bone == grp.start + 1 }) { "ağız" }

        // Encoding and decoding must keep the skin and all four image elements.
        val js = Json.toJson(p)
        val q = Json.fromJson(JSONObject(js.toString()))
        check(q.rig.groups[0].skin == grp.skin && q.frames[0].layers.flatten().count { it is ImageEl } == 4) { "gidiş-dönüş" }
        // Eski kayıt (skin alanı yok): grup düz döner, kırılmaz.
        js.getJSONArray("groups").getJSONObject(0).remove("skin")
        val old = Json.fromJson(JSONObject(js.toString()))
        // Eski kaydı bir de görüntület: istisna fırlamaz.
        check(old.rig.groups[0].skin == null && old.rig.puppets.size == 1 &&
            Renderer.bitmap(old, 10, 160, 90).let { it.recycle(); true }) { "eski kayıt" }

        // ── 4. KÜTÜPHANE: tarif isimle gelir, iskelet gibi eklenir ──
        check(OpsHub.onUi { SkinLibrary.find("Turuncu") } != null) { "kütüphanede yok" }
        // A second project gets the mascot by character name, as a ready rig, and a walk is
        // applied to it.
        val pid2 = json(call(s, "create_project",
            j("name" to "Maskot 2", "frames" to 8))).getString("project_id").also { made += it }
        val a2 = json(call(s, "add_puppet", j(
            "character" to "Turuncu", "x" to 640, "y" to 660)))
        call(s, "apply_motion", j(
            "puppet" to a2.getString("puppet_id"), "motion" to "walk", "cycles" to 1))
        val imported = OpsHub.snapshot(pid2).rig.puppets.single()
        check(imported.skin != null) { "kütüphaneden ekleme" }
        check(json(call(s, "list_puppets", JSONObject())).getJSONArray("skins").toString().contains("Turuncu")) { "list_puppets skins" }

        // ── 5. KESİMLER: tek görselden üç tarif — kutu, çokgen ──────
        val sheetImg = mascotSheet()
        // Cuts come from the sheet drawn by mascotSheet. The head box stays above y 270 and the
        // body box starts at 270, below the strip where the body covers the head. The leg polygon
        // starts at 585, below the body's end at 580. place=false means no puppet is created, so
        // no puppet_id comes back.
        val r3 = json(call(s, "skin_puppet", j(
            "name" to "Kesik", "image" to sheetImg.absolutePath,
            "save" to false, "place" to false,  // sadece kesimleri doğrula
            "cuts" to arr(
                j("slot" to "head", "box" to
                    j("x" to 150, "y" to 0, "width" to 300, "height" to 270)),
                j("slot" to "body", "box" to
                    j("x" to 170, "y" to 270, "width" to 260, "height" to 250)),
                j("slot" to "leg", "points" to arr(
                    j("x" to 200, "y" to 585), j("x" to 310, "y" to 585),
                    j("x" to 310, "y" to 750), j("x" to 200, "y" to 750)),
                ),
            ),
        )))
        check(r3.getJSONArray("parts").length() == 4 && !r3.has("puppet_id")) { "kesim: $r3" }
        // Bilinmeyen slot erken söylenir.
        check(fail(s, "skin_puppet", j("name" to "x", "parts" to
            j("tail" to parts.getValue("leg").absolutePath)))
            .contains("unknown part 'tail'")) { "bilinmeyen parça" }
        check(fail(s, "skin_puppet", j("name" to "x", "parts" to
            j("leg" to parts.getValue("leg").absolutePath))).contains("torso")) { "gövdesiz" }

        // Kontak sayfası her çıktı klasörüne yazılır.
        call(s, "open_project", j("project" to pid, "show_in_editor" to false))
        val sheet = png(call(s, "render_contact_sheet", j(
            "frames" to arr(0, 6, 12, 18, 24, 35, 40, 44),
            "columns" to 4, "cell_width" to 320,
        )))
        outDirs(sceneDir).forEach { File(it, "p2_skin_walk_wave.png").writeBytes(sheet) }

        // ── 6. EDİTÖR YOLU: ekleme geri alınır ──────────────────────
        val ep = Templates.create(TemplateKind.BLANK, "Editör maskot", Aspect.LANDSCAPE, 12, -1, null)
        OpsHub.store.save(ep); made += ep.id
        val est = EditorState(ep, OpsHub.store)
        est.addSkin(OpsHub.onUi { SkinLibrary.find("Turuncu")!! })
        check(ep.rig.puppets.size == 1 && est.canUndo) { "editör ekleme" }
        est.undo()
        check(ep.rig.puppets.isEmpty()) { "editör geri alma" }

        // The summary gives the leg pivot and end, the walk distance, and half the angle range as
        // a ± swing.
        val pivot = "${legP.getJSONArray("pivot")}→${legP.getJSONArray("end")}"
        return "4 parça (1 aynalı), pivot bacak $pivot, yürüdü ${feet0.toInt()}→${feet35.toInt()}" +
            " px, bacak açısı ±${"%.0f".format((angles.max()-angles.min())/2)}°, JSON + eski kayıt, kütüphane, tek görselden 3 kesim"
    }

    /** Paralaks: derinlikli arka plan katmanları, sıra, kamera konumları, kayma ve JSON gidiş-dönüşü. */
    private fun parallax(sceneDir: File): String {
        val s = session()
        // The magenta background lets the render checks show any gap the three layers leave
        // uncovered.
        val pid = json(call(s, "create_project", j("name" to "Paralaks", "fps" to 12, "frames" to 3,
            "background" to "#FF00FF"))).getString("project_id")
        made += pid
        // Üç katman görseli: gökyüzü / şehir / yol.
        val (sky, city, road) = parallaxImages()
        call(s, "add_puppet", j("kind" to "cat", "x" to 300, "y" to 660, "height" to 260))
        // The world is 3600 wide. Sky and city get depths 0.1 and 0.4, and the road gets depth 1
        // with an explicit height of 140.
        val r = json(call(s, "set_background", j("world_width" to 3600, "layers" to arr(
            j("image" to sky.absolutePath, "depth" to 0.1),
            j("image" to city.absolutePath, "depth" to 0.4),
            j("image" to road.absolutePath, "depth" to 1, "height" to 140)))))
        val ls = r.getJSONArray("layers")
        val p = OpsHub.snapshot(pid)
        check(ls.length() == 3 && p.world?.r == 3600f) { "katmanlar $r" }
        // Katmanlar arkada sırayla durmalı; ilk ikisi derinlik taşır, yol taşımaz; hepsi statik.
        val ids = (0..2).map { ls.getJSONObject(it).getString("layer_id") }
        // The new layers must be the first three in the layer list, in the order they were given.
        check(p.layers.indexOfFirst { it.id == ids[0] } == 0 && p.layers.indexOfFirst { it.id == ids[1] } == 1
            && p.layers.indexOfFirst { it.id == ids[2] } == 2) { "sıra ${p.layers.map { it.name }}" }
        // Only the sky and city ids get depth entries; the road at depth 1 gets none, and all
        // three layers must be static.
        check(p.depth[ids[0]] == 0.1f && p.depth[ids[1]] == 0.4f && !p.depth.containsKey(ids[2])
            && p.layers.take(3).all { it.isStatic }) { "derinlik ${p.depth}" }
        // Üç kamera konumu: her karede boş zemin (magenta) kalmamalı.
        for ((i, x) in listOf(0, 1200, 2320).withIndex())
            call(s, "set_camera", j("frame" to i, "x" to x))
        val q = OpsHub.snapshot(pid)
        for (i in 0..2) {
            // Each frame is rendered at 320×180 and must show under 0.2 % magenta.
            val b = Renderer.bitmap(q, i, 320, 180)
            val m = magenta(pixels(b))
            b.recycle()
            check(m < 0.002f) { "kare $i boş zemin %${m * 100}" }
        }
        // Şehir katmanının kare 2'deki kayması beklenen değerde; yol katmanı kaymaz.
        val fs = SceneWorld.parallax(q, ids[1], CameraFollow.cameraAt(q, q.timeOf(2)))
        val shift = fs!!
        check(kotlin.math.abs(shift[0] - 1392f) < 1f && SceneWorld.parallax(q, ids[2],
            CameraFollow.cameraAt(q, q.timeOf(2))) == null) { "kayma ${shift.toList()}" }
        val sheet = png(call(s, "render_contact_sheet", j("frames" to arr(0, 1, 2),
            "columns" to 3, "cell_width" to 360)))
        outDirs(sceneDir).forEach { File(it, "p2_parallax.png").writeBytes(sheet) }
        // JSON gidiş-dönüşü derinliği ve statikliği korumalı.
        val back = Json.fromJson(JSONObject(Json.toJson(q).toString()))
        check(back.depth == q.depth && back.layers.take(3).all { it.isStatic }) { "JSON" }
        // Editör yolu: derinlik katmanı eklenebilmeli ve geri alınabilmeli.
        val ep = Templates.create(TemplateKind.BLANK, "Editör paralaks", Aspect.LANDSCAPE, 12, -1, null)
        OpsHub.store.save(ep); made += ep.id
        val est = EditorState(ep, OpsHub.store)
        // addParallaxLayer must succeed, register exactly one depth layer and leave an undo step.
        check(est.addParallaxLayer(city, 0.3f) && Parallax.layers(ep).size == 1 && est.canUndo) {
            "editör derinlik katmanı"
        }
        return "3 katman (0.1 / 0.4 / 1) arkada sırayla, 3 kamera konumunda kadraj dolu, şehir kayması ${shift[0].toInt()} px, editör ekleme"
    }

    /** İlerleme bildirimleri: belirteçli dışa aktarma artan bildirimler gönderir, belirteçsiz çağrı hiç göndermez. */
    private fun progress(): String {
        val s = session()
        // A 30-frame walking cat gives the GIF export enough frames to report several progress
        // steps.
        val pid = json(call(s, "create_project", j("name" to "İlerleme", "fps" to 12, "frames" to 30))).getString("project_id")
        made += pid
        call(s, "add_puppet", j("kind" to "cat"))
        call(s, "apply_motion", j("motion" to "walk", "cycles" to 3))
        val got = mutableListOf<JSONObject>()
        // While sink is set, the session hands outgoing server messages to it; it is cleared in
        // finally so that later calls are not captured.
        s.sink = { got += it }
        try {
            val out = File(AppDirs.data, "p2-export").apply { mkdirs() }
            call(s, "export", j("format" to "gif", "size" to 200, "path" to out.absolutePath,
                "name" to "ilerleme"), j("progressToken" to "tok-1"))
        } finally { s.sink = null }
        // At least two notifications are required, each with the same token and a total of 100.
        // The values must rise strictly and end at 100.
        val prog = got.filter { it.optString("method") == "notifications/progress" }.map { it.getJSONObject("params") }
        check(prog.size >= 2 && prog.all { it.get("progressToken") == "tok-1" && it.getInt("total") == 100 }) { "bildirimler: $prog" }
        val vals = prog.map { it.getInt("progress") }
        check(vals.zipWithNext().all { (a, b) -> b > a } && vals.last() == 100) { "artmıyor: $vals" }
        // Belirteçsiz çağrı bildirim almaz.
        got.clear()
        s.sink = { got += it }
        try {
            call(s, "export", j("format" to "gif", "size" to 160, "path" to File(AppDirs.data, "p2-export").absolutePath, "name" to "sessiz"))
        } finally { s.sink = null }
        check(got.isEmpty()) { "belirteçsiz bildirim gitti" }
        val stdio = stdioProgress(pid)
        return "süreç içi ${vals.size} bildirim $vals; stdio: $stdio"
    }

    /** Köprü sınavı için geçici bir proje kaydeder; proje dosyası kapanışta silinir. */
    fun bridgeProject(): String {
        // The project is saved to the shared store with 24 frames and ensured ids. A shutdown hook
        // deletes its file when the JVM exits, because made does not track it.
        val p = Templates.create(TemplateKind.CAT, "Köprü ilerleme", Aspect.LANDSCAPE, 12, -1, null)
        McpTools.ensureFrames(p, 24)
        Ids.ensure(p)
        OpsHub.store.save(p)
        Runtime.getRuntime().addShutdownHook(Thread { File(AppDirs.files, "projects/${p.id}.json").delete() })
        return p.id
    }

    /** Ayrı bir --mcp süreci başlatır, stdio üzerinden belirteçli GIF ihracatı ister; ilerleme bildirimlerinin belirteçle gelip sonucun en sonda olduğunu denetler. */
    fun stdioProgress(pid: String): String {
        // Messages go out as newline-delimited JSON and are flushed one by one so that the child
        // process reads each request at once.
        fun send(w: BufferedWriter, o: JSONObject) {
            w.write(o.toString())
            w.newLine()
            w.flush()
        }

        // Prefers the executable of the running JVM and falls back to bin/java under java.home.
        val java0 = ProcessHandle.current().info().command().orElse(File(System.getProperty("java.home"), "bin/java").path)
        // The child process uses the same class path, runs headless with UTF-8 encoding and starts
        // the main entry in --mcp mode.
        val cmd = arrayOf(java0, "-Djava.awt.headless=true", "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), "com.dorviren.jointo.MainKt", "--mcp")
        val pb = ProcessBuilder(*cmd)
        // Pointing the child's data-directory variable at this process's data folder lets it open
        // the project saved here by id.
        pb.environment()["JOINTO_DATA"] = AppDirs.data.absolutePath
        pb.redirectError(File(AppDirs.data, "p2-stdio.log"))
        val p = pb.start()
        val w = p.outputStream.bufferedWriter()
        val r = p.inputStream.bufferedReader()
        // Each readLine after initialize and open_project takes one reply line;
        // notifications/initialized gets no reply, so nothing is read after it.
        try {
            send(w, req("initialize", j("protocolVersion" to "2025-06-18", "clientInfo" to j("name" to "p2-stdio"))))
            r.readLine()
            send(w, JSONObject().put("jsonrpc", "2.0").put("method", "notifications/initialized"))
            send(w, req("tools/call", j("name" to "open_project", "arguments" to j("project" to pid, "show_in_editor" to false))))
            r.readLine()
            // The progress token is a number here, and the check later reads it back with getInt.
            val id = requestId + 1
            val tok = 77
            send(w, req("tools/call", j(
                "name" to "export",
                "arguments" to j("format" to "gif", "size" to 160, "path" to File(AppDirs.data, "p2-export").absolutePath, "name" to "stdio"),
                "_meta" to j("progressToken" to tok))))
            val lines = mutableListOf<JSONObject>()
            // Lines are collected until the reply carrying the export's id arrives, or until end
            // of stream. In the end-of-stream case the last line is not a result, and the check
            // fails.
            while (true) {
                val l = r.readLine() ?: break
                val o = JSONObject(l)
                lines += o
                if (o.opt("id") == id) break
            }
            val prog = lines.filter { it.optString("method") == "notifications/progress" }
            // Every progress notification must carry the numeric token, and the final collected
            // line must be the result, so progress came before it.
            check(prog.isNotEmpty() && prog.all { it.getJSONObject("params").getInt("progressToken") == tok }
                && lines.last().has("result")) { "stdio ilerleme: $lines" }
            return "${prog.size} satır, sonuç sonda (${if (McpHttp.running) "köprü SSE" else "başsız"})"
        } finally { runCatching { w.close() }; p.destroy() }
    }

    /** HTTP üzerinden belirteçli GIF ihracatının SSE olarak aktığını ve ilerleme olaylarından sonra sonucun en sonda geldiğini; belirteçsiz isteğin düz JSON döndüğünü denetler. */
    fun httpProgress(): String {
        // The HTTP server has to start; each POST then goes to /mcp on the loopback address.
        check(McpHttp.start()) { "HTTP kapalı" }
        val hc = HttpClient.newHttpClient()
        // Only tools/call requests also accept text/event-stream, so other requests are answered
        // with plain JSON. The session header is added once a session id is known.
        fun post(body: JSONObject, sid: String? = null): HttpResponse<String> =
            hc.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:${McpHttp.port}/mcp")).header("Content-Type", "application/json")
                .header("Accept", if (body.optString("method") == "tools/call") "application/json, text/event-stream" else "application/json")
                .apply { if (sid != null) header("Mcp-Session-Id", sid) }
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                HttpResponse.BodyHandlers.ofString())
        // The session id comes from the Mcp-Session-Id header of the initialize response;
        // orElseThrow fails if the header is absent.
        val sid = post(req("initialize", j("protocolVersion" to "2025-06-18", "clientInfo" to j("name" to "p2-http")))).headers().firstValue("Mcp-Session-Id").orElseThrow()
        // create_project is sent without a token, so its body is read as a plain JSON-RPC reply,
        // and the project id is taken from the JSON in its first content entry.
        val pid = JSONObject(JSONObject(post(req("tools/call", j("name" to "create_project", "arguments" to j("name" to "HTTP ilerleme", "frames" to 24))), sid).body())
            .getJSONObject("result").getJSONArray("content").getJSONObject(0).getString("text")).getString("project_id")
        made += pid
        post(req("tools/call", j("name" to "add_puppet", "arguments" to j("kind" to "robo"))), sid)
        val out = File(AppDirs.data, "p2-export"); out.mkdirs()
        val resp = post(req("tools/call", j(
            "name" to "export", "arguments" to j("format" to "gif", "size" to 160, "path" to out.absolutePath, "name" to "http"),
            "_meta" to j("progressToken" to "h1"))), sid)
        // SSE events are split on blank lines; the text after the first "data:" in each event is
        // parsed as one JSON message.
        val events = resp.body().split("\n\n").filter { it.contains("data:") }.map { JSONObject(it.substringAfter("data:").trim()) }
        check((resp.headers().firstValue("Content-Type").orElse("")).startsWith("text/event-stream")) { "SSE değil" }
        val prog = events.filter { it.optString("method") == "notifications/progress" }
        // Progress events must exist, and the first event with a result must be the last one, so
        // the result arrives after all progress.
        check(prog.isNotEmpty() && events.last().has("result")
            && events.indexOfFirst { it.has("result") } == events.size - 1) { "SSE sırası: ${resp.body().take(300)}" }
        // Belirteçsiz istek: sunucu düz JSON dönmeli
        val plain = post(req("tools/call", j("name" to "render_frame", "arguments" to j("frame" to 0, "width" to 64))), sid)
        check((plain.headers().firstValue("Content-Type").orElse("")).startsWith("application/json")) { "belirteçsiz SSE" }
        return "SSE: ${prog.size} ilerleme olayı + sonuç; belirteçsiz düz JSON"
    }

    // ---- Efekt tutamaçları: dönüşüm matrisi ----
    private fun fxHandles(): String {
        // The camera track holds one STEP key with x 2320 and zoom 1, and the world is 3600×720.
        val p = Templates.create(TemplateKind.BLANK, "Efekt tutamağı", Aspect.LANDSCAPE, 12, -1, null)
        McpTools.ensureFrames(p, 6)
        p.world = WorldRect(0f, 0f, 3600f, 720f)
        p.tracks.add(Track(-100000, mutableListOf(Key(0f, floatArrayOf(2320f, 0f, 1f, 0f), Ease.STEP))))
        // The screen-fixed confetti sits at fractions 0.5 and 0.3 of the frame, which is (640,
        // 216) on a 1280×720 canvas.
        val e = Effect.create(FxKind.CONFETTI, 0f, 1f).apply { screen = true; x = 0.5f; y = 0.3f }
        p.fx.add(e)
        val st = EditorState(p, OpsHub.store).apply { frozen = true; selFx = e.id }
        // kamera x=2320: ekrandaki fx merkezi (640,216) dünyada (2960,216) olur
        val m: Matrix = st.screenFxMatrix(e)!!
        val c = floatArrayOf(640f, 216f)
        m.mapPoints(c)
        check(abs(c[0] - 2960f) < 0.5f && abs(c[1] - 216f) < 0.5f) { "eşleme ${c.toList()}" }
        // The mapped centre grabs the MOVE handle. The same point in canvas coordinates, unmapped,
        // must hit nothing, so the handles follow the camera frame.
        check(st.fxGrabAt(c[0], c[1], 10f, 35f) == FxGrab.MOVE) { "merkez tutamacı yakalanmadı" }
        check(st.fxGrabAt(640f, 216f, 10f, 35f) == FxGrab.NONE) { "tuval çerçevesinde tutamak kaldı" }
        // sürükleme: +128,+72 ekran px → x 0.6, y 0.4
        check(st.beginFxDrag(c[0], c[1], 10f, 35f)) { "sürükleme başlamadı" }
        st.dragFx(c[0] + 128f, c[1] + 72f)
        st.endFxDrag()
        check(abs(e.x - 0.6f) < 0.002f && abs(e.y - 0.4f) < 0.002f) { "sürükleme sonrası ${e.x}, ${e.y}" }
        // 2× yakın kamerada tutamak yine yakalanır
        p.tracks.clear()
        // A key with zoom 2 at x 1000 replaces the camera, and the effect's screen point is mapped
        // again; a grab 4 px off that point must still hit MOVE.
        p.tracks.add(Track(-100000, mutableListOf(Key(0f, floatArrayOf(1000f, 0f, 2f, 0f), Ease.STEP))))
        val c2 = floatArrayOf(e.x * 1280f, e.y * 720f)
        st.screenFxMatrix(e)!!.mapPoints(c2)
        check(st.fxGrabAt(c2[0] + 4f, c2[1], 10f, 35f) == FxGrab.MOVE) { "yakın kamerada" }
        // sahne efekti: matris yok, dünya konumunda yakalanır
        e.screen = false
        check(st.screenFxMatrix(e) == null && st.fxGrabAt(e.x * 1280f, e.y * 720f, 10f, 35f) == FxGrab.MOVE) {
            "sahne efekti"
        }
        return "merkez (640,216) → dünya (${c[0].toInt()},${c[1].toInt()}); sürükleme → x " +
            "%.2f".format(0.6f) + ", y " + "%.2f".format(0.4f) + "; 2× yakınlıkta isabet"
    }

    // ---- tools/list boyutu: çekirdek profilin boyu sınırlanır ----
    private fun listSize(): String {
        // The session is limited to the core profile before the first tools/list.
        val s = session(); s.profiles = setOf("core")
        fun list(): JSONObject =
            McpServer.handle(req("tools/list"), s)!!.getJSONObject("result")
        val core = list()
        val arr = core.getJSONArray("tools")
        val names = (0 until arr.length()).map { arr.getJSONObject(it).getString("name") }
        // The core list must contain storyboard and add_voice but not the studio-only skin_puppet.
        check(names.contains("storyboard") && names.contains("add_voice") && !names.contains("skin_puppet")) {
            "core: $names"
        }
        // The size is the character length of the whole result JSON. If the limit is exceeded, the
        // message lists the 12 largest tool entries.
        val coreSize = core.toString().length
        val big = (0 until arr.length()).map { arr.getJSONObject(it) }
            .sortedByDescending { it.toString().length }
            .take(12).map { "${it.getString("name")} ${it.toString().length}" }
        check(coreSize <= 35_314) { "core tools/list $coreSize karakter (> %50 sınırı); en büyükler: $big" }
        // After each profile change drain is called on the session before the list is fetched
        // again; studio must add skin_puppet.
        McpServer.setProfiles(s, setOf("core", "studio")); McpServer.drain(s)
        val studio = list().toString()
        check(studio.contains("\"skin_puppet\"")) { "studio: skin_puppet yok" }
        McpServer.setProfiles(s, setOf("core", "all")); McpServer.drain(s)
        val all = list()
        // seçili araçların tek tek boyları
        val minTools = listOf("storyboard", "add_voice", "skin_puppet", "set_background")
        // The sizes of four named tools are read from the all-profile list; first throws if one of
        // them is missing.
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
        // Draws onto a new ARGB bitmap of the given size and saves it under name; save recycles
        // the bitmap.
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        draw(Canvas(bmp))
        return save(bmp, name)
    }

    // a ile b arasında, s bitinden başlayan renk kanalını t oranında karıştırır
    private fun blendChannel(a: Int, t: Float, b: Int, s: Int): Int =
        (((a shr s and 0xFF) * (1 - t) + (b shr s and 0xFF) * t).toInt()) shl s

    // dikey renk geçişli arka katman
    private fun paintGradientLayer(c: Canvas) {
        // One-pixel rows across the 1200-wide sky, blended top to bottom over 400 rows.
        for (y in 0 until 400) {
            c.drawRect(0f, y.toFloat(), 1200f, y + 1f, paint(blend(-9455617, -9824, y / 400f)))
        }
    }

    // pencereli bina dizisi
    private fun paintBuildingLayer(c: Canvas) {
        var x = 0f
        var k = 0
        while (x < 1600f) {
            // Building height cycles with k: k=0 gives 80, k=1 gives 80+((41)%6)·30 = 230.
            // Buildings are 90 wide with a 20 px gap, so 15 of them start before 1600.
            val h = 80f + k * 41 % 6 * 30f
            c.drawRect(x, 300f - h, x + 90f, 300f, paint(if (k % 2 == 0) -10589272 else -8680496))
            // Two window columns at x+14 and x+52; rows start 10 px under the roof and stop before
            // y 285. For k=0 (roof at 220) the rows are at 230, 256 and 282.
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
        // The road fills y 20–120, leaving the top 20 rows transparent. Its 60 px lane dashes at y
        // 66–74 repeat every 120 px.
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
        synchronized(got) { got.add(message) }
    }

    private fun collectLaterProgress(got: MutableList<JSONObject>, message: JSONObject) {
        synchronized(got) { got.add(message) }
    }

    // ---- taşıma: stdio ve HTTP ----
    private fun stdioSend(w: BufferedWriter, o: JSONObject) {
        w.write(o.toString())
        w.write("\n")
        w.flush()
    }

    private fun httpPost(c: HttpClient, body: JSONObject, sid: String? = null): HttpResponse<String> {
        val builder = HttpRequest.newBuilder(URI(McpHttp.url))
            .header("Content-Type", "application/json")
            .header("Accept", "application/json, text/event-stream")
            .header("Authorization", "Bearer " + McpHttp.token)
        if (sid != null) builder.header("Mcp-Session-Id", sid)
        return c.send(
            builder.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
            HttpResponse.BodyHandlers.ofString()
        )
    }
}
