/*
 * Mixes a fixed set of decks into one stereo output, one block at a time. Control methods do not
 * touch deck state directly: they queue closures with post, and process drains that queue at the
 * top of each block, so all changes land between blocks on the thread that calls process. After
 * draining, process advances any auto-mix transition and re-tracks synced decks to the leader's
 * tempo. It then renders each deck with a per-deck gain ramp, applies master gain, the limiter,
 * meters and recording, and advances clock. render drives process offline over fixed-size blocks.
 */
package com.dorviren.jointo

import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * موتورِ میکسِ چنددسته‌ای (پیش‌فرض ۴ دسته). فرمان‌ها با `post` در صف می‌روند و در
 * رشتهٔ صوت، ابتدای هر بلوک، اجرا می‌شوند.
 */
class DjEngine(deckCount: Int = 4) {

    /**
     * Decks are indexed 0 until deckCount. Commands index this array directly, so a bad deck index
     * throws inside the queued closure, where post catches it and reports false.
     */
    val decks: Array<DjDeck> = Array(deckCount) { DjDeck(it) }

    /**
     * Crossfader position fed to xfGains. 0 gives side A full gain and 1 gives side B full gain.
     */
    @Volatile var crossfader = 0.5f
    @Volatile var curve = DjCurve.SMOOTH
    @Volatile var master = 0.85f
    @Volatile var limiterOn = true
    /**
     * Index of the tempo master. sync and autoMix set it, and a finished transition hands it to
     * the incoming deck.
     */
    @Volatile var leader = 0
    @Volatile var transition: DjTransition? = null; private set
    @Volatile var recorder: DjRecorder? = null; private set

    /**
     * Meter and status values: written only by process and finish, and meant to be read from other
     * threads.
     */
    @Volatile var masterPeak = 0f; private set
    @Volatile var momentaryLufs = -70.0; private set
    @Volatile var limiterDb = 0f; private set
    @Volatile var load = 0.0; private set
    @Volatile var clock = 0L; private set

    internal val limiter = DjLimiter()
    private val momentary = DjMomentary()

    private val cmds = ConcurrentLinkedQueue<Runnable>()
    /**
     * Scratch buffers for one deck's render. They grow when a block is longer than 4096 frames and
     * never shrink.
     */
    private var tl = FloatArray(4096)
    private var tr = FloatArray(4096)
    /**
     * Master gain applied at the end of the previous block, used as the start point of the next
     * ramp.
     */
    private var masterG = 0.85f

    /** فرمانِ غیرهمگام: اجرا در رشتهٔ صوت، قبل از بلوک بعدی. */
    fun post(done: ((Boolean) -> Unit)? = null, cmd: () -> Boolean) {
        // A throwing command reports false instead of stopping the audio loop. done runs on the
        // processing thread, right after its command.
        cmds += Runnable {
            val ok = try { cmd() } catch (_: Throwable) { false }
            done?.invoke(ok)
        }
    }

    // ── فرمانِ عمومی (همه فقط `post` می‌کنند) ────────────────────────────
    fun load(deck: Int, track: DjTrack?, done: ((Boolean) -> Unit)? = null) =
        post(done) {
            // Unloading with a null track skips the gate check. Only loading a real track needs
            // the deck to be allowed.
            if (track != null && !DjGate.deckAllowed(deck)) return@post false
            decks[deck].loadTrack(track); true
        }

    fun play(deck: Int, on: Boolean = true, done: ((Boolean) -> Unit)? = null) = post(done) {
        val k = decks[deck]; val t = k.track ?: return@post false
        if (on && !k.playing) {
            // Pressing play at or past the last frame restarts from the cue point instead of
            // playing nothing.
            if (k.pos >= t.frames - 1) k.jumpTo(k.cue)
            if (k.synced) alignPhase(k)
            k.playing = true
        } else if (!on) k.stopNow()
        true
    }

    fun toggle(deck: Int, done: ((Boolean) -> Unit)? = null) = play(deck, !decks[deck].playing, done)

    fun seek(deck: Int, frame: Double, done: ((Boolean) -> Unit)? = null) = post(done) {
        if (decks[deck].track == null) return@post false
        decks[deck].jumpTo(frame); true
    }

