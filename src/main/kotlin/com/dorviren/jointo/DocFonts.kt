package com.dorviren.jointo

import java.io.File
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.skia.Data
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontEdging
import org.jetbrains.skia.FontHinting
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.Typeface

/**
 * Document font system. `key(family, bold)` resolves weight → a registered instance; the typeface is
 * built once per key and a Skia Font is cached per (key, size).
 *
 * The bundled Plus Jakarta Sans and Caveat faces are registered on first use, followed by the
 * font library.
 */
object DocFonts {
    class Face(val family: String, val weight: Int, val label: String, val bytes: () -> ByteArray?)

    private val faces = ConcurrentHashMap<String, MutableList<Face>>()
    private val labels = ConcurrentHashMap<String, String>()
    private val data = ConcurrentHashMap<String, ByteArray>()
    private val typefaces = ConcurrentHashMap<String, Typeface>()
    private val missing: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val fontCache = ConcurrentHashMap<String, Font>()
    // glyph-support memo per "family:weight/codepoint" — see supportsKey().
    private val glyphCache = ConcurrentHashMap<String, Boolean>()

    @Volatile private var gfSynced = false

    init {
        for (w in listOf(400, 500, 600, 700, 800))
            register("jakarta", w, "Plus Jakarta Sans") { Res.bytes("/font/jakarta_$w.ttf") }
        register("caveat", 700, "Caveat") { Res.bytes("/font/caveat_700.ttf") }
        DocFontsLib.registerLib()
    }

    fun register(family: String, weight: Int, label: String, bytes: () -> ByteArray?) {
        faces.getOrPut(family) { Collections.synchronizedList(ArrayList<Face>()) }
            .let { l -> synchronized(l) { l.removeAll { it.weight == weight }; l.add(Face(family, weight, label, bytes)) } }
        labels[family] = label
        val k = "$family:$weight"
        data.remove(k); typefaces.remove(k); missing.remove(k)
        // The "@" and "/" delimiters keep "jakarta:40" from also clearing the "jakarta:400"
        // entries.
        fontCache.keys.removeIf { it.startsWith("$k@") }
        glyphCache.keys.removeIf { it.startsWith("$k/") }
    }

    fun hasFace(family: String, weight: Int): Boolean =
        faces[family]?.let { l -> synchronized(l) { l.any { it.weight == weight } } } == true

    /** Register a font file; its label is the file name without extension. */
    fun registerFile(family: String, weight: Int, f: File) =
        register(family, weight, f.nameWithoutExtension) { runCatching { f.readBytes() }.getOrNull() }

    fun families(): List<String> {
        DocFontsLib.syncUser()
        // first call registers previously downloaded Google Fonts
        if (!gfSynced) { gfSynced = true; FontCatalogNet.registerDownloaded() }
        // jakarta first, other families by name, Google Fonts (gf_*) last
        return faces.keys.sortedBy { if (it == "jakarta") "0" else if (it.startsWith("gf_")) "~$it" else it }
    }

    fun label(family: String): String = labels[family] ?: FontCatalog.labelOfDoc(family) ?: family

    fun key(family: String?, bold: Boolean, weight: Int? = null): String {
        // Google Fonts picks resolve through FontCatalogNet first.
        if (family != null && family.startsWith("gf_"))
            FontCatalogNet.docKey(family, weight ?: if (bold) 700 else 400)?.let { return it }
        // Null or unregistered families fall back to the bundled jakarta faces.
        val fam = if (family != null && faces.containsKey(family)) family else "jakarta"
        val want = weight ?: if (bold) 700 else 400
        val l = (faces[fam] ?: emptyList()).let { synchronized(it) { it.toList() } }
        // The nearest registered weight wins. On a tie the earlier-registered face wins, so weight
        // 650 against faces 600 and 700 gives 600. A family with no faces yields weight 400.
        val face = l.minByOrNull { kotlin.math.abs(it.weight - want) }
        return "$fam:${face?.weight ?: 400}"
    }

