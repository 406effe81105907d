package com.dorviren.jointo

import org.jetbrains.skia.ColorFilter
import org.jetbrains.skia.ColorMatrix
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Surface

// --------------------------------------------------------------------------------------- //
//  Görsele hazır filtreler — renk matrisiyle (ColorFilter.makeMatrix). Filtreli hâl ayrı
//  bir dosya olarak kaydedilir; orijinal dosyaya dokunulmaz.
// --------------------------------------------------------------------------------------- //

/** Hazır filtre seti. Renk matrisleri standart (saturation/luminance) karışımlarıdır. */
enum class DocImageFilter(private val titleKey: String, val m: FloatArray?) {
    /**
     * Each row builds one output channel (R, G, B, A) from the input R, G, B, A weights plus an
     * offset. Every GRAY row sums to 1, so white stays white.
     */
    GRAY("Siyah-beyaz", floatArrayOf(                       // doygunluğu sıfırlar, Rec.709 luma
        0.2126f, 0.7152f, 0.0722f, 0f, 0f,
        0.2126f, 0.7152f, 0.0722f, 0f, 0f,
        0.2126f, 0.7152f, 0.0722f, 0f, 0f,
        0f, 0f, 0f, 1f, 0f)),
    SEPIA("Sepya", floatArrayOf(
        0.393f, 0.769f, 0.189f, 0f, 0f,
        0.349f, 0.686f, 0.168f, 0f, 0f,
        0.272f, 0.534f, 0.131f, 0f, 0f,
        0f, 0f, 0f, 1f, 0f)),
    BRIGHT("Parlaklık +", floatArrayOf(                    // kaydırmayı yukarı taşır
        1f, 0f, 0f, 0f, 0.08f,
        0f, 1f, 0f, 0f, 0.08f,
        0f, 0f, 1f, 0f, 0.08f,
        0f, 0f, 0f, 1f, 0f)),
    DARK("Parlaklık −", floatArrayOf(
        1f, 0f, 0f, 0f, -0.08f,
        0f, 1f, 0f, 0f, -0.08f,
        0f, 0f, 1f, 0f, -0.08f,
        0f, 0f, 0f, 1f, 0f)),
    /**
     * Example: 0.8 becomes 0.8 × 1.2 − 0.10 = 0.86, while 0.5 maps to itself.
     */
    CONTRAST("Kontrast +", floatArrayOf(                   // 128 gri noktası sabit kalır
        1.2f, 0f, 0f, 0f, -0.10f,
        0f, 1.2f, 0f, 0f, -0.10f,
        0f, 0f, 1.2f, 0f, -0.10f,
        0f, 0f, 0f, 1f, 0f)),
    /**
     * Each colour row sums to 1 (1.25 − 0.15 − 0.10), so neutral grays pass through unchanged.
     */
    VIVID("Canlı", floatArrayOf(                            // doygunluğu artırır
        1.25f, -0.15f, -0.10f, 0f, 0f,
        -0.10f, 1.20f, -0.10f, 0f, 0f,
        -0.10f, -0.15f, 1.25f, 0f, 0f,
        0f, 0f, 0f, 1f, 0f));

    val label: String get() = td(titleKey)

    companion object {
        /** Filtreyi uygula, yeni görsel olarak kaydet ve bloğa işle. */
        fun apply(st: DocEditorState, m: DocImage, f: DocImageFilter) {
            val src = render(st.doc, m, f) ?: return
            st.change { m.src = src }
        }

        /** Filtreli görseli projeye kaydeder ve yeni kaynağı döner; başarısızsa null. */
        fun render(doc: DocProject, m: DocImage, f: DocImageFilter): String? {
            val img = DocImages.resolve(m.src, doc) ?: return null
            val sk = img.sk
            // The surface has the source's size and the image is drawn at the origin, so the
            // result keeps the original dimensions.
            val surf = Surface.makeRasterN32Premul(sk.width, sk.height)
            val cv = surf.canvas
            val p = Paint().apply { colorFilter = ColorFilter.makeMatrix(ColorMatrix(*f.m!!)) }
            cv.drawImage(sk, 0f, 0f, p)
            // PNG keeps the result lossless. On any null here, apply leaves the block's src
            // untouched.
            val png = surf.makeImageSnapshot().encodeToData(EncodedImageFormat.PNG)?.bytes ?: return null
            return DocStore.importImageBytes(doc, png, "png")
        }
    }
}
