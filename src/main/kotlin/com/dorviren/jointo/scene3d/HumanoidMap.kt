/*
 * Maps glTF nodes to HumanBone slots. A Result holds one node index per HumanBone ordinal, with -1
 * for an unmapped slot, plus a scheme label. auto tries VRM extension data first, then the name
 * tables (Mixamo only when detected, then UAL, then KayKit), then Kenney part names, and finally
 * the heuristic; the first candidate that passes the humanoid check is returned. withManual then
 * layers user picks over any Result. The finger tables and the heuristic depend on HumanBone
 * keeping finger bones in runs of three, starting at each side's thumb metacarpal.
 */
package com.dorviren.jointo.scene3d

/**
 * glTF iskeletindeki düğümleri insan kemiklerine eşler: önce VRM içsel eşlemesi,
 * sonra bilinen isim şemaları (Mixamo/UAL/KayKit/Kenney), en son sezgisel tahmin.
 */
object HumanoidMap {

    /** Sonuç: HumanBone ordinal'ı başına node indeksi veya -1. */
    class Result(val nodes: IntArray, val scheme: String) {
        /**
         * Returns the node index stored for the bone, or -1 when the bone is unmapped.
         */
        operator fun get(b: HumanBone) = nodes[b.ordinal]
        /**
         * Requires hips and head plus at least one upper arm and one upper leg, so a map with only
         * a left arm and a right leg still passes.
         */
        val humanoid: Boolean
            get() = this[HumanBone.HIPS] >= 0 && this[HumanBone.HEAD] >= 0 &&
                (this[HumanBone.LEFT_UPPER_ARM] >= 0 || this[HumanBone.RIGHT_UPPER_ARM] >= 0) &&
                (this[HumanBone.LEFT_UPPER_LEG] >= 0 || this[HumanBone.RIGHT_UPPER_LEG] >= 0)
        val count: Int get() = nodes.count { it >= 0 }
    }

    /**
     * Şemaları sırayla dener; insan iskeleti veren ilk şema kazanır.
     * Hiçbiri tutmazsa sezgisel eşleme döner.
     */
    fun auto(a: GltfAsset): Result {
        vrm(a)?.let { return it }
        // Takes the deduplicated union of joints from every skin; toSet keeps first-seen order,
        // and that order later decides which node wins a contested bone.
        val joints = a.skins.flatMap { it.joints.toList() }.toSet()
        // With no skins, or only empty joint lists, every node is a candidate.
        val p = joints.ifEmpty { a.nodes.indices.toSet() }
        val names = p.associateWith { a.nodes[it].name }
        // Ad tablosu eşlemesi; aynı kemiğe ilk düşen node kalır.
        fun table(t: Map<String, HumanBone>, key: (String) -> String, scheme: String): Result? {
            val out = IntArray(HumanBone.entries.size) { -1 }
            // Walks names in the insertion order of p, and the first node that hits a bone keeps
            // it.
            for ((i, n) in names) t[key(n)]?.let { if (out[it.ordinal] < 0) out[it.ordinal] = i }
            val r = Result(out, scheme)
            return if (r.humanoid) r else null
        }
        // The Mixamo table is tried only when detection passes, and its keys are case-sensitive
        // after prefix stripping.
        if (isMixamo(names.values))
            table(MIXAMO, { stripPrefix(it) }, "mixamo")?.let { return it }
        // UAL and KayKit keys are all lowercase, so the stripped name is lowercased before lookup.
        table(UAL, { stripPrefix(it).lowercase() }, "ual")?.let { return it }
        table(KAYKIT, { stripPrefix(it).lowercase() }, "kaykit")?.let { return it }
        // Kenney: tüm düğümler adıyla taranır.
        val k = IntArray(HumanBone.entries.size) { -1 }
        // Unlike the tables above, Kenney matching scans every node, not just the skin joints, and
        // uses the raw lowercased name without stripping prefixes.
        a.nodes.forEachIndexed { i, n -> KENNEY[n.name.lowercase()]?.let { if (k[it.ordinal] < 0) k[it.ordinal] = i } }
        Result(k, "kenney").also { if (it.humanoid) return it }
        // The heuristic result is returned even when it is not humanoid.
        return heuristic(a, p)
    }

