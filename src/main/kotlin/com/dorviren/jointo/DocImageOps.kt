package com.dorviren.jointo

import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.max
import kotlin.math.min
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode

/**
 * Resim üstünde deterministik piksel işleri: kırpma, aynalama, beyazı
 * silerek şeffaf imza çıkarma.
 */
object DocImageOps {

    /**
     * Kırpma kipine girer: görünen sonucu koruyarak fit'i stretch'e çevirir
     * (cover'da kırpma daraltılır, diğerlerinde kutu kaynağın oranına
     * oturtulur), resmi seçer ve kırpma tutamaçlarını açar.
     * Tutamaçları [drawCropGhost] çizer.
     */
    fun startCrop(st: DocEditorState, m: DocImage) {
        if (m.locked) return
        val img = DocImages.resolve(m.src, st.doc)
        st.change {
            // With an unreadable image, fit stays as it is, but crop mode is still entered.
            if (img != null && m.fit != "stretch") {
                val c = m.crop
                // Kırpılan kaynak bölgenin piksel boyutu
                val srcW = max(1f, (c[2] - c[0]) * img.w)
                val srcH = max(1f, (c[3] - c[1]) * img.h)
                if (m.fit == "cover") {
                    // Scale that makes the crop cover the box. For a 200×100 box on a full 400×400
                    // crop: sc = 0.5, so the new crop is 1.0 × 0.5 wide and centred, giving (0,
                    // 0.25, 1, 0.75).
                    val sc = max(m.w / srcW, m.h / srcH)
                    val nw = m.w / sc / img.w
                    val nh = m.h / sc / img.h
                    val cx = (c[0] + c[2]) / 2; val cy = (c[1] + c[3]) / 2
                    m.crop = floatArrayOf(cx - nw / 2, cy - nh / 2,
                        cx + nw / 2, cy + nh / 2)
                } else {
                    // The box shrinks to the area that contain-fitting actually drew, centred on
                    // the old box. Same 200×100 box on 400×400: sc = 0.25, so the box becomes
                    // 100×100 and x moves right by 50.
                    val sc = min(m.w / srcW, m.h / srcH)
                    val nw = srcW * sc; val nh = srcH * sc
                    m.x += (m.w - nw) / 2; m.y += (m.h - nh) / 2
                    m.w = nw; m.h = nh
                }
                m.fit = "stretch"
            }
        }
        st.sel.clear(); st.sel.add(m.id)
        st.cropId = m.id
        st.message = td("Kırpmak için tutamakları sürükleyin · Esc ya da dışarı tıklayın: bitir")
    }

    /**
     * Bir tutamaç sürüklemesi: o tutamaçla TAŞINAN kenarı serbest bırakır,
     * karşı kenar sabit kalır — HER açıda. Fiziksel tutamaç sapması
     * kırpılan kaynak pikseli/görünen px oranıyla çevrilir; dönme geri
     * alınır (görünen eksen = stil eksen).
     */
    fun cropDrag(m: DocImage, s: FloatArray, i: Int, dx0: Float, dy0: Float) {
        if (s.size < 8 || i !in 0..7) return
        // Undo the rotation so the offset is measured along the image's own axes.
        val d = DocXf.rotate(dx0, dy0, 0f, 0f, -(m.rot))
        val dx = d[0]; val dy = d[1]
        // Every value comes from the drag-start snapshot s (x, y, w, h, crop), so dx0/dy0 are
        // total offsets and repeated calls do not accumulate.
        val c0 = s[4]; val c1 = s[5]; val c2 = s[6]; val c3 = s[7]
        // Box px per unit of normalized crop. For w = 200 over a 0.5 crop span, kx = 400, so a 40
        // px drag moves the edge by 0.1.
        val kx = s[2] / max(1e-4f, c2 - c0)
        val ky = s[3] / max(1e-4f, c3 - c1)
        var x = s[0]; var y = s[1]; var w = s[2]; var h = s[3]
        val c = floatArrayOf(c0, c1, c2, c3)
        val ox = DocXf.HX[i]; val oy = DocXf.HY[i]
        when (ox) {
            0f -> {
                // A crop edge stays inside 0..1 and at least 0.03 from the opposite edge. Handles
                // whose HX/HY is neither 0 nor 1 leave that axis alone.
                val n = (c0 + dx / kx).coerceIn(0f, c2 - 0.03f)
                // x moves by the same amount w shrinks, so the right edge stays put.
                w -= (n - c0) * kx; x += (n - c0) * kx; c[0] = n   // batı∕sol
            }
            1f -> { val n = (c2 + dx / kx).coerceIn(c0 + 0.03f, 1f)
                w += (n - c2) * kx; c[2] = n                        // doğu∕sağ
            }
        }
        when (oy) {
            0f -> {
                val n = (c1 + dy / ky).coerceIn(0f, c3 - 0.03f)
                h -= (n - c1) * ky; y += (n - c1) * ky; c[1] = n    // kuzey∕üst
            }
            1f -> { val n = (c3 + dy / ky).coerceIn(c1 + 0.03f, 1f)
                h += (n - c3) * ky; c[3] = n                        // güney∕alt
            }
        }
        // The box turns about its centre, so the centre shift is turned by the rotation too; the
        // opposite edge then stays put on screen at any angle (at 0° nothing changes).
        val sx = x + w / 2 - s[0] - s[2] / 2; val sy = y + h / 2 - s[1] - s[3] / 2
        val r = DocXf.rotate(sx, sy, 0f, 0f, m.rot)
        x += r[0] - sx; y += r[1] - sy
        m.x = x; m.y = y; m.w = w; m.h = h; m.crop = c
    }