    fun cue(deck: Int, done: ((Boolean) -> Unit)? = null) = post(done) {
        val k = decks[deck]; val t = k.track ?: return@post false
        // Pressing cue while stopped stores the current position as the cue. When quantize is on,
        // that position is first rounded to the nearest beat by snap.
        if (k.playing) {
            // CDJ: cue while playing = stop and snap back.
            k.stopNow(); k.jumpTo(k.cue)
        } else k.cue = snap(k, t, k.pos)
        true
    }

    fun hotCue(deck: Int, slot: Int, done: ((Boolean) -> Unit)? = null) = post(done) {
        val k = decks[deck]; val t = k.track ?: return@post false
        // A NaN slot is empty, so pressing it stores a position. A set slot jumps there and starts
        // playback, phase-aligned first when the deck is synced.
        if (k.hotCues[slot].isNaN()) k.hotCues[slot] = snap(k, t, k.pos)
        else {
            k.jumpTo(k.hotCues[slot])
            if (!k.playing) {
                if (k.synced) alignPhase(k); k.playing = true
            }
        }
        true
    }

    fun clearHotCue(deck: Int, slot: Int, done: ((Boolean) -> Unit)? = null) =
        post(done) { decks[deck].hotCues[slot] = Double.NaN; true }

    // ── حلقه ───────────────────────────────────────────────────────────
    fun loop(deck: Int, beats: Double, done: ((Boolean) -> Unit)? = null) = post(done) {
        val k = decks[deck]; val t = k.track ?: return@post false
        // Calling loop again with the same length while looping turns the loop off. A different
        // length replaces the current loop.
        if (k.loopOn && k.loopBeats == beats) {
            // Same loop again: toggle it off.
            k.rebase(); k.loopStart = Double.NaN; k.loopEnd = Double.NaN; k.loopBeats = 0.0
            return@post true
        }
        if (k.loopOn) { k.rebase(); k.loopStart = Double.NaN }
        // A quantized loop starts on the beat already passed. For example, beatAt 12.7 floors to
        // 12, while 11.9999995 becomes 12 through the 1e-6 term. With periodFrames 22050, a 4-beat
        // loop ends 88200 frames later.
        val s = if (k.quantize && t.info.bpm > 1.0)
            t.frameOfBeat(floor(t.beatAt(k.pos) + 1e-6)) else k.pos
        k.loopEnd = s + beats * t.periodFrames; k.loopStart = s; k.loopBeats = beats
        true
    }

    fun loopOff(deck: Int, done: ((Boolean) -> Unit)? = null) = post(done) {
        val k = decks[deck]; if (!k.loopOn) return@post true
        k.rebase(); k.loopStart = Double.NaN; k.loopEnd = Double.NaN; k.loopBeats = 0.0; true
    }

    fun beatJump(deck: Int, beats: Double, done: ((Boolean) -> Unit)? = null) = post(done) {
        val k = decks[deck]; val t = k.track ?: return@post false
        k.jumpTo(k.pos + beats * t.periodFrames); true
    }

    // ── همسان‌سازی ───────────────────────────────────────────────────────
    fun sync(deck: Int, on: Boolean = true, done: ((Boolean) -> Unit)? = null) = post(done) {
        val k = decks[deck]
        if (!on) { k.synced = false; return@post true }
        val t = k.track ?: return@post false
        if (t.info.bpm <= 1.0) return@post false
        // sync fails when no other deck has a known tempo to follow.
        val lead = pickLeader(deck) ?: return@post false
        leader = lead
        val m = decks[lead]
        // Nominal tempo ratio; process() keeps re-tracking it to the leader.
        k.pitch = m.bpm / t.info.bpm - 1.0
        k.synced = true
        alignPhase(k)
        true
    }

    /** محدوده ±۵۰٪. */
    fun setPitch(deck: Int, p: Double, done: ((Boolean) -> Unit)? = null) = post(done) {
        val k = decks[deck]
        // Only a non-leader deck drops sync on a manual pitch change. The leader keeps its synced
        // flag and followers re-track to its new tempo.
        if (k.synced && leader != deck) k.synced = false     // manual intent wins
        k.pitch = p.coerceIn(-0.5, 0.5); true
    }

