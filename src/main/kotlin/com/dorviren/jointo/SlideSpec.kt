/*
 * Holds one slide's filled-in layout content and collects its non-blank strings, with markdown
 * fields split into lines and stripped of heading, bullet or number prefixes.
 */
package com.dorviren.jointo

/** 1 slayt tanımı (saf, composable'a bağlı değil). İçeriği doldurulmuş düzen. */
class SlideSpec(
    val layout: SlideLayout,
    val title: String = "", val sub: String = "",
    val body: String = "", val left: String = "", val right: String = "",
    val quote: String = "", val author: String = "",
    val image: String? = null, val notes: String = "",
    val table: List<List<String>>? = null,
    val chart: ((String) -> ChartSpec)? = null,
    val chartTexts: List<String> = emptyList(), // çizim metinleri
) {
    /**
     * Plain fields come first, then body, left and right lines, table cells row by row, then chart
     * texts.
     */
    fun texts(): List<String> = buildList {
        add(title); add(sub); add(quote); add(author); add(notes)
        addAll(lines(body)); addAll(lines(left)); addAll(lines(right))
        addAll(table?.flatten() ?: emptyList())
        addAll(chartTexts)
    }.filter { it.isNotBlank() }

    companion object {
        /** Markdown satırlarını önekleri atılmış, boş olmayan metinlere böler. */
        fun lines(md: String): List<String> = md.split('\n').map { strip(it).second }.filter { it.isNotBlank() }

        /** Başlık/madde/numara önekini ayırır: (önek, metin). */
        fun strip(line: String): Pair<String, String> {
            // The prefix must end in a space: "12) Plan" gives ("12) ", "Plan"), but "-Plan" stays
            // whole.
            val m = Regex("^(#{1,3} |- |• |\\d+[.)] )").find(line)
            return if (m != null) m.value to line.substring(m.value.length) else "" to line
        }
    }
}