    /**
     * Kırpma hayaleti: kaynak görselin tamamını, kırpılmış kutuya hizalı
     * ve soluk çizer.
     */
    fun drawCropGhost(ds: DrawScope, doc: DocProject, m: DocImage, h: LHit, k: Float) {
        val img = DocImages.resolve(m.src, doc) ?: return
        val c = m.crop
        // Kırpılmamış kaynağın kutuya göre çerçevesi
        val srcW = h.w / max(1e-4f, c[2] - c[0])
        val srcH = h.h / max(1e-4f, c[3] - c[1])
        val fx = h.x - c[0] * srcW
        val fy = h.y - c[1] * srcH
        val nc = ds.drawContext.canvas.nativeCanvas
        nc.save()
        val cx = (h.x + h.w / 2) * k; val cy = (h.y + h.h / 2) * k
        // Rotate about the box centre in canvas px (k scales doc units to px); restore() undoes
        // this afterwards.
        if (h.rot != 0f) { nc.translate(cx, cy); nc.rotate(h.rot); nc.translate(-cx, -cy) }
        val paint = Paint().apply { alpha = 90 }   // soluk
        nc.drawImageRect(img.sk, Rect.makeWH(img.sk.width.toFloat(), img.sk.height.toFloat()),
            Rect.makeXYWH(fx * k, fy * k, srcW * k, srcH * k),
            SamplingMode.LINEAR, paint, false)
        nc.restore()
    }

    private fun decode(doc: DocProject, src: String): BufferedImage? {
        val img = DocImages.resolve(src, doc) ?: return null
        return ImageIO.read(ByteArrayInputStream(img.pngBytes))
    }

    private fun png(bi: BufferedImage): ByteArray =
        ByteArrayOutputStream().also { ImageIO.write(bi, "png", it) }.toByteArray()

    /**
     * Aynala (horizontal: soldan sağa, değilse üstten alta): m.src gerçekten
     * çevrilmiş yeni PNG olur; kırpma da yansıtılır.
     */
    fun flip(st: DocEditorState, m: DocImage, horizontal: Boolean) {
        val r = flipped(st.doc, m, horizontal) ?: run {
            st.message = td("Görsel okunamadı"); return
        }
        // The new PNG asset is already imported; only src and crop are recorded as the change.
        st.change { m.src = r.first; m.crop = r.second }
    }

