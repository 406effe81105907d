package com.dorviren.jointo

/**
 * Desteklenen dışa aktarma biçimleri.
 */
enum class ExportFormat(val ext: String, val mime: String) {
    /**
     * Entry order fixes ordinal and values() order; reordering changes both for any caller.
     */
    GIF("GIF", "image/gif"),
    MP4("MP4", "video/mp4"),
    PNG("PNG", "application/zip"),          // birden çok PNG'yi tek ZIP'te verir
    APNG("APNG", "image/apng"),
    WEBM("WebM", "video/webm");

    /** Saydamlığı destekleyen biçimler. */
    val alpha: Boolean get() = this == PNG || this == APNG || this == WEBM
}
