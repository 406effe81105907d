/*
 * Applies bulk edits to a selection of elements, mostly given as (page, element) pairs: deleting,
 * duplicating, grouping, locking, restacking, aligning, distributing, copying style, reformatting
 * text and resizing pages. Every method changes elements or pages in place, and most return a
 * count or flag saying whether anything was affected. Delete and duplicate skip DocFieldBox
 * elements. Align and distribute skip locked elements. Stacking order is the position in a page's
 * elements list, and moving to the front means moving to the end of that list.
 */
package com.dorviren.jointo

import java.util.Locale

/** Bir seçim üzerinde toplu doküman işlemleri. */
object DocOps {

    // ---- temel ----
    fun delete(d: DocProject, ids: Collection<String>): Int {
        var n = 0
        for (p in d.pages) {
            val before = p.elements.size
            // Field boxes survive even when their id is selected, so the returned count covers
            // only removed non-field elements.
            p.elements.removeAll { it.id in ids && it !is DocFieldBox }
            n += before - p.elements.size
            // SlideAnims.prune runs only for slide pages whose element list actually shrank.
            if (before != p.elements.size && p.slide != null) SlideAnims.prune(p)
        }
        return n
    }

    fun duplicate(
        items: List<Pair<DocPage, DocElement>>, dx: Float = 5f, dy: Float = 5f,
        to: DocPage? = null,
    ): List<DocElement> {
        val out = mutableListOf<DocElement>()
        // Maps each source group id to one fresh id, so copies of one group share a new group
        // apart from the originals; two elements in group "a" both get the same new id.
        val gm = HashMap<String, String>()
        for ((p, e) in items.filter { it.second !is DocFieldBox }) {
            val c = e.copy(true).apply {
                x += dx; y += dy; locked = false
                group = e.group?.let { gm.getOrPut(it) { ElementGroups.newId() } }
            }
            // Copies land on the given page if any, else beside their source.
            val target = to ?: p
            target.elements.add(c)
            out.add(c)
        }
        return out
    }

    fun group(items: List<Pair<DocPage, DocElement>>): String? {
        // A single element cannot form a group, so null means nothing changed.
        if (items.size < 2) return null
        val g = ElementGroups.newId()
        items.forEach { it.second.group = g }
        return g
    }

    fun ungroup(items: List<Pair<DocPage, DocElement>>): Boolean {
        // False tells the caller that no element was grouped.
        if (items.none { it.second.group != null }) return false
        items.forEach { it.second.group = null }
        return true
    }

    fun lock(items: List<Pair<DocPage, DocElement>>, on: Boolean) =
        items.forEach { it.second.locked = on }

    fun order(items: List<Pair<DocPage, DocElement>>, front: Boolean) {
        // Both branches keep the selection's relative order: sending [A, B] back inserts B at 0,
        // then A at 0, giving [A, B, ...].
        for ((p, e) in if (front) items else items.reversed()) {
            p.elements.remove(e)
            if (front) p.elements.add(e) else p.elements.add(0, e)
        }
    }

    fun step(items: List<Pair<DocPage, DocElement>>, forward: Boolean) {
        // Forward moves start from the last item, assuming items are in stacking order, so
        // adjacent selected elements do not swap each other: [A, B, C] with A and B selected
        // becomes [A, C, B], then [C, A, B].
        val ordered = if (forward) items.reversed() else items
        for ((p, e) in ordered) {
            val i = p.elements.indexOf(e)
            // Clamping keeps an element already at either end in place, and i == j then skips the
            // move.
            val j = (i + if (forward) 1 else -1).coerceIn(0, p.elements.size - 1)
            if (i != j) { p.elements.removeAt(i); p.elements.add(j, e) }
        }
    }

    // ---- hizalama / dağıtma ----
    private fun box(e: DocElement) = Snap.Box(e.x, e.y, e.x + e.w, e.y + e.h)

    fun align(d: DocProject, items: List<Pair<DocPage, DocElement>>, op: AlignOp,
              page: Boolean = false): Int {
        val free = items.filter { !it.second.locked }
        if (free.isEmpty()) return 0
        // The first free element's page supplies the page and margin frame.
        val p = free.first().first
        val refs = free.map { box(it.second) }
        // With a page flag the whole page is the reference, with one element the area inside the
        // document margins, and otherwise the selection's own bounding box.
        val ref = when {
            page -> Snap.Box(0f, 0f, p.wMm, p.hMm)
            free.size == 1 -> Snap.Box(d.margins.left, d.margins.top,
                p.wMm - d.margins.right, p.hMm - d.margins.bottom)
            else -> Align.bounds(refs)
        }
        val deltas = Align.align(refs, op, ref)
        free.forEachIndexed { i, (_, e) ->
            e.x += deltas[i][0]; e.y += deltas[i][1]
        }
        return free.size
    }

