package com.dorviren.jointo.scene3d

import org.json.JSONObject

/** Tek glTF varlığı. */
class GltfAsset(
    val name: String,
    val nodes: List<GNode>,
    val roots: IntArray,
    val meshes: List<GMesh>,
    val skins: List<GSkin>,
    val animations: List<GAnim>,
    val materials: List<GMaterial>,
    val images: List<GImage?>,
) {
    /** Tüm meshlerdeki toplam üçgen sayısı. */
    val triangles: Int
        get() = meshes.sumOf { m -> m.prims.sumOf { it.indices.size / 3 } }

    /** Adı verilen düğümün indeksi; yoksa -1. */
    fun node(name: String): Int = nodes.indexOfFirst { it.name == name }

    /** Adı büyük/küçük harf gözetmeden eşleşen ilk animasyon. */
    fun anim(name: String): GAnim? = animations.firstOrNull { it.name.equals(name, ignoreCase = true) }

    val hidden: HashSet<Int> = HashSet()

    /** Varlığın kaynağı; varsayılan olarak `name`. */
    var source: String = name

    /** Hareketsiz poz sınırları. */
    val bounds: Pair<Vec3, Vec3> by lazy { AssetBounds.rest(this) }

    /** Kalça yüksekliği; 0 = ayarlanmamış. */
    var hipHeight: Float = 0f

    /**
     * Null marks "unset" here, whereas hipHeight uses 0.
     */
    var unitMeters: Float? = null

    var extensions: JSONObject? = null

    var norm: Mat4 = Mat4()

    /** İnsansı iskelet eşlemesi; `rigTried` kurulumun denendiğini işaretler. */
    @Volatile var rig: HumanRig? = null
    @Volatile var rigTried: Boolean = false
}
