package com.dorviren.jointo

import javax.sound.sampled.SourceDataLine
import javax.sound.sampled.TargetDataLine
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Canlı kayıt motoru:
 *   IDLE → MONITOR   (engine.startMonitor: giriş izleme, kayıt yok)
 *   IDLE/MONITOR → COUNT_IN → RECORDING (engine.record: önizleme açıksa önce kapatılır)
 *   stop → IDLE
 * Tek ses döngüsü: giriş oku → TakeRecorder işle → kayıt sırasında metronomu
 * aynı döngüde çıkışa yaz.
 */
class RecordEngine(var config: RecordConfig = RecordConfig()) {

    val metronome = Metronome()
    /** Toplam gecikme (çerçeve): ölçülen + elle ayar. */
    val latencyFrames: Int
        get() = (((autoLatencyMs + manualLatencyMs) * config.sampleRate) / 1000.0)
            .roundToInt().coerceAtLeast(0)
    /** count-in bar sayısı (0–2). */
    var countInBars: Int = 1
        set(v) { field = v.coerceIn(0, 2) }
    /** Kayıt boyunca metronom click'i. */
    var clickWhileRecording = true
    /** Punch-in/out aralığı; yalnızca [punchEnabled] açıkken kullanılır. */
    var punch: PunchRange? = null
    var punchEnabled = false
    /** Gecikme: otomatik (ölçülen) + elle. */
    var autoLatencyMs = 0.0
    /**
     * Both values are added and converted in latencyFrames. At 48000 Hz, 5 ms plus 2 ms gives 336
     * frames, and a negative sum clamps to 0.
     */
    var manualLatencyMs = 0.0
    /** Tamamlanan take'ler bu lane'e eklenir. */
    val lane = CompLane(config.sampleRate)
    /** MIDI girişi, ses ile aynı zaman tabanında kaydedilir. */
    val midi = MidiRecordBuffer(config.sampleRate.toDouble())

    /** Akort ölçer: her blokta seçili ilk kanal beslenir. */
    @Volatile var tuner = TunerSession(config.sampleRate.toDouble())
        private set
    var tunerEnabled = true

    /** Giriş izleme: sessiz giriş tespit edilince [onNoInput] çağrılır.
     *  Her yeni oturumda `silence` yeniden kurulur. */
    @Volatile var silence = InputSilenceGuard(config.sampleRate)
        private set
    var onNoInput: (() -> Unit)? = null

    enum class State { IDLE, MONITOR, COUNT_IN, RECORDING }

    @Volatile var state: State = State.IDLE
        /**
         * onState runs on whichever thread assigns the state, including the audio worker when
         * count-in ends.
         */
        private set(v) { field = v; onState?.invoke(v) }
    /** Canlı seviye ölçer. */
    @Volatile var meter: LevelMeter = LevelMeter(config.selected.size, config.sampleRate)
        private set
    /** Canlı konum (çerçeve). */
    @Volatile var position: Long = 0; private set

    /** Son hatanın mesajı. */
    @Volatile var lastError: String? = null
        private set

    var onClick: ((Click) -> Unit)? = null
    var onState: ((State) -> Unit)? = null
    var onTake: ((Take) -> Unit)? = null

    private var primary: TakeRecorder? = null
    private var inLine: TargetDataLine? = null
    private var outLine: SourceDataLine? = null
    private var worker: Thread? = null
    @Volatile private var stopReq = false
    @Volatile private var finishReq = false
    private var takeCounter = 0

    /** Cihaz/kanal ayarı — boşta veya önizlemede uygulanır; kayıt sürerken değil. */
    fun configure(c: RecordConfig) {
        // The worker captured the old config, so a live preview is stopped and reopened to pick up
        // the new one.
        check(state == State.IDLE || state == State.MONITOR) { "kayıt sürüyor" }
        val watching = state == State.MONITOR
        if (watching) stop()
        config = c
        meter = LevelMeter(c.selected.size, c.sampleRate)
        tuner = TunerSession(c.sampleRate.toDouble(), tuner.a4)
        midi.sampleRate = c.sampleRate.toDouble()
        if (watching) startMonitor()
    }

