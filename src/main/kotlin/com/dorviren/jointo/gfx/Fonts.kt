/*
 * Resolves Typefaces by alias from bundled font resources, installed system families or bytes
 * supplied by the caller. Each alias is cached once in a map, and every lookup holds the lock on
 * that map. Each successful load is also registered in provider under its alias, and collection
 * exposes provider as the asset font manager ahead of the default system manager. Failures are
 * cached too, as a Typeface with a null Skia face and a fallback family name, so later calls for
 * that alias return the fallback without retrying.
 */
package com.dorviren.jointo.gfx

import kotlin.math.abs
import org.jetbrains.skia.Data
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.paragraph.FontCollection
import org.jetbrains.skia.paragraph.TypefaceFontProvider

/**
 * Politiques de polices : Jakarta embarquée, Caveat manuscrite,
 * polices système, avec repli.
 */
internal object Fonts {
    private val provider = TypefaceFontProvider()
    private val cache = HashMap<String, Typeface>()

    /**
     * Created on first access and wired to the same provider that the loaders register into.
     */
    internal val collection by lazy {
        FontCollection().apply {
            setAssetFontManager(provider)
            setDefaultFontManager(FontMgr.default)
        }
    }

    /**
     * Returns null for a missing resource, and use closes the stream.
     */
    private fun resourceBytes(path: String): ByteArray? =
        Fonts::class.java.getResourceAsStream(path)?.use { it.readBytes() }

    /**
     * The whole lookup runs under the cache lock, so concurrent callers for one alias load it only
     * once.
     */
    private fun load(alias: String, path: String): Typeface =
        synchronized(cache) {
            cache.getOrPut(alias) {
                val tf = resourceBytes(path)?.let {
                    FontMgr.default.makeFromData(Data.makeFromBytes(it))
                }
                if (tf != null) provider.registerTypeface(tf, alias)
                // A failed load caches a null face with the family "sans-serif".
                Typeface(tf, if (tf != null) alias else "sans-serif")
            }
        }

    /** Jakarta au poids le plus proche parmi 400/500/600/700/800. */
    fun jakarta(weight: Int): Typeface {
        // Snaps to the nearest weight, and minBy keeps the first on ties. So 450 gives 400, 650
        // gives 600, 900 gives 800 and 100 gives 400.
        val w = listOf(400, 500, 600, 700, 800).minBy { abs(it - weight) }
        return load("JointoJakarta$w", "/font/jakarta_$w.ttf")
    }

    fun caveat(): Typeface = load("JointoCaveat", "/font/caveat_700.ttf")

    /** Première police installée (en gras) parmi [candidates], sinon la dernière en repli. */
    fun system(alias: String, candidates: List<String>): Typeface =
        synchronized(cache) {
            cache.getOrPut(alias) {
                // Takes the first candidate the system can match in bold.
                val tf = candidates.firstNotNullOfOrNull {
                    FontMgr.default.matchFamilyStyle(it, FontStyle.BOLD)
                }
                if (tf != null) provider.registerTypeface(tf, alias)
                Typeface(tf, if (tf != null) alias else candidates.last())
            }
        }

    /** Typeface depuis des octets fournis ; null si le chargement échoue. */
    fun fromBytes(alias: String, bytes: () -> ByteArray?): Typeface? =
        synchronized(cache) {
            val cached = cache[alias]
            if (cached == null) {
                // An exception thrown by bytes() or by decoding becomes null here.
                val tf = runCatching {
                    bytes()?.let { FontMgr.default.makeFromData(Data.makeFromBytes(it)) }
                }.getOrNull()
                if (tf != null) provider.registerTypeface(tf, alias)
                val t = Typeface(tf, if (tf != null) alias else "sans-serif")
                cache[alias] = t
                // Returns null on failure, but the failed entry stays cached, so bytes is not
                // called again for this alias.
                t.takeIf { tf != null }
            } else {
                // The cached entry may come from any loader, and it is returned only if it has a
                // Skia face.
                cached.takeIf { it.sk != null }
            }
        }

    /**
     * Builds a new Font on each call.
     */
    fun font(t: Typeface, size: Float): Font = Font(t.sk, size)

    /** Gras / italique via FontStyle ; première police trouvée parmi [candidates], sinon la dernière en repli. */
    fun systemStyled(
        alias: String, candidates: List<String>, bold: Boolean, italic: Boolean,
    ): Typeface =
        synchronized(cache) {
            cache.getOrPut(alias) {
                // The two flags select one of four styles.
                val st = when {
                    bold && italic -> FontStyle.BOLD_ITALIC
                    bold -> FontStyle.BOLD
                    italic -> FontStyle.ITALIC
                    else -> FontStyle.NORMAL
                }
                val tf = candidates.firstNotNullOfOrNull {
                    FontMgr.default.matchFamilyStyle(it, st)
                }
                if (tf != null) provider.registerTypeface(tf, alias)
                // The cache key is only the alias, so reusing an alias with other flags returns
                // the style cached first.
                Typeface(tf, if (tf != null) alias else candidates.last())
            }
        }
}
