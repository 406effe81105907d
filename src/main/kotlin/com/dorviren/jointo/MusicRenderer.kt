package com.dorviren.jointo

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * Renders a [MusicProject] block by block at 48 kHz: audio/loop clips, instrument engines,
 * per-track EQ/FX, sidechain ducking, A/B send buses, the master chain and the limiter.
 * Sample lookup is pluggable through [samples].
 */
class MusicRenderer(project: MusicProject, private val samples: (String) -> MSample? = MusicSamples::get) {
    @Volatile var project: MusicProject = project
    private val chains = HashMap<String, MusicFxChain>()    // tail state per owning track
    private val master = MusicFxChain()
    private var tl = FloatArray(0); private var tr = FloatArray(0)
    /** Per-loop mute. Written by the UI thread, read in the mix. */
    val loopMute = ConcurrentHashMap<String, Boolean>()
    /**
     * When set, only this track is mixed and the master limiter stays off.
     */
    @Volatile var only: String? = null
    /** Stem render: a non-null map captures each track's post-fader / pre-master signal
     *  (dry + that track's A/B bus returns) into its own buffers. */
    @Volatile var stems: HashMap<String, Stem>? = null
    private val insts = HashMap<String, Inst>()
    /** Per-track 3-band EQ state (only allocated for tracks whose eq is non-flat). */
    private val eqs = HashMap<String, MusicEq3>()
    private val ducks = HashMap<String, MusicDucker>()
    private val bufs = HashMap<String, Buf>()
    private val fxScratch = HashMap<String, MFx>()
    private val busA = MusicFxChain(); private val busB = MusicFxChain()
    private var al = FloatArray(0); private var ar = FloatArray(0)
    private var bl2 = FloatArray(0); private var br2 = FloatArray(0)
    private var busTail = 0
    private val masterFx = MFx()
    /** Master brickwall, created lazily the first time it is needed. */
    private var limiter: MusicLimiter? = null
    /** Latency in frames added by the master limiter while it is on. */
    fun latency(): Int = if ((project.master.limiter || project.lufsTarget != null) && only == null) 239 else 0

    /** A live-key note event, applied once at the start of the next rendered block. */
    class Live(val track: String, val pitch: Int, val vel: Float, val on: Boolean)
    val live = ConcurrentLinkedQueue<Live>()
    /** Listeners notified with each applied live event and the block's start frame. */
    val liveListeners = CopyOnWriteArrayList<(String, Int, Float, Long) -> Unit>()

    /** Scratch copy of the master FX with the limiter switched off; the limiter runs separately. */
    private val masterNoLim = MFx()

    /** Releases all sounding notes and drops every instrument engine. */
    fun resetInstruments() { for (i in insts.values) i.engine.allNotesOff(i.engine.position, true); insts.clear() }

    private class Inst(
        var json: JSONObject, var text: String, val engine: MusicNoteEngine,
    ) {
        /** Frame the next timeline block should start at; any other start releases every note. */
        var expected = Long.MIN_VALUE
        /** The track the occurrence arrays were built for. */
        var occKey: Any? = null
        var byOn = emptyArray<FrameOcc>()
        var byOff = emptyArray<FrameOcc>()

        var buf = FloatArray(0)
        var sounding = 0
        /** Instrument params currently driven by automation ⇒ base value to restore on release. */
        val automated = HashSet<String>(); val autoBase = HashMap<String, Float>()
    }

    private fun inst(t: MTrack): Inst? {
        val j = t.instrument ?: run { insts.remove(t.id); return null }
        // Reuse the engine while the instrument is the same object...
        insts[t.id]?.let { if (it.json === j) return it }
        // ...or serializes to the same text.
        val text = j.toString()
        // Same text keeps the running engine and its state; storing the new JSON lets the identity
        // check hit next time.
        insts[t.id]?.let { if (it.text == text) { it.json = j; return it } }
        val engine = MusicInstrumentBridge.create(j) ?: return null
        // Silence the engine being replaced.
        insts[t.id]?.let { it.engine.allNotesOff(it.engine.position, true) }
        val s = Inst(j, text, engine)
        insts[t.id] = s
        return s
    }

