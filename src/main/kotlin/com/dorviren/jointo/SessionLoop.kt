package com.dorviren.jointo

import org.json.JSONObject

/**
 * An audio clip placed in the Session arranger. A loop belongs to a [track]
 * (the lane it is drawn on) and sits somewhere along the song timeline in bars.
 *
 * [startBar] is where the clip begins, [lengthBars] is how long the clip plays,
 * and [file] is the audio asset. The source object rides in [extra] verbatim and
 * [toJson] writes the known fields over a copy of it, so other keys are kept.
 */
class SessionLoop(
    var id: String,
    var name: String,
    var file: String,
    /** Track lane index, 0-based. Defaults to lane 0. */
    var track: Int = 0,
    /** Where the clip begins on the song timeline, in bars (0 = the top). */
    var startBar: Double = 0.0,
    /** Clip length in bars. */
    var lengthBars: Double = 1.0,
    /** Per-clip level, 0..2 (1 = unity). */
    var gain: Double = 1.0,
    /** Whether the clip is muted. */
    var mute: Boolean = false,
    /** Keys carried verbatim so saves keep fields this class does not model. */
    val extra: JSONObject = JSONObject()
) {
    /**
     * Known fields are put last, so they override same-named keys carried in [extra].
     */
    fun toJson(): JSONObject = copyObj(extra)
        .put("id", id)
        .put("name", name)
        .put("file", file)
        .put("track", track)
        .put("startBar", num(startBar))
        .put("lengthBars", num(lengthBars))
        .put("gain", gain)
        .put("mute", mute)

    companion object {
        // Bad values are clamped, not rejected: a negative track or startBar becomes 0, lengthBars
        // floors at 0.0625, and a gain of 3.5 becomes 2.0. The source object itself becomes
        // [extra], so later edits to it show up there.
        fun from(o: JSONObject): SessionLoop = SessionLoop(
            id = o.optString("id"),
            name = o.optString("name"),
            file = o.optString("file"),
            track = o.optInt("track", 0).coerceAtLeast(0),
            startBar = o.optDouble("startBar", 0.0).coerceAtLeast(0.0),
            lengthBars = o.optDouble("lengthBars", 1.0).coerceAtLeast(0.0625),
            gain = o.optDouble("gain", 1.0).coerceIn(0.0, 2.0),
            mute = o.optBoolean("mute", false),
            extra = o
        )
    }
}
