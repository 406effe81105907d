/*
 * Supplies font families, labels and memoised Compose preview families from DocFonts, and keeps a
 * comma-separated, most-recent-first list of up to five used fonts in preferences.
 */
package com.dorviren.jointo

/** Font choices for documents: families, labels, previews and recently used fonts. */
object DocFontChoices {
    var families: () -> List<String> = { DocFonts.families() }
    var label: (String) -> String = { f -> DocFonts.label(f) }
    // font -> preview FontFamily, memoised; falls back to the default family.
    private val previews = HashMap<String, androidx.compose.ui.text.font.FontFamily>()

    fun preview(f: String): androidx.compose.ui.text.font.FontFamily {
        return previews.getOrPut(f) {
            runCatching {
                // A missing font or any exception gives the default family, and that fallback is
                // memoised too, so it is not retried.
                val bytes = DocFonts.bytes(DocFonts.key(f, false)) ?: return@runCatching null
                androidx.compose.ui.text.font.FontFamily(
                    androidx.compose.ui.text.platform.Font("docfont-$f", bytes)
                )
            }.getOrNull() ?: androidx.compose.ui.text.font.FontFamily.Default
        }
    }

    private const val KEY = "docs.recentFonts"
    fun recent(): List<String> =
        (Prefs.of("jointo").getString(KEY, "") ?: "").split(',').filter { it.isNotBlank() }
    fun used(f: String) {
        val prefs = Prefs.of("jointo")
        // Moves f to the front and drops its old entry: recent a,b,c,d,e then used("c") stores
        // c,a,b,d,e.
        prefs.put(KEY, (listOf(f) + recent().filter { it != f }).take(5).joinToString(","))
    }
}
