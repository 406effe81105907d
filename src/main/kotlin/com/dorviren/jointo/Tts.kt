/*
 * Turns text into 48 kHz mono speech with per-word timings and a 25 fps lip-openness track, using
 * three ONNX sessions loaded once from bundled resources. say() prepares the text through TtsText
 * and splits it into chunks with pauses. For each chunk, piece() runs the text session for hidden
 * states and per-character durations, builds a frame skeleton, runs the sound session with seeded
 * Gaussian noise, and decodes the latent frames to samples. Chunk results are joined with silent
 * gaps, and their word times are shifted by the audio already emitted. The lazily loaded Model is
 * shared, and one lock guards both loading and each chunk's inference.
 */
package com.dorviren.jointo

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.LongBuffer
import java.util.SplittableRandom

import kotlin.math.max
import kotlin.math.roundToInt

import org.json.JSONObject

/**
 * Seslendirme motoru.
 */
object Tts {

    /** Çıkış örnekleme hızı (Hz). */
    const val RATE = 48_000

    /** Yüz animasyonu kare hızı. */
    const val FPS = 25

    /**
     * Caps frames per word and per chunk; at FPS 25 these are 10 s and 120 s.
     */
    private const val MAX_WORD_FRAMES = 250
    private const val MAX_FRAMES = 3000

    /**
     * Volatile so the unlocked read in load() sees a fully built Model published by another
     * thread.
     */
    @Volatile
    private var model: Model? = null
    private val lock = Any()

    /**
     * Reports state only; reading it never triggers loading.
     */
    val loaded: Boolean get() = model != null

    /** Model pakette var mı. */
    val available: Boolean
        get() = Tts::class.java.getResource("/tts/ema-tts.json") != null

    /**
     * Double-checked lazy load: the fast path returns without locking, and the second check inside
     * the lock keeps two racing callers from opening the sessions twice.
     */
    private fun load(): Model {
        model?.let { return it }
        return synchronized(lock) {
            model?.let { return it }
            val bytes = Res.bytes("/tts/ema-tts.json")
                ?: throw IllegalStateException("seslendirme modeli pakette yok")
            val json = JSONObject(String(bytes, Charsets.UTF_8))

            val env = Ort.env
            val vocab = json.getJSONArray("vocab").let { a ->
                List(a.length()) { a.getString(it) }
            }
            val stoi = HashMap<Char, Long>()
            // Only single-character vocab entries become lookups. The id is the entry's list
            // position, so longer entries still occupy indices but are never produced from text.
            vocab.forEachIndexed { i, s -> if (s.length == 1) stoi[s[0]] = i.toLong() }

            val m = Model(
                env = env,
                text = openSession(env, "ema-text.onnx"),
                sound = openSession(env, "ema-sound.onnx"),
                decoder = openSession(env, "ema-decoder.onnx"),
                vocab = vocab,
                stoi = stoi,
                steps = json.getJSONArray("times").length(),
                latent = json.getInt("latent_dim"),
                hop = json.getInt("hop"),
            )
            // Assigned only after every session has opened, so a failure throws and leaves model
            // null for a later attempt.
            model = m
            m
        }
    }

    /** Modelin tek karakterlik sözlüğü; gerekirse modeli yükler. */
    fun vocab(): Set<Char> = load().stoi.keys

    /**
     * Seslendir.
     *
     * Aynı [seed] aynı sesi ve aynı yüz hareketini verir; [Speech.seed]
     * ile yeniden üretilebilir.
     */
    fun say(
        text: String,
        speed: Float = 1f,
        seed: Long = 0L,
        dict: TtsDictionary = TtsDictionary.current(),
    ): Speech {
        val m = load()
        // Speed is clamped to 0.25..4 before use, so zero or negative values never reach the
        // duration division in piece().
        val sp = speed.coerceIn(0.25f, 4f)
        val spoken = TtsText.prepare(text, m.stoi.keys, dict)

        val audio = ArrayList<FloatArray>()
        val words = ArrayList<Word>()
        val mouth = ArrayList<Float>()
        var offset = 0f

        TtsText.chunk(spoken, sp).forEachIndexed { i, (part, pause) ->
            val r = synchronized(lock) {
                // Each chunk gets its own seed derived from the call seed and the chunk index,
                // kept non-negative by floorMod; for seed 0 the third chunk (i = 2) gets 2.
                // Inference runs under the model lock, so concurrent say() calls take turns on the
                // shared sessions.
                piece(m, part, sp, Math.floorMod(seed * 1000003L + i, Long.MAX_VALUE))
            }
            audio += r.audio
            // Word times from piece() are shifted by the audio already emitted, including earlier
            // pauses.
            r.words.forEach { w -> words += Word(w.text, offset + w.start, offset + w.end) }
            mouth += r.mouth.toList()

            // A pause of 0.3 s adds 14400 silent samples here and round(7.5) = 8 closed-mouth
            // frames below.
            val gap = (pause * RATE).roundToInt()
            if (gap > 0) audio += FloatArray(gap)
            repeat((pause * FPS).roundToInt()) { mouth += 0f }
            // offset advances by the sample counts actually appended, so word times follow the
            // audio even where rounding makes the mouth track's frame count drift from it.
            offset += r.audio.size / RATE.toFloat() + gap / RATE.toFloat()
        }

        val all = FloatArray(audio.sumOf { it.size })
        var p = 0
        for (a in audio) { a.copyInto(all, p); p += a.size }

        return Speech(all, words, mouth.toFloatArray(), spoken, seed)
    }

