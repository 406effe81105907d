package com.dorviren.jointo.scene3d

import java.io.File

/**
 * Yüklenmiş 3B modellerin önbelleği: aynı kaynak bir kez yüklenir.
 *
 * Başarısız bir varlık `null` döner, nedeni de [failure] ile okunabilir.
 */
object Assets3D {

    /** src → model. `null` = yükleme başarısız oldu (tekrar denenmesin diye de tutulur). */
    private val cache = object : LinkedHashMap<String, GltfAsset?>(64, 0.75f, true) {
        // Access order (true) makes this LRU: past 48 entries the least recently used one is
        // dropped, cached failures included, so those get retried.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, GltfAsset?>?) = size > 48
    }
    private val failures = HashMap<String, String>()

    /** Başarısız bir varlığın nedeni. */
    fun failure(src: String) = synchronized(failures) { failures[src] }

    /**
     * `res:` kaynağını ya da diskteki bir dosyayı yükler ve **normalize edilmiş** döner.
     *
     * Başarısızlıkta `null` döner; neden [failure]'a yazılır ve konsola basılır.
     */
    fun get(src: String): GltfAsset? {
        if (src.isBlank()) return null
        // containsKey tells a cached failure (null) from an absent key. The lock is not held
        // during load, so two threads can load one src; the last write wins.
        synchronized(cache) { if (cache.containsKey(src)) return cache[src] }
        val a = runCatching { load(src) }
            .onFailure { e ->
                synchronized(failures) { failures[src] = e.message ?: e.toString() }
                System.err.println("Jointo 3B: varlık yüklenemedi ($src): $e")
            }
            .getOrElse { null }
        synchronized(cache) { cache[src] = a }
        return a
    }

    /** Önbellekten düşürür: bir sonraki [get] çağrısı varlığı yeniden yükler. */
    fun evict(src: String): GltfAsset? = synchronized(cache) { cache.remove(src) }

    /** Bir `res:` kaynağının varlığını **yüklemeden** denetler; diğer kaynaklar için `true`. */
    fun resBytesExists(src: String): Boolean =
        if (!src.startsWith("res:")) true
        else Assets3D::class.java.getResource("/" + src.removePrefix("res:")) != null

    /** Paketlenmiş bir kaynağın ham baytları. Yoksa `null` döner. */
    fun resBytes(path: String): ByteArray? =
        Assets3D::class.java.getResourceAsStream("/${path.removePrefix("/")}")?.use { it.readBytes() }

    private fun load(src: String): GltfAsset {
        val a = if (src.startsWith("res:")) {
            val path = src.removePrefix("res:")
            // Harici parçalar aynı paket klasöründen okunur.
            val dir = path.substringBeforeLast('/', "")
            val bytes = resBytes(path) ?: error("gömülü varlık yok: $path")
            // E.g. "models/cat.glb" is named "cat".
            Gltf.load(bytes, path.substringAfterLast('/').substringBeforeLast('.')) { uri ->
                resBytes("$dir/$uri") ?: error("gömülü varlık parçası yok: $dir/$uri")
            }
        } else {
            // Kullanıcı dosyası → format sonekine göre yükleyici; bilinmeyen formatlar Assimp'ten geçer.
            val f = File(src)
            require(f.isFile) { "dosya yok: ${f.name}" }
            when (f.extension.lowercase()) {
                "glb", "vrm", "gltf" -> Gltf.load(f)
                else -> AssimpImport.load(f)
            }
        }
        a.source = src
        normalize(a, Catalog3D.bySrc(src))
        return a
    }

