/*
 * Drives end-to-end checks of the film and 3D scene tools using only JSON-RPC tool calls to
 * McpServer. Outcomes are read back from returned state, from rendered PNG frames decoded into
 * pixel arrays, from audio mixes, or from a probed MP4. Each scenario opens its own initialized
 * session. It creates projects and films through helpers that record their ids in shared lists,
 * and it asserts with check, so the first mismatch throws with the offending JSON. The run entry
 * point executes the scenarios in a fixed order and, in a finally block, deletes every recorded
 * project file and purges every recorded film.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import com.dorviren.jointo.gfx.Canvas
import com.dorviren.jointo.gfx.Paint
import com.dorviren.jointo.scene3d.Gl3D
import com.dorviren.jointo.scene3d.UserLibrary3D
import com.dorviren.jointo.scene3d.mocap.HumanoidPose
import com.dorviren.jointo.scene3d.mocap.MocapRecorder
import com.dorviren.jointo.scene3d.mocap.Quat
import com.dorviren.jointo.scene3d.mocap.Vec3
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Film ve 3B + mocap araçlarını yalnızca araç çağrılarıyla kullanan uçtan uca
 * kontroller. Her senaryo motorun ürettiği görüntü, parlaklık ya da ses üzerinden okunur.
 */
object McpFilm3DTest {

    /**
     * Shared JSON-RPC id counter across all sessions; it is pre-incremented, so the first request
     * carries id 5001.
     */
    private var requestId = 5000
    /**
     * Ids of projects created during the run, including ones made indirectly by image import or
     * aspect changes; cleanup deletes their files and empties the list.
     */
    private val projects = mutableListOf<String>()
    /**
     * Ids of films created during the run, including aspect copies; cleanup deletes and purges
     * each one whether it sits in the active list or the trash.
     */
    private val films = mutableListOf<String>()

    /**
     * Builds a JSON-RPC 2.0 envelope with a fresh id; params defaults to an empty object, so calls
     * without arguments still send a params field.
     */
    private fun req(method: String, params: JSONObject = JSONObject()): JSONObject =
        JSONObject().put("jsonrpc", "2.0").put("id", ++requestId).put("method", method).put("params", params)

    /**
     * Creates a session and sends the initialize request on it before returning it, so every
     * scenario's tool calls go to an initialized session; the initialize response itself is
     * ignored.
     */
    private fun session(): McpSession {
        val s = McpServer.newSession()
        McpServer.handle(
            req(
                "initialize",
                JSONObject().put("protocolVersion", "2025-06-18").put("capabilities", JSONObject())
                    .put("clientInfo", JSONObject().put("name", "filmmcp").put("version", "1")),
            ), s,
        )
        return s
    }

    /**
     * Returns the result object only on success. It throws IllegalStateException in three cases:
     * when there is no response, when the response carries a protocol-level error object, or when
     * the result is flagged isError, whose text is quoted in the message.
     */
    private fun call(s: McpSession, tool: String, args: JSONObject = JSONObject()): JSONObject {
        val r = McpServer.handle(req("tools/call", JSONObject().put("name", tool).put("arguments", args)), s)
            ?: throw IllegalStateException("yanıt yok")
        r.optJSONObject("error")?.let { throw IllegalStateException("$tool: ${it.optString("message")}") }
        val res = r.getJSONObject("result")
        if (res.optBoolean("isError")) throw IllegalStateException("$tool hata: ${text(res)}")
        return res
    }

    /** Beklenen hata: mesajı döndürür. */
    private fun fail(s: McpSession, tool: String, args: JSONObject): String {
        // Mirror image of call: a protocol error message or an isError text is returned as the
        // expected outcome, while a successful result throws, quoting up to 200 characters of its
        // text so a missing validation shows up.
        val r = McpServer.handle(req("tools/call", JSONObject().put("name", tool).put("arguments", args)), s)
            ?: throw IllegalStateException("yanıt yok")
        r.optJSONObject("error")?.let { return it.optString("message") }
        val res = r.getJSONObject("result")
        if (!res.optBoolean("isError")) throw IllegalStateException("$tool hata vermedi: ${text(res).take(200)}")
        return text(res)
    }

    /**
     * Returns the text of the first content item typed text; Kotlin's first throws
     * NoSuchElementException when there is none, so a result without text fails loudly.
     */
    private fun text(res: JSONObject): String {
        val c = res.getJSONArray("content")
        return (0 until c.length()).map { c.getJSONObject(it) }.first { it.optString("type") == "text" }
            .getString("text")
    }

    /**
     * The tools return their payload as JSON serialized into the text content, so this parses that
     * text back into an object.
     */
    private fun json(res: JSONObject) = JSONObject(text(res))

    /** Çiftlerden JSON nesnesi; null değerler JSONObject.NULL olur. */
    private fun pairsToJson(vararg kv: Pair<String, Any?>): JSONObject =
        JSONObject().also { o -> kv.forEach { (k, v) -> o.put(k, v ?: JSONObject.NULL) } }

    /**
     * Absolute tolerance test; near(3.96, 4.0, 0.05) is true because the gap 0.04 is within 0.05.
     */
    private fun near(a: Double, b: Double, eps: Double) = abs(a - b) <= eps

    /**
     * Decodes the first image content item from base64 into a Bitmap; bytes that Bitmap.decode
     * cannot read raise IllegalStateException.
     */
    private fun image(res: JSONObject): Bitmap {
        val c = res.getJSONArray("content")
        val img = (0 until c.length()).map { c.getJSONObject(it) }.first { it.optString("type") == "image" }
        val bytes = Base64.getDecoder().decode(img.getString("data"))
        return Bitmap.decode(bytes) ?: throw IllegalStateException("PNG çözülemedi")
    }

