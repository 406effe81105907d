/*
 * Holds the in-memory font family catalog, loaded lazily from a gzipped compact JSON cache on disk
 * or else from the packaged snapshot, and replaced in the background by a parse of the online
 * metadata. Lookups and search go through families, whose first read fills both the list and the
 * lowercase name index. A successful refresh writes the new cache, swaps list and index via set,
 * then calls bump to advance the Compose counters on the Swing thread, notify listeners and
 * re-resolve gf: text in the open editor project. Favourites and recent names live in preferences,
 * apart from the catalog.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.swing.SwingUtilities

/**
 * Google Fonts kataloğu — paketteki anlık görüntü, yerel önbellek ve
 * fonts.google.com/metadata/fonts üzerinden yenileme.
 */
object FontCatalog {

    /** Yer tutucu belge ad ön eki. */
    const val DOC = "gf_"
    /** Ailenin katalog adını açıkça taşıyan referans ön eki. */
    const val GF = "gf:"

    /** Bir hafta — katalog bu periyotla yenilenir. */
    const val REFRESH_MS = 604800000L
    const val META_URL = "https://fonts.google.com/metadata/fonts"

    /**
     * Advanced only by a full bump, which also advances previewRev, so previews redraw on both
     * catalog and favourite changes.
     */
    val rev: MutableIntState = mutableIntStateOf(0)       // katalog değişince artar
    val previewRev: MutableIntState = mutableIntStateOf(0) // önizleme yeniden çizim kapısı (çerçeve değil)
    /**
     * Called by bump only for catalog changes, on the caller's thread, with exceptions swallowed;
     * the copy-on-write list allows adding or removing while bump iterates.
     */
    val listeners = CopyOnWriteArrayList<() -> Unit>()

    @Volatile private var all: List<GFamily>? = null
    @Volatile private var byLower: Map<String, GFamily> = emptyMap()

    /** Gerçekte yüklenen kopyanın kaynağı: "cache" veya "bundled". */
    @Volatile var source: String = "bundled"
        private set

    /**
     * The index and source are written before all, so a reader that sees the new list through the
     * unlocked path in families also sees the matching index.
     */
    private fun set(l: List<GFamily>, src: String) {
        byLower = l.associateBy { it.name.lowercase() }; source = src; all = l
    }

    val dir: File get() = File(AppDirs.data, "gfonts").apply { mkdirs() }
    private val cacheFile get() = File(dir, "catalog.json.gz")

    val families: List<GFamily>
        get() = all ?: synchronized(this) {
            // Double-checked: the unlocked read serves later calls, and the second check under the
            // lock keeps concurrent first callers from loading twice.
            all ?: load().also { (l, src) -> set(l, src) }.first
        }

    private fun load(): Pair<List<GFamily>, String> {
        // Önbellek varsa onu kullanır; bozuksa paketteki anlık görüntüye düşer.
        runCatching { if (cacheFile.isFile) return parseCompact(gunzip(cacheFile.readBytes())) to "cache" }
        // A missing resource makes the !! throw, which ends here as an empty catalog reported as
        // "bundled".
        val backup = runCatching { parseCompact(gunzip(Res.bytes("/fonticons/gfonts.json.gz")!!)) }
            .getOrElse {
                System.err.println("Jointo: yazı tipi kataloğu: $it")
                emptyList()
            }
        return backup to "bundled"
    }

    /** Paketteki kataloğun anlık görüntüsü. */
    fun bundled(): List<GFamily> =
        parseCompact(gunzip(Res.bytes("/fonticons/gfonts.json.gz") ?: error("anlık görüntü yok")))

    /** GZIP baytlarını UTF-8 metne açar. */
    internal fun gunzip(b: ByteArray): String =
        GZIPInputStream(ByteArrayInputStream(b)).use { it.readBytes().toString(Charsets.UTF_8) }

    /**
     * use closes the GZIP stream, writing its trailer, before the buffer is read out; reading it
     * inside use would give a truncated archive.
     */
    private fun gzip(s: String): ByteArray = ByteArrayOutputStream().also {
        GZIPOutputStream(it).use { g -> g.write(s.toByteArray()) }
    }.toByteArray()

    /** Kompakt şema {f:[...]}; okunamayan aileler atlanır. */
    fun parseCompact(s: String): List<GFamily> {
        // A missing "f" array fails the whole parse, while a bad single entry is only dropped.
        val a = JSONObject(s).getJSONArray("f")
        return (0 until a.length()).mapNotNull { i ->
            runCatching { GFamily.fromJson(a.getJSONArray(i)) }.getOrNull()
        }
    }

