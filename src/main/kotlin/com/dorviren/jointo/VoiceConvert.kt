/*
 * Converts speech audio from the bundled source voice to a selected target voice with an ONNX
 * model, and downloads and verifies that model. Audio at 48 kHz is resampled to the model rate and
 * turned into a bin-major magnitude spectrogram. Seeded Gaussian noise and two 256-value
 * signatures are added, and the model runs under a shared lock. The output is resampled back to 48
 * kHz and fitted to the input length. Signature metadata and the session are created lazily and
 * cached, so convert needs only the model file to be installed.
 */
package com.dorviren.jointo

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtSession
import java.io.File
import java.nio.FloatBuffer
import java.security.MessageDigest
import java.util.SplittableRandom
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * Ses dönüştürme: seslendirmeyi kadın imzasından hedef karaktere.
 *
 * Boru hattı: rezamptı → genlik STFT (n_fft/hop buradan) → model
 * → rezamptı → [-1,1].
 */
object VoiceConvert {

    var URL =
        "https://models.example/dl/models/voice-convert.onnx"
    const val FILE = "voice-convert.onnx"
    const val SIZE = 128052704L
    const val SHA = "c591b79ba32b2ca664e0d9c09ecd10ec3a0da616202802ca876e1946bbeffa6f"
    val sizeMb get() = 122

    val local: File get() = File(Stt.dir, FILE)
    /**
     * Installation is judged by file length alone; the hash is checked only in download.
     */
    val installed get() = local.isFile && local.length() == SIZE

    /**
     * Sentezlenmiş sese hedef karakter sesini uygular. Kadın seçiliyse
     * (kaynak imza) hiçbir şey yapılmaz.
     */
    fun voiced(sp: Tts.Speech, voice: TtsVoice): Tts.Speech =
        if (voice == TtsVoice.KADIN) sp
        else Tts.Speech(convert(sp.audio, voice, sp.seed), sp.words, sp.mouth, sp.text, sp.seed)

    private class Meta(
        val rate: Int,
        val nFft: Int,
        val hop: Int,
        val voices: Map<String, FloatArray>,  // key → imza (256)
        val source: String,                   // kaynak karakter (kadın)
    )

    /**
     * Cached after the first parse; concurrent first calls may each parse the JSON, and the last
     * assignment is kept.
     */
    @Volatile private var meta: Meta? = null

    private fun meta(): Meta {
        meta?.let { return it }
        val json = Res.bytes("/tts/voices.json")
            ?: error("ses imzaları pakette yok")
        val o = JSONObject(String(json))
        val v = o.getJSONObject("voices")
        val m = Meta(
            rate = o.getInt("rate"),
            nFft = o.getInt("n_fft"),
            hop = o.getInt("hop"),
            voices = v.keys().asSequence().associateWith { k ->
                val a = v.getJSONArray(k)
                FloatArray(a.length()) { a.getDouble(it).toFloat() }
            },
            source = o.optString("source_voice", "kadin"),
        )
        meta = m
        return m
    }

