/*
 * Renders the music output in 256-frame blocks on one high-priority daemon thread, mixing the
 * project render, pad voices and metronome clicks and writing them as 16-bit stereo PCM to a
 * SourceDataLine; when no line opens, the thread keeps pace with the clock instead. Other threads
 * do not touch the voice list: they push Ev events onto a lock-free queue, and block() drains that
 * queue at the start of each block. The project position is an atomic frame counter that block()
 * advances and wraps at the loop end, and UI threads read it. ensure() must run before any sound
 * is produced, and setProject supplies the renderer. Each pad press is stored against the running
 * count of written frames, and the loop turns it into a Latency sample once playback reaches that
 * frame.
 */
package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine
import kotlin.math.pow

/**
 * Müzik sesi.
 * Tek bir ses iş parçacığı, donanım tamponunu 256 karelik bloklar halinde
 * doldurur. Hem çalmayı hem pad tetiklemelerini bu blokların başında işler
 * (kuyruktan ayrı bir konum sayacıyla: donanım çıkışı olsa da olmasa da).
 * Başlatılan her sesin ne zaman çıktıya ulaştığını ölçer ([Latency]).
 */
object MusicPlayer {

    /**
     * Sample rate used both in the AudioFormat and in every frame/seconds conversion; positionSec
     * and recSec divide by the literal 48000, so they must keep the same value.
     */
    private const val SR = 48000
    /**
     * 256 / 48000 ≈ 5.33 ms per block; one block of PCM is 256 × 4 = 1024 bytes.
     */
    const val BLOCK = 256               // örnek kare/blok (~5.3 ms)
    /** Donanım tamponunun blok sayısı (256 karelik blok). Küçüldükçe komuttan
        sese gecikme iner ama iş parçacığı takılınca kekeme riski artar. 2..16. */
    @Volatile var lineBlocks: Int = runCatching { Prefs.of("music").getInt("buffer.blocks", 4) }.getOrDefault(4)
        .coerceIn(2, 16)
        private set

    /**
     * Clamps the value and returns if nothing changed. It stores the setting on a best-effort
     * basis, then restarts a running thread, because openLine reads lineBlocks only when the line
     * is opened.
     */
    fun setBufferBlocks(n: Int) {
        val v = n.coerceIn(2, 16); if (v == lineBlocks) return
        lineBlocks = v
        runCatching { Prefs.of("music").put("buffer.blocks", v) }
        // Ses iş parçacığı yeniden açılana dek devreye almaz — açıksa düşürüp kaldır.
        val was = thread != null
        // shutdown() clears isPlaying and playing, so the play state is captured first and written
        // back after ensure(); position is untouched, so playback resumes at the same frame.
        if (was) { val pl = isPlaying; shutdown(); ensure(); if (pl) { isPlaying = true; playing = true } }
    }

    /** Şu andaki donanım tamponunun süresi (ms) — arayüz gösterimi için. */
    val bufferMs: Double get() {
        val l = line
        // Reads the size the line actually allocated: bytes / 4 per frame / SR, e.g. 4096 bytes →
        // 1024 frames → 21.3 ms; with no line it uses the requested size.
        return if (l != null) (l.bufferSize / 4.0) / SR * 1000 else BLOCK * lineBlocks * 1000.0 / SR
    }

    // --- Arayüz durumu (Compose izler) ---
    var playing by mutableStateOf(false); private set
    var recording by mutableStateOf(false); private set
    var deviceOk by mutableStateOf(true); private set
    /** Pad görsel flaşı: pad -> son tetik zamanı (ms). */
    val padFlash = ConcurrentHashMap<Int, Long>()

    /**
     * Written by seek() on caller threads and by block() on the audio thread; the value is in
     * project frames, not frames written to the device.
     */
    private val position = AtomicLong(0L)         // proje-sample karesi

