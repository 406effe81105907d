package com.dorviren.jointo

import java.io.File
import org.json.JSONObject

/**
 * doc_* sunucu uçları, slaytlar ve araçlar.
 */
object McpDocSlidesTest {

    private fun elements(): String {
        val s = session()

        // open_document (yokken "not found" hatası dahil)
        val id = newDoc(s, "Öğe çalışması")
        val o = c(s, "open_document", j("document" to id))
        check(o.getString("id") == id && !o.getBoolean("opened_in_editor")) { "open_document: $o" }
        check(f(s, "open_document", j("document" to "yok")).contains("not found")) { "bilinmeyen belge" }

        // The 200×100 image has ratio 2.0, so a requested width of 50 mm should give a height of
        // 50 / 2 = 25 mm, checked at box_mm index 3.
        val img = png("gorsel.png", 0xFF2F6FED.toInt(), 200, 100) // 200×100 → oran 2.0
        val im = addElement(s, "image",
            "path" to img.absolutePath, "w" to 50, "x" to 20, "y" to 30)
        check(im.getString("type") == "image" && im.getJSONArray("box_mm").getDouble(3) == 25.0) { "görsel oranı: $im" }

        val sh = addElement(s, "shape",
            "shape" to "ellipse", "w" to 40, "h" to 20, "fill" to "#FF8800", "stroke" to "none")

        val qr = addElement(s, "qr",
            "content" to "https://qr.example/ğüşİ", "x" to 150, "y" to 20, "w" to 30)

        val dt = addElement(s, "date", "x" to 140, "y" to 240)

        val ch = addElement(s, "chart", "chart" to j(
            "type" to "pie", "title" to "Pay",
            "data" to j("series" to arr("Pay"), "rows" to arr(arr("Elma", 3), arr("Armut", 5))),
        ))

        // başlık
        val hd = addElement(s, "heading", "text" to "Çalışma Başlığı", "x" to 16, "y" to 12)

        // işaretleme öğeleri
        val hl = addElement(s, "highlight")
        val cv = addElement(s, "cover")
        val rd = addElement(s, "redact", "color" to "white")

        // kütüphane öğeleri (element:<id>) — yerleşik katalogdan biri
        val libId = ElementCatalog.items.first().id
        val lb = addElement(s, "library", "library" to libId, "w" to 30)
        check(f(s, "doc_add_element", j("kind" to "library", "library" to "yok-boyle"))
            .contains("not found")) { "keçe öğe" }

        // bilinmeyen şekil ve tür
        check(f(s, "doc_add_element", j("kind" to "shape", "shape" to "hexagon"))
            .contains("unknown shape")) { "şekil" }

        check(f(s, "doc_add_element", j("kind" to "nope")).contains("unknown kind")) { "tür" }
        // logo — marka logosu varsa eklenir; yoksa "no brand logo" hatası
        val logo = runCatching { BrandKit.kit.logo }.getOrNull()
        if (logo != null && File(logo).isFile) addElement(s, "logo")
        else check(f(s, "doc_add_element", j("kind" to "logo"))
            .contains("no brand logo")) { "logo" }

        val d = doc(id)
        val p = d.pages[0]

        // Stroke "none" must be stored as null, and "#FF8800" as opaque ARGB.
        val shape = d.element(sh.getString("element"))!!.second as DocShape
        check(shape.kind == DocShapeKind.ELLIPSE && shape.fill == 0xFFFF8800.toInt()
            && shape.stroke == null) { "şekil" }
        check((d.element(qr.getString("element"))!!.second as DocQr).text.endsWith("ğüşİ")) { "QR" }
        val dText = d.element(dt.getString("element"))!!.second as DocText
        // The date element's text must contain today's date as displayed for the document's
        // language.
        check(dText.rich.plain.contains(DocDates.display(DocDates.today(), d.lang))) { "tarih damgası" }

        val chart = d.element(ch.getString("element"))!!.second as DocChart
        val spec = DocChartLink.specOf(chart.spec)!!
        check(spec.type == ChartType.PIE && spec.data.rows.size == 2) { "çizelge" }

        val hdEl = d.element(hd.getString("element"))!!.second as DocText
        check(hdEl.rich.plain == "Çalışma Başlığı") { "başlık" }
        check((d.element(hl.getString("element"))!!.second as DocShape).kind == DocShapeKind.HIGHLIGHT &&
            (d.element(cv.getString("element"))!!.second as DocShape).kind == DocShapeKind.COVER) { "vurgu / örtü" }
        // The colour name "white" must resolve to opaque white.
        check((d.element(rd.getString("element"))!!.second as DocRedact).fill == 0xFFFFFFFF.toInt()) { "redaksiyon" }
        // A library element is stored as an image whose src is "element:" followed by the
        // catalogue id.
        check((d.element(lb.getString("element"))!!.second as DocImage).src == "element:$libId") { "keçe öğe" }
        val shEl = d.element(sh.getString("element"))!!.second
        // The shape was added without x, so it must be centred horizontally: its midpoint x + w/2
        // has to sit within 0.1 mm of half the page width.
        check(kotlin.math.abs(shEl.x + shEl.w / 2 - p.wMm / 2) < 0.1f) { "ortalanmadı" }

        // doc_get: tüm belge ve tek öğe
        val g = c(s, "doc_get")
        // doc_get must list every element on the first page, none dropped or duplicated.
        check(g.getJSONArray("pages").getJSONObject(0).getJSONArray("elements").length() == p.elements.size) { "doc_get öğe sayısı" }
        val one = c(s, "doc_get", j("element" to hd.getString("element")))
        check(one.getString("text") == "Çalışma Başlığı" && one.has("rich")) { "doc_get öğe: $one" }
        return "${p.elements.size} öğe"
    }

}
