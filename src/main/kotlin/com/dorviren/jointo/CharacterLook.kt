/*
 * Holds one saved character look as an immutable value and converts it to and from JSON. Edits go
 * through set, which returns a new copy, and item reads a single slot by name. fromJson fills any
 * missing key with a fixed default, and from wraps it so that null or bad input gives null.
 * usesPro looks up the body and each worn id through Characters and checks their pro flags.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

/** One saved character look: body, skin, the item worn in each slot with its colour, and
 *  the worn accessories. [joints] is an optional JSON string kept alongside the look. */
data class CharacterLook(
    val id: String,
    val name: String,
    val body: String, val skin: String,
    val hair: String, val hairColor: String,
    val eyes: String, val brows: String, val nose: String, val mouth: String,
    val top: String, val topColor: String,
    val bottom: String, val bottomColor: String,
    val shoes: String, val shoesColor: String,
    val hat: String, val hatColor: String,
    val acc: List<String>, val accColor: String,
    val joints: String? = null,
    /** Optional value stored with the look; left out of the JSON when null. */
    val av: Int? = null,
) {
    /**
     * Each field is written under its own name, and acc is written as an array. joints and av are
     * written only when they are non-null. A joints value of "" is still written but comes back as
     * null from fromJson.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("name", name); put("body", body); put("skin", skin)
        put("hair", hair); put("hairColor", hairColor); put("eyes", eyes); put("brows", brows)
        put("nose", nose); put("mouth", mouth); put("top", top); put("topColor", topColor)
        put("bottom", bottom); put("bottomColor", bottomColor); put("shoes", shoes)
        put("shoesColor", shoesColor); put("hat", hat); put("hatColor", hatColor)
        put("acc", JSONArray(acc)); put("accColor", accColor)
        joints?.let { put("joints", it) }
        av?.let { put("av", it) }
    }

    /**
     * Builds a new string on each access, so the result reflects the current copy.
     */
    val json: String
        get() = toJson().toString()

    /**
     * Returns "" for "acc" and for unknown slot names, because accessories are a list and colours
     * are not slots.
     */
    fun item(slot: String): String = when (slot) {
        "hair" -> hair; "eyes" -> eyes; "brows" -> brows; "nose" -> nose; "mouth" -> mouth
        "top" -> top; "bottom" -> bottom; "shoes" -> shoes; "hat" -> hat
        else -> ""
    }

    /** Returns a copy with [id] worn in [slot]; for "acc" the accessory is toggled. */
    fun set(slot: String, id: String): CharacterLook = when (slot) {
        "hair" -> copy(hair = id); "eyes" -> copy(eyes = id); "brows" -> copy(brows = id)
        "nose" -> copy(nose = id); "mouth" -> copy(mouth = id)
        "top" -> copy(top = id); "bottom" -> copy(bottom = id)
        "shoes" -> copy(shoes = id); "hat" -> copy(hat = id)
        "acc" -> copy(acc = if (acc.contains(id)) acc - id else acc + id)
        else -> this
    }

    /** True if anything equipped (or the body) is marked as Pro. */
    val usesPro: Boolean
        get() {
            // The body is checked first, so a Pro body returns without any item lookups.
            if (Characters.body(body)?.pro == true) return true
            // The nine single slots and each accessory are looked up, including ids like
            // "hair.none". An id that Characters.item does not resolve counts as not Pro.
            return (listOf(hair, eyes, brows, nose, mouth, top, bottom, shoes, hat) + acc).any {
                Characters.item(it)?.pro == true
            }
        }

    companion object {
        fun fromJson(o: JSONObject): CharacterLook {
            // This is null when "acc" is absent or not an array, which gives an empty list.
            val arr = o.optJSONArray("acc")
            // Missing keys fall back to defaults, and id and name fall back to "". For av, an
            // explicit JSON null gives null, while a non-numeric value such as "x" gives 0.
            return CharacterLook(
                id = o.optString("id"), name = o.optString("name"),
                body = o.optString("body", "male"), skin = o.optString("skin", "FFF1C3A1"),
                hair = o.optString("hair", "hair.none"), hairColor = o.optString("hairColor", "FF5A3825"),
                eyes = o.optString("eyes", "eyes.round"), brows = o.optString("brows", "brows.none"),
                nose = o.optString("nose", "nose.ball"), mouth = o.optString("mouth", "mouth.smile"),
                top = o.optString("top", "top.sweater"), topColor = o.optString("topColor", "FFA7ADB5"),
                bottom = o.optString("bottom", "bottom.jeans"), bottomColor = o.optString("bottomColor", "FF2F3A5C"),
                shoes = o.optString("shoes", "shoes.felt"), shoesColor = o.optString("shoesColor", "FF6B4630"),
                hat = o.optString("hat", "hat.none"), hatColor = o.optString("hatColor", "FF4A4E57"),
                acc = if (arr != null) List(arr.length()) { i -> arr.getString(i) } else emptyList(),
                accColor = o.optString("accColor", "FFC2562F"),
                joints = o.optString("joints").takeIf { it.isNotEmpty() },
                av = if (o.has("av") && !o.isNull("av")) o.optInt("av") else null,
            )
        }
        /**
         * Returns null for null input, for text that is not a JSON object, or for any exception
         * thrown inside fromJson.
         */
        fun from(json: String?): CharacterLook? =
            if (json == null) null else runCatching { fromJson(JSONObject(json)) }.getOrNull()
    }
}