    /** Ses iş parçacığına giden olaylar; bir sonraki blokta işlenir. */
    private sealed class Ev {
        // nanos is the press time, later paired with the written-frame count to measure latency.
        class PadOn(val pad: Int, val vel: Float, val nanos: Long) : Ev()
        class PadOff(val pad: Int) : Ev()
        // A null fromFrame keeps the current position.
        class Play(val on: Boolean, val fromFrame: Long?) : Ev()
        class Seek(val frame: Long) : Ev()
        object StopPads : Ev()
    }
    /**
     * Any thread produces; only block() consumes. shutdown() does not clear it, so events queued
     * while stopped are handled once the thread restarts.
     */
    private val events = ConcurrentLinkedQueue<Ev>()

    /** Gecikme ölçümü: pad basımı → çıkışa ulaşması. */
    object Latency {
        // -1 means no measurement since the last reset.
        @Volatile var last = -1.0; @Volatile var avg = -1.0; @Volatile var max = -1.0
        @Volatile var count = 0
        // Running mean: with avg 10 over one sample, adding 20 gives (10·1 + 20) / 2 = 15.
        internal fun add(ms: Double) { last = ms; avg = if (count == 0) ms else (avg * count + ms) / (count + 1); max = Math.max(max, ms); count++ }
        fun reset() { last = -1.0; avg = -1.0; max = -1.0; count = 0 }
    }

    @Volatile private var thread: Thread? = null
    @Volatile private var run = false
    @Volatile private var line: SourceDataLine? = null

    /**
     * Synchronized with shutdown and does nothing if a thread exists. The line is opened before
     * the thread starts, so the first loop pass already sees it; deviceOk is false when no line
     * opened.
     */
    @Synchronized fun ensure() {
        if (thread != null) return
        run = true
        val l = openLine(); line = l; deviceOk = (l != null)
        thread = Thread({ loop() }, "jointo-music-audio").apply {
            isDaemon = true
            priority = Thread.MAX_PRIORITY
            start()
        }
    }

    /**
     * The environment variable forces the clock-paced path. The format is 48 kHz, 16-bit, stereo,
     * signed, little-endian, matching the byte order packed in loop(); the buffer is 1024 bytes
     * per block, and any Throwable yields null.
     */
    private fun openLine(): SourceDataLine? = try {
        if (System.getenv("JOINTO_MUSIC_NOAUDIO") != null) null else {
            val fmt = AudioFormat(SR.toFloat(), 16, 2, true, false)
            (AudioSystem.getSourceDataLine(fmt)).also {
                it.open(fmt, BLOCK * 4 * lineBlocks)   // tampon: lineBlocks blok (~21,3 ms @4)
                it.start()
            }
        }
    } catch (e: Throwable) { System.err.println("Jointo müzik: ses çıkışı açılamadı: $e"); null }

    @Synchronized fun shutdown() {
        // Clearing run ends the loop after its current block; join waits at most 500 ms.
        run = false; thread?.join(500); thread = null
        runCatching { line?.stop(); line?.close() }; line = null
        // Clearing written and pendingLatency together keeps stored press frames on the same scale
        // as the next line's frame position.
        written = 0L; pendingLatency.clear()
        isPlaying = false; playing = false
    }

    // --- Proje ---
    @Volatile private var renderer: MusicRenderer? = null
    /**
     * Both values come from the current renderer and are null until a project is set.
     */
    val project: MusicProject? get() = renderer?.project
    val loopMute: MutableMap<String, Boolean>? get() = renderer?.loopMute

    /** Önceden yüklenmiş örnek dosyaları; değişince arka planda yeniden yüklenir. */
    @Volatile private var preloaded = emptySet<String>()
    /**
     * A null project drops the renderer, so block() outputs only voices over silence. Otherwise a
     * copy is handed over, so later edits to the caller's object don't reach the audio thread, and
     * an existing renderer is kept and given that copy.
     */
    fun setProject(p: MusicProject?) {
        if (p == null) { renderer = null; return }
        val c = p.copy()
        val r = renderer
        if (r == null) renderer = MusicRenderer(c) else r.project = c
        val files = c.files()
        // Set equality: an unchanged set of files starts no new loading thread.
        if (files == preloaded) return
        preloaded = files
        // Calls MusicSamples.get on pad files, then on project files, away from the audio thread.
        Thread({ c.pads.mapNotNull { it.file }.forEach { MusicSamples.get(it) }
                 files.forEach { MusicSamples.get(it) } }, "jointo-music-preload").apply { isDaemon = true; start() }
    }

