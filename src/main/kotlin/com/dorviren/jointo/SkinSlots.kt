/*
 * Turns free-form slot names into canonical slot names and supplies per-slot facts: bone index,
 * opposite-side slot, default z, limb test and display label. ALL is the humanoid bone list plus
 * "mouth", rebuilt on every access.
 */
package com.dorviren.jointo

/** Skin'in takılabileceği yuvalar: humanoid bone adları ve "mouth".
 *  Genel takma adlar (arm, leg, hand, ...) sol bonelara normalize edilir. */
object SkinSlots {
    val BONES get() = McpContent.HUMANOID_BONES
    const val MOUTH = "mouth"
    val ALL get() = BONES + MOUTH

    /**
     * Side-less names resolve to the left slot, "hand" resolves to the forearm and "foot" to the
     * shin.
     */
    private val ALIASES = mapOf(
        "body" to "torso", "chest" to "torso",
        "arm" to "left_upper_arm", "upper_arm" to "left_upper_arm", "forearm" to "left_forearm", "hand" to "left_forearm",
        "lower_arm" to "left_forearm",
        "leg" to "left_thigh", "thigh" to "left_thigh", "upper_leg" to "left_thigh", "shin" to "left_shin",
        "lower_leg" to "left_shin", "foot" to "left_shin",
        "left_arm" to "left_upper_arm", "right_arm" to "right_upper_arm", "left_leg" to "left_thigh",
        "right_leg" to "right_thigh", "left_hand" to "left_forearm", "right_hand" to "right_forearm",
        "left_foot" to "left_shin", "right_foot" to "right_shin"
    )
    fun resolve(name: String): String? {
        // " Left-Arm " normalizes to "left_arm", which is not in ALL, so the alias gives
        // "left_upper_arm"; unmatched names return null.
        val n = name.trim().lowercase().replace(' ', '_').replace('-', '_')
        return if (n in ALL) n else ALIASES[n]
    }
    /**
     * Sorted list of every name that resolve accepts exactly, both canonical names and aliases.
     */
    val names: List<String> get() = (ALL + ALIASES.keys).sorted()
    /**
     * Returns -1 for "mouth" or any name not in BONES.
     */
    fun bone(slot: String): Int = BONES.indexOf(slot)
    /** Karşı taraftaki yuva: left_x ↔ right_x. head/torso/mouth eşsiz → null. */
    fun other(slot: String): String? = when {
        slot.startsWith("left_") -> "right_" + slot.removePrefix("left_")
        slot.startsWith("right_") -> "left_" + slot.removePrefix("right_")
        else -> null
    }
    /**
     * Thighs 0, shins 1, torso 2, upper arms 3, forearms 4, head 5; every other slot, mouth
     * included, gets 6.
     */
    fun defaultZ(slot: String): Int = when (slot) {
        "torso" -> 2
        "left_thigh", "right_thigh" -> 0
        "left_shin", "right_shin" -> 1
        "left_upper_arm", "right_upper_arm" -> 3
        "left_forearm", "right_forearm" -> 4
        "head" -> 5
        else -> 6                       // mouth
    }
    /** torso, head ve mouth dışındaki yuvalar uzuvdur. */
    fun limb(slot: String) = slot != "torso" && slot != "head" && slot != MOUTH
    /**
     * Any slot not listed, including unknown names, gets the mouth label.
     */
    fun label(slot: String) = when (slot) {
        "torso" -> tr("Gövde"); "head" -> tr("Kafa")
        "left_upper_arm" -> tr("Sol üst kol"); "left_forearm" -> tr("Sol alt kol")
        "right_upper_arm" -> tr("Sağ üst kol"); "right_forearm" -> tr("Sağ alt kol")
        "left_thigh" -> tr("Sol üst bacak"); "left_shin" -> tr("Sol alt bacak")
        "right_thigh" -> tr("Sağ üst bacak"); "right_shin" -> tr("Sağ alt bacak")
        else -> tr("Ağız")
    }
}
