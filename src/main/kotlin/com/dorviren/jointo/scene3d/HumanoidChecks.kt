/*
 * Runs self-checks for automatic humanoid bone mapping. skeleton builds a synthetic glTF armature
 * from HumanRest rest positions under a naming scheme the caller supplies. mapping feeds such
 * armatures, plus a few bundled assets, to HumanoidMap.auto and HumanoidMap.withManual. Each
 * scenario asserts the detected scheme and the node names chosen for core bones through expect,
 * which throws on the first mismatch. Scenarios run in sequence, each appending a label, and the
 * joined labels are returned only when every check passes.
 */
package com.dorviren.jointo.scene3d

import kotlin.math.abs

/** Otomatik insansı eşlemeyi çeşitli karkaslar üzerinde test eder. */
object HumanoidChecks {

    /**
     * Verilen isimlendirme şemasıyla insan iskeleti kurar: dinlenme konumları
     * [HumanRest]'ten gelir, adı olmayan kemikler atlanır, ofsetler [unit] (örn.
     * Mixamo için 100 = cm) ile çarpılır. [rootRot] kök dönüşünü (örn. Z-yukarı),
     * [ext] glTF uzantılarını (örn. VRM humanoid haritası) verir; [extra] kökün
     * altına "dekoy" düğümler (IK_Foot_L gibi) ekler.
     */
    fun skeleton(
        name: (HumanBone) -> String?,
        unit: Float = 1f,
        rootRot: Quat = Quat(),
        ext: org.json.JSONObject? = null,
        extra: List<String> = emptyList(),
    ): GltfAsset {
        // Rest positions are treated as world-space joint positions; a bone is built only when it
        // has both a name and a rest position, so a scheme returning null for a bone simply leaves
        // it out.
        val pos = HumanRest.jointPositions()
        val bones = HumanBone.entries.filter { name(it) != null && pos[it] != null }
        val nodes = ArrayList<GNode>()
        val idx = HashMap<HumanBone, Int>()
        // Node 0 is always the root; bone i of the filtered list becomes node i + 1, which the
        // second pass relies on when it maps a node index back to bones[i - 1].
        nodes += GNode("Armature", IntArray(0), -1, -1,
            Vec3(), rootRot, Vec3(1f, 1f, 1f), null)
        for (b in bones) {
            idx[b] = nodes.size
            nodes += GNode(name(b)!!, IntArray(0), -1, -1,
                Vec3(), Quat(), Vec3(1f, 1f, 1f), null)
        }
        // The first pass only fixes names and indices; translations and child lists are filled in
        // below, once every bone's node index is known.
        val children = HashMap<Int, MutableList<Int>>()
        val built = ArrayList<GNode>()
        for ((i, n) in nodes.withIndex()) {
            if (i == 0) { built += n; continue }
            val b = bones[i - 1]
            var p = b.parentBone
            // Ancestors that were not built are skipped, so a bone attaches to its nearest built
            // ancestor, or to the root (index 0) when none exists.
            while (p != null && idx[p] == null) p = p.parentBone
            val pi = p?.let { idx[it] } ?: 0
            // The local offset is the world difference to the parent, scaled by unit; bones carry
            // identity rotations, so offsets sum back to the rest positions under the root. With
            // unit 100, a child at y 1.0 under a parent at y 0.9 gets y 10; root-attached bones
            // measure from the origin.
            val wp = pos[b]!!; val pp = if (pi == 0) Vec3() else pos[bones[pi - 1]]!!
            children.getOrPut(pi) { ArrayList() }.add(i)
            built += GNode(n.name, IntArray(0), -1, -1,
                (wp - pp) * unit, Quat(), Vec3(1f, 1f, 1f), null)
        }
        // Decoys get zero translation and are appended after all bones, so they never shift bone
        // indices.
        for (e in extra) {   // dekoy düğümler kökün altına — yanıltıcı isimler için
            children.getOrPut(0) { ArrayList() }.add(built.size)
            built += GNode(e, IntArray(0), -1, -1, Vec3(), Quat(), Vec3(1f, 1f, 1f), null)
        }
        // Nodes are rebuilt once more to attach the collected child arrays; index 0 takes rootRot,
        // the rest keep identity rotation.
        val finalNodes = built.mapIndexed { i, n -> GNode(n.name, children[i]?.toIntArray() ?: IntArray(0),
            n.mesh, n.skin, n.t, if (i == 0) rootRot else n.r, n.s, null) }
        // Parent links are filled from the child arrays only after the whole list exists, since a
        // child can have a lower or higher index than its parent.
        finalNodes.forEachIndexed { i, n -> n.children.forEach { finalNodes[it].parent = i } }
        // The scene has the single root node 0; every other asset list is empty, and ext becomes
        // the asset's glTF extensions.
        return GltfAsset("iskelet", finalNodes, intArrayOf(0), emptyList(), emptyList(),
            emptyList(), emptyList(), emptyList()).also { it.extensions = ext }
    }

