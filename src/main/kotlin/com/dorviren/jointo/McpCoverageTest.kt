/*
 * Drives each studio-profile MCP tool group (drawing, layers and frames, puppets, scene,
 * keyframes) through real JSON-RPC requests to McpServer.handle, then checks the tool replies and
 * the project state read back from OpsHub snapshots. run passes each scenario to the caller's
 * check callback in a fixed order, and its finally block deletes the file of every project
 * recorded by project. Each scenario opens its own session through session(), which sends
 * initialize first. Tool calls then go through call, which throws on any failure, or through fail,
 * which requires a failure and returns its message. All sessions share one request-id counter and
 * the made list, and the end-to-end scenario writes a contact-sheet PNG into the given scene
 * directory.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import com.dorviren.jointo.gfx.Canvas
import com.dorviren.jointo.gfx.Paint
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.Base64
import kotlin.math.abs

/**
 * Uçtan uca kapsam testi: çizim, katman, kukla, sahne ve anahtar araçları tek bir
 * MCP oturumundan JSON-RPC düzeyinde sürülür; sonuçlar proje anlık görüntüsünden
 * ve araç yanıtlarından doğrulanır.
 */
object McpCoverageTest {

    /**
     * Shared counter for JSON-RPC ids. req pre-increments it, so the first request carries 5001
     * and each later request, in any session, gets the next higher number.
     */
    private var requestId = 5000
    /**
     * Ids of projects created through project(). run deletes their files in its finally block and
     * then empties the list, so a later run does not try to delete them again.
     */
    private val made = mutableListOf<String>()

    /**
     * Builds a JSON-RPC 2.0 request envelope. params defaults to an empty object, so parameterless
     * methods still send a params member.
     */
    private fun req(method: String, params: JSONObject = JSONObject()): JSONObject =
        JSONObject().put("jsonrpc", "2.0").put("id", ++requestId)
            .put("method", method).put("params", params)

    /**
     * Creates a fresh server session and sends initialize on it before any tool call. The reply is
     * discarded, so only an exception thrown by handle would stop the scenario here.
     */
    private fun session(): McpSession {
        val s = McpServer.newSession()
        McpServer.handle(
            req("initialize", JSONObject()
                .put("protocolVersion", "2025-06-18")
                .put("capabilities", JSONObject())
                .put("clientInfo", JSONObject().put("name", "coverage").put("version", "1"))), s)
        return s
    }

    /**
     * Calls a tool and returns its result object, turning each kind of failure into an exception:
     * a null reply, a JSON-RPC error object (reported with the tool name and its message), or a
     * result flagged isError (reported with its text content).
     */
    private fun call(s: McpSession, tool: String, args: JSONObject): JSONObject {
        val r = McpServer.handle(req("tools/call", JSONObject().put("name", tool).put("arguments", args)), s)
            ?: error("yanıt yok")
        // Protocol-level errors arrive in the error member instead of result, so they are checked
        // before result is read.
        r.optJSONObject("error")?.let { error("$tool: ${it.optString("message")}") }
        val res = r.getJSONObject("result")
        if (res.optBoolean("isError")) error("$tool hata: ${text(res)}")
        return res
    }

    /**
     * Counterpart of call for negative cases: returns the error text and throws if the tool
     * succeeded. A JSON-RPC error returns its message straight away; otherwise the result must
     * carry isError, and its first text block is returned.
     */
    private fun fail(s: McpSession, tool: String, args: JSONObject): String {
        val r = McpServer.handle(req("tools/call", JSONObject().put("name", tool).put("arguments", args)), s)
            ?: error("yanıt yok")
        r.optJSONObject("error")?.let { return it.optString("message") }
        val res = r.getJSONObject("result")
        // Only the first 200 characters of an unexpected success are shown in the failure message.
        check(res.optBoolean("isError")) { "$tool hata vermedi: ${text(res).take(200)}" }
        return text(res)
    }

    /**
     * Returns the text of the first content item whose type is text. first throws
     * NoSuchElementException if there is no such item, which fails the calling scenario.
     */
    private fun text(res: JSONObject): String {
        val c = res.getJSONArray("content")
        return (0 until c.length()).map { c.getJSONObject(it) }
            .first { it.optString("type") == "text" }.getString("text")
    }

    /**
     * Parses the reply's text content as a JSON object, so it only works with tools that answer
     * with JSON text.
     */
    private fun json(res: JSONObject) = JSONObject(text(res))

    /**
     * Builds an object from key/value pairs. A null value is stored as JSONObject.NULL, so the key
     * stays present, whereas org.json's put with a plain null would remove the key.
     */
    private fun jsonOf(vararg kv: Pair<String, Any?>): JSONObject =
        JSONObject().apply { kv.forEach { put(it.first, it.second ?: JSONObject.NULL) } }

    private fun pt(x: Number, y: Number) = jsonOf("x" to x, "y" to y)

    /**
     * Turns number pairs into a JSON array of point objects. For example, pts(1 to 2) gives an
     * array holding one object with x 1 and y 2.
     */
    private fun pts(vararg p: Pair<Number, Number>) = JSONArray(p.map { pt(it.first, it.second) })

    /**
     * Shorthand used by most steps: it calls the tool with the given pairs as arguments and parses
     * the text reply as JSON.
     */
    private fun callToolJson(s: McpSession, tool: String, vararg kv: Pair<String, Any?>) =
        json(call(s, tool, jsonOf(*kv)))

    /**
     * Decodes the first image content block (base64 PNG) into ARGB ints in row-major order. It
     * throws if there is no image block or if the bytes do not decode.
     */
    private fun pixels(res: JSONObject): IntArray {
        val c = res.getJSONArray("content")
        val img = (0 until c.length()).map { c.getJSONObject(it) }
            .first { it.optString("type") == "image" }
        val b = Bitmap.decode(Base64.getDecoder().decode(img.getString("data"))) ?: error("PNG çözülemedi")
        // getPixels with stride b.width fills the whole array, so its size is width × height. The
        // checks rely on this to infer an image's dimensions.
        return IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
    }

    /** Proje oluşturur; kimliği test sonunda silinmek üzere kaydedilir. */
    private fun project(s: McpSession, name: String, vararg kv: Pair<String, Any?>): String =
        (callToolJson(s, "create_project", "name" to name, *kv).getString("project_id"))
            .also { made += it }

    /**
     * Reads a project's current state directly from OpsHub rather than through MCP, so the checks
     * see what the tools actually stored.
     */
    private fun snap(id: String) = OpsHub.snapshot(id)

    /**
     * Scratch folder under the app data directory. The getter runs mkdirs on every access, so the
     * folder exists before any file is written into it.
     */
    private val dir get() = File(AppDirs.data, "mcp-coverage").apply { mkdirs() }