    fun bytes(key: String): ByteArray? {
        data[key]?.let { return it }
        if (key in missing) return null
        val fam = key.substringBefore(':')
        // A key with no numeric weight reads as weight 400.
        val w = key.substringAfter(':').toIntOrNull() ?: 400
        val b = faces[fam]?.let { l -> synchronized(l) { l.firstOrNull { it.weight == w } } }?.bytes?.invoke()
        // A failed load is remembered, so the loader is not run again until the face is
        // re-registered.
        if (b == null) { missing.add(key); return null }
        data[key] = b
        return b
    }

    fun typeface(key: String): Typeface? {
        typefaces[key]?.let { return it }
        val tf = bytes(key)?.let { b -> runCatching { FontMgr.default.makeFromData(Data.makeFromBytes(b)) }.getOrNull() }
            ?: return null
        typefaces[key] = tf
        return tf
    }

    /** Cached per (key, size), up to 400 entries. Callers in this object use it under synchronized(this). */
    fun font(key: String, size: Float): Font {
        val k = "$key@$size"
        fontCache[k]?.let { return it }
        val f = Font(typeface(key), size).apply {
            isSubpixel = true
            isLinearMetrics = true
            hinting = FontHinting.NONE
            edging = FontEdging.ANTI_ALIAS
        }
        // Past 400 entries, fonts are still built and returned but not stored, so each such call
        // builds a new one.
        if (fontCache.size < 400) fontCache[k] = f
        return f
    }

    fun width(key: String, size: Float, s: String): Float {
        if (s.isEmpty()) return 0f
        synchronized(this) { return font(key, size).measureTextWidth(s) }
    }

    /**
     * Metrics are read at size 100 and scaled to a ratio, so an ascent of -92 gives 0.92. Values
     * at or below 0.3 fall back to 0.9.
     */
    fun ascent(key: String): Float =
        (synchronized(this) { -font(key, 100f).metrics.ascent } / 100f).let { if (it > 0.3f) it else 0.9f }

    /**
     * Descents at or below 0.05 fall back to 0.25.
     */
    fun descent(key: String): Float =
        (synchronized(this) { font(key, 100f).metrics.descent } / 100f).let { if (it > 0.05f) it else 0.25f }

    /** Whether the font's cmap has a glyph for this char. */
    fun supports(family: String, ch: Char): Boolean = supportsKey(key(family, false), ch.code)

    /**
     * Memoized cmap lookup via `Typeface.getUTF32Glyph(cp)`.
     * Cached per "<key>/<codepoint>"; cleared alongside fontCache whenever a face re-registers.
     */
    fun supportsKey(key: String, cp: Int): Boolean {
        if (cp == 32) return true                 // regular space is always a glyph; short-circuit
        return glyphCache.getOrPut("$key/$cp") {
            // Glyph id 0 means the cmap has no entry. A null typeface or a thrown lookup is also
            // cached as false.
            runCatching { (typeface(key)?.getUTF32Glyph(cp)?.toInt() ?: 0) != 0 }.getOrDefault(false)
        }
    }

    /**
     * Replace characters the font's own cmap lacks with plain ASCII stand-ins ("?" when there is none).
     * Tabs become spaces, newlines are kept for callers that wrap on them, and other control
     * characters are dropped. Fast path when every char is a tab, a newline, printable ASCII or
     * supported by the font.
     */
    fun sanitize(key: String, s: String): String {
        // Tabs still become spaces on the fast path.
        if (s.all { it == '\t' || it == '\n' || (it.code >= 32 && (it.code < 0x80 || supportsKey(key, it.code))) }) return s.replace('\t', ' ')
        val out = StringBuilder()
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            // Advancing by the char count keeps a surrogate pair together as one code point.
            i += Character.charCount(cp)
            if (cp == 9) { out.append(' '); continue }      // hard tab → space
            if (cp == 10) { out.append('\n'); continue }    // newline kept for wrapping callers
            if (cp < 32) continue                           // other control characters → drop
            if (supportsKey(key, cp)) { out.appendCodePoint(cp); continue }
            out.append(when (cp) {
                0x00D7 -> "x"
                0x2026 -> "..."; 0x2022 -> "-"
                0x2013, 0x2014 -> "-"; 0x2018 -> "'"; 0x2019 -> "'"; 0x201C, 0x201D, 0x201E -> "\""
                0x00A0, 0x202F, 0x2009 -> " "; 0x2116 -> "No"; 0x20BA -> "TL"
                else -> "?"
            })
        }
        return out.toString()
    }
}