    // ===== iskeletler =====
    /** Mixamo: mixamorig:<Kemik>; [prefix] boş ya da başka önek. İsimler Mixamo şeması. */
    private fun mixamoName(b: HumanBone, prefix: String): String? {
        // Covers 24 bones: torso, limbs, toes and one finger per hand (left index proximal, right
        // thumb metacarpal), which mapping uses to verify finger detection; any other bone returns
        // null and is left out.
        val core = mapOf(
            HumanBone.HIPS to "Hips", HumanBone.SPINE to "Spine", HumanBone.CHEST to "Spine1",
            HumanBone.UPPER_CHEST to "Spine2", HumanBone.NECK to "Neck", HumanBone.HEAD to "Head",
            HumanBone.LEFT_SHOULDER to "LeftShoulder", HumanBone.LEFT_UPPER_ARM to "LeftArm",
            HumanBone.LEFT_LOWER_ARM to "LeftForeArm", HumanBone.LEFT_HAND to "LeftHand",
            HumanBone.RIGHT_SHOULDER to "RightShoulder", HumanBone.RIGHT_UPPER_ARM to "RightArm",
            HumanBone.RIGHT_LOWER_ARM to "RightForeArm", HumanBone.RIGHT_HAND to "RightHand",
            HumanBone.LEFT_UPPER_LEG to "LeftUpLeg", HumanBone.LEFT_LOWER_LEG to "LeftLeg",
            HumanBone.LEFT_FOOT to "LeftFoot", HumanBone.LEFT_TOES to "LeftToeBase",
            HumanBone.RIGHT_UPPER_LEG to "RightUpLeg", HumanBone.RIGHT_LOWER_LEG to "RightLeg",
            HumanBone.RIGHT_FOOT to "RightFoot", HumanBone.RIGHT_TOES to "RightToeBase",
            HumanBone.LEFT_INDEX_PROXIMAL to "LeftHandIndex1", HumanBone.RIGHT_THUMB_METACARPAL to "RightHandThumb1",
        )
        // The prefix is concatenated as is, so an empty prefix yields bare names such as Hips.
        return core[b]?.let { "$prefix$it" }
    }

    // ===== assert =====
    private fun expect(a: GltfAsset, r: HumanoidMap.Result, want: Map<HumanBone, String>, label: String) {
        // check throws IllegalStateException carrying the label, which aborts mapping at the first
        // failure.
        check(r.humanoid) { "$label: insansı tanınmadı" }
        for ((b, n) in want) {
            // A negative index means the bone was not mapped; it becomes null and fails the
            // comparison with the expected name.
            val idx = r.get(b); val got = if (idx >= 0) a.nodes[idx].name else null
            check(got == n) { "$label: ${b.id} → $got (beklenen $n)" }
        }
    }