    /** One note occurrence in frames; sounding on [on, off). */
    private class FrameOcc(val on: Long, val off: Long, val pitch: Int, val vel: Float)

    fun render(start: Long, n: Int, outL: FloatArray, outR: FloatArray, timeline: Boolean = true) {
        outL.fill(0f, 0, n); outR.fill(0f, 0, n); ensure(n)
        /**
         * The volatile project is read once so the whole block renders one consistent snapshot.
         */
        val p = project; val solo = p.tracks.any { it.solo }

        // Apply queued live-key events at each engine's current position and notify listeners.
        while (true) {
            val lv = live.poll() ?: break
            val t = p.track(lv.track) ?: continue
            val s = inst(t) ?: continue
            if (lv.on) s.engine.noteOn(MusicOps.lockPitch(p, t, lv.pitch), lv.vel, s.engine.position)
            else s.engine.noteOff(MusicOps.lockPitch(p, t, lv.pitch), s.engine.position)
            // Listener errors are swallowed; a release is reported with velocity 0 and every event
            // carries the block's start frame.
            for (h in liveListeners) runCatching { h(lv.track, lv.pitch, if (lv.on) lv.vel else 0f, start) }
        }
        // Bar positions at the block edges and midpoint.
        val bar0 = start / (p.barSec * 48000); val bar1 = (start + n) / (p.barSec * 48000)
        val barM = (bar0 + bar1) * 0.5
        // Mark every buffer unused for this block.
        for (b in bufs.values) b.used = false
        for (t in p.tracks) {
            // The `only` filter is not applied here, so a track left out of the mix still fills
            // its buffer and can key another track's sidechain.
            val audible = !t.mute && (!solo || t.solo)
            val ch = chains.getOrPut(t.id) { MusicFxChain() }
            tl.fill(0f, 0, n); tr.fill(0f, 0, n)
            var any = false
            // Audio and loop clips only render on timeline blocks; note clips go through the instrument.
            if (audible && timeline) for (c in t.clips) {
                val lid = c.loopId
                if (c.kind != ClipKind.NOTES && !c.mute
                    && (lid == null || loopMute[lid] != true) && clip(p, c, start, n)) any = true
            }
            val s = inst(t)
            // Instruments run even for inaudible tracks so engine position, expected frame and
            // releases stay in step.
            if (s != null && instrument(p, t, s, start, n, timeline, audible)) any = true
            // Keep the FX chain running for 8 s after the last signal so tails can ring out.
            if (any) ch.tail = 48000 * 8
            val autoFx = t.auto.isNotEmpty()
            // No signal and either an expired tail or nothing to ring: skip; the buffer stays
            // unused and the mix ignores the track.
            if (!any && (ch.tail <= 0 || (!t.fx.active && !autoFx))) continue // no signal, no tail, no fx
            if (!any) ch.tail -= n
            // 3-band EQ (static or automated), then the per-track FX chain — before the track's own gain.
            val lo = MusicAuto.lane(t.auto, "eq.low")?.valueAt(barM) ?: t.eq.low; val mi = MusicAuto.lane(t.auto, "eq.mid")?.valueAt(barM) ?: t.eq.mid
            val hi = MusicAuto.lane(t.auto, "eq.high")?.valueAt(barM) ?: t.eq.high
            if (lo != 0f || mi != 0f || hi != 0f) eqs.getOrPut(t.id) { MusicEq3() }
                .process(tl, tr, n, lo.coerceIn(-24f, 12f), mi.coerceIn(-24f, 12f), hi.coerceIn(-24f, 12f), t.eq.midHz)
            // Automated FX are written into a per-track scratch MFx so the track's own fx stays
            // the unmodulated base.
            val fx = if (autoFx) MusicAuto.applyFx(t.auto, barM, t.fx,
                fxScratch.getOrPut(t.id) { MFx() }) else t.fx
            if (fx.active) ch.process(tl, tr, n, fx, p.beatSec)
            // Stash the track's post-FX signal for ducking, sends and the mix below.
            val b = buf(t.id, n); System.arraycopy(tl, 0, b.l, 0, n); System.arraycopy(tr, 0, b.r, 0, n); b.used = true
        }
            // Mix + sends. Gain/pan ramp between the block edges (per sample while gain is automated);
            // sends use the block-midpoint value.
            al.fill(0f, 0, n); ar.fill(0f, 0, n); bl2.fill(0f, 0, n); br2.fill(0f, 0, n)
            var sent = false
            val stemMap = stems
            stemMap?.values?.forEach { s ->
                s.ensure(n)
                for (a in arrayOf(s.l, s.r, s.al, s.ar, s.bl, s.br)) a.fill(0f, 0, n)
            }
            for (t in p.tracks) {
                val b = bufs[t.id]?.takeIf { it.used } ?: continue
                val audible = !t.mute && (!solo || t.solo) && (only == null || only == t.id)
                if (!audible) continue
                // Sidechain: duck this track by the key track's buffer.
                t.sidechain.takeIf { it.active }?.let { sc ->
                    val key = bufs[sc.source]?.takeIf { it.used && sc.source != t.id }
                    // Ducking writes into the track buffer in place, so the sends below also carry
                    // the ducked signal.
                    if (key != null) ducks.getOrPut(t.id) { MusicDucker() }.process(
                        b.l, b.r, n, key.l, key.r, sc.amount, sc.release)
                }

                val gLane = MusicAuto.lane(t.auto, "gain"); val pLane = MusicAuto.lane(t.auto, "pan")
                val gain0 = (gLane?.valueAt(bar0)?.coerceIn(0f, 4f) ?: 1f) * t.gain
                val gain1 = (gLane?.valueAt(bar1)?.coerceIn(0f, 4f) ?: 1f) * t.gain
                val pan0 = pLane?.valueAt(bar0)?.coerceIn(-1f, 1f) ?: t.pan
                val pan1 = pLane?.valueAt(bar1)?.coerceIn(-1f, 1f) ?: t.pan
                val saGain = (MusicAuto.lane(t.auto, "send.a")?.valueAt(barM) ?: t.sendA).coerceIn(0f, 1f)
                val sbGain = (MusicAuto.lane(t.auto, "send.b")?.valueAt(barM) ?: t.sendB).coerceIn(0f, 1f)
                var gl = 0f; var gr = 0f
                val ramps = gain0 != gain1 || pan0 != pan1
                // Per-sample lane evaluation only when automated gain changes across the block;
                // otherwise gain is interpolated linearly between the edges.
                val perSample = gLane?.let { gain0 != gain1 } == true
                val fpb = p.barSec * 48000; val loAbs = start
                val st = stemMap?.getOrPut(t.id) { Stem(n) }?.also { it.ensure(n) }
                for (i in 0 until n) {
                    // Without a ramp, gain and pan are computed once at i = 0 and reused for the
                    // whole block.
                    if (ramps || i == 0) {
                        // k runs 0 → 1 across the block; a one-frame block uses 0.
                        val k = if (n > 1) i / (n - 1f) else 0f
                        val g = if (perSample) { val pp = (loAbs + i) / fpb; (gLane!!.valueAt(pp)?.coerceIn(0f, 4f) ?: 1f) * t.gain } else gain0 + (gain1 - gain0) * k
                        val pn = pan0 + (pan1 - pan0) * k
                        // Constant-power pan.
                        val ang = (pn + 1f) * (Math.PI / 4.0)
                        val s2 = sqrt(2.0); gl = (cos(ang) * s2).toFloat() * g; gr = (sin(ang) * s2).toFloat() * g
                    }
                    val vl = b.l[i] * gl; val vr = b.r[i] * gr
                    outL[i] += vl; outR[i] += vr
                    if (saGain > 0f) { al[i] += vl * saGain; ar[i] += vr * saGain }
                    if (sbGain > 0f) { bl2[i] += vl * sbGain; br2[i] += vr * sbGain }
                    if (st != null) { st.l[i] += vl; st.r[i] += vr
                        if (saGain > 0f) { st.al[i] += vl * saGain; st.ar[i] += vr * saGain }
                        if (sbGain > 0f) { st.bl[i] += vl * sbGain; st.br[i] += vr * sbGain }
                    }
                }
                // Only a sending stem has its bus tail refreshed; the others let their tail run
                // out.
                if (saGain > 0f || sbGain > 0f) { sent = true; st?.let { it.tail = 48000 * 8 } }
            }
            // Stem bus returns: each stem runs its own A/B bus chains on its sends.
            stemMap?.values?.forEach { s -> if (s.tail > 0) { s.tail -= n
                if (p.busA.active) { s.busA.processWet(s.al, s.ar, n, p.busA, p.beatSec); for (i in 0 until n) { s.l[i] += s.al[i]; s.r[i] += s.ar[i] } }
                if (p.busB.active) { s.busB.processWet(s.bl, s.br, n, p.busB, p.beatSec); for (i in 0 until n) { s.l[i] += s.bl[i]; s.r[i] += s.br[i] } } } }
            if (sent) busTail = 48000 * 8
            if (sent || busTail > 0) {
                if (!sent) busTail -= n
                if (p.busA.active) { busA.processWet(al, ar, n, p.busA, p.beatSec); for (i in 0 until n) { outL[i] += al[i]; outR[i] += ar[i] } }
                if (p.busB.active) { busB.processWet(bl2, br2, n, p.busB, p.beatSec); for (i in 0 until n) { outL[i] += bl2[i]; outR[i] += br2[i] } }
            }
            // master chain + fader
            // Master FX modulate from a scratch copy — the project's master stays the clean base.
            val mfx0 = if (p.masterAuto.isNotEmpty()) MusicAuto.applyFx(p.masterAuto, barM, p.master, masterFx) else p.master
            /**
             * Must match latency(): a LUFS target forces the limiter on, and isolating one track
             * with `only` turns it off.
             */
            val limOn = (mfx0.limiter || p.lufsTarget != null) && only == null
            // The limiter runs separately below, so the master chain gets a copy with it switched off.
            val mfx = if (mfx0.limiter) { copyFx(mfx0, masterNoLim); masterNoLim.limiter = false; masterNoLim } else mfx0
            if (mfx.active) master.process(outL, outR, n, mfx, p.beatSec)
            val mLane = MusicAuto.lane(p.masterAuto, "gain"); val m0 = (mLane?.valueAt(bar0)?.coerceIn(0f, 4f) ?: 1f) * p.masterGain
            val m1 = (mLane?.valueAt(bar1)?.coerceIn(0f, 4f) ?: 1f) * p.masterGain
            /**
             * With automated master gain changing inside the block, gain is read per sample;
             * otherwise a linear ramp, skipped when both edges are 1.
             */
            if (mLane != null && m0 != m1) {
                val fpb = p.barSec * 48000
                for (i in 0 until n) { val g = (mLane.valueAt((start + i) / fpb)?.coerceIn(0f, 4f) ?: 1f) * p.masterGain; outL[i] *= g; outR[i] *= g }
            } else if (m0 != 1f || m1 != 1f) for (i in 0 until n) { val g = m0 + (m1 - m0) * (if (n > 1) i / (n - 1f) else 0f); outL[i] *= g; outR[i] *= g }
            // Brickwall last (after master FX + gain), preceded by the loudness pre-gain.
            if (limOn) {
                // Loudness pre-gain from dB to linear; e.g. -6 dB gives about 0.501.
                val lg = 10.0.pow(p.loudGainDb / 20.0).toFloat()
                if (lg != 1f) for (i in 0 until n) { outL[i] *= lg; outR[i] *= lg }
                val lim = limiter ?: MusicLimiter().also { limiter = it }
                // True-peak detection and the project's ceiling only with the mastering feature.
                val pro = MusicPro.allowed(MusicFeature.MASTERING); lim.truePeak = pro
                // Without the mastering feature the ceiling is fixed at -1 dB with sample-peak
                // detection.
                lim.ceilDb = if (pro) p.ceilingDb else -1.0; lim.process(outL, outR, n)
            }
    }

