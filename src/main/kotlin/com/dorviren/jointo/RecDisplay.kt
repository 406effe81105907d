package com.dorviren.jointo

/** Kayıt için numaralandırılan tek bir ekran. */
data class RecDisplay(
    val id: Long,           // ekran kimliği (yardımcıdan) ya da AWT sırası
    val x: Int, val y: Int, val w: Int, val h: Int, // ekran çerçevesi, ekran koordinatlarında
    val scale: Double,      // ölçek çarpanı, ör. HiDPI'da 2.0
) {
    /**
     * Size first, then the origin when the screen is not the one at 0,0, so two screens of the
     * same size still read apart: "2560×1440" and "1920×1080 (2560, 0)".
     */
    val name: String
        get() = "$w×$h" + if (x != 0 || y != 0) " ($x, $y)" else ""
}