    /** Tüm şemaları çalıştırır; başarı dizgisini döndürür, bozulursa IllegalStateException. */
    fun mapping(): String {
        val out = ArrayList<String>()
        // Bones compared by name in each named-scheme scenario; every scenario's name table must
        // contain all of them, since the expectation maps use !!.
        val core = listOf(HumanBone.HIPS, HumanBone.CHEST, HumanBone.HEAD, HumanBone.LEFT_UPPER_ARM,
            HumanBone.RIGHT_LOWER_ARM, HumanBone.LEFT_UPPER_LEG, HumanBone.RIGHT_FOOT)
        // 1) Mixamo — önekli / önsüz, cm ölçeği
        for (prefix in listOf("mixamorig:", "mixamorig1:", "")) {
            // Each prefix variant, including none, must still be identified as the mixamo scheme
            // at unit 100.
            val a = skeleton({ mixamoName(it, prefix) }, unit = 100f)
            val r = HumanoidMap.auto(a)
            check(r.scheme == "mixamo") { "Mixamo '$prefix' tanınmadı (${r.scheme})" }
            expect(a, r, core.associateWith { mixamoName(it, prefix)!! }, "Mixamo '$prefix'")
            // parmaklar da eşlendi mi
            check(r.get(HumanBone.LEFT_INDEX_PROXIMAL) >= 0 && r.get(HumanBone.RIGHT_THUMB_METACARPAL) >= 0) {
                "Mixamo parmakları eşlenmedi"
            }
        }
        out += "Mixamo ×3 önek"
        // 2) Z yukarı Mixamo + cm → doğru eksen + ölçek
        run {
            // A rotation of -π/2 about X on the root; the checks then expect HumanRig world joints
            // with the head more than 30 units above the hips, the left upper arm on +X, and a hip
            // height within 15 of 100.
            val upright = Quat.axisAngle(1f, 0f, 0f, -kotlin.math.PI.toFloat() / 2f) // Z yukarı
            val a = skeleton({ mixamoName(it, "mixamorig:") }, unit = 100f, rootRot = upright)
            val rig = HumanRig.of(a) ?: error("Z yukarı Mixamo iskeleti kurulamadı")
            // Globals come from the rest pose with an identity parent matrix.
            val g = Pose(a).globals(Mat4())
            val head = rig.jointWorld(g, HumanBone.HEAD)!!
            val hips = rig.jointWorld(g, HumanBone.HIPS)!!
            check(head.y > hips.y + 30f) { "Z yukarı dosyada baş yukarıda değil" }
            val l = rig.jointWorld(g, HumanBone.LEFT_UPPER_ARM)!!
            val rr = rig.jointWorld(g, HumanBone.RIGHT_UPPER_ARM)!!
            check(l.x > rr.x) { "sol kol +X'te değil" }
            check(abs(rig.hipHeight - 100f) < 15f) { "kalça yüksekliği ${rig.hipHeight} (≈100 cm beklenirdi)" }
        }
        out += "Z yukarı + cm normalleştirme"
        // 3) VRM 1.0 humanoid haritası
        run {
            val names = HashMap<HumanBone, String>()
            // Neutral names J_0, J_1 and so on carry no scheme hint, so the mapping has to come
            // from the VRM extension.
            HumanBone.BODY.forEachIndexed { i, b -> names[b] = "J_$i" }
            // önce düğüm indislerini öğrenmek için bir taslak (eşleme sonra)
            val a0 = skeleton({ names[it] })
            val idx = a0.nodes.withIndex().associate { (i, n) -> n.name to i }
            val hb = org.json.JSONObject()
            // VRM 1.0 form: an object keyed by bone id, each value holding the node index.
            for ((b, n) in names) hb.put(b.id, org.json.JSONObject().put("node", idx[n]))
            val a1 = skeleton({ names[it] }, ext = org.json.JSONObject()
                .put("VRMC_vrm", org.json.JSONObject().put("humanoid", org.json.JSONObject().put("humanBones", hb))))
            val r1 = HumanoidMap.auto(a1)
            check(r1.scheme == "vrm1") { "VRM 1.0 tanınmadı (${r1.scheme})" }
            expect(a1, r1, core.associateWith { names[it]!! }, "VRM1")
            // VRM 0.x
            val arr = org.json.JSONArray()
            // VRM 0.x form: an array of entries, each carrying a bone id and a node index.
            for ((b, n) in names) arr.put(org.json.JSONObject().put("bone", b.id).put("node", idx[n]))
            val a2 = skeleton({ names[it] }, ext = org.json.JSONObject()
                .put("VRM", org.json.JSONObject().put("humanoid", org.json.JSONObject().put("humanBones", arr))))
            val r2 = HumanoidMap.auto(a2)
            check(r2.scheme == "vrm0") { "VRM 0.x tanınmadı (${r2.scheme})" }
            expect(a2, r2, core.associateWith { names[it]!! }, "VRM0")
        }
        out += "VRM 0/1"
        // 4) UAL / UE5 Mannequin (snake_case)
        run {
            val ue = mapOf(HumanBone.HIPS to "pelvis", HumanBone.SPINE to "spine_01", HumanBone.CHEST to "spine_02",
                HumanBone.UPPER_CHEST to "spine_03", HumanBone.NECK to "neck_01", HumanBone.HEAD to "Head",
                HumanBone.LEFT_SHOULDER to "clavicle_l", HumanBone.LEFT_UPPER_ARM to "upperarm_l",
                HumanBone.LEFT_LOWER_ARM to "lowerarm_l", HumanBone.LEFT_HAND to "hand_l",
                HumanBone.RIGHT_SHOULDER to "clavicle_r", HumanBone.RIGHT_UPPER_ARM to "upperarm_r",
                HumanBone.RIGHT_LOWER_ARM to "lowerarm_r", HumanBone.RIGHT_HAND to "hand_r",
                HumanBone.LEFT_UPPER_LEG to "thigh_l", HumanBone.LEFT_LOWER_LEG to "calf_l",
                HumanBone.LEFT_FOOT to "foot_l", HumanBone.RIGHT_UPPER_LEG to "thigh_r",
                HumanBone.RIGHT_LOWER_LEG to "calf_r", HumanBone.RIGHT_FOOT to "foot_r")
            // Bones absent from ue, such as toes and fingers, are skipped by skeleton.
            val a = skeleton({ ue[it] })
            val r = HumanoidMap.auto(a)
            check(r.scheme == "ual") { "UAL tanınmadı (${r.scheme})" }
            expect(a, r, core.associateWith { ue[it]!! }, "UAL")
            out += "UAL"
        }
        // 5) dekoylarla sezgisel tam eşleme — yanlış IK/kontrol kemiklerini seçmeme
        run {
            val gen = mapOf(HumanBone.HIPS to "Pelvis", HumanBone.SPINE to "Spine_Lower", HumanBone.CHEST to "Chest",
                HumanBone.NECK to "Neck", HumanBone.HEAD to "Head_Top", HumanBone.LEFT_SHOULDER to "L_Clavicle",
                HumanBone.LEFT_UPPER_ARM to "L_UpperArm", HumanBone.LEFT_LOWER_ARM to "L_Forearm",
                HumanBone.LEFT_HAND to "L_Hand", HumanBone.RIGHT_SHOULDER to "R_Clavicle",
                HumanBone.RIGHT_UPPER_ARM to "R_UpperArm", HumanBone.RIGHT_LOWER_ARM to "R_Forearm",
                HumanBone.RIGHT_HAND to "R_Hand", HumanBone.LEFT_UPPER_LEG to "L_Thigh", HumanBone.LEFT_LOWER_LEG to "L_Calf",
                HumanBone.LEFT_FOOT to "L_Foot", HumanBone.RIGHT_UPPER_LEG to "R_Thigh", HumanBone.RIGHT_LOWER_LEG to "R_Calf",
                HumanBone.RIGHT_FOOT to "R_Foot")
            // Names follow no listed scheme and the decoys IK_Foot_L and Root_Ctrl sit under the
            // root; the scheme is not checked, only that core bones map to the real bones and not
            // to the decoys.
            val a = skeleton({ gen[it] }, extra = listOf("IK_Foot_L", "Root_Ctrl"))
            val r = HumanoidMap.auto(a)
            expect(a, r, core.associateWith { gen[it]!! }, "sezgi")
            // The label reports how many bones the heuristic mapped.
            out += "sezgi (${r.count} kemik)"
        }
        // 6) elle düzeltme override eder
        run {
            val a = skeleton({ mixamoName(it, "mixamorig:") })
            // The manual entry is keyed by bone id and names a node, and it must override the
            // automatic mapping for the same bone.
            val r = HumanoidMap.withManual(a, HumanoidMap.auto(a), mapOf("leftHand" to "mixamorig:LeftForeArm"))
            check(a.nodes[r.get(HumanBone.LEFT_HAND)].name == "mixamorig:LeftForeArm") { "elle eşleme uygulanmadı" }
            out += "elle düzeltme"
        }
        // 7) paketli Kenney/KayKit/UAL dosyaları doğru şemayı veriyor
        for ((id, scheme) in listOf("char.kenney_a" to "kenney", "char.knight" to "kaykit", "char.mannequin" to "ual")) {
            // A missing catalog id throws NullPointerException and an unloadable asset throws
            // through error; both the scheme and the humanoid flag must match.
            val item = Catalog3D.byId(id)!!
            val a = Assets3D.get(item.src) ?: error("$id yüklenemedi")
            val r = HumanoidMap.auto(a)
            check(r.scheme == scheme && r.humanoid) { "$id → ${r.scheme}" }
        }
        out += "Kenney/KayKit/UAL dosyaları"
        // Reached only if every check passed; labels appear in scenario order, joined with commas.
        return out.joinToString(", ")
    }
}