    private fun pickLeader(deck: Int): Int? {
        // A deck can lead only with a loaded track whose tempo is known.
        fun tempo(i: Int) = decks[i].track?.let { it.info.bpm > 1.0 } == true
        // pickLeader keeps the current leader if it is playing with a known tempo. Otherwise it
        // takes the first playing deck, then the first deck with a known tempo.
        if (leader != deck && tempo(leader) && decks[leader].playing) return leader
        // Prefer a PLAYING deck as tempo master.
        return decks.indices.firstOrNull { it != deck && tempo(it) && decks[it].playing }
            ?: decks.indices.firstOrNull { it != deck && tempo(it) }
    }

    /** هم‌فاز کردن: کوچک‌ترین جابه‌جایی در فاصلهٔ ±۰.۵ ضربه. */
    private fun alignPhase(k: DjDeck) {
        val t = k.track ?: return
        val m = decks[leader]
        val mt = m.track ?: return
        if (m === k || mt.info.bpm <= 1.0) return
        val pm = frac(mt.beatAt(m.pos))
        val pd = frac(t.beatAt(k.pos))
        // Phase difference wrapped into ±0.5 beat. Example: leader phase 0.9 and deck phase 0.2
        // give 0.7, which wraps to -0.3, so the deck moves back 0.3 beat.
        var d = pm - pd
        if (d > 0.5) d -= 1.0; if (d < -0.5) d += 1.0
        val dFrames = d * t.periodFrames
        // Offsets under one frame are ignored, to avoid needless jumps.
        if (abs(dFrames) < 1.0) return
        k.jumpTo(k.pos + dFrames)
    }
    private fun frac(x: Double) = x - floor(x)

    /**
     * snap rounds to the nearest beat, not the previous one, and clamps the result to frame 0 or
     * later.
     */
    private fun snap(k: DjDeck, t: DjTrack, p: Double) =
        if (k.quantize && t.info.bpm > 1.0) t.frameOfBeat(kotlin.math.round(t.beatAt(p)))
            .coerceAtLeast(0.0) else p

    // ── ترنزیشنِ اتومیکس (pure state; the TICK runs in the audio thread) ──
    fun autoMix(from: Int, to: Int, beats: Int = 16, eqSwap: Boolean = true,
                done: ((Boolean) -> Unit)? = null) = post(done) {
        if (!DjGate.allowed(DjFeature.AUTO_MIX)) return@post false
        val a = decks[from]; val b = decks[to]
        val ta = a.track ?: return@post false
        val tb = b.track ?: return@post false
        if (!a.playing || ta.info.bpm <= 1.0 || tb.info.bpm <= 1.0 || from == to) return@post false
        // Starting a new auto-mix aborts any running one, restoring its saved faders and EQ.
        transition?.let { finish(it, false) }
        val tr = DjTransition(from, to, beats, eqSwap)
        // Sync the incoming deck to the outgoing one and start it on a whole beat from its cue.
        leader = from
        b.stopNow()
        b.pitch = a.bpm / tb.info.bpm - 1.0; b.synced = true
        // The incoming start is the beat nearest the cue. A negative frame is moved forward by
        // whole beat periods. Example: -1000 with period 22050 becomes 21050.
        tr.toStart = tb.frameOfBeat(kotlin.math.round(tb.beatAt(b.cue)))
            .let { if (it < 0) it + tb.periodFrames * ceil(-it / tb.periodFrames) else it }
        // Out-point: the next bar line of the outgoing deck, at least a quarter beat ahead.
        val fb = ta.beatAt(a.pos)
        val ph = ta.info.barPhase
        // The out-point is the next bar line at least a quarter beat ahead. With barPhase 0, beat
        // 14.9 gives 16, and beat 15.8 gives 20.
        tr.startBeat = ph + ceil((fb + 0.25 - ph) / 4.0) * 4.0
        tr.fromLow = a.eqLow; tr.toLow = b.eqLow; tr.toHigh = b.eqHigh
        // The crossfader drives the mix only when the decks sit on opposite sides and neither is
        // THRU. Otherwise the channel faders are ramped instead.
        tr.useXf = a.side != b.side && a.side != DjSide.THRU && b.side != DjSide.THRU
        tr.xfFrom = if (a.side == DjSide.A) 0f else 1f
        tr.xfTo = if (b.side == DjSide.A) 0f else 1f
        tr.curve = curve
        tr.fromFader = a.fader; tr.toFader = b.fader
        if (tr.useXf) crossfader = tr.xfFrom else b.fader = 0f
        // The incoming deck starts with its lows cut and its highs at 60%. tick restores both.
        if (eqSwap) { b.eqLow = 0f; b.eqHigh = tr.toHigh * 0.6f }
        transition = tr
        true
    }

