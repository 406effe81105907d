package com.dorviren.jointo

import java.io.File
import org.json.JSONObject

/**
 * MCP araçlarıyla belge testleri. Bu parça: uçtan uca proforma — şirket profili,
 * müşteri, kalemler, logo/imza öğeleri, PDF dışa aktarımı ve PDF metni doğrulaması.
 */
object McpDocSlidesTest {

    // Test sırasında oluşturulan belge kimlikleri.
    private val docs = mutableListOf<String>()

    // doc_add_element yardımcıları: "kind" başa eklenir, kalan alanlar olduğu gibi geçer.
    private fun McpSession.elementsAdd(kind: String, vararg kv: Pair<String, Any?>): JSONObject =
        c("doc_add_element", j("kind" to kind, *kv))

    private fun McpSession.editingAdd(kind: String, vararg kv: Pair<String, Any?>): String =
        c("doc_add_element", j("kind" to kind, *kv)).getString("element")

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
        val id = s.call("create_document", j("template" to "proforma", "lang" to "tr"))
            .getString("id").also { docs += it }
        // No document id is passed, so this and later calls act on the document just created.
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
        val lg = s.call("doc_add_element", j("kind" to "image", "path" to logo.absolutePath,
            "x" to 16, "y" to 54, "w" to 36)).getString("element")
        val sig = s.call("add_signature", j("kind" to "typed", "name" to "Ece Yılmaz",
            "x" to 152, "y" to 184, "width" to 40)).getString("element")
        // Logo sabitlenir; imza listesi kaydı doğrulanır, sonra kayıt silinir.
        s.call("doc_update_element", j("elements" to lg, "pinned" to true))
        check(s.call("list_signatures").getJSONArray("signatures")
            .getJSONObject(0).optString("text") == "Ece Yılmaz") { "imza kaydı" }
        // This removes only the saved signature record; the check below still expects the
        // signature element to stay in the document.
        s.call("delete_signature", j("index" to 0))

        // The document is read only after pinning and signature deletion, so it reflects their
        // final state.
        val d = doc(id)
        check(d.element(lg)!!.second is DocImage && d.element(sig) != null) { "logo / imza" }
        // Hesap motoru: kalem toplamları (3×450 + 2×1200×0.9 = 3510 + KDV).
        val tt = com.dorviren.jointo.BusinessCalc.totals(d)
        check(tt.grand.toDouble() > 0.0) { "toplam" }

        // 5) PDF — sıkıştırmasız ve sıkıştırılmış dışa aktarım; sıkıştırılmış daha küçük olmalı.
        val pdf = File(getDir(), "mcp-e2e-proforma.pdf")
        val raw = File(getDir(), "mcp-e2e-proforma-ham.pdf")
        // The uncompressed copy is written first. The second export passes no flag, so the size
        // check relies on compression being the default.
        s.call("export_pdf", j("path" to raw.absolutePath, "compress" to false))
        val ex = s.call("export_pdf", j("path" to pdf.absolutePath))
        check(raw.length() > pdf.length()) { "sıkıştırma: ${raw.length()} ≤ ${pdf.length()}" }
        // One page and over 2000 bytes shows both item rows fit on a single page with real
        // content.
        check(ex.getInt("pages") == 1 && pdf.length() > 2000) { "PDF: $ex" }

        // 6) PDF METNİ — profilden müşteriden kalemden hiçbiri sessizce düşmemiş.
        val t = PdfText.text(pdf).replace(Regex("\\s+"), " ")
        // Whitespace is collapsed first, so phrases broken across PDF lines still match. "TR33
        // 0006" is the IBAN in groups of four, so the raw profile IBAN must come out grouped.
        listOf("Güneş Işık Yazılım A.Ş.", "Çiçek Bahçe Ürünleri Ltd. Şti.", "Aylin Kara",
            "Keçe kukla seti (ağaç, güneş, çiçek)", "Öğretmen eğitimi",
            "Üsküdar / İstanbul", "TR33 0006").forEach {
            check(t.contains(it)) { "PDF metninde yok: $it\n${t.take(600)}" }
        }
        check(d.data.optString("number").startsWith("PRF-")) { "numara" }
        // An existing copy in the scene folder is overwritten.
        pdf.copyTo(File(sceneDir, pdf.name), true)
        return "proforma ${d.data.optString("number")}, genel toplam ${
            com.dorviren.jointo.DocNum.money(tt.grand, tt.currency, d.lang)}"
    }

}
