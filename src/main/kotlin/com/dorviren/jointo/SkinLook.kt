package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * A saved LOOK: a few slot-images captured under a user-chosen name. Lives in the
 * [SkinLibrary].
 *
 * @property mouth three mouth values carried with the look (null = leave them alone).
 */
class SkinLook(
    val id: String,
    var name: String,
    val parts: MutableList<SkinPart> = mutableListOf(),
    var mouth: FloatArray? = null,
) {
    fun part(slot: String): SkinPart? = parts.firstOrNull { it.slot == slot }

    /**
     * Parts and mouth are copied too, so editing the copy leaves this look unchanged.
     */
    fun copyLook(id: String = this.id): SkinLook = SkinLook(
        id, name, parts.map { it.copyPart() }.toMutableList(), mouth?.copyOf(),
    )

    /** JSON for the library index. */
    fun toJson(): JSONObject = JSONObject().put("v", 1).put("id", id).put("name", name).apply {
        put("parts", JSONArray().apply { parts.forEach { put(it.toJson()) } })
        // Writes only the first three mouth values.
        mouth?.let { put("mouth", JSONArray().put(it[0].toDouble()).put(it[1].toDouble()).put(it[2].toDouble())) }
    }

    companion object {
        /**
         * A missing id gets a fresh random UUID. Non-object parts are dropped. Mouth is kept only
         * with exactly three entries, and non-numeric ones become 0.5.
         */
        fun fromJson(o: JSONObject): SkinLook = SkinLook(
            id = o.optString("id").ifEmpty { UUID.randomUUID().toString() },
            name = o.optString("name"),
            parts = o.optJSONArray("parts")
                ?.let { a -> (0 until a.length()).mapNotNull { i -> a.optJSONObject(i)?.let(SkinPart::fromJson) } }
                ?.toMutableList() ?: mutableListOf(),
            mouth = o.optJSONArray("mouth")?.takeIf { it.length() == 3 }
                ?.let { a -> FloatArray(3) { a.optDouble(it, 0.5).toFloat() } },
        )

        /**
         * Null or malformed JSON gives null instead of throwing.
         */
        fun from(json: String?): SkinLook? = json?.let {
            runCatching { fromJson(JSONObject(it)) }.getOrNull()
        }
    }
}
