/*
 * Names the humanoid bones as string constants, records each bone's parent in a map and lists
 * which bones get a solved rotation. PARENT keeps insertion order, and every bone there comes
 * after its parent, so walking its entries visits each chain from the root outward. mirrorName
 * swaps the left/right prefix to pair a bone with its opposite-side counterpart.
 */
package com.dorviren.jointo.scene3d.mocap

/**
 * VRM'in insansı kemik adları. [HumanoidPose] bu adlarla yazılır.
 */
object HumanBones {
    /** —— Gövde / baş zinciri (kökten uca). —— */
    const val HIPS = "hips"
    const val SPINE = "spine"
    const val CHEST = "chest"
    const val UPPER_CHEST = "upperChest"
    const val NECK = "neck"
    const val HEAD = "head"

    /** —— Sol kol. —— */
    const val L_SHOULDER = "leftShoulder"
    /**
     * The arm is solved from this bone down; the shoulder above has a PARENT entry but is absent
     * from SOLVED.
     */
    const val L_UPPER_ARM = "leftUpperArm"
    const val L_LOWER_ARM = "leftLowerArm"
    const val L_HAND = "leftHand"

    /** —— Sağ kol. —— */
    const val R_SHOULDER = "rightShoulder"
    const val R_UPPER_ARM = "rightUpperArm"
    const val R_LOWER_ARM = "rightLowerArm"
    const val R_HAND = "rightHand"

    /** —— Bacaklar. —— */
    const val L_UPPER_LEG = "leftUpperLeg"
    const val L_LOWER_LEG = "leftLowerLeg"
    const val L_FOOT = "leftFoot"
    /**
     * Toes have a parent entry but are not in SOLVED.
     */
    const val L_TOES = "leftToes"
    const val R_UPPER_LEG = "rightUpperLeg"
    const val R_LOWER_LEG = "rightLowerLeg"
    const val R_FOOT = "rightFoot"
    const val R_TOES = "rightToes"

    /** Her kemiğin ebeveyni (kökünki null). */
    val PARENT = linkedMapOf(
        HIPS to null,
        SPINE to HIPS,
        CHEST to SPINE,
        UPPER_CHEST to CHEST,
        NECK to UPPER_CHEST,
        HEAD to NECK,
        L_SHOULDER to UPPER_CHEST, L_UPPER_ARM to L_SHOULDER, L_LOWER_ARM to L_UPPER_ARM, L_HAND to L_LOWER_ARM,
        R_SHOULDER to UPPER_CHEST, R_UPPER_ARM to R_SHOULDER, R_LOWER_ARM to R_UPPER_ARM, R_HAND to R_LOWER_ARM,
        L_UPPER_LEG to HIPS, L_LOWER_LEG to L_UPPER_LEG, L_FOOT to L_LOWER_LEG, L_TOES to L_FOOT,
        R_UPPER_LEG to HIPS, R_LOWER_LEG to R_UPPER_LEG, R_FOOT to R_LOWER_LEG, R_TOES to R_FOOT,
    )

    /** Döndürmesi çözülen kemikler. */
    val SOLVED = listOf(
        SPINE, CHEST, UPPER_CHEST, NECK, HEAD,
        L_UPPER_ARM, L_LOWER_ARM, L_HAND,
        R_UPPER_ARM, R_LOWER_ARM, R_HAND,
        L_UPPER_LEG, L_LOWER_LEG, L_FOOT,
        R_UPPER_LEG, R_LOWER_LEG, R_FOOT,
    )

    /** Sol↔sağ eşleyen kemik adı. */
    fun mirrorName(n: String): String = when {
        // For example "leftUpperArm" becomes "rightUpperArm"; names with neither prefix, such as
        // "hips", come back unchanged.
        n.startsWith("left") -> "right" + n.removePrefix("left")
        n.startsWith("right") -> "left" + n.removePrefix("right")
        else -> n
    }
}