    /** Copies the master FX parameters from [a] into [b]. */
    private fun copyFx(a: MFx, b: MFx) {
        b.reverb = a.reverb; b.delay = a.delay; b.delayBeats = a.delayBeats; b.feedback = a.feedback
        b.lowpass = a.lowpass; b.highpass = a.highpass; b.comp = a.comp; b.compThreshold = a.compThreshold
        b.compRatio = a.compRatio; b.compMakeup = a.compMakeup
    }
    /** Current limiter gain reduction in dB; 0 when no limiter has run yet. */
    fun limiterReductionDb() = limiter?.reductionDb ?: 0f


    /** Expands the track's note clips into frame occurrences, sorted by onset and by release.
     *  Rebuilt only when the track object changes. */
    private fun occ(p: MusicProject, t: MTrack, s: Inst) {
        // The cache is keyed by track identity; clip changes are only seen when they arrive as a
        // new MTrack object.
        if (s.occKey === t) return
        s.occKey = t
        val l = ArrayList<FrameOcc>()
        for (c in t.clips) if (c.kind == ClipKind.NOTES && !c.mute) for (o in MusicNotes.occurrences(p, c)) {
            val p2 = MusicOps.lockPitch(p, t, (o.pitch + c.pitch).coerceIn(0, 127))
            // The release is at least one frame after the onset, so a zero-length note still gets
            // a note-off.
            val on = qFrame(p, o.on); val off = maxOf(on + 1L, qFrame(p, o.off))
            // Velocity is scaled by the clip gain (capped at 1) and kept at or above 0.01, so no
            // scheduled note is silent.
            l.add(FrameOcc(on, off, p2, (o.vel * c.gain.coerceAtMost(1f)).coerceIn(0.01f, 1f)))
        }
        // Separate onset and release orderings let each block binary-search just the events
        // falling in [start, start + n).
        s.byOn = l.sortedBy { it.on }.toTypedArray(); s.byOff = l.sortedBy { it.off }.toTypedArray()
    }

