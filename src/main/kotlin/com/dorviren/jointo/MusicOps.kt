/*
 * Edits a MusicProject in place and throws OpError, an IllegalArgumentException, when a track or
 * clip id does not resolve. Tempo and pad index range errors throw plain IllegalArgumentException,
 * while most values read from a JSONObject are clamped instead of rejected. Clip edits branch on
 * barBased: bar clips keep position and length in bars, and the others use seconds. For seconds
 * clips, the factor 2^(pitch/12) converts timeline seconds into source seconds. Adding, moving,
 * resizing or duplicating a clip ends with grow, so the arrangement length keeps up with the
 * content.
 */
package com.dorviren.jointo

import org.json.JSONObject
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Edit operations on a [MusicProject]: tracks, tempo, clips, effects and pads.
 */
object MusicOps {

    /**
     * Because it is open and extends IllegalArgumentException, a caller catching
     * IllegalArgumentException also catches every lookup failure raised here.
     */
    open class OpError(msg: String) : IllegalArgumentException(msg)

    // ---- lookup ------------------------------------------------------------

    /** Track by id; if nothing matches, a pure number is interpreted as the 1-based
     *  row number. Without an id, the first track. */
    fun track(p: MusicProject, id: String?): MTrack {
        if (id == null) return p.tracks.firstOrNull()
            ?: throw OpError("track '$id' not found")
        /**
         * The id is tried first, then the 1-based fallback: "2" gives index 1. "0" or a
         * non-numeric id becomes -1, which makes getOrNull return null, so the call ends in the
         * throw.
         */
        return p.track(id)
            ?: p.tracks.getOrNull(id.toIntOrNull()?.minus(1) ?: -1)
            ?: throw OpError("track '$id' not found")
    }

    /**
     * The pair also carries the owning track, which callers need to remove or insert the clip.
     */
    fun clip(p: MusicProject, id: String): Pair<MTrack, MClip> =
        p.clip(id) ?: throw OpError("clip '$id' not found")

    // ---- tracks ------------------------------------------------------------

    fun addTrack(p: MusicProject, name: String? = null, at: Int = p.tracks.size): MTrack {
        // If this throws, nothing has been added to the project yet.
        MusicPro.requireTrackSlot(p)
        val t = MTrack(
            id = MusicNames.newId(),
            name = name?.takeIf { it.isNotBlank() } ?: "${td("Kanal")} ${p.tracks.size + 1}",
            color = MusicColors.track(p.tracks.size))
        // The position is clamped: at=10 with 3 tracks appends at index 3, and a negative value
        // inserts at 0.
        p.tracks.add(at.coerceIn(0, p.tracks.size), t)
        return t
    }

    fun deleteTrack(p: MusicProject, id: String) {
        val t = track(p, id)
        p.tracks.remove(t)
    }

    fun moveTrack(p: MusicProject, id: String, to: Int) {
        val t = track(p, id)
        p.tracks.remove(t)
        // The clamp runs after removal, so `to` indexes the shortened list, and any index past the
        // end moves the track last.
        p.tracks.add(to.coerceIn(0, p.tracks.size), t)
    }

    // ---- tempo -------------------------------------------------------------

    fun setTempo(p: MusicProject, bpm: Double? = null, num: Int? = null, den: Int? = null) {
        // The values are checked and applied in order, so a valid bpm is already stored when a
        // later bad denominator throws.
        bpm?.let { if (it !in 30.0..300.0) throw IllegalArgumentException("bpm must be 30–300"); p.bpm = it }
        num?.let { if (it !in 1..16) throw IllegalArgumentException("time signature numerator 1–16"); p.tsNum = it }
        den?.let {
            if (it !in setOf(2, 4, 8, 16)) throw IllegalArgumentException("time signature denominator 2, 4, 8 or 16")
            p.tsDen = it
        }
    }

    // ---- clips -------------------------------------------------------------