    fun play(fromSec: Double? = null) {
        // ensure() first so the event has a consumer; playing flips at once for the UI, while
        // isPlaying flips at the next block.
        ensure()
        events += Ev.Play(true, fromSec?.let { MusicRenderer.secFrame(it) })
        playing = true
    }
    fun stop() { events += Ev.Play(false, null); playing = false }
    fun toggle() = if (playing) stop() else play()
    /**
     * Negative seconds clamp to 0. Setting position gives the UI an immediate readout, and the
     * queued Seek re-applies it because block() writes its own end-of-block position back and
     * could overwrite this one.
     */
    fun seek(sec: Double) { position.set(MusicRenderer.secFrame(sec.coerceAtLeast(0.0))); events += Ev.Seek(position.get()) }
    /**
     * e.g. 96000 frames → 2.0 s.
     */
    fun positionSec(): Double = position.get() / 48000.0

    /** Çalgıları sıfırlar. */
    fun resetInstruments() { renderer?.resetInstruments() }

    /** Bir pistin çalgısını canlı nota açma/kapama ile çalar. pitch MIDI (0..127),
        vel 0..1. */
    fun noteOn(track: String, pitch: Int, vel: Float = 0.8f) {
        ensure()
        // Velocity is clamped to at least 0.01, keeping a note-on apart from the 0 that noteOff
        // sends.
        renderer?.live?.add(MusicRenderer.Live(track, pitch.coerceIn(0, 127), vel.coerceIn(0.01f, 1f), true))
    }
    fun noteOff(track: String, pitch: Int) {
        // Calls no ensure(); does nothing without a renderer.
        renderer?.live?.add(MusicRenderer.Live(track, pitch.coerceIn(0, 127), 0f, false))
    }
    /** Notayı bir an çalıp keser. */
    fun audition(track: String, pitch: Int, vel: Float = 0.8f, ms: Long = 280) {
        noteOn(track, pitch, vel)
        // Each audition sleeps on its own daemon thread before sending the note-off.
        Thread({ Thread.sleep(ms); noteOff(track, pitch) }, "jointo-audition").apply { isDaemon = true; start() }
    }

    // --- Pad tetikleri ---
    fun padOn(i: Int, v: Float = 1f) { ensure(); events += Ev.PadOn(i, v.coerceIn(0f, 1f), System.nanoTime()) }
    /**
     * Unlike padOn, these don't start the thread; they only enqueue.
     */
    fun padOff(i: Int) = events.add(Ev.PadOff(i))
    fun stopPads() = events.add(Ev.StopPads)

    // --- Pad kaydı: (pad, konum, süre, vuruş gücü) ---
    class RecHit(val pad: Int, val sec: Double, val vel: Float) { var durSec = -1.0 }
    /**
     * Guarded by the object monitor, through the synchronized methods and the synchronized(this)
     * blocks used on the audio thread.
     */
    private val recHits = mutableListOf<RecHit>()
    private var recStartNanos = 0L
    private var recStartSec = 0.0
    @Volatile private var recOn = false

    @Synchronized fun startRecording() {
        // Anchors the free-running clock in recSec to the current project position.
        recHits.clear(); recStartNanos = System.nanoTime(); recStartSec = positionSec()
        recOn = true; recording = true
    }
    /** Döndürür: kaydedilen vuruşlar. */
    @Synchronized fun stopRecording(): List<RecHit> {
        recOn = false; recording = false
        // Hands back a copy and clears the list.
        val l = recHits.toList(); recHits.clear(); return l
    }
    /**
     * While stopped it uses wall time since recording began, e.g. started at 2.0 s and 1.5 s later
     * → 3.5 s.
     */
    private fun recSec(): Double =
        if (isPlaying) position.get() / 48000.0                      // çalarken proje konumu
        else recStartSec + (System.nanoTime() - recStartNanos) / 1e9 // durmuşken serbest saat

