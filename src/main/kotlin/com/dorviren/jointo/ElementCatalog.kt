package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min
import org.json.JSONObject

/** Uygulama içi öğe kataloğu.
 *  Görsel asset'ler `/elements/<id>.webp`; tanım `/elements/catalog.json`. Görseller hafızaya tek seferde
 *  açılmaz; kullanılınca çözülür ve önbelleğe alınır. */
object ElementCatalog {
    const val CATALOG = "/elements/catalog.json"
    /** Toplam katalog bütçesi (15 MB). */
    const val BUDGET = 15 * 1024 * 1024L

    class Data(val cats: List<ElementCat>, val items: List<ElementItem>)

    private fun names(o: JSONObject?): Map<String, String> {
        if (o == null) return emptyMap()
        val m = LinkedHashMap<String, String>()
        for (k in o.keys()) m[k] = o.optString(k)
        return m
    }

    /** catalog.json içeriğini kategorilere ve öğelere ayrıştırır. */
    fun parse(o: JSONObject): Data {
        val cats = o.optJSONArray("cats")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }
                .map { j -> ElementCat(j.getString("id"), names(j.optJSONObject("n"))) }
        } ?: emptyList()
        val items = o.optJSONArray("items")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }
                .map { j ->
                ElementItem(
                    j.getString("id"), j.optString("cat"), names(j.optJSONObject("n")),
                    j.optString("tags"), BrandKitData.parseHex(j.optString("tint", "")) ?: 0,
                    j.optDouble("w", 0.30).toFloat(),
                    ElFrame.fromJson(j.optJSONObject("frm")),
                )
            }
        } ?: emptyList()
        return Data(cats, items)
    }

    val data: Data by lazy {
        // Any failure, including a missing resource or an item without "id", leaves an empty
        // catalog instead of throwing.
        runCatching { parse(JSONObject((Res.bytes(CATALOG) ?: ByteArray(0)).toString(Charsets.UTF_8))) }
            .onFailure { System.err.println("Jointo: öğe kataloğu okunamadı: $it") }
            .getOrElse { Data(emptyList(), emptyList()) }
    }
    val cats: List<ElementCat> get() = data.cats
    val items: List<ElementItem> get() = data.items

    /**
     * Linear scan; with duplicate ids the first one wins.
     */
    fun byId(id: String): ElementItem? = items.firstOrNull { it.id == id }

    /** İsteğe bağlı kategori filtresi + HomeSearch ile metin araması. */
    fun filter(cat: String?, query: String): List<ElementItem> {
        val q = query.trim()
        // A null category matches all categories, and a blank query matches every item.
        return items.filter { (cat == null || it.cat == cat) && (q.isEmpty() || HomeSearch.matches(q, it.searchText)) }
    }

    /** Ham WebP baytları. */
    fun bytes(id: String): ByteArray? = Res.bytes("/elements/$id.webp")

    /** Çözülmüş görsellerin önbelleği; çözülemeyenler saklanmaz. */
    private val bmps = ConcurrentHashMap<String, Bitmap>()

    /**
     * Failed decodes are not stored, so they are retried on every call. Two concurrent callers may
     * both decode, and the last write wins.
     */
    fun bitmap(id: String): Bitmap? =
        bmps[id] ?: bytes(id)?.let { Bitmap.decode(it) }?.also { bmps[id] = it }

    /** Standart QR çerçevesi görselinin kimliği. */
    const val QR_FRAME = "qr_frame"

    /** Tüm öğe görselleri ile QR çerçevesinin toplam bayt boyutu. */
    fun totalBytes(): Long = items.sumOf { (bytes(it.id)?.size ?: 0).toLong() } +
        (bytes(QR_FRAME)?.size ?: 0)

    /** Öğeyi images/ dizinine projeye ait bir kopya olarak yazar → mutlak yol; dosya zaten varsa onun yolu. */
    fun materialize(projectId: String, id: String): String? {
        val dir = File(AppDirs.files, "images").apply { mkdirs() }
        val f = File(dir, "$projectId-el-$id.webp")
        // A non-empty existing file is reused without comparing its contents to the asset.
        if (f.isFile && f.length() > 0) return f.absolutePath
        val b = bytes(id) ?: return null
        // The write goes through a temp file, and any failure returns null.
        return runCatching { AtomicFiles.replace(File(dir, "${f.name}.tmp"), f, b); f.absolutePath }.getOrNull()
    }

    /** Önizleme için öğeyi önbellek dizinine yazar → mutlak yol; dosya zaten varsa onun yolu. */
    fun cachedFile(id: String): String? {
        val dir = File(AppDirs.cache, "elements").apply { mkdirs() }
        val f = File(dir, "$id.webp")
        if (f.isFile && f.length() > 0) return f.absolutePath
        val b = bytes(id) ?: return null
        return runCatching { AtomicFiles.replace(File(dir, "${f.name}.tmp"), f, b); f.absolutePath }.getOrNull()
    }

    /** ImageEl kurar. [preview]=true → önbellek dosyası; aksi halde projeye ait kopya.
     *  Genişlik verilmezse katalog oranı kullanılır; proje sınırlarını aşarsa orantılı küçülür. */
    fun makeImage(p: Project, item: ElementItem, cx: Float, cy: Float, width: Float = Float.NaN, preview: Boolean = false): ImageEl? {
        val path = (if (preview) cachedFile(item.id) else materialize(p.id, item.id)) ?: return null
        val bm = bitmap(item.id) ?: return null
        // Without an explicit width, item.w is a fraction of the shorter side. Example: 0.30 on
        // 1000×500 gives 150.
        var w = if (width.isNaN()) item.w * min(p.width, p.height) else width
        var h = w * bm.height / bm.width
        // The 0.92 factor keeps the element within 92% of each project side. Example: a 1200-wide
        // square item on a 1000×500 project gives f = min(1, 920/1200, 460/1200) ≈ 0.383, so about
        // 460×460. f never exceeds 1, so small elements are never enlarged.
        val f = min(1f, min(p.width * 0.92f / w, p.height * 0.92f / h))
        w *= f; h *= f
        val el = ImageEl(path, cx, cy, w, h, tint = item.tint)
        // Her öğe çerçevenin kendi kopyasını alır.
        el.frame = item.frame?.fresh()
        return el
    }
}
