package com.dorviren.jointo

import org.json.JSONObject
import java.util.UUID

/**
 * Bir klibin sahneye yerleşmiş kopyası: aynı alt projeden bir veya birden çok kez; her biri kendi
 * id'si/konumu/ölçeği/zaman penceresi ile. src, alt projenin JSON'u.
 */
class MovieClip(
    var id: String,
    var name: String,
    var src: JSONObject,          // alt projenin JSON'u
    // sahne konumu/ölçeği
    var x: Float,
    var y: Float,
    var scale: Float = 1f,
    var rot: Float = 0f,
    /** Zaman penceresi (başlangıç, bitiş); bitiş yoksa end NaN. */
    var start: Float = 0f,
    var end: Float = Float.NaN,
    /** Oynatma hızı. */
    var speed: Float = 1f,
    var loop: Boolean = true,
    /** Geriye oynat. */
    var back: Boolean = false,
) {
    // src değişene kadar ayrıştırılmış proje önbelleği
    @Transient private var cached: Project? = null
    @Transient private var cachedFrom: JSONObject? = null
    fun project(): Project? {
        // Compares by identity, so assigning a new src re-parses but editing src in place does
        // not. A parse failure stays cached as null.
        if (cachedFrom !== src) { cached = runCatching { Json.fromJson(src) }.getOrNull(); cachedFrom = src }
        return cached
    }

    /** Tam bağımsız kopya (src de KENDİ kopyası). */
    fun copyClip() = MovieClip(id, name, JSONObject(src.toString()), x, y, scale, rot, start, end, speed, loop, back)

    /**
     * org.json rejects NaN, so an open end is stored as null. src is put by reference, not copied.
     */
    fun toJson(): JSONObject = JSONObject().put("id", id).put("name", name).put("src", src)
        .put("x", x.toDouble()).put("y", y.toDouble()).put("scale", scale.toDouble()).put("rot", rot.toDouble())
        .put("start", start.toDouble())
        .put("end", if (end.isNaN()) JSONObject.NULL else end.toDouble())
        .put("speed", speed.toDouble()).put("loop", loop).put("back", back)

    companion object {
        // "mc" plus the first 8 hex characters of a random UUID.
        fun newId() = "mc" + UUID.randomUUID().toString().take(8)

        fun fromJson(o: JSONObject): MovieClip? {
            // Entries without a src object are dropped.
            val src = o.optJSONObject("src") ?: return null
            // Scale and speed are clamped. A missing or empty id gets a new one.
            return MovieClip(
                id = o.optString("id").ifEmpty { newId() },
                name = o.optString("name"),
                src = src,
                x = o.optDouble("x", 0.0).toFloat(),
                y = o.optDouble("y", 0.0).toFloat(),
                scale = o.optDouble("scale", 1.0).toFloat().coerceIn(0.02f, 20f),
                rot = o.optDouble("rot", 0.0).toFloat(),
                start = o.optDouble("start", 0.0).toFloat(),
                end = if (o.has("end") && !o.isNull("end")) o.optDouble("end").toFloat() else Float.NaN,
                speed = o.optDouble("speed", 1.0).toFloat().coerceIn(0.05f, 8f),
                loop = o.optBoolean("loop", true),
                back = o.optBoolean("back", false),
            )
        }
    }
}
