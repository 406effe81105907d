package com.dorviren.jointo.scene3d

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign

/**
 * İnsana benzer bir rig'i kanonik uzaya bağlar.
 *
 *  - Taban, dinlenim pozundan kurulur: baş/gövde yönü +Y'ye, sol yön X
 *    eksenine hizalanır.
 *  - Her eşlenmiş kemik için kanonik dinlenim rotasyonu, zincirdeki ilk
 *    eşlenmiş çocuğun (yoksa ağırlıklı köşe merkezinin) yönünden hesaplanır;
 *    düzeltilmeyen kemikler ebeveynden hizalanır.
 *  - [extract]: global dönüşler kanonik dinlenime göre dönüşlere çevrilir.
 *    [apply]: kanonik dönüşler iskeletin yerel dönüşlerine geri yazılır.
 */
class HumanRig(
    val asset: GltfAsset,
    val map: HumanoidMap.Result,
) {
    /** B — kanonik hizalama (yukarı = +Y). */
    val basis: Quat

    private val basisInv: Quat

    /** Dünya-uzayı dinlenim transformları. */
    private val restGlobal: Array<Mat4>

    /** Kemik → kanonik dinlenim rotasyonu (dünya uzayında). */
    private val canonRest = arrayOfNulls<Quat>(HumanBone.entries.size)
    private val canonRestInv = arrayOfNulls<Quat>(HumanBone.entries.size)

    /** Gövde yüksekliği normalizasyonu (kalça yüksekliği = 1). */
    val hipHeight: Float
    private val restHips: Vec3

    /** düğüm → (varsa) bağlı olduğu insan kemiği; eşlenmemiş düğümlerde null. */
    private val boneOf: Array<HumanBone?>

    /** apply için ebeveynden çocuğa düğüm sırası. */
    private val order: IntArray

    companion object {
        /**
         * Varlık için rig'i bir kez kurar ve sonucu varlıkta saklar. İskelet
         * insan olarak tanınmazsa veya kurulum hata verirse null döner.
         */
        fun of(a: GltfAsset): HumanRig? {
            // Unlocked check skips the lock once setup has been tried; the check is repeated under
            // the lock so only one thread builds the rig.
            if (a.rigTried) return a.rig
            synchronized(a) {
                if (!a.rigTried) {
                    val r = runCatching {
                        HumanoidMap.auto(a).let { if (it.humanoid) HumanRig(a, it) else null }
                    }.onFailure { t ->
                        System.err.println("Jointo 3B: iskelet eşlenemedi (${a.name}): $t")
                    }.getOrNull()
                    a.rig = r
                    a.rig?.let { a.hipHeight = it.hipHeight }
                    // Set after rig and hipHeight, so a null result is recorded too and setup is
                    // never retried for this asset.
                    a.rigTried = true
                }
            }
            return a.rig
        }

        fun near(a: Float, b: Float, eps: Float = 0.001f): Boolean = abs(a - b) <= eps

        /** Dinlenim yönü çocuk konumundan düzeltilen kemikler; diğerleri ebeveynden hizalanır. */
        private val CORRECTED = setOf(
            HumanBone.SPINE, HumanBone.CHEST, HumanBone.UPPER_CHEST, HumanBone.NECK,
            HumanBone.LEFT_SHOULDER, HumanBone.LEFT_UPPER_ARM, HumanBone.LEFT_LOWER_ARM,
            HumanBone.RIGHT_SHOULDER, HumanBone.RIGHT_UPPER_ARM, HumanBone.RIGHT_LOWER_ARM,
            HumanBone.LEFT_UPPER_LEG, HumanBone.LEFT_LOWER_LEG,
            HumanBone.RIGHT_UPPER_LEG, HumanBone.RIGHT_LOWER_LEG,
        )

        /** Kemik → yön hesabında aranacak alt zincir (ilk eşlenmiş olan kullanılır). */
        private val CHAIN: Map<HumanBone, List<HumanBone>> = mapOf(
            HumanBone.SPINE to listOf(HumanBone.CHEST, HumanBone.UPPER_CHEST, HumanBone.NECK, HumanBone.HEAD),
            HumanBone.CHEST to listOf(HumanBone.UPPER_CHEST, HumanBone.NECK, HumanBone.HEAD),
            HumanBone.UPPER_CHEST to listOf(HumanBone.NECK, HumanBone.HEAD),
            HumanBone.NECK to listOf(HumanBone.HEAD),
            HumanBone.LEFT_SHOULDER to listOf(HumanBone.LEFT_UPPER_ARM, HumanBone.LEFT_LOWER_ARM, HumanBone.LEFT_HAND),
            HumanBone.LEFT_UPPER_ARM to listOf(HumanBone.LEFT_LOWER_ARM, HumanBone.LEFT_HAND),
            HumanBone.LEFT_LOWER_ARM to listOf(HumanBone.LEFT_HAND),
            HumanBone.RIGHT_SHOULDER to listOf(HumanBone.RIGHT_UPPER_ARM, HumanBone.RIGHT_LOWER_ARM, HumanBone.RIGHT_HAND),
            HumanBone.RIGHT_UPPER_ARM to listOf(HumanBone.RIGHT_LOWER_ARM, HumanBone.RIGHT_HAND),
            HumanBone.RIGHT_LOWER_ARM to listOf(HumanBone.RIGHT_HAND),
            HumanBone.LEFT_UPPER_LEG to listOf(HumanBone.LEFT_LOWER_LEG, HumanBone.LEFT_FOOT),
            HumanBone.LEFT_LOWER_LEG to listOf(HumanBone.LEFT_FOOT),
            HumanBone.RIGHT_UPPER_LEG to listOf(HumanBone.RIGHT_LOWER_LEG, HumanBone.RIGHT_FOOT),
            HumanBone.RIGHT_LOWER_LEG to listOf(HumanBone.RIGHT_FOOT),
        )
    }

    init {
        boneOf = arrayOfNulls(asset.nodes.size)
        val pose = Pose(asset)
        restGlobal = pose.globals(Mat4())
        // Birden fazla kemik aynı düğüme eşlenmişse HumanBone.entries sırasında ilki kazanır.
        HumanBone.entries.forEach { b -> val n = map[b]; if (n >= 0 && boneOf[n] == null) boneOf[n] = b }
        val ord = ArrayList<Int>()
        fun visit(i: Int) { ord.add(i); for (c in asset.nodes[i].children) visit(c) }
        for (r in asset.roots) visit(r)
        // Köklerden ulaşılamayan düğümler de sona eklenir.
        for (i in asset.nodes.indices) if (i !in ord) ord.add(i)
        order = ord.toIntArray()

        fun pos(b: HumanBone): Vec3? { val i = map[b]; return if (i >= 0) restGlobal[i].translation() else null }

        /** Bir eksene 0.8'den fazla yakın vektörü o eksene oturtur. */
        fun snap(v: Vec3): Vec3 = when {
            // On ties x wins over y, and z is reached only when neither x nor y qualifies; (0.1,
            // 0.9, 0.3) becomes (0, 1, 0).
            abs(v.x) >= abs(v.y) && abs(v.x) >= abs(v.z) && abs(v.x) > 0.8f -> Vec3(sign(v.x), 0f, 0f)
            abs(v.y) >= abs(v.x) && abs(v.y) >= abs(v.z) && abs(v.y) > 0.8f -> Vec3(0f, sign(v.y), 0f)
            abs(v.z) > 0.8f -> Vec3(0f, 0f, sign(v.z))
            else -> v
        }

        // --- Dinlenim pozundan tabanı kur ---
        val hips = pos(HumanBone.HIPS) ?: Vec3()
        val headPos = pos(HumanBone.HEAD) ?: pos(HumanBone.NECK) ?: hips + Vec3(0f, 1f, 0f)
        var up = (headPos - hips).let { if (it.len() > 1e-6f) it else Vec3(0f, 1f, 0f) }.normalized()
        val left = run {
            val lx = pos(HumanBone.LEFT_UPPER_LEG) ?: pos(HumanBone.LEFT_UPPER_ARM)
            val rx = pos(HumanBone.RIGHT_UPPER_LEG) ?: pos(HumanBone.RIGHT_UPPER_ARM)
            val leftRaw = if (lx != null && rx != null && (lx - rx).len() > 1e-6f) lx - rx else Vec3(1f, 0f, 0f)
            (leftRaw - up * leftRaw.dot(up)).takeIf { it.len() > 1e-6f }?.normalized() ?: Vec3(1f, 0f, 0f)
        }
        // Left was made perpendicular to the unsnapped up before this line. Snapping changes only
        // a mostly axial up, e.g. (0.1, 0.99, 0) becomes (0, 1, 0); a more slanted up stays exact.
        up = snap(up)
        val baseTilt = Quat.fromTo(up, Vec3(0f, 1f, 0f))
        // Left is flattened onto XZ and snapped; yaw is its angle there, e.g. (0, 0, 1) gives π/2.
        val leftY = baseTilt.rotate(left).let { Vec3(it.x, 0f, it.z).normalized() }.let { snap(it) }
        val baseYaw = Quat.axisAngle(0f, 1f, 0f, atan2(leftY.z, leftY.x))
        // Yaw is measured on the already tilted left vector, so the product has to apply the tilt
        // before the yaw.
        basis = (baseYaw * baseTilt).normalized()
        basisInv = basis.inverse()

        // --- Rest frame'leri (eşlenmiş kemik → kanonik dinlenim rotasyonu) ---
        for (b in HumanBone.entries) {
            val n = map[b]; if (n < 0) continue
            val wld = (basis * restGlobal[n].rotation()).normalized()
            val here = basis.rotate(restGlobal[n].translation())
            val toward = CHAIN[b].orEmpty().firstOrNull { map[it] >= 0 }
                ?.let { basis.rotate(restGlobal[map[it]].translation()) }
                ?: weightedCentroid(n)?.let { basis.rotate(it) }
            val targetCanon = toward?.let { it - here }?.takeIf { it.len() > 1e-6f }
            // Kemik yönü, kemiğin kanonik T-poz yönüne döndürülür.
            val q = if (targetCanon != null && b in CORRECTED) {
                (Quat.fromTo(targetCanon.normalized(), b.tDir) * wld).normalized()
            } else alignedFromParent(b, wld)
            // alignedFromParent only sees canonRest entries this loop has already filled, so a
            // parent listed after its child in HumanBone.entries is skipped and the search moves
            // further up.
            canonRest[b.ordinal] = q
            canonRestInv[b.ordinal] = q.inverse()
        }

        // --- Gövde yüksekliği normalizasyonu ---
        restHips = basis.rotate(hips)
        val upLeg = pos(HumanBone.LEFT_UPPER_LEG)?.let { basis.rotate(it).y } ?: restHips.y
        val minY = restMinY()
        val cand1 = restHips.y - minY
        // Kalça, bacak başlangıcına göre anlamlı yükseklikteyse kalça yüksekliği,
        // değilse bacak başlangıcının yüksekliği kullanılır.
        val reliable = cand1 > 0.2f * (upLeg - minY + 1e-4f) && cand1 > 1e-4f
        // The 0.001 floor keeps the divisions in extract and apply away from zero.
        hipHeight = max(if (reliable) cand1 else upLeg - minY, 0.001f)
    }

    /** Bu düğüme 0.5'ten büyük ağırlıkla bağlı köşelerin dinlenim pozundaki
     *  merkezi; 4'ten az köşe varsa null. */
    private fun weightedCentroid(node: Int): Vec3? {
        var sx = 0.0; var sy = 0.0; var sz = 0.0; var n = 0
        for (d in asset.nodes) {
            if (d.mesh < 0) continue
            val skin = asset.skins.getOrNull(d.skin) ?: continue
            val ji = skin.joints.indexOf(node); if (ji < 0) continue
            // Rest global times inverse bind maps bind-space vertex positions into the rest world,
            // as in glTF skinning.
            val jm = Array(skin.joints.size) { k -> restGlobal[skin.joints[k]] * skin.ibm[k] }
            for (p in asset.meshes[d.mesh].prims) {
                val js = p.joints ?: continue; val ws = p.weights ?: continue
                for (v in 0 until p.vertexCount) for (k in 0 until 4) {
                    // Joint indices point into skin.joints, so they are compared with ji rather
                    // than the node index; each vertex has four influences.
                    if (js[v * 4 + k].toInt() == ji && ws[v * 4 + k] > 0.5f) {
                        val q = jm[ji].transformPoint(
                            Vec3(p.pos[v * 3], p.pos[v * 3 + 1], p.pos[v * 3 + 2]))
                        sx += q.x; sy += q.y; sz += q.z; n++
                    }
                }
            }
        }
        if (n < 4) return null
        return Vec3((sx / n).toFloat(), (sy / n).toFloat(), (sz / n).toFloat())
    }

    /** Kemiğin kanonik rotasyonunu en yakın eşlenmiş ebeveynin kanonik
     *  rotasyonuna göre hizalar; böyle bir ebeveyn yoksa rotasyon aynen kalır. */
    private fun alignedFromParent(b: HumanBone, wld: Quat): Quat {
        var p = b.parentBone
        while (p != null) {
            val pn = map[p]; val pc = canonRest[p.ordinal]
            if (pn >= 0 && pc != null) {
                val pw = (basis * restGlobal[pn].rotation()).normalized()
                // Carries the parent's rest correction over while keeping this bone's rest offset
                // from the parent. An uncorrected parent has pc equal to pw, so wld comes back
                // unchanged.
                return (pc * pw.inverse() * wld).normalized()
            }
            p = p.parentBone
        }
        return wld
    }

    /** Global matrislerden kanonik insan pozunu (kemik dönüşleri ve
     *  normalize kalça konumu) çıkarır. */
    fun extract(globals: Array<Mat4>, out: HumanPose) {
        out.clear()
        for (b in HumanBone.entries) {
            val n = map[b]; if (n < 0) continue
            val ci = canonRestInv[b.ordinal] ?: continue
            // Inverse of apply: apply rebuilds the canonical world rotation as rot times
            // canonRest, so the two round-trip.
            out.rot[b.ordinal] = ((basis * globals[n].rotation()).normalized() * ci).normalized()
        }
        val h = map[HumanBone.HIPS]
        if (h >= 0) {
            val wp = basis.rotate(globals[h].translation())
            // Hips become an offset from rest in hip heights, with y shifted so the rest pose
            // reads 1; with hipHeight 0.9, dropping 0.45 gives y 0.5.
            out.hips = Vec3(
                (wp.x - restHips.x) / hipHeight,
                1f + (wp.y - restHips.y) / hipHeight,
                (wp.z - restHips.z) / hipHeight,
            )
        }
    }

    /** İnsan pozunu iskeletin yerel dönüşlerine ve kalça konumuna uygular. */
    fun apply(hp: HumanPose, pose: Pose) {
        val globals = arrayOfNulls<Mat4>(asset.nodes.size)
        // Parents come before children in order, so globals[node.parent] is already rebuilt; a
        // missing parent entry falls back to identity.
        for (i in order) {
            val node = asset.nodes[i]
            val pg = if (node.parent >= 0) globals[node.parent] ?: Mat4() else Mat4()
            val b = boneOf[i]
            if (b != null) {
                val q = hp.rot[b.ordinal]; val c = canonRest[b.ordinal]
                // Nodes with a fixed matrix keep it; only TRS nodes get rotation or hip
                // translation written.
                if (q != null && c != null && node.matrix == null) {
                    // İstenen kanonik dünya rotasyonu, ebeveynin global rotasyonuna göre yerele çevrilir.
                    val wantCanon = (q * c).normalized()
                    val pwInv = pg.rotation().inverse()
                    // basisInv takes the wanted rotation back to world space, and the parent's
                    // inverse rotation makes it local.
                    pose.r[i] = (pwInv * (basisInv * wantCanon).normalized()).normalized()
                }
                if (b == HumanBone.HIPS && node.matrix == null) {
                    hp.hips?.let { h ->
                        val wp = Vec3(restHips.x + h.x * hipHeight, restHips.y + (h.y - 1f) * hipHeight, restHips.z + h.z * hipHeight)
                        pose.t[i] = pg.inverse().transformPoint(basisInv.rotate(wp))
                    }
                }
            }
            // Globals are rebuilt from the new locals so that children are solved against their
            // parent's updated rotation.
            val local = node.matrix ?: Mat4.fromTRS(pose.t[i], pose.r[i], pose.s[i])
            globals[i] = pg * local
        }
    }

    /** Eklemin kanonik uzaydaki konumu; kemik eşlenmemişse null. */
    fun jointWorld(globals: Array<Mat4>, b: HumanBone): Vec3? {
        val i = map[b]; return if (i >= 0) basis.rotate(globals[i].translation()) else null
    }

    /** Modeli kanonik tabana döndürüp en alt noktasını y = 0'a oturtan matris. */
    fun normMatrix(): Mat4 {
        val my = restMinY()
        // Rotates into the basis first, then lifts by the lowest rotated bound so the model stands
        // on y = 0.
        return Mat4.translation(0f, -my, 0f) * Mat4.fromTRS(Vec3(), basis, Vec3(1f, 1f, 1f))
    }

    private fun restMinY(): Float {
        val (a, bb) = asset.bounds
        var mn = Float.MAX_VALUE
        for (cx in 0..1) for (cy in 0..1) for (cz in 0..1) {
            // Rotates all eight corners of the bounding box because after rotation the lowest
            // point can be any corner.
            val wp = basis.rotate(Vec3(if (cx == 0) a.x else bb.x, if (cy == 0) a.y else bb.y, if (cz == 0) a.z else bb.z))
            mn = min(mn, wp.y)
        }
        return if (mn == Float.MAX_VALUE) 0f else mn
    }

}
