/*
 * Runs self-checks for document editing and PDF editing. Each check block builds its inputs and
 * drives the editing APIs. On a failed expectation it throws IllegalStateException with the
 * expected and actual values; otherwise it returns a short summary string. run hands every block
 * to the caller-supplied check function, which decides how to run and report it. The geometry and
 * in-canvas text checks come first and need no files; makeEditPdf then writes one source PDF that
 * the block, edit, image and MCP checks read, so it must exist before them.
 */
package com.dorviren.jointo

import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDFormContentStream
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.PDResources
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.apache.pdfbox.pdmodel.graphics.form.PDTransparencyGroup
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.rendering.PDFRenderer
import org.jetbrains.skia.Bitmap
import org.json.JSONObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.abs

// PDF düzenleme öz testleri: belge dönüştürme geometrisi, tuvalde metin düzenleme,
// PDF metin blokları ve görselleri, imza aracı ve MCP araçları.
object PdfEditSelfTest {

    /**
     * Compares with ==, so lists compare element by element, and an Int never equals a Long or
     * Float of the same value.
     */
    private fun eq(a: Any?, b: Any?, what: String) {
        if (a != b) throw IllegalStateException("$what: beklenen «$b», gelen «$a»")
    }

    /**
     * Written as a negated <= so that a NaN difference fails instead of passing.
     */
    private fun near(a: Float, b: Float, eps: Float, what: String) {
        if (!(abs(a - b) <= eps)) throw IllegalStateException("$what: beklenen ≈$b, gelen $a")
    }

    /**
     * The three source lines are drawn 14 pt apart in makeEditPdf and are expected to read back as
     * one paragraph joined by single spaces.
     */
    const val OLD1 = "Eski paragraf birinci satır uzunca metin"
    const val OLD2 = "eski paragrafın ikinci satırı burada"
    const val OLD3 = "üçüncü satır bitiyor."
    /**
     * Replacement text full of Turkish dotted, dotless and cedilla letters, so a lost glyph or a
     * wrong encoding shows up in the extracted text.
     */
    const val NEW = "Yeni metin: Çağrı Işıl Öztürk ğüşıöç İĞÜŞÖÇ"

