package com.dorviren.jointo

/**
 * Vector icon library: the icon sets with their licences, SVG → vector parsing (cached) and
 * drawing of icons into any [DocSink], so an icon stays a vector on screen, in PNG and in PDF.
 */
object IconLib {

    /** The permissive Iconify sets offered for search, with licence and attribution. */
    val SETS: List<IconSet> = listOf(
        IconSet("material-symbols", "Material Symbols", "Material", "Apache-2.0", "https://github.com/google/material-design-icons"),
        IconSet("lucide", "Lucide", "Lucide", "ISC", "https://lucide.dev"),
        IconSet("tabler", "Tabler Icons", "Tabler", "MIT", "https://tabler.io/icons"),
        IconSet("ph", "Phosphor", "Phosphor", "MIT", "https://phosphoricons.com"),
        IconSet("bi", "Bootstrap Icons", "Bootstrap", "MIT", "https://icons.getbootstrap.com"),
        IconSet("ri", "Remix Icon", "Remix", "Apache-2.0", "https://remixicon.com"),
        IconSet("heroicons", "Heroicons", "Heroicons", "MIT", "https://heroicons.com"),
        IconSet("fa7-solid", "Font Awesome Solid", "FA Solid", "CC-BY-4.0", "https://fontawesome.com",
            "Font Awesome by Fonticons, Inc."),
        IconSet("fa7-regular", "Font Awesome Regular", "FA Regular", "CC-BY-4.0", "https://fontawesome.com",
            "Font Awesome by Fonticons, Inc."),
        IconSet("fa7-brands", "Font Awesome Brands", "FA Brands", "CC-BY-4.0", "https://fontawesome.com",
            "Font Awesome by Fonticons, Inc."),
    )

    val PREFIXES: Set<String> = SETS.map { it.prefix }.toSet()

    /** The set of a prefix, or null for an unknown prefix. */
    fun set(prefix: String): IconSet? = SETS.firstOrNull { it.prefix == prefix }

    // Parsed SVGs by text; access order, so the least recently used entry is dropped first.
    private val cache = object : LinkedHashMap<String, SvgVec?>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, SvgVec?>?) = size > 400
    }

    /** Parsed vector of an SVG text; null when it is blank or cannot be parsed. */
    fun vec(svg: String): SvgVec? {
        if (svg.isBlank()) return null
        synchronized(cache) { if (cache.containsKey(svg)) return cache[svg] }
        val v = runCatching { SvgVec.parse(svg) }.getOrNull()
        synchronized(cache) { cache[svg] = v }
        return v
    }

    /**
     * Draws [v] fitted into the box (aspect kept, centred). `currentColor` and black parts take
     * [color]; with a null colour they stay black, the icon's own colours otherwise.
     */
    fun draw(v: SvgVec, s: DocSink, x: Float, y: Float, w: Float, h: Float, color: Int?) {
        if (w <= 0f || h <= 0f) return
        val k = minOf(w / v.vw, h / v.vh)
        // The viewBox origin maps to the top-left of the centred, scaled drawing.
        val ox = x + (w - v.vw * k) / 2 - v.vx * k
        val oy = y + (h - v.vh * k) / 2 - v.vy * k
        val cur = color ?: 0xFF000000.toInt()
        fun paint(c: Int?): Int? = if (c == SvgVec.CURRENT) cur else c
        for (p in v.parts) {
            val d = p.d.copyOf()
            var i = 0
            while (i < d.size) {
                // Verbs: 0 move and 1 line carry one point, 2 quad two, 3 cubic three, 4 close none.
                val n = when (d[i].toInt()) { 0, 1 -> 2; 2 -> 4; 3 -> 6; else -> 0 }
                var j = 0
                while (j < n) { d[i + 1 + j] = ox + d[i + 1 + j] * k; d[i + 2 + j] = oy + d[i + 2 + j] * k; j += 2 }
                i += 1 + n
            }
            val faded = p.opacity < 1f
            if (faded) s.push(p.opacity)
            s.path(d, p.evenOdd, paint(p.fill), paint(p.stroke), p.sw * k, p.round)
            if (faded) s.pop()
        }
    }

    /**
     * Draws an icon element. An icon whose SVG yields nothing shows a dashed placeholder in the
     * editor only, and nothing in exports.
     */
    fun emit(e: DocIcon, s: DocSink, x: Float, y: Float, w: Float, h: Float, editor: Boolean) {
        val v = vec(e.svg)
        if (v == null || v.parts.isEmpty()) {
            if (editor) s.rect(x, y, w, h, null, 0xFF9A97AE.toInt(), 0.6f, 2f, true)
            return
        }
        draw(v, s, x, y, w, h, e.color)
    }

    /**
     * A document element for [d] at ([x], [y]) mm; its longer side is [size] mm and the other
     * follows the icon's aspect ratio.
     */
    fun element(d: IconDef, x: Float, y: Float, size: Float, color: Int?): DocIcon {
        val m = maxOf(d.w, d.h).coerceAtLeast(1e-3f)
        return DocIcon().also {
            it.ref = d.id
            it.svg = d.svg()
            it.color = color
            it.at(x, y, size * d.w / m, size * d.h / m)
        }
    }
}
