package com.dorviren.jointo

/**
 * Dışa aktarma ayarları.
 */
data class ExportOpts(
    val format: ExportFormat = ExportFormat.MP4,
    /** Hedef kenar uzunluğu (px). */
    val side: Int = 720,
    /** Oran hazır ayarı. */
    val preset: ExportPreset = ExportPreset.ORIGINAL,
    /** GIF döngü sayısı. */
    val repeat: Int = 1,
    /** Logo filigranı ekle. */
    val watermark: Boolean = false,
    /** Şeffaf GIF modu. */
    val transparent: Boolean = false,
    /** Kare hızı — 0 = serbest. */
    val fps: Int = 0,
    /** Başlangıç (ms) — 0 = baştan. */
    val from: Int = 0,
    /** Bitiş (ms) — -1 = kaynağın sonu. */
    val to: Int = -1,
    val audio: Boolean = true,
    /** Süper örnekleme (varsayılan kapalı). */
    val supersample: Boolean = false,
    /** Renk titreştirme (varsayılan kapalı). */
    val dither: Boolean = false,
    /** Özel çıkış adı; null ise varsayılan ad kullanılır. */
    val name: String? = null,
)
