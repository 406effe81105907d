/*
 * Reads and writes a music session as JSON: tempo, time signature, bar count, pad, loop and take
 * lists, and three effect levels. parse checks the format marker and id, clamps each number into
 * range with a default, and keeps the whole source object as extra. toJson starts from
 * copyObj(extra), so top-level and fx keys it does not know are carried through a round trip, then
 * overwrites the known keys.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

/** Top-level audio session document in the [FORMAT] format. */
class AudioSession(
    var id: String,
    var name: String,
    var created: Long,
    var modified: Long,
    var device: String?,
    var bpm: Double,
    var tsNum: Int,
    var tsDen: Int,
    var bars: Int,
    val pads: List<SessionPad>,
    val loops: List<SessionLoop>,
    val takes: List<SessionTake>,
    var reverb: Double,
    var delay: Double,
    var filter: Double,
    val version: Int = 1,
    // Original top-level fields, written back out by toJson.
    val extra: JSONObject = JSONObject(),
) {
    /**
     * Pads without a file are skipped, and a file used more than once is listed once, in pads,
     * loops, takes order.
     */
    fun files(): List<String> =
        (pads.mapNotNull { it.file } + loops.map { it.file } + takes.map { it.file }).distinct()

    fun toJson(): JSONObject {
        val o = copyObj(extra)
        // Built from the stored fx object so that fx keys other than reverb, delay and filter are
        // kept.
        val fx = copyObj(extra.optJSONObject("fx") ?: JSONObject())
            .put("reverb", reverb).put("delay", delay).put("filter", filter)
        // version is written as at least 1 (a parsed 0 is written as 1), although parse keeps the
        // raw value.
        return o
            .put("format", FORMAT).put("version", version.coerceAtLeast(1))
            .put("id", id).put("name", name)
            .put("created", created).put("modified", modified).put("device", device ?: JSONObject.NULL)
            .put("bpm", bpm).put("timeSig", JSONArray().put(tsNum).put(tsDen)).put("bars", bars)
            .put("pads", JSONArray(pads.map { it.toJson() }))
            .put("loops", JSONArray(loops.map { it.toJson() }))
            .put("takes", JSONArray(takes.map { it.toJson() }))
            .put("fx", fx)
    }

    companion object {
        const val FORMAT = "jointo-audio-session"

        fun parse(o: JSONObject): AudioSession {
            // A missing format reads as an empty string and fails this check.
            require(o.optString("format") == FORMAT) { "format must be $FORMAT" }
            val id = o.optString("id")
            require(MusicNames.validId(id)) { "invalid id" }
            val ts = o.optJSONArray("timeSig")
            val fx = o.optJSONObject("fx") ?: JSONObject()
            // bpm that is NaN or infinite becomes 120, and 500 is clamped to 300. A tsNum of 20
            // becomes 16, and a tsDen of 3 becomes 4. modified falls back to created.
            return AudioSession(
                id = id,
                name = o.optString("name").ifBlank { td("Telefondan oturum") },
                created = o.optLong("created", System.currentTimeMillis()),
                modified = o.optLong("modified", o.optLong("created", System.currentTimeMillis())),
                device = if (o.isNull("device")) null else o.optString("device").takeIf { it.isNotBlank() },
                bpm = o.optDouble("bpm", 120.0).takeIf { it.isFinite() }?.coerceIn(30.0, 300.0) ?: 120.0,
                tsNum = (ts?.optInt(0, 4) ?: 4).coerceIn(1, 16),
                tsDen = (ts?.optInt(1, 4) ?: 4).takeIf { it in setOf(2, 4, 8, 16) } ?: 4,
                bars = o.optInt("bars", 4).coerceIn(1, 999),
                pads = parseList(o, "pads") { SessionPad.from(it) },
                loops = parseList(o, "loops") { SessionLoop.from(it) },
                takes = parseList(o, "takes") { SessionTake.from(it) },
                reverb = fx.optDouble("reverb", 0.0).coerceIn(0.0, 1.0),
                delay  = fx.optDouble("delay",  0.0).coerceIn(0.0, 1.0),
                filter = fx.optDouble("filter", 1.0).coerceIn(0.0, 1.0),
                version = o.optInt("version", 1),
                extra = o,
            )
        }

        /**
         * Malformed text makes the JSONObject constructor throw before any checks run.
         */
        fun parse(text: String): AudioSession = parse(JSONObject(text))

        /**
         * Entries that are not objects are dropped, and a missing or non-array key gives an empty
         * list.
         */
        private fun <T : Any> parseList(o: JSONObject, k: String, f: (JSONObject) -> T) =
            o.optJSONArray(k)?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(f) }.toMutableList() } ?: mutableListOf()
    }
}