    // Kaynak PDF: başlık + metin paragrafı (3 satır, 11 pt, Jakarta gömülü, koyu mavi)
    // + arka plan dikdörtgeni + renkli görsel.
    fun makeEditPdf(f: File) {
        // Deletes any previous copy first so each run writes the file from scratch.
        f.delete()
        PDDocument().use { pd ->
            val fn = PDType0Font.load(pd, ByteArrayInputStream(DocFonts.bytes("jakarta:400")!!), true)
            val p = PDPage(PDRectangle.A4)
            pd.addPage(p)
            // A 40×30 red bitmap with a white inner rectangle; later pixel probes look for its
            // red.
            val bi = BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB)
            val g = bi.createGraphics()
            g.color = Color(220, 40, 60); g.fillRect(0, 0, 40, 30)
            g.color = Color.WHITE; g.fillRect(10, 10, 20, 10)
            g.dispose()
            val img = LosslessFactory.createFromImage(pd, bi)
            PDPageContentStream(pd, p).use { cs ->
                cs.setNonStrokingColor(0.85f, 0.92f, 1f)          // açık mavi arka plan dikdörtgeni
                cs.addRect(50f, 560f, 400f, 160f); cs.fill()
                cs.setNonStrokingColor(0f, 0f, 0f)
                cs.beginText(); cs.setFont(fn, 18f); cs.newLineAtOffset(60f, 780f)
                cs.showText("Başlık satırı güş"); cs.endText()
                cs.setNonStrokingColor(0.1f, 0.2f, 0.7f)          // başlık siyah, paragraf koyu mavi
                // Leading 14 at 11 pt gives the 14/11 ≈ 1.273 line gap and the baselines 700, 686
                // and 672 that the block checks expect.
                cs.beginText(); cs.setFont(fn, 11f); cs.setLeading(14f); cs.newLineAtOffset(60f, 700f)
                cs.showText(OLD1); cs.newLine(); cs.showText(OLD2); cs.newLine(); cs.showText(OLD3)
                cs.endText()
                cs.drawImage(img, 300f, 400f, 80f, 60f)           // üstten 382 pt
            }
            pd.save(f)
        }
    }

    /**
     * Each check gets a label and a block; the block returns a summary on success and throws on
     * any failed expectation.
     */
    fun run(outDir: File, check: (String, () -> String) -> Unit) {
        val dir = File(outDir, "pdfedit").apply { mkdirs() }

        // ─── Salt mantık: belge döndürme + yeniden boyutlandırma ───
        check("belge: dönüştürme geometrisi (8 tutamak, döndürülmüş kutu, Shift oran, Alt merkez, 15° döndürme)") {
            // With this box the centre is (30, 30), and the right and bottom edges sit at 50 and
            // 40.
            val b = floatArrayOf(10f, 20f, 40f, 20f)                    // x,y,w,h (mm)
            // dönmesiz, sağ alt tutamak
            var r = DocXf.resize(b, 0f, 4, 10f, 5f, false, false, 1f, 1f)
            // Rounded to two decimals so float noise cannot break the list equality; dragging
            // handle 4 by (10, 5) should grow w to 50 and h to 25.
            eq(r.map { Math.round(it * 100) / 100f }, listOf(10f, 20f, 50f, 25f), "sağ alt")
            // sol üst tutamak: sağ ve alt kenar sabit kalır
            r = DocXf.resize(b, 0f, 0, -10f, -10f, false, false, 1f, 1f)
            near(r[0] + r[2], 50f, 0.01f, "sağ kenar sabit")
            near(r[1] + r[3], 40f, 0.01f, "alt kenar sabit")
            // Shift: oran korunur (2:1)
            r = DocXf.resize(b, 0f, 4, 20f, 0f, true, false, 1f, 1f)
            near(r[2] / r[3], 2f, 0.01f, "oran")
            near(r[2], 60f, 0.01f, "oranlı genişlik")
            // Alt: merkez sabit, her iki yana büyür
            r = DocXf.resize(b, 0f, 3, 5f, 0f, false, true, 1f, 1f)
            near(r[0] + r[2] / 2, 30f, 0.01f, "merkez sabit")
            near(r[2], 50f, 0.01f, "iki yana büyüme")
            // döndürülmüş öğede sağ kenar tutamağı: karşı kenar yerinde kalır
            r = DocXf.resize(b, 90f, 3, 0f, 10f, false, false, 1f, 1f)
            near(r[2], 50f, 0.01f, "dönmüş genişlik")
            val leftBefore = DocXf.handlePos(b, 90f, 7, 0f)            // karşı (sol) kenarın ortası
            val leftAfter = DocXf.handlePos(r, 90f, 7, 0f)
            near(leftBefore[0], leftAfter[0], 0.01f, "dönmüş: karşı kenar x")
            near(leftBefore[1], leftAfter[1], 0.01f, "dönmüş: karşı kenar y")
            // içeride/dışarıda ayrımı
            if (!DocXf.inside(30f, 30f, b, 45f, 0f)) throw IllegalStateException("merkez içeride")
            // Point (10.2, 20.2) is just inside the unrotated top-left corner, but a 45° turn
            // about (30, 30) moves that corner away, so the point must fall outside.
            if (DocXf.inside(10.2f, 20.2f, b, 45f, 0f)) throw IllegalStateException("45° dönmüş kutunun köşesi dışarıda olmalı")
            // döndürülmüş öğede köşe tutamağı bulunur
            val tl = DocXf.handlePos(b, 45f, 0, 0f)
            // Hit testing at the rotated corner's own position with tolerance 8 must return that
            // same handle, 0.
            eq(DocXf.handleAt(tl[0], tl[1], b, 45f, 1f, 8f), 0, "dönmüş köşe tutamağı")
            // Handle 8 is placed with an offset of 8 and must be found again by handleAt.
            val rp = DocXf.handlePos(b, 0f, 8, 8f)
            eq(DocXf.handleAt(rp[0], rp[1], b, 0f, 1f, 8f), 8, "döndürme tutamağı")
            // Shift ile 15° adımlar; Shift'siz 90°'ye yakınken yapışır
            eq(DocXf.angle(0f, 0f, 10f, 3f, true), 105f, "15° adım (Shift)")
            eq(DocXf.angle(0f, 0f, 10f, .2f, false), 90f, "90°'ye yapışma")
            // döndürülmüş tutamak imleci kutunun yönünü izler
            eq(DocXf.cursor(3, 0f), 11, "sağ kenar imleci")
            // The same edge handle rotated 90° expects a different cursor code: 8 instead of 11.
            eq(DocXf.cursor(3, 90f), 8, "dönmüş sağ kenar imleci")
            eq(DocXf.cursor(4, 0f), 6, "köşe imleci")
            // Expected defaults: images and ink keep their ratio, and shapes do not.
            if (!(DocXf.aspectLocked(DocImage()) && DocXf.aspectLocked(DocInk()) && !DocXf.aspectLocked(DocShape())))
                throw IllegalStateException("varsayılan oran kilidi")
            "ok"
        }

        // ─── Tuvalde metin düzenleme: yazma, aralığa kalın, bekleyen biçim, geri al ───
        check("belge: tuvalde metin düzenleme (yazma, aralığa kalın, bekleyen biçim, geri al, zengin kopyala / yapıştır, imleç eşlemesi)") {
            val d = DocProject.blank("Satır içi")
            val t = DocText(RichText.plain("Merhaba dünya")).also { it.at(20f, 20f, 120f, 10f) }
            d.pages[0].elements.add(t)
            val st = DocEditorState(d)
            // Layout is computed before begin, which opens the session at offset 8, right after
            // "Merhaba ".
            st.layoutCache = DocLayout.layout(d, true)
            if (DocTextOps.begin(st, t.id, 8) == null) throw IllegalStateException("oturum açılmadı")
            DocTextOps.type(st, "güzel ")                               // "Merhaba güzel dünya"
            eq(t.rich.plain, "Merhaba güzel dünya", "yazma")
            DocTextOps.select(st, 8, 13)                                // "güzel"
            // Range 8..13 covers exactly "güzel"; the runs are then checked to split so that only
            // that slice is bold.
            DocTextOps.toggle(st, 'b')
            val bold = t.rich.paras[0].runs.filter { it.style.bold }.joinToString("") { it.text }
            eq(bold, "güzel", "aralık kalın")
            if (!(t.rich.paras[0].runs.first().text == "Merhaba " && !t.rich.paras[0].runs.first().style.bold))
                throw IllegalStateException("aralık dışı etkilenmemeli")
            // bekleyen biçim: imleçte italik, yazılan parça biçimli girer
            DocTextOps.select(st, t.rich.plain.length)
            DocTextOps.toggle(st, 'i')
            DocTextOps.type(st, " İĞ")
            val lastRun = t.rich.paras[0].runs.last()
            if (!(lastRun.text == " İĞ" && lastRun.style.italic)) throw IllegalStateException("bekleyen biçim: " +
                t.rich.paras[0].runs.map { it.text + ":" + it.style.italic })
            st.undo()
            // After undo the session is re-synced, and the element is fetched from the document
            // again rather than trusting t.
            DocTextOps.sync(st)
            if ((st.doc.element(t.id)!!.second as DocText).rich.plain.contains(" İĞ"))
                throw IllegalStateException("geri al")
            // zengin kopyala/yapıştır: biçim aralıkla seyahat eder
            val t2 = st.doc.element(t.id)!!.second as DocText
            DocTextOps.select(st, 8, 13)                                // "güzel" — kalın
            if (!DocTextOps.copy(st)) throw IllegalStateException("kopyala")
            DocTextOps.select(st, t2.rich.plain.length)
            // The plain text passed matches the copied range, so the bold style from the copy is
            // expected to come along.
            if (!DocTextOps.paste(st, "güzel")) throw IllegalStateException("zengin yapıştır")
            if (!(t2.rich.plain.endsWith("güzel") && t2.rich.paras[0].runs.last().style.bold))
                throw IllegalStateException("yapıştırılan biçim: " + t2.rich.toJson())
            // imleç eşlemesi: tüm konumlarda x artar, tıklama aynı konuma döner
            st.layoutCache = DocLayout.layout(st.doc, true, t.id)
            val lt = st.layoutCache[0].texts[t.id] ?: throw IllegalStateException("LText yok")
            var prev = -1f
            // Offsets run 0..length inclusive, so the caret after the last character is also
            // checked.
            for (o in 0..t2.rich.plain.length) {
                val c = lt.caret(o) ?: throw IllegalStateException("imleç $o")
                if (!(c[0] >= prev - 0.01f)) throw IllegalStateException("imleç x artmalı ($o)")
                prev = c[0]
                // c holds x, top and height; a click 0.01 right of the caret at mid height must
                // map back to the same offset.
                eq(lt.offsetAt(c[0] + 0.01f, c[1] + c[2] / 2), o, "tıklama → konum $o")
            }
            DocTextOps.end(st)
            // satır kırılımı + aşağı ok gezinmesi
            st.change { t2.w = 30f }                                    // dar kutu → satırlara kır
            st.layoutCache = DocLayout.layout(st.doc, true, t.id)
            DocTextOps.begin(st, t.id, 0)
            // Layout is rebuilt after begin so the lines read below come from the same state the
            // arrow key will use.
            st.layoutCache = DocLayout.layout(st.doc, true, t.id)
            val lines = st.layoutCache[0].texts[t.id]!!.block.lines
            if (lines.size < 2) throw IllegalStateException("satır kırılmadı")
            if (!DocTextOps.vertical(st, 1, false)) throw IllegalStateException("aşağı ok")
            // After one step down, the caret must sit at or beyond the second line's start offset
            // a.
            if (st.edit!!.value.selection.start < lines[1].a)
                throw IllegalStateException("aşağı ok satır: " + st.edit!!.value.selection)
            DocTextOps.end(st)
            // "Merhaba"ya biçim uygula; dışa aktarımda metin okunur kalmalı
            st.change {
                // Range 0..7 is "Merhaba"; a yellow background and tracking 100 are applied inside
                // change so the edit goes through the editor's change path.
                t2.rich = t2.rich.applyStyle(0, 7) { it.copy(bg = 0xFFFFF176.toInt(), track = 100f) }
            }
            val f = File(dir, "satir-ici.pdf")
            PdfExport.export(st.doc, f)
            val txt = PdfText.text(f)
            // Spaces are stripped only for "Merhaba", tolerating gaps the extractor may insert
            // between letters spread by tracking 100.
            if (!(txt.replace(" ", "").contains("Merhaba") && txt.contains("güzel")))
                throw IllegalStateException("PDF metni: $txt")
            "ok (${lines.size} satır)"
        }

        // Built once here and read by the block, edit, image and MCP checks below.
        val src = File(dir, "duzenle-kaynak.pdf")
        makeEditPdf(src)

        // ─── PDF okuma: bloklar, yazı tipi, boyut, renk, taban çizgileri ───
        check("PDF: metin blokları (paragraf gruplama, yazı tipi, boyut, renk, taban çizgisi)") {
            val bl = PdfBlocks.blocks(src, 0)
            // Expected result: the three paragraph lines group into one block, and the title forms
            // the other.
            eq(bl.size, 2, "blok sayısı (${bl.map { it.text }})")       // paragraf + başlık
            val p = bl.first { it.text.startsWith("Eski") }
            eq(p.lines.size, 3, "paragraf satırları")
            eq(p.text, "$OLD1 $OLD2 $OLD3", "paragraf metni")
            near(p.size, 11f, 0.2f, "boyut")
            eq(PdfBlocks.family(p.first), "jakarta", "yazı tipi eşlemesi")
            val c = p.first.color
            // A 0.1, 0.2, 0.7 fill gives red ≈ 25 and blue ≈ 178, hence the bounds of red under 60
            // and blue over 140.
            if (!((c shr 16 and 255) < 60 && (c and 255) > 140)) throw IllegalStateException("renk " + hexColor(c))
            near(p.first.base, 142f, 0.6f, "taban çizgisi (pt)")     // sayfa üstünden: 842 − 700
            // 14 pt leading over an 11 pt size gives 1.2727.
            near(p.lineGap, 1.2727273f, 0.05f, "satır aralığı")
            // metne dönüşüm: rol, boyut ve renk korunur, belge içinde doğru hizalanır
            val t = PdfBlocks.toText(p).first
            eq(t.size, 11f, "metin boyutu"); eq(t.color, c, "metin rengi"); eq(t.role, "pdf-text", "rol")
            val proj = DocProject.blank("x"); proj.pages[0].elements.add(t)
            val lp = DocLayout.layout(proj)[0]
            val op = lp.ops.filterIsInstance<DOp.Text>().first()
            // Placed in a blank project, the converted text must land on the original baseline and
            // left edge.
            near(op.y, p.first.base, 0.3f, "dönüştürülen metnin taban çizgisi")
            near(op.x, p.x, 0.3f, "sol kenar")
            // Counts text ops from 1 to 16 pt below the first one, capped at 1, so any second line
            // at the 14 pt leading passes.
            eq(lp.ops.filterIsInstance<DOp.Text>().count { it.y > op.y + 1f && it.y < op.y + 16f }.coerceAtMost(1),
                1, "ikinci satır")
            "${bl.size} blok, ${p.lines.size} satır"
        }

        // Text inside a transparency group must be reported as not editable and must refuse
        // replacement, while page text drawn after the group must still be replaced correctly.
        check("PDF: saydamlık grubundan sonra gelen metin doğru silinir; grup içi metin kilitli, dokunulmaz") {
            // Saydamlık grubu (Form XObject) içinde iki satır, ardından sayfa metni.
            val f = File(dir, "grup.pdf")
            PDDocument().use { pd ->
                val fn = PDType0Font.load(pd, ByteArrayInputStream(DocFonts.bytes("jakarta:400")!!), true)
                val p = PDPage(PDRectangle.A4); pd.addPage(p)
                val grp = PDTransparencyGroup(pd)
                // The group box covers the whole A4 page, so the group's text at y 760 and 740
                // draws in page coordinates.
                grp.setBBox(PDRectangle(0f, 0f, 595f, 842f)); grp.setResources(PDResources())
                PDFormContentStream(grp).use { cs ->
                    cs.beginText(); cs.setFont(fn, 14f); cs.newLineAtOffset(60f, 760f)
                    cs.showText("Grup içindeki yazı"); cs.endText()
                    cs.beginText(); cs.setFont(fn, 14f); cs.newLineAtOffset(60f, 740f)
                    cs.showText("Grubun ikinci satırı"); cs.endText()
                }
                PDPageContentStream(pd, p).use { cs ->
                    cs.drawForm(grp)
                    cs.beginText(); cs.setFont(fn, 14f); cs.newLineAtOffset(60f, 600f)
                    cs.showText("Silinecek satır"); cs.endText()
                    cs.beginText(); cs.setFont(fn, 14f); cs.newLineAtOffset(60f, 560f)
                    cs.showText("Kalacak satır"); cs.endText()
                }
                pd.save(f)
            }
            val d = PdfImport.open(f, "Grup")
            val bl = PdfBlocks.blocks(d, 0)
            val inGrp = bl.filter { it.text.startsWith("Grup") }
            if (!(inGrp.isNotEmpty() && inGrp.all { !it.editable }))
                throw IllegalStateException("grup içi metin düzenlenebilir sanıldı: ${bl.map { it.text + ":" + it.editable }}")
            // replace on a locked block must throw; a successful call fails the check.
            if (runCatching { PdfBlocks.replace(d, 0, inGrp.first(), "x") }.isSuccess)
                throw IllegalStateException("grup içi blok dönüştürüldü (kopya biner)")
            val sil = bl.first { it.text.startsWith("Silinecek") }
            if (!sil.editable) throw IllegalStateException("sayfa metni düzenlenemez sanıldı")
            // Replacing the page line drawn after the group is where a wrong erase target would
            // show, hence the checks that both neighbouring lines and both group lines survive.
            PdfBlocks.replace(d, 0, sil, "Yeni satır")
            val o = File(dir, "grup-duzenli.pdf")
            PdfExport.export(d, o)
            val txt = PdfText.text(o)
            if (!(txt.contains("Yeni satır") && !txt.contains("Silinecek")))
                throw IllegalStateException("düzenlenen satır: $txt")
            if (!(txt.contains("Kalacak satır") && txt.contains("Grup içindeki yazı")
                    && txt.contains("Grubun ikinci satırı")))
                throw IllegalStateException("yanlış metin silindi: $txt")
            "grup içi ${inGrp.size} blok kilitli; sonraki satır doğru silindi, komşular duruyor"
        }

        check("PDF: blok düzenleme → dışa aktarılan PDF'te yeni Türkçe metin var, eski metin yok, arka plan vektör kalır") {
            val d = PdfImport.open(src, "Düzenle")
            val p = PdfBlocks.blocks(d, 0).first { it.text.startsWith("Eski") }
            val t = PdfBlocks.replace(d, 0, p, NEW)
            // Expects three erase entries for the three-line paragraph.
            if (d.pages[0].erase.size != 3) throw IllegalStateException("silme alanı ${d.pages[0].erase.size}")
            // Moving and widening the element after replace must not bring the old text back.
            t.x += 5f; t.w += 10f                                       // kullanıcı biraz taşıyıp büyütür
            val f = File(dir, "duzenlenmis-metin.pdf")
            PdfExport.export(d, f)
            val txt = PdfText.text(f)
            if (!txt.contains(NEW)) throw IllegalStateException("yeni metin yok: $txt")
            for (o in listOf(OLD1, OLD2, OLD3, "Eski", "ikinci satırı"))
                if (txt.contains(o)) throw IllegalStateException("eski metin duruyor «$o»: $txt")
            if (!txt.contains("Başlık satırı güş")) throw IllegalStateException("dokunulmayan metin silindi: $txt")
            Loader.loadPDF(f).use { pd ->
                val bi = PDFRenderer(pd).renderImage(0, 1f)
                // At scale 1 this pixel is inside the light blue rectangle (x 50..450, y 122..282
                // from the top) and away from the text. A red of about 217 and a blue of 255 show
                // that the vector fill survived.
                val px = bi.getRGB(440, 272); val r = (px shr 16) and 255
                if (!(r in 200..230 && (px and 255) > 240))             // açık mavi arka plan dikdörtgeni korunur
                    throw IllegalStateException("arka plan dikdörtgeni: " + Integer.toHexString(px))
                val res = pd.getPage(0).resources
                // Every font left in the page resources must be embedded.
                if (!res.fontNames.map { res.getFont(it) }.all { it.isEmbedded })
                    throw IllegalStateException("gömülü olmayan yazı tipi")
                if (!res.xObjectNames.any { res.isImageXObject(it) }) throw IllegalStateException("görsel kayboldu")
                ImageIO.write(bi, "png", File(dir, "duzenlenmis-metin.png"))
            }
            // önizlemede de eski metin izi kalmamalı
            val bg = PdfImport.background(d, d.pages[0], 1f) ?: throw IllegalStateException("önizleme yok")
            val bmp = Bitmap.makeFromImage(bg)
            var dark = 0
            // The window x 60..300, y 130..172 spans the old baselines at 142, 156 and 170 pt from
            // the top; up to four dark pixels are tolerated.
            for (x in 60..300) for (y in 130..172) if (((bmp.getColor(x, y) shr 16) and 255) < 120) dark++
            if (dark >= 5) throw IllegalStateException("önizlemede özgün metin duruyor ($dark koyu piksel)")
            "ok (${File(dir, "duzenlenmis-metin.pdf").length() / 1024} KB)"
        }

        // ─── Özgün görsel: seçim ve taşıma ───
        check("PDF: özgün görsel seçilip taşınınca dışa aktarımda yeni yerde, eski yerde yok") {
            val d = PdfImport.open(src, "Görsel")
            // find reports boxes in points, measured from the page top.
            val refs = PdfImages.find(d, 0)
            eq(refs.size, 1, "görsel sayısı")
            val r = refs[0]
            // drawImage put the bottom at 400 with height 60, so the top sits 842 − 400 − 60 = 382
            // from the page top.
            near(r.x, 300f, 0.5f, "görsel x"); near(r.y, 842f - 400f - 60f, 0.5f, "görsel y (üstten)")
            near(r.w, 80f, 0.5f, "görsel genişlik")
            if (PdfImages.isBackground(r, 595f, 842f)) throw IllegalStateException("80 pt görsel arka plan sayıldı")
            // A copy of the same ref sized to the full 595×842 page must count as background.
            if (!PdfImages.isBackground(PdfImageRef(r.op, r.name, 0f, 0f, 595f, 842f, r.image), 595f, 842f))
                throw IllegalStateException("tam sayfa görsel arka plan sayılmadı")
            val m = PdfImages.toImage(d, r)
            // The export is expected to hold a single image, so the original op is hidden when the
            // converted element is added.
            d.pages[0].hideImgs.add(r.op); d.pages[0].elements.add(m)
            m.x = 20f; m.y = 200f
            val f = File(dir, "tasinmis-gorsel.pdf")
            PdfExport.export(d, f)
            Loader.loadPDF(f).use { pd ->
                val g = PdfImages.find(pd, 0)
                eq(g.size, 1, "dışa aktarımda görsel sayısı")
                // 20 mm × 72 / 25.4 = 56.69 pt, and 200 mm gives 566.93 pt.
                near(g[0].x, 56.692917f, 1f, "yeni x")                 // 20 mm
                near(g[0].y, 566.92914f, 1f, "yeni y")                 // 200 mm
                val bi = PDFRenderer(pd).renderImage(0, 1f)
                // Pixel (305, 387) lies inside the old box, which spans x 300..380 and y 382..442.
                val old = bi.getRGB(305, 387)                          // eski konum artık sayfa rengi
                if (!((old shr 16 and 255) > 230 && (old shr 8 and 255) > 230))
                    throw IllegalStateException("eski yerde görsel kaldı: " + Integer.toHexString(old))
                // Just inside the new top-left corner at about (56.7, 566.9), where the bitmap's
                // red edge is.
                val nw = bi.getRGB(61, 571)                            // yeni konum — kırmızı
                if (!((nw shr 16 and 255) > 180 && (nw shr 8 and 255) < 90))
                    throw IllegalStateException("yeni yerde görsel yok: " + Integer.toHexString(nw))
                // The paragraph must survive the image move.
                if (!PdfText.text(pd).contains("Eski paragraf")) throw IllegalStateException("metin bozuldu")
            }
            "op ${r.op} → (20, 200) mm"
        }

        // ─── İmza aracı ───
        check("imza: beyaz zemin saydamlaşır, mürekkep boyanır; yazılan imza el yazısı ailesiyle; sayfa ortasına yerleşir") {
            val bi = BufferedImage(120, 60, BufferedImage.TYPE_INT_RGB)
            val g = bi.createGraphics()
            g.color = Color(250, 250, 248); g.fillRect(0, 0, 120, 60)  // kağıt tonu beyaz
            g.color = Color(30, 30, 30); g.fillRect(30, 20, 60, 8)     // "mürekkep"
            g.dispose()
            // removeWhite is expected to crop the near-white margins, make the remaining paper
            // transparent and repaint the dark strokes in INKS[1].
            val o = DocImageOps.removeWhite(bi, DocSign.INKS[1])
            if (!(o.width < 120 && o.height < 60)) throw IllegalStateException("kenarlar kırpılmadı ${o.width}×${o.height}")
            eq(o.getRGB(0, 0) ushr 24, 0, "zemin saydam")
            val mid = o.getRGB(o.width / 2, o.height / 2)
            // After cropping, the centre pixel falls inside the 60×8 stroke; it must be opaque and
            // carry the ink's RGB.
            if (!((mid ushr 24) > 240 && (mid and 0xFFFFFF) == (DocSign.INKS[1] and 0xFFFFFF)))
                throw IllegalStateException("mürekkep " + Integer.toHexString(mid))
            if (DocSign.hands().size < 3) throw IllegalStateException("el yazısı aileleri: ${DocSign.hands()}")
            // The typed signature uses the second handwriting family and the first ink, with
            // Turkish letters in the name.
            val t = DocSign.typed("Şule Çağlayan", DocSign.hands()[1], DocSign.INKS[0])
            eq(t.rich.plain, "Şule Çağlayan", "Türkçe imza")
            val d = DocProject.blank("İmza")
            DocSign.place(d, 0, t)
            // place must centre the element horizontally on the page's width in mm.
            near(t.x + t.w / 2, d.pages[0].wMm / 2, 0.01f, "ortada")
            if (!DocXf.aspectLocked(t)) throw IllegalStateException("imza oran kilitli")
            val f = File(dir, "imza.pdf")
            PdfExport.export(d, f)
            if (!PdfText.text(f).contains("Şule Çağlayan")) throw IllegalStateException("imza PDF metni")
            "ok (${DocSign.hands().joinToString()})"
        }

        // ─── MCP yüzeyi ───
        check("MCP: PDF metin bloğu / aralık biçimi / dönüştürme / PDF görseli / imza araçları") {
            val s = McpSession("pdfedit-test")
            // Looks up a tool by name and requires it to be in the documents profile. Fails on an
            // error result and returns the structured JSON, or an empty object.
            fun call(n: String, a: JSONObject): JSONObject {
                val tool = McpServer.tools.firstOrNull { it.name == n } ?: throw IllegalStateException("araç yok: $n")
                if (tool.profile != "documents") throw IllegalStateException("$n profili ${tool.profile}")
                val r = tool.run(s, a)
                if (r.isError) throw IllegalStateException("$n: ${r.content}")
                return r.structured ?: JSONObject()
            }
            val editT = McpServer.tools.first { it.name == "pdf_edit_text" }
            // pdf_edit_text must be flagged destructive, and doc_transform must not.
            if (!(editT.destructive && !McpServer.tools.first { it.name == "doc_transform" }.destructive))
                throw IllegalStateException("yıkıcı ipuçları")
            // The source is copied into AppDirs.output and deleted at the end.
            val pdf = File(AppDirs.output, "pdfedit-kaynak.pdf").apply { src.copyTo(this, true) }
            val o = call("open_pdf", JSONObject().put("path", pdf.absolutePath))
            val id = o.getString("id")
            // MCP pages are given as 1 here, while PdfBlocks used index 0 for the same page.
            val blocks = call("pdf_list_text_blocks", JSONObject().put("page", 1)).getJSONArray("blocks")
            val b = (0 until blocks.length()).map { blocks.getJSONObject(it) }.first { it.getString("text").startsWith("Eski") }
            eq(b.getInt("lines"), 3, "MCP blok satırları")
            val ed = call("pdf_edit_text", JSONObject().put("page", 1).put("block", b.getInt("id"))
                .put("text", NEW).put("style", JSONObject().put("color", "#B00020")))
            val el = ed.getString("element")
            // Range 0..4 is "Yeni", the first word of NEW; the result's first run in the first
            // paragraph must hold exactly that word, bold.
            val st = call("doc_set_text", JSONObject().put("element", el).put("start", 0).put("end", 4)
                .put("style", JSONObject().put("bold", true).put("underline", true)))
            // Runs come back under short keys: r for runs, t for text and b for bold.
            val runs = st.getJSONArray("runs").getJSONObject(0).getJSONArray("r")
            eq(runs.getJSONObject(0).optString("t"), "Yeni", "MCP aralık")
            eq(runs.getJSONObject(0).optBoolean("b"), true, "MCP kalın")
            val tr = call("doc_transform", JSONObject().put("element", el).put("dx", 3).put("rotation", 15))
            eq(tr.getDouble("rotation"), 15.0, "MCP döndürme")
            // görsel: listele + taşı
            val imgs = call("pdf_list_images", JSONObject().put("page", 1)).getJSONArray("images")
            eq(imgs.length(), 1, "MCP görsel")
            val mv = call("pdf_image", JSONObject().put("page", 1).put("op", imgs.getJSONObject(0).getInt("op"))
                .put("action", "move").put("x", 120).put("y", 230))
            // The first box_mm value is the new x in mm.
            eq(mv.getJSONArray("box_mm").getDouble(0), 120.0, "MCP görsel taşı")
            // imza: ekle, listele, sil
            val before = DocSign.saved().size
            val sg = call("add_signature", JSONObject().put("kind", "typed").put("name", "Ömer Işık")
                .put("color", "blue").put("x", 150).put("y", 260))
            if (DocSign.saved().size != before + 1) throw IllegalStateException("imza kaydedilmedi")
            val ls = call("list_signatures", JSONObject()).getJSONArray("signatures")
            // The new signature is expected first in the list, so index 0 deletes it again.
            eq(ls.getJSONObject(0).optString("text"), "Ömer Işık", "MCP kayıtlı imza")
            call("delete_signature", JSONObject().put("index", 0))
            eq(DocSign.saved().size, before, "MCP imza silme")
            // dışa aktar → metni doğrula
            val out = File(AppDirs.output, "pdfedit-mcp.pdf")
            call("export_pdf", JSONObject().put("path", out.absolutePath).put("document", id))
            // Whitespace is collapsed so NEW still matches if extraction splits it across lines.
            val txt = PdfText.text(out).replace("\\s+".toRegex(), " ")
            if (!(txt.contains(NEW) && txt.contains("Ömer Işık") && !txt.contains(OLD1)))
                throw IllegalStateException("MCP PDF metni: $txt")
            // Removes the stored document and the temporary files; only the copy of the export
            // under dir is kept.
            DocStore.delete(id); pdf.delete()
            out.copyTo(File(dir, "mcp-duzenle.pdf"), true); out.delete()
            "9 araç (${sg.getString("element")})"
        }
    }
}