    /** fonts.google.com meta veri yanıtını ayrıştırır. */
    fun parseGoogle(s: String): List<GFamily> {
        // Skips any text before the first brace; a reply with no brace throws here and the refresh
        // catch handles it.
        val j = JSONObject(s.substring(s.indexOf('{')))
        val a = j.getJSONArray("familyMetadataList")
        return (0 until a.length()).mapNotNull { i ->
            val f = a.optJSONObject(i)?.takeIf { it.optBoolean("isOpenSource", true) }
                ?: return@mapNotNull null
            val fonts = f.optJSONObject("fonts") ?: return@mapNotNull null
            // Uprights sort before italics, then by number, with non-numeric keys weighted 400;
            // for example "700", "400i", "300" become "300", "700", "400i".
            val vars = fonts.keySet().toList().sortedWith(
                compareBy({ it.endsWith("i") }, { it.trimEnd('i').toIntOrNull() ?: 400 }))
            val subs = f.optJSONArray("subsets")
                ?.let { a2 -> List(a2.length()) { a2.getString(it) } }.orEmpty()
                .filter { it != "menu" }
            // Builds "tag:min-max" pairs joined by commas, such as "wght:100-900".
            val axes = f.optJSONArray("axes")
                ?.let { ax -> (0 until ax.length()).mapNotNull { ax.optJSONObject(it) }
                    .joinToString(",") { "${it.optString("tag")}:" +
                        "${fmtNum(it.optDouble("min"))}-${fmtNum(it.optDouble("max"))}" } }
                ?: ""
            // Missing popularity or trending defaults to 9999, placing such families last in
            // ascending sorts.
            GFamily(
                f.getString("family"), GCat.fromGoogle(f.optString("category")),
                vars, subs, f.optInt("popularity", 9999), f.optInt("trending", 9999),
                f.optString("dateAdded"), axes)
        }
    }

    /**
     * Whole numbers print without a decimal part: 100.0 gives "100", while 0.5 stays "0.5".
     */
    private fun fmtNum(d: Double) = if (d == Math.floor(d)) d.toLong().toString() else d.toString()

    /** Büyük/küçük harf duyarsız ada göre bulur. */
    fun byName(name: String?): GFamily? {
        if (name == null) return null
        // Forces the lazy load so byLower is filled before the lookup.
        families // tembel yükleme
        return byLower[name.trim().lowercase()]
    }

    /** Yazı tipi referansını (gf:, gf_ ya da düz ad) aileye çevirir. */
    fun resolve(ref: String?): GFamily? = when {
        ref == null              -> null
        ref.startsWith(GF)       -> byName(ref.removePrefix(GF))
        // For "gf_Open_Sans:700" this strips the prefix, drops everything from the first colon and
        // turns underscores into spaces, giving "Open Sans".
        ref.startsWith(DOC)      -> byName(ref.removePrefix(DOC).substringBefore(':').replace('_', ' '))
        else                     -> byName(ref)
    }

    /** Yer tutucu belge adından aile etiketini çıkarır; değilse null. */
    fun labelOfDoc(family: String): String? =
        family.takeIf { it.startsWith(DOC) }?.removePrefix(DOC)?.replace('_', ' ')

    /** Kategori, yazı sistemi ve aramaya göre süzer — sıralı döner. */
    fun search(
        query: String,
        cat: GCat? = null,
        turkishOnly: Boolean = true,
        allScripts: Boolean = false,
        sort: GSort = GSort.POPULAR,
    ): List<GFamily> {
        val q = query.trim()
        var l = families.asSequence().filter { f ->
            (cat == null || f.cat == cat) &&
                (allScripts || f.latin) &&
                (!turkishOnly || f.turkish) &&
                (q.isEmpty() || HomeSearch.matches(q, "${f.name} ${f.cat.label} ${f.cat.key}"))
        }.toList()
        // NEWEST compares the added text, so order follows string comparison of the dates.
        l = when (sort) {
            GSort.POPULAR -> l.sortedBy { it.pop }
            GSort.TRENDING -> l.sortedBy { it.trend }
            GSort.NEWEST -> l.sortedByDescending { it.added }
            GSort.NAME -> l.sortedBy { it.name.lowercase() }
        }
        if (q.isEmpty()) return l
        val fq = HomeSearch.fold(q)
        // This stable sort only ranks exact folded name (0), folded prefix (1) and the rest (2),
        // so within a rank the order chosen above survives.
        return l.sortedBy {
            val n = HomeSearch.fold(it.name)
            if (n == fq) 0 else if (n.startsWith(fq)) 1 else 2
        }
    }