    /** A loop clip or a plain recording; returns the created clip. */
    fun addClip(p: MusicProject, trackId: String?, file: String, loop: Boolean,
                startBar: Double = 0.0, startSec: Double = 0.0,
                lengthBars: Double? = null, loopBars: Double? = null, name: String? = null): MClip {
        val t = track(p, trackId)
        val sample = MusicSamples.get(file)
            ?: throw OpError("audio file '$file' could not be read")
        val c = if (loop) {
            // The default loop length is the sample length in whole bars, at least 1. With a 7.9 s
            // sample and barSec 2.0 it is 3.95, rounded to 4. With 0.6 s it is 0.3, which rounds
            // to 0 and is raised to 1.
            val lb = loopBars ?: maxOf(1.0, (sample.seconds / p.barSec).roundToInt().toDouble())
            MClip(
                id = MusicNames.newId(),
                name = name ?: td("Döngü"),
                file = file,
                kind = ClipKind.LOOP,
                startBar = startBar.coerceAtLeast(0.0),
                lengthBars = (lengthBars ?: lb).coerceAtLeast(1.0 / 16),
                loopBars = lb)
        } else {
            // A recording covers the whole sample and starts at startSec, so startBar and
            // lengthBars are not used here.
            MClip(
                id = MusicNames.newId(),
                name = name ?: td("Kayıt"),
                file = file,
                kind = ClipKind.AUDIO,
                startSec = startSec.coerceAtLeast(0.0),
                lengthSec = sample.seconds)
        }
        t.clips.add(c)
        grow(p)
        return c
    }

    fun moveClip(p: MusicProject, id: String, start: Double, trackId: String? = null) {
        val (t, c) = clip(p, id)
        // `start` is read in the clip's own unit: bars for bar clips, seconds otherwise.
        if (c.barBased) c.startBar = start.coerceAtLeast(0.0)
        else c.startSec = start.coerceAtLeast(0.0)
        if (trackId != null) {
            val dst = track(p, trackId)
            if (dst != t) {
                t.clips.remove(c)
                // The same clip object moves and is appended at the end of the destination list.
                dst.clips.add(c)
            }
        }
        grow(p)
    }

    fun setLength(p: MusicProject, id: String, length: Double) {
        val (_, c) = clip(p, id)
        if (c.barBased) {
            c.lengthBars = length.coerceIn(1.0 / 16, 999.0)
        } else {
            // If the sample cannot be read, the source length falls back to the clip's current
            // offset plus length.
            val src = MusicSamples.get(c.file)?.seconds ?: (c.offsetSec + c.lengthSec)
            // a repeating clip may be as long as you choose (up to an hour)
            val cap = if (c.repeat) 3600.0 else (src - c.offsetSec) / Math.pow(2.0, c.pitch / 12.0)
            // A non-repeating clip cannot play past its source. With a 10 s source, offset 2 and
            // pitch +12 (rate 2), the cap is (10-2)/2 = 4 s.
            c.lengthSec = length.coerceIn(0.01, cap.coerceAtLeast(0.01))
        }
        grow(p)
    }

    /** Trim the start: the end stays fixed; the source offset follows in the
     *  project's own units. In seconds a smaller start means a longer clip,
     *  but never past the source start. */
    fun trimStart(p: MusicProject, id: String, newStart: Double) {
        val (_, c) = clip(p, id)
        if (c.barBased) {
            val end = c.startBar + c.lengthBars
            // The end stays put and at least 1/16 bar remains. With start 2 and length 4 (end 6),
            // newStart 3 adds 1 to the offset and leaves length 3.
            val ns = newStart.coerceIn(0.0, end - 1.0 / 16)
            c.offsetBars += ns - c.startBar
            c.lengthBars = end - ns
            c.startBar = ns
        } else {
            val end = c.startSec + c.lengthSec
            val rate = Math.pow(2.0, c.pitch / 12.0)
            // you cannot start before the source's own beginning
            val ns = newStart.coerceIn((c.startSec - c.offsetSec / rate).coerceAtLeast(0.0), end - 0.01)
            // The offset moves by the timeline shift times rate. With start 4 s, offset 2 and
            // pitch +12, the earliest start is 4-2/2 = 3 s, and trimming to 3 gives offset
            // 2+(-1)*2 = 0.
            c.offsetSec = (c.offsetSec + (ns - c.startSec) * rate).coerceAtLeast(0.0)
            c.lengthSec = end - ns
            c.startSec = ns
        }
    }