    /**
     * Copies all pixels into a row-major ARGB int array with stride equal to the width, so index y
     * * width + x addresses a pixel; every metric below works on this layout.
     */
    private fun pixels(b: Bitmap) = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }

    // ── Ölçüler ────────────────────────────────────────────────────────────────

    /** Her kanalı hedef renge [tol] kadar yakın piksellerin oranı. */
    private fun share(px: IntArray, c: Int, tol: Int): Float {
        // A pixel counts when red, green and blue each lie within tol of the target, and alpha is
        // ignored. Example: pixel 0xFF30A070 against target 0xFF20A060 with tol 40 differs by 16,
        // 0 and 16, so it counts. The result is the counted fraction of all pixels.
        var n = 0
        for (p in px) {
            if (abs(((p shr 16) and 0xFF) - ((c shr 16) and 0xFF)) <= tol &&
                abs(((p shr 8) and 0xFF) - ((c shr 8) and 0xFF)) <= tol &&
                abs((p and 0xFF) - (c and 0xFF)) <= tol
            ) n++
        }
        return n.toFloat() / px.size
    }

    /**
     * Fraction of pixels whose summed absolute RGB difference exceeds 30: channel gaps of 10, 10
     * and 11 sum to 31 and count as changed, while 10, 10 and 10 do not. Both arrays come from
     * frames of equal size, since indices of a are used on b.
     */
    private fun diff(a: IntArray, b: IntArray): Float {
        var d = 0
        for (i in a.indices) {
            val p = a[i]
            val q = b[i]
            if (abs(((p shr 16) and 0xFF) - ((q shr 16) and 0xFF)) +
                abs(((p shr 8) and 0xFF) - ((q shr 8) and 0xFF)) +
                abs((p and 0xFF) - (q and 0xFF)) > 30
            ) d++
        }
        return d.toFloat() / a.size
    }

    /**
     * Mean brightness on a 0 to 255 scale using the standard 0.299, 0.587 and 0.114 weights for
     * red, green and blue; pure white gives 255 and pure green about 149.7.
     */
    private fun luma(px: IntArray): Double {
        var s = 0.0
        for (p in px) s += 0.299 * ((p shr 16) and 0xFF) + 0.587 * ((p shr 8) and 0xFF) + 0.114 * (p and 0xFF)
        return s / px.size
    }

    /** Parlaklığın standart sapması; düz renkli bir karede sıfıra yakındır. */
    private fun spread(px: IntArray): Double {
        // Population standard deviation: the mean luma is computed first, then the root of the
        // mean squared distance of each pixel's luma from it. A frame that is half black and half
        // white gives 127.5.
        val m = luma(px)
        var s = 0.0
        for (p in px) {
            val l = 0.299 * ((p shr 16) and 0xFF) + 0.587 * ((p shr 8) and 0xFF) + 0.114 * (p and 0xFF)
            s += (l - m) * (l - m)
        }
        return sqrt(s / px.size)
    }

    // ── Dosya üreticiler ───────────────────────────────────────────────────────

    private val dir get() = File(AppDirs.data, "mcp-film3d").apply { mkdirs() }

    /** 16-bit mono PCM WAV. */
    private fun wav(name: String, secs: Float, hz: Float = 440f, amp: Float = 0.5f): File {
        // Fixed rate of 22050 Hz. With one channel and 16 bits, each sample takes two bytes, so
        // one second gives n = 22050 samples and 44100 data bytes.
        val rate = 22050
        val n = (secs * rate).toInt()
        val body = ByteArrayOutputStream()
        // Writes the low bytes of v in little-endian order, as RIFF requires; for negative samples
        // the two's-complement low bytes form the correct signed 16-bit value.
        fun int(v: Int, bytes: Int) {
            for (i in 0 until bytes) body.write((v shr (8 * i)) and 0xFF)
        }
        body.write("RIFF".toByteArray())
        // The RIFF chunk size is the file length minus its 8-byte header, that is 36 bytes of
        // header fields plus the data; one second gives 36 + 44100 = 44136.
        int(36 + n * 2, 4)
        body.write("WAVE".toByteArray())
        body.write("fmt ".toByteArray())
        // fmt chunk fields in order: chunk size 16, format 1 (integer PCM), one channel, sample
        // rate, byte rate rate * 2, block align 2 and 16 bits per sample.
        int(16, 4); int(1, 2); int(1, 2); int(rate, 4); int(rate * 2, 4); int(2, 2); int(16, 2)
        body.write("data".toByteArray())
        int(n * 2, 4)
        for (i in 0 until n) {
            // A sine at hz scaled by amp of the 16-bit peak; the default amp 0.5 gives peaks of
            // about 16383.
            val v = (sin(2 * PI * hz * i / rate) * amp * Short.MAX_VALUE).toInt()
            int(v, 2)
        }
        val f = File(dir, name)
        f.writeBytes(body.toByteArray())
        return f
    }

    /**
     * Writes a 320x180 PNG filled with color, with a white circle of radius 50 at the centre. The
     * circle covers about 7854 of 57600 pixels, roughly 14%, so about 86% keeps the fill colour,
     * which the filmClips frame check relies on when it asks for more than 30%.
     */
    private fun png(name: String, color: Int): File {
        val b = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        c.drawColor(color)
        c.drawCircle(160f, 90f, 50f, Paint(1).apply { this.color = 0xFFFFFFFF.toInt() })
        val f = File(dir, name)
        f.writeBytes(McpTools.png(b))
        // The bitmap is released once its PNG bytes are written; callers only use the returned
        // File.
        b.recycle()
        return f
    }

    // ── Geri dönüşümsüz temizlik ───────────────────────────────────────────────

    private fun cleanup() {
        // Project files are removed directly from the projects folder by id.
        projects.forEach { File(AppDirs.files, "projects/$it.json").delete() }
        projects.clear()
        // Films are looked up in both the active list and the trash, because filmAspect moves
        // films to the trash before cleanup runs.
        val all = OpsHub.films.list() + OpsHub.films.trashed().map { it.film }
        films.forEach { id ->
            all.filter { it.id == id }.forEach { OpsHub.films.delete(it, false) }
            OpsHub.films.purge(id)
        }
        films.clear()
    }

    // ── Ortak kurulum ──────────────────────────────────────────────────────────

    private fun project(s: McpSession, name: String, vararg kv: Pair<String, Any?>): String {
        // Passes extra pairs such as aspect, fps, frames or background to create_project and
        // records the id for cleanup. The later add_shape and add_puppet calls in the scenarios
        // pass no project id and come right after this call.
        val id = json(call(s, "create_project", pairsToJson("name" to name, *kv))).getString("project_id")
        projects += id
        return id
    }

    /**
     * The film tools called after this pass no film id, so they act on the film the session has
     * selected; filmAspect confirms that selection until the film is trashed.
     */
    private fun film(s: McpSession, name: String, aspect: String = "landscape"): String {
        val id = json(call(s, "film_create", pairsToJson("name" to name, "aspect" to aspect))).getString("film_id")
        films += id
        return id
    }

    /**
     * State of the selected film as parsed JSON; it fails through call when no film is selected.
     */
    private fun fstate(s: McpSession) = json(call(s, "film_get_state"))

    /**
     * Shot objects in the order the state lists them; each call fetches fresh state, so the result
     * reflects the latest edit.
     */
    private fun shots(s: McpSession) = fstate(s).getJSONArray("shots").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    // ── Giriş ──────────────────────────────────────────────────────────────────

    fun run(outDir: File, check: (String, () -> String) -> Unit) {
        // Output folder for the artefacts kept by the end-to-end scenarios: rendered frames, a
        // decoded MP4 frame and the exported MP4.
        val root = File(outDir, "mcp-film3d").apply { mkdirs() }
        // Scenarios run sequentially through the supplied check callback, which receives a label
        // and a block returning a summary; cleanup in finally runs even if the callback rethrows a
        // failure.
        try {
            check("mcp film / 3B: geri alma etiketleri beş dilde") { labels() }
            check("mcp film: durum, medya, klip kırp / hız / böl / taşı / çoğalt / sil, kare") { filmClips() }
            check("mcp film: yazı (konum, renkler, tipografi, efektler), karakter üst izi, sesler, ad, geri al") { filmLayers() }
            check("mcp film: oran (yerinde / kopya), filmi çöpe taşı") { filmAspect() }
            check("mcp film uçtan uca: 10 sn film yalnızca MCP ile (2 çekim, renkli başlık, geçiş, müzik + ses kısma, MP4)") { filmEndToEnd(root) }
            check("mcp 3B: durum, dönüştür, çoğalt / sil, anahtar, kemik, yol, klip, kamera, görünüm, eşleme, içe aktarma, mocap") { scene3dTools() }
            check("mcp 3B uçtan uca: yolda yürüyen karakter, kamera, ışık, kare çizimi ve piksel denetimi") { scene3dEndToEnd(root) }
        } finally {
            cleanup()
        }
    }

    // ── Geri alma etiketleri ───────────────────────────────────────────────────

    private fun labels(): String {
        // Collects every distinct literal passed to tr(...) in the two tool source files. The
        // lookbehind skips calls preceded by a letter or dot, so attr(" or obj.tr(" are not
        // matched. A missing file contributes nothing, which the size check then reports.
        val used = listOf(McpFilmMore::class, McpScene3DMore::class).flatMap { k ->
            val f = File("src/main/kotlin/com/dorviren/jointo/${k.simpleName}.kt")
            val src = if (f.isFile) f.readText() else null
            if (src != null) Regex("""(?<![A-Za-z.])tr\("([^"]+)"\)""").findAll(src).map { it.groupValues[1] }.toList()
            else emptyList()
        }.distinct()
        // At least 20 labels are required, so an unreadable source cannot pass with an empty list.
        check(used.size >= 20) { "kaynak okunamadı (${used.size} etiket)" }
        // The current language is saved and restored in finally, so later scenarios see the same
        // language even when a check fails.
        val saved = I18n.lang
        try {
            for (l in listOf(Lang.EN, Lang.DE, Lang.FR, Lang.ES)) {
                I18n.set(l)
                // A label counts as untranslated when tr returns it unchanged under the chosen
                // language.
                val miss = used.filter { tr(it) == it }
                check(miss.isEmpty()) { "${l.code}: çevrilmemiş: $miss" }
            }
        } finally {
            I18n.set(saved)
        }
        // Each FilmMcpRows entry must hold exactly five non-blank strings.
        check(FilmMcpRows.all { it.size == 5 && it.all(String::isNotBlank) }) { "eksik satır" }
        return "${used.size} etiket, ${FilmMcpRows.size} yeni satır"
    }

    // ── Film: oturum, medya, klip üstünde işlem ────────────────────────────────

    private fun filmClips(): String {
        val s = session()
        // A 24-frame project at 12 fps lasts 2 s; together with the 2 s title shot created next,
        // the film totals 4 s, which the first state check expects.
        val pid = project(s, "Film sahnesi ğüş", "aspect" to "landscape", "fps" to 12, "frames" to 24, "background" to "#3060C0")
        call(s, "add_shape", pairsToJson("shape" to "star"))
        film(s, "MCP klipler")
        val a = json(call(s, "film_add_shot", pairsToJson("project" to pid))).getString("shot_id")
        // A title shot is built from title, seconds and color, with no project behind it.
        val b = json(call(s, "film_add_shot", pairsToJson("title" to "Başlık", "seconds" to 2, "color" to "#2040FF"))).getString("shot_id")

        var st = fstate(s)
        check(st.getJSONArray("shots").length() == 2 && near(st.getDouble("seconds"), 4.0, 0.05)) { "durum: $st" }

        // Sondan uzatma ve hızlandırma.
        var r = json(call(s, "film_update_shot", pairsToJson("shot" to a, "length" to 4)))
        // Lengthening the 2 s shot to 4 s runs past the source end, which the response shows as a
        // negative trim_out.
        check(near(r.getDouble("length"), 4.0, 0.01) && r.getDouble("trim_out") < 0) { "sondan uzatma: $r" }
        // Halving the speed doubles the playback time: 4 s at 0.5 becomes 8 s.
        r = json(call(s, "film_update_shot", pairsToJson("shot" to a, "speed" to 0.5)))
        check(near(r.getDouble("length"), 8.0, 0.01)) { "hız: $r" }
        // Baştan kırpma ve seste / döngüde alanlar birlikte.
        r = json(
            call(
                s,
                "film_update_shot",
                pairsToJson("shot" to a, "speed" to 1, "reset_trim" to true, "trim_in" to 0.5, "volume" to 0.7, "muted" to true, "repeat" to 2),
            ),
        )
        // Trim, volume, mute and repeat all arrive in one update; the length and trim_in are
        // checked here, and the other fields are checked on the shot state next.
        check(near(r.getDouble("trim_in"), 0.5, 0.01) && near(r.getDouble("length"), 3.5, 0.01)) { "baştan kırpma + tekrar: $r" }
        val sh0 = shots(s).first { it.getString("id") == a }
        check(sh0.getBoolean("muted") && near(sh0.getDouble("volume"), 0.7, 0.01) && sh0.getInt("repeat") == 2) { "ses / tekrar: $sh0" }

        // Başlık: yalnızca süre ve içerik.
        r = json(call(s, "film_update_shot", pairsToJson("shot" to b, "seconds" to 3, "title" to "Yeni başlık", "subtitle" to "Alt", "color" to "#FF8800")))
        // Title shots take seconds directly, so the length becomes exactly 3 s.
        check(near(r.getDouble("length"), 3.0, 0.01)) { "başlık süresi: $r" }
        val t0 = shots(s).first { it.getString("id") == b }
        check(t0.getString("title") == "Yeni başlık" && t0.getString("color") == "#FF8800") { "başlık: $t0" }
        // Three rejections follow: speed 5 is out of range, a title on a project shot is refused,
        // and an unknown shot id is not found; each is matched by a message fragment.
        check(fail(s, "film_update_shot", pairsToJson("shot" to a, "speed" to 5)).contains("between")) { "hız sınırı" }
        check(fail(s, "film_update_shot", pairsToJson("shot" to a, "title" to "x")).contains("only for title")) { "başlık alanı sahnede" }
        check(fail(s, "film_update_shot", pairsToJson("shot" to "yok", "speed" to 1)).contains("not found")) { "bilinmeyen çekim" }

        // Taşıma ve bölme.
        r = json(call(s, "film_move_shot", pairsToJson("shot" to b, "to" to 0)))
        // Moving the title to index 0 puts it first in the returned order, so the film now starts
        // with its 3 s title.
        check(r.getJSONArray("order").getString(0) == b) { "taşıma: $r" }
        // At 1.0 s the playhead lies inside the 3 s title at the front, so that shot is split in
        // two, giving three shots.
        r = json(call(s, "film_split", pairsToJson("at" to 1.0)))
        check(r.getString("kind") == "shot" && shots(s).size == 3) { "bölme: $r" }
        val second = r.getString("new_id")
        // The second piece must begin with a cut, so the seam plays without a transition.
        check(shots(s).first { it.getString("id") == second }.getString("transition") == "cut") {
            "bölünen parçanın girişi kesme değil"
        }
        // At 0.05 s the split point is too close to the start of the title, so the tool refuses
        // it.
        check(fail(s, "film_split", pairsToJson("at" to 0.05, "id" to b)).contains("inside")) { "uca yakın bölme" }

        // Çoğaltma: kopya özgün çekimin hemen ardından gelir.
        val dup = json(call(s, "film_duplicate", pairsToJson("id" to a))).getString("new_id")
        // After the split there are three shots, so the duplicate makes four, and it must sit
        // directly after its original.
        check(shots(s).size == 4 && shots(s).indexOfFirst { it.getString("id") == dup } ==
            shots(s).indexOfFirst { it.getString("id") == a } + 1) { "çoğaltma" }

        // Medya içe aktarma: video, görsel ve ses.
        val vf = File(dir, "klip.mp4")
        VideoBench.make(vf, 320, 176, 1.5f, 24)
        // Each import reports a kind: the video becomes a shot, the still image becomes a scene
        // shot backed by a new project, and the WAV becomes a sound.
        val v = json(call(s, "film_add_media", pairsToJson("path" to vf.absolutePath, "transition" to "fade")))
        check(v.getString("kind") == "video") { "video: $v" }
        val im = json(call(s, "film_add_media", pairsToJson("path" to png("görsel.png", 0xFF20A060.toInt()).absolutePath, "at" to 0)))
        check(im.getString("kind") == "scene" && im.has("project_id")) { "görsel: $im" }
        // Görselin ürettiği sahneyi geri dönüşümsüz temizlemek için izle.
        projects += im.getString("project_id")
        // The 1 s WAV is placed at 2 s, and its reported duration is checked within 0.05 s.
        val au = json(call(s, "film_add_media", pairsToJson("path" to wav("ses.wav", 1f).absolutePath, "start" to 2)))
        check(near(au.getDouble("seconds"), 1.0, 0.05)) { "ses: $au" }
        st = fstate(s)
        // The image was inserted at index 0, and the WAV is the only sound.
        check(st.getJSONArray("shots").getJSONObject(0).getString("id") == im.getString("shot_id") &&
            st.getJSONArray("sounds").length() == 1) { "medya durumu" }
        val junk = File(dir, "x.txt").apply { writeText("x") }
        // A plain text file is rejected as unsupported.
        check(fail(s, "film_add_media", pairsToJson("path" to junk.absolutePath)).contains("unsupported")) { "desteklenmeyen dosya" }

        // Silme.
        r = json(call(s, "film_delete_items", pairsToJson("ids" to JSONArray().put(dup).put(v.getString("shot_id")))))
        // Six shots before deletion (four, plus the video and the image) minus the duplicate and
        // the video leaves four.
        check(r.getInt("deleted") == 2 && shots(s).size == 4) { "silme: $r" }
        // A single unknown id string is rejected as not found.
        check(fail(s, "film_delete_items", pairsToJson("ids" to "yok")).contains("not found")) { "bilinmeyen kimlik" }

        // Kare.
        val b1 = image(call(s, "film_render_frame", pairsToJson("time" to 0.5, "width" to 320)))
        // At 0.5 s the first shot is the imported image. At width 320 the frame must be 180 high,
        // keeping 16:9, and more than 30% of its pixels must be within 40 per channel of the fill
        // green.
        check(b1.width == 320 && b1.height == 180 && share(pixels(b1), 0xFF20A060.toInt(), 40) > 0.3f) {
            "kare: görsel sahne görünmüyor"
        }
        // Time 999 lies outside the film, so the render is refused.
        check(fail(s, "film_render_frame", pairsToJson("time" to 999)).contains("between")) { "süre dışı kare" }

        return "${shots(s).size} çekim, kırp/uzat/hız/böl/taşı/çoğalt/sil ve video + görsel + ses eklendi"
    }

    // ── Film: yazı, üst iz ve ses katmanları ───────────────────────────────────

    /** Kimliği verilen yazının durumunu döndürür. */
    private fun filmLayersText(s: McpSession, tid: String): JSONObject {
        // Reads the texts from fresh state; first throws if the id is absent.
        val a = fstate(s).getJSONArray("texts")
        return (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("id") == tid }
    }

    /**
     * Exercises text, overlay, sound and music layers on a film whose only shot is a 6 s title
     * card, then renames the film and undoes. The text, overlay and sound ids created early are
     * reused throughout, so each step depends on the ones before it.
     */
    private fun filmLayers(): String {
        val s = session()
        // A portrait puppet project, used later as the overlay source.
        val host = project(s, "Anlatıcı", "aspect" to "portrait", "fps" to 12, "frames" to 12)
        call(s, "add_puppet", pairsToJson("kind" to "pitir"))
        film(s, "MCP katmanlar")
        call(s, "film_add_shot", pairsToJson("title" to "Kart", "seconds" to 6))

        val tid = json(
            call(
                s, "film_add_text",
                pairsToJson("text" to "Altyazı", "start" to 1, "length" to 3, "position" to "bottom", "text_color" to "#FFEE00", "line_height" to 1.2),
            ),
        ).getString("text_id")
        // A text added at position bottom without a style comes back as caption style.
        var x = filmLayersText(s, tid)
        check(x.getString("style") == "caption" && x.getString("text_color") == "#FFEE00" && near(x.getDouble("line_height"), 1.2, 0.01)) {
            "film_add_text: $x"
        }
        // One update changes content, position, colours and typography; moving to bottom_left
        // switches the style to lower, as the next check expects.
        call(s, "film_update_text", pairsToJson("id" to tid, "text" to "Merhaba Dünya", "position" to "bottom_left", "color" to "#112233", "text_color" to "#FFFFFF", "font" to "serif", "weight" to 700, "size" to 60, "align" to "right", "line_height" to 1.4, "sub" to "İkinci satır"))
        x = filmLayersText(s, tid)
        check(x.getString("text") == "Merhaba Dünya" && x.getString("style") == "lower" && x.getString("position") == "bottom_left" && x.getString("color") == "#112233") { "film_update_text: $x" }
        // The serif font is reported in state as bi:SERIF.
        check(x.getString("font") == "bi:SERIF" && x.getInt("weight") == 700 && near(x.getDouble("size"), 60.0, 0.01) && x.getString("align") == "right") { "tipografi: $x" }
        // The white text colour is reported in state but stored as null in the film snapshot.
        check(OpsHub.filmSnapshot(films.last()).texts.first { it.id == tid }.textColor == null) {
            "beyaz yazı rengi alan olarak kaldı (arayüz kuralı: beyaz = varsayılan)"
        }

        // Tipografiyi sıfırla.
        call(s, "film_update_text", pairsToJson("id" to tid, "reset_typography" to true))
        x = filmLayersText(s, tid)
        // Reset returns the font to null and the alignment to left.
        check(x.isNull("font") && x.getString("align") == "left") { "biçimi sıfırla: $x" }
        // top is not an accepted position for this text.
        check(fail(s, "film_update_text", pairsToJson("id" to tid, "position" to "top")).contains("position must be")) { "geçersiz konum" }

        var fx = json(
            call(
                s, "film_set_text_effects",
                pairsToJson("id" to tid, "shadow" to true, "band" to pairsToJson("color" to "#FF0000"), "arc" to true),
            ),
        ).getJSONObject("effects")
        // shadow true adds a shadow entry, band colour #FF0000 is stored as the ARGB int
        // 0xFFFF0000, and arc true becomes the value 420.
        check(fx.has("shadow") && fx.getJSONObject("band").getInt("c") == 0xFFFF0000.toInt() && fx.getDouble("arc") == 420.0) { "efektler: $fx" }
        // shadow false removes the key rather than storing false.
        fx = json(call(s, "film_set_text_effects", pairsToJson("id" to tid, "shadow" to false))).getJSONObject("effects")
        check(!fx.has("shadow")) { "gölge kaldırılmadı" }
        // clear drops every effect, leaving effects null.
        check(json(call(s, "film_set_text_effects", pairsToJson("id" to tid, "clear" to true))).isNull("effects")) { "efektleri temizle" }

        // Yazı animasyonu: giriş, vurgu ve çıkış yuvaları.
        val an0 = json(
            call(
                s, "film_set_text_animation",
                pairsToJson("id" to tid, "in" to "type", "emph" to "pulse", "out" to pairsToJson("preset" to "fade", "duration" to 5)),
            ),
        )
        // an holds the latest tool response, for the failure messages.
        var an = an0
        // The slots are read from the film snapshot; the out duration was requested as 5 but must
        // come back at most about 1.35 s.
        val anim = OpsHub.filmSnapshot(films.last()).texts.first { it.id == tid }.anim!!
        check(
            anim.inA?.k == AnimPreset.TYPE && anim.emph?.k == AnimPreset.PULSE &&
                anim.outA!!.dur <= 1.351f,
        ) { "yazı animasyonu: $an" }
        // Passing null for in and emph empties those slots, while the remaining out slot keeps
        // animation non-null.
        an = json(call(s, "film_set_text_animation", pairsToJson("id" to tid, "in" to null, "emph" to null)))
        check(
            OpsHub.filmSnapshot(films.last()).texts.first { it.id == tid }.anim?.inA == null &&
                !an.isNull("animation"),
        ) { "yuva kaldırma: $an" }
        // fade is not a valid emphasis preset.
        check(fail(s, "film_set_text_animation", pairsToJson("id" to tid, "emph" to "fade")).contains("not a")) { "yanlış yuva ön ayarı" }

        // Üst iz ve ses.
        val ov = json(
            call(
                s, "film_add_overlay",
                pairsToJson("project" to host, "start" to 0.5, "place" to "bottom_left", "scale" to 0.5, "say" to "Merhaba!"),
            ),
        ).getString("overlay_id")
        // Moves and rescales the overlay and sets its length and volume; the say text from
        // creation must survive the update.
        call(s, "film_update_overlay", pairsToJson("id" to ov, "place" to "top_right", "scale" to 0.6, "length" to 4, "volume" to 0.3))
        var o = fstate(s).getJSONArray("overlays").getJSONObject(0)
        check(o.getString("place") == "top_right" && near(o.getDouble("scale"), 0.6, 0.01) && near(o.getDouble("length"), 4.0, 0.01) &&
            o.getString("say") == "Merhaba!") { "üst iz: $o" }
        // Scale 3 is out of range.
        check(fail(s, "film_update_overlay", pairsToJson("id" to ov, "scale" to 3)).contains("between")) { "ölçek sınırı" }
        // Üst iz bölme: ikinci parça kırpılmış olarak başlar.
        var r = json(call(s, "film_split", pairsToJson("at" to 2.5, "id" to ov)))
        check(r.getString("kind") == "overlay" && fstate(s).getJSONArray("overlays").length() == 2) { "üst iz bölme: $r" }
        o = fstate(s).getJSONArray("overlays").getJSONObject(1)
        // The overlay started at 0.5 s, so splitting at 2.5 s makes the second piece start at 2.5
        // s with trim_in 2.5 - 0.5 = 2.0.
        check(near(o.getDouble("start"), 2.5, 0.01) && near(o.getDouble("trim_in"), 2.0, 0.01)) { "üst iz ikinci parça: $o" }

        // Yazı ve ses bölme.
        r = json(call(s, "film_split", pairsToJson("at" to 2.0, "id" to tid)))
        // The text spans 1 s to 4 s, so 2.0 s lies inside and yields two texts.
        check(r.getString("kind") == "text" && fstate(s).getJSONArray("texts").length() == 2) { "yazı bölme: $r" }
        // An 0.8 s WAV is added as a sound effect at 1 s.
        val sid = json(call(s, "film_add_sfx", pairsToJson("path" to wav("kayıt.wav", 0.8f).absolutePath, "start" to 1))).getString("sound_id")
        // The update moves the sound to 1.5 s, halves its volume and renames it.
        call(s, "film_update_sound", pairsToJson("id" to sid, "start" to 1.5, "volume" to 0.5, "name" to "Anlatım"))
        val so = fstate(s).getJSONArray("sounds").getJSONObject(0)
        check(near(so.getDouble("start"), 1.5, 0.01) && near(so.getDouble("volume"), 0.5, 0.01) && so.getString("name") == "Anlatım") { "ses: $so" }

        // Yazı, üst iz ve ses çoğaltma.
        for (id in listOf(tid, ov, sid)) json(call(s, "film_duplicate", pairsToJson("id" to id))).getString("new_id")
        val st = fstate(s)
        // Counts after duplication: texts go from 2 to 3, overlays from 2 to 3 and sounds from 1
        // to 2.
        check(st.getJSONArray("texts").length() == 3 && st.getJSONArray("overlays").length() == 3 && st.getJSONArray("sounds").length() == 2) {
            "çoğaltma: $st"
        }

        // Müzik eklenir, sonra kaldırılır.
        call(s, "film_add_music", pairsToJson("track" to "happy", "volume" to 0.6))
        // The music state carries a ducking description that must mention 40%.
        val ducking = fstate(s).getJSONObject("music").getString("ducking")
        check(ducking.contains("40%")) { "kısma bilgisi" }
        // music is passed as the id that removes the music track.
        call(s, "film_delete_items", pairsToJson("ids" to "music"))
        check(fstate(s).isNull("music")) { "müzik kaldırılmadı" }

        // Ad ve geri al.
        call(s, "film_rename", pairsToJson("name" to "Yeni ad ğüşİ"))
        check(fstate(s).getString("name") == "Yeni ad ğüşİ") { "ad" }
        // undo reverts the rename, restoring the name given at creation.
        call(s, "undo")
        check(fstate(s).getString("name") == "MCP katmanlar") { "geri al: ${fstate(s).getString("name")}" }
        return "yazı konumu / renkleri / tipografi / efektler, üst iz, bölme, sesler, çoğaltma, müzik kaldırma, ad ve geri alma"
    }

    // ── Film: kare oranı ───────────────────────────────────────────────────────

    private fun filmAspect(): String {
        val s = session()
        // A 6-frame project at 12 fps gives a 0.5 s shot.
        val pid = project(s, "Oran sahnesi", "aspect" to "landscape", "fps" to 12, "frames" to 6)
        call(s, "add_shape", pairsToJson("shape" to "heart"))
        val fid = film(s, "MCP oran")
        call(s, "film_add_shot", pairsToJson("project" to pid))
        // Yerinde oran değişikliği.
        var r = json(call(s, "film_set_aspect", pairsToJson("aspect" to "square")))
        // Square aspect is confirmed by equal width and height.
        check(r.getInt("width") == r.getInt("height")) { "yerinde oran: $r" }
        val sh = shots(s)[0]
        // If the in-place change gave the shot a different project, that project is recorded for
        // cleanup.
        if (sh.getString("project") != pid) projects += sh.getString("project")

        // Kopya: özgün film seçili kalır.
        val c = json(call(s, "film_set_aspect", pairsToJson("aspect" to "portrait", "mode" to "copy")))
        // The copy is a new film and is recorded for cleanup.
        films += c.getString("film_id")
        // The portrait copy is taller than it is wide, and the session still has the original film
        // selected.
        check(c.getInt("height") > c.getInt("width") && fstate(s).getString("id") == fid) { "kopya: $c" }
        // Projects behind the copy's shots that differ from the source project are recorded for
        // cleanup.
        OpsHub.films.load(c.getString("film_id"))!!.shots.filter { it.projectId != null }.forEach {
            if (it.projectId != pid) projects += it.projectId!!
        }
        // feed is not accepted as an aspect in copy mode.
        check(fail(s, "film_set_aspect", pairsToJson("aspect" to "feed", "mode" to "copy")).contains("copy aspect")) { "kopya oranı" }

        // Silme sonrası seçili film düşer.
        r = json(call(s, "film_trash", pairsToJson("film" to c.getString("film_id"))))
        // Trashing moves the copy out of the active list and into the trash.
        check(OpsHub.films.list().none { it.id == c.getString("film_id") } &&
            OpsHub.films.trashed().any { it.film.id == c.getString("film_id") }) { "çöp: $r" }
        // Without a film argument the selected original is trashed, after which get_state reports
        // that no film is selected.
        call(s, "film_trash")
        check(fail(s, "film_get_state", pairsToJson()).contains("no film selected")) { "silinen film seçili kaldı" }
        return "kare oranına çevrildi, dikey kopya oluştu, iki film çöpe taşındı"
    }

    // ── Uçtan uca film ─────────────────────────────────────────────────────────

    private fun filmEndToEnd(out: File): String {
        val s = session()
        // 12 frames at 12 fps make a 1 s project shot with a waving puppet.
        val pid = project(s, "Uçtan uca sahne", "aspect" to "landscape", "fps" to 12, "frames" to 12, "background" to "#2B6CD8")
        call(s, "add_puppet", pairsToJson("kind" to "pitir"))
        call(s, "apply_motion", pairsToJson("motion" to "wave", "mode" to "replace_all"))
        film(s, "Uçtan uca film")
        val a = json(call(s, "film_add_shot", pairsToJson("project" to pid))).getString("shot_id")
        // İki çekim geçişle; müzik, yazı ve anlatım.
        call(s, "film_update_shot", pairsToJson("shot" to a, "length" to 5))
        // The 1 s shot was lengthened to 5 s and is followed by a 5 s title, so the film runs 10
        // s, which the state check confirms.
        val b = json(call(s, "film_add_shot", pairsToJson("title" to "Son", "subtitle" to "Jointo", "seconds" to 5, "color" to "#FF8800"))).getString("shot_id")
        // The dissolve leads into the title at the 5 s boundary.
        call(s, "film_set_transition", pairsToJson("shot" to b, "transition" to "dissolve", "seconds" to 1))
        // Green title text runs from 0.5 s to 3.5 s at size 140.
        call(s, "film_add_text", pairsToJson("text" to "MERHABA", "style" to "title", "start" to 0.5, "length" to 3, "text_color" to "#00FF00", "size" to 140))
        call(s, "film_add_music", pairsToJson("track" to "happy", "volume" to 0.4))
        // A 1.5 s voice clip at 330 Hz starts at 4 s and is imported through film_add_media.
        call(s, "film_add_media", pairsToJson("path" to wav("anlatım.wav", 1.5f, 330f).absolutePath, "start" to 4))

        val st = fstate(s)
        check(near(st.getDouble("seconds"), 10.0, 0.05)) { "film süresi ${st.getDouble("seconds")}" }
        check(st.getJSONArray("shots").getJSONObject(1).getString("transition") == "dissolve" &&
            near(st.getJSONArray("shots").getJSONObject(1).getDouble("transition_seconds"), 1.0, 0.01)) { "geçiş" }

        // Başlık yalnızca süresinde çizilir.
        val k1 = pixels(image(call(s, "film_render_frame", pairsToJson("time" to 2.0, "width" to 480))))
        val green = share(k1, 0xFF00FF00.toInt(), 60)
        check(green > 0.004f) { "yeşil başlık görünmüyor (%.4f)".format(green) }
        // At 7.5 s the text has ended, so fewer than 0.05% of pixels may match.
        val k2 = pixels(image(call(s, "film_render_frame", pairsToJson("time" to 7.5, "width" to 480))))
        check(share(k2, 0xFF00FF00.toInt(), 60) < 0.0005f) { "başlık yazısı süresi dışında görünüyor" }

        // Geçiş: 5 sn'deki kare iki yanındaki karelerden belirgin biçimde ayrışır.
        val aFrame = pixels(image(call(s, "film_render_frame", pairsToJson("time" to 4.3, "width" to 480))))
        // 4.3 s and 5.7 s show each shot on its own; the 5.0 s frame must differ from both in more
        // than 20% of pixels.
        val bFrame = pixels(image(call(s, "film_render_frame", pairsToJson("time" to 5.0, "width" to 480))))
        val cFrame = pixels(image(call(s, "film_render_frame", pairsToJson("time" to 5.7, "width" to 480))))
        check(diff(bFrame, aFrame) > 0.2f && diff(bFrame, cFrame) > 0.2f) {
            "çözülme karışımı yok (%.3f / %.3f)".format(diff(bFrame, aFrame), diff(bFrame, cFrame))
        }

        // Ses karışımı: anlatım sırasında müzik 0,4 katsayıyla kısılır.
        val f = OpsHub.filmSnapshot(films.last())
        // The film's projects feed the segment layout, and FilmAudio.mix uses both together with
        // the film.
        val pr = McpFilmMore.projectsFor(f)
        val segs = FilmPlayer.layout(f, pr)
        val withVoice = FilmAudio.mix(f, segs, pr, 10_000_000L) ?: throw IllegalStateException("ses karışımı yok")
        // Clearing voices changes this snapshot, so the first mix must already have run; the
        // second mix is the reference without voices.
        f.voices.clear()
        val noVoice = FilmAudio.mix(f, segs, pr, 10_000_000L) ?: throw IllegalStateException("müzik karışımı yok")
        // RMS over 1 s to 3 s with voices is divided by the same window without them; the
        // denominator floor of 1.0 keeps near-silence from blowing up the ratio, and the check
        // expects 0.4 within 0.05.
        val ratio = rms(withVoice, 1f, 3f) / rms(noVoice, 1f, 3f).coerceAtLeast(1.0)
        check(near(ratio, 0.4f.toDouble(), 0.05)) { "müzik kısma oranı %.3f".format(ratio) }
        // From 4.2 s to 5.3 s the voice plays, so that window must be more than 1.2 times louder
        // than the 1 to 3 s window.
        check(rms(withVoice, 4.2f, 5.3f) > rms(withVoice, 1f, 3f) * 1.2) { "ses kaydı karışımda duyulmuyor" }

        // MP4: süre, oran ve yazılmış kareler doğrulanır.
        val f1 = File(dir, "uctan-uca.mp4").apply { delete() }
        // Exports at size 480 to a freshly deleted path; the file must exist, exceed 10000 bytes
        // and report format mp4.
        val exp = json(call(s, "film_export", pairsToJson("size" to 480, "path" to f1.absolutePath)))
        check(f1.isFile && f1.length() > 10_000 && exp.getString("format") == "mp4") { "MP4 yazılmadı: $exp" }
        val info = VideoFiles.probe(f1.absolutePath) ?: throw IllegalStateException("MP4 okunamadı")
        // The duration must be 10 s within 0.25 s, and the longer side must lie between 470 and
        // 490 pixels.
        check(near(info.duration.toDouble(), 10.0, 0.25) && max(info.width, info.height) in 470..490) {
            "MP4: ${info.width}x${info.height} ${info.duration} sn"
        }
        // The decoded frame at 2 s must still show green text, checked with a looser tolerance of
        // 70; the frame is saved as an artefact, and use closes the reader.
        VideoReader(f1.absolutePath).use { vr ->
            val bm = vr.bitmapAt(2.0) ?: throw IllegalStateException("MP4 karesi çözülmedi")
            check(share(pixels(bm), 0xFF00FF00.toInt(), 70) > 0.003f) { "MP4'te yeşil başlık yok" }
            File(out, "film-2s.png").writeBytes(McpTools.png(bm))
        }
        // 600 is not an allowed size, and the message lists the allowed ones.
        check(fail(s, "film_export", pairsToJson("size" to 600)).contains("480, 720")) { "geçersiz boyut" }
        // Copies the MP4 into the output folder, overwriting any file left by an earlier run.
        File(out, "film-uctan-uca.mp4").also { f1.copyTo(it, overwrite = true) }
        return "10 sn, ${info.width}x${info.height} MP4 (${f1.length() / 1024} KB); yeşil başlık %.1f%%, müzik kısma %.2f".format(green * 100, ratio)
    }

    /** Verilen türde kullanıcıya ait olmayan ilk 3B varlığın kimliği. */
    private fun firstAsset(s: McpSession, kind: String): String =
        json(call(s, "list_3d_assets", pairsToJson("kind" to kind))).getJSONArray(kind).let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }.first { !it.optBoolean("user") }.getString("id")
        }

    /**
     * Scene state at time t; actors then include an at_time block evaluated at that time.
     */
    private fun sceneState(s: McpSession, t: Double = 0.0) = json(call(s, "scene3d_get_state", pairsToJson("time" to t)))

    /**
     * Returns the actor object with this id from a state; first throws when it is absent.
     */
    private fun actor(st: JSONObject, id: String): JSONObject =
        st.getJSONArray("actors").let { a -> (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("id") == id } }

    // ── 3B araçları ─────────────────────────────────────────────────────────────

    private fun scene3dTools(): String {
        val s = session()
        // Creates a new 6 s 3D project and records it for cleanup.
        projects += json(call(s, "scene3d_create", pairsToJson("new_project" to true, "name" to "3B MCP", "seconds" to 6))).getString("project_id")
        val ch = firstAsset(s, "char")
        val prop = firstAsset(s, "prop")
        val motion = firstAsset(s, "motion")

        val aid = json(call(s, "scene3d_add_actor", pairsToJson("character" to ch))).getString("actor_id")
        // Adding a prop returns object_id and lands in objects rather than actors, so only one
        // actor is expected.
        val oid = json(call(s, "scene3d_add_actor", pairsToJson("character" to prop, "x" to 1.5, "z" to -1))).getString("object_id")
        val st = sceneState(s)
        check(st.getJSONArray("actors").length() == 1 && st.getJSONArray("objects").let { o ->
            (0 until o.length()).any { o.getJSONObject(it).getString("id") == oid }
        }) { "durum: $st" }

        // Aktör ve nesne dönüşümü.
        call(s, "scene3d_update_actor", pairsToJson("id" to aid, "x" to 1, "z" to -1, "yaw" to 45, "scale" to 1.5, "name" to "Kahraman"))
        var ac = actor(sceneState(s), aid)
        check(
            near(ac.getJSONObject("position").getDouble("x"), 1.0, 0.01) && near(ac.getDouble("yaw"), 45.0, 0.01) &&
                near(ac.getDouble("scale"), 1.5, 0.01) && ac.getString("name") == "Kahraman",
        ) { "aktör: $ac" }
        call(s, "scene3d_update_actor", pairsToJson("id" to oid, "x" to 2, "y" to 0.5, "yaw" to 30))
        // The object was raised to y 0.5 first, so grounding visibly moves it back to y 0 while x
        // stays at 2.
        val ob = json(call(s, "scene3d_update_actor", pairsToJson("id" to oid, "ground" to true)))
        check(near(ob.getJSONObject("position").getDouble("y"), 0.0, 0.001) && near(ob.getJSONObject("position").getDouble("x"), 2.0, 0.01)) { "zemine oturt: $ob" }
        // Scale 10 is out of range.
        check(fail(s, "scene3d_update_actor", pairsToJson("id" to aid, "scale" to 10)).contains("between")) { "ölçek sınırı" }

        // Çoğaltma ve silme.
        val dup = json(call(s, "scene3d_duplicate", pairsToJson("id" to aid))).getString("new_id")
        check(sceneState(s).getJSONArray("actors").length() == 2) { "çoğaltma" }
        call(s, "scene3d_delete", pairsToJson("id" to dup))
        check(sceneState(s).getJSONArray("actors").length() == 1) { "silme" }

        // Konum anahtarı.
        val k = json(call(s, "scene3d_key_actor", pairsToJson("actor" to aid, "time" to 2, "x" to 3)))
        // At least two position keys must exist after keying at 2 s.
        check(k.getInt("position_keys") >= 2) { "anahtar: $k" }
        ac = actor(sceneState(s, 2.0), aid)
        // Evaluated at 2 s, the actor sits at x 3 within 0.02.
        check(near(ac.getJSONObject("at_time").getJSONObject("position").getDouble("x"), 3.0, 0.02)) { "anahtardaki konum: $ac" }

        // Kemik anahtarı.
        val bk = json(call(s, "scene3d_pose_bone", pairsToJson("actor" to aid, "bone" to "leftUpperArm", "rotation" to pairsToJson("z" to 40), "time" to 1)))
        check(bk.getInt("keys") == 1) { "kemik: $bk" }
        check(actor(sceneState(s), aid).getJSONObject("keys").getJSONObject("bones").has("leftUpperArm")) { "kemik izi" }
        // Unknown bone names are rejected.
        check(fail(s, "scene3d_pose_bone", pairsToJson("actor" to aid, "bone" to "kuyruk", "rotation" to pairsToJson("z" to 1))).contains("unknown bone")) { "bilinmeyen kemik" }
        // Deleting the keys for that bone removes exactly the one key set above.
        check(json(call(s, "scene3d_delete_bone_keys", pairsToJson("actor" to aid, "bone" to "leftUpperArm"))).getInt("removed") == 1) { "kemik anahtarı silme" }

        // Klip: kimlik dönmeli ve ayarlar uygulanmalı.
        val cid = json(call(s, "scene3d_apply_clip", pairsToJson("actor" to aid, "motion" to motion, "start" to 0.5))).getString("clip_id")
        // Speed, loop, blend, in_place and duration change in one call, and the response echoes
        // the values checked next.
        val cu = json(call(s, "scene3d_update_clip", pairsToJson("actor" to aid, "clip" to cid, "speed" to 1.5, "loop" to false, "blend" to 0.5, "in_place" to false, "duration" to 2)))
        check(near(cu.getDouble("speed"), 1.5, 0.001) && cu.getBoolean("loop") == false && cu.getBoolean("in_place") == false &&
            near(cu.getDouble("duration"), 2.0, 0.001)) { "klip: $cu" }
        check(fail(s, "scene3d_update_clip", pairsToJson("actor" to aid, "clip" to cid, "speed" to 9)).contains("between")) { "hız sınırı" }
        // The clip count is taken before deletion, so the check holds whatever clips the actor
        // already had.
        val clips = actor(sceneState(s), aid).getJSONArray("clips").length()
        call(s, "scene3d_delete_clip", pairsToJson("actor" to aid, "clip" to cid))
        check(actor(sceneState(s), aid).getJSONArray("clips").length() == clips - 1) { "klip silme" }

        // Yol: noktalar ve yön bayrağı.
        val pa = json(call(s, "scene3d_set_path", pairsToJson("actor" to aid, "points" to JSONArray("""[[0,0],[2,0],[2,2]]"""), "start" to 0.5, "face_direction" to false)))
        // The path spans 2 + 2 = 4 units, and its end time must exceed its start by more than 0.5
        // s.
        check(pa.getDouble("end") > pa.getDouble("start") + 0.5) { "yol: $pa" }
        val path = actor(sceneState(s), aid).getJSONObject("path")
        check(path.getBoolean("face_direction") == false && path.getJSONArray("points").length() == 3) { "yol durumu: $path" }
        // A path needs at least two points.
        check(fail(s, "scene3d_set_path", pairsToJson("actor" to aid, "points" to JSONArray("[[0,0]]"))).contains("at least 2")) { "tek noktalı yol" }
        call(s, "scene3d_delete_path", pairsToJson("actor" to aid))
        check(actor(sceneState(s), aid).isNull("path")) { "yol silme" }

        // Kamera kipi ve anahtarları.
        call(s, "scene3d_set_camera", pairsToJson("mode" to "follow", "target" to aid, "smoothing" to 1, "lead" to 0.5))
        // A key at 1 s with yaw 10 becomes the single camera key checked next.
        call(s, "scene3d_set_camera", pairsToJson("at_time" to 1, "yaw" to 10))
        var cam = sceneState(s).getJSONObject("camera")
        check(
            cam.getString("mode") == "follow" && near(cam.getDouble("smoothing"), 1.0, 0.001) &&
                near(cam.getDouble("lead"), 0.5, 0.001) && cam.getJSONArray("keys").length() == 1,
        ) { "kamera: $cam" }
        // Removing the camera keys reports one removed; a second removal then fails with no keys.
        check(json(call(s, "scene3d_delete_camera_keys")).getInt("removed") == 1) { "kamera anahtarı silme" }
        check(fail(s, "scene3d_delete_camera_keys", pairsToJson()).contains("no keys")) { "boş kamera izi" }

        // Görünüm ayarları ve varsayılana dönüş.
        var lk = json(call(s, "scene3d_set_look", pairsToJson("tones" to 2, "outline" to 1, "felt" to 0.5, "inner_lines" to false, "stitch" to true, "shadows" to false)))
        check(
            lk.getInt("tones") == 2 && lk.getBoolean("stitch") && lk.getBoolean("shadows") == false &&
                near(lk.getDouble("felt"), 0.5, 0.001),
        ) { "görünüm: $lk" }
        // reset restores the defaults: three tones, no stitch, shadows on.
        lk = json(call(s, "scene3d_set_look", pairsToJson("reset" to true)))
        check(lk.getInt("tones") == 3 && lk.getBoolean("stitch") == false && lk.getBoolean("shadows") == true) { "varsayılan görünüm: $lk" }
        // Only 2 or 3 tones are accepted.
        check(fail(s, "scene3d_set_look", pairsToJson("tones" to 4)).contains("2 or 3")) { "ton sınırı" }

        // Kemik eşleme: otomatik düğüme dönmek elle eşlemeyi kaldırır.
        val mm = json(call(s, "scene3d_get_bone_map", pairsToJson("actor" to aid)))
        val bones = mm.getJSONArray("bones")
        val hips = (0 until bones.length()).map { bones.getJSONObject(it) }.first { it.getString("bone") == "hips" }
        val nodesArr = mm.getJSONArray("nodes")
        val nodes = (0 until nodesArr.length()).map { nodesArr.getString(it) }
        // Picks any model node other than the automatic hips node, so the manual mapping is a real
        // change.
        val other = nodes.first { it != hips.getString("auto") }
        var r = json(call(s, "scene3d_set_bone_map", pairsToJson("actor" to aid, "map" to pairsToJson("hips" to other))))
        check(r.getJSONObject("manual").optString("hips") == other) { "elle eşleme: $r" }
        // Mapping hips back to its automatic node drops the manual entry instead of storing it.
        r = json(call(s, "scene3d_set_bone_map", pairsToJson("actor" to aid, "map" to pairsToJson("hips" to hips.getString("auto")))))
        check(!r.getJSONObject("manual").has("hips")) { "otomatik düğüm elle eşlemeyi kaldırmadı: $r" }
        // Sets a manual entry again, so auto true has something to clear.
        call(s, "scene3d_set_bone_map", pairsToJson("actor" to aid, "map" to pairsToJson("hips" to other)))
        check(json(call(s, "scene3d_set_bone_map", pairsToJson("actor" to aid, "auto" to true))).getJSONObject("manual").length() == 0) { "otomatiğe döndür" }
        // Nodes absent from the model are rejected.
        check(fail(s, "scene3d_set_bone_map", pairsToJson("actor" to aid, "map" to pairsToJson("hips" to "yok-düğüm"))).contains("not in the model")) { "bilinmeyen düğüm" }

        // mocap: kaydı klibe döndür, projeye al ve bir aktöre uygula.
        val rec = MocapRecorder()
        // 31 poses at t = 0, 1/30, up to 1 give a 1 s recording. The quaternion (0, 0, sin t, cos
        // t) has unit length because sin² + cos² = 1, so it is a rotation about z by 2t radians,
        // applied to both upper arms.
        for (i in 0..30) {
            val t = i / 30.0
            val q = Quat(0.0, 0.0, sin(t), cos(t))
            rec.add(HumanoidPose(Vec3(0.0, 0.95, 0.0), Quat(0.0, 0.0, 0.0, 1.0), mapOf("leftUpperArm" to q, "rightUpperArm" to q), emptyMap(), t))
        }
        // The recording is finished and written as JSON to the file that apply_mocap imports.
        val mf = File(dir, "kayit.j3m").apply { writeText(rec.finish()!!.toJson().toString()) }
        val mc = json(call(s, "scene3d_apply_mocap", pairsToJson("actor" to aid, "path" to mf.absolutePath, "start" to 1)))
        // The reported length and start must both be 1 s within 0.05.
        check(near(mc.getDouble("seconds"), 1.0, 0.05) && near(mc.getDouble("start"), 1.0, 0.05)) { "mocap: $mc" }
        val a2 = actor(sceneState(s), aid).getJSONArray("clips")
        val clip = (0 until a2.length()).map { a2.getJSONObject(it) }.first { it.getString("id") == mc.getString("clip_id") }
        // Klibin kaynağı projeye kopyalanmış ayrı bir dosya olmalı.
        check(clip.getString("anim") == "mocap" && File(clip.getString("src")).isFile && File(clip.getString("src")) != mf) {
            "mocap klibi projeye kopyalanmadı: $clip"
        }
        // An empty JSON object is rejected as a mocap file.
        check(fail(s, "scene3d_apply_mocap", pairsToJson("actor" to aid, "path" to File(dir, "bozuk.j3m").apply { writeText("{}") }.absolutePath)).contains("not a Jointo mocap")) { "bozuk mocap" }

        // İçe aktarma: örnek varsa Varlıklarım'a düşüp silinebilmeli.
        var imported = "örnek yok"
        // Import runs only when the system property names a folder containing chair.fbx; otherwise
        // the summary reports that there is no sample.
        val samples = System.getProperty("jointo.scene3d.samples")?.let { File(it, "chair.fbx").takeIf(File::isFile) }
        if (samples != null) {
            val f = samples.copyTo(File(dir, "sandalye.fbx"), overwrite = true)
            // The first asset of the first imported file must be listed under its kind and then be
            // removable from UserLibrary3D.
            val im = json(call(s, "scene3d_import", pairsToJson("paths" to f.absolutePath)))
            val assets = im.getJSONArray("files").getJSONObject(0).getJSONArray("assets")
            check(im.getBoolean("ok") && assets.length() >= 1) { "içe aktarma: $im" }
            val id = assets.getJSONObject(0).getString("id")
            check(json(call(s, "list_3d_assets", pairsToJson("kind" to assets.getJSONObject(0).getString("kind")))).toString().contains(id)) { "Varlıklarım'da yok" }
            call(s, "scene3d_delete_asset", pairsToJson("id" to id))
            check(UserLibrary3D.items().none { it.id == id }) { "Varlıklarım'dan kaldırılmadı" }
            imported = "chair.fbx → $id"
        }
        // Reuses the x.txt path in the fixture folder as an unsupported 3D file.
        check(fail(s, "scene3d_import", pairsToJson("paths" to File(dir, "x.txt").absolutePath)).contains("unsupported")) { "desteklenmeyen 3B dosyası" }

        // Reads the camera mode for the summary; the follow mode set earlier is still in place.
        cam = sceneState(s).getJSONObject("camera")
        return "dönüştür / zemin / çoğalt / sil / anahtar / kemik / klip / yol / kamera (${cam.getString("mode")}) / görünüm / eşleme / mocap; içe aktarma: $imported"
    }

    // ── 3B uçtan uca ───────────────────────────────────────────────────────────

    private fun scene3dEndToEnd(out: File): String {
        // runCatching turns an exception from Gl3D.available() into unavailable, and Gl3D.error
        // supplies the reason text.
        if (!(runCatching { Gl3D.available() }.getOrDefault(false))) {
            val why = Gl3D.error ?: "bilinmiyor"
            // JOINTO_3D_REQUIRED=1 ise bağlam yokluğu atlanmaz, hata sayılır.
            check(System.getenv("JOINTO_3D_REQUIRED") != "1") { "3B bağlamı yok ($why)" }
            return "ATLANDI: GPU/OpenGL 3.3 bağlamı kurulamadı ($why)"
        }
        val s = session()
        val pid = json(call(s, "scene3d_create", pairsToJson("new_project" to true, "name" to "3B uçtan uca", "seconds" to 6))).getString("project_id")
        projects += pid
        val ch = firstAsset(s, "char")
        // The actor starts at x -1.5, the same as the path's first point.
        val aid = json(call(s, "scene3d_add_actor", pairsToJson("character" to ch, "x" to -1.5, "z" to 0))).getString("actor_id")
        // The path runs from x -1.5 through (0, 0.5) to x 1.5, and its end time bounds the walk.
        val path = json(call(s, "scene3d_set_path", pairsToJson("actor" to aid, "points" to JSONArray("[[-1.5,0],[0,0.5],[1.5,0]]"))))
        call(s, "scene3d_set_camera", pairsToJson("mode" to "orbit", "yaw" to 0, "pitch" to 12, "distance" to 6, "fov" to 40, "look_at" to pairsToJson("x" to 0, "y" to 0.8, "z" to 0)))
        call(s, "scene3d_set_light", pairsToJson("preset" to "day", "add_point" to pairsToJson("x" to 0, "y" to 1.5, "z" to 1, "color" to "#FFAA55", "power" to 1.2, "range" to 4)))

        val endT = path.getDouble("end")
        val st0 = actor(sceneState(s, 0.0), aid).getJSONObject("at_time").getJSONObject("position")
        val st1 = actor(sceneState(s, endT), aid).getJSONObject("at_time").getJSONObject("position")
        // Start and end x differ by 3 along the path, so a gain of more than 2 shows the actor
        // walked most of it.
        check(st1.getDouble("x") - st0.getDouble("x") > 2.0) { "yol boyunca ilerlemedi: $st0 → $st1" }

        val fps = json(call(s, "get_project_summary")).getInt("fps")
        // Picks the frame nearest the path end, capped at the last frame; for example, an end of
        // 4.0 s at 12 fps gives frame 48, unless frame_count - 1 is smaller.
        val f1 = (endT * fps).roundToInt().coerceAtMost(json(call(s, "get_project_summary")).getInt("frame_count") - 1)
        val a = image(call(s, "render_frame", pairsToJson("frame" to 0, "width" to 480)))
        val b = image(call(s, "render_frame", pairsToJson("frame" to f1, "width" to 480)))
        val pa = pixels(a)
        val pb = pixels(b)
        // Düz renkli bir kare sahnenin çizilmediğini gösterir.
        check(spread(pa) > 8.0) { "kare düz renk (sahne çizilmedi): sapma %.1f".format(spread(pa)) }
        val moved = diff(pa, pb)
        // More than 0.5% of pixels must change between frame 0 and the path-end frame.
        check(moved > 0.005f) { "karakter hareketi karede görünmüyor (%.4f)".format(moved) }
        File(out, "3d-0.png").writeBytes(McpTools.png(a))
        File(out, "3d-son.png").writeBytes(McpTools.png(b))

        // Gece ışığı gündüzden belirgin biçimde karanlık çıkmalı.
        call(s, "scene3d_set_light", pairsToJson("preset" to "night", "clear_points" to true))
        // Renders frame 0 again after switching to night and removing the point light; its mean
        // luma must be more than 3 below the daytime frame.
        val n = pixels(image(call(s, "render_frame", pairsToJson("frame" to 0, "width" to 480))))
        check(luma(n) < luma(pa) - 3) { "gece daha karanlık değil (%.1f / %.1f)".format(luma(n), luma(pa)) }

        return "karakter %.1f m yürüdü, karede %.1f%% piksel değişti; gündüz %.0f / gece %.0f parlaklık"
            .format(st1.getDouble("x") - st0.getDouble("x"), moved * 100, luma(pa), luma(n))
    }

    /** Bir zaman aralığındaki örneklerin RMS değeri. */
    private fun rms(p: Audio.Pcm, a0: Float, a1: Float): Double {
        var s = 0.0
        var n = 0
        // Samples are interleaved by channel, so a time in seconds maps to (time * rate) *
        // channels; with rate 44100 and two channels, 1 s starts at index 88200, and the window
        // stops before end.
        var i = (a0 * p.rate).toInt() * p.ch
        val end = (a1 * p.rate).toInt() * p.ch
        while (i < end) {
            s += p.data[i].toDouble() * p.data[i]
            n++
            i++
        }
        // An empty window returns 0 instead of dividing by zero.
        return sqrt(s / n.coerceAtLeast(1))
    }

}
