package com.dorviren.jointo

/** Dışa aktarım oran ön ayarı. [ratio] genişlik:yükseklik; ORIGINAL = oranı değiştirme. */
enum class ExportPreset(private val tl: String, val ratio: Pair<Int, Int>?) {
    ORIGINAL("Proje oranı", null),
    VERTICAL("TikTok · Reels · Shorts", 9 to 16),
    SQUARE("Instagram kare", 1 to 1),
    WIDE("YouTube", 16 to 9),
    ;

    /**
     * Looked up through tr on every access rather than stored once.
     */
    val label get() = tr(tl)
}
