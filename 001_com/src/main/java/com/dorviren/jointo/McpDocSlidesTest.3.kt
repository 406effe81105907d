package com.dorviren.jointo

import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import kotlin.math.abs

/**
 * McpDocSlidesTest — MCP belge araçlarının uçtan uca denemeleri.
 */
object McpDocSlidesTest {

    // =================================================================== düzenleme atölyesi (doc_update_element)

    private fun editing(): String {
        val mcp = session()
        val id = newDoc(mcp, "Düzen çalışması")
        // üç şekil, bir başlık, bir görsel, karekod, çizelge ve redaksiyon
        val a1 = editingAdd(mcp, "shape", "x" to 20, "y" to 40, "w" to 30, "h" to 20)
        val a2 = editingAdd(mcp, "shape", "x" to 80, "y" to 60, "w" to 30, "h" to 20)
        val a3 = editingAdd(mcp, "shape", "x" to 160, "y" to 80, "w" to 20, "h" to 20)
        val t = editingAdd(mcp, "heading", "text" to "ışık ve gölge")
        val img = editingAdd(mcp, "image", "path" to png("kirp.png", 0xFF13452D.toInt(), 100, 100).absolutePath)
        val qrOld = editingAdd(mcp, "qr")
        val chart = editingAdd(mcp, "chart")
        val red = editingAdd(mcp, "redact")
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
        // An empty query with a limit of 2 must return at least two icons, because icons[1] is
        // used as the replacement.
        val oldIcon = call(mcp, "insert_icon", j("icon" to icons[0].id)).getString("element")
        c(mcp, "doc_update_element",
            j("elements" to oldIcon, "icon" to icons[1].id, "color" to "#2F6FED"))
        // The icon keeps its element id; only its reference and colour change.
        check((doc(id).element(oldIcon)!!.second as DocIcon).let { it.ref == icons[1].id && it.color == 0xFF2F6FED.toInt() }) { "simge değiştir" }
        // —— bir metin bloğuna bold + renk, ardından biçimi temizle
        call(mcp, "doc_set_text", j("element" to t,
            "style" to j("bold" to true, "color" to "#00FF00")))
        c(mcp, "doc_update_element", j("elements" to t, "clear_format" to true))
        val afterClear = doc(id).element(t)!!.second as DocText
        // clear_format resets every run in every paragraph to the default RunStyle, dropping the
        // bold and colour just set.
        check(afterClear.rich.paras.all { pr -> pr.runs.all { it.style == RunStyle() } }) { "biçimi temizle" }

        // —— hata yolları
        val wrongTab = f(mcp, "doc_update_element", j("elements" to a1, "fit" to "cover"))
        // "fit" is an image property, so a shape rejects it.
        check("not valid for a shape" in wrongTab) { "geçersiz özellik" }
        // An update that names no property fails instead of doing nothing.
        check("no property" in f(mcp, "doc_update_element", j("elements" to a1))) { "boş" }

        // —— hâl makinede doğrulanır
        var d = doc(id)
        val s = d.element(a1)!!.second as DocShape
        check(s.fill == 0xFF112233.toInt() && s.stroke == 0xFF445566.toInt() &&
                s.strokeW == 2f && s.dash && s.radius == 4f && abs(s.opacity - 0.6f) < 0.01f) { "şekil özellikleri" }
        val tx = d.element(t)!!.second as DocText
        // "case" rewrites the stored text, not only its display. Dotless ı upper-cases to I, so
        // "ışık ve gölge" must read "IŞIK VE GÖLGE".
        check(tx.rich.plain == "IŞIK VE GÖLGE" && tx.color == 0xFFD8345F.toInt() &&
                tx.fill == 0xFFFFF4E0.toInt() && tx.valign == VAlign.MIDDLE && !tx.grow) { "metin: ${tx.rich.plain}" }
        check(tx.rich.paras.all { it.style.align == HAlign.CENTER && it.style.lineHeight == 1.5f }) { "paragraf" }
        val im = d.element(img)!!.second as DocImage
        check(im.fit == "cover" && im.src.startsWith("asset:") && abs(im.crop[0] - 0.1f) < 0.01f &&
                im.border == 0xFF000000.toInt()) { "görsel: ${im.src} ${im.crop.toList()}" }
        val px = ImageIO.read(ByteArrayInputStream(DocImages.resolve(im.src, d)!!.pngBytes)).getRGB(2, 2)
        // The source PNG is a single non-gray colour. Equal red and green channels at pixel (2,2)
        // therefore show that the gray filter was baked into the stored image and survived the
        // crop.
        check(((px shr 16) and 255) == ((px shr 8) and 255)) { "gri süzgeç" }
        val q = d.element(qrOld)!!.second as DocQr
        check(q.text == "JOINTO-{{number}}" && q.fg == 0xFF13452D.toInt()) { "QR" }
        val ch = d.element(chart)!!.second as DocChart
        val chSpec = DocChartLink.specOf(ch.spec)!!
        check(chSpec.type == ChartType.LINE && chSpec.title == "Satışlar" && chSpec.data.rows.size == 3) { "çizelge" }
        val red2 = d.element(red)!!.second
        check(red2 is DocRedact && red2.fill == 0xFFFFFFFF.toInt() && red2.locked) { "redaksiyon" }
        val tb = d.pages[0].elements.filterIsInstance<DocText>().firstOrNull { it.rich.plain == "Şekil yazısı" }
        // Text added to a shape gets a group and shares it with that shape.
        check(tb != null && tb.group != null && tb.group == d.element(a3)!!.second.group) { "şekle metin" }

        // —— düzen: hizala → sayfada ortala → grupla
        c(mcp, "doc_arrange", j("elements" to arr(a1, a2), "op" to "left"))
        d = doc(id)
        check(d.element(a1)!!.second.x == d.element(a2)!!.second.x) { "sola hizala" }
        c(mcp, "doc_arrange", j("elements" to a1, "op" to "hcenter", "to" to "page"))
        d = doc(id)
        val cx = d.element(a1)!!.second
        // Centering on the page puts the shape's midpoint at 105, so the check expects a page
        // width of 210.
        check(abs(cx.x + cx.w / 2 - 105f) < 0.1f) { "sayfada ortala" }
        // a3 is unlocked so that distribute_v below has three movable elements; locked elements
        // are left out of distribution, as the "at least 3" failure further down shows.
        c(mcp, "doc_update_element", j("elements" to a3, "locked" to false))
        val g = c(mcp, "doc_arrange", j("elements" to arr(a1, a2), "op" to "group")).getString("group")
        d = doc(id)
        check(d.element(a1)!!.second.group == g && d.element(a2)!!.second.group == g) { "grup" }
        c(mcp, "doc_arrange", j("elements" to arr(a1, a2), "op" to "ungroup"))
        c(mcp, "doc_arrange", j("elements" to arr(a1, a2, a3), "op" to "distribute_v"))
        // sıralama + kilit
        c(mcp, "doc_arrange", j("elements" to a1, "op" to "front"))
        d = doc(id)
        val order = d.pages[0].elements
        // front moves a1 to the end of the page's element list. The earlier ungroup left a2
        // without a group.
        check(order.last().id == a1 && d.element(a2)!!.second.group == null) { "öne getir / grubu çöz" }
        c(mcp, "doc_arrange", j("elements" to a1, "op" to "backward"))
        d = doc(id)
        val order2 = d.pages[0].elements
        // "backward" moves one step only, from last to second-to-last.
        check(order2.indexOfFirst { it.id == a1 } == order2.size - 2) { "bir arkaya" }
        c(mcp, "doc_arrange", j("elements" to arr(a1, a2), "op" to "lock"))
        val lockedB = doc(id).element(a2)!!
        check(lockedB.second.locked) { "kilit" }
        // Both a1 and a2 are now locked, so nothing is left to distribute and the tool reports
        // fewer than three elements.
        check("at least 3" in f(mcp, "doc_arrange", j("elements" to arr(a1, a2), "op" to "distribute_h"))) { "kilitli dağıt" }
        c(mcp, "doc_arrange", j("elements" to arr(a1, a2), "op" to "unlock"))

        // —— çoğaltma + başka sayfaya yapıştır + biçim kopyala + sil
        val dup = c(mcp, "doc_duplicate_elements",
            j("elements" to arr(a1, a2), "dx" to 10, "dy" to 0)).getJSONArray("elements")
        d = doc(id)
        check(dup.length() == 2 && d.element(dup.getString(0))!!.second.x ==
                d.element(a1)!!.second.x + 10f) { "çoğalt" }
        c(mcp, "pdf_organize_pages", j("action" to "insert_blank", "count" to 1))
        val pasted = c(mcp, "doc_duplicate_elements",
            j("elements" to a1, "page" to 2)).getJSONArray("elements").getString(0)
        check(doc(id).pages[1].elements.any { it.id == pasted }) { "yapıştır başka sayfaya" }
        c(mcp, "doc_copy_style", j("from" to a1, "to" to arr(a3)))
        check((doc(id).element(a3)!!.second as DocShape).fill == 0xFF112233.toInt()) { "biçim kopyala" }
        // Shape style has no target on a text element, so the copy fails.
        check("no target" in f(mcp, "doc_copy_style", j("from" to a1, "to" to arr(t)))) { "biçim türü" }
        val delN = c(mcp, "doc_delete_elements", j("elements" to dup)).getInt("deleted")
        check(delN == 2 && doc(id).element(dup.getString(0)) == null) { "sil" }

        // —— tablo: satır + hücre + sütun + formül + birleştir
        val tb2 = c(mcp, "doc_add_table", j("rows" to arr(
            arr("Ürün", "Adet", "Fiyat"), arr("Keçe", "2", "10"), arr("İplik", "3", "4"))))
            .getString("element")
        // Table rows are zero-based. Inserting below row 2 (the last data row) makes index 3 the
        // new row, which the next call fills.
        c(mcp, "doc_table_edit", j("element" to tb2, "op" to "insert_row",
            "row" to 2, "below" to true))
        c(mcp, "doc_table_edit", j("element" to tb2, "op" to "cell", "row" to 3,
            "col" to 0, "text" to "Düğme", "bold" to true, "align" to "center", "fill" to "#FFEEDD"))
        // The new column lands at index 3, right of column 2. The column op configures it and
        // delete_col removes it again.
        c(mcp, "doc_table_edit", j("element" to tb2, "op" to "insert_col",
            "col" to 2, "right" to true))
        // sütun türü + anahtar + formül + ağırlık
        c(mcp, "doc_table_edit", j("element" to tb2, "op" to "column", "col" to 3,
            "type" to "money", "key" to "tutar", "formula" to "=c2*c3", "weight" to 2))
        c(mcp, "doc_table_edit", j("element" to tb2, "op" to "merge",
            "row" to 1, "col" to 0, "to_row" to 1, "to_col" to 1))
        var tbl = doc(id).element(tb2)!!.second as DocTable
        check(tbl.rows.size == 4 && tbl.ncols == 4 && tbl.rows[3].cells[0].text == "Düğme" &&
                tbl.rows[3].cells[0].bold == true && tbl.rows[1].cells[0].colSpan == 2) { "tablo yapısı" }
        check(tbl.cols[3].type == ColType.MONEY && tbl.cols[3].formula == "=c2*c3" &&
                tbl.cols[3].key == "tutar") { "sütun" }
        // birleştirmeyi çöz + sütun/satır sil + başlık satırı
        c(mcp, "doc_table_edit", j("element" to tb2, "op" to "unmerge", "row" to 1, "col" to 0))
        c(mcp, "doc_table_edit", j("element" to tb2, "op" to "delete_col", "col" to 3))
        c(mcp, "doc_table_edit", j("element" to tb2, "op" to "delete_row", "row" to 3))
        c(mcp, "doc_table_edit", j("element" to tb2, "op" to "header_row", "row" to 1, "header" to true))
        tbl = doc(id).element(tb2)!!.second as DocTable
        // After unmerge and the two deletions, the table is back to 3×3 and the first data row
        // spans one column.
        check(tbl.rows.size == 3 && tbl.ncols == 3 && tbl.rows[1].cells[0].colSpan == 1 && tbl.rows[1].header) { "tablo geri" }
        // Row 9 lies past the three remaining rows.
        check("out of range" in f(mcp, "doc_table_edit", j("element" to tb2, "op" to "cell", "row" to 9, "col" to 0, "text" to "x"))) { "aralık" }

        // —— tablo görünümü + para birimi
        c(mcp, "doc_table_style", j(
            "element" to tb2, "header_fill" to "#13452D", "header_color" to "#FFFFFF",
            "border" to "none", "zebra" to "none", "vertical_lines" to false, "repeat_header" to false,
            "font_size" to 10, "padding" to 2, "text_color" to "#222222", "currency" to "USD"))
        tbl = doc(id).element(tb2)!!.second as DocTable
        // border "none" is stored as null. The currency goes into the document's data, not into
        // the table.
        check(tbl.headerFill == 0xFF13452D.toInt() && tbl.border == null &&
                tbl.zebra == null && !tbl.gridV && !tbl.repeatHeader && tbl.fontSize == 10f &&
                doc(id).data.optString("currency") == "USD") { "tablo görünümü: ${tbl.toJson().also { it.remove("rows") }} ${doc(id).data.optString("currency")}" }

        return "özellikler, 9 düzen işlemi, tablo"
    }
}
