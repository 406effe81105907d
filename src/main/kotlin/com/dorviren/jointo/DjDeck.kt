/*
 * Holds one deck's transport, mixer and FX state, and renders its audio one block at a time.
 * render reads the track's PCM through mapI and mapD, which fold positions past loopEnd back into
 * the loop. With keylock on it hands the block to the stretch stage; otherwise it interpolates
 * with a Hermite cubic and crossfades for FADE frames after a jump. Each block then passes through
 * gain, EQ, filter, roll, flanger, echo and reverb in that order, and peak is updated. Controls
 * are @Volatile, so writes from another thread become visible to the rendering thread.
 */
package com.dorviren.jointo

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.pow

/**
 * One mixer deck.  Position is a file frame; keylock time-stretches via DjStretch,
 * which reads from [vpos].
 */
class DjDeck(val index: Int) {
    // transport
    @Volatile var track: DjTrack? = null; internal set
    /**
     * Loop-folded copy of vpos, set after every jump and every block; it is pinned to t.frames
     * when playback runs off the end.
     */
    @Volatile var pos: Double = 0.0; internal set
    @Volatile var playing: Boolean = false; internal set
    /**
     * rate is 1 + pitch, so pitch 0.05 plays at 1.05x.
     */
    @Volatile var pitch: Double = 0.0              // -range..+range
    @Volatile var pitchRange: Double = 0.08        // ±8% by default
    @Volatile var keylock: Boolean = true
    @Volatile var synced: Boolean = false; internal set

    // mixer
    @Volatile var gainDb: Float = 0f               // applied before EQ and filter
    @Volatile var fader: Float = 1f
    @Volatile var eqLow: Float = 0.5f
    @Volatile var eqMid: Float = 0.5f
    @Volatile var eqHigh: Float = 0.5f
    @Volatile var filter: Float = 0f               // DJ filter -1..1
    /**
     * Even indices default to side A and odd ones to B, so deck 2 gets A and deck 3 gets B.
     */
    @Volatile var side: DjSide = if (index % 2 == 0) DjSide.A else DjSide.B
    @Volatile var quantize: Boolean = true

    // FX on/off + per-effect intensity 0..1
    val fxOn = BooleanArray(DjFx.entries.size)
    val fxAmount = FloatArray(DjFx.entries.size) { 0.5f }

    // cues & loops (positions in file frames)
    @Volatile var cue: Double = 0.0; internal set
    /**
     * loadTrack empties all eight slots.
     */
    val hotCues = DoubleArray(8) { Double.NaN }    // NaN = empty
    /**
     * loopOn tests only loopStart, and mapI and mapD assume loopEnd > loopStart whenever loopStart
     * is set.
     */
    @Volatile var loopStart: Double = Double.NaN; internal set
    @Volatile var loopEnd: Double = Double.NaN; internal set
    @Volatile var loopBeats: Double = 0.0; internal set  // selected loop length

    @Volatile var peak: Float = 0f; internal set

    /**
     * Unfolded read head that keeps growing through loops; mapD folds it back into the loop.
     */
    internal var vpos = 0.0
    /**
     * Old read position and the frames left in the anti-click crossfade after a jump during
     * playback.
     */
    private var fadeFrom = 0.0
    private var fadeLeft = 0
    private val stretch = DjStretch()
    /**
     * Whether the previous block used stretch, so stretch state is cleared when keylock is
     * switched back on.
     */
    private var wasStretch = false

    private val eq = DjEq()
    private val flt = DjFilter()
    private val echo = DjEcho()
    private val reverb = DjReverb()
    private val flanger = DjFlanger()
    private val roll = DjRoll()

    internal var outGain = 0f

    /** Effective playback speed (x). */
    val rate get() = 1.0 + pitch

    /** Pitch-ADJUSTED BPM (beats per minute at the current pitch). */
    val bpm get() = (track?.info?.bpm ?: 0.0) * rate

    /** True while a loop is set. */
    val loopOn get() = !loopStart.isNaN()

