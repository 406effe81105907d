package com.dorviren.jointo.scene3d

import com.dorviren.jointo.I18n
import org.json.JSONArray
import org.json.JSONObject

/**
 * Uygulamayla gelen 3B varlık kataloğu (scene3d/catalog.json). Aramalara
 * kullanıcı kütüphanesindeki (UserLibrary3D) eşyalar da katılır.
 */
object Catalog3D {

    class Item(
        val id: String,
        val kind: String,   // place | prop | char | motion
        val src: String,    // asset yolu veya proc:*
        val names: Map<String, String>,
        val tags: List<String> = emptyList(),
        val license: String = "CC0-1.0",
        val author: String = "",
        /** Menşe notu. */
        val origin: String = "",
        val height: Float = 0f,       // yükseklik (katalogda `h`)
        val scale: Float = 0f,        // sabit ön-ölçek
        val yaw: Float = 0f,          // yön açısı
        val hide: List<String> = emptyList(),  // gizlenecek düğüm adları
        val anim: String = "",        // oynatılacak klip adı
        val loop: Boolean = true,
        val speed: Float = 0f,        // oynatma hızı
        val light: PointModel? = null,         // ışıklı eşyalar
        val ground: GroundModel? = null,       // arazi öğeleri
        val objects: List<PlaceObj> = emptyList(),  // mekândaki obje yerleşimleri
        val lightPreset: String = "",          // mekân ışık ön ayarı
        val pack: String = "builtin",
        val user: Boolean = false,
        /** Klip süresi, sn — katalogda `dur` ile belirtilir; 0 = belirsiz. */
        val duration: Float = 0f,
        /** Katalogdaki `camera` değerleri; yoksa null. */
        val camera: FloatArray? = null,
    ) {
        /**
         * Falls back from the current language to "en", then "tr", and finally to the id, so an
         * item with no names still shows a label.
         */
        val name: String get() = names[I18n.lang.code] ?: names["en"] ?: names["tr"] ?: id
    }

    /** Mekândaki tek obje yerleşimi: başvuru, konum, yön ve ölçek. */
    class PlaceObj(val ref: String, val pos: Vec3, val yaw: Float, val scale: Float)

    const val PLACE = "place"
    const val PROP = "prop"
    const val CHAR = "char"
    const val MOTION = "motion"

    /** Katalog önbelleği (bundled). Kullanıcı kütüphanesi çağrı başına
     *  UserLibrary3D'den okunur. */
    @Volatile private var builtin: List<Item>? = null

    fun all(): List<Item> {
        // The first result is cached even when it is empty, so an unreadable or missing catalog is
        // not retried on later calls.
        builtin?.let { return it }
        val list = runCatching {
            val text = Assets3D.resBytes("scene3d/catalog.json")
                ?.toString(Charsets.UTF_8) ?: return@runCatching emptyList<Item>()
            parse(JSONObject(text))
        }.getOrElse {
            System.err.println("Jointo 3B: katalog okunamadı: $it")
            emptyList()
        }
        // Yalnız yüklenebilir eşyalar kalsın: mekânlar ve yordamsal kaynaklar
        // (proc:*) her zaman, diğerleri yalnız dosyası varsa.
        val filtered = list.filter {
            // Places are kept even when their src file is absent. Procedural sources have no file
            // to check.
            it.kind == PLACE || it.src.startsWith("proc:") || Assets3D.resBytesExists(it.src)
        }
        return filtered.also { builtin = it }
    }

    /**
     * Bundled items are searched first, so a user item with the same id is never returned.
     */
    fun byId(id: String): Item? = all().firstOrNull { it.id == id }
        ?: UserLibrary3D.items().firstOrNull { it.id == id }

    /** src (dosya yolu / proc:*) ile eşyayı bulur. Katalogda hareket klibi
     *  olmayan eşya önce gelir; kullanıcı kütüphanesinde hareket klipleri
     *  hariç tutulur. */
    fun bySrc(src: String): Item? {
        val list = all().filter { it.src == src }
        // When one src serves both a model and its motion clip, the non-motion entry wins.
        val item = list.firstOrNull { it.kind != MOTION } ?: list.firstOrNull()
        return item ?: UserLibrary3D.items().firstOrNull { it.src == src && it.kind != MOTION }
    }

    /**
     * Bundled items come first, then user items. Duplicates are not removed.
     */
    fun of(kind: String): List<Item> = all().filter { it.kind == kind } + UserLibrary3D.items().filter { it.kind == kind }

    /** JSON kökünün "items" dizisinden eşyaları çıkarır. */
    fun parse(o: JSONObject): List<Item> {
        val arr = o.optJSONArray("items") ?: return emptyList()
        // Entries that are not JSON objects, or whose id is blank, are dropped.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::item) }
    }

    fun item(j: JSONObject, user: Boolean = false): Item? {
        fun strs(k: String): List<String> {
            val a = j.optJSONArray(k) ?: return emptyList()
            return (0 until a.length()).map { a.optString(it) }
        }

        // Here `return null` leaves item(), not the lambda, so a blank id yields no Item.
        val id = j.optString("id").ifBlank { return null }
        val names = HashMap<String, String>()
        j.optJSONObject("name")?.let { n -> n.keys().forEach { k -> names[k] = n.optString(k) } }
        val objects = j.optJSONArray("objects")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { o ->
                PlaceObj(o.optString("ref"), vecFrom(o.optJSONArray("p")),
                    o.optDouble("yaw", 0.0).toFloat(), o.optDouble("s", 1.0).toFloat())
            }}
        } ?: emptyList()
        return Item(
            id = id,
            kind = j.optString("kind", PROP),
            src = j.optString("src"),
            names = names,
            tags = strs("tags"),
            license = j.optString("license", "CC0-1.0"),
            author = j.optString("author"),
            origin = j.optString("origin"),
            height = j.optDouble("h", 0.0).toFloat(),
            scale = j.optDouble("scale", 0.0).toFloat(),
            yaw = j.optDouble("yaw", 0.0).toFloat(),
            hide = strs("hide"),
            anim = j.optString("anim"),
            loop = j.optBoolean("loop", true),
            speed = j.optDouble("speed", 0.0).toFloat(),
            light = j.optJSONObject("light")?.let(PointModel::fromJson),
            ground = j.optJSONObject("ground")?.let(GroundModel::fromJson),
            objects = objects,
            lightPreset = j.optString("lightPreset"),
            pack = j.optString("pack", "builtin"),
            user = user,
            duration = j.optDouble("dur", 0.0).toFloat(),
            camera = j.optJSONArray("camera")?.let { c -> FloatArray(c.length()) { i -> c.optDouble(i).toFloat() } },
        )
    }

    // ---- Eşyayı JSON'a yazar ----

    fun itemJson(i: Item): JSONObject {
        val n = JSONObject()
        i.names.forEach { (k, v) -> n.put(k, v) }
        return JSONObject().apply {
            put("id", i.id); put("kind", i.kind); put("src", i.src); put("name", n)
            put("tags", JSONArray(i.tags)); put("license", i.license); put("author", i.author)
            put("origin", i.origin)
            // Only these keys are written. Reading the result back with item() gives defaults for
            // scale, hide, light, ground, objects, lightPreset, pack and camera.
            put("h", i.height.toDouble()); put("yaw", i.yaw.toDouble())
            put("anim", i.anim); put("loop", i.loop); put("speed", i.speed.toDouble())
            put("dur", i.duration.toDouble())
        }
    }
}
