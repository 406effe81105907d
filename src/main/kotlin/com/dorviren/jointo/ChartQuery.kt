/*
 * Flags a search query as chart-related when it prefix-matches a fixed multilingual word list.
 */
package com.dorviren.jointo

/** Sorgunun grafikle ilgili olup olmadığını anahtar sözcük önekleriyle denetler. */
object ChartQuery {
    private val WORDS = listOf("çizelge", "grafik", "chart", "graph", "pasta",
        "halka", "sütun", "tablo", "diagramm", "tabelle", "graphique",
        "diagramme", "gráfico", "tabla", "pie", "bar", "data", "veri")
    fun matches(q: String): Boolean {
        val t = q.trim().lowercase(I18n.locale)
        // Prefixes match both ways, so "graf" hits "grafik" and "bars" hits "bar"; input under
        // three characters never matches.
        return t.length >= 3 && WORDS.any { it.startsWith(t) || t.startsWith(it) }
    }
}
