package com.dorviren.jointo

import org.json.JSONObject

// One entry of a slide's animation timeline, serialized to and from JSON.

class SlideEntry(
    var id: String,
    var preset: AnimPreset = AnimPreset.FADE,
    var dur: Float = preset.defDur,
    var delay: Float = 0f,
    var dir: AnimDir = AnimDir.LEFT,           // written only for directional presets
    var trigger: AnimTrigger = AnimTrigger.CLICK
) {
    fun toJson(): JSONObject {
        val o = JSONObject().put("e", id).put("k", preset.key)
            .put("dur", AnimSpec.r3(dur))
            .put("on", trigger.key)
        // Zero delay is omitted; fromJson falls back to 0, so the round trip keeps it.
        if (delay != 0f) o.put("delay", AnimSpec.r3(delay))
        // Presets without directions write no dir, which reads back as LEFT.
        if (preset.dirs) o.put("dir", dir.key)
        return o
    }

    fun copy(): SlideEntry = SlideEntry(id, preset, dur, delay, dir, trigger)

    /** The AnimSpec this entry bakes to. */
    fun spec(): AnimSpec = AnimSpec(preset, dur, 0f, dir)

    companion object {
        // Returns null for an unknown or non-in/out preset key, and clamps dur and delay, so a
        // stored dur of 45 reads back as 30.
        fun fromJson(o: JSONObject): SlideEntry? {
            val k = AnimPreset.of(o.optString("k")) ?: return null
            if (!k.inOut) return null  // only in/out presets are timeline entries
            return SlideEntry(
                id = o.optString("e"),
                preset = k,
                dur = o.optDouble("dur", k.defDur.toDouble()).toFloat().coerceIn(0.05f, 30f),
                delay = o.optDouble("delay", 0.0).toFloat().coerceIn(0f, 60f),
                dir = AnimDir.entries.firstOrNull { it.key == o.optString("dir") } ?: AnimDir.LEFT,
                trigger = AnimTrigger.of(o.optString("on"))
            )
        }
    }
}
