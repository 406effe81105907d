/*
 * Creates, stores and places signature elements for the document editor. Saved signatures are kept
 * as a JSON array in preferences. save puts a new entry first and keeps at most 12, and delete
 * also removes the entry's copied image file. typed, drawn and image build elements positioned at
 * the origin. add then passes them to place inside st.change, selects the result and optionally
 * saves it.
 */
package com.dorviren.jointo

import androidx.compose.ui.geometry.Offset
import java.io.File
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

object DocSign {
    const val KEY = "docs.signatures"
    val INKS = listOf(0xFF111111.toInt(), 0xFF1A3FB0.toInt())
    val HANDS = listOf("caveat", "dancingscript", "pacifico", "courgette", "patrickhand")

    /** Yalnızca yüklü olan ve Türkçe harflerin (ğşİıçö) tümünü destekleyen
     *  el yazısı aileleri; hiçbiri uymazsa caveat kalır. */
    fun hands(): List<String> {
        val need = "ğşİıçö"
        // A family is kept only if it is installed and supports every letter in need.
        val ok = HANDS.filter { f -> DocFonts.families().contains(f) && need.all { DocFonts.supports(f, it) } }
        return ok.ifEmpty { listOf("caveat") }
    }

    fun saved(): List<JSONObject> {
        val p = Prefs.of("jointo")
        // A stored value that cannot be parsed gives an empty list instead of an exception.
        val arr = runCatching { JSONArray(p.getString(KEY, "[]")) }.getOrDefault(JSONArray())
        // Eski tekil kayıttan aktarım
        if (arr.length() == 0) p.getString("docs.signature", null)?.let { runCatching { arr.put(JSONObject(it)) } }
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }

    private fun write(l: List<JSONObject>) = Prefs.of("jointo").put(KEY, JSONArray(l).toString())

    fun save(doc: DocProject?, e: DocElement) {
        val obj = e.toJson()
        // Position is dropped so that each reuse is positioned afresh by place.
        obj.remove("x"); obj.remove("y")
        obj.put("id", docId("s"))
        // The image bytes are copied under signatures/ so the saved entry does not depend on the
        // document. Any failure is swallowed, and src then keeps its original value.
        if (e is DocImage) runCatching {
            DocImages.resolve(e.src, doc)?.let { sig ->
                val f = File(AppDirs.data, "signatures/${obj.getString("id")}.png")
                f.parentFile.mkdirs(); f.writeBytes(sig.pngBytes); obj.put("src", f.absolutePath)
            }
        }
        // Older entries with the same rich content and type are removed only when the new element
        // is a DocText. Past 12 entries, the oldest are cut.
        write((listOf(obj) + saved().filter {
            !(it.optJSONObject("rich")?.toString() == obj.optJSONObject("rich")?.toString() &&
                (it.optString("type") == obj.optString("type")) && e is DocText)
        }).take(12))
    }

    fun delete(i: Int) {
        val l = saved().toMutableList(); if (i !in l.indices) return
        // Only paths containing "signatures" are deleted from disk, so other image sources are
        // left alone.
        val s = l.removeAt(i).optString("src"); if (s.contains("signatures")) runCatching { File(s).delete() }
        write(l)
    }

    fun element(o: JSONObject): DocElement =
        DocElement.fromJson(JSONObject(o.toString()).put("type", o.optString("type"))).apply { id = docId("e") }

    /** Yazılan imza: ad seçilen ailede ölçülür ve sabit boyutlu metin
     *  kutusu oluşturulur; otomatik büyüme kapalı. */
    fun typed(name: String, family: String, color: Int, sizePt: Float = 30f): DocText {
        val key = DocFonts.key(family, false)
        val txt = DocFonts.sanitize(key, name.trim())
        // Padding is 0.4 of the size: at 30 pt this gives 12 pt extra width and 40.5 pt height,
        // both converted to mm.
        val w = DocFonts.width(key, sizePt, txt) + sizePt * 0.4f
        val h = sizePt * 1.35f
        return DocText(RichText.plain(txt, para = ParaStyle(lineHeight = 1.2f, spaceAfter = 0f))).apply {
            font = family; size = sizePt; this.color = color; grow = false
            role = "signature"; valign = VAlign.MIDDLE
            at(0f, 0f, w / MM_PT, h / MM_PT)
        }
    }

