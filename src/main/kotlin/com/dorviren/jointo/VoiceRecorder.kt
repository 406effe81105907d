package com.dorviren.jointo

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.Line
import javax.sound.sampled.Mixer
import javax.sound.sampled.TargetDataLine
import kotlin.math.abs

class VoiceRecorder {
    @Volatile private var line: TargetDataLine? = null
    private var thread: Thread? = null

    /** Kaydın PCM'i — yalnızca kayıt sürerken dolar, kayda başlayınca sıfırlanır. */
    private val buffer = ByteArrayOutputStream()

    @Volatile private var peak = 0f      // anlık seviye — kare başına ~0-1
    @Volatile private var maxPeak = 0    // oturum boyunca en yüksek örnek

    @Volatile private var capturing = false
    var file: File? = null
        private set
    /** Mikrofonun açılamamasının nedeni. Açılabilirse hep NONE. */
    var failure: MicFail = MicFail.NONE
        private set
    private var startedAt = 0L
    private var openedWith: String? = null

    private var fmt = AudioFormat(44100f, 16, 1, true, false)

    /** Mikrofonu açar; aynı aygıtla zaten açıksa yeniden açmaz. */
    @Synchronized
    fun open(mixer: Mixer.Info? = null): Boolean {
        // A null mixer matches only a line opened with the default device.
        if (line != null && openedWith == mixer?.name) return true
        close()
        failure = MicFail.NONE

        // Giriş aygıtı yoksa denemeye bile gerek yok.
        if (Audio.inputs().isEmpty()) {
            failure = MicFail.NO_DEVICE
            return false
        }

        // Sırayla denenen biçimler; ilk açılabilen kullanılır.
        val candidates = listOf(
            AudioFormat(44100f, 16, 1, true, false),
            AudioFormat(48000f, 16, 1, true, false),
            AudioFormat(48000f, 16, 2, true, false),
            AudioFormat(44100f, 16, 2, true, false),
        )
        // Formats are tried in list order; a failure is logged and the next one is tried.
        val opened = candidates.firstNotNullOfOrNull { cand ->
            runCatching {
                val info = DataLine.Info(TargetDataLine::class.java, cand)
                val l = if (mixer != null) {
                    val m = AudioSystem.getMixer(mixer)
                        .takeIf { m -> m.isLineSupported(info) }
                    m?.getLine(info)
                } else if (AudioSystem.isLineSupported(info)) AudioSystem.getLine(info) else null
                (l as? TargetDataLine)?.also { t -> t.open(cand); t.start() }
            }.onFailure { e ->
                System.err.println("Jointo: mikrofon açılamadı (${cand.sampleRate.toInt()} Hz, ${cand.channels} kanal): $e")
            }.getOrNull()?.let { return@firstNotNullOfOrNull cand to it }
            null
        } ?: run {
            failure = MicFail.UNAVAILABLE
            return false
        }

        val (f, l) = opened
        fmt = f
        line = l
        openedWith = mixer?.name

        // Okuma döngüsü — yalnızca mikrofon açıkken koşar. Seviye her zaman güncellenir, tampon yalnızca kayıt sürerken dolar.
        val t = Thread({
            // 2205 frames is 50 ms at 44100 Hz and about 46 ms at 48000 Hz.
            val buf = ByteArray(f.frameSize * 2205) // ~50 ms
            // Identity check: close() or a later open() replaces line, so this loop exits on its
            // own once its line is no longer current.
            while (line === l) {
                val n = l.read(buf, 0, buf.size)
                if (n <= 0) {
                    Thread.sleep(5); continue
                }
                // Kanalları mono'ya indir — 16-bit little-endian mono üret.
                val frames = n / f.frameSize
                val mono = ByteArray(frames * 2)
                var m = 0
                for (k in 0 until frames) {
                    var sum = 0
                    for (c in 0 until f.channels) {
                        val o = k * f.frameSize + c * 2
                        // Little-endian signed 16-bit: toShort() sign-extends, so bytes 0xFF 0xFF
                        // give -1, not 65535.
                        val s = ((buf[o].toInt() and 0xFF) or (buf[o + 1].toInt() shl 8)).toShort().toInt()
                        sum += s
                    }
                    // Channels are averaged, e.g. stereo 1000 and -3000 gives -1000.
                    val v = sum / f.channels
                    mono[k * 2] = (v and 0xFF).toByte()
                    mono[k * 2 + 1] = (v shr 8).toByte()
                    m = maxOf(m, abs(v))
                }
                // A sample of 20000 reads as 1.0; louder values go above 1 and level() clamps
                // them.
                peak = m / 20000f
                if (capturing) {
                    synchronized(buffer) { buffer.write(mono) }
                    // The session peak only counts audio heard while capturing.
                    if (m > maxPeak) maxPeak = m
                }
            }
        }, "jointo-mic")
        // Daemon, so the reader never keeps the JVM alive.
        t.isDaemon = true
        t.start()
        thread = t
        return true
    }