    /** Kayıt yapmadan girişi izler (ölçer, tuner); yalnızca boştayken başlar. */
    fun startMonitor() {
        if (state != State.IDLE) return
        startLines(session = null)
    }

    /** Kayda gir. Önizleme açıksa önce kapatılır; count-in varsa önce sayar. */
    fun record(startFrame: Long = punchStartFrame()) {
        if (state == State.COUNT_IN || state == State.RECORDING) return
        // Preview opens no output line, so the lines are reopened for recording to add the
        // metronome output.
        if (state == State.MONITOR) stop()  // önizleme kapanır, kayıt aynı config ile açılır
        val s = TakeRecorder(
            config, metronome, countInBars,
            if (punchEnabled) punch else null,
            latencyFrames, startFrame, clickWhileRecording)
        midi.clear()
        midi.armed = true
        startLines(s)
    }

    /** Punch varsa punch girişinden 1 bar önce başla. */
    fun punchStartFrame(): Long =
        if (punchEnabled && punch != null)
            /**
             * Clamped at 0. If inFrame is 100000 and framesPerBar is 88200, recording starts at
             * 11800.
             */
            maxOf(0L, punch!!.inFrame - metronome.framesPerBar(config.sampleRate).roundToLong())
        else 0L

    fun stopRecording(): Take? {
        // Read before stop(), because stop() clears primary.
        val s = primary
        finishReq = true
        stop()
        midi.armed = false
        // nextTakeName is only evaluated when a session existed, so the counter skips runs with no
        // recording.
        return s?.finish(nextTakeName())?.also { take -> lane.add(take); onTake?.invoke(take) }
    }

    fun nextTakeName(): String { takeCounter += 1; return "Take $takeCounter" }

    fun stop() {
        stopReq = true
        // Joining is skipped from the worker thread itself, since callbacks may call stop(). After
        // 1500 ms the lines are closed anyway.
        worker?.let { if (it !== Thread.currentThread()) it.join(1500) }
        worker = null
        // A failing stop or close must not prevent the reset to IDLE below.
        runCatching { inLine?.stop(); inLine?.close() }
        runCatching { outLine?.stop(); outLine?.close() }
        inLine = null; outLine = null
        primary = null
        state = State.IDLE
    }

    private fun startLines(session: TakeRecorder?) {
        lastError = null
        val c = config
        val inFmt = AudioInputs.format(c.sampleRate, c.deviceChannels, c.bits)
        val outFmt = AudioInputs.format(c.sampleRate, 2, 16)
        // Four blocks of ring buffer. With 256 frames in 2-channel 16-bit audio, that is 256 × 4 ×
        // 4 = 4096 bytes.
        val inRing = c.bufferFrames * inFmt.frameSize * 4
        try {
            inLine = AudioInputs.openTarget(AudioInputs.find(c.deviceId), inFmt, inRing)
            if (session != null) {
                // Çıkış açılamazsa kayıt metronomsuz sürer.
                outLine = runCatching {
                    // Four bytes per stereo 16-bit frame, times four blocks.
                    AudioInputs.openSource(outFmt, c.bufferFrames * 4 * 4)
                }.getOrNull()
            }
        } catch (e: Exception) {
            lastError = e.message ?: e.javaClass.simpleName
            runCatching { inLine?.close() }; inLine = null
            // State stays unchanged, and the caller gets the exception after lastError is set.
            throw e
        }
        primary = session
        silence = InputSilenceGuard(c.sampleRate)
        meter = session?.meter ?: LevelMeter(c.selected.size, c.sampleRate)
        stopReq = false; finishReq = false
        // Set before the worker starts, so onState fires on the caller's thread here.
        state = when {
            session == null -> State.MONITOR
            session.countInFrames > 0 -> State.COUNT_IN
            else -> State.RECORDING
        }
        val inL = inLine!!
        val outL = outLine
        // Daemon, so a running capture never keeps the JVM alive.
        worker = Thread({ loop(c, session, inL, outL) }, "jointo-record").apply {
            isDaemon = true
            priority = Thread.MAX_PRIORITY
        }
        inL.start(); outL?.start()
        // MIDI zaman tabanı transport başlangıcıyla hizalanır.
        midi.sync(System.nanoTime(), session?.transportStart ?: 0L)
        worker!!.start()
    }

