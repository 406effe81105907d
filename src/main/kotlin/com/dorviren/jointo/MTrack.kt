/*
 * Models one track: its mix controls, clips, instrument, EQ, sends, sidechain and automation
 * lanes. `from` builds a track from JSON, filling defaults, clamping ranges and passing nested
 * objects to their own `from`. `toJson` writes every known field over `copyObj(extra)`, so
 * unrecognised track keys survive a load and save.
 */
package com.dorviren.jointo

import kotlin.ranges.coerceIn
import org.json.JSONArray
import org.json.JSONObject

// 一条轨：控制参数 + 多块片段
class MTrack(
    var id: String, var name: String, var color: Int,
    var gain: Float = 1f, var pan: Float = 0f,
    var mute: Boolean = false, var solo: Boolean = false,
    var fx: MFx = MFx(),
    val clips: MutableList<MClip> = mutableListOf(),
    /** 乐器轨：非 null 即为乐器轨 */
    var instrument: JSONObject? = null,
    /** 轨级 EQ */
    var eq: MEq = MEq(),
    /** Send A/B：本轨的送出量 [0,1] */
    var sendA: Float = 0f, var sendB: Float = 0f,
    /** 外部侧链 */
    var sidechain: MSidechain = MSidechain(),
    /** 自动化车道 */
    val auto: MutableList<MAutoLane> = mutableListOf(),
    /** 录音臂定 */
    var armed: Boolean = false,
    /** 未识别的轨级字段随轨透传，保存时写回 */
    val extra: JSONObject = JSONObject(),
) {
    /**
     * The track counts as an instrument track whenever an instrument object is present, whatever
     * that object contains.
     */
    val isInstrument: Boolean get() = instrument != null

    /**
     * Known keys overwrite any stale copies carried in `extra`. Color is written as eight hex
     * digits including alpha: 0xFF112233 becomes "#FF112233". A missing instrument is written as
     * JSON null.
     */
    fun toJson(): JSONObject = copyObj(extra)
        .put("id", id).put("name", name).put("color", String.format("#%08X", color))
        .put("gain", j(gain)).put("pan", j(pan))
        .put("mute", mute).put("solo", solo).put("fx", fx.toJson())
        .put("clips", JSONArray(clips.map { it.toJson() }))
        .put("instrument", instrument ?: JSONObject.NULL)
        .put("eq", eq.toJson())
        .put("sendA", j(sendA)).put("sendB", j(sendB))
        .put("sidechain", sidechain.toJson())
        .put("auto", JSONArray(auto.map { it.toJson() }))
        .put("armed", armed)

    companion object {
        // A blank id gets a fresh one. An unparseable color falls back to `MusicColors.track(0)`.
        // Gain is clamped to [0,4], pan to [-1,1] and sends to [0,1]. Clip entries that aren't
        // objects are dropped. `extra` is the input object itself.
        fun from(o: JSONObject): MTrack = MTrack(
            o.optString("id").ifBlank { MusicNames.newId() }, o.optString("name"),
            MusicColors.parse(o.optString("color")) ?: MusicColors.track(0),
            o.optDouble("gain", 1.0).toFloat().coerceIn(0f, 4f),
            o.optDouble("pan", 0.0).toFloat().coerceIn(-1f, 1f),
            o.optBoolean("mute"), o.optBoolean("solo"),
            MFx.from(o.optJSONObject("fx")),
            clips = o.optJSONArray("clips")
                ?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(MClip::from) } }
                ?.toMutableList() ?: mutableListOf(),
            instrument = o.optJSONObject("instrument"),
            eq = MEq.from(o.optJSONObject("eq")),
            sendA = o.optDouble("sendA", 0.0).toFloat().coerceIn(0f, 1f),
            sendB = o.optDouble("sendB", 0.0).toFloat().coerceIn(0f, 1f),
            sidechain = MSidechain.from(o.optJSONObject("sidechain")),
            auto = o.objList("auto", MAutoLane::from),
            armed = o.optBoolean("armed"),
            extra = o)
    }
}