    /**
     * Modeli orijine oturtur, tabanını Y=0'a indirir ve ölçekler; sonuç [GltfAsset.norm]'a yazılır.
     *  - **İnsan rigi** → yalnızca Y ötelenir; kalça yüksekliği de ölçeklenerek saklanır.
     *  - **Rig yok** → X/Z'de ortalanır, Y=0; katalogdaki yön uygulanır.
     *
     * @param hint katalog kaydı varsa gizlenecek düğümler, yön, boy ya da ölçek ayarları.
     */
    fun normalize(a: GltfAsset, hint: Catalog3D.Item?) {
        // Katalogda gizlenmesi istenen düğümleri işaretle.
        hint?.hide?.forEach { n -> a.nodes.forEachIndexed { i, nd -> if (nd.name == n) a.hidden += i } }
        val rig = HumanRig.of(a)
        // Rig'in normalleştirme dönüşü; rig yoksa katalogdaki yön.
        val rot = rig?.normMatrix() ?: Mat4()
        // Catalog yaw applies only when there is no rig.
        val n0 = if (rig == null && hint != null && hint.yaw != 0f) Mat4.rotY(Math.toRadians(hint.yaw.toDouble()).toFloat()) * rot else rot
        val (lo0, hi0) = boundsUnder(a, n0)
        val h0 = hi0.y - lo0.y
        // Merkez + taban.
        val c = if (rig == null) {
            // E.g. X -1..3, Z 0..2 and lowest Y 0.5 give a shift of (-1, -0.5, -1).
            Mat4.translation(-(lo0.x + hi0.x) / 2f, -lo0.y, -(lo0.z + hi0.z) / 2f)
        } else Mat4.translation(0f, -lo0.y, 0f)
        val n1 = c * n0
        // Ölçek: katalogdaki boy, sonra katalog ölçeği; katalog kaydı yoksa geometriden birim tahmini.
        val k = if (hint != null && hint.height > 0f && h0 > 1e-6f) hint.height / h0
            else if (hint != null && hint.scale > 0f) hint.scale
            else if (hint == null) unitScale(a, h0) else 1f
        val norm = Mat4.scale(k) * n1
        a.norm = norm
        if (rig != null) a.hipHeight = rig.hipHeight * k
    }

    /**
     * Geometri boyunu makul bir aralığa (0.02–60) oturtan birim ölçeğini seçer: önce dosyanın
     * bildirdiği birim, 20'den uzun modellerde santimetre, sonra metre.
     */
    private fun unitScale(a: GltfAsset, h: Float): Float {
        if (h <= 1e-6f) return a.unitMeters ?: 1f
        val declared = a.unitMeters
        if (declared != null && unitScaleOk(h, declared)) return declared
        // 20 birimden uzun bir model büyük ihtimalle santimetre ile modellenmiştir.
        if (h > 20f && unitScaleOk(h, 1f / 100f)) return 1f / 100f
        if (unitScaleOk(h, 1f)) return 1f
        if (unitScaleOk(h, 1f / 100f)) return 1f / 100f
        // Heights that no candidate fits keep scale 1.
        return 1f
    }

    /** Sınırları verilen matrisle taşınmış bir varlığın aabb'si. */
    fun boundsUnder(a: GltfAsset, m: Mat4): Pair<Vec3, Vec3> {
        val (lo, hi) = a.bounds
        var mn = Vec3(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE)
        var mx = Vec3(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE)
        // All eight corners are transformed: after rotation any corner can be the extreme.
        for (cx in 0..1) for (cy in 0..1) for (cz in 0..1) {
            val p = m.transformPoint(Vec3(if (cx == 0) lo.x else hi.x, if (cy == 0) lo.y else hi.y, if (cz == 0) lo.z else hi.z))
            mn = Vec3(minOf(mn.x, p.x), minOf(mn.y, p.y), minOf(mn.z, p.z))
            mx = Vec3(maxOf(mx.x, p.x), maxOf(mx.y, p.y), maxOf(mx.z, p.z))
        }
        return mn to mx
    }

    /** Varlığın normalize matrisi altındaki sınırları. */
    fun normBounds(a: GltfAsset): Pair<Vec3, Vec3> = boundsUnder(a, a.norm)

    /**
     * Zemin diski; aynı tür/yarıçap/renk için bir kez üretilip saklanır. `"none"` türü için `null`.
     */
    fun ground(g: GroundModel): GltfAsset? {
        if (g.kind == "none") return null
        val key = g.kind + ":" + g.radius + ":" + g.color
        return synchronized(grounds) { grounds.getOrPut(key) {
            val c = g.color
            Shapes3D.feltDisc(
                g.radius, 0.22f,
                floatArrayOf((c shr 16 and 0xff) / 255f, (c shr 8 and 0xff) / 255f, (c and 0xff) / 255f, 1f),
            )
        } }
    }

    private val grounds = HashMap<String, GltfAsset>()

    private fun unitScaleOk(h: Float, s: Float): Boolean { val m = h * s; return m in 0.02f..60f }
}
