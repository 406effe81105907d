/*
 * Runs end-to-end checks of the document and slide tools through the MCP server, the same path a
 * remote client takes. Each step opens its own session, calls tools by name with JSON arguments
 * and then reads the stored document back through DocStore to confirm what changed. Tool calls go
 * through one request builder that shares a single id counter, and successful answers are parsed
 * as JSON objects. Every document id and project id a step creates is added to shared lists. run
 * deletes all of them once the steps finish, and it restores the company profile and customer list
 * it saved before the first step.
 */
package com.dorviren.jointo

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.abs
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Belge/slayt motoru araçlarının test dizileriyle doğrulamaları.
 *
 * doc_* sunucu uçları, slaytlar ve araçlar.
 *
 * McpDocSlidesTest — MCP belge araçlarının uçtan uca denemeleri.
 */
object McpDocSlidesTest {

    /**
     * Runs every step in order. The documents and projects the steps make are deleted afterwards,
     * also when a step fails, and the company profile and customer list they change are put back.
     */
    fun run(sceneDir: File, check: (String, () -> String) -> Unit) {
        // Snapshot taken before the try block so the finally block can write back the exact
        // profile and customer list the steps found, even if business or e2eProforma throws
        // halfway.
        val company0 = BusinessProfile.company()
        val customers0 = BusinessCustomers.all()
        // Steps run in a fixed order and are not independent: each appends ids to docs and
        // projects, and business and e2eProforma overwrite the company profile, so the cleanup
        // below has to come after the last step.
        try {
            // Each check receives a label and a lambda; the lambda's returned string is the step's
            // summary, and a thrown exception marks that step as failed without stopping run from
            // reaching the finally block.
            check("mcp belge: araç kaydı, profil ve işaretler") { registry() }
            check("mcp belge: öğe ekleme (görsel, şekil, QR, tarih, çizelge, başlık, işaretleme, kütüphane)") { elements() }
            check("mcp belge: öğe düzenleme, düzen işlemleri ve tablo") { editing() }
            check("mcp belge: sayfa kurulumu, bilgiler, form, açıklamalar, geri al / yinele") { pageAndFile() }
            check("mcp belge: firma profili, müşteri ve proforma eylemi") { business() }
            check("mcp slayt: slayt işlemleri, girişler, tema, şablon ve medya") { slides() }
            check("mcp slayt: PPTX / PDF içe aktarma ve sunum kipi") { importAndPresent() }
            check("mcp slayt: uçtan uca deste (PPTX, PDF, notlu PDF)") { e2eDeck(sceneDir) }
            check("mcp belge: uçtan uca proforma (PDF metni)") { e2eProforma(sceneDir) }
        } finally {
            // Restoring happens before deletion; both run whether or not an earlier step threw.
            BusinessProfile.saveCompany(company0)
            BusinessCustomers.save(customers0)
            // Deletes every document id gathered by newDoc and the other steps, then clears the
            // list so a second run starts with nothing left over.
            docs.forEach { DocStore.delete(it) }
            docs.clear()
            // Projects are removed as their JSON files under AppDirs.files/projects, named by the
            // id that create_project returned.
            projects.forEach { File(AppDirs.files, "projects/$it.json").delete() }
            projects.clear()
        }
    }

    // ---- MCP çağrı yardımcıları. ----
    // Every request gets a fresh id.
    private var requestId = 7000

    /**
     * Pre-increment, so the first request carries id 7001 and every later one is unique within the
     * process.
     */
    private fun req(method: String, params: JSONObject = JSONObject()): JSONObject =
        JSONObject().put("jsonrpc", "2.0").put("id", ++requestId).put("method", method).put("params", params)

    /** A new session, initialized before any tool call is made on it. */
    private fun session(): McpSession {
        // The session object is passed into every handle call and carries the per-client state
        // (enabled profiles, the current document) that later tool calls depend on.
        val s = McpServer.newSession()
        // The initialize response is discarded; only its effect on the session matters before
        // tools/call is used.
        McpServer.handle(
            req("initialize", JSONObject()
                .put("protocolVersion", "2025-06-18")
                .put("capabilities", JSONObject())
                .put("clientInfo", JSONObject().put("name", "docslides").put("version", "1"))), s)
        return s
    }

    /**
     * Calls a tool and returns its JSON answer. A JSON-RPC error, a missing response and a result
     * with isError all throw.
     */
    private fun call(s: McpSession, tool: String, args: JSONObject = JSONObject()): JSONObject {
        // handle can return null, which happens for messages that get no reply; for a tools/call
        // that would mean something went wrong, so it becomes an error.
        val r = McpServer.handle(req("tools/call", JSONObject().put("name", tool).put("arguments", args)), s)
            ?: error("yanıt yok")
        // A protocol-level JSON-RPC error is reported with the tool name so a failing step shows
        // which call broke.
        r.optJSONObject("error")?.let { error("$tool: ${it.optString("message")}") }
        val res = r.getJSONObject("result")
        // A tool that ran but reported failure sets isError in the result; its text is included in
        // the thrown message.
        if (res.optBoolean("isError")) error("$tool hata: ${text(res)}")
        // The tool's text answer is parsed as a JSON object, so a tool whose success text is not a
        // JSON object would throw here.
        return JSONObject(text(res))
    }

    /**
     * Short alias used throughout the steps; it behaves exactly like call.
     */
    private fun c(s: McpSession, tool: String, args: JSONObject = JSONObject()): JSONObject = call(s, tool, args)

    /**
     * The JVM name is changed because this extension compiles to a static method taking
     * (McpSession, String, JSONObject), the same signature as the member call above, which would
     * clash.
     */
    @JvmName("callOn")
    private fun McpSession.call(tool: String, args: JSONObject = JSONObject()): JSONObject = call(this, tool, args)

    /**
     * Same reason as callOn: without a distinct JVM name this extension would collide with the
     * member c.
     */
    @JvmName("cOn")
    private fun McpSession.c(tool: String, args: JSONObject = JSONObject()): JSONObject = call(this, tool, args)

    /**
     * Expects the call to fail and returns the message: a protocol error's "message" or the result
     * text of a tool error. A call that succeeds throws.
     */
    private fun fail(s: McpSession, tool: String, args: JSONObject = JSONObject()): String {
        // Builds the same request as call, but the checks run the other way: failure is the
        // expected outcome.
        val r = McpServer.handle(req("tools/call", JSONObject().put("name", tool).put("arguments", args)), s)
            ?: error("yanıt yok")
        // A protocol error returns its message straight away; the result branch below is then
        // never reached.
        r.optJSONObject("error")?.let { return it.optString("message") }
        val res = r.getJSONObject("result")
        // This is Kotlin's check, so a tool that succeeded throws IllegalStateException with at
        // most 200 characters of its answer.
        check(res.optBoolean("isError")) { "$tool hata vermedi: ${text(res).take(200)}" }
        return text(res)
    }

    /**
     * Alias used by the steps to keep negative tests short; callers usually test the returned
     * message with contains.
     */
    private fun f(s: McpSession, tool: String, args: JSONObject = JSONObject()): String = fail(s, tool, args)

    /** The first text item of a result; throws if it has none. */
    private fun text(res: JSONObject): String {
        // Each item of content is an object with a type; non-text items, for example images, are
        // skipped.
        val a = res.getJSONArray("content")
        // first throws NoSuchElementException when no item has type "text", which fails the
        // calling step.
        return (0 until a.length()).map { a.getJSONObject(it) }
            .first { it.optString("type") == "text" }.getString("text")
    }

    /** A null value is stored as JSONObject.NULL so the key is sent as an explicit null. */
    private fun j(vararg kv: Pair<String, Any?>): JSONObject =
        JSONObject().also { o -> kv.forEach { o.put(it.first, it.second ?: JSONObject.NULL) } }

    /**
     * Items are put in order and may be nested JSONArrays, which is how table rows and chart rows
     * are built.
     */
    private fun arr(vararg v: Any?): JSONArray = JSONArray().also { a -> v.forEach { a.put(it) } }

    /** The stored document; fails if it is not on disk. */
    private fun doc(id: String): DocProject = DocStore.load(id) ?: error("belge yok: $id")

    /** Test files go here; the folder is made on every access. */
    private val dir: File get() = File(AppDirs.data, "mcp-docslides").apply { mkdirs() }

    /** Writes a single-colour w×h PNG into [dir]. */
    private fun png(name: String, color: Int, w: Int, h: Int): File {
        // TYPE_INT_ARGB keeps the colour's alpha byte, so the 0xFF-prefixed colours used by
        // callers stay fully opaque.
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        // Every pixel gets the same colour, so later pixel checks can sample any point inside the
        // image.
        for (y in 0 until h) for (x in 0 until w) img.setRGB(x, y, color)
        // ImageIO writes the file synchronously, so the path is ready to hand to a tool as soon as
        // this returns.
        return File(dir, name).also { ImageIO.write(img, "png", it) }
    }