    fun distribute(items: List<Pair<DocPage, DocElement>>, horizontal: Boolean): Boolean {
        val free = items.filter { !it.second.locked }
        // Null from Align.distribute means nothing moves and the result is false.
        val deltas = Align.distribute(free.map { box(it.second) }, horizontal, null) ?: return false
        free.forEachIndexed { i, (_, e) -> e.x += deltas[i][0]; e.y += deltas[i][1] }
        return true
    }

    /** Bir elementin biçimini (kaynak stil) başka örneklere kopyalar. */
    fun pasteStyle(src: DocElement, targets: List<DocElement>): Int {
        var n = 0
        // Only targets of the exact same runtime class, other than the source itself, are
        // restyled.
        for (t in targets.filter { it.javaClass == src.javaClass && it.id != src.id }) {
            when (t) {
                is DocText -> {
                    val s = src as? DocText ?: continue
                    t.font = s.font; t.size = s.size; t.color = s.color
                    t.fill = s.fill; t.border = s.border; t.borderW = s.borderW
                    t.pad = s.pad; t.radius = s.radius
                    // satır içi vurguları temele uygulanmış say
                    val base = s.rich.styleAt(1)
                    t.rich = t.rich.applyAll { base.copy(link = it.link) }
                }
                is DocShape -> {
                    val s = src as? DocShape ?: continue
                    t.fill = s.fill; t.stroke = s.stroke; t.strokeW = s.strokeW
                    t.radius = s.radius; t.dash = s.dash
                }
                is DocImage -> {
                    val s = src as? DocImage ?: continue
                    t.radius = s.radius; t.border = s.border; t.fit = s.fit
                }
                is DocInk -> {
                    val s = src as? DocInk ?: continue
                    t.color = s.color; t.width = s.width
                }
                else -> {}
            }
            // Opacity is copied for every matched target, including classes with no case above.
            t.opacity = src.opacity
            n++
        }
        return n
    }

    // ---- toplu metin biçimlendirme ----
    /** Tüm metne tek bir yazı boyutu uygular. */
    fun textSize(t: DocText, sz: Float) {
        val s = sz.coerceIn(4f, 400f)
        // Dividing by the first paragraph's heading scale means size times scale gives the
        // requested value: 24 with scale 1.5 stores 16.
        val scale = t.rich.paras.firstOrNull()?.style?.heading?.scale ?: 1f
        t.size = s / scale
        // Clearing per-run sizes lets the new base size show everywhere.
        t.rich = t.rich.applyAll { it.copy(size = null) }
    }

    fun textColor(t: DocText, c: Int) {
        t.color = c
        t.rich = t.rich.applyAll { it.copy(color = null) }
    }

    fun textFont(t: DocText, family: String) {
        t.font = family
        t.rich = t.rich.applyAll { it.copy(font = null) }
    }

    fun textCase(t: DocText, upper: Boolean, lang: String) {
        val loc = Locale.forLanguageTag(lang.ifBlank { "tr" })
        t.rich = RichText(t.rich.paras.map { p ->
            DocPara(p.runs.map { r ->
                DocRun(if (upper) r.text.uppercase(loc) else r.text.lowercase(loc), r.style)
            }, p.style)
        })
    }

    /** Tüm paragraflara paragraf biçemi uygular. */
    fun textPara(t: DocText, fn: (ParaStyle) -> ParaStyle) {
        t.rich = RichText(t.rich.paras.map { DocPara(it.runs, fn(it.style)) })
    }

    // ---- sayfa ----
    fun pageSize(p: DocPage, s: DocPageSize) {
        // Landscape pages take the preset's dimensions swapped.
        if (p.landscape) { p.wMm = s.hMm; p.hMm = s.wMm }
        else { p.wMm = s.wMm; p.hMm = s.hMm }
    }

    fun orientation(p: DocPage, landscape: Boolean) {
        if (p.landscape != landscape) { val t = p.wMm; p.wMm = p.hMm; p.hMm = t }
    }

    /** Dokümandaki tüm vektör sayfalara aynı boyutu uygular. */
    fun sizeToAll(d: DocProject, p: DocPage) {
        // PDF pages keep their own size.
        d.pages.filter { !it.isPdf }.forEach { it.wMm = p.wMm; it.hMm = p.hMm }
    }
}
