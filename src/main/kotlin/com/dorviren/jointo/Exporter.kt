/*
 * Renders a project's frames to GIF, MP4, a ZIP of PNGs, animated PNG or WebM, then handles the
 * MP4 soundtrack and copies finished files elsewhere. export picks a format writer. Each writer
 * gets its pixel size from outSize, its frame order and rate from sequence, and draws every output
 * frame through frame, which uses drawFitted and optionally stamp. Writers check the cancel
 * callback before each frame and report progress as a fraction from 0 to 1. For MP4, writeMp4
 * encodes the pictures, then attachAudio writes a WAV sidecar, converts it to AAC with an external
 * tool through exec, and muxAudio puts it into the video. saveToOutput and saveAs copy results
 * through copySafely, taking the WAV sidecar along for MP4 files.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import com.dorviren.jointo.gfx.Canvas
import com.dorviren.jointo.gfx.Paint
import com.dorviren.jointo.gfx.RectF
import com.dorviren.jointo.gfx.Typeface

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import kotlin.io.buffered
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

import org.jcodec.api.SequenceEncoder
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.jcodec.common.model.Rational
import org.jcodec.containers.mp4.MP4TrackType
import org.jcodec.containers.mp4.boxes.NodeBox
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack
import org.jcodec.containers.mp4.demuxer.MP4Demuxer
import org.jcodec.containers.mp4.muxer.MP4Muxer
import org.jcodec.containers.mp4.muxer.MP4MuxerTrack

/** Animasyonu GIF / MP4 / PNG / APNG / WEBM olarak dışa aktarır. */
object Exporter {
    /**
     * Creates the folder on every call if needed, so callers can write into it straight away.
     */
    fun exportsDir(): File = File(AppDirs.cache, "exports").apply { mkdirs() }

    /**
     * Falls back to the fixed name when fileName rejects the project name.
     */
    fun safeName(p: Project): String = fileName(p.name) ?: "jointo"

    // Dosya adında yalnızca yasak/yolu bozan karakterler değiştirilir ("AK: {...}" → "AK_ {...}").
    private val unsafeChars = Regex("[\\\\/:*?\"<>|\\p{Cntrl}]+")
    /**
     * Twenty-two names: the four device names plus COM1–COM9 and LPT1–LPT9.
     */
    private val reservedNames =
        setOf("CON", "PRN", "AUX", "NUL") +
            (1..9).flatMap { listOf("COM$it", "LPT$it") }

    /** Kullanıcı/proje adından güvenli dosya adı (yol ayırıcı, yasak karakter, Win ayrılmış adı); kullanılamazsa null. */
    private fun fileName(s: String?): String? {
        if (s == null) return null
        // Bad character runs become one underscore, whitespace runs become one space, and trailing
        // dots and spaces are dropped. For example "  con. " becomes "con", and "..." becomes
        // empty.
        val c = unsafeChars.replace(s, "_").replace(Regex("\\s+"), " ").trim().trimEnd('.', ' ')
        if (c.isBlank()) return null
        // Reserved names are matched case-insensitively and get an underscore appended, so "con"
        // becomes "con_".
        return if (c.uppercase() in reservedNames) "${c}_" else c
    }

    /** Çıktı karesine yakılan filigran. */
    fun stamp(b: Bitmap) {
        val c = Canvas(b)
        // A 1080×1920 frame gives s = 1.5, which makes the text 36 px and the padding 15 px.
        val s = minOf(b.width, b.height) / 720f   // çıktı boyutuna göre ölçekle
        val p = Paint(1).apply {
            textSize = 24f * s; typeface = Typeface.DEFAULT_BOLD; color = 0xFFFFFFFF.toInt()
        }
        val label = "Jointo"
        val w = p.measureText(label)
        val pad = 10f * s
        // The pill sits in the bottom-right corner with its right and bottom edges 1.4 paddings
        // inside the frame (21 px when s = 1.5).
        val r = RectF(b.width - w - pad * 3.4f, b.height - 30f * s - pad * 2.4f,
                      b.width - pad * 1.4f, b.height - pad * 1.4f)
        val bg = Paint(1).apply { color = 0x99C64DF5.toInt() }
        // A corner radius of half the height gives fully rounded ends.
        c.drawRoundRect(r, r.height() / 2, r.height() / 2, bg)
        c.drawText(label, r.left + pad, r.centerY() + p.textSize * 0.36f, p)
    }