    /**
     * [base]'i kullanıcının kemik-id → node-adı seçimleriyle üstüne yazar.
     * Boş ad kemiği kaldırır; bulunamayan ad da -1 verir.
     */
    fun withManual(a: GltfAsset, base: Result, map: Map<String, String>): Result {
        // An empty map returns base itself, keeping its scheme without the manual suffix.
        if (map.isEmpty()) return base
        // Works on a copy so that base stays unchanged.
        val nodes = base.nodes.copyOf()
        for ((id, nodeName) in map) {
            // Ids that HumanBone does not recognise are skipped.
            val b = HumanBone.byId(id) ?: continue
            // With duplicate node names the first match wins, and a name that is not found gives
            // -1, the same as clearing the bone.
            nodes[b.ordinal] = if (nodeName.isNotEmpty()) a.nodes.indexOfFirst { it.name == nodeName } else -1
        }
        return Result(nodes, base.scheme + "+elle")
    }

    // ---- Bilinen kemik adları → insan kemiği tabloları ----
    private val MIXAMO = mapOf(
        "Hips" to HumanBone.HIPS, "Spine" to HumanBone.SPINE, "Spine1" to HumanBone.CHEST,
        "Spine2" to HumanBone.UPPER_CHEST, "Neck" to HumanBone.NECK, "Head" to HumanBone.HEAD,
        "LeftShoulder" to HumanBone.LEFT_SHOULDER, "LeftArm" to HumanBone.LEFT_UPPER_ARM,
        "LeftForeArm" to HumanBone.LEFT_LOWER_ARM, "LeftHand" to HumanBone.LEFT_HAND,
        "RightShoulder" to HumanBone.RIGHT_SHOULDER, "RightArm" to HumanBone.RIGHT_UPPER_ARM,
        "RightForeArm" to HumanBone.RIGHT_LOWER_ARM, "RightHand" to HumanBone.RIGHT_HAND,
        "LeftUpLeg" to HumanBone.LEFT_UPPER_LEG, "LeftLeg" to HumanBone.LEFT_LOWER_LEG,
        "LeftFoot" to HumanBone.LEFT_FOOT, "LeftToeBase" to HumanBone.LEFT_TOES,
        "RightUpLeg" to HumanBone.RIGHT_UPPER_LEG, "RightLeg" to HumanBone.RIGHT_LOWER_LEG,
        "RightFoot" to HumanBone.RIGHT_FOOT, "RightToeBase" to HumanBone.RIGHT_TOES
    ) + fingers("Left", "LeftHand", HumanBone.LEFT_THUMB_METACARPAL) +
        fingers("Right", "RightHand", HumanBone.RIGHT_THUMB_METACARPAL)
    /**
     * The finger entries come from the thumb ordinal plus fingerIndex*3 + joint-1; for example,
     * "index_02_l" gives fi=1 and k=2, which is LEFT_THUMB_METACARPAL.ordinal + 4.
     */
    private val UAL = mapOf(
        "pelvis" to HumanBone.HIPS, "spine_01" to HumanBone.SPINE, "spine_02" to HumanBone.CHEST,
        "spine_03" to HumanBone.UPPER_CHEST, "neck_01" to HumanBone.NECK, "head" to HumanBone.HEAD,
        "clavicle_l" to HumanBone.LEFT_SHOULDER, "upperarm_l" to HumanBone.LEFT_UPPER_ARM,
        "lowerarm_l" to HumanBone.LEFT_LOWER_ARM, "hand_l" to HumanBone.LEFT_HAND,
        "clavicle_r" to HumanBone.RIGHT_SHOULDER, "upperarm_r" to HumanBone.RIGHT_UPPER_ARM,
        "lowerarm_r" to HumanBone.RIGHT_LOWER_ARM, "hand_r" to HumanBone.RIGHT_HAND,
        "thigh_l" to HumanBone.LEFT_UPPER_LEG, "calf_l" to HumanBone.LEFT_LOWER_LEG,
        "foot_l" to HumanBone.LEFT_FOOT, "ball_l" to HumanBone.LEFT_TOES,
        "thigh_r" to HumanBone.RIGHT_UPPER_LEG, "calf_r" to HumanBone.RIGHT_LOWER_LEG,
        "foot_r" to HumanBone.RIGHT_FOOT, "ball_r" to HumanBone.RIGHT_TOES
    ) + listOf("l" to HumanBone.LEFT_THUMB_METACARPAL, "r" to HumanBone.RIGHT_THUMB_METACARPAL).flatMap { (s, t0) ->
        listOf("thumb", "index", "middle", "ring", "pinky").flatMapIndexed { fi, f ->
            (1..3).map { k -> "${f}_0${k}_$s" to HumanBone.entries[t0.ordinal + fi * 3 + k - 1] }
        }
    }.toMap()
    /**
     * KayKit names have no upper chest or finger bones, so those slots stay -1 under this scheme.
     */
    private val KAYKIT = mapOf(
        "hips" to HumanBone.HIPS, "spine" to HumanBone.SPINE, "chest" to HumanBone.CHEST,
        "neck" to HumanBone.NECK, "head" to HumanBone.HEAD,
        "shoulder.l" to HumanBone.LEFT_SHOULDER, "upperarm.l" to HumanBone.LEFT_UPPER_ARM,
        "lowerarm.l" to HumanBone.LEFT_LOWER_ARM, "wrist.l" to HumanBone.LEFT_HAND,
        "shoulder.r" to HumanBone.RIGHT_SHOULDER, "upperarm.r" to HumanBone.RIGHT_UPPER_ARM,
        "lowerarm.r" to HumanBone.RIGHT_LOWER_ARM, "wrist.r" to HumanBone.RIGHT_HAND,
        "upperleg.l" to HumanBone.LEFT_UPPER_LEG, "lowerleg.l" to HumanBone.LEFT_LOWER_LEG,
        "foot.l" to HumanBone.LEFT_FOOT, "toes.l" to HumanBone.LEFT_TOES,
        "upperleg.r" to HumanBone.RIGHT_UPPER_LEG, "lowerleg.r" to HumanBone.RIGHT_LOWER_LEG,
        "foot.r" to HumanBone.RIGHT_FOOT, "toes.r" to HumanBone.RIGHT_TOES
    )

