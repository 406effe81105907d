/*
 * Holds a music project's full state and converts it to and from a JSON object tagged
 * "jointo-music", version 1. That state covers tempo and meter, tracks with clips, sixteen pads,
 * master and two bus effect chains, loop, scale, sections, master automation and loudness
 * settings. from() reads JSON leniently, filling defaults and clamping numbers into range, and
 * keeps the whole source object as extra. toJson() starts from a copy of extra and overwrites
 * every key it knows, so fields it does not recognise pass through unchanged. The timing helpers
 * turn bars and beats into seconds from bpm and the time signature.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

// ── Музыкальный проект ───────────────────────────────────────────────────────
// Дорожки, пэды, шины эффектов, секции и автоматизация мастера;
// сериализуется в формат "jointo-music", версия 1.
//
class MusicProject(
    var id: String = MusicNames.newId(),
    var name: String = "",
    var created: Long = System.currentTimeMillis(),
    var modified: Long = created,
    var bpm: Double = 120.0,
    var tsNum: Int = 4, var tsDen: Int = 4,
    var bars: Int = 16,
    val tracks: MutableList<MTrack> = mutableListOf(),
    val pads: MutableList<MPad> = MutableList(16) { MPad(it) },
    var master: MFx = MFx(limiter = true),
    var masterGain: Float = 1f,
    var metronome: Boolean = false,
    var loopOn: Boolean = false,
    var loopStartBar: Double = 0.0,
    var loopEndBar: Double = 4.0,
    var sourceSession: String? = null,
    var device: String? = null,
    var sessionJson: JSONObject? = null, // объект сессии
    val extra: JSONObject = JSONObject(), // исходный JSON; неизвестные поля сохраняются в toJson
    var key: Int = 0,                  // 0..11 (C..B) — тоника масштаба
    var scale: String = "major",       // тип/имя масштаба
    var scaleLock: Boolean = false,    // привязка нот к масштабу
    val sections: MutableList<MSection> = mutableListOf(),
    var busA: MFx = MFx(reverb = 1f),
    var busB: MFx = MFx(delay = 1f, delayBeats = 0.75f, feedback = 0.4f),
    val masterAuto: MutableList<MAutoLane> = mutableListOf(),
    var lufsTarget: Double? = null,
    var loudGainDb: Double = 0.0,      // dB — усиление нормализации громкости
    var ceilingDb: Double = -1.0,      // потолок пика при нормализации
) {

    // Seconds per beat, where the beat is the denominator's note value: at 120 bpm with tsDen 8 it
    // is 0.5 × 0.5 = 0.25 s.
    val beatSec get() = 60.0 / bpm * (4.0 / tsDen)
    // With 6/8 at 120 bpm a bar is 6 × 0.25 = 1.5 s.
    val barSec get() = beatSec * tsNum

    // Returns the first track with a matching id, or null if none matches.
    fun track(id: String) = tracks.firstOrNull { it.id == id }
    // Tracks are searched in list order, and the first clip found is returned together with the
    // track that owns it.
    fun clip(id: String): Pair<MTrack, MClip>? =
        tracks.firstNotNullOfOrNull { t -> t.clips.firstOrNull { it.id == id }?.let { t to it } }

    /** Длина проекта в тактах: максимум из сетки `bars` и конца самого позднего клипа. */
    fun endBar(): Double =
        maxOf(bars.toDouble(), tracks.flatMap { it.clips }.maxOfOrNull { it.endSecAt(this) / barSec } ?: 0.0)

    /** Длина проекта в секундах — конец самого позднего незаглушённого клипа. */
    fun lengthSec(): Double =
        tracks.flatMap { it.clips }.filterNot { it.mute }
            .maxOfOrNull { it.endSecAt(this) } ?: 0.0

    /** Уникальные имена файлов клипов, пэдов и инструментов дорожек. */
    fun files(): Set<String> =
        (tracks.flatMap { t -> t.clips.map { it.file } } +
            pads.mapNotNull { it.file } +
            tracks.mapNotNull { it.instrument?.optString("file")?.takeIf { f -> MusicNames.validFile(f) } })
            .filter { it.isNotBlank() }.toSet()

    /** Секция, в которую попадает такт bar (или null). */
    fun sectionAt(bar: Double): MSection? =
        sections.filter { it.bar <= bar + 1e-9 }.maxByOrNull { it.bar }

    // The copy also carries any unknown fields, because toJson writes extra first and from() keeps
    // the reparsed object as the new extra.
    fun copy(): MusicProject = from(JSONObject(toJson().toString())) // глубоко, без общих ссылок

    // The known keys are put after the extra fields are copied in, so stale values for those keys
    // in extra are always replaced.
    fun toJson(): JSONObject = copyObj(extra).apply {
        put("format", "jointo-music"); put("version", 1)
        put("id", id); put("name", name)
        put("created", created); put("modified", modified)
        put("bpm", bpm)
        put("timeSig", JSONArray(listOf(tsNum, tsDen)))
        put("bars", bars)
        put("tracks", JSONArray(tracks.map { it.toJson() }))
        put("pads", JSONArray(pads.map { it.toJson() }))
        put("master", master.toJson())
        put("masterGain", j(masterGain))
        put("metronome", metronome)
        put("loop", JSONObject().put("on", loopOn).put("start", loopStartBar).put("end", loopEndBar))
        // Null values are written as JSONObject.NULL, so the key is always present. from() then
        // reads an absent key and an explicit null the same way.
        put("sourceSession", sourceSession ?: JSONObject.NULL)
        put("device", device ?: JSONObject.NULL)
        put("session", sessionJson ?: JSONObject.NULL)
        put("key", key)
        put("scale", scale)
        put("scaleLock", scaleLock)
        // Sections are sorted by start bar on output only; the in-memory list keeps its order.
        put("sections", JSONArray(sections.sortedBy { it.bar }.map { it.toJson() }))
        put("busA", busA.toJson())
        put("busB", busB.toJson())
        put("masterAuto", JSONArray(masterAuto.map { it.toJson() }))
        put("lufsTarget", lufsTarget ?: JSONObject.NULL)
        put("loudGainDb", loudGainDb)
        put("ceilingDb", ceilingDb)
    }

    companion object {
        /**
         * Missing or malformed values fall back to the same defaults as the constructor. For
         * example, a missing bpm becomes 120 and 500 is clamped to 300.
         */
        fun from(o: JSONObject): MusicProject {
            val ts = o.optJSONArray("timeSig")
            // Non-object entries in the tracks array are skipped rather than failing the load.
            val tTracks = o.optJSONArray("tracks")?.let { a ->
                (0 until a.length()).mapNotNull { i -> a.optJSONObject(i)?.let { MTrack.from(it) } }.toMutableList()
            } ?: mutableListOf()
            // The pad bank always has 16 slots, so pads absent from the JSON stay as defaults.
            val pads = MutableList(16) { MPad(it) }
            o.optJSONArray("pads")?.let { a ->
                for (i in 0 until a.length()) {
                    // Entries that are not objects are skipped.
                    val p = a.optJSONObject(i)?.let { MPad.from(it) } ?: continue
                    // Each pad is placed by its own index, not its array position. If two entries
                    // share an index, the later one wins.
                    pads[p.index] = p
                }
            }
            // A missing loop object yields loop off over bars 0 to 4.
            val loop = o.optJSONObject("loop") ?: JSONObject()
            // For created and modified, optLong gives 0 when the field is missing. key uses mod,
            // so −1 becomes 11, not −1. lufsTarget is set only when the key holds a finite number,
            // which is then clamped to −30..−5. Otherwise it stays null. Non-finite loudGainDb and
            // ceilingDb values, such as NaN from a non-numeric string, fall back to 0 and −1.
            // sourceSession and device become null when absent, JSON null or blank.
            return MusicProject(
                id = o.optString("id").ifBlank { MusicNames.newId() },
                name = o.optString("name"),
                created = o.optLong("created"),
                modified = o.optLong("modified"),
                bpm = o.optDouble("bpm", 120.0).coerceIn(30.0, 300.0),
                tsNum = (ts?.optInt(0, 4) ?: 4).coerceIn(1, 16),
                tsDen = ts?.optInt(1, 4) ?: 4,
                bars = o.optInt("bars", 16).coerceIn(1, 999),
                tracks = tTracks,
                pads = pads,
                master = MFx.from(o.optJSONObject("master")),
                masterGain = o.optDouble("masterGain", 1.0).toFloat().coerceIn(0f, 2f),
                metronome = o.optBoolean("metronome"),
                loopOn = loop.optBoolean("on"),
                loopStartBar = loop.optDouble("start", 0.0),
                loopEndBar = loop.optDouble("end", 4.0),
                sourceSession = if (o.isNull("sourceSession")) null
                    else o.optString("sourceSession").takeIf { it.isNotBlank() },
                device = if (o.isNull("device")) null
                    else o.optString("device").takeIf { it.isNotBlank() },
                sessionJson = o.optJSONObject("session"),
                extra = o, // исходный объект целиком — неизвестные поля переживут toJson
                key = (o.optInt("key", 0)).mod(12),
                scale = o.optString("scale", "major").ifBlank { "major" },
                scaleLock = o.optBoolean("scaleLock"),
                sections = o.objList("sections") { MSection.from(it) },
                busA = o.optJSONObject("busA")?.let { MFx.from(it) } ?: MFx(reverb = 1f),
                busB = o.optJSONObject("busB")?.let { MFx.from(it) }
                    ?: MFx(delay = 1f, delayBeats = 0.75f, feedback = 0.4f),
                masterAuto = o.objList("masterAuto") { MAutoLane.from(it) },
                lufsTarget = if (o.has("lufsTarget") && !o.isNull("lufsTarget"))
                    o.optDouble("lufsTarget").takeIf { it.isFinite() }?.coerceIn(-30.0, -5.0) else null,
                loudGainDb = o.optDouble("loudGainDb", 0.0).takeIf { it.isFinite() }?.coerceIn(-40.0, 30.0) ?: 0.0,
                ceilingDb = o.optDouble("ceilingDb", -1.0).takeIf { it.isFinite() }?.coerceIn(-12.0, 0.0) ?: -1.0,
            )
        }
    }
}