    /** Aynalama çekirdeği: çevrilmiş PNG'yi belgeye aktarır, yeni kaynağı ve
     * yansıtılmış kırpmayı döner. */
    fun flipped(
        doc: DocProject, m: DocImage, horizontal: Boolean,
    ): Pair<String, FloatArray>? {
        val bi = decode(doc, m.src) ?: return null
        val out = BufferedImage(bi.width, bi.height, BufferedImage.TYPE_INT_ARGB)
        for (y in 0 until bi.height) for (x in 0 until bi.width) {
            val sx = if (horizontal) bi.width - 1 - x else x
            val sy = if (horizontal) y else bi.height - 1 - y
            out.setRGB(x, y, bi.getRGB(sx, sy))
        }
        val src = DocStore.importImageBytes(doc, png(out), "png")
        val c = m.crop
        // Mirror the crop with its edges swapped so left < right still holds: 0.1..0.4 becomes
        // 0.6..0.9.
        val crop = if (horizontal) floatArrayOf(1f - c[2], c[1], 1f - c[0], c[3])
        else floatArrayOf(c[0], 1f - c[3], c[2], 1f - c[1])
        return src to crop
    }

    /**
     * İmza için beyazı sil: parlak piksel → şeffaf, koyu piksel → opak,
     * arası yumuşak geçiş; sonra boş payı kırp (4 px pay kalır).
     * [ink] verilirse çizgi o renge boyanır, yoksa özgün renk kalır.
     */
    fun removeWhite(bi: BufferedImage, ink: Int? = null, hi: Int = 232, lo: Int = 150): BufferedImage {
        val w = bi.width; val h = bi.height
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        var minX = w; var maxX = -1; var minY = h; var maxY = -1
        for (y in 0 until h) for (x in 0 until w) {
            val p = bi.getRGB(x, y)
            val a0 = (p ushr 24) and 0xff; val r = (p shr 16) and 0xff
            val g = (p shr 8) and 0xff; val b = p and 0xff
            // Integer luma with 299/587/114 weights out of 1000.
            val lum = (r * 299 + g * 587 + b * 114) / 1000
            val a = when {
                // zaten şeffaf kanal varsa onu koru
                bi.colorModel.hasAlpha() && a0 < 255 -> a0
                lum >= hi -> 0
                lum <= lo -> 255
                else -> 255 * (hi - lum) / (hi - lo)
            }
            // Only pixels with alpha above 8 count toward the bounds, so faint residue does not
            // widen the trim.
            if (a > 8) { if (x < minX) minX = x; if (x > maxX) maxX = x
                if (y < minY) minY = y; if (y > maxY) maxY = y }
            val rgb = if (ink != null) ink and 0x00ffffff else p and 0x00ffffff
            out.setRGB(x, y, (a shl 24) or rgb)
        }
        // Nothing visible, so the full-size transparent image is returned untrimmed.
        if (maxX < minX || maxY < minY) return out
        val pad = 4
        val cx0 = (minX - pad).coerceAtLeast(0); val cy0 = (minY - pad).coerceAtLeast(0)
        // The upper bounds are exclusive (+1) and clamped to the image.
        val cx1 = (maxX + pad + 1).coerceAtMost(w); val cy1 = (maxY + pad + 1).coerceAtMost(h)
        return out.getSubimage(cx0, cy0, cx1 - cx0, cy1 - cy0)
    }

    /**
     * Dosyadan imza: dosyayı oku, beyazı sil, varlık yap. Yanıt: kaynak dizgi
     * (PNG) + en-boy oranı (h/w). ImageIO okuyamazsa skiko çözücüsüne düş.
     */
    fun signatureFromFile(doc: DocProject, f: File, ink: Int?): Pair<String, Float>? {
        val bi = runCatching { ImageIO.read(f) }.getOrNull()
            ?: runCatching {
                val sk = Image.makeFromEncoded(f.readBytes())
                // ImageIO returns null for formats it cannot read; Skia decodes those, then
                // re-encodes to PNG so ImageIO can read them.
                ImageIO.read(ByteArrayInputStream(
                    sk.encodeToData(EncodedImageFormat.PNG)!!.bytes)) }.getOrNull()
            ?: return null
        val cut = removeWhite(bi, ink)
        val src = DocStore.importImageBytes(doc, png(cut), "png")
        return src to (cut.height.toFloat() / cut.width.coerceAtLeast(1))
    }
}