    /** Index of the first occurrence whose on (or off) frame is >= [v]. */
    private fun lower(a: Array<FrameOcc>, v: Long, on: Boolean): Int {
        var lo = 0; var hi = a.size
        // Lower-bound search; ushr keeps the midpoint correct even if lo + hi overflows.
        while (lo < hi) { val m = (lo + hi) ushr 1; if ((if (on) a[m].on else a[m].off) < v) lo = m + 1 else hi = m }
        return lo
    }

    /** Applies instrument automation, schedules the block's note events on timeline blocks and
     *  renders the engine into [tl]/[tr]. Returns true if any rendered sample was non-zero. */
    private fun instrument(p: MusicProject, t: MTrack, s: Inst, start: Long, n: Int, timeline: Boolean, audible: Boolean): Boolean {
        val e = s.engine
        val base = e.position
        // Instrument automation, sampled at the block midpoint: capture the base value on first use,
        // restore it once the lane no longer yields a value.
        if (t.auto.isNotEmpty() || s.automated.isNotEmpty()) {
            val barM = (start + n / 2.0) / (p.barSec * 48000)
            for (k in MusicAuto.INST_PATH.keys) {
                val lane = MusicAuto.lane(t.auto, k)
                val v = lane?.valueAt(barM)
                // The base value is captured once, before the first override, from the engine or
                // else from the instrument JSON.
                if (v != null) { if (k !in s.automated) s.autoBase[k] = e.getParam(k) ?: MusicAuto.instValue(t.instrument, k)
                    // A parameter counts as automated only if the engine accepted it, so rejected
                    // keys are never restored.
                    if (e.setParam(k, v)) s.automated.add(k) }
                else if (s.automated.remove(k)) e.setParam(k, s.autoBase.remove(k) ?: MusicAuto.instValue(t.instrument, k))
            }
        }
        if (timeline) {
            // Blocks must be contiguous; a seek, a loop jump or the first block (expected starts
            // at Long.MIN_VALUE) releases every sounding note.
            if (s.expected != start) e.allNotesOff(base, true) // seek/loop ⇒ release everything
            s.expected = start + n
            occ(p, t, s)
            val end = start + n
            // Releases are queued before onsets, so a note-off and a repeated note-on on the same
            // frame leave the new note sounding.
            for (i in lower(s.byOff, start, false) until s.byOff.size) { val o = s.byOff[i]; if (o.off < end) { if (o.on < o.off) e.noteOff(o.pitch, base + (o.off - start)) } else break }
            // Only note-ons are gated by audibility; releases above always run, so muting a track
            // mid-note still ends its notes.
            if (audible) {
                for (i in lower(s.byOn, start, true) until s.byOn.size) { val o = s.byOn[i]
                    if (o.on < end) e.noteOn(o.pitch, o.vel, base + (o.on - start)) else break
                }
            }
        }
        // The engine renders interleaved stereo; grow the buffer only when the block grows.
        if (s.buf.size < n * 2) s.buf = FloatArray(n * 2)
        e.render(s.buf, n, 48000)
        var any = false
        val b = s.buf; for (i in 0 until n) {
            val l2 = b[i * 2]; val r2 = b[i * 2 + 1]; tl[i] += l2; tr[i] += r2
            if (l2 != 0f || r2 != 0f) any = true
        }
        return any
    }