    /** Karelerin (süreye göre) kare-sırası; hold süresi kadar karede tekrarlanır. */
    fun timeline(p: Project): List<Int> = buildList {
        // Holds below 1 still count once. Holds [1,2,1] give [0,1,1,2].
        p.frames.indices.forEach { i ->
            val hold = p.frames[i].hold.coerceAtLeast(1)
            repeat(hold) { add(i) }
        }
    }

    fun outSize(p: Project, o: ExportOpts): Pair<Int, Int> {
        // A preset ratio, if set, replaces the project's own width and height.
        val (aw, ah) = o.preset.ratio ?: (p.width to p.height)
        // The longer edge is scaled to o.side, and each edge is at least 2. A 1920×1080 project
        // with side 720 gives k = 0.375 and an output of 720×405.
        val k = o.side / max(aw, ah).toFloat()
        return max(2, Math.round(aw * k)) to max(2, Math.round(ah * k))
    }

    /** Son ses klibinin bitiş zamanı (sn); klip yoksa 0. */
    fun audioEnd(p: Project): Float = p.clips.maxOfOrNull { it.start + it.duration } ?: 0f

    /** Sesin bitmesi için gereken döngü sayısı (en az seçilen tekrar kadar). */
    fun effectiveRepeat(p: Project, repeat: Int): Int {
        // The 0.01 floor avoids dividing by zero for empty projects.
        val total = p.totalSeconds.coerceAtLeast(0.01f)
        // With 2 s of animation, audio ending at 5 s and repeat 1, this gives ceil(2.5) = 3 loops.
        return max(repeat.coerceAtLeast(1), ceil(audioEnd(p) / total).toInt())
    }

    /** Çıktı çerçevesine oranı koruyarak (kırpmasız) yerleşim; oran farklıysa arkaya bulanık dolgu çizilir. */
    fun drawFitted(c: Canvas, p: Project, i: Int, w: Int, h: Int,
                   transparent: Boolean = false, audioT: Float = -1f) {
        val pw = p.width.toFloat(); val ph = p.height.toFloat()
        // When the aspect ratios match within 0.01, the scene is rendered straight to the full
        // frame with no letterboxing.
        if (abs(w / h.toFloat() - pw / ph) < 0.01f) {
            Renderer.render(c, p, i, w, h, RenderOpts(transparent = transparent, audioTime = audioT)); return
        }
        // For a 1920×1080 project in a 720×720 frame, cover is 0.667, which fills 1280×720, and
        // contain is 0.375, which fits 720×405.
        val cover = max(w / pw, h / ph)      // bulanık arka plan dolgusu için ölçek
        val contain = min(w / pw, h / ph)    // net ön plan sahnesi için ölçek
        // Bulanık dolgu arka planı
        if (!transparent) {
            // The oversized backdrop is centred. In the example it shifts left by 280 px, so its
            // overflow is clipped evenly on both sides.
            c.save()
            c.translate((w - pw * cover) / 2f, (h - ph * cover) / 2f)
            Renderer.render(c, p, i, (pw * cover).toInt(), (ph * cover).toInt(),
                RenderOpts(blurBackdrop = true))
            c.restore()
            c.drawColor(0x8AC12D27.toInt())   // dolgunun üstüne yarı saydam örtü
        }
        // The sharp scene is centred inside the frame. In the example it shifts down by 157.5 px.
        c.save()
        c.translate((w - pw * contain) / 2f, (h - ph * contain) / 2f)
        Renderer.render(c, p, i, (pw * contain).toInt(), (ph * contain).toInt(), RenderOpts(transparent = transparent, audioTime = audioT))
        c.restore()
    }