    fun cancelAutoMix() {
        // cancelAutoMix has no completion callback and does nothing if no transition is running.
        post { transition?.let { finish(it, false) }; true }
    }

    // ── ضبطِ مجموعه ─────────────────────────────────────────────────────
    fun startRecording(f: File, done: ((Boolean) -> Unit)? = null) = post(done) {
        if (!DjGate.allowed(DjFeature.SET_RECORDING)) return@post false
        recorder?.stop(); recorder = DjRecorder(f); true
    }

    /**
     * Unlike the other controls, stopRecording is not queued. It clears recorder and stops it on
     * the caller's thread.
     */
    fun stopRecording(): File? {
        val r = recorder ?: return null
        recorder = null; return r.stop()
    }

    // ── سمت صوت ─────────────────────────────────────────────────────────
    private fun tick(tr: DjTransition) {
        val a = decks[tr.from]; val b = decks[tr.to]
        val ta = a.track; val tb = b.track
        // The transition aborts if either track is gone or the outgoing deck has stopped.
        if (ta == null || tb == null || !a.playing) { finish(tr, false); return }
        val fb = ta.beatAt(a.pos)
        if (!tr.started) {
            if (fb < tr.startBeat) return       // wait for the out-point
            // If the block boundary overshoots the out-point, the incoming deck starts by the same
            // number of beats past toStart. This keeps both decks on the same beat.
            b.jumpTo(tr.toStart + (fb - tr.startBeat) * tb.periodFrames)
            b.playing = true; tr.started = true
        }
        // Progress runs over the beat count. With 16 beats, 8 beats past the out-point gives 0.5.
        val p = ((fb - tr.startBeat) / tr.beats).toFloat().coerceIn(0f, 1f)
        tr.progress = p
        if (tr.useXf) {
            curve = DjCurve.POWER
            crossfader = tr.xfFrom + (tr.xfTo - tr.xfFrom) * p
        } else { a.fader = tr.fromFader * (1 - p); b.fader = tr.toFader * p }
        if (tr.eqSwap) {
            // Bass swap at the midpoint, over one beat: OLD lows out, NEW lows in.
            val one = 1f / tr.beats
            // The bass swap lasts one beat. With 16 beats, one is 0.0625, so at p = 0.53125 the
            // swap is halfway (s = 0.5).
            val s = ((p - 0.5f) / one).coerceIn(0f, 1f)    // 0 until mid, then 0→1
            a.eqLow = tr.fromLow * (1 - s); b.eqLow = tr.toLow * s
            // The incoming highs rise from 60% to their saved level over the first half of the
            // mix.
            b.eqHigh = tr.toHigh * (0.6f + 0.4f * (p / 0.5f).coerceIn(0f, 1f))
        }
        if (p >= 1f) finish(tr, true)
    }

    private fun finish(tr: DjTransition, ok: Boolean) {
        val a = decks[tr.from]; val b = decks[tr.to]
        // On success the outgoing deck stops, its saved settings return, and the incoming deck
        // becomes leader. Its sync is released so it can lead.
        if (ok) {
            a.stopNow()
            a.eqLow = tr.fromLow; a.fader = tr.fromFader
            b.eqLow = tr.toLow; b.eqHigh = tr.toHigh; b.fader = tr.toFader
            b.synced = false
            leader = tr.to
            if (tr.useXf) crossfader = tr.xfTo
        } else {
            b.eqLow = tr.toLow; b.eqHigh = tr.toHigh
            a.eqLow = tr.fromLow; a.fader = tr.fromFader; b.fader = tr.toFader
        }
        // This restores the curve tick forced to POWER.
        curve = tr.curve
        tr.done = true
        tr.progress = 1f
        transition = null
    }

