package com.dorviren.jointo.scene3d

import org.json.JSONObject

/**
 * **ClipModel** : un clip place un morceau d’une animation d’un fichier sur la timeline.
 *
 * - **src** : fichier source.
 * - **anim** : nom de l’animation **dans le fichier** (ex `"Armature|Run"`).
 * - **start** : où le clip commence sur la timeline (s). **duration** : sa durée sur la timeline.
 * - **offset** : décalage dans l’animation au début du clip (s).
 * - **speed** : vitesse de lecture (1 = normal).
 * - **loop** : si l’animation repart en boucle.
 * - **inPlace** : animation jouée sur place.
 * - **blend** : durée de fondu (s).
 */
class ClipModel(
    var id: String = newId(),
    var src: String = "", var anim: String = "",
    var start: Float = 0f, var duration: Float = 2f, var offset: Float = 0f,
    var speed: Float = 1f, var loop: Boolean = true, var inPlace: Boolean = true,
    var blend: Float = 0.25f, var name: String = "",
) {
    var extra: JSONObject? = null

    /**
     * For example, start 1.5 and duration 2 give end 3.5.
     */
    val end: Float get() = start + duration

    /**
     * Known fields are put after extra, so JSONObject.put makes them win over any same-named extra
     * entry.
     */
    fun toJson(): JSONObject = JSONObject().putExtra(extra)
        .put("id", id).put("src", src).put("anim", anim).put("name", name)
        .put("st", r3(start)).put("dur", r3(duration)).put("off", r3(offset))
        .put("speed", r3(speed)).put("loop", loop).put("inPlace", inPlace)
        .put("blend", r3(blend))

    /**
     * The copy gets a fresh id but shares the same extra object, not a copy of it.
     */
    fun copyClip() = ClipModel(newId(), src, anim, start, duration, offset, speed, loop, inPlace, blend, name).also { it.extra = extra }

    companion object {
        private val KNOWN = setOf("id", "src", "anim", "name", "st", "dur", "off", "speed", "loop", "inPlace", "blend")
        /**
         * Input is clamped: start at least 0, duration at least 0.05, speed 0.05 to 8, blend 0 to
         * 5. Offset is unclamped. A blank id gets a new one, and unknown keys survive in extra.
         */
        fun fromJson(o: JSONObject) = ClipModel(
            id = o.optString("id").ifBlank { newId() },
            src = o.optString("src"), anim = o.optString("anim"),
            start = o.optDouble("st", 0.0).toFloat().coerceAtLeast(0f),
            duration = o.optDouble("dur", 2.0).toFloat().coerceAtLeast(0.05f),
            offset = o.optDouble("off", 0.0).toFloat(),
            speed = o.optDouble("speed", 1.0).toFloat().coerceIn(0.05f, 8f),
            loop = o.optBoolean("loop", true), inPlace = o.optBoolean("inPlace", true),
            blend = o.optDouble("blend", 0.25).toFloat().coerceIn(0f, 5f), name = o.optString("name"),
        ).also { it.extra = unknown(o, KNOWN) }
    }
}
