package com.dorviren.jointo

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/** The LIVE recording: ONE clock shared by everything. The screen grab and
 *  the camera frames run on THIS time. Also owns the mic (the paused ranges
 *  are cut out of it) and the cancel that leaves no trace. */
class RecordSession(
    val opts: RecOpts,
    // can be injected; defaults to the platform grab
    private val grab: ScreenGrab? = defaultGrab(),
    private val camBackend: CamBackend? = Cameras.backend
) {
    val dir = File(AppDirs.files, "recordings/" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date())).apply { mkdirs() }
    private val screenFile = File(dir, "screen.mp4")

    @Volatile var started = false; private set
    @Volatile var paused = false; private set
    @Volatile var error: String? = null

    private var t0 = 0L
    private var pausedTotal = 0L
    private var pausedAt = 0L
    private val pauses = mutableListOf<DoubleArray>()
    private val mic = VoiceRecorder()
    private var micOn = false
    private var micT0 = 0.0

    var cam: CamRec? = null; private set
    var narrator: NarratorRec? = null; private set

    /** Time on the recording's clock (0 until started). Freezes while paused. */
    fun clock(): Double {
        if (!started) return 0.0
        val now = if (paused) pausedAt else System.nanoTime()
        // Paused time is excluded. For example, 10 s after t0 with 2 s paused in total gives 8.0.
        return (now - t0 - pausedTotal) / 1e9
    }

    /** Only ONE caller may finish the session (stop or cancel); the others get false. */
    private val finishing = AtomicBoolean(false)
    fun claimFinish(): Boolean = finishing.compareAndSet(false, true)

    private val pauseLog = mutableListOf<DoubleArray>()  // [pause, resume] in wall seconds since start

    fun start(onStarted: () -> Unit = {}) {
        // Runs once, either when the grab reports it has started or at once without a grab. The
        // clock therefore starts with the first screen frame. micT0 is read before any pause, so
        // it equals wall seconds.
        val begin = { if (!started) { t0 = System.nanoTime(); started = true; if (opts.mic) { micOn = mic.start("rec", Audio.inputNamed(opts.micName)); micT0 = clock() }; onStarted() } }
        when (opts.cam) {
            RecCam.BUBBLE -> opts.camDevice?.let { d ->
                cam = CamRec(File(dir, "camera"), this::clock, { started && !paused }).also { it.start(camBackend, d) }
            }
            RecCam.NARRATOR -> opts.camDevice?.let { d ->
                narrator = NarratorRec(RecordFilm.narratorBase()) { started && !paused }.also { it.start(d) }
            }
            RecCam.NONE -> {}
        }
        val t = opts.target
        if (t != null && grab != null)
            grab.start(t, opts.fps, opts.maxSide, opts.cursor, opts.excludeSelf, screenFile, begin) { error = it }
        else begin()
    }

    private fun wall() = (System.nanoTime() - t0) / 1e9

    fun pause() {
        if (!started || paused) return
        pausedAt = System.nanoTime(); paused = true
        grab?.pause()
        // The log uses wall seconds because the mic keeps running through pauses, and cutPauses
        // measures on that scale. NaN marks a pause that is still open.
        pauseLog += doubleArrayOf(wall(), Double.NaN)
    }

    fun resume() {
        if (!paused) return
        pausedTotal += System.nanoTime() - pausedAt
        paused = false
        grab?.resume()
        pauseLog.lastOrNull()?.let { if (it[1].isNaN()) it[1] = wall() }
    }

    /** Stops everything and builds the result. progress(0..1). */
    fun stop(progress: (Float) -> Unit = {}): RecordResult {
        // Closes an open pause so its log entry gets an end and dur excludes it.
        if (paused) resume()
        val dur = clock()
        // Camera and mic end with the clock, before the screen is encoded (which takes a while).
        cam?.stop(); narrator?.stop()
        val voice = if (micOn) (mic.finish() as? VoiceResult.Ok)?.path?.let(::File) else null
        // Screen finishing fills 0..0.85 of the progress.
        val stats = if (opts.target != null && grab != null) grab.stop { p -> progress(p * 0.85f) } else null
        // the mic goes in, minus the pauses
        val cutPcm = if (voice != null) cutPauses(voice, pauseLog, micT0) else null
        progress(0.9f)
        val screen = screenFile.takeIf { it.isFile && it.length() > 0 }
        if (screen != null && cutPcm != null && opts.cam != RecCam.NARRATOR)
            runCatching { Exporter.attachAudio(screen, cutPcm) }
        // the cut voice is kept as voice.wav
        val voiceOut = cutPcm?.let { File(dir, "voice.wav").also { out -> Audio.writeWav(it, out); if (voice != out) voice?.delete() } }
        progress(1f)
        return RecordResult(
            screen = screen,
            screenStats = stats,
            camFrames = cam?.frames?.toList() ?: emptyList(),
            narratorPoses = narrator?.poses?.toList() ?: emptyList(),
            narratorProject = narrator?.project,
            voice = voiceOut,
            seconds = dur,
            opts = opts,
            pauses = pauseLog.toList()
        )
    }

    /** Aborts everything and leaves NO files behind. */
    fun cancel() {
        // A failing grab stop must not prevent the directory from being deleted.
        runCatching { if (opts.target != null) grab?.stop() }
        cam?.stop(); narrator?.stop()
        mic.cancel()
        dir.deleteRecursively()
    }

    companion object {
        fun defaultGrab(): ScreenGrab = if (RecHelper.file != null) MacGrab() else RobotGrab()

        /** The wav minus the paused ranges. Pauses are [start, end] in seconds;
         *  micT0 is when the mic began on that scale; an open end runs to the end. */
        fun cutPauses(wav: File, pauses: List<DoubleArray>, micT0: Double): Audio.Pcm? {
            val pcm = Audio.decode(wav.absolutePath) ?: return null
            if (pauses.isEmpty()) return pcm
            val rate = pcm.rate; val ch = pcm.ch
            // Samples are interleaved, so one frame holds ch shorts.
            val frames = pcm.data.size / ch
            val keep = BooleanArray(frames) { true }
            for (p in pauses) {
                // With micT0 0.5, rate 48000 and pause [5.0, 7.0], frames 216000 until 312000 are
                // dropped.
                val a = ((p[0] - micT0) * rate).toInt().coerceIn(0, keep.size)
                // An open end becomes huge, and the product may reach Infinity. It is clamped to
                // the frame count, and b never drops below a.
                val b = ((if (p[1].isNaN()) Double.MAX_VALUE / 2 else p[1]) - micT0)
                    .let { (it * rate).coerceAtMost(keep.size.toDouble()).toInt().coerceIn(a, keep.size) }
                for (i in a until b) keep[i] = false
            }
            val out = ShortArray(keep.count { it } * ch)
            var o = 0
            for (i in keep.indices) if (keep[i]) for (c in 0 until ch) out[o++] = pcm.data[i * ch + c]
            return Audio.Pcm(out, rate, ch)
        }
    }
}
