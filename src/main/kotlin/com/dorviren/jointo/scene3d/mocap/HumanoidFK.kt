package com.dorviren.jointo.scene3d.mocap

import java.util.HashMap

/**
 * İleri kinematik: kök konum/rotasyonu + yerel eklem rotasyonlarından (parent→child zinciri)
 * eklem dünya rotasyonlarını, eklem başı konumlarını ve dal uçlarının konumlarını hesaplar.
 *
 * Eklem başı konumu, parent konumuna parent'in dünya rotasyonuyla döndürülmüş ofset eklenerek bulunur.
 */
object HumanoidFK {

    class Result(
        /** Eklem dünya rotasyonları. */
        val rot: Map<String, Quat>,
        /** Eklem BAŞI dünya konumları (metre) + "<kemik>_tip" dalı uçları. */
        val pos: Map<String, Vec3>,
    )

    /**
     * @param root dünya uzayındaki kök noktası
     * @param rootRot kökün dünya rotasyonu
     * @param local yerel eklem rotasyonları; eksik olanlar birim rotasyon kabul edilir
     */
    fun solve(
        root: Vec3,
        rootRot: Quat,
        local: Map<String, Quat>,
        prop: HumanoidProportions,
    ): Result {
        val rot = HashMap<String, Quat>()
        val pos = HashMap<String, Vec3>()
        /**
         * Parents must come before their children in this iteration. Otherwise rot[parent] is
         * still absent and the !! throws.
         */
        for ((bone, parent) in HumanBones.PARENT) {
            if (parent == null) {
                rot[bone] = rootRot
                pos[bone] = root
            } else {
                val pr = rot[parent]!!
                val l = local[bone] ?: Quat.IDENTITY
                rot[bone] = pr * l
                // The offset is turned by the parent's world rotation, not the bone's own, so a
                // bone's rotation moves only its children and its tip.
                pos[bone] = pos[parent]!! + pr * prop.offset(bone)
            }
        }
        // dal uçları: eklemin kendi dünya rotasyonuyla döndürülmüş tip vektörü
        for ((bone, tip) in prop.tips) {
            // A tip whose bone is missing from PARENT throws here.
            pos[bone + "_tip"] = pos[bone]!! + rot[bone]!! * tip
        }
        return Result(rot, pos)
    }
}
