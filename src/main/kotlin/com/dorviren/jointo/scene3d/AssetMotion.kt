package com.dorviren.jointo.scene3d

/**
 * GLB/GLTF/VRM animasyonunu, verilen [HumanRig] ile insan pozuna çevirerek örnekler.
 */
class AssetMotion(val asset: GltfAsset, val anim: GAnim, private val rig: HumanRig) : HumanMotion {

    override val name: String get() = anim.name
    override val duration: Float get() = anim.duration

    /** Klibin adına bakılarak döngü olup olmadığı tahmin edilir. */
    override val loop: Boolean = Motions.looksLooping(anim.name)

    /** Başlangıçtan bitişe kalçanın yatay (X+Z) yer değiştirmesi. */
    val stride: Vec3

    /** Başlangıçtaki kalça konumu. */
    private val start: Vec3

    /** İş parçacığı başına bir [Pose]: aynı anda farklı iş parçacıklarında örneklenebilsin diye. */
    private val pose = ThreadLocal.withInitial { Pose(asset) }

    /**
     * Hips missing at time 0 fall back to (0, 1, 0); hips missing at the end reuse start, giving
     * zero stride.
     */
    init {
        val a = HumanPose(); val b = HumanPose()
        sampleRaw(0f, a); sampleRaw(anim.duration, b)
        start = a.hips ?: Vec3(0f, 1f, 0f)
        val e = b.hips ?: start
        stride = Vec3(e.x - start.x, 0f, e.z - start.z)
    }

    /** Klip boyunca ortalama yatay hız (birim/s). */
    val speed: Float get() = if (duration > 0f) stride.len() / duration else 0f

    /** [t] sınırlanmadan örnekler; başlangıç ve bitiş hesabı için. */
    private fun sampleRaw(t: Float, out: HumanPose) {
        val p = pose.get()
        // The per-thread pose is reused between calls, so it is reset before each sample.
        p.reset()
        p.sample(anim, t, false)
        rig.extract(p.globals(Mat4()), out)
    }

    override fun sample(t: Float, out: HumanPose) = sampleRaw(t.coerceIn(0f, duration), out)

    /**
     * Kök hareketini kaldırır: kalçanın X/Z'sinden başlangıç konumunu ve [t] anına kadar
     * yürünen payı çıkarır. Y değişmez.
     */
    fun inPlace(t: Float, hp: HumanPose) {
        val h = hp.hips ?: return
        // Fraction of the clip elapsed; e.g. duration 2, t 1, stride.x 3 subtracts 1.5 from X.
        // Zero duration removes only the start offset.
        val u = if (duration > 0f) (t / duration).coerceIn(0f, 1f) else 0f
        hp.hips = Vec3(h.x - start.x - stride.x * u, h.y, h.z - start.z - stride.z * u)
    }
}