    /** Kaydı başlatır — zaten açıksa yalnızca kaydı sıfırlar. */
    fun start(projectId: String, mixer: Mixer.Info? = null): Boolean {
        if (!open(mixer)) return false
        // Reset under the same lock the reader thread writes with.
        synchronized(buffer) { buffer.reset() }
        maxPeak = 0
        val dir = File(AppDirs.files, "audio").apply { mkdirs() }
        file = File(dir, "$projectId-voice-${System.currentTimeMillis()}.wav")
        startedAt = System.currentTimeMillis()
        capturing = true
        return true
    }

    fun level(): Float = peak.coerceIn(0f, 1f)

    fun elapsed(): Float =
        if (!capturing) 0f else (System.currentTimeMillis() - startedAt) / 1000f

    /** Mikrofonu kapatıp okuma döngüsünü sonlandırır. */
    @Synchronized
    fun close() {
        capturing = false
        val l = line
        line = null
        openedWith = null
        peak = 0f
        if (l != null) runCatching { l.stop(); l.close() }
        // Okuma döngüsünün çıkmasını kısa süreliğine bekle — kapanışta arkada asılı sızıntı kalmasın.
        runCatching { thread?.join(500) }
        thread = null
    }

    /** Sonucu sınıflandırarak durur ve mikrofonu kapatır. */
    fun finish(): VoiceResult {
        // Read before close(), because close() clears capturing.
        val was = capturing
        capturing = false
        val rate = fmt.sampleRate
        close()
        val f = file ?: return VoiceResult.Failed
        file = null
        // file is already cleared, so a second finish() returns Failed.
        if (!was) return VoiceResult.Failed

        val pcm = synchronized(buffer) { buffer.toByteArray() }
        // Yarım saniyeden kısa parça (rate bayttan az) çok kısa sayılır.
        if (pcm.size < rate.toInt()) {
            f.delete()
            return VoiceResult.TooShort
        }
        if (maxPeak < SILENT_PEAK) {
            f.delete()
            return VoiceResult.Silent
        }
        // Dahili buffer mono 16-bit — doğru biçimle sar ki WAV geçersiz başlık almasın.
        val mono = AudioFormat(rate, 16, 1, true, false)
        return runCatching {
            // The frame count is bytes / 2, because each mono frame is 2 bytes.
            AudioInputStream(ByteArrayInputStream(pcm), mono, (pcm.size / 2).toLong()).use {
                AudioSystem.write(it, AudioFileFormat.Type.WAVE, f)
            }
            VoiceResult.Ok(f.absolutePath)
        }.getOrElse { VoiceResult.Failed }
    }

    /** Başarıda yolu, aksi halde null. Neden gerekiyorsa [finish]. */
    fun stop(): String? = (finish() as? VoiceResult.Ok)?.path

    /** Parçayı ve dosyasını atar. */
    fun cancel() {
        val f = file
        file = null
        close()
        f?.delete()
    }

    private companion object {
        /** Oturum zirvesi bunun altındaysa kayıt sessiz kabul edilir (~ −72 dBFS). */
        const val SILENT_PEAK = 8
    }
}
