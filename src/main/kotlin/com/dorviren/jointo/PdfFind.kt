package com.dorviren.jointo

import kotlin.math.max
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/** PDF-Suche und -Ersetzen. Gesucht wird im Seitentext-Index und in den
 *  Text-Elementen jeder Seite. "Ersetzen" ändert Text-Elemente direkt; andere
 *  Treffer werden mit weißen Deckeln geschwärzt und mit einem neuen Text-Element
 *  überschrieben. Mutiert das Projekt in place. */
object PdfFind {

    /** Ein Treffer: Seite + Bereich im Text (start einschl., end ausschl.).
     *  `rects` in mm **oben-links** (x, y, w, h). */
    class Hit(
        val page: Int, val start: Int, val end: Int, val rects: List<FloatArray>,
        val element: String? = null,   // gesetzt: Id des Text-Elements, in place ersetzbar. null: Treffer im Seitentext-Index.
        val size: Float = 11f,         // Schriftgröße des Treffers — Größe der Ersatz-Zeile.
    ) {
        /**
         * The page is written 1-based, and coordinates are rounded to 0.1 mm (12.345 → 12.3).
         */
        fun toJson(): JSONObject = JSONObject()
            .put("page", page + 1).put("start", start).put("end", end)
            .put("rects_mm", JSONArray(rects.map { r -> JSONArray(r.map { (it * 10).roundToInt() / 10.0 }) }))
            .also { o -> element?.let { o.put("element", it) } }
    }

    fun search(doc: DocProject, query: String): List<Hit> {
        // A blank query yields no hits at all.
        if (query.isBlank()) return emptyList()
        val texts = PdfTextIndex.all(doc)
        val hits = mutableListOf<Hit>()
        doc.pages.forEachIndexed { pi, page ->
            // Redaction boxes, the white covers of in-place line edits (DocActions.editLine) and the
            // erased lines of edited text blocks (PdfBlocks.convert) hide the page text under them.
            val red = page.elements.filter { it is DocRedact || (it is DocShape && it.kind == DocShapeKind.COVER) }
                .map { floatArrayOf(it.x, it.y, it.w, it.h) } + page.erase
            texts[pi]?.let { g ->
                for (r in PdfTextIndex.find(g.text, query)) {
                    // find yields inclusive ranges, and last + 1 turns them into the exclusive end
                    // that Hit uses.
                    val rawRects = g.rects(r.first, r.last + 1)
                    // Bereits geschwärzter Treffer (Mitte jedes Rects liegt in einem
                    // bestehenden Deckel) → gilt als erledigt, keine Endlos-Treffer bei "Alle".
                    if (rawRects.isNotEmpty() && rawRects.all { rr -> covered(red, rr) }) continue
                    // Uses the size of the hit's first character, or 11 if the index has none for
                    // it.
                    val f0 = g.size.getOrElse(r.first) { 11f }
                    hits += Hit(pi, r.first, r.last + 1, rawRects, size = f0)
                }
            }
            // Text-Elemente der Seite — ersetzen in place.
            page.elements.filterIsInstance<DocText>().forEach { d ->
                PdfTextIndex.find(d.rich.plain, query).forEach { r ->
                    hits += Hit(pi, r.first, r.last + 1,
                        listOf(floatArrayOf(d.x, d.y, d.w, d.h)), element = d.id, size = d.size)
                }
            }
        }
        return hits
    }

    /** Ersetzt den Treffer: Text-Element direkt editieren, sonst schwärzen + neuen Text darübersetzen. */
    fun replace(doc: DocProject, h: Hit, with: String) {
        val page = doc.pages.getOrNull(h.page) ?: return
        // Text-Element → direkt editieren.
        h.element?.let { eid ->
            val d = page.elements.firstOrNull { it.id == eid } as? DocText ?: return
            val p = d.rich.plain
            // If the element's text is now shorter than the hit's end, the element stays
            // unchanged. The hit still counts in replaceAll.
            if (h.end <= p.length) d.rich = d.rich.edit(p.replaceRange(h.start, h.end, with))
            return
        }
        // A hit without rectangles is neither covered nor replaced.
        val f = h.rects.firstOrNull() ?: return     // f = x,y,w,h (mm, oben-links)

        // Deckel + Ersatz als eine Gruppe.
        val g = ElementGroups.newId()

        // (1) Schwärzen: je Treffer-Rechteck ein weißer Deckel (-1), links und
        // rechts um 0,2 mm verbreitert.
        for (rr in h.rects) {
            // A 10 mm wide hit at x = 5 gives a cover from x = 4.8 that is 10.4 mm wide.
            page.elements += DocRedact().apply { fill = -1; group = g; pinned = true; at(rr[0] - 0.2f, rr[1], rr[2] + 0.4f, rr[3]) }
        }

        // (2) Schreiben: neuer Text in der Größe des Treffers (auf 4..72 begrenzt).
        if (with.isNotEmpty()) {
            val size = h.size.coerceIn(4f, 72f)
            // Textbreite in mm (pt / 2.8346457).
            val w = DocFonts.width("jakarta:400", size, DocFonts.sanitize("jakarta:400", with)) / 2.8346457f
            val txt = DocText(RichText.plain(with)).apply { this.size = size; this.grow = false; pinned = true; this.group = g }
            // Der Text beginnt an der Position des Treffers und ist mindestens so breit
            // wie dieser; leicht nach oben versetzt.
            txt.at(f[0], f[1] + f[3] * 0.06f - size * 0.080f / 2.8346457f,
                max(f[2], w + 1.5f), f[3])
            page.elements += txt
        }
    }

    fun replaceAll(doc: DocProject, query: String, with: String): Int {
        val hits = search(doc, query)
        // Rückwärts: Index-Verschiebungen in derselben Seite beeinflussen frühere Treffer nicht.
        hits.sortedWith(compareByDescending<Hit> { it.page }.thenByDescending { it.start })
            .forEach { replace(doc, it, with) }
        // Counts every hit found, including ones that replace skipped.
        return hits.size
    }

    /** Liegt die Mitte von `r` (Treffer-Rechteck, mm oben-links) in einem
     *  bestehenden Deckel? r/red gleiches Koordinatensystem. */
    private fun covered(red: List<FloatArray>, r: FloatArray): Boolean = red.any { d ->
        val cx = r[0] + r[2] / 2; val cy = r[1] + r[3] / 2
        // Closed ranges, so a centre lying exactly on a cover's edge counts as covered.
        cx in d[0]..(d[0] + d[2]) && cy in d[1]..(d[1] + d[3])
    }

}