    // --- Ses motoru ---
    private val bufferLeft = FloatArray(BLOCK); private val bufferRight = FloatArray(BLOCK)
    private val pcm = ByteArray(BLOCK * 4)
    /**
     * The audio thread's play state, changed by Play events and by shutdown/setBufferBlocks;
     * playing is the UI copy.
     */
    @Volatile private var isPlaying = false
    /**
     * Only touched from block() and the methods it calls, so it needs no lock.
     */
    private val voices = java.util.ArrayList<Voice>()
    private var written = 0L                  // donanıma yazılan toplam kare
    /**
     * Each entry is (written frame count at press, press nanos).
     */
    private val pendingLatency = java.util.ArrayList<Pair<Long, Long>>()   // hedef kare -> nanos

    private fun loop() {
        var simNext = System.nanoTime()
        // ≈ 5,333,333 ns per block.
        val blockNs = BLOCK * 1_000_000_000.0 / SR
        while (run) {
            val t0 = System.nanoTime()
            try { block() } catch (e: Throwable) { System.err.println("Jointo müzik: ses bloğu: $e") }
            // Load is render time / block time; cpu is a moving average with weight 0.05, and a
            // block longer than its own duration counts as an xrun.
            val load = ((System.nanoTime() - t0) / blockNs).toFloat()
            cpu = cpu * 0.95f + load * 0.05f
            if (load > 1f) xruns++

            val l = line
            if (l != null) {
                for (i in 0 until BLOCK) {
                    // Clamp before scaling so 1.0 maps to 32767 and nothing wraps in 16 bits.
                    val a = (bufferLeft[i].coerceIn(-1f, 1f) * 32767).toInt()
                    val b = (bufferRight[i].coerceIn(-1f, 1f) * 32767).toInt()
                    // Low byte first, matching the little-endian format.
                    pcm[i*4] = a.toByte(); pcm[i*4+1] = (a shr 8).toByte()
                    pcm[i*4+2] = b.toByte(); pcm[i*4+3] = (b shr 8).toByte()
                }
                l.write(pcm, 0, pcm.size)      // bloklar tampon dolunca geri verir → doğal pay
                // Counted after write() returns, so a press seen in the next block is tagged with
                // the frame where its sound begins.
                written += BLOCK
                // Gecikmeyi ölç: basımın sesi çalınan kareye ulaştığında.
                checkLatency(l.longFramePosition)
            } else {                 // donanım yok: gerçek zamanı taklit et
                // simNext is an absolute deadline advanced by one block each pass, so lateness
                // doesn't build up; if already late, there is no sleep.
                written += BLOCK; simNext += (BLOCK * 1e9 / SR).toLong()
                val wait = simNext - System.nanoTime()
                // Splits the wait, e.g. 5,400,000 ns → 5 ms + 400,000 ns.
                if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
                // Treats the played frame as lying one buffer behind what was written: 4 blocks →
                // 1024 frames.
                checkLatency(written - BLOCK * lineBlocks)
            }
        }
    }

    /**
     * Records every pending press whose frame has been reached, e.g. a press tagged 10240 is
     * recorded once played ≥ 10240, as now minus press time in ms.
     */
    private fun checkLatency(played: Long) {
        if (pendingLatency.isEmpty()) return
        val now = System.nanoTime()
        val it = pendingLatency.iterator()
        while (it.hasNext()) {
            val (frame, t0) = it.next()
            if (played >= frame) { Latency.add((now - t0) / 1e6); it.remove() }
        }
    }