    private fun frame(p: Project, i: Int, w: Int, h: Int, o: ExportOpts, audioT: Float = -1f): Bitmap {
        // The caller owns the returned bitmap and must recycle it.
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        if (o.supersample) {   // iki kat çözünürlükte çiz, yumuşak örnekleyerek küçült
            // Supersampling draws at twice the width and height, then scales down into b. The
            // large bitmap is freed at once.
            val big = Bitmap.createBitmap(w * 2, h * 2, Bitmap.Config.ARGB_8888)
            drawFitted(Canvas(big), p, i, w * 2, h * 2, o.transparent, audioT)
            Canvas(b).drawBitmap(big, null, RectF(0f, 0f, w.toFloat(), h.toFloat()),
                Paint(2))
            big.recycle()
        } else drawFitted(Canvas(b), p, i, w, h, o.transparent, audioT)
        if (o.watermark) stamp(b)
        return b
    }

    /** Kare aralığı tüm dizi mi? */
    fun fullRange(p: Project, o: ExportOpts) = o.from <= 0 && (o.to < 0 || o.to >= p.frames.size - 1)

    /** Dışa aktarılacak kare-sırası + hedef fps. Hedef fps kaynaktan farklıysa kareler
     *  zamana göre yeniden örneklenir. */
    fun sequence(p: Project, o: ExportOpts): Pair<List<Int>, Int> {
        val from = o.from.coerceIn(0, p.frames.size - 1)
        val to = (if (o.to < 0) p.frames.size - 1 else o.to).coerceIn(from, p.frames.size - 1)
        // fps verilmezse kaynak kare hızı kullanılır
        val fps = if (o.fps <= 0) p.fps else o.fps
        // At the source rate the hold-expanded timeline is reused, keeping only indices inside
        // from..to.
        if (fps == p.fps) return timeline(p).filter { it in from..to } to fps
        val t0 = p.timeOf(from); val t1 = p.timeOf(to + 1)
        // At a different rate, the output frame count is the range's duration times the target
        // fps, and is at least 1.
        val n = max(1, Math.round((t1 - t0) * fps))
        // Each output frame samples the frame showing just after its start time. The 0.001 nudge
        // keeps a boundary time from landing on the previous frame.
        return List(n) { p.frameAt(t0 + (it + 0.001f) / fps).coerceIn(from, to) } to fps
    }

    fun export(p: Project, o: ExportOpts, isActive: () -> Boolean = { true }, progress: (Float) -> Unit): File {
        // Each writer calls this before every frame, so cancellation takes effect between frames
        // and then follows the same cleanup path as any failure.
        val stop = { if (!isActive()) throw CancellationException("export cancelled") }
        try {
        return when (o.format) {
            ExportFormat.GIF  -> exportGif(p, o, progress, stop)
            ExportFormat.MP4  -> exportMp4(p, o, progress, stop)
            ExportFormat.PNG  -> exportPng(p, o, progress, stop)
            ExportFormat.APNG -> exportApng(p, o, progress, stop)
            ExportFormat.WEBM -> exportWebm(p, o, progress, stop)
        }
        } catch (e: Throwable) {
            // Yarım kalan dosyayı bırakma — bozuk çıktı olarak görünmesin
            outFile(p, o).let { it.delete(); sidecarOf(it).delete() }
            // Before rethrowing, the partial output and any WAV sidecar with the same base name
            // have already been deleted.
            throw e
        }
    }

    // Dosya adı: kullanıcının verdiği ad; yoksa proje adından türer.
    private fun baseName(p: Project, o: ExportOpts) = fileName(o.name) ?: safeName(p)

    private fun outFile(p: Project, o: ExportOpts) = File(exportsDir(), baseName(p, o) + extOf(o.format))