    /** Splits at an absolute project position; returns the second piece's id. */
    fun split(p: MusicProject, id: String, atSec: Double): String {
        val (t, c) = clip(p, id)
        val a = c.startSecAt(p)
        val b = c.endSecAt(p)
        // atSec is absolute project seconds, and a cut within 5 ms of either edge is refused.
        if (atSec <= a + 0.005 || atSec >= b - 0.005)
            throw OpError("split point must be inside the clip")
        // The copy is taken before `c` is changed, so `d` still holds the original start, length
        // and offset for the arithmetic below.
        val d = c.copy(MusicNames.newId())
        if (c.barBased) {
            // Example with barSec 2: a clip at bar 1 with length 4 (2 s to 10 s) cut at 6 s gives
            // bar 3. `c` keeps length 2, and `d` starts at 3 with length 1+4-3 = 2 and offset
            // c.offsetBars+2.
            val bar = atSec / p.barSec
            c.lengthBars = bar - c.startBar
            d.offsetBars = c.offsetBars + (bar - d.startBar)
            d.lengthBars = d.startBar + d.lengthBars - bar
            d.startBar = bar
        } else {
            val rate = Math.pow(2.0, c.pitch / 12.0)
            c.lengthSec = atSec - c.startSec
            d.offsetSec = c.offsetSec + (atSec - d.startSec) * rate
            // `b` is the original end in project seconds, so both pieces together keep the
            // original span.
            d.lengthSec = b - atSec
            d.startSec = atSec
        }
        // The second piece goes directly after the original in the track's list.
        t.clips.add(t.clips.indexOf(c) + 1, d)
        return d.id
    }

    fun duplicate(p: MusicProject, id: String): String {
        val (t, c) = clip(p, id)
        val d = c.copy(MusicNames.newId())
        // The copy starts exactly where the original ends, on the same track.
        if (c.barBased) d.startBar = c.startBar + c.lengthBars
        else d.startSec = c.startSec + c.lengthSec
        // The copy's loopId is cleared, so the copy does not share the original's loopId.
        d.loopId = null
        t.clips.add(d)
        grow(p)
        return d.id
    }

    fun deleteClip(p: MusicProject, id: String) {
        val (t, c) = clip(p, id)
        t.clips.remove(c)
    }

    /** Name, gain, pitch, mute, stretch, repeat and loop length of a clip. */
    fun setClip(p: MusicProject, id: String, o: JSONObject) {
        val (_, c) = clip(p, id)
        if (o.has("name")) c.name = o.optString("name")
        // Each key is applied only when present. Gain is clamped to 0–2 and pitch to ±24
        // semitones.
        if (o.has("gain")) c.gain = o.optDouble("gain").toFloat().coerceIn(0f, 2f)
        if (o.has("pitch")) c.pitch = o.optInt("pitch").coerceIn(-24, 24)
        if (o.has("mute")) c.mute = o.optBoolean("mute")
        if (o.has("stretch")) c.stretch = o.optBoolean("stretch")
        if (o.has("repeat")) c.repeat = o.optBoolean("repeat")
        // loop_bars is silently ignored for seconds-based clips.
        if (o.has("loop_bars") && c.barBased)
            c.loopBars = o.optDouble("loop_bars").coerceIn(1.0 / 16, 64.0)
    }

    fun setTrack(t: MTrack, o: JSONObject) {
        if (o.has("name")) t.name = o.optString("name").take(60)
        if (o.has("gain")) t.gain = o.optDouble("gain").toFloat().coerceIn(0f, 4f)
        if (o.has("pan")) t.pan = o.optDouble("pan").toFloat().coerceIn(-1f, 1f)
        if (o.has("mute")) t.mute = o.optBoolean("mute")
        if (o.has("solo")) t.solo = o.optBoolean("solo")
        // A missing key yields an empty string and is skipped, and a colour that fails to parse
        // leaves the old one.
        o.optString("color").takeIf { it.isNotBlank() }?.let { MusicColors.parse(it)?.let { c -> t.color = c } }
    }