    /**
     * Order per block: drain events, render or silence, mix voices, feed the meter, update the
     * peak.
     */
    private fun block() {
        val r = renderer
        // Önce kuyruktaki olayları işle.
        while (true) {
            val ev = events.poll() ?: break
            when (ev) {
                is Ev.Play -> { isPlaying = ev.on; ev.fromFrame?.let { position.set(it) } }
                is Ev.Seek -> position.set(ev.frame)
                is Ev.PadOn -> startPad(r?.project, ev)
                is Ev.PadOff -> {
                    // Releases only live, non-click GATE voices of that pad; rel = 1 starts the 12
                    // ms fade.
                    voices.filter { it.pad == ev.pad && !it.click && it.mode == PadMode.GATE && it.rel < 0 }
                        .forEach { it.rel = 1f }
                    // A LOOP pad's recorded hit is closed by its next press in startPad, not by
                    // release.
                    if (r?.project?.pads?.getOrNull(ev.pad)?.mode != PadMode.LOOP) endHit(ev.pad)
                }
                is Ev.StopPads -> voices.forEach { if (!it.click) it.rel = 1f }
            }
        }
        val p = r?.project
        if (r != null && p != null && isPlaying) {
            // Döngü açıksa konum döngü sonunda başa sarılır.
            var pos = position.get()
            val loopA = MusicRenderer.barFrame(p, p.loopStartBar)
            val loopB = MusicRenderer.barFrame(p, p.loopEndBar)
            // Looping only counts when the region has positive length.
            val looping = p.loopOn && loopB > loopA
            var done = 0
            while (done < BLOCK) {
                var n = BLOCK - done
                // Splits the block at the loop end, e.g. pos 1000, loopB 1100: 100 frames render,
                // then 156 more from loopA.
                if (looping && pos < loopB && pos + n > loopB) n = (loopB - pos).toInt()
                if (n <= 0) n = BLOCK - done
                val tl = FloatArray(n); val tr = FloatArray(n)
                r.render(pos, n, tl, tr)
                System.arraycopy(tl, 0, bufferLeft, done, n)
                System.arraycopy(tr, 0, bufferRight, done, n)
                // offset places beat clicks at their frame within the whole 256-frame block.
                beats(p, pos, n, done)
                pos += n; done += n
                // Also catches a position already past loopB: one full block plays, then it jumps
                // to loopA.
                if (looping && pos >= loopB) pos = loopA
            }
            position.set(pos)
        } else if (r != null && p != null) {
            // Durmuşken de render edilir.
            r.render(position.get(), BLOCK, bufferLeft, bufferRight, false)
        } else {
            // With no project there is only silence, onto which pad voices still mix.
            bufferLeft.fill(0f)
            bufferRight.fill(0f)
        }
        // Voices are added on top of the render, after the events have spawned them.
        mixVoices()
        meterLufs.push(bufferLeft, bufferRight, BLOCK)
        // Takes the larger absolute sample of either channel; peak only rises here and decays in
        // meter().
        var pk = 0f
        for (i in 0 until BLOCK) {
            val a = Math.max(Math.abs(bufferLeft[i]), Math.abs(bufferRight[i]))
            if (a > pk) pk = a
        }
        if (pk > peak) peak = pk
    }

    /** Son çağrıdan bu yana en büyük örnek (0..1) — ölçer için; okudukça söner. */
    @Volatile private var peak = 0f
    /** Canlı ses ölçeri. */
    val meterLufs = MusicLiveMeter()
    /** Blok işleme yükü (1 = bir bloğun süresinin tamamı), yumuşatılmış. */
    @Volatile var cpu = 0f; private set
    /** Süresini aşan blok sayısı. */
    @Volatile var xruns = 0; private set

    /**
     * Decays on each read, e.g. 0.8 read once → 0.44 on the next read if nothing louder comes.
     */
    fun meter(): Float { val v = peak; peak *= 0.55f; return v.coerceIn(0f, 1f) }