    private fun loop(c: RecordConfig, session: TakeRecorder?, inL: TargetDataLine, outL: SourceDataLine?) {
        val bytes = ByteArray(c.bufferFrames * inL.format.frameSize)
        val fl = FloatArray(c.bufferFrames * c.deviceChannels)
        val out = FloatArray(c.bufferFrames * 2)
        val outBytes = ByteArray(c.bufferFrames * 4)
        // Captured once, because configure only replaces meter after stopping this loop.
        val m = meter                       // önizleme ölçeri (session yoksa kullanılır)
        var monClock = 0L                   // önizleme zaman tabanı (çerçeve)

        try {
            while (!stopReq) {
                if (session != null) {
                    // Kayıt yolu: metronom çıkışa yazılır. Without an output line the metronome
                    // clock still runs, so the count-in ends on time (silently).
                    out.fill(0f)
                    for (cl in session.renderOutput(out, c.bufferFrames, 2)) onClick?.invoke(cl)
                    if (outL != null) {
                        AudioInputs.floatToPcm16(out, out.size, outBytes)
                        outL.write(outBytes, 0, outBytes.size)
                    }
                }
                val n = inL.read(bytes, 0, bytes.size)
                // An empty read only re-checks stopReq.
                if (n <= 0) continue
                val samples = AudioInputs.pcmToFloat(bytes, n, c.bits, fl)
                // A short read yields fewer frames than bufferFrames, and only those are
                // processed.
                val frames = samples / c.deviceChannels
                if (session != null) {
                    session.processInput(fl, frames)
                    position = session.inputPosition
                    // MIDI zaman tabanını giriş konumuyla senkronla
                    midi.sync(System.nanoTime(), session.inputPosition)
                    // Count-in ends here, on the worker thread.
                    if (state == State.COUNT_IN && !session.inCountIn) state = State.RECORDING
                    if (session.punchDone) {
                    }
                } else {
                    m.process(fl, frames, c.deviceChannels, c.selected)
                    monClock += frames
                    position = monClock
                }
                // Giriş izleme: sessiz giriş tespiti.
                if (silence.feed(fl, frames, c.deviceChannels, c.selected)) onNoInput?.invoke()
                // Only the first selected channel is fed to the tuner.
                if (tunerEnabled) tuner.feed(fl, frames, c.deviceChannels, c.selected.first())
            }
        } catch (e: Exception) {
            // The loop ends, but state stays as is until stop() runs.
            lastError = e.message ?: e.javaClass.simpleName
        }
    }

    /** Giriş-çıkış gecikmesini ölçer; önizleme açıksa durdurup ölçer, bitince yeniden başlatır. */
    fun measureLatency(): LatencyProbe.Estimate? {
        val wasWatching = state == State.MONITOR
        if (wasWatching) stop()
        if (state != State.IDLE) throw IllegalStateException("kayıt sürüyor")
        val e = LatencyProbe.measureLive(config)
        // A null estimate keeps the previous autoLatencyMs.
        if (e != null) autoLatencyMs = e.ms
        if (wasWatching) startMonitor()
        return e
    }

    /** Geçerli konuma göre kaydedilen MIDI notaları. */
    fun midiNotes(): List<MidiNote> = midi.notes(position)
}
