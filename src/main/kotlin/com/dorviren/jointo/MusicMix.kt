package com.dorviren.jointo

import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.tanh

/** Offline mixdown render: 48 kHz, processed in 256-sample blocks. */
object MusicMix {
    const val BLOCK = 256

    /** True on Windows; elsewhere when `ffmpeg` or `lame` runs with `-version`. */
    val mp3Available: Boolean by lazy {
        // Windows is assumed to have an encoder without probing; elsewhere a missing binary throws
        // inside runCatching and counts as false.
        AppDirs.isWindows || listOf("ffmpeg", "lame").any { c ->
            runCatching {
                ProcessBuilder(c, "-version").redirectErrorStream(true).start().let {
                    it.inputStream.readBytes() // drain output so the process can exit
                    it.waitFor() == 0
                }
            }.getOrDefault(false)
        }
    }

    class Result(val l: FloatArray, val r: FloatArray) {
        val seconds: Double get() = l.size / 48_000.0
        val peak: Float get() { var m = 0f; for (i in l.indices) m = max(m, max(kotlin.math.abs(l[i]), kotlin.math.abs(r[i]))); return m }
    }

    /**
     * Renders [p] from [fromSec] to [toSec], or to the project length plus [tailSec] when [toSec] is null.
     * `samples` and `only` are passed to the renderer; `progress` reports 0..1.
     */
    fun render(
        p: MusicProject,
        tailSec: Double = 1.5,
        fromSec: Double = 0.0,
        toSec: Double? = null,
        samples: (String) -> MSample? = MusicSamples::get,
        only: String? = null,
        progress: (Float) -> Unit = {},
    ): Result {
        // The tail is added only when the project has length, so an empty project renders just the
        // minimum below.
        val endSec = toSec ?: (p.lengthSec() + if (p.lengthSec() > 0.0) tailSec else 0.0)
        // The 0.05 s floor keeps the buffers non-empty even when the range is empty or reversed.
        val total = MusicRenderer.secFrame((endSec - fromSec).coerceAtLeast(0.05)).toInt()
        val l = FloatArray(total); val r = FloatArray(total)
        val mr = MusicRenderer(p.copy(), samples).also { it.only = only }
        val latF = mr.latency()
        val bl = FloatArray(BLOCK); val br = FloatArray(BLOCK)
        // Starting at minus the renderer latency pre-rolls it: output index i holds renderer frame
        // startFrame + latF + i, which lines output up with the timeline.
        var o = -latF
        var lastP = 0
        val startFrame = MusicRenderer.secFrame(fromSec)
        while (o < total.toLong()) {
            val n = min(BLOCK, (total.toLong() - o).toInt())
            mr.render(startFrame + o + latF, n, bl, br)
            val outStart = maxOf(o, 0)
            val srcStart = outStart - o
            // With latF 300, the first block (o = -300) falls wholly before output and is dropped;
            // the next (o = -44) copies 212 samples from offset 44.
            if (n > srcStart) {
                System.arraycopy(bl, srcStart, l, outStart, n - srcStart)
                System.arraycopy(br, srcStart, r, outStart, n - srcStart)
            }
            o += n
            if (o - lastP >= 65_536) { lastP = o; progress(o.toFloat() / total) }
        }
        // soft limiter above 0.95
        for (i in l.indices) { l[i] = soft(l[i]); r[i] = soft(r[i]) }
        progress(1f)
        return Result(l, r)
    }

    /**
     * Continuous at 0.95 because tanh(0) = 0. Output stays below 1.0; x = 1.0 gives 0.95 + 0.05 *
     * tanh(1), about 0.988.
     */
    private fun soft(x: Float): Float {
        if (kotlin.math.abs(x) <= 0.95f) return x
        val s = if (x > 0) 1f else -1f
        val e = (kotlin.math.abs(x) - 0.95f) / 0.05f
        return s * (0.95f + 0.05f * kotlin.math.tanh(e))
    }

    enum class Format(val ext: String) { WAV("wav"), M4A("m4a"), MP3("mp3") }

    /** Renders `p` and writes it as WAV, or encodes it to M4A / MP3 through a temporary WAV. `bits` = WAV bit
     *  depth (24, otherwise 16). `progress` 0..1 and `onMix` (the rendered L/R) are passed through.
     *  Throws [IllegalStateException] when no encoder is available. */
    fun export(
        p: MusicProject, f: File,
        format: Format = Format.entries.firstOrNull { it.ext == f.extension.lowercase() } ?: Format.WAV,
        progress: (Float) -> Unit = {}, bits: Int = 16, onMix: (Result) -> Unit = {},
    ): File {
        // Checked before rendering, so a rejected export costs no render time.
        MusicPro.checkExport(p, format, bits)
        val r = render(p, progress = progress)
        onMix(r)
        if (format == Format.WAV) {
            MusicWav.write(f, r.l, r.r, bits = if (bits == 24) 24 else 16)
            return f
        }
        // The encoders read from a temporary WAV in the cache.
        val tmp = File(AppDirs.cache, "music-export-${System.nanoTime()}.wav")
        try {
            MusicWav.write(tmp, r.l, r.r)
            f.parentFile?.mkdirs()
            val ok = if (format == Format.M4A) Exporter.encodeAac(tmp, f) else Exporter.encodeMp3(tmp, f)
            check(ok) { if (format == Format.MP3) "no MP3 encoder (Windows Media Foundation, ffmpeg or lame)" else "no AAC encoder" }
            return f
        } finally { tmp.delete() }
    }

    /** Renders once to `files/audio/music-<id prefix>-<modified>.wav` and returns it; a new `modified`
     *  value yields a new file. */
    fun mixdownFile(p: MusicProject): File {
        val dir = File(AppDirs.files, "audio").apply { mkdirs() }
        val f = File(dir, "music-${p.id.take(8)}-${p.modified}.wav")
        // An existing file is reused without rendering, so the file name alone decides freshness.
        if (!f.isFile) { val r = render(p); MusicWav.write(f, r.l, r.r) }
        return f
    }

    /** Sample indices where |l| reaches [thr], skipping [holdoff] samples after each hit. */
    fun onsets(l: FloatArray, thr: Float = 0.5f, holdoff: Int = 2400): List<Int> {
        val out = mutableListOf<Int>()
        var i = 0
        while (i < l.size) {
            // After a hit at i, the next sample checked is i + holdoff; 2400 is 50 ms at 48 kHz.
            if (kotlin.math.abs(l[i]) >= thr) { out.add(i); i += holdoff } else i++
        }
        return out
    }
}