    private fun exportGif(p: Project, o: ExportOpts, progress: (Float) -> Unit, stop: () -> Unit): File {
        val (w, h) = outSize(p, o)
        val f = outFile(p, o)
        val (seq, fps) = sequence(p, o)
        // Consecutive equal indices merge into one GIF frame with a longer delay. For example
        // [0,1,1,2] becomes (0,1),(1,2),(2,1).
        val runs = ArrayList<Pair<Int, Int>>()                 // (kare, tekrar sayısı)
        for (i in seq)
            if (runs.isNotEmpty() && runs.last().first == i) runs[runs.size - 1] =
                i to (runs.last().second + 1)
            else runs.add(i to 1)
        f.outputStream().buffered().use { os ->
            val unit = max(2, Math.round(100f / fps))          // GIF gecikmesi 1/100 sn biriminde
            val enc = GifEncoder(w, h, unit, os, o.dither).apply { start() }
            val px = IntArray(w * h)
            var t = 0
            runs.forEachIndexed { n, (i, units) ->
                stop()
                // t counts output frames already written, so t/fps is the start time of this
                // merged run for audio-driven drawing.
                val t0 = t.toFloat() / fps                     // sesi bu kareye hizala
                val b = frame(p, i, w, h, o.copy(transparent = false), audioT = t0)
                b.getPixels(px, 0, w, 0, 0, w, h); b.recycle()
                // The delay is the run length times the unit, for example 2 × 8 = 16 hundredths.
                enc.addFrame(px, units * unit); t += units
                progress((n + 1f) / runs.size)
            }
            enc.finish()
        }
        return f
    }

    fun extOf(f: ExportFormat) = when (f) {
        ExportFormat.GIF -> ".gif"; ExportFormat.MP4 -> ".mp4"; ExportFormat.PNG -> "_png.zip"
        ExportFormat.APNG -> ".png"; ExportFormat.WEBM -> ".webm"
    }

    private fun exportApng(p: Project, o: ExportOpts, progress: (Float) -> Unit, stop: () -> Unit): File {
        val (w, h) = outSize(p, o)
        val f = outFile(p, o)
        val (seq, fps) = sequence(p, o)
        // Canlı içerikte (kukla sesi/efekt/nefes) aynı kare tekrarında da görüntü değişir;
        // o zaman ardışık kareler birleştirilmez.
        val live = p.clips.any { it.puppet >= 0 } || p.fx.isNotEmpty() || p.idleBreath
        // Consecutive equal indices merge only when nothing is live, because live content changes
        // even while the frame index stays the same.
        val runs = ArrayList<Pair<Int, Int>>()   // (kare, çıktı-kare sayısı)
        for (i in seq) {
            if (live || runs.isEmpty() || runs.last().first != i) runs.add(i to 1)
            else runs[runs.size - 1] = i to runs.last().second + 1
        }
        f.outputStream().buffered().use { os ->
            val wr = ApngWriter(os, w, h, runs.size)
            val px = IntArray(w * h)
            var t = 0
            runs.forEachIndexed { n, (i, count) ->
                stop()
                // An animated PNG always has a transparent background.
                val b = frame(p, i, w, h, o.copy(transparent = true), audioT = t.toFloat() / fps)
                b.getPixels(px, 0, w, 0, 0, w, h); b.recycle()
                // count and fps are passed together so the writer can give this frame a duration
                // of count/fps.
                wr.add(px, count, fps); t += count
                progress((n + 1f) / runs.size)
            }
            wr.finish()
        }
        return f
    }

    private fun exportWebm(p: Project, o: ExportOpts, progress: (Float) -> Unit, stop: () -> Unit): File {
        val (w0, h0) = outSize(p, o)
        // Both dimensions are rounded down to multiples of 16, so the WebM can be slightly smaller
        // than outSize.
        val (w, h) = supportedSize(w0, h0)
        val f = outFile(p, o)
        val (seq, fps) = sequence(p, o)
        // Kodlama kalitesi seçeneklere göre belirlenir
        val q = if (o.supersample) 10 else if (o.dither) 24 else 40
        // A WebM is always video with a transparent background (VP8 + alpha).
        val wr = WebmWriter(f, w, h, fps, true, q)
        // The writer is aborted on any failure, including cancellation, before export deletes the
        // file.
        try {
            val px = IntArray(w * h)
            seq.forEachIndexed { n, i ->
                stop()
                // WebM writes one frame per sequence entry without merging, so audio time is
                // simply n/fps.
                val b = frame(p, i, w, h, o.copy(transparent = true), audioT = n.toFloat() / fps)
                b.getPixels(px, 0, w, 0, 0, w, h); b.recycle()
                wr.add(px)
                progress((n + 1f) / seq.size)
            }
            wr.finish()
        } catch (e: Throwable) { wr.abort(); throw e }
        return f
    }