    // ---- Favoriler & son kullanılanlar (kalıcı; katalog değişmez) -------------

    private val prefs get() = Prefs.of("jointo")
    fun favourites(): List<String> = prefs.getStringSet("gfonts.fav").sorted()
    fun isFavourite(name: String) = name in prefs.getStringSet("gfonts.fav")
    /**
     * Names are stored as given, without checking the catalog; listeners and rev are not touched.
     */
    fun setFavourite(name: String, on: Boolean) {
        val cur = prefs.getStringSet("gfonts.fav").toMutableSet()
        if (on) cur.add(name) else cur.remove(name)
        prefs.putStringSet("gfonts.fav", cur)
        bump(preview = true) // favori yalnız önizleme kapısını tetikler
    }
    /** Son kullanılan en çok 16 yazı tipi. */
    fun recent(): List<String> = runCatching {
        // A stored value that is not a JSON array yields an empty list.
        JSONArray(prefs.getString("gfonts.recent", "[]"))
            .let { a -> List(a.length()) { a.getString(it) } }
    }.getOrDefault(emptyList())
    fun noteUsed(name: String) {
        // Moves the name to the front without duplicates and keeps 16: recent A, B, C then
        // noteUsed(B) gives B, A, C.
        val l = (listOf(name) + recent().filterNot { it == name }).take(16)
        prefs.put("gfonts.recent", JSONArray(l).toString())
    }

    @Volatile private var refreshing = false
    /** Son katalog yenilemesinin zamanı (ms). */
    fun lastRefresh(): Long = prefs.getLong("gfonts.refreshed", 0L)
    /** Tazelik süresi dolduysa (ya da zorlanırsa) arka planda kataloğu tazeler. */
    fun refreshIfStale(force: Boolean = false) {
        // With no stored timestamp lastRefresh is 0, so the first call is always stale.
        if (refreshing || (!force && System.currentTimeMillis() - lastRefresh() < REFRESH_MS)) return
        // Çevrimdışı modda ağa çıkılmaz.
        if (FontCatalogNet.offline) return
        refreshing = true
        FontCatalogNet.bg.execute {
            try {
                val l = parseGoogle(FontCatalogNet.getText(META_URL, 45L))
                // Replies of 500 families or fewer are ignored, leaving catalog, cache and
                // timestamp as they were so a later call tries again.
                if (l.size > 500) {
                    val packed = JSONObject().put("v", 1)
                        .put("src", "fonts.google.com/metadata/fonts")
                        .put("f", JSONArray(l.map { it.toJson() })).toString()
                    // Writes through a temporary file and replaces the cache with it.
                    AtomicFiles.replace(File(dir, "catalog.tmp"), cacheFile, gzip(packed))
                    set(l, "cache")
                    // The timestamp is only recorded after a successful swap.
                    prefs.put("gfonts.refreshed", System.currentTimeMillis()); bump()
                }
            } catch (e: Exception) {
                // Yenileme çökerse mevcut katalog olduğu gibi kalır.
                System.err.println("Jointo: yazı tipi kataloğu yenilenemedi: $e")
            } finally { refreshing = false }
        }
    }

    fun bump(preview: Boolean = false) {
        // EDT'deyse hemen, değilse sıraya koyarak artır.
        val bump = Runnable {
            // A preview bump advances only previewRev; a full bump advances both counters.
            if (preview) previewRev.intValue++ else { rev.intValue++; previewRev.intValue++ }
        }
        // On the event thread the increment happens at once; from the refresh worker it is queued.
        if (SwingUtilities.isEventDispatchThread()) bump.run()
        else SwingUtilities.invokeLater(bump)
        // Katalog değiştiyse dinleyicileri çağır ve açık projedeki gf: yazılarını
        // yeniden çöz.
        if (!preview) {
            // Listeners run right away on the caller's thread, possibly before the queued counter
            // increment.
            listeners.forEach { runCatching { it() } }
            SwingUtilities.invokeLater {
                runCatching {
                    val st = OpsHub.editor ?: return@runCatching
                    // Every text element in every frame whose font id starts with gf: is resolved
                    // again against the updated catalog, then touchAll is called; any failure is
                    // swallowed.
                    st.project.frames.flatMap { it.layers.flatten() }.filterIsInstance<TextEl>()
                        .filter { it.fontId?.startsWith("gf:") == true }
                        .forEach { Bubbles.resolve(it, st.project) }
                    st.touchAll()
                }
            }
        }
    }
}