    // Kenney rig'lerinde yalnız kaba parçalar vardır.
    private val KENNEY = mapOf(
        "root" to HumanBone.HIPS, "torso" to HumanBone.SPINE, "head" to HumanBone.HEAD,
        "arm-left" to HumanBone.LEFT_UPPER_ARM, "arm-right" to HumanBone.RIGHT_UPPER_ARM,
        "leg-left" to HumanBone.LEFT_UPPER_LEG, "leg-right" to HumanBone.RIGHT_UPPER_LEG
    )

    /** Ad alanı ve Mixamo ön ekleri düşürülmüş kısa kemik adı. */
    fun stripPrefix(name: String): String =
        name.trim().substringAfterLast('|', name.trim())
            .let { if (':' in it) it.substringAfterLast(':', it) else it }
            .replace(Regex("^mixamorig\\d*_", RegexOption.IGNORE_CASE), "")
            .replace(Regex("^mixamorig\\d*(?=[A-Z])"), "")

    /**
     * Adlardan biri `mixamorig` ile başlıyorsa ya da ön ekler atıldıktan sonra
     * temel Mixamo kemik adları bulunuyorsa Mixamo iskeletidir.
     */
    fun isMixamo(names: Collection<String>) =
        names.any { it.lowercase().startsWith("mixamorig") } ||
            names.map { stripPrefix(it) }.containsAll(listOf("Hips", "Spine", "LeftUpLeg", "LeftArm", "LeftForeArm"))

    // Parmaklar: prefix + parmak adı + eklem (1..3); HumanBone sırası başparmaktan itibaren parmak başına üç kemik.
    private fun fingers(side: String, prefix: String, thumb0: HumanBone): Map<String, HumanBone> {
        val all = HumanBone.entries
        val base = thumb0.ordinal
        val out = HashMap<String, HumanBone>()
        // For example, "LeftHandIndex2" is Index (fi=1) joint 2, which maps to thumb0.ordinal +
        // 1*3 + 1 = thumb0 + 4.
        listOf("Thumb", "Index", "Middle", "Ring", "Pinky").forEachIndexed { fi, f ->
            for (k in 1..3) out["$prefix$f$k"] = all[base + fi * 3 + (k - 1)]
        }
        return out
    }

