package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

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

    /** Iconify API: icon search and icon bodies of the sets above. */
    const val API = "https://api.iconify.design"

    /** The icon pack bundled for offline use: a JSON array of Iconify icon-set objects, gzipped. */
    const val PACK = "/fonticons/icons.json.gz"

    /** The bundled icons, in pack order; empty when the pack is missing or unreadable. */
    val bundled: List<IconDef> by lazy {
        runCatching {
            val a = JSONArray(FontCatalog.gunzip(Res.bytes(PACK) ?: error("paket yok: $PACK")))
            (0 until a.length()).flatMap { parseSet(a.getJSONObject(it)) }
        }.getOrElse {
            System.err.println("Jointo: simge paketi: $it")
            emptyList()
        }
    }
    private val bundledById: Map<String, IconDef> by lazy { bundled.associateBy { it.id } }

    // Icons downloaded from Iconify in this session, by id.
    private val fetched = ConcurrentHashMap<String, IconDef>()

    /** An icon already at hand (downloaded earlier or bundled); null otherwise, without any download. */
    fun get(id: String): IconDef? = fetched[id] ?: bundledById[id]

    /** How many downloaded icons this session keeps for [get]. */
    fun cachedCount(): Int = fetched.size

    /**
     * Whether the icon is a filled (solid) one, read from its set and name: Lucide and Font Awesome
     * Regular are outline sets, Font Awesome Solid and Brands filled ones; the other sets mark their
     * variants in the name (`-fill`, `-filled`, `-solid`, `outline`).
     */
    fun isFilled(id: String): Boolean {
        val n = id.substringAfter(':')
        return when (id.substringBefore(':')) {
            "lucide", "fa7-regular" -> false
            "fa7-solid", "fa7-brands" -> true
            "material-symbols" -> !n.contains("outline")
            "tabler" -> n.endsWith("-filled")
            "ph", "ri" -> n.endsWith("-fill")
            "bi" -> n.endsWith("-fill") || n.contains("-fill-")
            "heroicons" -> n.endsWith("-solid")
            else -> false
        }
    }

    private fun fits(id: String, style: IconStyle): Boolean = when (style) {
        IconStyle.ANY -> true
        IconStyle.FILLED -> isFilled(id)
        IconStyle.OUTLINE -> !isFilled(id)
    }

    /** Common Turkish icon words and the English words the icon sets name them by; keys folded. */
    private val trEn: Map<String, String> by lazy {
        mapOf(
            "ev" to "house", "kalp" to "heart", "yıldız" to "star", "kedi" to "cat", "köpek" to "dog",
            "kuş" to "bird", "balık" to "fish", "ağaç" to "tree", "çiçek" to "flower", "yaprak" to "leaf",
            "güneş" to "sun", "ay" to "moon", "bulut" to "cloud", "yağmur" to "rain", "kar" to "snow",
            "araba" to "car", "uçak" to "plane", "gemi" to "ship", "bisiklet" to "bike", "otobüs" to "bus",
            "kitap" to "book", "kalem" to "pencil", "telefon" to "phone", "saat" to "clock", "takvim" to "calendar",
            "posta" to "mail", "mesaj" to "message", "kişi" to "user", "kullanıcı" to "user", "ayarlar" to "settings",
            "ara" to "search", "arama" to "search", "çöp" to "trash", "sil" to "trash", "kilit" to "lock",
            "anahtar" to "key", "para" to "money", "sepet" to "cart", "müzik" to "music", "kamera" to "camera",
            "fotoğraf" to "image", "resim" to "image", "harita" to "map", "konum" to "pin", "ok" to "arrow",
            "onay" to "check", "artı" to "plus", "eksi" to "minus", "bilgi" to "info", "uyarı" to "alert",
            "zil" to "bell", "bayrak" to "flag", "hediye" to "gift", "kupa" to "trophy", "ampul" to "lightbulb",
            "dosya" to "file", "klasör" to "folder", "indir" to "download", "yükle" to "upload", "paylaş" to "share",
            "bağlantı" to "link", "göz" to "eye", "el" to "hand", "yüz" to "face", "ateş" to "flame",
        ).mapKeys { HomeSearch.fold(it.key) }
    }

    /** [query] with each Turkish word of [trEn] put into English; other words stay as they are. */
    fun englishQuery(query: String): String =
        query.trim().split(Regex("\\s+")).joinToString(" ") { w -> trEn[HomeSearch.fold(w)] ?: w }

    /**
     * Searches the bundled pack: every word of [query] must occur in the icon's name or set
     * (accents and case folded, as [HomeSearch.matches]); a blank query lists the whole pack. Exact
     * names come first, then names starting with the query, each group in pack order.
     */
    fun searchOffline(query: String, sets: Set<String>? = null, style: IconStyle = IconStyle.ANY): List<IconDef> {
        val q = query.trim()
        // A Turkish query also searches its English icon words ("kalp" also finds "heart").
        val en = englishQuery(q).takeIf { it != q }
        val l = bundled.filter { d ->
            val text = "${d.name.replace('-', ' ')} ${d.prefix} ${set(d.prefix)?.name ?: ""}"
            (sets == null || d.prefix in sets) && fits(d.id, style) &&
                (q.isEmpty() || HomeSearch.matches(q, text) || (en != null && HomeSearch.matches(en, text)))
        }
        if (q.isEmpty()) return l
        val fq = HomeSearch.fold(en ?: q).replace(' ', '-')
        return l.sortedBy { if (it.name == fq) 0 else if (it.name.startsWith(fq)) 1 else 2 }
    }

    /**
     * Searches the listed sets (or only [sets] among them) through the Iconify search API and
     * downloads the bodies of at most [limit] hits that fit [style]. A blank query, [online] false or
     * [FontCatalogNet.offline] search the bundled pack instead; so does a failed network search,
     * after logging the failure.
     */
    fun search(query: String, sets: Set<String>?, style: IconStyle, limit: Int, online: Boolean = true): List<IconDef> {
        val q = query.trim()
        if (!online || q.isEmpty() || FontCatalogNet.offline) return searchOffline(q, sets, style).take(limit)
        val allowed = sets?.filter { it in PREFIXES } ?: PREFIXES.toList()
        if (allowed.isEmpty()) return emptyList()
        return try {
            // Iconify returns 32 to 999 hits; extra ones make room for the style filter.
            val url = "$API/search?query=${enc(q)}&limit=${(limit * 3).coerceIn(32, 999)}" +
                "&prefixes=${allowed.joinToString(",")}"
            val a = JSONObject(FontCatalogNet.getText(url, timeoutS = 15)).optJSONArray("icons") ?: JSONArray()
            // Hits outside the allowed sets are dropped even if the service returns them.
            val ids = (0 until a.length()).map { a.getString(it) }
                .filter { it.substringBefore(':') in allowed && fits(it, style) }.distinct().take(limit)
            fetch(ids)
        } catch (e: Exception) {
            System.err.println("Jointo: simge araması ağda yapılamadı: $e")
            searchOffline(q, sets, style).take(limit)
        }
    }

    /**
     * The icons of [ids] ("set:name"), in the given order: those at hand from [get], the rest
     * downloaded per set from the set's Iconify JSON (`<API>/<prefix>.json?icons=...`) and kept for
     * [get]. Ids of sets not listed in [SETS] and names the set lacks are left out. Throws when a
     * download is needed while [FontCatalogNet.offline] is on, or when it fails.
     */
    fun fetch(ids: List<String>): List<IconDef> {
        val missing = ids.filter { get(it) == null && it.substringBefore(':') in PREFIXES }
        if (missing.isNotEmpty()) {
            check(!FontCatalogNet.offline) { "çevrimdışı: simgeler indirilemez (${missing.joinToString()})" }
            for ((prefix, names) in missing.groupBy({ it.substringBefore(':') }, { it.substringAfter(':') })) {
                val url = "$API/$prefix.json?icons=${names.distinct().joinToString(",") { enc(it) }}"
                parseSet(JSONObject(FontCatalogNet.getText(url, timeoutS = 20))).forEach { fetched[it.id] = it }
            }
        }
        return ids.mapNotNull { get(it) }
    }

    private fun enc(s: String) = java.net.URLEncoder.encode(s, Charsets.UTF_8).replace("+", "%20")

    // An icon as the set describes it, before the flips and quarter turns are applied to its body.
    private class Raw(val body: String, val w: Float, val h: Float, val hFlip: Boolean, val vFlip: Boolean, val rotate: Int)

    /**
     * The icons and aliases of an Iconify icon-set object. Sizes fall back to the set's and then to
     * Iconify's default of 16; an alias takes its parent's body with its own size and transforms.
     */
    private fun parseSet(o: JSONObject): List<IconDef> {
        val prefix = o.optString("prefix")
        val icons = o.optJSONObject("icons") ?: JSONObject()
        val aliases = o.optJSONObject("aliases") ?: JSONObject()
        val dw = o.optDouble("width", 16.0).toFloat()
        val dh = o.optDouble("height", 16.0).toFloat()
        fun raw(name: String, depth: Int): Raw? {
            // Alias chains deeper than 8 (or cyclic ones) are dropped.
            if (depth > 8) return null
            icons.optJSONObject(name)?.let { i ->
                return Raw(i.optString("body"), i.optDouble("width", dw.toDouble()).toFloat(),
                    i.optDouble("height", dh.toDouble()).toFloat(), i.optBoolean("hFlip"), i.optBoolean("vFlip"),
                    i.optInt("rotate"))
            }
            val a = aliases.optJSONObject(name) ?: return null
            val p = raw(a.optString("parent"), depth + 1) ?: return null
            return Raw(p.body, a.optDouble("width", p.w.toDouble()).toFloat(), a.optDouble("height", p.h.toDouble()).toFloat(),
                p.hFlip != a.optBoolean("hFlip"), p.vFlip != a.optBoolean("vFlip"), p.rotate + a.optInt("rotate"))
        }
        return (icons.keySet() + aliases.keySet()).mapNotNull { n ->
            val r = raw(n, 0) ?: return@mapNotNull null
            if (r.body.isBlank()) return@mapNotNull null
            // Flips act in the icon's own box first; a quarter turn then swaps width and height.
            val flip = buildString {
                if (r.hFlip) append("translate(${r.w} 0) scale(-1 1) ")
                if (r.vFlip) append("translate(0 ${r.h}) scale(1 -1)")
            }.trim()
            val turn = ((r.rotate % 4) + 4) % 4
            val rot = when (turn) {
                1 -> "translate(${r.h} 0) rotate(90)"
                2 -> "translate(${r.w} ${r.h}) rotate(180)"
                3 -> "translate(0 ${r.w}) rotate(-90)"
                else -> ""
            }
            val t = "$rot $flip".trim()
            val body = if (t.isEmpty()) r.body else "<g transform=\"$t\">${r.body}</g>"
            val odd = turn % 2 == 1
            IconDef("$prefix:$n", body, if (odd) r.h else r.w, if (odd) r.w else r.h)
        }
    }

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
