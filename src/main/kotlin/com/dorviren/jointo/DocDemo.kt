package com.dorviren.jointo

import java.io.File

/**
 * Builds and saves a sample project of the given kind. Seeds the company
 * profile and the customer list with sample data when they are empty.
 */
object DocDemo {

    fun build(kind: String): DocProject {
        val company = Party("Örnek Yazılım ve Danışmanlık A.Ş.", "Çankaya", "1234567890",
            "0123456789000015", "Örnek Mah. Deneme Cad. No: 1, Çankaya / Ankara",
            "+90 312 000 00 00", "info@ornek.example", "ornek.example", "TR330006100519786457841326",
            "Ziraat Bankası Kızılay Şb.")
        // Seeds only when empty, so an existing company profile is never replaced.
        if (BusinessProfile.company().isEmpty()) BusinessProfile.saveCompany(company)
        val alici = Party("Güneş Işık Ürünleri Ltd. Şti.", "Üsküdar", "9876543210", "",
            "Çiçek Sok. No: 4, Üsküdar / İstanbul", "+90 216 000 00 00", "satin@gunes.example",
            contact = "Ece Aydın")
        // The sample customer is still passed to the proforma below even when the list already has
        // entries and it was not stored.
        if (BusinessCustomers.all().isEmpty()) BusinessCustomers.upsert(alici)

        // Every branch's project passes through the trailing apply, so it is saved before being
        // returned.
        return when (kind) {
            "pdfedit" -> {
                // Draw a PDF to edit, then open it in the PDF editor.
                val dir = File(AppDirs.cache, "docdemo").also { it.mkdirs() }
                val edit = File(dir, "duzenle.pdf"); PdfEditSelfTest.makeEditPdf(edit)
                PdfImport.open(edit, td("PDF'i düzenle"))
            }
            "pdf", "form" -> {
                // Draw a form and a two-page source PDF, then import both.
                val src = File(AppDirs.cache, "docdemo").also { it.mkdirs() }
                val form = File(src, "basvuru.pdf"); DocSelfTest.makeFormPdf(form)
                val sahte = File(src, "kaynak.pdf"); DocSelfTest.makeSourcePdf(sahte, 2)
                val p = PdfImport.open(form, td("Başvuru formu"))
                // The two-page source is added to the form project; the redaction below goes on
                // pages[1].
                PdfImport.add(p, sahte)
                p.formValues["ad"] = "Deniz Kaya"
                p.formValues["onay"] = "true"
                // A highlight, a stamp and a redaction, so the overlays are visible too.
                p.pages[0].elements.add(DocShape(DocShapeKind.HIGHLIGHT).at(20f, 37f, 92f, 8f))
                // Language "tr" takes the else branch of display, so the stamp shows dd.MM.yyyy.
                p.pages[0].elements.add(DocText(RichText.parse("**${td("ONAYLANDI")}**\n" +
                    DocDates.display(DocDates.today(), "tr"), HAlign.CENTER)).apply {
                    // The hex literal is a Long above Int.MAX_VALUE; toInt() keeps its low 32 bits
                    // as a negative Int.
                    color = 0xFFD8345F.toInt(); border = 0xFFD8345F.toInt(); borderW = 1.4f
                    pad = 2f; radius = 2f; rot = -8f }.at(130f, 60f, 50f, 16f))
                p.pages[1].elements.add(DocRedact().at(20f, 36f, 80f, 8f))
                p
            }
            "blank" -> {
                DocProject.blank(td("Yeni belge")).apply {
                    pages[0].elements.add(
                        DocText(RichText.parse(
                            "# Toplantı notları\nGündem maddeleri ve **kararlar**:\n" +
                            "- Bütçe onayı\n- Yeni ürün lansmanı\n1. Şirket içi duyuru\n2. Basın bülteni")
                        ).at(20f, 24f, 170f, 40f))
                    pages[0].elements.add(
                        DocTable.grid(r = 4, c = 3).at(20f, 80f, 170f, 30f))
                }
            }
            else -> {
                // Unknown template ids fall back to the proforma.
                val tpl = if (BusinessTemplates.byId(kind) != null) kind else "proforma"
                BusinessTemplates.create(tpl, "tr", customer = alici, takeNumber = false)
            }
        }.apply { DocStore.save(this) }
    }
}