    /**
     * Checks tool registration metadata rather than behaviour; it reads the server's tool table
     * directly and compares it with what the session sees.
     */
    private fun registry(): String {
        val s = session()
        // Indexed by name so each flag check below is one lookup; getValue throws if a listed name
        // is not registered.
        val all = McpServer.tools.associateBy { it.name }
        // Joining the three name sets gives the full set of tools these modules claim.
        val mine = McpDocMore.TOOLS + McpBusiness.TOOLS + McpSlidesMore.TOOLS
        // On failure the message lists the claimed names that are missing from the server table.
        check(mine.all { it in all }) { "kayıtsız: ${mine - all.keys}" }

        // Her modülün TOOLS kümesi, tools() tanımlarındaki adlarla birebir aynı olmalı.
        listOf(
            McpDocMore.TOOLS to McpDocMore.tools(),
            McpBusiness.TOOLS to McpBusiness.tools(),
            McpSlidesMore.TOOLS to McpSlidesMore.tools()
        ).forEach { (names, list) ->
            check(list.map { it.name }.toSet() == names) {
                "TOOLS ≠ araçlar: ${list.map { it.name }.toSet() - names} / ${names - list.map { it.name }.toSet()}"
            }
        }

        // Every claimed tool needs a description over 40 characters and an input schema whose type
        // is "object".
        check(mine.all { all.getValue(it).let { t -> t.description.length > 40 && t.schema.optString("type") == "object" } }) { "açıklama / şema" }
        // All of them must belong to the "documents" profile, which is why the core listing below
        // must not contain them.
        check(mine.all { all.getValue(it).profile == "documents" }) { "profil: ${mine.filter { all.getValue(it).profile != "documents" }}" }

        // Profil açılmadan önce bu araçlar core listesinde olmamalı.
        val coreNames = McpServer.toolsList(s).getJSONArray("tools")
            .let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("name") }.toSet() }
        // Read before enable_profile; any overlap means a documents tool is visible to a session
        // that never enabled the profile.
        check(coreNames.intersect(mine).isEmpty()) { "core'a sızdı" }

        // Yıkıcı, yıkıcı olmayan ve salt okunur araç işaretleri.
        listOf("doc_delete", "doc_delete_elements", "doc_undo", "doc_redo", "slide_op", "doc_update_element", "pdf_fill_form", "doc_table_edit")
            .forEach { n -> check(all.getValue(n).destructive) { "$n yıkıcı değil" } }
        // The destructive flag is checked in both directions: the list above must have it, this
        // list must not.
        listOf("doc_add_element", "doc_arrange", "set_company_profile", "save_customer", "present_start", "set_slide_theme", "open_document")
            .forEach { n -> check(!all.getValue(n).destructive) { "$n yıkıcı" } }
        // readOnly is only asserted for these listing and status tools; the others are not checked
        // for it.
        listOf("doc_get", "get_company_profile", "list_customers", "list_presentations", "present_status")
            .forEach { n -> check(all.getValue(n).readOnly) { "$n salt okunur değil" } }

        // documents profili açılınca araçların hepsi listede olmalı.
        c(s, "enable_profile", j("profile" to "documents"))
        // Called after enable_profile and before the tool list is read again.
        McpServer.drain(s)
        // The list is fetched again from the same session, so the change comes only from the
        // profile switch.
        val names = McpServer.toolsList(s).getJSONArray("tools")
            .let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("name") }.toSet() }
        // containsAll, not equality: the documents list may also hold tools outside the three
        // modules.
        check(names.containsAll(mine)) { "documents listesinde yok" }
        // The misspelled key "nmae" is deliberate; the server is expected to reject it and suggest
        // the nearest known field.
        check(fail(s, "doc_set_info", j("nmae" to "x")).contains("Did you mean 'name'")) { "alan önerisi" }
        // Summary, for example "40 araç, core 25" when 40 tools are claimed and the core list has
        // 25 names.
        return "${mine.size} araç, core ${coreNames.size}"
    }

    // ---- Belge/slayt yardımcıları. ----
    // Oluşturulan belge kimlikleri.
    private val docs = mutableListOf<String>()

    /**
     * Creates an A4 document and records its id for cleanup; the session's current document also
     * becomes this one, which later calls without a "document" argument rely on.
     */
    private fun newDoc(s: McpSession, name: String): String {
        // getString throws if create_document answers without an id, so an id is only recorded
        // once it exists.
        val id = call(s, "create_document", j("size" to "a4", "name" to name)).getString("id")
        docs.add(id); return id
    }

    /**
     * Adds one element of each supported kind to a fresh document, then reads the stored document
     * and checks how each one was saved.
     */
    private fun elements(): String {
        // Calls below omit "document", so they act on whatever document this session made current
        // most recently.
        val s = session()

        // open_document (yokken "not found" hatası dahil)
        val id = newDoc(s, "Öğe çalışması")
        // Without headless mode the editor does not open, so opened_in_editor must be false here.
        val o = c(s, "open_document", j("document" to id))
        check(o.getString("id") == id && !o.getBoolean("opened_in_editor")) { "open_document: $o" }
        // An unknown id must fail with "not found" rather than create a document.
        check(f(s, "open_document", j("document" to "yok")).contains("not found")) { "bilinmeyen belge" }

        // Width twice the height, so a requested width of 50 mm should give a height of 25 mm.
        val img = png("gorsel.png", 0xFF2F6FED.toInt(), 200, 100) // 200×100 → oran 2.0
        // Only w is given; the tool derives h from the image proportions.
        val im = s.elementsAdd("image",
            "path" to img.absolutePath, "w" to 50, "x" to 20, "y" to 30)
        // box_mm is read as [x, y, w, h], so index 3 is the height: 50 mm × (100 / 200) = 25.0.
        check(im.getString("type") == "image" && im.getJSONArray("box_mm").getDouble(3) == 25.0) { "görsel oranı: $im" }

        // No x or y; the check further down expects this shape centred horizontally on the page.
        val sh = s.elementsAdd("shape",
            "shape" to "ellipse", "w" to 40, "h" to 20, "fill" to "#FF8800", "stroke" to "none")

        // Non-ASCII characters in the content let the stored text check below confirm nothing was
        // lost in transit.
        val qr = s.elementsAdd("qr",
            "content" to "https://qr.example/ğüşİ", "x" to 150, "y" to 20, "w" to 30)

        // The stored text must contain today's date in the document's language, formatted by
        // DocDates.display.
        val dt = s.elementsAdd("date", "x" to 140, "y" to 240)

        // Chart data is one series and two rows, each row a label followed by one value per
        // series.
        val ch = s.elementsAdd("chart", "chart" to j(
            "type" to "pie", "title" to "Pay",
            "data" to j("series" to arr("Pay"), "rows" to arr(arr("Elma", 3), arr("Armut", 5))),
        ))

        // başlık
        val hd = s.elementsAdd("heading", "text" to "Çalışma Başlığı", "x" to 16, "y" to 12)

        // işaretleme öğeleri
        val hl = s.elementsAdd("highlight")
        // highlight, cover and redact are sent with no position or size, so they only test that
        // defaults are accepted.
        val cv = s.elementsAdd("cover")
        // "white" is a colour name; the stored fill must be opaque white (0xFFFFFFFF).
        val rd = s.elementsAdd("redact", "color" to "white")

        // kütüphane öğeleri (element:<id>) — yerleşik katalogdan biri
        val libId = ElementCatalog.items.first().id
        // The first catalogue item is used so the test does not depend on which items the
        // catalogue ships.
        val lb = s.elementsAdd("library", "library" to libId, "w" to 30)
        // An unknown library id must be rejected with "not found".
        check(f(s, "doc_add_element", j("kind" to "library", "library" to "yok-boyle"))
            .contains("not found")) { "keçe öğe" }

        // bilinmeyen şekil ve tür
        check(f(s, "doc_add_element", j("kind" to "shape", "shape" to "hexagon"))
            .contains("unknown shape")) { "şekil" }

        // A kind the tool does not know must give an "unknown kind" error, not a silent default.
        check(f(s, "doc_add_element", j("kind" to "nope")).contains("unknown kind")) { "tür" }
        // logo — marka logosu varsa eklenir; yoksa "no brand logo" hatası
        val logo = runCatching { BrandKit.kit.logo }.getOrNull()
        // Which branch runs depends on the brand kit present on this machine; any exception while
        // reading the logo path counts as having no logo.
        if (logo != null && File(logo).isFile) s.elementsAdd("logo")
        else check(f(s, "doc_add_element", j("kind" to "logo"))
            .contains("no brand logo")) { "logo" }

        // Reload after all the adds so the checks see what was saved, not what the tool answered.
        val d = doc(id)
        // Every element so far went to the first page, since no call passed a page.
        val p = d.pages[0]

        // element returns a pair whose second member is the element; the cast fails if the stored
        // type is not what the kind implies.
        val shape = d.element(sh.getString("element"))!!.second as DocShape
        // "none" for stroke must store null, not a transparent colour.
        check(shape.kind == DocShapeKind.ELLIPSE && shape.fill == 0xFFFF8800.toInt()
            && shape.stroke == null) { "şekil" }
        // Only the end of the text is compared, which is enough to show the non-ASCII characters
        // survived.
        check((d.element(qr.getString("element"))!!.second as DocQr).text.endsWith("ğüşİ")) { "QR" }
        val dText = d.element(dt.getString("element"))!!.second as DocText
        // The date is built the same way here, so the check holds in any language the document
        // uses.
        check(dText.rich.plain.contains(DocDates.display(DocDates.today(), d.lang))) { "tarih damgası" }

        // The chart stores a spec that DocChartLink.specOf parses; a null result throws on !!.
        val chart = d.element(ch.getString("element"))!!.second as DocChart
        val spec = DocChartLink.specOf(chart.spec)!!
        check(spec.type == ChartType.PIE && spec.data.rows.size == 2) { "çizelge" }

        // The heading keeps its text exactly as sent, with no case change.
        val hdEl = d.element(hd.getString("element"))!!.second as DocText
        check(hdEl.rich.plain == "Çalışma Başlığı") { "başlık" }
        check((d.element(hl.getString("element"))!!.second as DocShape).kind == DocShapeKind.HIGHLIGHT &&
            (d.element(cv.getString("element"))!!.second as DocShape).kind == DocShapeKind.COVER) { "vurgu / örtü" }
        // The redact element stores its colour as fill, which is why fill is compared.
        check((d.element(rd.getString("element"))!!.second as DocRedact).fill == 0xFFFFFFFF.toInt()) { "redaksiyon" }
        // Library elements are stored as images whose src is the catalogue id prefixed with
        // "element:".
        check((d.element(lb.getString("element"))!!.second as DocImage).src == "element:$libId") { "keçe öğe" }
        // Centre test: x + w/2 must match half the page width within 0.1 mm, for example 85 + 40/2
        // = 105 on a 210 mm page.
        val shEl = d.element(sh.getString("element"))!!.second
        check(kotlin.math.abs(shEl.x + shEl.w / 2 - p.wMm / 2) < 0.1f) { "ortalanmadı" }

        // doc_get: tüm belge ve tek öğe
        val g = c(s, "doc_get")
        // doc_get with no argument lists the pages, and its element count must match the stored
        // first page.
        check(g.getJSONArray("pages").getJSONObject(0).getJSONArray("elements").length() == p.elements.size) { "doc_get öğe sayısı" }
        // Asking for one element returns its text and also its rich-text form.
        val one = c(s, "doc_get", j("element" to hd.getString("element")))
        check(one.getString("text") == "Çalışma Başlığı" && one.has("rich")) { "doc_get öğe: $one" }
        // Summary reports how many elements ended up on the first page.
        return "${p.elements.size} öğe"
    }

    // =================================================================== düzenleme atölyesi (doc_update_element)

    private fun editing(): String {
        // A fresh session and document, so element ids and the current document do not mix with
        // other steps.
        val mcp = session()
        val id = newDoc(mcp, "Düzen çalışması")
        // üç şekil, bir başlık, bir görsel, karekod, çizelge ve redaksiyon
        val a1 = mcp.editingAdd("shape", "x" to 20, "y" to 40, "w" to 30, "h" to 20)
        // The three shapes sit at different positions so alignment, centring and distribution each
        // produce a visible change.
        val a2 = mcp.editingAdd("shape", "x" to 80, "y" to 60, "w" to 30, "h" to 20)
        val a3 = mcp.editingAdd("shape", "x" to 160, "y" to 80, "w" to 20, "h" to 20)
        val t = mcp.editingAdd("heading", "text" to "ışık ve gölge")
        val img = mcp.editingAdd("image", "path" to png("kirp.png", 0xFF13452D.toInt(), 100, 100).absolutePath)
        val qrOld = mcp.editingAdd("qr")
        val chart = mcp.editingAdd("chart")
        val red = mcp.editingAdd("redact")
        // —— şekil biçimi + yuvarlak köşe + kesikli kontur + saydamlık
        c(mcp, "doc_update_element", j(
            "elements" to arr(a1, a2), "fill" to "#112233", "stroke" to "#445566",
            "stroke_width" to 2, "dashed" to true, "corner" to 4, "opacity" to 0.60))
        // —— metin paragraf özellikleri + dolgu + tam kenardan biraz uzakta + ortalı düşey + sabit kutu + büyük harf
        c(mcp, "doc_update_element", j(
            "elements" to t, "size" to 20, "color" to "#D8345F", "fill" to "#FFF4E0",
            "border" to "#D8345F", "padding" to 2, "valign" to "middle",
            "auto_height" to false, "case" to "upper",
            "paragraph" to j("align" to "center", "line_height" to 1.5, "list" to "none")))
        // —— görsel kırpma + doldur + yuvarlak köşe + kontur + ayna + gri
        c(mcp, "doc_update_element", j(
            "elements" to img, "crop" to arr(0.1, 0.1, 0.9, 0.9), "fit" to "cover",
            "corner" to 3, "border" to "#000000", "flip" to "horizontal", "filter" to "gray"))
        // —— karekod içerik değişimi
        c(mcp, "doc_update_element", j(
            "elements" to qrOld, "content" to "JOINTO-{{number}}", "color" to "#13452D",
            "background" to "#FFFFFF"))
        // —— çizelge: tip + başlık + veri değişimi
        c(mcp, "doc_update_element", j(
            "elements" to chart, "chart" to j(
                "type" to "line", "title" to "Satışlar",
                "data" to j("series" to arr("2026"),
                    "rows" to arr(arr("Oca", 1), arr("Şub", 4), arr("Mar", 9))))))
        // —— redaksiyon: doldur + kilitle
        c(mcp, "doc_update_element", j(
            "elements" to red, "color" to "white", "locked" to true))
        // —— şekle metin ekle; aynı gruba oturmalı
        c(mcp, "doc_update_element", j("elements" to a3, "add_text" to "Şekil yazısı"))
        // —— simgeyi yerinde değiştir + renk
        val icons = IconLib.search("", null, IconStyle.ANY, 2, false)
        // The first two icons of an empty search; the second is swapped in below to test in-place
        // replacement.
        val oldIcon = call(mcp, "insert_icon", j("icon" to icons[0].id)).getString("element")
        c(mcp, "doc_update_element",
            j("elements" to oldIcon, "icon" to icons[1].id, "color" to "#2F6FED"))
        // The element keeps its id after the swap; only its icon reference and colour change.
        check((doc(id).element(oldIcon)!!.second as DocIcon).let { it.ref == icons[1].id && it.color == 0xFF2F6FED.toInt() }) { "simge değiştir" }
        // —— bir metin bloğuna bold + renk, ardından biçimi temizle
        call(mcp, "doc_set_text", j("element" to t,
            "style" to j("bold" to true, "color" to "#00FF00")))
        // Run-level bold and colour were just applied; clear_format must reset every run to the
        // default RunStyle.
        c(mcp, "doc_update_element", j("elements" to t, "clear_format" to true))
        val afterClear = doc(id).element(t)!!.second as DocText
        // Compares each run's style with a freshly made RunStyle, so every run must be back to the
        // defaults.
        check(afterClear.rich.paras.all { pr -> pr.runs.all { it.style == RunStyle() } }) { "biçimi temizle" }

        // —— hata yolları
        val wrongTab = f(mcp, "doc_update_element", j("elements" to a1, "fit" to "cover"))
        // "fit" applies to images only; sending it for a shape must name the shape as the wrong
        // target.
        check("not valid for a shape" in wrongTab) { "geçersiz özellik" }
        // An update that names elements but sets no property is rejected.
        check("no property" in f(mcp, "doc_update_element", j("elements" to a1))) { "boş" }

        // —— hâl makinede doğrulanır
        var d = doc(id)
        // Read back after all updates: fill, stroke, width, dash, radius and opacity from the
        // first update call.
        val s = d.element(a1)!!.second as DocShape
        check(s.fill == 0xFF112233.toInt() && s.stroke == 0xFF445566.toInt() &&
                s.strokeW == 2f && s.dash && s.radius == 4f && abs(s.opacity - 0.6f) < 0.01f) { "şekil özellikleri" }
        val tx = d.element(t)!!.second as DocText
        // case "upper" rewrites the stored text itself, so the plain text must already be upper
        // case, Turkish letters included.
        check(tx.rich.plain == "IŞIK VE GÖLGE" && tx.color == 0xFFD8345F.toInt() &&
                tx.fill == 0xFFFFF4E0.toInt() && tx.valign == VAlign.MIDDLE && !tx.grow) { "metin: ${tx.rich.plain}" }
        // Paragraph settings apply to every paragraph of the block, not just the first.
        check(tx.rich.paras.all { it.style.align == HAlign.CENTER && it.style.lineHeight == 1.5f }) { "paragraf" }
        val im = d.element(img)!!.second as DocImage
        // Editing the image (crop, filter) leaves its src as an "asset:" reference instead of the
        // original file path.
        check(im.fit == "cover" && im.src.startsWith("asset:") && abs(im.crop[0] - 0.1f) < 0.01f &&
                im.border == 0xFF000000.toInt()) { "görsel: ${im.src} ${im.crop.toList()}" }
        // The image is resolved to PNG bytes and pixel (2, 2) is sampled; the original is a single
        // dark green colour, so red and green differ before any filter.
        val px = ImageIO.read(ByteArrayInputStream(DocImages.resolve(im.src, d)!!.pngBytes)).getRGB(2, 2)
        // After the gray filter the red and green channels must be equal.
        check(((px shr 16) and 255) == ((px shr 8) and 255)) { "gri süzgeç" }
        val q = d.element(qrOld)!!.second as DocQr
        // The QR keeps the {{number}} placeholder literally; nothing is filled in at storage time.
        check(q.text == "JOINTO-{{number}}" && q.fg == 0xFF13452D.toInt()) { "QR" }
        val ch = d.element(chart)!!.second as DocChart
        val chSpec = DocChartLink.specOf(ch.spec)!!
        // Three rows in the new data, replacing the previous data of the chart.
        check(chSpec.type == ChartType.LINE && chSpec.title == "Satışlar" && chSpec.data.rows.size == 3) { "çizelge" }
        val red2 = d.element(red)!!.second
        // Redaction colour and lock are both set by one update call.
        check(red2 is DocRedact && red2.fill == 0xFFFFFFFF.toInt() && red2.locked) { "redaksiyon" }
        // The text added to a shape is found by its content, since add_text returns no id here.
        val tb = d.pages[0].elements.filterIsInstance<DocText>().firstOrNull { it.rich.plain == "Şekil yazısı" }
        // The new text must share the shape's group, so the two move together.
        check(tb != null && tb.group != null && tb.group == d.element(a3)!!.second.group) { "şekle metin" }

        // —— düzen: hizala → sayfada ortala → grupla
        c(mcp, "doc_arrange", j("elements" to arr(a1, a2), "op" to "left"))
        // Reloaded after each arrange call, because the earlier snapshot in d is stale.
        d = doc(id)
        // "left" aligns both to the same left edge; a2 was at x 80, a1 at x 20.
        check(d.element(a1)!!.second.x == d.element(a2)!!.second.x) { "sola hizala" }
        c(mcp, "doc_arrange", j("elements" to a1, "op" to "hcenter", "to" to "page"))
        // The document is A4, so page centre is 105 mm; x + w/2 must be within 0.1 mm of it.
        d = doc(id)
        val cx = d.element(a1)!!.second
        check(abs(cx.x + cx.w / 2 - 105f) < 0.1f) { "sayfada ortala" }
        // a3 is set unlocked before the group and distribute steps that follow.
        c(mcp, "doc_update_element", j("elements" to a3, "locked" to false))
        // The group call returns the group id, which both members must then carry.
        val g = c(mcp, "doc_arrange", j("elements" to arr(a1, a2), "op" to "group")).getString("group")
        d = doc(id)
        check(d.element(a1)!!.second.group == g && d.element(a2)!!.second.group == g) { "grup" }
        c(mcp, "doc_arrange", j("elements" to arr(a1, a2), "op" to "ungroup"))
        // Distribution is asked for three elements, the count the two-element distribute_h below
        // is rejected for.
        c(mcp, "doc_arrange", j("elements" to arr(a1, a2, a3), "op" to "distribute_v"))
        // sıralama + kilit
        c(mcp, "doc_arrange", j("elements" to a1, "op" to "front"))
        // "front" must place a1 at the end of the page's element list, which is the top of the
        // drawing order.
        d = doc(id)
        val order = d.pages[0].elements
        // After ungroup, a2 must no longer belong to any group.
        check(order.last().id == a1 && d.element(a2)!!.second.group == null) { "öne getir / grubu çöz" }
        c(mcp, "doc_arrange", j("elements" to a1, "op" to "backward"))
        d = doc(id)
        val order2 = d.pages[0].elements
        // "backward" moves one step back: from last to second last, index size - 2.
        check(order2.indexOfFirst { it.id == a1 } == order2.size - 2) { "bir arkaya" }
        c(mcp, "doc_arrange", j("elements" to arr(a1, a2), "op" to "lock"))
        val lockedB = doc(id).element(a2)!!
        // lock sets the locked flag on every listed element.
        check(lockedB.second.locked) { "kilit" }
        // Two elements are given, and the tool must refuse with a message asking for at least 3.
        check("at least 3" in f(mcp, "doc_arrange", j("elements" to arr(a1, a2), "op" to "distribute_h"))) { "kilitli dağıt" }
        // Unlocked again so the duplicate and copy-style steps below can act on them.
        c(mcp, "doc_arrange", j("elements" to arr(a1, a2), "op" to "unlock"))

        // —— çoğaltma + başka sayfaya yapıştır + biçim kopyala + sil
        val dup = c(mcp, "doc_duplicate_elements",
            j("elements" to arr(a1, a2), "dx" to 10, "dy" to 0)).getJSONArray("elements")
        // Duplicates come back in the order asked, so the first copy belongs to a1 and sits 10 mm
        // to its right.
        d = doc(id)
        check(dup.length() == 2 && d.element(dup.getString(0))!!.second.x ==
                d.element(a1)!!.second.x + 10f) { "çoğalt" }
        // A second page is needed before elements can be pasted onto page 2.
        c(mcp, "pdf_organize_pages", j("action" to "insert_blank", "count" to 1))
        // Page numbers in tools are 1-based: page 2 is pages[1] below.
        val pasted = c(mcp, "doc_duplicate_elements",
            j("elements" to a1, "page" to 2)).getJSONArray("elements").getString(0)
        check(doc(id).pages[1].elements.any { it.id == pasted }) { "yapıştır başka sayfaya" }
        // Style is copied from one shape to another; a3 must take a1's fill.
        c(mcp, "doc_copy_style", j("from" to a1, "to" to arr(a3)))
        check((doc(id).element(a3)!!.second as DocShape).fill == 0xFF112233.toInt()) { "biçim kopyala" }
        // Copying a shape's style onto a text block has no valid target and must fail.
        check("no target" in f(mcp, "doc_copy_style", j("from" to a1, "to" to arr(t)))) { "biçim türü" }
        // Deletion reports how many elements it removed; both copies must be gone.
        val delN = c(mcp, "doc_delete_elements", j("elements" to dup)).getInt("deleted")
        check(delN == 2 && doc(id).element(dup.getString(0)) == null) { "sil" }

        // —— tablo: satır + hücre + sütun + formül + birleştir
        val tb2 = c(mcp, "doc_add_table", j("rows" to arr(
            arr("Ürün", "Adet", "Fiyat"), arr("Keçe", "2", "10"), arr("İplik", "3", "4"))))
            .getString("element")
        // Starting with 3 rows × 3 columns; inserting below row 2 makes 4 rows.
        c(mcp, "doc_table_edit", j("element" to tb2, "op" to "insert_row",
            "row" to 2, "below" to true))
        // Row 3 is the row just inserted; cell formatting sets text, bold, alignment and fill at
        // once.
        c(mcp, "doc_table_edit", j("element" to tb2, "op" to "cell", "row" to 3,
            "col" to 0, "text" to "Düğme", "bold" to true, "align" to "center", "fill" to "#FFEEDD"))
        // Inserting to the right of column 2 makes 4 columns, so column 3 is new.
        c(mcp, "doc_table_edit", j("element" to tb2, "op" to "insert_col",
            "col" to 2, "right" to true))
        // sütun türü + anahtar + formül + ağırlık
        c(mcp, "doc_table_edit", j("element" to tb2, "op" to "column", "col" to 3,
            "type" to "money", "key" to "tutar", "formula" to "=c2*c3", "weight" to 2))
        // Merging row 1 columns 0 to 1 leaves cell 0 with colSpan 2.
        c(mcp, "doc_table_edit", j("element" to tb2, "op" to "merge",
            "row" to 1, "col" to 0, "to_row" to 1, "to_col" to 1))
        // Row and column numbers in these tool calls match the indices of rows, cells and cols
        // read back here.
        var tbl = doc(id).element(tb2)!!.second as DocTable
        check(tbl.rows.size == 4 && tbl.ncols == 4 && tbl.rows[3].cells[0].text == "Düğme" &&
                tbl.rows[3].cells[0].bold == true && tbl.rows[1].cells[0].colSpan == 2) { "tablo yapısı" }
        // Column metadata keeps the formula text as given, with its leading "=".
        check(tbl.cols[3].type == ColType.MONEY && tbl.cols[3].formula == "=c2*c3" &&
                tbl.cols[3].key == "tutar") { "sütun" }
        // birleştirmeyi çöz + sütun/satır sil + başlık satırı
        c(mcp, "doc_table_edit", j("element" to tb2, "op" to "unmerge", "row" to 1, "col" to 0))
        // Deleting column 3 and row 3 undoes the two inserts, returning to 3 × 3.
        c(mcp, "doc_table_edit", j("element" to tb2, "op" to "delete_col", "col" to 3))
        c(mcp, "doc_table_edit", j("element" to tb2, "op" to "delete_row", "row" to 3))
        c(mcp, "doc_table_edit", j("element" to tb2, "op" to "header_row", "row" to 1, "header" to true))
        tbl = doc(id).element(tb2)!!.second as DocTable
        // After unmerge the span goes back to 1, and row 1 is now marked as a header row.
        check(tbl.rows.size == 3 && tbl.ncols == 3 && tbl.rows[1].cells[0].colSpan == 1 && tbl.rows[1].header) { "tablo geri" }
        // Row 9 does not exist in a 3-row table and must be rejected.
        check("out of range" in f(mcp, "doc_table_edit", j("element" to tb2, "op" to "cell", "row" to 9, "col" to 0, "text" to "x"))) { "aralık" }

        // —— tablo görünümü + para birimi
        c(mcp, "doc_table_style", j(
            "element" to tb2, "header_fill" to "#13452D", "header_color" to "#FFFFFF",
            "border" to "none", "zebra" to "none", "vertical_lines" to false, "repeat_header" to false,
            "font_size" to 10, "padding" to 2, "text_color" to "#222222", "currency" to "USD"))
        // border and zebra "none" store null; the currency lands in the document's data, not in
        // the table.
        tbl = doc(id).element(tb2)!!.second as DocTable
        check(tbl.headerFill == 0xFF13452D.toInt() && tbl.border == null &&
                tbl.zebra == null && !tbl.gridV && !tbl.repeatHeader && tbl.fontSize == 10f &&
                doc(id).data.optString("currency") == "USD") { "tablo görünümü: ${tbl.toJson().also { it.remove("rows") }} ${doc(id).data.optString("currency")}" }

        // Fixed summary, since every check before it either passed or threw.
        return "özellikler, 9 düzen işlemi, tablo"
    }

    // ════════════════════════════════════════════════════════════
    // SAYFA KURULUMU, BELGE BİLGİLERİ, FORM, AÇIKLAMALAR,
    // GERİ-AL/YİNELE, BELGE YÖNETİMİ
    // ════════════════════════════════════════════════════════════

    private fun pageAndFile(): String {
        // Covers page setup, document info, PDF form filling, annotations, undo and redo,
        // duplication and deletion.
        val s = session()
        val id = newDoc(s, "Sayfa çalışması")

        // Toplu sayfa kurulumu: boyut + yön + arka plan + kenar + üst/alt bant + filigran.
        c(s, "doc_page_setup", j(
            "size" to "a5", "landscape" to true, "background" to "#FFF8EE",
            "margins" to j("top" to 12, "left" to 14),
            "header" to j("center" to "{{title}}", "line" to true),
            "footer" to j("right" to "{{page}} / {{pages}}"),
            "page_numbers" to "bottom-center",
            "watermark" to j("text" to "TASLAK", "opacity" to 0.2,
                "color" to "#D8345F")))
        // The new page is A4 portrait, deliberately different from the A5 landscape set just
        // before.
        c(s, "pdf_organize_pages", j(
            "action" to "insert_blank", "count" to 1, "width_mm" to 210, "height_mm" to 297))
        // all_pages: hepsine aynı boyut.
        c(s, "doc_page_setup", j("page" to 1, "all_pages" to true))
        // all_pages copies page 1's size to every page, so both become 210 × 148 mm.
        var d = doc(id)
        check(d.pages.all { it.wMm == 210f && it.hMm == 148f } &&
            d.pages[0].bg == 0xFFFFF8EE.toInt()) {
            "sayfa boyutu: ${d.pages.map { "${it.wMm}x${it.hMm}" }}" }
        // Only top and left margins were given; right and bottom are not checked.
        check(d.margins.top == 12f && d.margins.left == 14f &&
            d.header?.center == "{{title}}" && d.header?.line == true &&
            d.footer?.right == "{{page}} / {{pages}}") { "bant" }
        // Opacity is compared with a tolerance since 0.2 is stored as a float.
        check(d.pageNumbers == PageNumPos.BOTTOM_CENTER &&
            d.watermark?.text == "TASLAK" && abs(d.watermark!!.opacity - 0.2f) < 0.01f) {
            "numara / filigran" }
        // reset: filigran ve bant kaldırılır.
        c(s, "doc_page_setup", j(
            "watermark" to j("text" to ""), "header" to j("center" to "")))
        // An empty watermark text and an empty header centre remove them entirely, leaving null
        // rather than empty objects.
        d = doc(id)
        check(d.watermark == null && d.header == null) { "kaldır" }

        // Belge bilgileri.
        c(s, "doc_set_info", j(
            "name" to "Sayfa ve Bilgi", "author" to "Deniz Aydın",
            "subject" to "Öz denetim", "keywords" to "keçe, çizim",
            "lang" to "en", "accent" to "#13452D", "notice" to true))
        // accent is stored as an opaque ARGB int and notice as a boolean.
        d = doc(id)
        check(d.name == "Sayfa ve Bilgi" && d.author == "Deniz Aydın" &&
            d.subject == "Öz denetim" && d.keywords == "keçe, çizim" &&
            d.lang == "en" && d.accent == 0xFF13452D.toInt() && d.notice) { "bilgiler" }

        // Form: örnek bir form PDF'i üret, aç ve ilk metin alanını doldur.
        val form = File(dir, "basvuru.pdf")
        // A form PDF is generated with DocSelfTest and opened as a separate document, which is
        // tracked for cleanup.
        DocSelfTest.makeFormPdf(form)
        val opened = call(s, "open_pdf", j("path" to form.absolutePath))
        val pid = opened.getString("id").also { docs.add(it) }
        val fields = doc(pid).formValues.keys.toList()
        check(fields.isNotEmpty()) { "form alanı yok" }
        // Onay kutusu "true"/"false" alır; diğerleri serbest metin.
        val f = fields.first {
            // Fields holding "true" or "false" are treated as checkboxes and skipped, so a text
            // field is filled; first throws if there is none.
            doc(pid).formValues[it] != "true" && doc(pid).formValues[it] != "false"
        }
        c(s, "pdf_fill_form", j("fields" to j(f to "Ece Yıldırım")))
        check(doc(pid).formValues[f] == "Ece Yıldırım") { "form değeri" }
        // Bilinmeyen alan reddedilir.
        check(f(s, "pdf_fill_form", j(
                "fields" to j("yok_alan" to "x"))).contains("unknown field")) { "bilinmeyen alan" }

        // Açıklamalar: ekle → metnini ve öğe özelliklerini düzenle.
        val added = call(s, "pdf_annotate", j(
            "kind" to "note", "x" to 30, "y" to 30, "contents" to "İlk yorum"))
        // pdf_annotate answers with a list of ids; one note yields one id.
        val ann = added.getJSONArray("ids").getString(0)
        val hl = call(s, "pdf_annotate", j(
            "kind" to "highlight", "rects" to arr(arr(20, 50, 60, 6)))).getJSONArray("ids").getString(0)
        // One update changes colour, text, author and opacity of the note.
        c(s, "pdf_update_annotation", j(
            "id" to ann, "color" to "#2F6FED", "contents" to "Güncellenen yorum",
            "author" to "Şule", "opacity" to 0.8))
        // Changing kind is only allowed for highlight-type marks, so highlight to underline must
        // succeed.
        c(s, "pdf_update_annotation", j("id" to hl, "kind" to "underline"))
        val an = doc(pid).element(ann)!!.second as DocAnnot
        check(an.color == 0xFF2F6FED.toInt() && an.contents == "Güncellenen yorum" &&
            an.author == "Şule") { "yorum" }
        // The highlight keeps its id while its kind changes.
        check((doc(pid).element(hl)!!.second as DocAnnot).kind == AnnotKind.UNDERLINE) {
            "tür değiştir" }
        // Yalnız vurgulamanın türü değiştirilebilir.
        check(f(s, "pdf_update_annotation", j("id" to ann, "kind" to "strike"))
            .contains("only highlight")) { "not türü" }

        // Geri al / yinele akışı canlı açık belgede sürer.
        check(f(s, "doc_undo", j("document" to id))
            .contains("not open in the editor")) { "açık değilken" }
        // Headless mode lets open_document open the editor without a window; the finally block
        // resets it so later steps see normal behaviour.
        McpDocMore.openHeadless = true
        try {
            // From here undo and redo act on the live editor copy of the document, not only on the
            // stored file.
            c(s, "open_document", j("document" to id))
                .let { check(it.getBoolean("opened_in_editor")) { "düzenleyicide açılmadı" } }
            // A freshly opened document has an empty undo stack.
            check(f(s, "doc_undo").contains("nothing to undo")) { "boş yığın" }
            c(s, "doc_set_info", j("name" to "Değişen Ad"))
            // The edit must reach the live editor document at once.
            check(DocNav.editor?.doc?.name == "Değişen Ad") { "canlı değişmedi" }
            c(s, "doc_undo").let {
                // After undo, redo becomes available and the stored name must be back to the
                // earlier value.
                check(it.getBoolean("can_redo") && doc(id).name == "Sayfa ve Bilgi") { "geri al" }
            }
            c(s, "doc_redo")
            // Redo restores the new name both in the editor and on disk.
            check(doc(id).name == "Değişen Ad" &&
                DocStore.load(id)?.name == "Değişen Ad") { "yinele + kayıt" }
            // Açık belge silinemez.
            check(f(s, "doc_delete", j("document" to id))
                .contains("open in the editor")) { "açık belge silindi" }
        } finally {
            // The editor is closed on the UI thread, even when a check above failed.
            OpsHub.onUi { DocNav.close() }
            McpDocMore.openHeadless = false
        }

        // Kopyala: yeni adla çoğaltılır, iki sayfa korunur; sonra sil.
        val cp = c(s, "doc_duplicate",
            j("document" to id, "name" to "Sayfa kopyası")).getString("id").also { docs.add(it) }
        // The copy gets the new name and keeps both pages.
        check(DocStore.load(cp)?.name == "Sayfa kopyası" &&
            DocStore.load(cp)!!.pages.size == 2) { "kopya" }
        // Deleting the copy must remove it from the store; its id stays in docs, so cleanup calls
        // delete on it again.
        c(s, "doc_delete", j("document" to cp))
        check(DocStore.load(cp) == null) { "silinmedi" }

        // Fixed summary listing the areas this step covered.
        return "sayfa, bilgi, form, 2 yorum, geri al / yinele, kopya / sil"
    }

    // ── Step: business documents ─────────────────────────────────────
    private fun business(): String {
        // This step changes the real company profile and customer list; run restores both
        // afterwards.
        val s = session()

        // This first profile must produce exactly two warnings.
        c(s, "set_company_profile", j(
            "name" to "Güneş Işık Yazılım A.Ş.", "taxId" to "1234567891",
            "iban" to "TR00 1234"))
            .let { check(it.getJSONArray("warnings").length() == 2) { "uyarılar: $it" } }
        // No name is sent; the read below still returns the earlier name, so this call merges
        // fields instead of replacing the profile.
        c(s, "set_company_profile", j(
            "taxId" to "1234567890", "iban" to "TR330006100519786457841326",
            "address" to "Kızılay, Çankaya / Ankara", "taxOffice" to "Çankaya"))
        // With the new tax id and IBAN the profile carries no warnings key, and the tax office is
        // saved through BusinessProfile.
        c(s, "get_company_profile").also { firm ->
            check(firm.getString("name") == "Güneş Işık Yazılım A.Ş." &&
                !firm.has("warnings") &&
                BusinessProfile.company().taxOffice == "Çankaya") { "firma: $firm" }
        }
        // A call with no fields must fail with "no field".
        check(f(s, "set_company_profile").contains("no field")) { "boş firma" }

        val cu = c(s, "save_customer", j("customer" to j(
            "name" to "Çiçek Bahçe Ürünleri Ltd. Şti.", "taxOffice" to "Üsküdar",
            "address" to "Çiçek Sok. No: 4, İstanbul", "contact" to "Ece Aydın")))
        // The returned id is how later calls refer to this customer.
        val cid = cu.getString("id")
        val a = c(s, "list_customers").getJSONArray("customers")
        check((0 until a.length()).any { a.getJSONObject(it).getString("id") == cid }) {
            "müşteri listesi"
        }

        // Created from the proforma template, so it is a business document and doc_business
        // accepts it.
        val id = call(s, "create_document", j("template" to "proforma", "lang" to "tr"))
            .getString("id").also { docs += it }!!
        // The number before the action, to prove new_number issued a different one.
        val n0 = doc(id).data.optString("number")
        val r = c(s, "doc_business", j(
            "customer_id" to cid, "new_number" to true, "apply_company" to true))
        // One doc_business call sets the number, fills the customer block and copies the company
        // profile into the document data.
        val d = doc(id)
        check(r.getString("number") != n0 && r.getString("number").startsWith("PRF-") &&
            d.data.getJSONObject("customer").getString("name") == "Çiçek Bahçe Ürünleri Ltd. Şti."
        ) { "belge eylemi: $r" }
        // The IBAN copied into the document contains a space, so it is not stored as the unbroken
        // string saved in the profile.
        check(d.data.getJSONObject("company").getString("name") == "Güneş Işık Yazılım A.Ş." &&
            d.data.getJSONObject("company").getString("iban").contains(" ")) { "firma uygulanmadı" }

        // the filled side flows back: the now-filled doc saves to the known customer
        call(s, "fill_template", j("data" to j(
            "customer" to j("phone" to "+90 216 000 00 00"))))
        // Only the phone was added through the template; saving it back must update the customer
        // with the same id.
        c(s, "doc_business", j("save_customer" to true))
        check(BusinessCustomers.all().first { it.id == cid }.phone ==
            "+90 216 000 00 00") { "müşteriyi kaydet" }
        // Saving the customer from the current document is only checked to succeed.
        c(s, "save_customer", j("from_document" to true))

        // doc_business with no action flags fails.
        check(f(s, "doc_business").contains("no action")) { "boş eylem" }
        check(f(s, "doc_business",
            j("customer_id" to "yok")).contains("not found")) { "bilinmeyen müşteri" }
        // A plain A4 document made here is not a business document, so asking it for a number must
        // fail.
        check(f(s, "doc_business", j(
            "new_number" to true, "document" to newDoc(s, "Boş"))).contains("not a business")) {
            "şablon dışı"
        }
        // Summary carries the issued number and customer id.
        return "numara ${r.getString("number")}, müşteri $cid"
    }

    /**
     * Project ids made by create_project; run deletes their files during cleanup.
     */
    private val projects = mutableListOf<String>()

    /** Slayt zinciri uçtan uca: oluştur → süzgeçle bul → çoğalt → taşı → gizle/göster → sil,
     *  sonra slayt ayarları, giriş efektleri, tema, şablon ve medya. */
    private fun slides(): String {
        val s = session()
        // The new presentation becomes the session's current one, so slide calls below need no id.
        val id = call(s, "create_presentation",
            j("name" to "Slayt Çalışması", "theme" to "corporate", "lang" to "tr"))
            .getString("id")
        docs.add(id)
        // İki içerik slaytı ekle.
        call(s, "add_slide", j("layout" to "content", "title" to "İkinci", "body" to "- Bir\n- İki"))
        // After two additions there are three slides; duplicate below makes four.
        call(s, "add_slide", j("layout" to "content", "title" to "Üçüncü"))

        // Yeni sunum süzgeçle listede bulunmalı.
        val found = c(s, "list_presentations", j("query" to "Slayt Çalış"))
            .getJSONArray("presentations")
        // The query is part of the name, so the search must find it among other presentations.
        check((0 until found.length()).any { found.getJSONObject(it).getString("id") == id }) { "liste" }

        // Çoğalt → taşı → gizle/göster → arada slaytı sil.
        c(s, "slide_op", j("op" to "duplicate", "slide" to 2))
        // Slide numbers are 1-based; duplicating slide 2 gives four pages.
        var d = doc(id); check(d.pages.size == 4) { "çoğalt" }
        // Slide 4, the duplicate, moves to position 1, which is then hidden, shown and deleted.
        c(s, "slide_op", j("op" to "move", "slide" to 4, "to" to 1))
        c(s, "slide_op", j("op" to "hide", "slide" to 1))
        // Hidden state lives on the page's slide data, so it is read from pages[0].
        d = doc(id); check(d.pages[0].slide?.hidden == true) { "gizle" }
        c(s, "slide_op", j("op" to "show", "slide" to 1))
        c(s, "slide_op", j("op" to "delete", "slide" to 1))
        // Deleting the moved copy returns to three slides, none of them hidden.
        d = doc(id); check(d.pages.size == 3 && d.pages.all { it.slide?.hidden != true }) { "sil / göster" }
        // Slide 9 does not exist among three.
        check(f(s, "slide_op", j("op" to "move", "slide" to 9, "to" to 1)).contains("out of range")) { "aralık" }

        // Tüm slayt ayarları tek çağrıda: düzen, arka plan, bölüm, süre.
        c(s, "set_slide", j(
            "slide" to 2, "layout" to "two", "background" to "#112233",
            "section" to "Bölüm A", "advance" to 4))
        // Slide 2 is pages[1]; layout, background, section and advance time are set by one call.
        d = doc(id)
        val p2 = d.pages[1]
        val sl = p2.slide
        // A custom colour also sets bgCustom, which is what the theme reset below clears.
        check(sl?.layout == "two" && p2.bg == 0xFF112233.toInt() && sl?.bgCustom == true
            && sl?.section == "Bölüm A" && sl?.advance == 4f) { "slayt ayarı" }
        // Düzen başlığı yerleştirdi; metni silmedi.
        val plain = (p2.elements.firstOrNull { it.role == "ph:title" } as? DocText)?.rich?.plain
        // The layout change keeps the earlier title text in the new title placeholder.
        check(plain == "İkinci") { "düzende başlık korunmadı" }
        // Arka planı temaya geri: özel zemin kalkmalı, bölüm adı silinmeli.
        c(s, "set_slide", j("slide" to 2, "background" to "theme", "section" to ""))
        // "theme" drops the custom background and an empty section removes the section name.
        d = doc(id)
        check(d.pages[1].slide?.bgCustom != true && d.pages[1].slide?.section == null) { "tema zemini" }

        // ── Giriş efektleri ──
        val title = d.pages[1].elements.first { it.role == "ph:title" }.id
        // Placeholders are found by role; the "two" layout gives a left body placeholder.
        val left = d.pages[1].elements.first { it.role == "ph:left" }.id
        // Başlığa kaydırma girişi, sol gövdeye kelime kelime girişi.
        c(s, "set_slide_animation", j(
            "element" to title, "effect" to "slide", "direction" to "up",
            "trigger" to "click", "duration" to 0.7, "delay" to 0.1))
        // order 1 moves this entrance to the front of the slide's entrance list.
        val an = c(s, "set_slide_animation", j(
            "element" to left, "effect" to "words", "trigger" to "after", "order" to 1))
        // order 1 → sol öğe ilk sırada; tıklama sayısı en az 1.
        val entrances = an.getJSONArray("entrances")
        // Each entrance entry stores the element id under "e"; the left body must now be first.
        check(entrances.getJSONObject(0).getString("e") == left
            && an.getInt("clicks") >= 1) { "sıra: $an" }
        d = doc(id)
        val slide3 = d.pages[1].slide!!
        // The title's entrance keeps the preset, direction, duration and delay sent earlier.
        val en = slide3.anims.first { it.id == title }
        check(en.preset == AnimPreset.SLIDE && en.dir == AnimDir.UP
            && en.dur == 0.7f && en.delay == 0.1f) { "giriş" }
        // "none" giriş efektini kaldırır.
        c(s, "set_slide_animation", j("element" to left, "effect" to "none"))
        // With the left entrance removed only the title's entrance remains.
        val slide4 = doc(id).pages[1].slide!!
        check(slide4.anims.size == 1) { "giriş kaldır" }
        // Metin efekti şekle uygulanamaz.
        val shape = call(s, "doc_add_element", j("kind" to "shape", "page" to 2))
            .getString("element")
        // "type" is a text effect, so the shape must be refused with "not available".
        check(f(s, "set_slide_animation", j("element" to shape, "effect" to "type"))
            .contains("not available")) { "metin efekti şekilde" }

        // ── Tema: önce hazır tema, sonra tek tek ayarlar.
        c(s, "set_slide_theme", j("theme" to "forest"))
        // Tek çağrıda: vurgu + zemin çifti + iki yazı tipi + süs + logo.
        c(s, "set_slide_theme", j(
            "accent" to "#13452D", "cover_background" to "#0B2A1C",
            "content_background" to "#FFFFFF", "heading_font" to "montserrat",
            "body_font" to "nunito", "ornament" to "felt", "logo" to false))
        // The preset theme is applied first and then overridden field by field.
        d = doc(id)
        val th = SlideTheme.of(d)
        // The check reads the cover background from bg2 and the content background from onBg2.
        check(th.accent == 0xFF13452D.toInt() && th.bg2 == 0xFF0B2A1C.toInt()
            && th.onBg2 == 0xFFFFFFFF.toInt() && th.head == "montserrat"
            && th.body == "nunito" && th.deco == "felt" && !th.logo) { "tema: ${th.toJson()}" }
        // Kapak slaytı kapak zeminini alır.
        check(d.pages[0].bg == 0xFF0B2A1C.toInt()) { "kapak zemini" }
        // Oran 4:3: her slaytın genişliği 254 mm.
        c(s, "set_slide_theme", j("aspect" to "4:3"))
        // 4:3 resizes every slide; each must become 254 mm wide.
        d = doc(id)
        check(d.pages.all { abs(it.wMm - 254f) < 0.1f }) { "oran" }
        // Şablon yeni slayt ekler, sunumun oranında.
        val added = c(s, "apply_slide_template",
            j("template" to "agenda", "lang" to "tr")).getInt("added")
        // The template adds slides at the new aspect, so the count grows from 3 by added and
        // widths stay 254 mm.
        d = doc(id)
        check(added > 0 && d.pages.size == 3 + added
            && d.pages.all { abs(it.wMm - 254f) < 0.1f }) { "şablon" }
        // Madde öğesi "-" satırlarını madde işaretli paragraflara çevirir.
        val bl = call(s, "doc_add_element",
            j("kind" to "bullets", "page" to 1, "text" to "- Keçe\n- Düğme")).getString("element")
        // Each "-" line must become a bullet paragraph.
        val bp = doc(id).element(bl)!!.second as DocText
        check(bp.rich.paras.all { it.style.list == ParaList.BULLET }) { "madde" }

        // Medya varlıkları: klip yolla, animasyon proje kimliğiyle bağlanır.
        val mp4 = File(dir, "klip.mp4")
        // The deck itself is exported as a short MP4 (0.5 s per slide, 320 px wide) to give the
        // video element a real file.
        call(s, "export_presentation", j(
            "path" to mp4.absolutePath, "format" to "mp4",
            "seconds_per_slide" to 0.5, "width" to 320))
        val vid = call(s, "doc_add_element", j(
            "kind" to "video", "page" to 1, "path" to mp4.absolutePath))
            .getString("element")
        // A two-frame project is created and tracked for cleanup; the animation element refers to
        // it by id.
        val pr = call(s, "create_project", j("name" to "Slayt animasyonu", "frames" to 2))
            .getString("project_id")
        projects.add(pr)
        val anim = call(s, "doc_add_element", j(
            "kind" to "animation", "page" to 1, "project" to pr, "w" to 100))
            .getString("element")
        // İki medyayı birden: döngü kapansın, kendiliğinden oynamasın.
        c(s, "doc_update_element", j(
            "elements" to arr(vid, anim), "loop" to false, "autoplay" to false))
        // One update sets loop and autoplay on both media elements.
        d = doc(id)
        val v = d.element(vid)!!.second as DocMedia
        // The video element stores the file path, which must still exist.
        check(v.kind == "video" && File(v.src).isFile && !v.loop) { "medya" }
        val m = d.element(anim)!!.second as DocMedia
        // The animation element's src is the project id and its width is the 100 mm given.
        check(m.kind == "project" && m.src == pr && m.w == 100f && !m.autoplay) { "medya" }

        // Summary gives the final slide count, three plus the template's slides.
        return "${d.pages.size} slayt"
    }

    private fun importAndPresent(): String {
        // Export, import and present mode; present mode needs headless mode, set below.
        val s = session()
        val pres = call(s, "create_presentation",
            j("template" to "status", "lang" to "tr")).getString("id").also { docs += it }
        // The template's slide count is the reference for both round trips.
        val slideCount = doc(pres!!).pages.size

        // PPTX export -> import back.
        val pptx = File(dir, "durum.pptx")
        // Hidden slides are included so the imported count matches every page of the source.
        call(s, "export_presentation", j("path" to pptx.absolutePath, "format" to "pptx", "include_hidden" to true))
        // The imported deck is a new document and is tracked for cleanup.
        val im = c(s, "import_pptx", j("path" to pptx.absolutePath)).also { docs += it.getString("id") }
        check(im.getInt("slides") == slideCount) {
            "PPTX içe aktarma ${im.getInt("slides")} ≠ $slideCount"
        }
        // Importing makes the new deck the session's current presentation, keyed by session id.
        check(SlideMcp.current[s.id] == im.getString("id")) { "seçilmedi" }

        // PDF export -> import back as a deck (one slide per page)
        val pdf = File(dir, "durum.pdf")
        // Because the current presentation is now the imported one, the original is named
        // explicitly.
        call(s, "export_presentation", j("path" to pdf.absolutePath, "format" to "pdf", "include_hidden" to true, "presentation" to pres))
        val fp = c(s, "presentation_from_pdf", j("path" to pdf.absolutePath)).also { docs += it.getString("id") }
        // One slide per PDF page, and the result is a slides document.
        check(fp.getInt("slides") == PdfOps.pageCount(pdf) &&
            doc(fp.getString("id")).kind == "slides") { "PDF'ten sunum" }

        // A .pdf path is refused by the PPTX importer.
        check(f(s, "import_pptx", j("path" to pdf.absolutePath))
            .contains("not a .pptx")) { "uzantı" }
        // Without a window or headless mode, presenting fails with "window is not open".
        check(f(s, "present_start", j("presentation" to pres))
            .contains("window is not open")) { "pencere yokken" }
        check(!c(s, "present_status").getBoolean("presenting")) { "durum" }

        McpSlidesMore.presentHeadless = true
        try {
            // Presenting starts at slide 1; headless mode lets it run without a window.
            val st = c(s, "present_start", j("presentation" to pres, "from_slide" to 1))
            check(st.getBoolean("presenting") && st.getInt("slide") == 1) { "başlat: $st" }
            // A second start while one runs must be refused.
            check(f(s, "present_start", j("presentation" to pres)).contains("already running")) { "ikinci kez" }
            // advance past every click of the first slide
            val clicks = st.getInt("clicks")
            // One "next" per click on slide 1 plays its entrances, and one more moves to slide 2;
            // with 2 clicks that is 3 calls.
            repeat(clicks + 1) { c(s, "present_control", j("action" to "next")) }
            check(c(s, "present_status").getInt("slide") == 2) { "ileri" }
            // Jumps to the last slide by number before testing blank screens.
            c(s, "present_control", j("action" to "goto", "slide" to slideCount))
            // "black" reports the blank state; it is called again before moving on.
            check(c(s, "present_control", j("action" to "black")).getString("blank") == "black") { "siyah" }
            c(s, "present_control", j("action" to "black"))
            c(s, "present_control", j("action" to "prev"))
            c(s, "present_control", j("action" to "first"))
            // "first" goes back to slide 1 whatever the current position.
            check(c(s, "present_status").getInt("slide") == 1) { "ilk" }
            c(s, "present_control", j("action" to "last"))
            check(c(s, "present_control", j("action" to "white")).getString("blank") == "white") { "beyaz" }
            // Slide 99 is beyond the deck and must be refused.
            check(f(s, "present_control", j("action" to "goto", "slide" to 99)).contains("out of range")) { "atla aralık" }
            // "end" clears PresentUi.session, so no presenter state remains.
            check(!c(s, "present_control", j("action" to "end")).getBoolean("presenting") &&
                PresentUi.session == null) { "bitir" }
            // After ending, control calls fail with "no presentation".
            check(f(s, "present_control", j("action" to "next")).contains("no presentation")) { "bitince" }
        } finally {
            // End is called on the UI thread even after a failure, and headless mode is switched
            // off.
            OpsHub.onUi { PresentUi.end() }
            McpSlidesMore.presentHeadless = false
        }
        // Both round-trip slide counts go into the summary.
        return "PPTX $slideCount slayt, PDF ${fp.getInt("slides")} slayt, sunum kipi"
    }

    /** Uçtan uca: bir sunum MCP araçlarıyla kurulur, doğrulanır ve PPTX, PDF ve
     *  notlu PDF olarak dışa aktarılır.
     *
     *  Zincire giren araçlar: create_presentation · set_slide_theme · add_slide
     *  (content/image/closing) · doc_delete_elements · doc_add_element (chart) ·
     *  set_notes · set_slide_animation · set_transition · export_presentation. */
    private fun e2eDeck(sceneDir: File): String {
        // Builds a five-slide deck, checks its structure, exports PPTX, PDF and a notes PDF, and
        // copies them to sceneDir.
        val mcp = session()

        // ── İçerik. Türkçe karakter ve bir görsel ─────────────────────────────
        val title = "Keçe Atölyesi 2026: Çocuklar İçin Şık Öğrenme"
        // The title layout makes the cover slide, which is slide 1 of five by the end.
        val id = call(mcp, "create_presentation", j(
                "layout" to "title",
                "name" to title, "theme" to "corporate", "lang" to "tr")).getString("id")
        docs += id
        call(mcp, "set_slide_theme", j(
                "accent" to "#13452D", "cover_background" to "#13452D",
                "heading_font" to "montserrat", "body_font" to "nunito",
                "ornament" to "bar"))

        val img = png("atolye.png", 0xFF2BB673.toInt(), 320, 200)
        call(mcp, "add_slide", j(
                "layout" to "content", "title" to "Neden keçe?",
                "body" to "- Dokunsal öğrenme\n- Güvenli ve yıkanabilir\n- Öğretmenler için hazır şablonlar"))
        call(mcp, "add_slide", j(
                "layout" to "image", "title" to "Atölyeden görüntü",
                "body" to "Öğrenciler ilk kuklalarını dikiyor.", "image" to img.absolutePath))
        // Boş bırakılan gövde yer tutucusu silinir, yerine grafik eklenir.
        call(mcp, "add_slide", j(
                "layout" to "content", "title" to "Katılım büyüyor", "body" to " "))
        // The chart goes onto the fourth slide; pages are 0-based, so it is pages[3].
        val chartSlide = 4
        val dd = doc(id)
        // The body placeholder from the " " body is deleted if present, freeing room for the
        // chart.
        dd.pages[chartSlide - 1].elements
            .firstOrNull { it.role == "ph:body" }
            ?.let { call(mcp, "doc_delete_elements", j("elements" to it.id)) }
        val chart = call(mcp, "doc_add_element", j(
                "kind" to "chart", "page" to chartSlide, "x" to 40, "y" to 60,
                "w" to 260, "h" to 110,
                "chart" to j("type" to "bar", "title" to "Öğrenci sayısı",
                    "data" to j("series" to arr("2025", "2026"),
                        "rows" to arr(arr("Ocak", 12, 18), arr("Şubat", 15, 24), arr("Mart", 20, 31))))))
                .getString("element")
        call(mcp, "add_slide", j(
                "layout" to "closing", "title" to "Teşekkürler",
                "subtitle" to "bilgi@ornek.example"))

        // ── Geçiş, notlar ve canlandırma.
        call(mcp, "set_transition", j("kind" to "fade", "duration" to 0.6))
        // Notes are set per slide, numbered i + 1 to match the 1-based slide numbers.
        listOf("Herkese hoş geldiniz.", "Keçenin faydalarını anlatın.",
               "Görseli kısaca açıklayın.", "Büyümeyi vurgulayın.", "Soruları alın.")
            .forEachIndexed { i, nt ->
                call(mcp, "set_notes", j("slide" to i + 1, "notes" to nt))
            }
        // The body of slide 2 (pages[1]) gets a click-triggered slide entrance.
        val body = doc(id).pages[1].elements.first { it.role == "ph:body" }.id
        call(mcp, "set_slide_animation", j(
                "element" to body, "effect" to "slide", "direction" to "left", "trigger" to "click"))
        call(mcp, "set_slide_animation", j(
                "element" to chart, "effect" to "stitch", "trigger" to "with", "duration" to 1.2))

        // ── Destenin yapısı: sayfa sayısı, geçişler, notlar ve girişler.
        val d = doc(id)
        // One set_transition call must have applied fade to every page.
        val okFade = d.pages.all { it.slide?.transition == SlideTransition.FADE }
        val okNot = d.pages.all { !it.slide?.notes.isNullOrBlank() }
        // Five slides, all with fade and non-blank notes.
        check(d.pages.size == 5 && okFade && okNot) { "deste" }
        check(d.pages[1].slide!!.anims.single().preset == AnimPreset.SLIDE &&
              d.pages[3].slide!!.anims.single().preset == AnimPreset.STITCH) { "girişler" }

        val pptx = File(dir, "mcp-e2e-sunum.pptx")
        val pdf = File(dir, "mcp-e2e-sunum.pdf")
        call(mcp, "export_presentation", j("path" to pptx.absolutePath, "format" to "pptx"))
        call(mcp, "export_presentation", j("path" to pdf.absolutePath, "format" to "pdf"))

        // PPTX doğrulanır ve geri okunur: slayt sayısı, metin ve ilk slaydın notu.
        check(PptxCheck.validate(pptx).isEmpty()) { "PPTX geçersiz: ${PptxCheck.validate(pptx)}" }
        // The exported file must first pass PptxCheck, then read back as five pages.
        val back = PptxReader.read(pptx)
        check(back.pages.size == 5) { "PPTX slayt sayısı ${back.pages.size}" }
        // Whitespace is collapsed to single spaces so text split across runs or lines still
        // matches.
        val ptxt = back.pages.flatMap { p -> p.elements.filterIsInstance<DocText>().map { it.rich.plain } }
            .joinToString(" ").replace(Regex("\\s+"), " ")
        for (s in listOf("Keçe Atölyesi 2026", "Neden keçe?", "Dokunsal öğrenme",
                         "Atölyeden görüntü", "Teşekkürler")) {
            check(s in ptxt) { "PPTX metninde yok: $s" }
        }
        check(back.pages[0].slide?.notes == "Herkese hoş geldiniz.") {
            "PPTX notu: ${back.pages[0].slide?.notes}"
        }

        // PDF: sayfa sayısı, metin ve görselin çizildiği yer.
        check(PdfOps.pageCount(pdf) == 5) { "PDF sayfa ${PdfOps.pageCount(pdf)}" }
        // The PDF title is checked as two pieces on either side of the colon; the PPTX check uses
        // only the first.
        val t = PdfText.text(pdf).replace(Regex("\\s+"), " ")
        for (s in listOf("Keçe Atölyesi 2026", "Çocuklar İçin Şık Öğrenme",
                         "Güvenli ve yıkanabilir", "Öğrenciler ilk kuklalarını dikiyor",
                         "Teşekkürler")) {
            check(s in t) { "PDF metninde yok: $s" }
        }
        // The image placeholder on the third slide gives the millimetre position to sample.
        val im = d.pages[2].elements.first { it.role == "ph:image" }
        // Page index 2 is the third page; scale 1.0 renders at 72 dpi.
        val image = Loader.loadPDF(pdf).use {
            PDFRenderer(it).renderImage(2, 1.0f)
        }
        // Milimetre konumu 72 dpi görüntüde piksele çevrilir.
        fun renk(x: Float, y: Float): Int = image.getRGB(
            ((x + 4f) * 2.8346457f).toInt(), ((y + 6f) * 2.8346457f).toInt())
        // Millimetres to pixels at 72 dpi is 72 / 25.4 ≈ 2.8346 per mm; x at 10 mm gives (10 + 4)
        // × 2.8346 ≈ 39.7, so pixel 39.
        val px = renk(im.x, im.y)
        // Görselin sol üst köşesine yakın piksel PDF çıktısında yeşil olmalı.
        check(px shr 16 and 0xFF < 90 && px shr 8 and 0xFF > 150) {
            "görsel soluk: #%06X".format(px and 0xFFFFFF)
        }

        // Notlu PDF ayrı dosyaya aktarılır.
        val notes = File(dir, "mcp-e2e-sunum-notlar.pdf")
        // The notes PDF is a separate export; one slide's note must appear in its text.
        call(mcp, "export_presentation", j(
                "path" to notes.absolutePath, "format" to "pdf", "notes" to true))
        check("Büyümeyi vurgulayın." in PdfText.text(notes).replace(Regex("\\s+"), " ")) {
            "notlu PDF"
        }

        // Üretilen dosyalar sahne klasörüne kopyalanır.
        for (f in listOf(pptx, pdf, notes)) f.copyTo(File(sceneDir, f.name), overwrite = true)
        // Integer division by 1024 rounds the sizes down to whole KB.
        return "5 slayt; PPTX ${pptx.length() / 1024} KB, PDF ${pdf.length() / 1024} KB"
    }

    // doc_add_element yardımcıları: "kind" başa eklenir, kalan alanlar olduğu gibi geçer.
    private fun McpSession.elementsAdd(kind: String, vararg kv: Pair<String, Any?>): JSONObject =
        c("doc_add_element", j("kind" to kind, *kv))

    /**
     * Adds one element and returns only its id; the editing step keeps ids and reads state back
     * later.
     */
    private fun McpSession.editingAdd(kind: String, vararg kv: Pair<String, Any?>): String =
        c("doc_add_element", j("kind" to kind, *kv)).getString("element")

    /**
     * MCP araçlarıyla belge testleri. Bu parça: uçtan uca proforma — şirket profili,
     * müşteri, kalemler, logo/imza öğeleri, PDF dışa aktarımı ve PDF metni doğrulaması.
     */
    private fun e2eProforma(sceneDir: File): String {
        val s = session()
        // 1) Şirket profili.
        s.call("set_company_profile", j(
            "name" to "Güneş Işık Yazılım A.Ş.", "taxOffice" to "Çankaya",
            "taxId" to "1234567890",
            "address" to "Örnek Mah. Deneme Blv. No: 1, Çankaya / Ankara",
            "phone" to "+90 312 000 00 00", "email" to "bilgi@ornek-firma.example",
            "iban" to "TR330006100519786457841326", "bank" to "Ziraat Bankası Kızılay Şb.",
        ))
        // 2) Müşteri kartı + şablonla belge + iş bağlamı.
        val cid = s.call("save_customer", j("customer" to j(
            "name" to "Çiçek Bahçe Ürünleri Ltd. Şti.", "taxOffice" to "Üsküdar",
            "taxId" to "9876543210", "address" to "Çiçek Sok. No: 4, Üsküdar / İstanbul",
            "contact" to "Aylin Kara",
        ))).getString("id")
        // Made from the proforma template and tracked for cleanup; doc_business below then fills
        // the customer and company.
        val id = s.call("create_document", j("template" to "proforma", "lang" to "tr"))
            .getString("id").also { docs += it }
        s.call("doc_business", j("customer_id" to cid, "apply_company" to true))

        // 3) Kalemler.
        s.call("fill_template", j("data" to j("items" to arr(
            j("desc" to "Keçe kukla seti (ağaç, güneş, çiçek)", "qty" to 3, "unit" to "adet",
                "price" to 450, "disc" to 0, "vat" to 20),
            j("desc" to "Öğretmen eğitimi — çevrim içi", "qty" to 2, "unit" to "saat",
                "price" to 1200, "disc" to 10, "vat" to 20),
        ))))

        // 4) Logo (görsel öğe) + yazılı imza.
        val logo = png("firma-logo.png", 0xFF13452D.toInt(), 240, 90)
        // The logo is an ordinary image element, placed and later pinned.
        val lg = s.call("doc_add_element", j("kind" to "image", "path" to logo.absolutePath,
            "x" to 16, "y" to 54, "w" to 36)).getString("element")
        val sig = s.call("add_signature", j("kind" to "typed", "name" to "Ece Yılmaz",
            "x" to 152, "y" to 184, "width" to 40)).getString("element")
        // Logo sabitlenir; imza listesi kaydı doğrulanır, sonra kayıt silinir.
        s.call("doc_update_element", j("elements" to lg, "pinned" to true))
        // The typed signature is saved to the signature list; the first entry must carry its text,
        // after which it is deleted.
        check(s.call("list_signatures").getJSONArray("signatures")
            .getJSONObject(0).optString("text") == "Ece Yılmaz") { "imza kaydı" }
        s.call("delete_signature", j("index" to 0))

        val d = doc(id)
        check(d.element(lg)!!.second is DocImage && d.element(sig) != null) { "logo / imza" }
        // Hesap motoru: kalem toplamları (3×450 + 2×1200×0.9 = 3510 + KDV).
        val tt = com.dorviren.jointo.BusinessCalc.totals(d)
        check(tt.grand.toDouble() > 0.0) { "toplam" }

        // 5) PDF — sıkıştırmasız ve sıkıştırılmış dışa aktarım; sıkıştırılmış daha küçük olmalı.
        val pdf = File(dir, "mcp-e2e-proforma.pdf")
        // Exported without compression first; the default export must come out smaller.
        val raw = File(dir, "mcp-e2e-proforma-ham.pdf")
        s.call("export_pdf", j("path" to raw.absolutePath, "compress" to false))
        val ex = s.call("export_pdf", j("path" to pdf.absolutePath))
        check(raw.length() > pdf.length()) { "sıkıştırma: ${raw.length()} ≤ ${pdf.length()}" }
        // One page and more than 2000 bytes; a near-empty PDF would fail the size check.
        check(ex.getInt("pages") == 1 && pdf.length() > 2000) { "PDF: $ex" }

        // 6) PDF METNİ — profilden müşteriden kalemden hiçbiri sessizce düşmemiş.
        val t = PdfText.text(pdf).replace(Regex("\\s+"), " ")
        // Company, customer, contact, item texts, address and the spaced IBAN must all appear in
        // the extracted text.
        listOf("Güneş Işık Yazılım A.Ş.", "Çiçek Bahçe Ürünleri Ltd. Şti.", "Aylin Kara",
            "Keçe kukla seti (ağaç, güneş, çiçek)", "Öğretmen eğitimi",
            "Üsküdar / İstanbul", "TR33 0006").forEach {
            check(t.contains(it)) { "PDF metninde yok: $it\n${t.take(600)}" }
        }
        // The number was issued when the template was applied, with the PRF- prefix.
        check(d.data.optString("number").startsWith("PRF-")) { "numara" }
        pdf.copyTo(File(sceneDir, pdf.name), true)
        // The summary formats the grand total with the document's currency and language.
        return "proforma ${d.data.optString("number")}, genel toplam ${
            com.dorviren.jointo.DocNum.money(tt.grand, tt.currency, d.lang)}"
    }
}