    /** Pad tetiklemesini başlatır. */
    private fun startPad(p: MusicProject?, e: Ev.PadOn) {
        val mpad = p?.pads?.getOrNull(e.pad)
        // Listeners and the flash run before the sample check, so pads without a sample still
        // notify.
        padListeners.forEach { runCatching { it(e.pad, e.vel) } }
        padFlash[e.pad] = System.currentTimeMillis()
        val file = mpad?.file ?: return
        val s = MusicSamples.get(file) ?: return
        // LOOP pad zaten çalıyorsa bu basış onu durdurur.
        if (mpad.mode == PadMode.LOOP && voices.any { it.pad == e.pad && !it.click && it.rel < 0 }) {
            // Pressing a sounding LOOP pad releases it and closes its recorded hit instead of
            // starting a voice.
            voices.filter { it.pad == e.pad && !it.click }.forEach { it.rel = 1f }
            endHit(e.pad); return
        }
        // Choke: aynı gruptaki diğer padlerin sesleri kesilir.
        mpad.choke?.let { grp -> voices.filter { !it.click && it.choke == grp && it.pad != e.pad }.forEach { it.rel = 1f } }
        // Above 48 voices the oldest non-click voice is removed; if all are clicks, index -1
        // becomes 0 and the first goes.
        if (voices.size > 48) voices.removeAt(voices.indexOfFirst { !it.click }.coerceAtLeast(0))
        val a = (mpad.trimStart.coerceIn(0f, 1f) * s.frames).toDouble()
        // Trim fractions become frames, e.g. 48000 frames with 0.25/0.5 → 12000..24000; the end
        // stays at least one frame past the start.
        val b = (mpad.trimEnd.coerceIn(0f, 1f) * s.frames).toDouble().coerceAtLeast(a + 1)
        // Rate 2^(pitch/12): +12 → 2.0, −12 → 0.5. Gain runs from 0.25× at velocity 0 to 1× at
        // velocity 1.
        voices.add(Voice(e.pad, s, a, b, a, 2.0.pow(mpad.pitch / 12.0),
            mpad.gain * (0.25f + 0.75f * e.vel), mpad.mode, mpad.choke))
        // Bekleyen ölçüm sayısını sınırla.
        if (pendingLatency.size < 64) pendingLatency.add(written to e.nanos)
        // recSec reads isPlaying as updated by events earlier in this same block.
        if (recOn) synchronized(this) { recHits.add(RecHit(e.pad, recSec(), e.vel)) }
    }

    /** Gate bırakma: süreyi kaydedilmiş vuruşa yaz. */
    private fun endHit(pad: Int) {
        // Fills the duration of that pad's newest open hit, with at least 0.01 s.
        if (!recOn) return
        synchronized(this) {
            recHits.lastOrNull { it.pad == pad && it.durSec < 0 }?.let {
                it.durSec = (recSec() - it.sec).coerceAtLeast(0.01)
            }
        }
    }

    private fun beats(
        p: MusicProject,
        pos: Long, n: Int, offset: Int,
    ) {
        // Frames per beat, e.g. beatSec 0.5 → 24000.
        val spb = p.beatSec * SR
        var k = Math.floor(pos / spb).toLong()
        // First beat index at or after pos: pos 30000, spb 24000 → k = 1, 24000 < 30000 → k = 2
        // (frame 48000).
        if ((k * spb).toLong() < pos) k++
        while (true) {
            val f = Math.round(k * spb)
            if (f >= pos + n) break
            if (f >= pos) {
                // With tsNum 4, k = 9 gives bar 2, beat 1.
                val bar = (k / p.tsNum).toInt(); val beat = (k % p.tsNum).toInt()
                // A negative pos is a delay in frames from the block start, which mixVoices counts
                // up to 0. Beat 0 uses the high click, and 1439 is the last usable index of its
                // 1440 frames.
                if (p.metronome) voices.add(Voice(-1,
                    MSample(if (beat == 0) clickHi else clickLo, if (beat == 0) clickHi else clickLo),
                    -(offset + (f - pos)).toDouble(), 1439.0, 0.0,
                    1.0, 1f, PadMode.ONESHOT, null, click = true))
                // Runs on the audio thread, so listener time counts toward cpu.
                beatListeners.forEach { runCatching { it(bar, beat) } }
            }
            k++
        }
    }