    /** Modeli indir ve doğrula (boyut + sha256). */
    fun download(progress: (Float) -> Unit = {}, cancelled: () -> Boolean = { false }) {
        if (installed) return
        val part = File(Stt.dir, "$FILE.part")
        // A partial file longer than the expected size cannot be resumed, so it is dropped and the
        // fetch restarts from zero.
        if (part.isFile && part.length() > SIZE) part.delete()
        ResumableDownload.fetch(URL, part, SIZE, progress, cancelled)
        // The download is accepted only if both the byte count and the lowercase hex SHA-256
        // match; otherwise the partial file is deleted, so the next call starts fresh.
        val ok = part.length() == SIZE && sha256(part) == SHA
        if (!ok) {
            part.delete()
            error("ses dosyası doğrulanamadı")
        }
        // The old file is removed first so that the rename can replace it.
        local.delete()
        check(part.renameTo(local)) { "ses dosyası yerine konamadı" }
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().buffered().use { s ->
            val b = ByteArray(65536)
            // Hashes the file in 64 KiB chunks, so large models are never held in memory.
            while (true) { val n = s.read(b); if (n < 0) break; md.update(b, 0, n) }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    @Volatile private var session: OrtSession? = null
    private val lock = Any()

    /**
     * Double-checked locking: the volatile field gives a lock-free fast path, and the second null
     * check inside the lock stops two threads from each creating a session.
     */
    private fun session(): OrtSession = session ?: synchronized(lock) {
        session ?: Ort.env.createSession(
            local.absolutePath,
            OrtSession.SessionOptions().apply {
                setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
                // Uses half the cores, clamped to 2..8. For example, 12 cores give 6 threads,
                // while 2 cores give 1, which is raised to 2.
                setIntraOpNumThreads((Runtime.getRuntime().availableProcessors() / 2).coerceIn(2, 8))
            },
        ).also { session = it }
    }

    /** 48k mono → hedef karakter sesiyle 48k mono. */
    fun convert(audio48: FloatArray, voice: TtsVoice, seed: Long): FloatArray {
        val m = meta()
        // The source voice is returned as the same array, not a copy, and this happens before the
        // installed check, so it works without the model.
        if (voice.key == m.source) return audio48
        check(installed) { "ses indirilmemiş" }
        val tgt = m.voices[voice.key] ?: error("ses imzası yok: ${voice.key}")
        // getValue throws if the metadata lacks an entry for its own source voice.
        val src = m.voices.getValue(m.source)

        // rezamptı → STFT
        val y = resample(audio48, 48000, m.rate)
        val (spec, frames) = spectrogram(y, m.nFft, m.hop)
        val bins = m.nFft / 2 + 1
        val env = Ort.env

        // Gives 192 noise values per frame, matching the [1,192,frames] noise tensor. The same
        // seed always yields the same noise, so a given speech converts the same way each time.
        val z = gaussian(seed, 192 * frames)
        // The session lock also serializes inference, so only one conversion runs on the model at
        // a time.
        val out = synchronized(lock) {
            OnnxTensor.createTensor(env, FloatBuffer.wrap(spec), longArrayOf(1, bins.toLong(), frames.toLong())).use { a ->
            OnnxTensor.createTensor(env, FloatBuffer.wrap(z), longArrayOf(1, 192, frames.toLong())).use { b ->
            OnnxTensor.createTensor(env, FloatBuffer.wrap(src), longArrayOf(1, 256, 1)).use { c ->
            OnnxTensor.createTensor(env, FloatBuffer.wrap(tgt), longArrayOf(1, 256, 1)).use { d ->
                session().run(mapOf("spec" to a, "noise" to b, "g_src" to c, "g_tgt" to d)).use { r ->
                    val t = r[0] as OnnxTensor
                    val buf = t.floatBuffer
                    // Copies the output into a plain array before the result and tensors are
                    // closed.
                    FloatArray(buf.remaining()).also { arr -> buf.get(arr) }
                }
            }}}}
        }
        val o = resample(out, m.rate, 48000)
        // The result is forced to the input length: extra samples are cut, missing ones become 0,
        // and each sample is clamped to [-1,1].
        return FloatArray(audio48.size) { i -> if (i < o.size) o[i].coerceIn(-1f, 1f) else 0f }
    }

    /** Standart normal gürültü, ses başına tohumla (Box-Muller). */
    private fun gaussian(seed: Long, n: Int): FloatArray {
        val rnd = SplittableRandom(seed xor 0x5eed0fa11L)
        val a = FloatArray(n)
        var i = 0
        while (i < n) {
            // Subtracting from 1 moves u1 into (0,1], so ln(u1) is never taken of zero.
            val u1 = 1.0 - rnd.nextDouble()
            val u2 = rnd.nextDouble()
            val r = sqrt(-2.0 * ln(u1))
            a[i] = (r * cos(2.0 * PI * u2)).toFloat(); i++
            if (i < n) { a[i] = (r * sin(2.0 * PI * u2)).toFloat(); i++ }
        }
        return a
    }

    /**
     * Pencereli-sinc yeniden örnekleme.
     * Kesim frekansı hem kaynak hem hedef Nyquist'inin altında;
     * filtre uzayama oranıyla birlikte genişler.
     */
    fun resample(x: FloatArray, from: Int, to: Int): FloatArray {
        if (from == to) return x.copyOf()
        // Worked example: 48000 samples from 48000 to 24000 Hz give n=24000, ratio=2 and fc=0.475,
        // so half=50 and each output sums up to 102 input taps.
        val n = (x.size.toLong() * to / from).toInt()
        val ratio = from.toDouble() / to
        val fc = min(1.0, to.toDouble() / from) * 0.95  // yeni Nyquist'in hemen altı
        val half = (24 / fc).toInt()  // ~48 lobe toplam
        val out = FloatArray(n)
        for (i in 0 until n) {
            val t = i * ratio
            val c = t.toInt()
            var acc = 0.0
            var wsum = 0.0
            for (k in (c - half)..(c + half + 1)) {
                if (k < 0 || k >= x.size) continue
                val d = t - k
                val s = if (d == 0.0) 1.0 else sin(PI * fc * d) / (PI * fc * d)
                // Blackman window over distance d, scaled by half+1 so that it tapers to near zero
                // at the tap range edges.
                val w = 0.42 + 0.5 * cos(PI * d / (half + 1)) + 0.08 * cos(2 * PI * d / (half + 1))
                val hsn = fc * s * w
                acc += x[k] * hsn
                wsum += hsn
            }
            // Dividing by the sum of tap weights normalizes the gain to one and also compensates
            // for taps skipped at the array edges.
            out[i] = if (wsum != 0.0) (acc / wsum * 1.0).toFloat() else 0f
        }
        return out
    }

    /**
     * Genlik STFT: hann, yansıtmalı dolgu, hop adımı. Dönüş: (bins x frames),
     * frame-major değil — [bin][frame] düzeninde düz dizi.
     */
    fun spectrogram(y: FloatArray, nFft: Int, hop: Int): Pair<FloatArray, Int> {
        // Example: with nFft=1024 and hop=256, pad=384, so 48000 samples pad to 48768. That gives
        // frames = 1 + 47744/256 = 187.
        val pad = (nFft - hop) / 2
        // reflect pad
        val padded = FloatArray(y.size + 2 * pad) { i ->
            val j = i - pad
            when {
                // The mirror skips the edge sample: j=-1 reads y[1], and j=y.size reads y[size-2].
                j < 0 -> y[-j]
                j >= y.size -> y[2 * y.size - 2 - j]
                else -> y[j]
            }
        }
        val frames = 1 + (padded.size - nFft) / hop
        val bins = nFft / 2 + 1
        val win = DoubleArray(nFft) { i ->
            0.5 - 0.5 * cos(2.0 * PI * i / nFft)  // periyodik hann
        }
        val out = FloatArray(bins * frames)
        val re = DoubleArray(nFft)
        val im = DoubleArray(nFft)
        for (f in 0 until frames) {
            for (k in 0 until nFft) {
                re[k] = padded[f * hop + k] * win[k]
                im[k] = 0.0
            }
            fft(re, im)
            for (b in 0 until bins) {
                // Stored at b*frames+f, which makes the layout bin-major, as the [1,bins,frames]
                // tensor expects. The 1e-6 keeps every magnitude at or above about 0.001.
                out[b * frames + f] = sqrt(re[b] * re[b] + im[b] * im[b] + 1e-6).toFloat()
            }
        }
        return out to frames
    }

    // basit radix-2 FFT (nFft 2'nin kuvveti)
    private fun fft(re: DoubleArray, im: DoubleArray) {
        val n = re.size
        var j = 0
        // In-place bit-reversal permutation: j is incremented in reversed bit order, and each pair
        // is swapped once because of the i<j test.
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }
        var len = 2
        while (len <= n) {
            val ang = -2.0 * PI / len
            // The twiddle factor is advanced by complex multiplication in each butterfly, instead
            // of calling cos/sin per k.
            val wr = cos(ang); val wi = sin(ang)
            var i = 0
            while (i < n) {
                var cr = 1.0; var ci = 0.0
                for (k in 0 until len / 2) {
                    val ar = re[i + k + len / 2] * cr - im[i + k + len / 2] * ci
                    val ai = re[i + k + len / 2] * ci + im[i + k + len / 2] * cr
                    re[i + k + len / 2] = re[i + k] - ar
                    im[i + k + len / 2] = im[i + k] - ai
                    // Butterfly: the lower element becomes a+w·b and the upper becomes a−w·b.
                    re[i + k] += ar; im[i + k] += ai
                    val nr = cr * wr - ci * wi
                    ci = cr * wi + ci * wr
                    cr = nr
                }
                i += len
            }
            len = len shl 1
        }
    }
}