    /**
     * Writes a solid-colour w×h PNG into the scratch folder and returns the file. The bitmap is
     * recycled only after the output stream has been closed by use.
     */
    private fun png(name: String, w: Int, h: Int, color: Int): File {
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        Canvas(b).drawRect(0f, 0f, w.toFloat(), h.toFloat(),
            Paint().apply { this.color = color })
        return File(dir, name).also { f ->
            FileOutputStream(f).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }; b.recycle()
        }
    }

    /**
     * Project summary, optionally for one frame. keys and endToEnd pass a frame and read each
     * puppet's bounds_at_frame from the reply.
     */
    private fun summary(s: McpSession, vararg kv: Pair<String, Any?>) =
        callToolJson(s, "get_project_summary", *kv)

    /** Özetteki katman kaydı, id'ye göre. */
    private fun layerOf(sum: JSONObject, id: String): JSONObject {
        // first throws if no layer in the summary has that id.
        val a = sum.getJSONArray("layers")
        return (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("id") == id }
    }

    /**
     * Union of the five groups' declared names. Because it is a set, a name declared twice
     * collapses into one entry, so registry detects duplicates by comparing McpServer.tools' size
     * with its name map.
     */
    val ALL: Set<String>
        get() = McpDraw.NAMES + McpTimeline.NAMES + McpRig.NAMES + McpScene.NAMES + McpKeyframes.NAMES

    /**
     * Runs the eight scenarios in order. Each is given a label and a thunk returning a one-line
     * summary; whether a failure stops the later scenarios depends on the caller's check. Inside
     * run, check refers to this parameter, which shadows the Kotlin check that every other
     * function uses.
     */
    fun run(sceneDir: File, check: (String, () -> String) -> Unit) {
        try {
            check("mcp kapsam: profil, ipuçları, şema (çizim / katman / kukla / sahne / anahtar araçları)") { registry() }
            check("mcp kapsam: çizim ve öğe araçları") { draw() }
            check("mcp kapsam: katman, kare ve zamanlama araçları") { timeline() }
            check("mcp kapsam: kukla, iskelet, karakter ve ses klibi araçları") { rig() }
            check("mcp kapsam: efekt, ışık, kamera takibi, yol, şablon, editör geri al") { scene() }
            check("mcp kapsam: anahtar kare modu araçları (seyrek anahtarlar korunur)") { keys() }
            check("mcp kapsam: uçtan uca anahtar modu animasyonu (yolda yürüyen kukla + kamera + ses, yalnızca MCP)") { endToEnd(sceneDir) }
            check("mcp kapsam: geri alma etiketleri 5 dilde") { strings() }
        } finally {
            // Oluşturulan projeler hata olsa bile silinir.
            made.forEach { File(AppDirs.files, "projects/$it.json").delete() }
            // Clearing after the deletes means a second run starts with an empty list and never
            // deletes stale ids.
            made.clear()
        }
    }

    // ── Kayıt yoklaması ──────────────────────────────────────────────────────

    private fun registry(): String {
        // Araçlar ada göre; yinelenen ad boyut farkıyla yakalanır.
        val tools = McpServer.tools.associateBy { it.name }
        // Pairs each group's NAMES set with the tools that group actually builds. Each group must
        // declare exactly the names it registers.
        val groups = listOf(McpDraw.NAMES to McpDraw.tools(), McpTimeline.NAMES to McpTimeline.tools(),
            McpRig.NAMES to McpRig.tools(), McpScene.NAMES to McpScene.tools(),
            McpKeyframes.NAMES to McpKeyframes.tools())
        // Set equality catches both a built tool missing from NAMES and a declared name with no
        // tool. The message lists both differences.
        groups.forEach { (names, list) ->
            list.map { it.name }.toSet().let { got ->
                check(got == names) { "NAMES ≠ araçlar: ${got - names} / ${names - got}" }
            }
        }
        // associateBy keeps one entry per name, so a name map smaller than the full list means at
        // least one name is registered twice.
        val whole = McpServer.tools.map { it.name }
        check(whole.size == tools.size) { "yinelenen araç adı" }
        check(ALL.all { it in tools }) { "kayıtsız: ${ALL - tools.keys}" }
        // Every tool in ALL must belong to the studio profile. This is what hides them from the
        // core-only listing checked below.
        check(ALL.all { tools.getValue(it).profile == "studio" }) { "profil: ${ALL.filter { tools.getValue(it).profile != "studio" }}" }
        // Every tool needs a description longer than 40 characters and an input schema whose type
        // is object.
        check(ALL.all { tools.getValue(it).description.length > 40 && tools.getValue(it).schema.optString("type") == "object" }) { "açıklama / şema" }
        // Union of the groups' DESTRUCTIVE sets. Every member must carry the destructive flag, and
        // getValue throws if a listed name is not registered at all.
        val destr = McpDraw.DESTRUCTIVE + McpTimeline.DESTRUCTIVE + McpRig.DESTRUCTIVE +
            McpScene.DESTRUCTIVE + McpKeyframes.DESTRUCTIVE
        check(destr.all { tools.getValue(it).destructive }) { "destructive" }
        // ekleme araçları yıkıcı işaretlenmemeli
        val mustNot = listOf("add_stroke", "duplicate_layer", "set_key", "update_effect", "create_character")
        // Check in the other direction: these adding and updating tools must not be flagged
        // destructive.
        check(mustNot.none { tools.getValue(it).destructive }) { "yıkıcı görünen ekleme aracı" }
        // The read-only set must match exactly. Any other tool in ALL flagged readOnly, or any of
        // these five left unflagged, fails the check.
        val ro = setOf("list_keys", "list_palettes", "list_character_parts",
            "preview_colorblind", "search_templates")
        check(ALL.filter { tools.getValue(it).readOnly }.toSet() == ro) { "salt okunur: ${ALL.filter { tools.getValue(it).readOnly }}" }
        // profil süzgeci: core'da görünmez, studio'da görünür
        val s = session()
        s.profiles = setOf("core")
        val coreList = McpServer.toolsList(s).getJSONArray("tools")
        val core = (0 until coreList.length()).map { coreList.getJSONObject(it).getString("name") }.toSet()
        // With only core enabled, none of the studio tools may appear in the listing.
        check(core.intersect(ALL).isEmpty()) { "core'da: ${core.intersect(ALL)}" }
        s.profiles = setOf("core", "studio")
        val studioList = McpServer.toolsList(s).getJSONArray("tools")
        val studio = (0 until studioList.length()).map { studioList.getJSONObject(it).getString("name") }.toSet()
        // With core and studio together, every tool in ALL must be listed. The same session is
        // then reused for the misspelled-argument call below.
        check(studio.containsAll(ALL)) { "studio'da yok: ${ALL - studio}" }
        // bilinmeyen alan sessizce yok sayılmaz, öneriyle reddedilir
        check(fail(s, "set_key", jsonOf("target" to "camera", "frme" to 1))
            .contains("Did you mean 'frame'")) { "bilinmeyen alan" }
        // ALL.size counts names after the set union; the destructive count and the core count are
        // likewise sizes of sets.
        return "${ALL.size} araç (studio), ${destr.size} yıkıcı, ${ro.size} salt okunur; core ${core.size} araç"
    }

    // ── Çizim ve öğe araçları ────────────────────────────────────────────────

    private fun draw(): String {
        // Three frames and a white background. The project name contains non-ASCII letters, and
        // its id is recorded in made for deletion.
        val s = session(); val pid = project(s, "Çizim ğüş", "frames" to 3, "background" to "#FFFFFF")

        // çizgi: marker fırçası, yeni katman, yalnız ilk karede
        val st = callToolJson(s, "add_stroke",
            "points" to pts(300 to 300, 500 to 300, 500 to 500, 300 to 500, 300 to 300),
            "brush" to "marker", "color" to "#000000", "width" to 10, "layer_name" to "Mürekkep")
        // add_stroke with layer_name creates a new layer and returns its id. Later drawing steps
        // target that layer through the layer argument.
        val ink = st.getString("layer_id")
        // Looks up the stored element by id in frame 0. The cast fails the scenario if the element
        // is not a Stroke.
        val strokeEl = (snap(pid).frames[0].layers.flatten()
            .first { it.id == st.getString("element_id") } as Stroke)
        // Five input points must be stored as at least 10, so the stored path has more points than
        // were given. Frame 1 must not contain the stroke, so it lives only in frame 0.
        check(strokeEl.brush == Brush.MARKER && strokeEl.width == 10f &&
            strokeEl.pts.size >= 10 &&
            snap(pid).frames[1].layers.flatten().none { it.id == strokeEl.id }) { "fırça" }
        // kalem, basınç dizisiyle
        check(callToolJson(s, "add_stroke",
            "points" to pts(700 to 100, 760 to 140), "brush" to "pen", "width" to 6,
            "layer" to ink, "pressure" to JSONArray(listOf(0.2, 0.9))).getInt("points") >= 2) { "kalem" }

        // boya kovası: kapalı bölge dolar, dışı dolmaz
        val fill = callToolJson(s, "fill_region", "x" to 400, "y" to 400, "color" to "#FF0000", "layer" to ink)
        // The fill is seeded at (400, 400), inside the square outlined by the first stroke. It
        // must be stored as a Fill of opaque red, and FloodFill.contains must answer true at (200,
        // 200) and false at (50, 50).
        val f = snap(pid).frames[0].layers.flatten()
            .first { it.id == fill.getString("element_id") } as Fill
        // #FF0000 is stored as ARGB with full alpha. toInt on the Long literal yields the negative
        // Int that the colour field holds.
        check(f.color == 0xFFFF0000.toInt() && FloodFill.contains(f, 200, 200) &&
            !FloodFill.contains(f, 50, 50)) { "dolgu" }

        // silgi
        val er = callToolJson(s, "erase",
            "points" to pts(310 to 290, 490 to 290), "width" to 30, "layer" to ink)
        // Erasing adds a Stroke element carrying the eraser flag, so the result is checked through
        // the returned element_id.
        check((snap(pid).frames[0].layers.flatten()
            .first { it.id == er.getString("element_id") } as Stroke).eraser) { "silgi" }

        // şekil: yalnız 0. karede yıldız
        val star = callToolJson(s, "add_shape",
            "shape" to "star", "x" to 900, "y" to 400, "radius" to 60, "layer" to ink,
            "frames" to jsonOf("from" to 0, "to" to 0))
            .getJSONArray("element_ids").getString(0)

        // kement: poligon yıldızı seçer ve yatay çevirir
        val lasso = callToolJson(s, "lasso",
            "polygon" to pts(820 to 320, 980 to 320, 980 to 480, 820 to 480),
            "layer" to ink, "action" to "flip_h")
        // The polygon spans 820–980 by 320–480, and the star at (900, 400) with radius 60 reaches
        // only 840–960 by 340–460, so it lies inside and its id must be among the selected ones.
        check(lasso.getJSONArray("selected").toList().contains(star)) { "kement: $lasso" }

        // karelere kopyala: 0'dan 1..2'ye
        check(callToolJson(s, "copy_to_frames", "elements" to star)
            .getJSONArray("frames").toString() == "[[1,2]]") { "karelere kopyala" }

        // çoğalt (+150 kayma), çevir, sırala, kilitle
        val dup = callToolJson(s, "duplicate_element", "id" to star, "dx" to 150, "dy" to 0)
            .getJSONArray("new_ids").getString(0)
        // OpsFind.elements returns one location per copy of the id. Since the star was copied to
        // frames 1 and 2, the duplicate must exist in all three frames and must have a new id.
        val dupLocs = OpsFind.elements(snap(pid), dup)
        check(dupLocs.size == 3 && dup != star) { "çoğalt: ${dupLocs.size}" }
        // Bounds indices 0 and 2 are used as the horizontal edges. The duplicate's left edge must
        // sit 150 ± 2 to the right of the original's left edge.
        val b0 = callToolJson(s, "get_element", "id" to dup).getJSONArray("bounds")
        val b1 = callToolJson(s, "get_element", "id" to star).getJSONArray("bounds")
        check(abs(b0.getDouble(0) - b1.getDouble(0) - 150.0) < 2.0) { "çoğaltma kayması ${b0.getDouble(0) - b1.getDouble(0)}" }
        callToolJson(s, "flip", "elements" to dup, "axis" to "v")
        callToolJson(s, "reorder", "id" to dup, "to" to "back")
        // After reorder to back, the duplicate must be the first element of the ink layer's list
        // in frame 1.
        check(snap(pid).frames[1].layers[snap(pid).layerIndex(ink)]
            .first().id == dup) { "sırala" }
        // The lock is checked on every frame's copy of the duplicate, not only on one frame.
        callToolJson(s, "set_locked", "elements" to dup, "locked" to true)
        check(OpsFind.elements(snap(pid), dup).all { (fi, li, ei) ->
            snap(pid).frames[fi].layers[li][ei].locked }) { "kilit" }
        // all=true with locked=false unlocks everything. At least the three locked copies must be
        // counted.
        callToolJson(s, "set_locked", "all" to true, "locked" to false)
            .let { check(it.getInt("unlocked") >= 3) { "kilit aç" } }

        // yazı + balon + stil kopyala
        val tx = callToolJson(s, "add_text", "text" to "Merhaba", "x" to 640, "y" to 120,
            "color" to "#FFFFFF", "size" to 14).getString("element_id")
        val bub = callToolJson(s, "add_bubble", "text" to "Selam", "x" to 640, "y" to 600,
            "bubble_color" to "#FFEE00").getString("element_id")
        // copy_style takes a single source id and an array of target ids. Its effect on the text
        // is not checked here.
        callToolJson(s, "copy_style", "from" to bub, "to" to JSONArray().put(tx))

        // dönüşüm: ölçek genişliği büyütür
        val b0t = callToolJson(s, "get_element", "id" to star).getJSONArray("bounds")
        // Width is read as right minus left. The check only requires the width after scaling by
        // 1.5 to exceed 1.3 times the old width; for example, 100 must become more than 130.
        callToolJson(s, "transform", "elements" to star, "dx" to 40, "scale" to 1.5, "rotation" to 10)
        val b1t = callToolJson(s, "get_element", "id" to star).getJSONArray("bounds")
        check(b1t.getDouble(2) - b1t.getDouble(0) > (b0t.getDouble(2) - b0t.getDouble(0)) * 1.3) {
            "dönüştür: $b0t → $b1t"
        }

        // balon ayarları
        callToolJson(s, "set_bubble", "id" to bub, "text" to "Merhaba dünya",
            "fill" to "#00AAFF", "tail" to false, "width" to 420, "bold" to false, "align" to "left")
        // The bubble is looked up in frame 2, and the cast fails if it is not a TextEl. Its width
        // bw may differ from 420 by less than 1.
        val be = snap(pid).frames[2].layers.flatten()
            .first { it.id == bub } as TextEl
        check(be.text == "Merhaba dünya" && be.bubbleColor == 0xFF00AAFF.toInt() && !be.tail &&
            abs(be.bw - 420f) < 1f && be.align == HAlign.LEFT) { "balon" }

        // kütüphane çerçevesi: ilk hücreye foto
        val frameItem = ElementCatalog.items.first { it.frame != null }
        val fr = callToolJson(s, "add_library_element", "id" to frameItem.id).getString("element_id")
        // A solid green 120×90 PNG, written to the scratch folder as the photo source.
        val photo = png("foto.png", 120, 90, 0xFF2E7D32.toInt())
        // A photo member that is not JSONObject.NULL in the reply means the cell took the image.
        check(callToolJson(s, "set_frame_photo", "id" to fr, "cell" to 0,
            "path" to photo.absolutePath).get("photo") != JSONObject.NULL) { "çerçeve" }
        // The copy in frame 1 must also carry the photo in cell 0. The !! asserts that the ImageEl
        // there has a frame.
        val frame = (snap(pid).frames[1].layers.flatten()
            .first { it.id == fr } as ImageEl).frame!!
        check(frame.photos[0] != null) { "çerçeve tüm kopyalar" }

        // çerçevesiz öğe boyanır ve boyası kaldırılır
        val plainItem = ElementCatalog.items.first { it.frame == null }
        // An item without a frame definition. Its tint is set to a colour and then to none, and
        // the reply echoes each value, none included as the plain string.
        val plain = callToolJson(s, "add_library_element", "id" to plainItem.id).getString("element_id")
        check(callToolJson(s, "set_tint", "id" to plain, "color" to "#00AA00").getString("tint") == "#00AA00") { "boya" }
        check(callToolJson(s, "set_tint", "id" to plain, "color" to "none").getString("tint") == "none") { "boya yok" }

        // çizelge üret ve güncelle
        val ch = callToolJson(s, "add_chart", "type" to "bar",
            "data" to jsonOf("series" to JSONArray().put("A"),
                "rows" to JSONArray().put(JSONArray().put("x").put(3)).put(JSONArray().put("y").put(5))))
            .getString("element_id")
        // The CSV uses semicolons and has a header plus three data lines, so the reply must report
        // 3 rows. The type changes from bar to line, and the title must be stored on the element's
        // chart.
        val uc = callToolJson(s, "update_chart", "id" to ch, "type" to "line", "title" to "Satış",
            "csv" to "Ay;Değer\nOca;1\nŞub;4\nMar;9")
        check(uc.getString("type") == "line" && uc.getInt("rows") == 3 &&
            (snap(pid).frames[0].layers.flatten()
                .first { it.id == ch } as ImageEl).chart!!.title == "Satış") { "çizelge: $uc" }

        // erişilebilirlik: soluk metnin rengi düzeltilir
        val pale = callToolJson(s, "add_text", "text" to "Soluk yazı", "x" to 640, "y" to 60,
            "color" to "#F4F4F4", "size" to 9).getString("element_id")
        // Near-white text (#F4F4F4) on the white background. The fix must list at least one
        // element, and the stored colour must no longer be the original one.
        val fx = callToolJson(s, "fix_accessibility", "element_ids" to pale)
        check(fx.getJSONArray("fixed").length() >= 1 &&
            (snap(pid).frames[0].layers.flatten()
                .first { it.id == pale } as TextEl).color != 0xFFF4F4F4.toInt()) { "erişilebilirlik: $fx" }

        // renk körlüğü önizlemesi görüntü döner
        check(pixels(call(s, "preview_colorblind",
            jsonOf("mode" to "deuteranopia", "width" to 320))).size == 57600) { "renk körlüğü" }

        // palet üret ve listele
        val pal = callToolJson(s, "generate_palette", "base" to "#3366CC", "harmony" to "triadic")
        // Triadic harmony from a single base colour must yield at least three colours.
        check(pal.getJSONArray("colors").length() >= 3) { "palet" }
        // At least 20 presets are required. document_colors must not be empty, which the elements
        // drawn earlier in this project provide.
        val lp = callToolJson(s, "list_palettes")
        check(lp.getJSONArray("presets").length() >= 20 &&
            lp.getJSONArray("document_colors").length() > 0) { "paletler" }

        // kullanıcı yazı tipi: lisans onayı, yükle, kaldır
        val ttf = File(dir, "deneme.ttf").also { file ->
            file.writeBytes(Res.bytes("/font/lib/abrilfatface_400.ttf")
                ?: error("ttf yok"))
        }
        // Without accept_license, the upload must fail with a message that names that argument.
        check(fail(s, "upload_font", jsonOf("path" to ttf.absolutePath, "accept_license" to false))
            .contains("accept_license")) { "lisans onayı" }
        // A bundled font resource was copied to the scratch folder above. Once the licence is
        // accepted, the upload returns the id under which FontLib.user keeps the font.
        val font = callToolJson(s, "upload_font", "path" to ttf.absolutePath,
            "accept_license" to true).getString("font_id")
        check(FontLib.user.any { it.key == font }) { "yazı tipi yüklenmedi" }
        // Removing the font by that id must take it out of FontLib.user again.
        callToolJson(s, "remove_font", "id" to font)
        check(FontLib.user.none { it.key == font }) { "yazı tipi kaldırılmadı" }

        // The fill's span array size divided by 3 is reported as its interval count. The tool
        // count of 21 is fixed text, not a computed value.
        return "21 araç; dolgu ${f.spans.size / 3} aralık, çoğalt 3 karede, balon/çizelge/çerçeve/erişilebilirlik ok"
    }

    // ── Katman, kare ve zamanlama araçları ───────────────────────────────────

    private fun timeline(): String {
        // Four frames and a white background, so frame indices 0–3 exist before the frame tools
        // run.
        val s = session(); val pid = project(s, "Katmanlar", "frames" to 4, "background" to "#FFFFFF")
        // z front with layer_name puts each shape on a new layer. a and b hold those layer ids.
        val a = callToolJson(s, "add_shape", "shape" to "circle", "x" to 300, "y" to 300,
            "z" to "front", "layer_name" to "Daire").getString("layer_id")
        val b = callToolJson(s, "add_shape", "shape" to "rect", "x" to 600, "y" to 300,
            "z" to "front", "layer_name" to "Kutu").getString("layer_id")

        // görünüm + ad tek çağrıda
        val lay = callToolJson(s, "set_layer", "layer" to a, "name" to "Ön daire", "opacity" to 0.5,
            "blend" to "multiply", "visible" to false, "locked" to true)
        // Opacity is compared exactly with 0.5, so the tool must echo the value unchanged.
        check(lay.getString("name") == "Ön daire" && !lay.getBoolean("visible") &&
            lay.getBoolean("locked") && lay.getString("blend") == "multiply" &&
            lay.getDouble("opacity") == 0.5) { "katman: $lay" }
        // kilitli katman taşınmaz (hata)
        check(fail(s, "move_layer", jsonOf("layer" to a, "to" to "back")).contains("locked")) { "kilitli katman taşındı" }
        // The layer is unlocked and shown again before it is moved, because move_layer refused it
        // while it was locked.
        callToolJson(s, "set_layer", "layer" to a, "visible" to true, "locked" to false)
        // to back yields index 0, the bottom of the layer stack. The following up moves it one
        // step, and that result is not checked.
        check(callToolJson(s, "move_layer", "layer" to a, "to" to "back")
            .getInt("index") == 0) { "en arkaya" }
        callToolJson(s, "move_layer", "layer" to a, "to" to "up")

        // çoğalt ve birleştir
        val n0 = snap(pid).layers.size
        // The duplicate must be inserted directly above its source, at one index higher, and the
        // layer count must grow by one.
        val dup = callToolJson(s, "duplicate_layer", "layer" to b).getString("layer_id")
        check(snap(pid).layers.size == n0 + 1 && snap(pid).layerIndex(dup) ==
            snap(pid).layerIndex(b) + 1) { "katman çoğalt" }
        // Merging the duplicate down into b restores the layer count. b's frame-0 list must then
        // hold two elements: its own rect and the merged copy.
        callToolJson(s, "merge_layer_down", "layer" to dup)
        check(snap(pid).layers.size == n0 &&
            snap(pid).frames[0].layers[snap(pid).layerIndex(b)].size == 2) { "birleştir" }

        // bir karedeki katmanı diğer karelere uygula
        val ln = callToolJson(s, "add_stroke", "points" to pts(100 to 600, 400 to 650),
            "layer" to b).getString("element_id")
        // Copies layer b from frame 0 onto frames 1 through 3 inclusive, so three frames change
        // and the new stroke ln appears in all four frames.
        check(callToolJson(s, "apply_frame_to", "source" to 0,
            "to" to jsonOf("from" to 1, "to" to 3), "layer" to b)
            .getInt("frames_changed") == 3) { "uygula" }
        check(OpsFind.elements(snap(pid), ln).size == 4) { "uygulanan çizgi" }

        // kare taşı / boşalt / kopyala / boş kare ekle
        val ids0 = snap(pid).frames.map { it.id }
        // With frame ids [A, B, C, D], moving one frame from index 0 with to 2 must give [B, A, C,
        // D]. The frame lands just before the one that started at index 2.
        callToolJson(s, "move_frames", "start" to 0, "count" to 1, "to" to 2)
        check(snap(pid).frames.map { it.id } == listOf(ids0[1], ids0[0], ids0[2], ids0[3])) { "kare taşı" }
        // Clearing frame 3 empties every layer of that frame but keeps the frame and its layers.
        callToolJson(s, "clear_frame", "frame" to 3)
        check(snap(pid).frames[3].layers.all { it.isEmpty() }) { "kare temizle" }
        // Copies frames 0–1 and inserts them at index 4, the end of the four-frame list, which
        // gives six frames. Frame 4 must hold as many elements as frame 0.
        callToolJson(s, "copy_frames", "frames" to jsonOf("from" to 0, "to" to 1), "to" to 4)
        check(snap(pid).frames.size == 6 &&
            snap(pid).frames[4].layers.flatten().size ==
            snap(pid).frames[0].layers.flatten().size) { "kare kopyala" }
        // Two blank frames inserted at index 1 raise the count to 8. Frame 1 keeps its layers, but
        // they hold no elements.
        callToolJson(s, "insert_blank_frames", "at" to 1, "count" to 2)
        check(snap(pid).frames.size == 8 &&
            snap(pid).frames[1].layers.all { it.isEmpty() }) { "boş kare" }

        // ara kare üret
        val g = callToolJson(s, "add_puppet", "kind" to "pitir").getString("puppet_id")
        // The poses on frames 4 and 5 differ by 90° on left_upper_arm, which gives the inbetween a
        // known midpoint.
        callToolJson(s, "set_pose", "puppet" to g, "frame" to 4,
            "angles" to jsonOf("left_upper_arm" to 0))
        callToolJson(s, "set_pose", "puppet" to g, "frame" to 5,
            "angles" to jsonOf("left_upper_arm" to 90))
        // One linear inbetween after frame 4 makes 9 frames. The new frame 5 must hold 45° ± 0.5,
        // halfway between 0 and 90, and the old frame 5 becomes frame 6.
        val ib = callToolJson(s, "add_inbetweens", "after" to 4, "count" to 1, "ease" to "linear")
        val p1 = snap(pid)
        // The angle is read at offset 2 from the puppet's first bone, which the check treats as
        // the joint named left_upper_arm. A missing angle counts as 0, so no angle at all fails
        // the check.
        val arm = p1.rig.puppets[0].start + 2
        check(p1.frames.size == 9 &&
            abs((p1.frames[5].pose.angles[arm] ?: 0f) - 45f) < 0.5f) {
            "ara kare: $ib ${p1.frames[5].pose.angles[arm]}"
        }

        // zamanlamalar: efekt / ışık / ses / yol tek çağrıyla ötelenir
        val fx = callToolJson(s, "add_effect", "kind" to "sparkle",
            "start_frame" to 0, "end_frame" to 2).getString("effect_id")
        // Start and end are set explicitly here. The next call uses to_start, which must move the
        // effect's start back to frame 0.
        val rt = callToolJson(s, "retime", "id" to fx, "start_frame" to 2, "end_frame" to 5)
        check(rt.getInt("start_frame") == 2 && rt.getInt("end_frame") == 5) { "efekt zamanı: $rt" }
        check(callToolJson(s, "retime", "id" to fx, "to_start" to true)
            .getInt("start_frame") == 0) { "efekt başa" }
        val li = callToolJson(s, "set_lighting",
            "lights" to JSONArray().put(jsonOf("kind" to "point", "start_frame" to 0, "end_frame" to 3)))
            .getJSONArray("light_ids").getString(0)
        // For the light, to_frame moves its start to frame 2. For the audio clip below, it moves
        // the start to frame 3.
        check(callToolJson(s, "retime", "id" to li, "to_frame" to 2)
            .getInt("start_frame") == 2) { "ışık zamanı" }
        val clip = callToolJson(s, "add_sfx", "sfx" to "ui_pop", "frame" to 0).getString("clip_id")
        check(callToolJson(s, "retime", "id" to clip, "to_frame" to 3)
            .getInt("start_frame") == 3) { "ses zamanı" }
        val path = callToolJson(s, "add_path", "target" to g,
            "shape" to jsonOf("type" to "line", "to" to jsonOf("x" to 300, "y" to 0), "relative" to true),
            "start" to 0, "frames" to 6).getString("path_id")
        // Retiming the path to frames 1 through 10 must report 10 frames, so both ends are
        // counted.
        check(callToolJson(s, "retime", "id" to path, "start_frame" to 1, "end_frame" to 10)
            .getInt("frames") == 10) { "yol zamanı" }

        // sabit (statik) katman
        check(callToolJson(s, "set_layer", "layer" to a, "static" to true)
            .getBoolean("static")) { "sabit katman" }

        // The frame and layer counts are read from the final snapshot. The tool count of 11 is
        // fixed text.
        return "11 araç; ${snap(pid).frames.size} kare, ${snap(pid).layers.size} katman"
    }

    // ── Kukla, iskelet, karakter ve ses klibi araçları ───────────────────────

    private fun rig(): String {
        // A one-frame project. The walk and head-turn tools below add the frames that the pose
        // steps use.
        val s = session(); val pid = project(s, "Kukla", "frames" to 1, "background" to "#FFFFFF")
        val g = callToolJson(s, "add_puppet", "kind" to "pitir", "name" to "Ali",
            "x" to 640, "y" to 650).getString("puppet_id")
        check(callToolJson(s, "rename_puppet", "puppet" to g, "name" to "Veli")
            .getString("name") == "Veli") { "yeniden adlandır" }
        // The reported scale must equal the factor within 0.01.
        check(abs(callToolJson(s, "scale_puppet", "puppet" to g, "factor" to 1.2)
            .getDouble("scale") - 1.2) < 0.01) { "boyut" }
        // yürüme ve kafa çevirme kareleri üretir
        check(callToolJson(s, "walk", "puppet" to g, "style" to "run",
            "mode" to "replace", "stride" to 1.2).getInt("frame_count") == 8) { "yürüme" }
        // Each tool's frame_count is checked exactly: 8 after the run-style walk and 16 after
        // turn_head.
        check(callToolJson(s, "turn_head", "puppet" to g, "direction" to "left")
            .getInt("frame_count") == 16) { "kafa çevir" }

        // poz: sıfırla, kopyala; tikler: nefes, göz
        val grp = snap(pid).rig.puppets[0]
        // grp was read before the reset. None of the puppet's bones, indices start up to start +
        // count, may keep an angle in frame 2.
        callToolJson(s, "reset_pose", "puppet" to g, "frame" to 2)
        check((grp.start until grp.start + grp.count).all {
            snap(pid).frames[2].pose.angles[it] == null }) { "poz sıfırla" }
        // After copying, frame 2's whole angle map must equal frame 3's map.
        callToolJson(s, "copy_pose", "puppet" to g, "from_frame" to 3, "to_frame" to 2)
        check(snap(pid).frames[2].pose.angles == snap(pid).frames[3].pose.angles) { "poz kopyala" }
        // set_idle is called without naming a puppet, and its effect is checked on project-level
        // flags.
        callToolJson(s, "set_idle", "breath" to true, "blink" to true)
        check(snap(pid).idleBreath && snap(pid).idleBlink) { "nefes / göz" }
        // hareketi sil gerçekten siler
        callToolJson(s, "clear_motion", "puppet" to g)
        check(snap(pid).frames.all { f -> (grp.start until grp.start + grp.count)
            .all { f.pose.angles[it] == null } }) { "hareketi sil" }

        // kemikler: açı sınırı, ekle (kök + zincir), bağla, çöz, toplu, sil
        check(callToolJson(s, "set_joint_limit", "puppet" to g, "bone" to "head",
            "min" to -20, "max" to 20).getBoolean("limited")) { "kukla açı sınırı" }
        // n is the bone count before adding, so the new root bone gets index n, the name bone<n>
        // and a null parent.
        val n = snap(pid).rig.bones.size
        val b0 = callToolJson(s, "add_bone", "from" to pt(100, 600), "to" to pt(100, 480))
        check(b0.getInt("index") == n && b0.get("parent") == JSONObject.NULL) { "kemik: $b0" }
        // Chains from bone<n> with only a to point. The new bone becomes bone<n+1>, the name the
        // next call uses.
        val b1 = callToolJson(s, "add_bone", "parent" to "bone$n", "to" to pt(160, 400))
        check(b1.getString("parent") == "bone$n") { "zincir: $b1" }
        callToolJson(s, "set_joint_limit", "bone" to "bone${n + 1}", "min" to -30, "max" to 30)
        check(snap(pid).rig.bones[n + 1].limited) { "açı sınırı" }
        // A stroke on a new layer named Kol, so the bulk bind below can address that layer by
        // name.
        val line = callToolJson(s, "add_stroke",
            "points" to pts(100 to 590, 100 to 500), "width" to 8, "layer_name" to "Kol")
            .getString("element_id")
        // Every copy of the stroke must then have its bone field equal to n.
        check(callToolJson(s, "bind_to_bone", "elements" to line, "bone" to "bone$n")
            .getInt("bound") >= 1) { "bağla" }
        check(OpsFind.elements(snap(pid), line).all { (fi, li, ei) ->
            snap(pid).frames[fi].layers[li][ei].bone == n }) { "bağ kemiği" }
        // After unbinding, every copy's bone field must be negative.
        callToolJson(s, "bind_to_bone", "elements" to line, "unbind" to true)
        check(OpsFind.elements(snap(pid), line).all { (fi, li, ei) ->
            snap(pid).frames[fi].layers[li][ei].bone < 0 }) { "çöz" }
        // Binding by layer alone, with no bone named. The check only requires a bone index of at
        // least n, that is, one of the added bones.
        callToolJson(s, "bind_to_bone", "layer" to "Kol")  // toplu bağla
        check(OpsFind.elements(snap(pid), line).all { (fi, li, ei) ->
            snap(pid).frames[fi].layers[li][ei].bone >= n }) { "hepsini bağla" }
        // bone0 is expected to be refused, and any non-empty error text passes.
        check(fail(s, "delete_bone", jsonOf("bone" to "bone0")).isNotEmpty()) { "kukla kemiği silindi" }
        // One added bone is deleted by name, the other through last. The bone count must then be
        // back to n.
        callToolJson(s, "delete_bone", "bone" to "bone${n + 1}")
        callToolJson(s, "delete_bone", "last" to true)
        check(snap(pid).rig.bones.size == n) { "kemik sil" }

        // karakter: katalog, hazırdan + saçla + renklerle, giydir, güncelle, sil
        val parts = callToolJson(s, "list_character_parts")
        // Hair options are read from the catalog's slots, and items flagged pro are dropped. At
        // least two free ones are required, because the dress step switches to the second.
        val hairList = parts.getJSONObject("slots").getJSONArray("hair")
        val hairs = (0 until hairList.length()).map { hairList.getJSONObject(it) }
            .filter { !it.getBoolean("pro") }
            .map { it.getString("id") }
        check(parts.getJSONArray("bodies").length() > 0 && hairs.size >= 2) { "katalog" }
        // The first preset id serves as the base for the character, which overrides its hair and
        // top colour.
        val preset = parts.getJSONArray("presets").getJSONObject(0).getString("id")
        val cc = callToolJson(s, "create_character", "name" to "Ayşe", "from" to preset,
            "hair" to hairs[0], "top_color" to "#C0392B", "x" to 950, "y" to 650, "height" to 300)
        val cid = cc.getString("character_id"); val cpid = cc.getString("puppet_id")
        // The character must be saved in CharLibrary, and a puppet with that id carrying a look
        // must be placed in the project.
        check(CharLibrary.looks.any { it.id == cid } &&
            snap(pid).rig.puppets.any { it.id == cpid && it.look != null }) { "karakter: $cc" }
        // Dressing with the second hair must show in the reply and in the stored look.
        // CharacterLook.from parses that look, and !! asserts that it parses.
        val dr = callToolJson(s, "dress_puppet", "puppet" to cpid, "hair" to hairs[1])
        check(dr.getJSONObject("look").getString("hair") == hairs[1] &&
            CharacterLook.from(snap(pid).rig.puppets.first { it.id == cpid }.look)!!
                .let { it.hair == hairs[1] }) { "giydir: $dr" }
        // Updating the name is checked through the look object the reply returns.
        check(callToolJson(s, "update_character", "id" to cid, "name" to "Ayşe 2")
            .getJSONObject("look").getString("name") == "Ayşe 2") { "karakter güncelle" }
        // Deleting the character must remove it from CharLibrary.
        callToolJson(s, "delete_character", "id" to cid)
        check(CharLibrary.looks.none { it.id == cid }) { "karakter sil" }

        // kendi karakter: parçalardan üret, bacakla güncelle, sil
        val mp = McpP2Test.mascotParts()
        // A skin built from head and body images, with place set to false.
        val sk = callToolJson(s, "skin_puppet", "name" to "Kapsam maskotu",
            "parts" to jsonOf("head" to mp.getValue("head").absolutePath,
                "body" to mp.getValue("body").absolutePath), "place" to false).getString("skin_id")
        // Adding one leg image must produce both left_thigh and right_thigh in the reported parts,
        // and the new name must be saved in SkinLibrary.
        val us = callToolJson(s, "update_skin", "skin" to sk, "name" to "Kapsam maskotu 2",
            "parts" to jsonOf("leg" to mp.getValue("leg").absolutePath))
        check(us.getJSONArray("parts").toList().containsAll(listOf("left_thigh", "right_thigh")) &&
            SkinLibrary.find(sk)!!.name == "Kapsam maskotu 2") { "kendi karakter: $us" }
        // After deletion, SkinLibrary.find must return null.
        callToolJson(s, "delete_skin", "skin" to sk)
        check(SkinLibrary.find(sk) == null) { "kendi karakter sil" }

        // ses klibi güncelle
        val clip = callToolJson(s, "add_sfx", "sfx" to "ui_pop", "frame" to 0).getString("clip_id")
        // The speaker is the puppet id. The volume is compared exactly with 0.5, and start_frame
        // is not checked.
        val uv = callToolJson(s, "update_voice", "id" to clip, "name" to "Pat",
            "speaker" to g, "volume" to 0.5, "start_frame" to 2)
        check(uv.getString("speaker") == g && uv.getString("name") == "Pat" &&
            uv.getDouble("volume") == 0.5) { "ses: $uv" }

        // iskeletin tamamını sil: sıfır kemik
        val pid2 = project(s, "İskeletsiz", "frames" to 1)
        callToolJson(s, "add_puppet", "kind" to "robo")
        callToolJson(s, "delete_bone", "skeleton" to true)
        // skeleton=true must remove every bone, leaving an empty list.
        check(snap(pid2).rig.bones.isEmpty()) { "iskelet sil" }

        // Only the hair count is computed. The tool count of 20 is fixed text.
        return "20 araç; kemik zinciri + bağ, karakter ${hairs.size} saç, maskot güncellendi"
    }

    // ── Efekt, ışık, kamera takibi, yol, şablon, editör geri al ──────────────

    private fun scene(): String {
        // 24 frames, so the path and the camera bake below span a full second-scale timeline.
        val s = session(); val pid = project(s, "Sahne", "frames" to 24, "background" to "#FFFFFF")
        val g = callToolJson(s, "add_puppet", "kind" to "pitir", "x" to 300, "y" to 650)
            .getString("puppet_id")

        // efekt güncelle
        val fx = callToolJson(s, "add_effect", "kind" to "sparkle").getString("effect_id")
        // The effect's x position is compared within 1, and the other fields exactly.
        val ue = callToolJson(s, "update_effect", "id" to fx, "rate" to 50, "glow" to 0.5,
            "tint" to "#FF00FF", "direction" to 45, "start_frame" to 2, "x" to 400)
        check(ue.getDouble("rate") == 50.0 && ue.getString("tint") == "#FF00FF" &&
            ue.getDouble("direction") == 45.0 && ue.getInt("start_frame") == 2 &&
            abs(ue.getDouble("x") - 400) < 1.0) { "efekt: $ue" }

        // ışık güncelle
        val li = callToolJson(s, "set_lighting", "lights" to JSONArray().put(jsonOf("kind" to "spot")))
            .getJSONArray("light_ids").getString(0)
        // cone is sent but not checked. Intensity is compared exactly, and radius within 1.
        val ul = callToolJson(s, "update_light", "id" to li, "intensity" to 0.5,
            "radius" to 300, "cone" to 40, "color" to "#FF0000")
        check(ul.getDouble("intensity") == 0.5 && abs(ul.getDouble("radius") - 300) < 1.0 &&
            ul.getString("color") == "#FF0000") { "ışık: $ul" }

        // kamera takibi + pişirme; yol + yol güncelle
        callToolJson(s, "camera_follow", "puppet" to g)
        // Updates the follow that camera_follow just set up. Only zoom and offset_x are checked.
        val uf = callToolJson(s, "update_camera_follow", "lock_x" to false, "lock_y" to true,
            "zoom" to 1.5, "offset_x" to 40, "lead" to 0.2)
        check(uf.getDouble("zoom") == 1.5 && uf.getDouble("offset_x") == 40.0) { "takip: $uf" }
        // A line to (1000, 650) over all 24 frames, so the follow has movement to bake.
        val path = callToolJson(s, "add_path", "target" to g,
            "shape" to jsonOf("type" to "line", "to" to jsonOf("x" to 1000, "y" to 650)),
            "start" to 0, "frames" to 24).getString("path_id")
        // Baking must yield camera keys and leave no follows in place.
        val bk = callToolJson(s, "bake_camera_follow")
        check(bk.getInt("camera_keys") > 0 && bk.getInt("follows") == 0) { "pişir: $bk" }
        // paths.single() also requires that the project holds exactly one path.
        val up = callToolJson(s, "update_path", "id" to path, "frames" to 30,
            "gait" to "run", "ease" to "linear")
        check(up.getInt("frames") == 30 && up.getString("gait") == "run" &&
            up.getString("ease") == "linear" && snap(pid).paths.single().gait == PathGait.RUN) { "yol: $up" }

        // şablonlar: dönenlerin hepsi süzgece uyar
        val tq = callToolJson(s, "search_templates", "aspect" to "square")
        // Every returned template must have a square aspect, and at least one must be returned.
        check(tq.getInt("count") > 0 && tq.getJSONArray("templates").let { a ->
            (0 until a.length()).all { a.getJSONObject(it).getString("aspect") == "square" }
        }) { "şablon: $tq" }
        // A filtered count can never exceed the whole catalog.
        check(callToolJson(s, "search_templates", "duration" to "short")
            .getInt("count") <= TemplateCatalog.all.size) { "şablon süre" }

        // editör geri al / yinele canlı projede; editör yokken hata verir
        val oldEd = OpsHub.editor; val oldOpen = OpsHub.openInEditor
        // OpsHub.editor and openInEditor are global. They are saved before this block and restored
        // in finally, so later code sees the previous values even if a check throws.
        try {
            // With no editor, editor_undo must fail with the no-project message.
            OpsHub.editor = null
            check(fail(s, "editor_undo", jsonOf()).contains("no project is open")) { "editörsüz geri al" }
            // açılan proje canlı editöre yüklenir
            OpsHub.openInEditor = { p -> OpsHub.editor = EditorState(p, OpsHub.store) }
            // create_project calls openInEditor, which here builds an EditorState over the new
            // project, so OpsHub.editor is set afterwards.
            val lid = project(s, "Canlı")
            val ed = OpsHub.editor!!
            val n = ed.project.layers.size
            // A shape added without a layer argument must add one layer to the live editor's
            // project.
            callToolJson(s, "add_shape", "shape" to "heart")   // canlı ekleme
            check(ed.project.layers.size == n + 1) { "canlı ekleme" }
            callToolJson(s, "editor_undo")
            check(ed.project.layers.size == n) { "editör geri al" }
            // After redo, can_undo must be true and the layer must be back.
            check(callToolJson(s, "editor_redo").getBoolean("can_undo") &&
                ed.project.layers.size == n + 1) { "editör yinele" }
            // The editor's project must be the one create_project just returned.
            check(lid == ed.project.id) { "canlı proje" }
        } finally { OpsHub.editor = oldEd; OpsHub.openInEditor = oldOpen }

        // The counts come from the bake reply and from the template query. The tool count of 8 is
        // fixed text.
        return "8 araç; ${bk.getInt("camera_keys")} pişmiş kamera anahtarı, ${tq.getInt("count")} kare şablon"
    }

    // ── Anahtar kare modu araçları ───────────────────────────────────

    private fun keys(): String {
        // 12 fps is set at creation and later determines the frame count that key mode derives
        // from its duration.
        val s = session(); val pid = project(s, "Anahtarlar", "frames" to 1, "fps" to 12, "background" to "#FFFFFF")
        // In frames mode, puppet keys must be refused with a message that points to set_key_mode.
        val g = callToolJson(s, "add_puppet", "kind" to "pitir", "x" to 400, "y" to 650).getString("puppet_id")

        // Kareler modunda kukla anahtarları reddedilir
        check(fail(s, "set_key", jsonOf("target" to g, "track" to "head", "frame" to 0, "angle" to 10))
            .contains("set_key_mode")) { "kareler modunda kukla anahtarı" }

        // Anahtar modu: 2 s × 12 fps = 24 kare; kare eklenemez
        val km = callToolJson(s, "set_key_mode", "on" to true, "duration_s" to 2)
        // key_mode must be on and frame_count must be 24. add_frames must then fail while in key
        // mode.
        check(km.getBoolean("key_mode") && km.getInt("frame_count") == 24) { "anahtar modu: $km" }
        check(fail(s, "add_frames", jsonOf("count" to 2)).contains("key mode")) { "anahtar modunda kare ekleme" }

        // İki anahtar poz; doğrusal geçişte ortadaki kare yarı açıda
        callToolJson(s, "key_pose", "puppet" to g, "frame" to 0, "angles" to jsonOf("left_upper_arm" to 0))
        // Keys at 0° and 90° on frames 0 and 12. set_key_ease with all=true then makes every key
        // on the track linear.
        callToolJson(s, "key_pose", "puppet" to g, "frame" to 12, "angles" to jsonOf("left_upper_arm" to 90))
        callToolJson(s, "set_key_ease", "target" to g, "track" to "left_upper_arm", "all" to true, "ease" to "linear")
        // Offset 2 is read as left_upper_arm, as in the timeline scenario.
        val arm = snap(pid).rig.puppets[0].start + 2
        // Frame 6 is halfway from 0 to 12, so a linear ease must give 45° within 0.6.
        check(abs((snap(pid).frames[6].pose.angles[arm] ?: 0f) - 45f) < 0.6f) {
            "ara değer ${snap(pid).frames[6].pose.angles[arm]}"
        }

        // Reads the keys of the first returned track for the puppet's arm.
        val lk = callToolJson(s, "list_keys", "target" to g, "track" to "left_upper_arm")
            .getJSONArray("tracks").getJSONObject(0).getJSONArray("keys")
        // Exactly two keys are allowed, the second at frame 12 with 90°, and the first must report
        // ease linear.
        check(lk.length() == 2 && lk.getJSONObject(1).getInt("frame") == 12 &&
            lk.getJSONObject(1).getDouble("angle") == 90.0 && lk.getJSONObject(0).getString("ease") == "linear") {
            "anahtarlar: $lk"
        }

        // set_key: tek anahtar
        val sk = callToolJson(s, "set_key", "target" to g, "track" to "head", "frame" to 6, "angle" to 20, "ease" to "step")
        // A single key on the head track; the reply must echo step and 20°.
        check(sk.getString("ease") == "step" && sk.getDouble("angle") == 20.0) { "set_key: $sk" }

        // Kamera anahtarları
        callToolJson(s, "set_key", "target" to "camera", "frame" to 0, "zoom" to 1)
        // Camera keys at frames 0 and 23. Frame 23 is the last of the 24, and list_keys must later
        // return exactly these two.
        callToolJson(s, "set_key", "target" to "camera", "frame" to 23, "zoom" to 1.5, "x" to 100, "ease" to "smooth")

        // Katman anahtarı
        val layer = summary(s).getJSONArray("layers").getJSONObject(0).getString("id")
        // The first layer listed in the summary gets an opacity key at frame 12.
        check(callToolJson(s, "set_key", "target" to layer, "frame" to 12, "opacity" to 0.5).getDouble("opacity") == 0.5) { "katman anahtarı" }

        val camKeys = callToolJson(s, "list_keys", "target" to "camera").getJSONArray("tracks")
            .getJSONObject(0).getJSONArray("keys")
        check(camKeys.length() == 2) { "kamera anahtarları" }

        // Anahtar taşı, kopyala, sil
        callToolJson(s, "move_keys", "target" to g, "track" to "head", "frame" to 6, "by" to 2)
        // The head key moved from frame 6 by 2 must now be at frame 8.
        val h = callToolJson(s, "list_keys", "target" to g, "track" to "head").getJSONArray("tracks")
            .getJSONObject(0).getJSONArray("keys")
        check((0 until h.length()).any { h.getJSONObject(it).getInt("frame") == 8 }) { "anahtar taşı" }
        // With keys at 0 and 12, the expected result [0, 12, 14] holds only one new key. With
        // their spacing kept, a second copy would land at 26, past the last frame 23.
        val ck = callToolJson(s, "copy_keys", "target" to g, "track" to "left_upper_arm", "all" to true, "to_frame" to 14)
        // Kol izindeki anahtarların kareleri
        fun armKeyFrames(): List<Int> {
            // Re-reads the track through list_keys on each call, so every check sees the latest
            // keys.
            val a = callToolJson(s, "list_keys", "target" to g, "track" to "left_upper_arm")
                .getJSONArray("tracks").getJSONObject(0).getJSONArray("keys")
            return (0 until a.length()).map { a.getJSONObject(it).getInt("frame") }
        }
        check(armKeyFrames() == listOf(0, 12, 14)) { "anahtar kopyala: $ck ${armKeyFrames()}" }
        // Deleting the key at frame 14 must report 1 deleted and leave [0, 12].
        val del = callToolJson(s, "delete_keys", "target" to g, "track" to "left_upper_arm", "frame" to 14)
        check(del.getInt("deleted") == 1 && armKeyFrames() == listOf(0, 12)) { "anahtar sil" }

        // Anahtar modunda set_pose başka izin anahtarlarına dokunmaz
        callToolJson(s, "set_pose", "puppet" to g, "frame" to 18, "angles" to jsonOf("right_forearm" to 45))
        // Offset 5 is read as right_forearm. The arm keys must be untouched, and frame 18 must
        // hold 45° within 0.1.
        val fa = snap(pid).rig.puppets[0].start + 5
        check(armKeyFrames() == listOf(0, 12) && abs((snap(pid).frames[18].pose.angles[fa] ?: 0f) - 45f) < 0.1f) {
            "set_pose anahtar modu: ${armKeyFrames()}"
        }

        // set_keyframe anahtar modunda da anahtarlar; son karede kukla hedef konumda
        callToolJson(s, "set_keyframe", "target" to g, "frame" to 23, "x" to 900, "tween_from" to 0, "ease" to "linear")
        // The position track must have at least two keys after set_keyframe with tween_from 0.
        val pos = callToolJson(s, "list_keys", "target" to g, "track" to "position").getJSONArray("tracks")
            .getJSONObject(0).getJSONArray("keys")
        // The puppet's horizontal centre at frame 23, the average of bounds indices 0 and 2, must
        // lie within 8 px of 900.
        val feet = summary(s, "frame" to 23).getJSONArray("puppets").getJSONObject(0).getJSONArray("bounds_at_frame")
        check(pos.length() >= 2 && abs((feet.getDouble(0) + feet.getDouble(2)) / 2 - 900) < 8.0) {
            "set_keyframe anahtar modu: $pos $feet"
        }

        // Tüm pozu tek çağrıda anahtarla
        val kp = callToolJson(s, "key_pose", "puppet" to g, "frame" to 20, "whole_pose" to true)
        // whole_pose keys every joint of the puppet at frame 20, and at least 10 keys must exist
        // there.
        check(kp.getInt("keys_here") >= 10) { "tüm pozu anahtarla" }

        // Kareler moduna dönüş kare sayısını korur
        val off = callToolJson(s, "set_key_mode", "on" to false)
        // Turning key mode off must keep all 24 frames.
        check(!off.getBoolean("key_mode") && snap(pid).frames.size == 24) { "kareler moduna dön" }
        return "8 araç; anahtar modunda set_pose / set_keyframe seyrek anahtarları koruyor"
    }

    // ── Uçtan uca: anahtar modunda yürüyüş ──────────────────────────────────

    private fun endToEnd(sceneDir: File): String {
        // The studio profile is switched on through the tool itself, using call so that only
        // failure matters. The reply is ignored.
        val s = session(); call(s, "enable_profile", jsonOf("profile" to "studio"))
        // 12 fps, so the 3-second key-mode duration below gives 36 frames.
        val pid = project(s, "Yürüyüş ğüşıöç", "fps" to 12, "frames" to 1, "aspect" to "landscape")
        callToolJson(s, "set_background", "scene" to "meadow")
        val g = callToolJson(s, "add_puppet", "kind" to "pitir", "name" to "Gezgin",
            "x" to 220, "y" to 640, "height" to 300).getString("puppet_id")

        // 3 s × 12 fps = 36 frames, numbered 0 to 35.
        check(callToolJson(s, "set_key_mode", "on" to true, "duration_s" to 3).getInt("frame_count") == 36) { "süre" }

        // Yol: sağa doğru yürüyüş, 36 kare
        callToolJson(s, "add_path", "target" to g,
            "shape" to jsonOf("type" to "line", "to" to jsonOf("x" to 1040, "y" to 640)),
            "start" to 0, "frames" to 36, "gait" to "walk")

        // Kamera: iki anahtar, kaydırma + yakınlaştırma
        callToolJson(s, "set_key", "target" to "camera", "frame" to 0, "x" to 0, "zoom" to 1)
        // The second camera key goes on frame 35, the last frame, so the pan and zoom span the
        // whole shot.
        callToolJson(s, "set_key", "target" to "camera", "frame" to 35, "x" to 150, "zoom" to 1.35, "ease" to "smooth")

        // Listedeki ilk ses efekti 6. karede
        val sfx = callToolJson(s, "list_elements").getJSONArray("sfx").getJSONObject(0).getString("id")
        // The first sound listed by list_elements is added at frame 6.
        callToolJson(s, "add_sfx", "sfx" to sfx, "frame" to 6)

        // Baş hareketi anahtarı
        callToolJson(s, "key_pose", "puppet" to g, "frame" to 18, "angles" to jsonOf("head" to -15))

        // The summary must show key mode, a 3.0 s duration, 36 frames, one audio clip and one
        // path.
        val sum = summary(s)
        check(sum.optBoolean("key_mode") && sum.getDouble("duration_s") == 3.0 &&
            sum.getInt("frame_count") == 36 && sum.getJSONArray("audio_clips").length() == 1 &&
            sum.getJSONArray("paths").length() == 1) { "özet: $sum" }
        val cam = callToolJson(s, "list_keys", "target" to "camera").getJSONArray("tracks").getJSONObject(0).getJSONArray("keys")
        // Exactly two camera keys, and the second must have zoom 1.35.
        check(cam.length() == 2 && cam.getJSONObject(1).getDouble("zoom") == 1.35) { "kamera: $cam" }
        val rootKeys = callToolJson(s, "list_keys", "target" to g, "track" to "position")
            .getJSONArray("tracks").getJSONObject(0).getJSONArray("keys")
        // The walking path must produce more than two position keys for the puppet.
        check(rootKeys.length() > 2) { "kukla konum anahtarları: ${rootKeys.length()}" }

        // Kukla gerçekten yürür: ilk ve son karedeki yatay merkez farkı
        val sx0 = summary(s, "frame" to 0).getJSONArray("puppets").getJSONObject(0).getJSONArray("bounds_at_frame")
        // The horizontal centre is the average of bounds indices 0 and 2 at frame 0, and again at
        // frame 35.
        val x0 = (sx0.getDouble(0) + sx0.getDouble(2)) / 2
        val sx35 = summary(s, "frame" to 35).getJSONArray("puppets").getJSONObject(0).getJSONArray("bounds_at_frame")
        val x35 = (sx35.getDouble(0) + sx35.getDouble(2)) / 2
        // The path runs from x 220 to 1040, 820 px apart. The check requires more than 600 px of
        // movement.
        check(x35 - x0 > 600.0) { "kukla yürümedi: $x0 → $x35" }

        // İlk ve son kare görüntüde belirgin biçimde farklı
        val a = pixels(call(s, "render_frame", jsonOf("frame" to 0, "width" to 480)))
        // Both frames are rendered at width 480, so the two pixel arrays have the same size and
        // compare index by index.
        val b = pixels(call(s, "render_frame", jsonOf("frame" to 35, "width" to 480)))
        // A pixel counts as changed when the summed red, green and blue differences exceed 30. For
        // example, (10,10,10) against (25,25,25) gives 45, so that pixel counts.
        val diff = (a.indices).count {
            abs((a[it] shr 16 and 255) - (b[it] shr 16 and 255)) +
                abs((a[it] shr 8 and 255) - (b[it] shr 8 and 255)) +
                abs((a[it] and 255) - (b[it] and 255)) > 30
        }
        // More than a twentieth of the pixels, that is over 5 %, must differ.
        check(diff > a.size / 20) { "kareler aynı: $diff / ${a.size}" }

        // Dört karelik özet sayfası sahne klasörüne PNG olarak yazılır
        val cs = call(s, "render_contact_sheet",
            jsonOf("frames" to JSONArray(listOf(0, 12, 24, 35)), "columns" to 4, "cell_width" to 320))
        // The first content item's data is decoded as the PNG and written unchanged into the scene
        // folder.
        val cimg = cs.getJSONArray("content").getJSONObject(0).getString("data")
        File(sceneDir, "kapsam_anahtar_yuruyus.png").writeBytes(Base64.getDecoder().decode(cimg))

        // The project must still be in key mode at the end of the scenario.
        check(snap(pid).keyMode) { "proje anahtar modunda değil" }
        // The percentage uses integer division, so it is rounded down.
        return "36 kare, ${rootKeys.length()} konum anahtarı, kamera 2 anahtar, 1 ses; kukla ${Math.round(x35 - x0)} px yürüdü, ${100 * diff / a.size}% piksel değişti"
    }

    // ── Geri alma etiketleri 4 dilde ───────────────────────────────────────────

    private fun strings(): String {
        // The current language is restored in finally, so later code keeps it even if tr throws.
        val lang0 = I18n.lang
        // Etiketler kaynak ağaçtaki tr("…") çağrılarından okunur.
        val src = File("src/main/kotlin/com/dorviren/jointo")
        // The six tool sources whose tr literals serve as undo-label keys.
        val sources = listOf("McpDraw.kt", "McpTimeline.kt", "McpRig.kt", "McpScene.kt",
            "McpKeys.kt", "McpEditKit.kt")
        // The relative path resolves against the working directory. Without that directory, the
        // keys come from the English table instead.
        val keys = if (src.isDirectory) {
            sources.flatMap { name ->
                Regex("""\btr\("((?:[^"\\]|\\.)+)"\)""").findAll(File(src, name).readText())
                    .map { it.groupValues[1] }.toList()
            }.distinct()
        } else McpEditEn.keys.toList()   // kaynak ağacı yoksa İngilizce tablonun anahtarları
        // Each missing entry records the key together with the language code.
        val missing = mutableListOf<String>()
        try {
            // The check runs four languages: English, German, French and Spanish.
            for (l in listOf(Lang.EN, Lang.DE, Lang.FR, Lang.ES)) {
                I18n.set(l)
                // A key counts as untranslated when tr returns it unchanged. "Normal" is exempt
                // from this check.
                for (k in keys) if (tr(k) == k && k != "Normal") missing += "$k (${l.code})"
            }
        } finally { I18n.set(lang0) }
        // All gaps across all four languages are reported together in one failure.
        check(missing.isEmpty()) { "çevirisiz: $missing" }
        // Tüm McpEdit tabloları aynı anahtar kümesini taşır
        check(listOf(McpEditDe, McpEditFr, McpEditEs).all { it.keys == McpEditEn.keys }) { "McpEdit tabloları eşit değil" }
        // Reports the number of distinct keys times the four languages checked.
        return "${keys.size} etiket × 4 dil"
    }
}