    /** Çizilen imza: noktalar sınır kutusuna göre 0..1 aralığına ölçeklenir. */
    fun drawn(strokes: List<List<Offset>>, color: Int, widthMm: Float = 50f): DocInk? {
        val pts = strokes.flatten(); if (pts.size < 2) return null
        val minX = pts.minOf { it.x }; val maxX = pts.maxOf { it.x }
        val minY = pts.minOf { it.y }; val maxY = pts.maxOf { it.y }
        // A span of at least 1 avoids dividing by zero for a perfectly straight line.
        val w = max(1f, maxX - minX); val h = max(1f, maxY - minY)
        return DocInk().apply {
            this.color = color; width = 1.6f
            // Single-point strokes are dropped, and each remaining stroke becomes x,y pairs in the
            // 0..1 range.
            this.strokes = strokes.filter { it.size > 1 }.map { s ->
                FloatArray(s.size * 2) { k -> if (k % 2 == 0) (s[k / 2].x - minX) / w else (s[k / 2].y - minY) / h }
            }.toMutableList()
            // Height keeps the aspect ratio, clamped to 5..40 mm: a 200×100 bounding box gives 25
            // mm.
            at(0f, 0f, widthMm, (widthMm * h / w).coerceIn(5f, 40f))
        }
    }

    /** Yüklenen imza görselinden 50 mm genişlikte görsel öğesi. */
    fun image(doc: DocProject, f: File, color: Int?): DocImage? {
        val (src, ratio) = DocImageOps.signatureFromFile(doc, f, color) ?: return null
        return DocImage().apply { this.src = src; fit = "contain"; role = "signature"; at(0f, 0f, 50f, (50f * ratio).coerceIn(5f, 50f)) }
    }

    /** Yerleştir: sayfanın %80'inden genişse yarı genişliğe küçült, verilen
     *  noktaya (yoksa sayfa ortasına) ortala ve sayfa içinde tut. */
    fun place(doc: DocProject, pi: Int, e: DocElement, x: Float? = null, y: Float? = null): DocElement {
        val p = doc.pages[pi.coerceIn(0, doc.pages.size - 1)]
        if (e.w > p.wMm * 0.8f) {
            // Example: 180 mm on a 210 mm page exceeds 168, so k = 105/180 and the element becomes
            // 105 mm wide, with text size scaled the same way.
            val k = p.wMm * 0.5f / e.w; e.w *= k; e.h *= k
            (e as? DocText)?.let { it.size *= k }
        }
        val cx = x ?: (p.wMm / 2); val cy = y ?: (p.hMm / 2)
        // If the element is wider than the page, max(0, …) pins it to 0.
        e.x = (cx - e.w / 2).coerceIn(0f, max(0f, p.wMm - e.w))
        e.y = (cy - e.h / 2).coerceIn(0f, max(0f, p.hMm - e.h))
        p.elements.add(e); return e
    }

    /** Ortak ekleme: konum signAt'ten ya da görünüm ortasından alınır;
     *  remember ise imza ayrıca kaydedilir. */
    fun add(st: DocEditorState, e: DocElement, remember: Boolean = true) {
        // signAt holds page, x and y. Without it, the view centre is used, and the page then falls
        // back to the current model page.
        val pi = st.modelPage(); val at = st.signAt ?: st.viewCenter?.invoke()
        st.change {
            place(st.doc, at?.get(0)?.toInt() ?: pi, e, at?.get(1), at?.get(2))
        }
        // Clearing signAt makes the next add fall back to the view centre, and the new element
        // becomes the only selection.
        st.signAt = null; st.sel.clear(); st.sel.add(e.id)
        if (remember) save(st.doc, e)
        st.message = td("İmza eklendi: sürükleyerek taşıyın, köşelerden boyutlandırın")
    }
}
