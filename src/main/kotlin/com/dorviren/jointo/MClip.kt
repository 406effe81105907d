/*
 * Describes one clip on a track, placed either in bars (loop and notes kinds) or in seconds
 * (audio), with gain, pitch, mute, an optional loop reference and, for note clips, a note list.
 * from builds a clip from JSON, clamping values to their ranges and keeping the input object as
 * extra. toJson starts from copyObj(extra) and then sets every known key on the result. startSecAt
 * and endSecAt turn either kind of placement into seconds using the project's barSec.
 */
package com.dorviren.jointo

import androidx.compose.runtime.internal.StabilityInferred
import org.json.JSONArray
import org.json.JSONObject

@StabilityInferred(
    parameters = 0,
)
class MClip(
    var id: String,
    var name: String,
    var file: String,
    var kind: ClipKind,
    // Arranjo em barras.
    var startBar: Double = 0.0,
    var lengthBars: Double = 1.0,
    var loopBars: Double = 1.0,
    var offsetBars: Double = 0.0,
    var stretch: Boolean = true,
    // Arranjo em segundos.
    var startSec: Double = 0.0,
    var lengthSec: Double = 1.0,
    var offsetSec: Double = 0.0,
    var repeat: Boolean = false,
    var gain: Float = 1f,
    var pitch: Int = 0,
    var mute: Boolean = false,
    var loopId: String? = null,
    val notes: MutableList<MNote> = mutableListOf(),
    var source: JSONObject? = null,
    val extra: JSONObject = JSONObject(),
) {
    /**
     * Only AUDIO clips use the seconds fields; LOOP and NOTES clips use the bar fields.
     */
    val barBased: Boolean
        get() = kind != ClipKind.AUDIO

    /**
     * Each note is copied and source is rebuilt from its JSON text, so editing the copy leaves
     * this clip's notes and source alone; newId lets a duplicate get its own id.
     */
    fun copy(newId: String = id): MClip =
        MClip(
            id = newId,
            name = name,
            file = file,
            kind = kind,
            startBar = startBar,
            lengthBars = lengthBars,
            loopBars = loopBars,
            offsetBars = offsetBars,
            stretch = stretch,
            startSec = startSec,
            lengthSec = lengthSec,
            offsetSec = offsetSec,
            repeat = repeat,
            gain = gain,
            pitch = pitch,
            mute = mute,
            loopId = loopId,
            notes = notes.map { it.copy() }.toMutableList(),
            source = source?.let { JSONObject(it.toString()) },
            extra = copyObj(extra),
        )

    fun toJson(): JSONObject {
        val o = copyObj(extra)
            .put("id", id).put("name", name).put("file", file).put("kind", kind.name.lowercase())
            .put("startBar", startBar).put("lengthBars", lengthBars).put("loopBars", loopBars).put("offsetBars", offsetBars)
            .put("stretch", stretch)
            .put("startSec", startSec).put("lengthSec", lengthSec).put("offsetSec", offsetSec)
            .put("repeat", repeat)
            .put("gain", j(gain)).put("pitch", pitch).put("mute", mute)
            .put("loopId", loopId ?: JSONObject.NULL)
        if (kind == ClipKind.NOTES) o.put("notes", JSONArray(notes.map { it.toJson() }))
        // Removing source when it is null keeps a source that extra still holds from being saved
        // again.
        source?.let { o.put("source", it) } ?: o.remove("source")
        return o
    }

    /** Início do clip em segundos (bar * barSec se bar-based, senão segundos). */
    fun startSecAt(p: MusicProject): Double =
        if (barBased) startBar * p.barSec else startSec

    /** Fim do clip em segundos. */
    fun endSecAt(p: MusicProject): Double =
        if (barBased) (startBar + lengthBars) * p.barSec else startSec + lengthSec

    companion object {
        fun from(o: JSONObject): MClip {
            // A missing or blank id gets a fresh one from MusicNames.newId.
            val id = if (o.optString("id").isNotBlank()) o.optString("id") else MusicNames.newId()
            val name = o.optString("name")
            val file = o.optString("file")
            val kindStr = o.optString("kind")
            // Any kind string other than loop or notes, including a missing one, is read as AUDIO.
            val kind = when (kindStr) {
                "loop" -> ClipKind.LOOP
                "notes" -> ClipKind.NOTES
                else -> ClipKind.AUDIO
            }
            val startBar = o.optDouble("startBar", 0.0)
            // Bar lengths are floored at one sixteenth of a bar, so a stored 0 or a negative value
            // becomes 0.0625.
            val lengthBars = o.optDouble("lengthBars", 1.0).coerceAtLeast(1.0 / 16.0)
            val loopBars = o.optDouble("loopBars", 1.0).coerceAtLeast(1.0 / 16.0)
            val offsetBars = o.optDouble("offsetBars", 0.0)
            val stretch = o.optBoolean("stretch", true)
            val startSec = o.optDouble("startSec", 0.0)
            // The seconds length is kept at 0.001 or more and offsetSec at 0 or more; startBar,
            // offsetBars and startSec are not clamped.
            val lengthSec = o.optDouble("lengthSec", 1.0).coerceAtLeast(0.001)
            val offsetSec = o.optDouble("offsetSec", 0.0).coerceAtLeast(0.0)
            val repeat = o.optBoolean("repeat", false)
            // Gain is held in 0..2 and pitch in -24..24, so a stored gain of 3.5 loads as 2.0 and
            // a pitch of 30 loads as 24.
            val gain = o.optDouble("gain", 1.0).toFloat().coerceIn(0f, 2f)
            val pitch = o.optInt("pitch", 0).coerceIn(-24, 24)
            val mute = o.optBoolean("mute", false)
            // Both an explicit JSON null and a blank string load as no loop.
            val loopId: String? = if (o.isNull("loopId")) null else o.optString("loopId").ifBlank { null }
            val notes = o.objList("notes") { MNote.from(it) }
            val source = o.optJSONObject("source")
            // The input object itself is kept as extra.
            return MClip(
                id = id,
                name = name,
                file = file,
                kind = kind,
                startBar = startBar,
                lengthBars = lengthBars,
                loopBars = loopBars,
                offsetBars = offsetBars,
                stretch = stretch,
                startSec = startSec,
                lengthSec = lengthSec,
                offsetSec = offsetSec,
                repeat = repeat,
                gain = gain,
                pitch = pitch,
                mute = mute,
                loopId = loopId,
                notes = notes,
                source = source,
                extra = o,
            )
        }
    }
}