    /**
     * 0 when no track is loaded.
     */
    val beat: Double get() = track?.beatAt(pos) ?: 0.0

    /**
     * Frames at or past loopEnd wrap, so with a loop of 1000..1500, frame 1700 maps to 1000 + 700
     * % 500 = 1200. Frames before loopStart are not folded. The result is -1 outside 0 until
     * frames, and callers turn -1 into silence.
     */
    internal fun mapI(t: DjTrack, i: Long): Int {
        val ls = loopStart; val le = loopEnd
        var p = i.toDouble()
        if (!ls.isNaN() && p >= le) p = ls + (p - ls) % (le - ls)
        val k = p.toLong()
        return if (k < 0 || k >= t.frames) -1 else k.toInt()
    }

    /**
     * Same fold as mapI, without truncation or bounds checks.
     */
    internal fun mapD(p: Double): Double {
        val ls = loopStart; val le = loopEnd
        return if (!ls.isNaN() && p >= le) ls + (p - ls) % (le - ls) else p
    }

    /**
     * PCM is interleaved 16-bit stereo, with left at 2k; dividing by 32768 scales it to about
     * -1..1.
     */
    internal fun sampleL(t: DjTrack, i: Long): Float {
        val k = mapI(t, i); return if (k < 0) 0f else t.pcm[2 * k] / 32768f
    }

    internal fun sampleR(t: DjTrack, i: Long): Float {
        val k = mapI(t, i); return if (k < 0) 0f else t.pcm[2 * k + 1] / 32768f
    }

    /**
     * Dividing the sum by 65536 averages both channels on the same -1..1 scale.
     */
    internal fun mono(t: DjTrack, i: Long): Float {
        val k = mapI(t, i)
        return if (k < 0) 0f else (t.pcm[2 * k] + t.pcm[2 * k + 1]) / 65536f
    }

    /** Move the playhead. */
    internal fun jumpTo(frame: Double) {
        val t = track ?: return
        if (playing) { fadeFrom = vpos; fadeLeft = FADE }   // avoid clicks on hard jumps
        // Clamped to the last frame.
        vpos = frame.coerceIn(0.0, (t.frames - 1).toDouble())
        stretch.jump()
        // Updated at once so pos reflects the jump before the next block renders.
        pos = mapD(vpos)
    }

    /** Keep position valid after loop/cue edits. */
    internal fun rebase() { vpos = mapD(vpos); stretch.jump() }

    /**
     * Also clears stretch and wasStretch, so the next keylock block starts without stale state.
     */
    internal fun stopNow() { playing = false; stretch.clear(); wasStretch = false }

    /**
     * Resets transport, loops, hot cues, pitch and FX switches; fxAmount and the mixer controls
     * are kept. cue becomes the track's firstFrame clamped to at least 0, or 0 with no track.
     */
    internal fun loadTrack(t: DjTrack?) {
        track = t; playing = false; vpos = 0.0; pos = 0.0; synced = false
        loopStart = Double.NaN; loopEnd = Double.NaN; loopBeats = 0.0
        hotCues.fill(Double.NaN); pitch = 0.0
        cue = t?.let { maxOf(0.0, it.firstFrame) } ?: 0.0
        stretch.clear(); fxOn.fill(false)
    }

    /**
     * Four-point cubic through samples i0-1..i0+2 at fraction f; f = 0 returns sample i0 exactly.
     * Neighbours outside the track read as 0.
     */
    private fun hermite(t: DjTrack, i0: Long, f: Float, left: Boolean): Float {
        val a = if (left) sampleL(t, i0 - 1) else sampleR(t, i0 - 1)
        val b = if (left) sampleL(t, i0) else sampleR(t, i0)
        val c = if (left) sampleL(t, i0 + 1) else sampleR(t, i0 + 1)
        val d = if (left) sampleL(t, i0 + 2) else sampleR(t, i0 + 2)
        val c0 = b
        val c1 = 0.5f * (c - a)
        val c2 = a - 2.5f * b + 2f * c - 0.5f * d
        val c3 = 0.5f * (d - a) + 1.5f * (b - c)
        return ((c3 * f + c2) * f + c1) * f + c0
    }