    /**
     * Returns null when there are no extensions or no humanoid bone data, or when the mapping read
     * fails the humanoid check.
     */
    private fun vrm(a: GltfAsset): Result? {
        val ext = a.extensions ?: return null
        val out = IntArray(HumanBone.entries.size) { -1 }
        val h1 = ext.optJSONObject("VRMC_vrm")?.optJSONObject("humanoid")?.optJSONObject("humanBones")
        // Once VRMC_vrm humanBones exists, its result is final: a non-humanoid map returns null
        // without trying the VRM 0.x data.
        if (h1 != null) {
            // Each key is a bone id whose object carries a node index; a missing object or node
            // gives -1.
            h1.keys().forEach { k -> HumanBone.byId(k)?.let { out[it.ordinal] = h1.optJSONObject(k)?.optInt("node", -1) ?: -1 } }
            return Result(out, "vrm1").takeIf { it.humanoid }
        }
        // VRM 0.x: "humanoid.humanBones" dizisi [{bone,node}]; başparmak adları VRM 1 adlarına kaydırılır.
        val arr = ext.optJSONObject("VRM")?.optJSONObject("humanoid")?.optJSONArray("humanBones") ?: return null
        for (i in 0 until arr.length()) {
            val b = arr.optJSONObject(i) ?: continue
            // The replacement order matters. If ThumbIntermediate were renamed first, the new
            // ThumbProximal would then be turned into ThumbMetacarpal as well.
            val id = b.optString("bone").replace("ThumbProximal", "ThumbMetacarpal").replace("ThumbIntermediate", "ThumbProximal")
            HumanBone.byId(id)?.let { out[it.ordinal] = b.optInt("node", -1) }
        }
        return Result(out, "vrm0").takeIf { it.humanoid }
    }

    /** Düğüm adından kaba kemik parçasını çıkarır; sıra önemlidir, ilk eşleşen kazanır. */
    private fun part(n: String): String? {
        // Removes left and right and turns separators into spaces. For example, "LeftLower_Arm"
        // becomes " lower arm" and matches "lower arm". Side is read separately by side().
        val s = n.lowercase().replace(Regex("(left|right)"), " ").replace(Regex("[._\\-:]"), " ")
        fun has(vararg w: String) = w.any { s.contains(it) }
        return when {
            // Finger names come before hand and wrist, so "LeftHandIndex1" becomes index rather
            // than hand.
            has("thumb") -> "thumb";    has("index") -> "index";    has("middle") -> "middle";  has("ring") -> "ring"
            has("pinky", "little") -> "little";  has("toe", "ball") -> "toes";  has("foot", "ankle") -> "foot"
            // Forearm and lowerarm forms are tested before "upperarm" and before the bare "arm"
            // check further down.
            has("forearm", "lowerarm", "lower arm", "elbow") -> "lowerArm"; has("upperarm", "upper arm") -> "upperArm"; has("hand", "wrist") -> "hand"
            has("clavicle", "shoulder", "collar") -> "shoulder";   has("calf", "shin", "knee", "lowerleg", "lower leg") -> "lowerLeg"
            // The specific thigh and upleg forms come before the bare "leg", which falls back to
            // lowerLeg, and the bare "arm" falls back to upperArm.
            has("thigh", "upleg", "upperleg", "upper leg") -> "upperLeg";   has("arm") -> "upperArm";  has("leg") -> "lowerLeg"
            has("pelvis", "hip") -> "hips"
            has("neck") -> "neck";  has("head") -> "head"
            // "upperchest" also contains "chest", so both map to chest here; upper chest is filled
            // only from the spine list.
            has("chest") -> "chest"; has("spine", "torso", "abdomen") -> "spine"
            else -> null
        }
    }

    // Köke olan ebeveyn derinliği (en fazla 256).
    private fun heuristicDepth(a: GltfAsset, i: Int): Int {
        var d = 0
        var k = a.nodes[i].parent
        // A parent of -1 ends the walk at the root, and the 256 cap keeps a cyclic parent chain
        // from looping forever.
        while (k >= 0 && d < 256) { d++; k = a.nodes[k].parent }
        return d
    }