    private fun exportPng(p: Project, o: ExportOpts, progress: (Float) -> Unit, stop: () -> Unit): File {
        val (w, h) = outSize(p, o)
        val seq = sequence(p, o).first
        val name = baseName(p, o)
        val f = outFile(p, o)
        // Önceki son görsel: hold süresi nedeniyle tekrar eden karelerde yeniden kodlama yapma
        var last = -1
        var bytes: ByteArray? = null
        // Every sequence entry becomes its own ZIP entry, even when the image is repeated.
        ZipOutputStream(f.outputStream().buffered()).use { zip ->
            seq.forEachIndexed { n, i ->
                stop()
                // Because last starts at -1 and frame indices are non-negative, the first
                // iteration always encodes, so bytes is set before its first write.
                if (i != last) {
                    val b = frame(p, i, w, h, o)
                    bytes = ByteArrayOutputStream().also {
                        b.compress(Bitmap.CompressFormat.PNG, 100, it)
                    }.toByteArray()
                    b.recycle(); last = i
                }
                // Entries are numbered from 1 with four digits, for example name_0001.png,
                // name_0002.png.
                zip.putNextEntry(ZipEntry("%s_%04d.png".format(name, n + 1)))
                zip.write(bytes!!)
                zip.closeEntry()
                progress((n + 1f) / seq.size)
            }
        }
        return f
    }

    /** Kodlayıcı için kenarlar 16'nın katına (en az 16) aşağı yuvarlanır. */
    fun supportedSize(w: Int, h: Int): Pair<Int, Int> =
        max(16, w and 15.inv()) to max(16, h and 15.inv())

    private fun exportMp4(p: Project, o: ExportOpts, progress: (Float) -> Unit, stop: () -> Unit): File {
        val (w0, h0) = outSize(p, o)
        val (w, h) = supportedSize(w0, h0)
        val f = outFile(p, o)
        val (seq, fps) = sequence(p, o)
        val full = fullRange(p, o)
        // A full range loops long enough to cover the audio. A partial range uses the chosen
        // repeat, at least 1. Frame n reads seq[n % seq.size].
        val count = seq.size * (if (full) effectiveRepeat(p, o.repeat) else o.repeat.coerceAtLeast(1))
        // Canlı içerikte her çıktı karesi yeniden çizilir; değilse aynı kare tekrarında
        // önceki pikseller kullanılır.
        val live = p.clips.any { it.puppet >= 0 } || p.fx.isNotEmpty() || p.idleBreath
        // This skip relies on writeMp4 reusing one pixel array: when drawing is skipped, the
        // previous frame's pixels are encoded again.
        var last = -1
        writeMp4(f, w, h, fps, count, progress) { n, px ->
            stop()
            val i = seq[n % seq.size]
            // Live content forces a redraw on every output frame, because the picture changes even
            // when the index does not.
            if (i != last || live) {
                val b = frame(p, i, w, h, o.copy(transparent = false), audioT = n.toFloat() / fps)
                b.getPixels(px, 0, w, 0, 0, w, h); b.recycle()
                last = i
            }
        }
        // Ses yalnızca tüm aralık dışa aktarılırken eklenir; uzunluğu toplam kare süresi kadardır.
        val pcm = if (o.audio && full) Audio.mix(p, count * 1_000_000L / fps) else null
        // Called even without audio, so a stale WAV sidecar from an earlier export is deleted. The
        // mixed length is count×1,000,000/fps, so 36 frames at 12 fps gives 3,000,000 (three
        // seconds in millionths).
        attachAudio(f, pcm)
        return f
    }