    /**
     * pos is a fractional sample index advanced by rate per output frame.
     */
    private class Voice(val pad: Int, val sample: MSample, var pos: Double, val end: Double,
        val start: Double, val rate: Double, val gain: Float,
        val mode: PadMode, val choke: Int?, val click: Boolean = false) {
        /** >=0 ise gate bırakıldı; o orandan iniyor (12 ms release). */
        var rel = -1f
    }

    private fun mixVoices() {
        if (voices.isEmpty()) return
        // 1 / 576 per frame, so a full release lasts 576 frames = 12 ms.
        val relStep = 1f / (SR * 0.012f)
        val it = voices.iterator()
        while (it.hasNext()) {
            val v = it.next()
            var dead = false
            for (i in 0 until BLOCK) {
                if (v.pos < 0) { v.pos++; continue }       // click başlamadan önceki bekleme
                // Stops one frame early so the interpolation partner i0 + 1 exists; non-click LOOP
                // voices wrap to start.
                if (v.pos >= v.end - 1) {
                    if (v.mode == PadMode.LOOP && !v.click) v.pos = v.start   // başa sar
                    else { dead = true; break }
                }
                // Linear interpolation between neighbouring samples by the fractional part t.
                val i0 = v.pos.toInt(); val t = (v.pos - i0).toFloat()
                var g = v.gain
                // During release the gain scales by rel, which falls each frame; the voice is
                // dropped once it reaches 0.
                if (v.rel >= 0f) { g *= v.rel; v.rel -= relStep; if (v.rel <= 0f) { dead = true; break } }
                val s = v.sample
                val i1 = Math.min(s.frames - 1, i0 + 1)
                bufferLeft[i] += (s.l[i0] + (s.l[i1] - s.l[i0]) * t) * g
                bufferRight[i] += (s.r[i0] + (s.r[i1] - s.r[i0]) * t) * g
                // Clicks ignore rate and advance one frame at a time.
                v.pos += if (v.click) 1.0 else v.rate
            }
            if (dead) it.remove()
        }
    }

    // --- Dinleyiciler (ses iş parçacığından çağrılır) ---
    val padListeners = CopyOnWriteArrayList<(Int, Float) -> Unit>()   // (pad, vel)
    /**
     * Called from the audio thread inside block(), so time spent here delays the block.
     */
    val beatListeners = CopyOnWriteArrayList<(Bar: Int, Beat: Int) -> Unit>()

    // --- Metronom tıkları ---
    private val clickHi by lazy {
        // A 1600 Hz sine at amplitude 0.5 with decay constant 250 frames (≈ 5.2 ms), 1440 frames =
        // 30 ms long.
        FloatArray(1440) { i ->
            (2.0 * Math.PI * 1600 * i / SR).let { Math.sin(it) * 0.5 * Math.exp(-i / 250.0) }.toFloat()
        }
    }
    /**
     * Same shape as the high click at 1000 Hz and 0.4, used on the beats that are not first in the
     * bar.
     */
    private val clickLo by lazy {
        FloatArray(1440) { i ->
            (2.0 * Math.PI * 1000 * i / SR).let { Math.sin(it) * 0.4 * Math.exp(-i / 250.0) }.toFloat()
        }
    }

    // === Gecikme ölçümü ===
    @Throws(InterruptedException::class)
    fun measure(n: Int = 20, pad: Int = 0): Double {
        ensure(); Latency.reset()
        // Presses at a tiny velocity, 37 ms apart, then waits so the last ones reach output; it
        // returns -1 if none were measured.
        repeat(n) { padOn(pad, 0.0001f); Thread.sleep(37) }   // neredeyse sessiz tetik
        Thread.sleep(200)
        return Latency.avg
    }
}