    // Son çare: ad parçasına ve tarafa göre eşleme; köke yakın düğümler önce işlenir.
    private fun heuristic(a: GltfAsset, joints: Set<Int>): Result {
        val out = IntArray(HumanBone.entries.size) { -1 }
        val spines = ArrayList<Int>()
        // "left:index" / "right:thumb" → node'lar
        val fingerHits = HashMap<String, MutableList<Int>>()
        fun put(i: Int, id: String) {
            HumanBone.byId(id)?.let { if (out[it.ordinal] < 0) out[it.ordinal] = i }
        }
        // Shallower nodes come first, so an ancestor claims a bone before a deeper namesake;
        // sortedBy is stable, so equal depths keep joint-set order.
        for (i in joints.sortedBy { heuristicDepth(a, it) }) {
            val n = a.nodes[i].name
            val p = part(n) ?: continue
            val sd = side(n)
            // The prefix builds camel-case ids. For example, side L with part "upperArm" becomes
            // "left" + "UpperArm" = "leftUpperArm", which is passed to byId. Limbs and fingers
            // without a side are dropped.
            val pre = when (sd) { Side.L -> "left"; Side.R -> "right"; Side.C -> "" }
            when (p) {
                "thumb", "index", "middle", "ring", "little" -> if (sd != Side.C) fingerHits.getOrPut("$pre:$p") { ArrayList() }.add(i)
                "head", "hips", "neck" -> if (sd == Side.C) put(i, p)
                "chest" -> if (sd == Side.C) put(i, "chest")
                "spine" -> if (sd == Side.C) spines += i
                else -> if (sd != Side.C) put(i, pre + p.replaceFirstChar { it.uppercase() })
            }
        }
        // Spine nodes are in depth order. The first becomes SPINE, the second becomes CHEST unless
        // a chest was already named, and the third overwrites UPPER_CHEST.
        if (spines.isNotEmpty()) {
            out[HumanBone.SPINE.ordinal] = spines[0]
            if (out[HumanBone.CHEST.ordinal] < 0 && spines.size > 1) out[HumanBone.CHEST.ordinal] = spines[1]
            if (spines.size > 2) out[HumanBone.UPPER_CHEST.ordinal] = spines[2]
        }
        // Kalça yok ama sol üst bacak var → onun ebeveyni.
        if (out[HumanBone.HIPS.ordinal] < 0) {
            val lc = out[HumanBone.LEFT_UPPER_LEG.ordinal]
            // The hips can become -1 when the left upper leg is a root node.
            if (lc >= 0) out[HumanBone.HIPS.ordinal] = a.nodes[lc].parent
        }
        // Parmaklar: kökten uca doğru en fazla üç eklem.
        for ((key, idxs) in fingerHits) {
            // The key has the form "left:index", which gives the side prefix and the finger part.
            val (sd, f) = key.split(':')
            val names = when (f) {
                "thumb" -> listOf("ThumbMetacarpal", "ThumbProximal", "ThumbDistal")
                "little" -> listOf("LittleProximal", "LittleIntermediate", "LittleDistal")
                else -> {
                    val c = f.replaceFirstChar { it.uppercase() }
                    listOf(c + "Proximal", c + "Intermediate", c + "Distal")
                }
            }
            // The first three hits in depth order fill proximal to distal, extra hits are ignored,
            // and bones that are already mapped are kept.
            idxs.take(3).forEachIndexed { k, idx -> HumanBone.byId(sd + names[k])?.let { if (out[it.ordinal] < 0) out[it.ordinal] = idx } }
        }
        // This result is returned without a humanoid check.
        return Result(out, "sezgi")
    }

    private enum class Side { L, R, C }

    private fun side(n: String): Side {
        val s = n.lowercase()
        // Matches left as a separate token or suffix, such as "upperarm_l", "shoulder.l" or
        // "l_hand", and also any name containing "left".
        val l = Regex("(^|[^a-z])(left|l)([^a-z]|$)|^left|left$|_l$|\\.l$|^l_|^l\\.|\\bl\\b").containsMatchIn(s) || s.startsWith("left") || s.contains("left")
        val r = Regex("(^|[^a-z])(right|r)([^a-z]|$)|^right|right$|_r$|\\.r$|^r_|^r\\.|\\br\\b").containsMatchIn(s) || s.contains("right")
        // A name that matches both sides or neither is treated as centre. For example, "hips"
        // gives C, and "leftright" has both l and r true, so it gives C.
        return when { l && !r -> Side.L; r && !l -> Side.R; else -> Side.C }
    }
}