    /** Sesi MP4'e (AAC) göm. Gömülemezse WAV yan dosya olarak kalır. */
    fun attachAudio(video: File, pcm: Audio.Pcm?) {
        // The WAV is always written first. It is both the input for the AAC encoder and the
        // fallback if embedding fails.
        writeSidecarAudio(video, pcm)
        // With no audio, writeSidecarAudio has already removed any old sidecar, and nothing more
        // is done.
        pcm ?: return
        val wav = sidecarOf(video)
        val m4a = File(video.parentFile, video.nameWithoutExtension + ".aac.m4a")
        // Any exception while encoding or muxing counts as failure, and the WAV sidecar is kept.
        val ok = try {
            encodeAac(wav, m4a).also { if (it) muxAudio(video, m4a) }
        } catch (t: Throwable) {
            System.err.println("Jointo: ses MP4'e gömülemedi, WAV yanına yazıldı: $t")
            false
        }
        // The temporary M4A is removed in every case. The WAV is removed only after a successful
        // mux.
        m4a.delete()
        if (ok) wav.delete()
    }

    /** Videonun yanına WAV yan dosyası yazar; ses yoksa eskisini siler. */
    fun writeSidecarAudio(video: File, pcm: Audio.Pcm?) {
        val wav = sidecarOf(video)
        if (pcm == null) { wav.delete(); return }
        Audio.writeWav(pcm, wav)
    }

    fun sidecarOf(video: File) =
        File(video.parentFile, video.nameWithoutExtension + ".wav")

    /**
     * Any read or parse error counts as having no audio track.
     */
    fun hasAudioTrack(video: File): Boolean = try {
        val ch = NIOUtils.readableChannel(video)
        try { MP4Demuxer.createRawMP4Demuxer(ch).audioTracks.isNotEmpty() }
        finally { NIOUtils.closeQuietly(ch) }
    } catch (t: Throwable) { false }

    // AAC kodlama: sırayla afconvert (macOS), PowerShell betiği (Windows) ve ffmpeg denenir.
    internal fun encodeAac(wav: File, m4a: File): Boolean {
        // Candidates are tried in order: the platform tool first, then ffmpeg as the last resort
        // on every platform.
        val candidates = buildList {
            if (AppDirs.isMac) add(listOf("afconvert", "-f", "m4af", "-d", "aac",
                "-b", "160000", wav.path, m4a.path))
            if (AppDirs.isWindows) add(listOf(powershell(), "-NoProfile", "-NonInteractive",
                "-WindowStyle", "Hidden", "-ExecutionPolicy", "Bypass",
                "-File", aacScript().path, wav.path, m4a.path))
            add(listOf("ffmpeg", "-y", "-loglevel", "error", "-i", wav.path,
                "-c:a", "aac", "-b:a", "160k", m4a.path))
        }
        // Each attempt starts by deleting the output. Success needs both exit code 0 and a
        // non-empty file, so a tool that exits cleanly without output moves on to the next
        // candidate.
        for (cmd in candidates) {
            m4a.delete()
            if (exec(cmd) && m4a.length() > 0) return true
        }
        m4a.delete()
        return false
    }

    // MP3 kodlama: sırayla PowerShell betiği (Windows), ffmpeg ve lame denenir.
    internal fun encodeMp3(wav: File, mp3: File): Boolean {
        // Uses the same script as AAC, with an extra "mp3" argument, and falls back to ffmpeg and
        // then lame.
        val candidates = buildList {
            if (AppDirs.isWindows) add(listOf(powershell(), "-NoProfile", "-NonInteractive",
                "-WindowStyle", "Hidden", "-ExecutionPolicy", "Bypass",
                "-File", aacScript().path, wav.path, mp3.path, "mp3"))
            add(listOf("ffmpeg", "-y", "-loglevel", "error", "-i", wav.path,
                "-c:a", "libmp3lame", "-b:a", "192k", mp3.path))
            add(listOf("lame", "--quiet", "-b", "192", wav.path, mp3.path))
        }
        for (cmd in candidates) {
            mp3.delete()
            if (exec(cmd) && mp3.length() > 0) return true
        }
        mp3.delete()
        return false
    }