    fun setFx(fx: MFx, o: JSONObject) {
        // The local helper only writes when the key exists and clamps to [lo, hi] first.
        fun f(key: String, lo: Float, hi: Float, set: (Float) -> Unit) {
            if (o.has(key)) set(o.optDouble(key).toFloat().coerceIn(lo, hi))
        }
        f("reverb", 0f, 1f) { fx.reverb = it }
        f("delay", 0f, 1f) { fx.delay = it }
        f("delay_beats", 0.125f, 4f) { fx.delayBeats = it }
        f("feedback", 0f, 0.95f) { fx.feedback = it }
        f("lowpass", 0f, 1f) { fx.lowpass = it }
        f("highpass", 0f, 1f) { fx.highpass = it }
        f("compressor", 0f, 1f) { fx.comp = it }
        // Compressor knobs: null clears the value; setting a threshold turns the
        // compressor on if it is off.
        if (o.has("comp_threshold")) {
            // JSON null clears the threshold. A non-null threshold with comp at or below 0 also
            // sets comp to 0.5.
            fx.compThreshold = if (o.isNull("comp_threshold")) null
                else o.optDouble("comp_threshold").toFloat().coerceIn(-60f, 0f)
            if (fx.compThreshold != null && fx.comp <= 0f) fx.comp = 0.5f
        }
        if (o.has("comp_ratio"))
            fx.compRatio = if (o.isNull("comp_ratio")) null
                else o.optDouble("comp_ratio").toFloat().coerceIn(1f, 20f)
        if (o.has("comp_makeup"))
            fx.compMakeup = if (o.isNull("comp_makeup")) null
                else o.optDouble("comp_makeup").toFloat().coerceIn(-12f, 24f)
        // LIMITER: on or off.
        if (o.has("limiter")) fx.limiter = o.optBoolean("limiter")
    }

    // ---- pads --------------------------------------------------------------

    fun setPad(p: MusicProject, index: Int, o: JSONObject, file: String? = null) {
        if (index !in 0..15) throw IllegalArgumentException("pad index 0–15")
        val m = p.pads[index]
        // The file is stored before the clear check, so a request carrying both ends with a fresh
        // MPad and the file discarded.
        file?.let {
            m.file = it
            if (!o.has("name") && m.name.isBlank()) m.name = "${td("Pad")} ${index + 1}"
        }
        if (o.has("clear") && o.optBoolean("clear")) {
            p.pads[index] = MPad(index)
            return
        }
        if (o.has("name")) m.name = o.optString("name").take(40)
        if (o.has("gain")) m.gain = o.optDouble("gain").toFloat().coerceIn(0f, 2f)
        if (o.has("pitch")) m.pitch = o.optInt("pitch").coerceIn(-24, 24)
        if (o.has("mode")) m.mode = PadMode.of(o.optString("mode"))
        if (o.has("trim_start")) m.trimStart = o.optDouble("trim_start").toFloat().coerceIn(0f, 1f)
        if (o.has("trim_end")) m.trimEnd = o.optDouble("trim_end").toFloat().coerceIn(0f, 1f)
        // The end is kept above the start: start 0.5 with end 0.3 becomes end 0.51.
        if (m.trimEnd <= m.trimStart) m.trimEnd = (m.trimStart + 0.01f).coerceAtMost(1f)
        // JSON null removes the choke group, and other values are clamped to 0–15.
        if (o.has("choke")) m.choke = if (o.isNull("choke")) null else o.optInt("choke").coerceIn(0, 15)
        o.optString("color").takeIf { it.isNotBlank() }?.let { MusicColors.parse(it)?.let { c -> m.color = c } }
    }

    // ---- structure ---------------------------------------------------------

    /** The arrangement grows with the content, with a few bars of headroom. */
    fun grow(p: MusicProject) {
        // This only ever enlarges: endBar 10.2 gives ceil 11+4 = 15, and the result is capped at
        // 999.
        p.bars = maxOf(p.bars, ceil(p.endBar()).toInt() + 4).coerceAtMost(999)
    }

    // ---- snapping ----------------------------------------------------------

    fun snapBars(bars: Double, div: Int): Double =
        if (div <= 0) bars else Math.round(bars * div).toDouble() / div

    /**
     * div counts steps per bar, and div ≤ 0 returns the input. 2.9 with div 4 floors 11.6 to 11,
     * giving 2.75, where snapBars would round it to 3.0.
     */
    fun floorBars(bars: Double, div: Int): Double =
        if (div <= 0) bars else Math.floor(bars * div) / div
}