    // ---- bir parça ---------------------------------------------------------

    private fun piece(m: Model, text: String, speed: Float, seed: Long): Piece {
        // ---- sahne --------------------------------------------------------

        val ids = LongArray(text.length) { m.stoi[text[it]] ?: 1L }

        // Indexes of characters that start a word: a non-space at index 0 or after a space. Text
        // with no such character still yields one word at 0.
        val wordStart = (text.indices)
            .filter { text[it] != ' ' && (it == 0 || text[it - 1] == ' ') }
            .ifEmpty { listOf(0) }

        // Word w spans bounds[w] until bounds[w+1]. The first bound is forced to 0 so leading
        // spaces join word 0, and trailing spaces stay with the word before them. For "ab cd":
        // bounds [0,3,5], charWord [0,0,0,1,1], wstart [0,0,0,3,3].
        val bounds = listOf(0) + wordStart.drop(1) + text.length
        val charWord = LongArray(text.length)
        val wstart = LongArray(text.length)
        for (w in 0 until bounds.size - 1) {
            for (c in bounds[w] until bounds[w + 1]) {
                charWord[c] = w.toLong()
                wstart[c] = bounds[w].toLong()
            }
        }

        // ---- metin kanalı + süre tahmini -----------------------------------

        val (h, dur) = longTensor(m.env, ids, longArrayOf(1, ids.size.toLong())).use { t ->
            m.text.run(mapOf("ids" to t)).use { r ->
                val hb = (r[0] as OnnxTensor).floatBuffer
                // Both outputs are copied into heap arrays before the result is closed.
                val db = (r[1] as OnnxTensor).floatBuffer
                FloatArray(hb.remaining()).also { hb.get(it) } to
                    FloatArray(db.remaining()).also { db.get(it) }
            }
        }
        // Hız süreyi küçültür.
        for (i in dur.indices) dur[i] /= speed

        // ---- kare iskeleti -------------------------------------------------

        val framesPerWord = IntArray(wordStart.size)
        // A word's frame count is the rounded sum of its characters' speed-scaled durations,
        // clamped to 1..250; durations 3.4, 2.2 and 1.0 give 6.6 and so 7 frames.
        val acc = DoubleArray(wordStart.size)
        for (i in text.indices) acc[charWord[i].toInt()] += dur[i]
        for (w in framesPerWord.indices) {
            framesPerWord[w] = Math.round(acc[w]).toInt().coerceIn(1, MAX_WORD_FRAMES)
        }
        // Total frames are capped at MAX_FRAMES, and words past the cap lose their frames.
        val T = minOf(framesPerWord.sum(), MAX_FRAMES)

        // fw gives each frame its word index and fp its position within that word as j/n; a
        // 4-frame word gets 0, 0.25, 0.5 and 0.75.
        val fw = LongArray(T)
        val fp = FloatArray(T)
        var f = 0
        for (w in framesPerWord.indices) {
            for (j in 0 until framesPerWord[w]) {
                if (f >= T) break
                fw[f] = w.toLong(); fp[f] = (j.toDouble() / framesPerWord[w]).toFloat(); f++
            }
        }

        // ---- akustik kanal -------------------------------------------------

        val noise = gaussian(seed, m.steps * T * m.latent)
        // The noise holds steps × T × latent values shaped [1, steps, T, latent]. The nested use
        // blocks close every input tensor after the run.
        val z = floatTensor(m.env, h, longArrayOf(1, ids.size.toLong(), (h.size / ids.size).toLong())).use { th ->
            floatTensor(m.env, dur, longArrayOf(1, ids.size.toLong())).use { td ->
                longTensor(m.env, charWord, longArrayOf(1, ids.size.toLong())).use { tc ->
                    longTensor(m.env, wstart, longArrayOf(1, ids.size.toLong())).use { tw ->
                        longTensor(m.env, fw, longArrayOf(1, T.toLong())).use { tf ->
                            floatTensor(m.env, fp, longArrayOf(1, T.toLong())).use { tp ->
                                floatTensor(
                                    m.env, noise,
                                    longArrayOf(1, m.steps.toLong(), T.toLong(), m.latent.toLong())
                                ).use { tn ->
                                    m.sound.run(mapOf(
                                        "h" to th, "dur" to td, "cw" to tc, "wstart" to tw,
                                        "fw" to tf, "fp" to tp, "noise" to tn,
                                    )).use { r ->
                                        val b = (r[0] as OnnxTensor).floatBuffer
                                        FloatArray(b.remaining()).also { b.get(it) }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // ---- çözücü --------------------------------------------------------

        // İskelet [kare][kanal] dizilim geldi, çözücü [kanal][kare].
        val zt = FloatArray(m.latent * T) { i ->
            val t = i % T
            // Element i of the transposed array is channel i / T, frame i % T; with T = 3 and
            // latent 2, i = 4 reads frame 1, channel 1 from z[1 × 2 + 1] = z[3].
            val c = i / T
            z[t * m.latent + c]
        }
        val wav = floatTensor(m.env, zt, longArrayOf(1, m.latent.toLong(), T.toLong())).use { tz ->
            m.decoder.run(mapOf("z" to tz)).use { r ->
                val b = (r[0] as OnnxTensor).floatBuffer
                FloatArray(b.remaining()).also { b.get(it) }
            }
        }

        // ---- kelime zamanları ---------------------------------------------

        val wordsOnly = text.split(' ').filter { it.isNotEmpty() }
        // These hold the first and last frame of each word. Words cut off by the frame cap keep -1
        // and are dropped by the filter below, so fewer Word entries than words can come back. A
        // word on frames 7..13 spans 0.28 s to 0.56 s.
        val first = IntArray(framesPerWord.size) { -1 }
        val last = IntArray(framesPerWord.size) { -1 }
        for (t in 0 until T) {
            val w = fw[t].toInt()
            if (first[w] < 0) first[w] = t
            last[w] = t
        }
        // These times are seconds from the start of this piece; say() adds the running offset.
        val words = wordsOnly.indices
            .filter { it < first.size && first[it] >= 0 }
            .map { Word(wordsOnly[it], first[it] / FPS.toFloat(), (last[it] + 1) / FPS.toFloat()) }

        // mouthTrack receives the same frame plan, so its T values line up with fw.
        return Piece(wav, words, mouthTrack(text, dur, charWord, framesPerWord, T))
    }

    // ---- yardımcılar ---------------------------------------------------------

    /**
     * Tohumdan gelen Gauss gürültüsü (Box–Muller). Aynı tohum aynı diziyi verir.
     */
    private fun gaussian(seed: Long, n: Int): FloatArray {
        val r = SplittableRandom(seed)
        val out = FloatArray(n)
        var i = 0
        while (i < n) {
            // Using 1 - nextDouble keeps u1 in (0, 1], so the log never sees zero.
            val u1 = (1.0 - r.nextDouble())
            val u2 = r.nextDouble()
            val mag = Math.sqrt(-2.0 * Math.log(u1))
            out[i++] = (mag * Math.cos(2 * Math.PI * u2)).toFloat()
            // Each uniform pair yields two values; for odd n the last sine value is discarded.
            if (i < n) out[i++] = (mag * Math.sin(2 * Math.PI * u2)).toFloat()
        }
        return out
    }

    /** Kare başına dudak açıklığı; her harf kendi süresi kadar kare alır. */
    private fun mouthTrack(text: String, dur: FloatArray, cw: LongArray, fpw: IntArray, T: Int): FloatArray {
        val out = FloatArray(T)
        var f = 0
        var c = 0
        // Characters are consumed in order per word using charWord, and each word's frames are
        // split among its characters by cumulative duration share.
        for (w in fpw.indices) {
            val chars = ArrayList<Int>()
            while (c < text.length && cw[c].toInt() == w) chars += c++
            val tot = chars.sumOf { dur[it].toDouble() }.coerceAtLeast(1e-6)
            var t = 0.0
            val start = f
            for (ci in chars) {
                t += dur[ci]
                // A 4-frame word with durations 1, 1 and 2 gives character ends round(1) = 1,
                // round(2) = 2 and 4.
                val end = minOf(T, start + Math.round(t / tot * fpw[w]).toInt())
                val o = openness(text[ci])
                while (f < end) out[f++] = o
            }
            // Frames the word still owns after rounding are filled with a closed mouth.
            while (f < minOf(T, start + fpw[w])) out[f++] = 0f
            if (f >= T) break
        }
        // Hafif yumuşatma.
        val s = FloatArray(T)
        // Three-tap 0.25/0.5/0.25 filter; at the edges the border frame is repeated.
        for (i in 0 until T) {
            val n1 = out[max(0, i - 1)]; val n2 = out[i]; val n3 = out[minOf(T - 1, i + 1)]
            s[i] = 0.25f * n1 + 0.5f * n2 + 0.25f * n3
        }
        return s
    }

    /**
     * Lip openness by character: open vowels are highest, bilabials and punctuation are closed,
     * and everything else, uppercase letters included, gets 0.35.
     */
    fun openness(c: Char): Float = when (c) {
        'a', 'e' -> 1.0f
        'o', 'ö' -> 0.8f
        'u', 'ü', 'ı', 'i' -> 0.6f
        'p', 'b', 'm' -> 0.0f
        'f', 'v' -> 0.15f
        ' ', '.', ',', ';', ':', '!', '?', '-', '(', ')', '"', '\'' -> 0.0f
        else -> 0.35f
    }

    // ---- onnx sarmalayıcıları ----------------------------------------------

    private fun openSession(env: OrtEnvironment, name: String): OrtSession {
        val bytes = Res.bytes("/tts/$name") ?: throw IllegalStateException("$name yok")
        val o = OrtSession.SessionOptions()
        o.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
        // Intra-op threads are half the cores, clamped to 2..8: 12 cores give 6, and 2 cores give
        // 2.
        o.setIntraOpNumThreads((Runtime.getRuntime().availableProcessors() / 2).coerceIn(2, 8))
        o.setInterOpNumThreads(1)
        return env.createSession(bytes, o)
    }

    /**
     * Callers close the returned tensor through use.
     */
    private fun longTensor(env: OrtEnvironment, a: LongArray, shape: LongArray): OnnxTensor =
        OnnxTensor.createTensor(env, LongBuffer.wrap(a), shape)

    private fun floatTensor(env: OrtEnvironment, a: FloatArray, shape: LongArray): OnnxTensor =
        OnnxTensor.createTensor(env, FloatBuffer.wrap(a), shape)

    // ---- tipler -------------------------------------------------------------

    private class Model(
        val env: OrtEnvironment,
        val text: OrtSession,
        val sound: OrtSession,
        val decoder: OrtSession,
        val vocab: List<String>,
        val stoi: Map<Char, Long>,
        val steps: Int,
        val latent: Int,
        val hop: Int,
    )

    /**
     * Holds one chunk's samples, its piece-relative word times and its mouth frames.
     */
    private class Piece(val audio: FloatArray, val words: List<Word>, val mouth: FloatArray)

    class Speech(
        /** Mono, [RATE] Hz. */
        val audio: FloatArray,
        val words: List<Word>,
        /** Kare başına dudak açıklığı, 0..1. */
        val mouth: FloatArray,
        /** Gerçekten söylenen metin. */
        val text: String,
        /** Birebir yeniden üretim için. */
        val seed: Long,
    ) {
        // Seconds, computed from the sample count at RATE.
        val duration: Float get() = audio.size / RATE.toFloat()

        /** Standart RIFF/WAV, 48 kHz, 16 bit mono PCM. */
        fun writeWav(f: File) {
            f.parentFile?.mkdirs()
            val n = audio.size
            // A 44-byte header followed by two bytes per sample.
            val bytes = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
            // The RIFF size excludes the first 8 bytes, hence 36 plus the data size. Byte rate is
            // RATE × 2 and block align is 2 for 16-bit mono.
            bytes.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVE".toByteArray())
                .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
                .putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(n * 2)
            for (s in audio) {
                // Samples are clamped to -1..1 and scaled; 0.5 becomes 16384 after rounding
                // 16383.5.
                bytes.putShort((s.coerceIn(-1f, 1f) * 32767f).roundToInt().toShort())
            }
            f.writeBytes(bytes.array())
        }
    }

    /**
     * When returned from say(), times are seconds from the start of the whole Speech.
     */
    class Word(val text: String, val start: Float, val end: Float)
}