    /** Kareleri [draw] ile tek tek çizdirip MP4'e kodlar. */
    fun writeMp4(f: File, w0: Int, h0: Int, fps: Int, count: Int,
                 progress: (Float) -> Unit, draw: (Int, IntArray) -> Unit) {
        // Calling this again on sizes that are already multiples of 16 changes nothing, so callers
        // may pass pre-rounded sizes. The pixel array given to draw has w×h entries.
        val (w, h) = supportedSize(w0, h0)
        if (f.exists()) f.delete()
        val ch = NIOUtils.writableChannel(f)
        try {
            val enc = SequenceEncoder.createWithFps(ch, Rational.R(fps, 1))
            val pic = Picture.create(w, h, ColorSpace.RGB)
            val data = pic.getPlaneData(0)
            val px = IntArray(w * h)
            // draw fills px for output frame n. The array is reused across frames, so pixels the
            // callback does not overwrite keep their previous values.
            for (n in 0 until count) {
                draw(n, px)
                // jcodec bayt değerlerini -128 kaydırılmış tutar
                var o = 0
                for (c in px) {
                    // Each ARGB pixel becomes three R, G, B bytes with alpha dropped. For
                    // 0xFF336699, R = 0x33 = 51 is stored as -77.
                    data[o++] = (((c shr 16) and 0xff) - 128).toByte()
                    data[o++] = (((c shr 8) and 0xff) - 128).toByte()
                    data[o++] = (((c and 0xff)) - 128).toByte()
                }
                enc.encodeNativeFrame(pic)
                progress((n + 1f) / count)
            }
            enc.finish()
        } finally { NIOUtils.closeQuietly(ch) }
    }

    /** M4A sesini MP4'e göm. Çıktı geçici dosyaya yazılıp sonra videonun yerine konur. */
    private fun muxAudio(video: File, m4a: File) {
        // The combined file goes to a temporary path next to the video, so the original is not
        // touched until muxing finishes.
        val tmp = File(video.parentFile, video.name + ".tmp")
        val vin = NIOUtils.readableChannel(video)
        val ain = NIOUtils.readableChannel(m4a)
        val out = NIOUtils.writableChannel(tmp)
        try {
            val vd = MP4Demuxer.createRawMP4Demuxer(vin)
            val ad = MP4Demuxer.createRawMP4Demuxer(ain)
            val vt = vd.videoTracks.firstOrNull() as? AbstractMP4DemuxerTrack
                ?: error("görüntü izi yok")
            val at = ad.audioTracks.firstOrNull() as? AbstractMP4DemuxerTrack
                ?: error("ses izi yok")
            val mux = MP4Muxer.createMP4MuxerToChannel(out)
            val vo = mux.addTrack(MP4MuxerTrack(
                1, MP4TrackType.VIDEO))
            for (it in vt.sampleEntries) vo.addSampleEntry(it)
            val ao = mux.addTrack(MP4MuxerTrack(
                2, MP4TrackType.SOUND))
            for (it in at.sampleEntries) ao.addSampleEntry(it)
            // Audio is grouped into chunks of about half a second.
            ao.setTgtChunkDuration(Rational.R(1, 2),
                org.jcodec.common.model.Unit.SEC)

            // Paketleri zaman damgası sırasıyla birleştir.
            var vp = vt.nextFrame()
            var ap = at.nextFrame()
            // Packets from both tracks are interleaved by presentation time until both are
            // exhausted.
            while (vp != null || ap != null) {
                val v = vp
                val a = ap
                // When timestamps tie, the video packet goes first.
                if (v != null && (a == null || v.ptsD <= a.ptsD)) {
                    vo.addFrame(v); vp = vt.nextFrame()
                } else if (a != null) {
                    ao.addFrame(a); ap = at.nextFrame()
                }
            }
            // The header is built from the muxed tracks, then the audio file's udta box is added
            // when present.
            val movie = mux.finalizeHeader()
            // Ses dosyasının udta (kullanıcı verisi) kutusunu taşı.
            NodeBox.findFirst(ad.movie as NodeBox,
                NodeBox::class.java, "udta")?.let { movie.add(it) }
            mux.storeHeader(movie)
        } finally {
            NIOUtils.closeQuietly(vin)
            NIOUtils.closeQuietly(ain)
            NIOUtils.closeQuietly(out)
        }
        // The original is deleted before the rename. If either step fails, an exception is thrown
        // and the temporary file is left in place.
        if (!video.delete() || !tmp.renameTo(video))
            error("MP4 yerine yazılamadı")
    }

