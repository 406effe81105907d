package com.dorviren.jointo

import java.io.File
import kotlin.math.abs

object McpDocSlidesTest {

    private val docs = mutableListOf<String>()

    // ════════════════════════════════════════════════════════════
    // SAYFA KURULUMU, BELGE BİLGİLERİ, FORM, AÇIKLAMALAR,
    // GERİ-AL/YİNELE, BELGE YÖNETİMİ
    // ════════════════════════════════════════════════════════════

    private fun pageAndFile(): String {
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
        // A second page of a different size gives all_pages something to change, and it is why the
        // copy below has two pages.
        c(s, "pdf_organize_pages", j(
            "action" to "insert_blank", "count" to 1, "width_mm" to 210, "height_mm" to 297))
        // all_pages: hepsine aynı boyut.
        c(s, "doc_page_setup", j("page" to 1, "all_pages" to true))
        var d = doc(id)
        // Page 1 became A5 landscape (148x210 turned to 210x148), and all_pages copied that size
        // onto the blank A4 page too, so every page must read 210x148.
        check(d.pages.all { it.wMm == 210f && it.hMm == 148f } &&
            d.pages[0].bg == 0xFFFFF8EE.toInt()) {
            "sayfa boyutu: ${d.pages.map { "${it.wMm}x${it.hMm}" }}" }
        check(d.margins.top == 12f && d.margins.left == 14f &&
            d.header?.center == "{{title}}" && d.header?.line == true &&
            d.footer?.right == "{{page}} / {{pages}}") { "bant" }
        check(d.pageNumbers == PageNumPos.BOTTOM_CENTER &&
            d.watermark?.text == "TASLAK" && abs(d.watermark!!.opacity - 0.2f) < 0.01f) {
            "numara / filigran" }
        // reset: filigran ve bant kaldırılır.
        c(s, "doc_page_setup", j(
            "watermark" to j("text" to ""), "header" to j("center" to "")))
        // An empty watermark text or header center removes the whole element, so both read back as
        // null.
        d = doc(id)
        check(d.watermark == null && d.header == null) { "kaldır" }

        // Belge bilgileri.
        c(s, "doc_set_info", j(
            "name" to "Sayfa ve Bilgi", "author" to "Deniz Aydın",
            "subject" to "Öz denetim", "keywords" to "keçe, çizim",
            "lang" to "en", "accent" to "#13452D", "notice" to true))
        d = doc(id)
        check(d.name == "Sayfa ve Bilgi" && d.author == "Deniz Aydın" &&
            d.subject == "Öz denetim" && d.keywords == "keçe, çizim" &&
            d.lang == "en" && d.accent == 0xFF13452D.toInt() && d.notice) { "bilgiler" }

        // Form: örnek bir form PDF'i üret, aç ve ilk metin alanını doldur.
        val form = File(getDir(), "basvuru.pdf")
        DocSelfTest.makeFormPdf(form)
        val opened = call(s, "open_pdf", j("path" to form.absolutePath))
        val pid = opened.getString("id").also { docs.add(it) }
        val fields = doc(pid).formValues.keys.toList()
        check(fields.isNotEmpty()) { "form alanı yok" }
        // Onay kutusu "true"/"false" alır; diğerleri serbest metin.
        val f = fields.first {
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
        val ann = added.getJSONArray("ids").getString(0)
        val hl = call(s, "pdf_annotate", j(
            "kind" to "highlight", "rects" to arr(arr(20, 50, 60, 6)))).getJSONArray("ids").getString(0)
        c(s, "pdf_update_annotation", j(
            "id" to ann, "color" to "#2F6FED", "contents" to "Güncellenen yorum",
            "author" to "Şule", "opacity" to 0.8))
        c(s, "pdf_update_annotation", j("id" to hl, "kind" to "underline"))
        val an = doc(pid).element(ann)!!.second as DocAnnot
        check(an.color == 0xFF2F6FED.toInt() && an.contents == "Güncellenen yorum" &&
            an.author == "Şule") { "yorum" }
        check((doc(pid).element(hl)!!.second as DocAnnot).kind == AnnotKind.UNDERLINE) {
            "tür değiştir" }
        // Yalnız vurgulamanın türü değiştirilebilir.
        check(f(s, "pdf_update_annotation", j("id" to ann, "kind" to "strike"))
            .contains("only highlight")) { "not türü" }

        // Geri al / yinele akışı canlı açık belgede sürer.
        check(f(s, "doc_undo", j("document" to id))
            .contains("not open in the editor")) { "açık değilken" }
        // The flag is set before open_document and cleared in finally, and the editor is closed on
        // the UI thread, so later tests never see a live editor.
        McpDocMore.openHeadless = true
        try {
            c(s, "open_document", j("document" to id))
                .let { check(it.getBoolean("opened_in_editor")) { "düzenleyicide açılmadı" } }
            // A freshly opened editor has an empty undo stack.
            check(f(s, "doc_undo").contains("nothing to undo")) { "boş yığın" }
            c(s, "doc_set_info", j("name" to "Değişen Ad"))
            check(DocNav.editor?.doc?.name == "Değişen Ad") { "canlı değişmedi" }
            c(s, "doc_undo").let {
                // The undo brings back the name from the earlier doc_set_info call and makes redo
                // available.
                check(it.getBoolean("can_redo") && doc(id).name == "Sayfa ve Bilgi") { "geri al" }
            }
            c(s, "doc_redo")
            // Redo must reach both the live copy and the stored file.
            check(doc(id).name == "Değişen Ad" &&
                DocStore.load(id)?.name == "Değişen Ad") { "yinele + kayıt" }
            // Açık belge silinemez.
            check(f(s, "doc_delete", j("document" to id))
                .contains("open in the editor")) { "açık belge silindi" }
        } finally {
            OpsHub.onUi { DocNav.close() }
            McpDocMore.openHeadless = false
        }

        // Kopyala: yeni adla çoğaltılır, iki sayfa korunur; sonra sil.
        val cp = c(s, "doc_duplicate",
            j("document" to id, "name" to "Sayfa kopyası")).getString("id").also { docs.add(it) }
        check(DocStore.load(cp)?.name == "Sayfa kopyası" &&
            DocStore.load(cp)!!.pages.size == 2) { "kopya" }
        c(s, "doc_delete", j("document" to cp))
        check(DocStore.load(cp) == null) { "silinmedi" }

        return "sayfa, bilgi, form, 2 yorum, geri al / yinele, kopya / sil"
    }

}