    /** توزیعِ برابر-انرژی/ضربه‌ای. */
    fun xfGains(x: Float, c: DjCurve): Pair<Float, Float> = when (c) {
        // Examples at x = 0.5: LINEAR gives 0.5/0.5, POWER about 0.707/0.707, and SMOOTH 1/1. CUT
        // reaches full gain by x = 0.05.
        DjCurve.LINEAR -> (1 - x) to x
        DjCurve.POWER -> cos(x * Math.PI / 2).toFloat() to sin(x * Math.PI / 2).toFloat()
        DjCurve.SMOOTH -> min(1f, 2 * (1 - x)) to min(1f, 2 * x)
        DjCurve.CUT -> (((1 - x) * 20).coerceIn(0f, 1f)) to ((x * 20).coerceIn(0f, 1f))
    }

    /** یک بلوک را بنویس: همهٔ فرمان‌های صف، ترنزیشن، مخلوط، محدودگر، سنجش‌ها. */
    fun process(outL: FloatArray, outR: FloatArray, n: Int) {
        val t0 = System.nanoTime()
        // 1. Commands, applied at a block boundary.
        while (true) {
            val c = cmds.poll() ?: break
            c.run()
        }
        // 2. A transition steers decks/crossfader before they render.
        transition?.let { tick(it) }
        // 3. Re-track synced decks to the leader's tempo.
        val lead = decks[leader]
        // Re-tracking each block keeps followers in step when the leader's pitch changes.
        decks.forEach { k ->
            if (k.synced && k !== lead) {
                val t = k.track; val m = lead.track
                if (t != null && m != null && t.info.bpm > 1.0 && m.info.bpm > 1.0)
                    k.pitch = lead.bpm / t.info.bpm - 1.0
            }
        }
        // 4. Render and mix.
        if (tl.size < n) { tl = FloatArray(n); tr = FloatArray(n) }
        outL.fill(0f, 0, n); outR.fill(0f, 0, n)
        val (ga, gb) = xfGains(crossfader, curve)
        // A deck with no track is skipped and its gain reset to 0, so a newly loaded track ramps
        // in from silence.
        decks.forEach { k ->
            if (k.track == null) { k.outGain = 0f; return@forEach }
            k.render(tl, tr, n)
            val xg = when (k.side) { DjSide.A -> ga; DjSide.B -> gb; DjSide.THRU -> 1f }
            val g = k.fader * k.fader * xg       // fader squared: audio taper
            // Ramp from the deck's OWN previous gain: no step anywhere.
            val g0 = k.outGain
            for (i in 0 until n) {
                // The linear ramp ends exactly at g. Example: g0 = 0, g = 1, n = 4 gives 0.25,
                // 0.5, 0.75, 1.
                val w = g0 + (g - g0) * (i + 1f) / n
                outL[i] += tl[i] * w; outR[i] += tr[i] * w
            }
            k.outGain = g
        }
        // 5. Master volume (smoothed, click-free).
        val mg = master
        for (i in 0 until n) {
            // The master gain uses the same per-sample ramp, from the previous block's value to
            // the current one.
            val w = masterG + (mg - masterG) * (i + 1f) / n
            outL[i] *= w; outR[i] *= w
        }
        masterG = mg
        // 6. Limiter.
        if (limiterOn) { limiter.process(outL, outR, n); limiterDb = limiter.reductionDb }
        else limiterDb = 0f
        // 7. Meters.
        var peak = 0f
        for (i in 0 until n) peak = max(peak, max(abs(outL[i]), abs(outR[i])))
        // The peak meter holds the block peak and decays the old value by 0.85 each block.
        masterPeak = max(peak, masterPeak * 0.85f)
        momentaryLufs = momentary.process(outL, outR, n)
        // 8. Recording + clock.
        recorder?.push(outL, outR, n)
        clock += n
        // load is elapsed nanoseconds divided by n·1e9/DJ_SR, the block's length in nanoseconds. A
        // value of 1 uses the whole block time.
        load = (System.nanoTime() - t0) / (n * 1e9 / DJ_SR)
    }

    /** Offline render (non-realtime): mix a fixed length into stereo arrays. */
    fun render(frames: Int, block: Int = 512): Pair<FloatArray, FloatArray> {
        // render also drains queued commands. The last block is shorter when frames is not a
        // multiple of block.
        val l = FloatArray(frames); val r = FloatArray(frames)
        val bl = FloatArray(block); val br = FloatArray(block)
        var o = 0
        while (o < frames) {
            val n = min(block, frames - o)
            process(bl, br, n)
            System.arraycopy(bl, 0, l, o, n); System.arraycopy(br, 0, r, o, n)
            o += n
        }
        return l to r
    }
}