    private fun exec(cmd: List<String>): Boolean = try {
        // Every tool run writes to the same log file, which is replaced on each call.
        val log = File(exportsDir(), "aac-encode.log")
        // stderr is merged into stdout, so the log holds all of the tool's output.
        val p = ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start()
        // Takılan araç süreci en fazla 3 dakika beklenir.
        if (!p.waitFor(3, TimeUnit.MINUTES)) { p.destroyForcibly(); error("zaman aşımı") }
        if (p.exitValue() != 0) System.err.println(
            "Jointo: ${cmd[0]} başarısız (${p.exitValue()}): ${runCatching { log.readText() }.getOrDefault("").trim().take(400)}")
        // A timeout throws inside the try and therefore ends as false, the same as a launch
        // failure.
        p.exitValue() == 0
    } catch (t: Throwable) {
        System.err.println("Jointo: ${cmd[0]} çalıştırılamadı: $t"); false
    }

    /**
     * Uses SystemRoot when set, and otherwise the default Windows folder. If no file exists there,
     * the bare command name is left to PATH lookup.
     */
    private fun powershell() = File(System.getenv("SystemRoot") ?: "C:\\Windows",
        "System32\\WindowsPowerShell\\v1.0\\powershell.exe")
        .let { if (it.isFile) it.path else "powershell" }

    /** Betik her çağrıda jar'dan çıkarılıp yazılır. PowerShell betiği UTF-8 olarak
     *  okusun diye başına BOM eklenir. */
    private fun aacScript(): File {
        val f = File(exportsDir(), "aac-encode.ps1")
        // If the resource is missing, nothing is written and the path is still returned, pointing
        // to whatever file is already there, if any.
        javaClass.getResourceAsStream("/aac-encode.ps1")?.use {
            f.writeBytes(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) +
                it.readBytes())
        }
        return f
    }

    /** Dosyayı (MP4 ise WAV yan dosyasıyla) verilen klasöre (varsayılan: çıktı klasörü)
     *  benzersiz adla kopyalar. */
    fun saveToOutput(file: File, dir: File = AppDirs.output): File {
        dir.mkdirs()
        // AppDirs.unique picks a name in dir based on the original file name, so an existing file
        // is not overwritten.
        val dst = AppDirs.unique(dir, file.name)
        copySafely(file, dst)
        val side = sidecarOf(file)
        // The sidecar is copied only for MP4 files and only if it exists, and it takes the
        // destination's base name.
        if (file.extension == "mp4" && side.isFile)
            copySafely(side, sidecarOf(dst))
        return dst
    }

    /** "Farklı kaydet…" — OS kaydet iletişim kutusu; iptalde null döner. */
    fun saveAs(file: File, start: File = AppDirs.desktop): File? {
        val dst = FileDialogs.save(tr("Farklı kaydet…"), file.name, file.extension, start) ?: return null
        copySafely(file, dst)
        val side = sidecarOf(file)
        if (file.extension == "mp4" && side.isFile)
            copySafely(side, sidecarOf(dst))
        return dst
    }

    fun copySafely(src: File, dst: File) {
        // Copying a file onto itself is a no-op. If canonical paths cannot be resolved, absolute
        // paths are compared instead.
        if (runCatching { src.canonicalFile == dst.canonicalFile }.getOrElse { src.absoluteFile == dst.absoluteFile }) return
        if (!src.isFile) throw FileNotFoundException(src.path)
        dst.parentFile?.mkdirs()
        // The copy first goes to a hidden ".part" file beside the destination, so the destination
        // never holds a half-written file.
        val tmp = File(dst.parentFile, "." + dst.name + ".part")
        try {
            src.copyTo(tmp, overwrite = true)
            try {
                // An atomic replace is tried first, with a plain replace as fallback. The finally
                // block deletes any leftover ".part" file, which is a no-op after a successful
                // move.
                Files.move(tmp.toPath(), dst.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(tmp.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally { tmp.delete() }
    }
}