    private fun clip(p: MusicProject, c: MClip, start: Long, n: Int): Boolean {
        // At least two frames are needed for interpolation between i0 and i0 + 1.
        val s = samples(c.file) ?: return false; if (s.frames < 2) return false
        // Pitch factor 2^(semitones/12): +12 reads twice as fast, -12 half as fast.
        val end = start + n; val g = c.gain; val pf = 2.0.pow(c.pitch / 12.0)
        when (c.kind) {
            // notes render through the instrument engine
            ClipKind.NOTES -> return false
            ClipKind.LOOP -> {
                val a = barFrame(p, c.startBar); val b = barFrame(p, c.startBar + c.lengthBars)
                if (b <= start || a >= end) return false
                // Walk every loop repetition that intersects the block.
                val origin = c.startBar - c.offsetBars
                // Loop length has a floor of 1/64 bar, so the repetition walk always advances and
                // terminates.
                val lb = c.loopBars.coerceAtLeast(1.0 / 64.0)
                // Start one repetition before the one holding the first needed frame, so a
                // repetition whose start rounds just past that frame is not skipped.
                var k = floor((maxOf(a, start) / (p.barSec * 48000) - origin) / lb).toLong() - 1L
                var any = false
                while (true) {
                    val rs = barFrame(p, origin + k * lb); val re = barFrame(p, origin + (k + 1) * lb)
                    if (rs >= minOf(b, end)) break
                    val f0 = maxOf(rs, maxOf(a, start)); val f1 = minOf(re, minOf(b, end))
                    if (f1 > f0) {
                        // A stretched loop maps the whole sample onto one repetition; e.g. a
                        // 96000-frame sample over a 192000-frame repetition reads at ratio 0.5,
                        // then times the pitch factor.
                        val ratio = (if (c.stretch) s.frames.toDouble() / (re - rs) else 1.0) * pf
                        any = true
                        for (f in f0 until f1) {
                            // Interpolation reads i0 + 1, so reading stops one frame before the
                            // sample end and the rest of the repetition stays silent.
                            val src = (f - rs) * ratio; val i0 = src.toInt(); if (i0 >= s.frames - 1) break
                            val t = (src - i0).toFloat()
                            tl[(f - start).toInt()] += (s.l[i0] + (s.l[i0 + 1] - s.l[i0]) * t) * g
                            tr[(f - start).toInt()] += (s.r[i0] + (s.r[i0 + 1] - s.r[i0]) * t) * g
                        }
                    }
                    k++
                }
                return any
            }
            ClipKind.AUDIO -> {
                val a = secFrame(c.startSec); val b = a + secFrame(c.lengthSec)
                if (b <= start || a >= end) return false
                // Source offset in frames; span is the readable length after it, at least 1 so
                // repeat wrapping never divides by zero.
                val src0 = c.offsetSec * 48000; val span = (s.frames - 1 - src0).coerceAtLeast(1.0)
                for (f in maxOf(a, start) until minOf(b, end)) {
                    var rel = (f - a) * pf; if (c.repeat) rel %= span
                    val pos = src0 + rel; val i0 = pos.toInt(); if (i0 >= s.frames - 1) break
                    // 48-frame fade at both clip edges.
                    val t = (pos - i0).toFloat(); val fade = minOf(1f, minOf((f - a + 1) / 48f, (b - f) / 48f))
                    val o = (f - start).toInt()
                    tl[o] += (s.l[i0] + (s.l[i0 + 1] - s.l[i0]) * t) * g * fade
                    tr[o] += (s.r[i0] + (s.r[i0 + 1] - s.r[i0]) * t) * g * fade
                }
                return true
            }
        }
    }
    /** One track's stem: its post-fader signal plus its own A/B bus returns. */
    class Stem(n: Int) { var l = FloatArray(n); var r = FloatArray(n); val busA = MusicFxChain(); val busB = MusicFxChain()
        // Per-stem send accumulators, cleared at block start.
        var al = FloatArray(n); var ar = FloatArray(n); var bl = FloatArray(n); var br = FloatArray(n)
        var tail = 0
        /**
         * All six buffers are replaced together when too small; contents are lost, but every block
         * clears them first.
         */
        fun ensure(n: Int) { if (l.size < n) { l = FloatArray(n); r = FloatArray(n); al = FloatArray(n); ar = FloatArray(n); bl = FloatArray(n); br = FloatArray(n) } }
    }
    /** Per-track capture buffer, grown lazily to the block size. */
    private class Buf(var l: FloatArray, var r: FloatArray, var used: Boolean = false)
    private fun buf(id: String, n: Int): Buf { val b = bufs.getOrPut(id) { Buf(FloatArray(n), FloatArray(n)) }; if (b.l.size < n) { b.l = FloatArray(n); b.r = FloatArray(n) }; return b }
    /**
     * Track scratch and send accumulators grow independently and never shrink.
     */
    private fun ensure(n: Int) { if (tl.size < n) { tl = FloatArray(n); tr = FloatArray(n) }; if (al.size < n) { al = FloatArray(n); ar = FloatArray(n); bl2 = FloatArray(n); br2 = FloatArray(n) } }
    companion object {
        private const val FADE = 48 // ~1 ms at 48 kHz
        /**
         * Bar to frame, rounded; e.g. barSec 2.0 puts bar 1.5 at frame 144000.
         */
        fun barFrame(p: MusicProject, bar: Double) = (bar * p.barSec * 48000).roundToLong()
        fun secFrame(s: Double) = (s * 48000).roundToLong()
        /** A beat position (quarter-note units) as a timeline frame. */
        fun qFrame(p: MusicProject, q: Double) = (q * 60.0 / p.bpm * 48000).roundToLong()
    }
}
