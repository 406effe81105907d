package com.dorviren.jointo

import java.awt.geom.Point2D
import java.io.ByteArrayInputStream
import kotlin.math.max
import kotlin.math.min
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDResources
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField

/**
 * PDFBox ile AcroForm alanlarını okur, doldurur ve düzleştirir:
 *  - read(): alanları ve görünür widget kutularını `displayMatrix` dönüşümüyle
 *    görüntü uzayında (mm) döndürür.
 *  - fill(): alan adı → değer haritasını uygular (onay kutusu, radyo, seçim, metin).
 *  - flatten(): formu düzleştirir (alanlar etkileşimsizleşir).
 * Formu OLMAYAN PDF'lerde read() boş liste döndürür.
 */
object PdfForms {

    /** PDF'deki tüm düğme/imza dışı form alanları ve görünür widget kutuları. */
    fun read(pd: PDDocument): List<PdfField> {
        // A PDF without an AcroForm yields an empty list, not an error.
        val form = pd.documentCatalog.acroForm ?: return emptyList()
        val fields = mutableListOf<PdfField>()
        for (f in form.fieldTree) {
            // Only terminal fields carry values and widgets. Push buttons and signature fields are
            // skipped here, and any other terminal type is skipped by the `else -> continue`
            // below.
            if (f !is PDTerminalField || f is PDPushButton || f is PDSignatureField) continue
            val kind = when (f) {
                is PDCheckBox -> "check"
                is PDRadioButton -> "radio"
                is PDChoice -> "choice"
                is PDTextField -> "text"
                else -> continue
            }
            val options = when (f) {
                is PDChoice -> f.optionsDisplayValues
                is PDRadioButton -> f.exportValues ?: emptyList()
                else -> emptyList()
            }
            // Check boxes report "true" or "false". Other fields report their string value, or ""
            // when there is none.
            val value = if (f is PDCheckBox) f.isChecked.toString() else f.valueAsString ?: ""
            // Radyo alanında her widget (her seçenek kendi kutusunda) ayrı bir kayıt olur;
            // diğer türlerde ilk kullanılabilir widget yeterlidir.
            for (w in f.widgets) {
                // A widget may lack a page reference. In that case the page whose annotations hold
                // the same COS object is used. Widgets found on no page are skipped.
                val page = w.page
                    ?: pd.pages.firstOrNull { p -> p.annotations.any { it.cosObject == w.cosObject } }
                    ?: continue
                val pi = pd.pages.indexOf(page)
                // A widget without a rectangle is skipped. For non-radio fields the next widget is
                // then tried, because the break below is not reached.
                val r = w.rectangle ?: continue
                // Widget kutusunun iki köşesini ters görüntü matrisiyle görüntü uzayına
                // dönüştür ve normalize et.
                val inv = PdfExport.displayMatrix(page).createAffineTransform().createInverse()
                val pts = listOf(r.lowerLeftX to r.lowerLeftY, r.upperRightX to r.upperRightY)
                    .map { (x, y) -> Point2D.Float(x, y).also { inv.transform(it, it) } }
                // Min/max is needed because the inverse transform can flip or rotate the corners.
                // Sizes are then divided by 2.8346457 pt per mm (72 / 25.4), so 595 pt becomes
                // about 209.9 mm.
                val x0 = min(pts[0].x, pts[1].x); val y0 = min(pts[0].y, pts[1].y)
                val x1 = max(pts[0].x, pts[1].x); val y1 = max(pts[0].y, pts[1].y)
                // pt → mm
                fields += PdfField(
                    f.fullyQualifiedName, kind, value, options, pi,
                    floatArrayOf(x0 / 2.8346457f, y0 / 2.8346457f, (x1 - x0) / 2.8346457f, (y1 - y0) / 2.8346457f),
                    f.isReadOnly,
                )
                // Radio fields emit one record per placed widget. Other kinds stop after the first
                // widget that has a page and a rectangle.
                if (kind != "radio") break
            }
        }
        return fields
    }

    /** ASCII ve listelenen Latin harfleri dışında bir karakter varsa metin
     *  Jakarta Type0 fontuyla yazılmalıdır. */
    private fun needsUnicode(s: String): Boolean {
        // Any character above '~' (0x7E) that is not in the list triggers the embedded font.
        // Control characters below '~' do not.
        return s.any { it > '~' && !"äöüßÄÖÜéèêàâçÉÈÀ€".contains(it) }
    }

    /**
     * Alan adı → değer haritasını uygular. Formda bulunmayan alanlar atlanır.
     * Başarıyla yazılan alan sayısını döndürür.
     *
     * Unicode metin için Jakarta Type0 fontu bir kez yüklenip formun varsayılan
     * kaynaklarına (/DR) eklenir ve alanın varsayılan görünümü bu fonta çevrilir.
     */
    fun fill(pd: PDDocument, values: Map<String, String>): Int {
        val form = pd.documentCatalog.acroForm ?: return 0
        // With NeedAppearances off, PDFBox builds appearance streams during setValue. Viewers and
        // flatten() then show the new values.
        form.needAppearances = false
        var n = 0
        var uni: COSName? = null
        // The font is added at most once per call, and only when some text value needs it. If
        // loading fails, that field is logged and uni stays null, so the next Unicode field
        // retries.
        fun uniFont(): COSName = uni ?: run {
            val res = form.defaultResources ?: PDResources().also { form.defaultResources = it }
            // False embeds the whole font rather than a subset.
            val f = PDType0Font.load(pd, ByteArrayInputStream(DocFonts.bytes("jakarta:400")!!), false)
            val name = res.add(f)
            uni = name
            name
        }
        for ((name, v) in values) {
            // Unknown field names are skipped and not counted.
            val f = form.getField(name) ?: continue
            runCatching {
                when (f) {
                    is PDCheckBox ->
                        if (v.equals("true", true) || v == "1" || v.equals("on", true) || v.equals("yes", true)) f.check() else f.unCheck()
                    is PDRadioButton -> f.setValue(v)
                    is PDChoice -> f.setValue(v)
                    is PDTextField -> {
                        // Unicode metin için Jakarta fontuna geç; yazı boyu mevcut görünümden alınır.
                        if (needsUnicode(v)) {
                            val fNode = uniFont()
                            val ap = f.defaultAppearance ?: ""
                            // The size comes from the first "<number> Tf" in the appearance, and
                            // "0" (auto size) is used if there is none. For example "/Helv 12 Tf 0
                            // g" becomes "/<added name> 12 Tf 0 g", and the colour is always reset
                            // to black.
                            val sz = Regex("([0-9.]+)\\s+Tf").find(ap)?.groupValues?.get(1) ?: "0"
                            f.defaultAppearance = "/${fNode.name} $sz Tf 0 g"
                        }
                        f.setValue(v)
                    }
                    else -> f.setValue(v)
                }
                // Counted only if the write threw nothing. Unrecognised check box values uncheck
                // the box.
                n++
            }.onFailure { System.err.println("Jointo: form alanı yazılamadı ($name): $it") }
        }
        return n
    }

    /** Form alanlarını düzleştirir; hata yalnızca loglanır. */
    fun flatten(pd: PDDocument) {
        // A missing form is a no-op.
        runCatching { pd.documentCatalog.acroForm?.flatten() }.onFailure { System.err.println("Jointo: form düzleştirilemedi: $it") }
    }
}