    /** Render a block of [n] frames into the L/R buffers. */
    internal fun render(l: FloatArray, r: FloatArray, n: Int) {
        // With no track the block is silent and peak drops to 0.
        val t = track ?: run { l.fill(0f, 0, n); r.fill(0f, 0, n); peak = 0f; return }
        val rt = rate
        if (playing) {
            val useStretch = keylock
            if (useStretch) {
                if (!wasStretch) stretch.clear()
                // The stretch stage reads from vpos, and vpos then advances by rt * n.
                stretch.process(this, t, l, r, n, vpos, rt)
                vpos += rt * n
            } else {
                for (i in 0 until n) {
                    // For example, vpos 10.25 gives i0 = 10 and f = 0.25.
                    val i0 = floor(vpos).toLong()
                    val f = (vpos - i0).toFloat()
                    var yl = hermite(t, i0, f, true)
                    var yr = hermite(t, i0, f, false)
                    if (fadeLeft > 0) {
                        val j0 = floor(fadeFrom).toLong()
                        val g = (fadeFrom - j0).toFloat()
                        // The weight starts at 1 (only the old position) and falls by 1/256 per
                        // frame, so the old signal fades out linearly while fadeFrom advances at
                        // the same rate.
                        val w = fadeLeft / FADE.toFloat()
                        yl = yl * (1f - w) + hermite(t, j0, g, true) * w
                        yr = yr * (1f - w) + hermite(t, j0, g, false) * w
                        fadeFrom += rt; fadeLeft--
                    }
                    l[i] = yl; r[i] = yr
                    vpos += rt
                }
            }
            wasStretch = useStretch
            // The keylock path never plays the crossfade, so any pending fade is dropped.
            if (useStretch) fadeLeft = 0
            pos = mapD(vpos)
            if (pos >= t.frames) { pos = t.frames.toDouble(); stopNow() }
        } else {
            // The effect chain below still runs on a paused deck, so echo repeats keep ringing
            // out.
            l.fill(0f, 0, n); r.fill(0f, 0, n)
        }

        // gain, then 3-band EQ, then filter
        if (gainDb != 0f) {
            // Converts dB to linear gain: +6 dB gives about 2.0, and -6 dB about 0.5.
            val g = 10.0.pow((gainDb / 20f).toDouble()).toFloat()
            for (i in 0 until n) { l[i] *= g; r[i] *= g }
        }
        eq.process(l, r, n, eqLow, eqMid, eqHigh)
        flt.process(l, r, n, filter)

        // Beat length from the pitched BPM. A BPM of 1 or less uses 120, and the floor is 40: 128
        // BPM gives 0.469 s, and 30 BPM is raised to 40, giving 1.5 s.
        val beatSec = 60.0 / maxOf(40.0, if (bpm > 1) bpm else 120.0)
        roll.process(l, r, n, fxOn[DjFx.ROLL.ordinal], fxAmount[DjFx.ROLL.ordinal], beatSec)
        flanger.process(l, r, n, fxOn[DjFx.FLANGER.ordinal], fxAmount[DjFx.FLANGER.ordinal], beatSec)
        echo.process(l, r, n, fxOn[DjFx.ECHO.ordinal], fxAmount[DjFx.ECHO.ordinal], beatSec)
        reverb.process(l, r, n, fxOn[DjFx.REVERB.ordinal], fxAmount[DjFx.REVERB.ordinal])

        var m = 0f
        for (i in 0 until n) m = maxOf(m, max(kotlin.math.abs(l[i]), kotlin.math.abs(r[i])))
        // Peak hold: it decays by 0.85 per block unless the new block is louder.
        peak = maxOf(m, peak * 0.85f)
    }

    /**
     * Crossfade length in frames after a jump.
     */
    companion object { const val FADE = 256 }
}
