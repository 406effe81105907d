package com.dorviren.jointo

import java.io.BufferedOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object Stt {
    const val LONG_SEC = 7200f
    var BASE = "https://models.example/dl/models"

    /** Sabit boyut ve SHA-256 ile tanımlı whisper modelleri; etiket [tr] ile çevrilir. */
    enum class Model(val file: String, val size: Long, val sha256: String, private val tl: String) {
        FAST("ggml-base.bin", 147_951_465L,
            "60ed5bc3dd14eea856493d334349b405782ddcaf0028d4b5df4088345fba2efe", "Hızlı"),
        ACCURATE("ggml-large-v3-turbo-q5_0.bin", 574_041_195L,
            "394221709cd5ad1f40c46e6031ca61bce88931e6e088c188294c6d5a55ffa7e2", "Doğru");

        val label get() = tr(tl)
        val url get() = "$BASE/$file"
        val local get() = File(dir, file)
        val installed get() = local.isFile && local.length() == size
        /**
         * This is whole MiB, truncated. 147,951,465 bytes gives 141.
         */
        val sizeMb get() = (size / (1L shl 20)).toInt()
        val chip get() = "$label · ${if (installed) tr("indirildi") else "$sizeMb MB"}"
    }

    /** Kurulu modellerden en iyisini döndürür (varsa büyük, yoksa küçük, kurulu yoksa null). */
    fun bestInstalled(): Model? = Model.entries.reversed().firstOrNull { it.installed }

    /**
     * The directory is created on every access, so callers never see a missing path.
     */
    val dir: File get() = File(AppDirs.data, "models").also { it.mkdirs() }

    // Araç öncelik sırası: (1) JVM sys prop `jointo.whisper`; (2) paketlenmiş bundle:
    // compose.application.resources.dir/whisper/. Hiçbiri dosya değilse available=false.
    val tool: File? get() {
        val exe = if (AppDirs.isMac) "whisper-cli" else "whisper-cli.exe"
        return listOfNotNull(
            System.getProperty("jointo.whisper")?.let(::File),
            System.getProperty("compose.application.resources.dir")?.let { File(it, "whisper/$exe") },
        ).firstOrNull { it.isFile }
    }
    val available get() = tool != null

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().buffered().use { val b = ByteArray(65536); while (true) { val n = it.read(b); if (n < 0) break; md.update(b, 0, n) } }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** SHA zaten doğrulandıysa (pref'te boyut+mtime işareti) yeniden hash'i atla;
     *  boyut/mtime değişirse gerçek hash'le doğrula ve işareti yaz. */
    private fun verified(m: Model): Boolean {
        val key = "stt.ok.${m.name}"
        val stamp = "${m.local.length()}:${m.local.lastModified()}"
        val p = Prefs.of("jointo")
        // A matching size:mtime stamp skips rehashing a file of several hundred MB.
        if (p.getString(key, null) == stamp) return true
        return (sha256(m.local) == m.sha256).also { if (it) p.put(key, stamp) }
    }

    /** İndir + SHA doğrula; zaten kuruluysa ve SHA eşleşiyorsa no-op. İndirme önce `.part` dosyasına yapılır. */
    fun download(m: Model, progress: (Float) -> Unit = {}, cancelled: () -> Boolean = { false }) {
        // `installed` checks only the size. The hash is confirmed separately and is cached by
        // `verified`.
        if (m.installed && verified(m)) return
        val part = File(dir, "${m.file}.part")
        // beklenen boyuttan büyük .part devam ettirilemez; baştan indir
        if (part.isFile && part.length() > m.size) part.delete()
        ResumableDownload.fetch(m.url, part, m.size, progress, cancelled)
        if (part.length() != m.size || sha256(part) != m.sha256) { part.delete(); error("model doğrulanamadı") }
        // `File.renameTo` can fail if the target exists on some platforms, so the old copy is
        // removed first.
        m.local.delete()
        check(part.renameTo(m.local)) { "model yerine konamadı" }
    }

    /** TtsDictionary'deki adlardan (en çok 40) tek satırlık Türkçe istem üretir;
     *  ad yoksa null döner ve transcribe --prompt'suz çalışır. */
    fun prompt(dict: TtsDictionary = TtsDictionary.current()): String? {
        val names = dict.entries.map { it.first }.filter { s -> s.isNotBlank() }.distinct().take(40)
        return if (names.isEmpty()) null
        else "Bu kayıtta şu adlar geçebilir: ${names.joinToString(", ")}."
    }

    /**
     * whisper-cli -ojf çıktısından metin ve sözcük zaman damgaları. Sözcükler alt-token'lardan birleşir:
     * boşlukla başlayan token yeni sözcük açar, diğerleri öncekine eklenir.
     * "[_" ve "<|" ile başlayan özel token'lar atlanır.
     */
    fun parse(o: JSONObject): Result {
        val words = ArrayList<Word>(); val text = StringBuilder()
        val segs = o.optJSONArray("transcription") ?: return Result("", emptyList())
        for (i in 0 until segs.length()) {
            val seg = segs.getJSONObject(i)
            text.append(seg.optString("text"))
            val toks = seg.optJSONArray("tokens") ?: continue
            var cur: StringBuilder? = null; var s = 0f; var e = 0f
            fun flush() { cur?.toString()?.trim()?.let { if (it.isNotEmpty()) words += Word(it, s, e) }; cur = null }
            for (k in 0 until toks.length()) {
                val t = toks.getJSONObject(k)
                val tt = t.optString("text")
                if (tt.startsWith("[_") || tt.startsWith("<|")) continue
                val off = t.optJSONObject("offsets") ?: continue
                // Token offsets are in milliseconds. Dividing by 1000 gives seconds, so 1500
                // becomes 1.5.
                val from = off.optLong("from") / 1000f; val to = off.optLong("to") / 1000f
                // The first kept token of a segment always opens a word, even without a leading
                // space.
                if (cur == null || tt.startsWith(" ")) { flush(); cur = StringBuilder(); s = from }
                cur!!.append(tt); e = to
            }
            // Words are flushed per segment, so a word never spans two segments.
            flush()
        }
        return Result(text.toString().trim(), words)
    }

    class Word(val text: String, val start: Float, val end: Float)
    class Result(val text: String, val words: List<Word>, val seconds: Float = 0f, val truncated: Boolean = false)

    /**
     * One core is left free, clamped to 2–8. Four cores give 3, and sixteen give 8.
     */
    private fun threads() = (Runtime.getRuntime().availableProcessors() - 1).coerceIn(2, 8)

    /**
     * Sesi 16 kHz mono WAV'a çevirip whisper-cli ile yazıya döker. [maxSec] sonrası kesilir;
     * sonuçta süre ve kesilip kesilmediği de döner. Geçici WAV/JSON dosyaları silinir.
     */
    fun transcribe(audio: File, model: Model, prompt: String? = prompt(),
                   maxSec: Float = 600f, onProgress: (Float) -> Unit = {}): Result {
        val exe = tool ?: error("ses → yazı aracı pakette yok")
        check(model.installed) { "model indirilmemiş" }
        // The nanoTime suffix keeps temp WAV/JSON names apart when calls overlap.
        val id = "stt-${System.nanoTime()}"
        val wav = File(dir, "$id.wav")
        try {
            val geo = writeMono16k(audio, wav, maxSec) ?: throw UnreadableAudio(audio)
            val sec = geo.first
            val cmd = mutableListOf(exe.absolutePath, "-m", model.file, "-f", wav.name, "-l", "tr",
                                    "-bs", "5", "-t", threads().toString(), "-ojf", "-of", id, "-pp")
            if (prompt != null) cmd += listOf("--prompt", prompt)
            // The relative `model.file`, `wav.name` and `-of id` all resolve inside `dir`. Merging
            // stderr lets progress lines be read from a single stream.
            val p = ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start()
            val reader = Thread {
                runCatching {
                    p.inputStream.bufferedReader().forEachLine { l ->
                        Regex("progress\\s*=\\s*(\\d+)%").find(l)?.let { onProgress(it.groupValues[1].toInt() / 100f) }
                    }
                }
            }.apply { isDaemon = true; start() }
            // süreye göre zaman sınırı (en az 60 sn); araç tıkanırsa asılı kalmasın
            val limit = maxOf(60_000L, ((sec * 1000).toLong() * 3))
            if (!p.waitFor(limit, TimeUnit.MILLISECONDS)) { p.destroyForcibly(); error("ses → yazı aracı zaman aşımı") }
            reader.join()
            check(p.exitValue() == 0) { "ses → yazı aracı başarısız (${p.exitValue()})" }
            val j = File(dir, "$id.json")
            val r = parse(JSONObject(j.readText()))
            return Result(r.text, r.words, sec, geo.second)
        } finally {
            // Runs on success and on every failure, so temp files never pile up in the models
            // directory.
            wav.delete(); File(dir, "$id.json").delete()
        }
    }

    /**
     * Medyayı 16 kHz mono s16le WAV'a akışla çöz; süreyi saniye olarak ve [maxSec]
     * nedeniyle kesilip kesilmediğini döndür. null: çözülemedi ya da hiç örnek yazılmadı.
     */
    fun writeMono16k(src: File, out: File, maxSec: Float): Pair<Float, Boolean>? {
        // doğrusal ara değerlemeyle yeniden örnekleme
        var written = 0L; var prev = 0f; var idx = -1L; var next = 0.0; var step = 0.0; var rate0 = 0
        val cut = BufferedOutputStream(out.outputStream(), 65536).use { o ->
            o.write(ByteArray(44)) // başlık, ölçüm bitince gerçek boyutlarla yazılacak
            Audio.decodeChunks(src, maxSec) { sh, n, rate, ch ->
                if (rate0 == 0) { rate0 = rate; step = rate / 16_000.0 }
                for (f in 0 until n / ch) {
                    var m = 0f; for (c in 0 until ch) m += sh[f * ch + c]; m /= ch
                    idx++; if (idx == 0L) prev = m
                    // Emits every output sample whose fractional source position `next` falls at
                    // or before the current frame. At 48 kHz the step is 3.0, so one sample comes
                    // out per three input frames. At 44.1 kHz the step is 2.75625.
                    while (next <= idx) {
                        // The fraction is the position between the previous frame and this one. On
                        // the very first frame there is no previous frame, so that frame's value
                        // is used as is.
                        val fr = (next - (idx - 1)).toFloat().coerceIn(0f, 1f)
                        val v = (if (idx == 0L) m else prev + (m - prev) * fr).toInt().coerceIn(-32768, 32767)
                        o.write(v and 0xff); o.write(v shr 8 and 0xff); written++
                        next += step
                    }
                    prev = m
                }
            }
        }
        // A null from `decodeChunks`, or no samples at all, is treated as unreadable. The partial
        // file is removed so no headerless WAV is left behind.
        if (cut == null || written == 0L) { out.delete(); return null }
        RandomAccessFile(out, "rw").use { f ->
            val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            // `written` counts 16-bit samples, so the data size is `written * 2` bytes. The RIFF
            // size is that plus the 36 header bytes after the size field. The byte rate is 16000 ×
            // 2 = 32000 and the block align is 2.
            h.put("RIFF".toByteArray()).putInt((36 + written * 2).toInt()).put("WAVE".toByteArray())
             .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(16_000)
             .putInt(32_000).putShort(2).putShort(16).put("data".toByteArray()).putInt((written * 2).toInt())
            f.seek(0); f.write(h.array())
        }
        // Duration is samples / 16000, so 480,000 samples give 30 s.
        return (written / 16_000f) to cut
    }

    /** 16 kHz'e yeniden örneklenmiş mono PCM (doğrusal ara değerleme). */
    fun mono16k(p: Audio.Pcm): Audio.Pcm {
        val n = p.data.size / p.ch
        val mono = FloatArray(n) { i -> var s = 0f; for (c in 0 until p.ch) s += p.data[i * p.ch + c]; s / p.ch }
        if (p.rate == 16_000) return Audio.Pcm(ShortArray(n) { mono[it].toInt().toShort() }, 16_000, 1)
        // Long arithmetic avoids Int overflow for long inputs. For example, 44,100 frames at 44.1
        // kHz give 16,000 samples.
        val out = ShortArray((n.toLong() * 16_000 / p.rate).toInt())
        val step = p.rate / 16_000.0
        for (i in out.indices) {
            val x = i * step; val a = x.toInt(); val f = (x - a).toFloat()
            // The indices are clamped so the final samples reuse the last source frame instead of
            // reading past the end.
            val v = mono[a.coerceAtMost(n - 1)] * (1 - f) + mono[(a + 1).coerceAtMost(n - 1)] * f
            out[i] = v.toInt().coerceIn(-32768, 32767).toShort()
        }
        return Audio.Pcm(out, 16_000, 1)
    }

    /** Altyazı parçası — bir SRT bloğu. */
    class Caption(val text: String, val start: Float, val end: Float)

    /** Sözcük zaman damgalarından altyazı parçaları: 0,5 sn'den uzun boşlukta yeni parça;
     *  [maxLen]'i aşacak gruplar virgülden (varsa), yoksa taşma öncesinde bölünür;
     *  [lineLen]'den uzun metin bir boşluktan iki satıra bölünür. */
    fun captions(words: List<Word>, maxLen: Int = 84, lineLen: Int = 42): List<Caption> {
        val out = ArrayList<Caption>(); var g = ArrayList<Word>()
        /**
         * This is the joined length including single spaces, so ["ab", "cd"] gives 5.
         */
        fun len(x: List<Word>) = x.sumOf { it.text.length } + (x.size - 1).coerceAtLeast(0)
        fun emit(x: List<Word>) { if (x.isNotEmpty())
            out += Caption(lines(x.joinToString(" ") { it.text }, lineLen), x.first().start, x.last().end) }
        for (w in words) {
            // A pause longer than 0.5 s between words always starts a new caption.
            g.lastOrNull()?.let { if (w.start - it.end > 0.5f) { emit(g); g = ArrayList() } }
            if (g.isNotEmpty() && len(g) + 1 + w.text.length > maxLen) {
                val c = g.indexOfLast { it.text.endsWith(",") } // bölme varsa virgülden
                // A comma on the last word would split nothing off, so that case falls through to
                // emitting the whole group.
                if (c in 0 until g.lastIndex) { emit(g.subList(0, c + 1)); g = ArrayList(g.subList(c + 1, g.size)) }
                else { emit(g); g = ArrayList() }
            }
            g += w
            // cümle sonunda böl, ama yalnız parça yeterince uzunsa (>15)
            if (w.text.last() in ".?!" && len(g) > 15) { emit(g); g = ArrayList() }
        }
        emit(g); return out
    }

    // lineLen'den uzun metni ortaya en yakın boşluktan iki satıra böler
    private fun lines(t: String, lineLen: Int): String {
        if (t.length <= lineLen) return t
        val mid = t.length / 2
        // The search tries mid, mid-1, mid+1, … so the space nearest the middle wins, and ties go
        // left. Index 0 is excluded so the first line is never empty.
        val cut = (0..mid).asSequence().flatMap { sequenceOf(mid - it, mid + it) }
            .firstOrNull { it in 1 until t.length && t[it] == ' ' }
        return if (cut != null) t.substring(0, cut) + "\n" + t.substring(cut + 1) else t
    }

    /** Ses dosyası çözülemediğinde atılır. */
    class UnreadableAudio(f: File) : IllegalStateException("ses dosyası okunamadı: ${f.name}")

    /** Altyazı parçalarından SRT metni üretir. */
    fun srt(caps: List<Caption>): String =
        caps.mapIndexed { i, c -> "${i + 1}\n${srtTime(c.start)} --> ${srtTime(c.end)}\n${c.text}\n" }
            .joinToString("\n")

    private fun srtTime(s: Float): String {
        val ms = (s * 1000).toLong()
        // 3725.5 s becomes 3,725,500 ms and formats as "01:02:05,500".
        return "%02d:%02d:%02d,%03d".format(ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000)
    }
}
