package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.swing.SwingUtilities
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * Музыкальный ритм: темп и фаза считаются из самой звуковой дорожки
 * (спектральный поток → автокорреляция → уточнение темпа и фазы).
 * Результат кэшируется в памяти и на диске (`beats.json`, ключ путь|размер|mtime).
 */
object BeatSync {

    /** Сколько секунд дорожки анализируется по умолчанию. */
    const val MAX_SEC = 120f
    const val BPM_MIN = 60f
    const val BPM_MAX = 200f

    // Окно БПФ и шаг между окнами, в отсчётах.
    private const val WIN = 1024
    private const val HOP = 256
    private const val LAG_SEC = 0.0f  // сдвиг t0 назад, секунд

    /** Готовые сетки для встроенных треков. */
    val PACK: Map<String, BeatGrid> = mapOf(
        "res:music_happy" to BeatGrid(115.019f, 0.139f, 32.7682f, 0.374f),
        "res:music_calm" to BeatGrid(160.002f, 0.13f, 32.7682f, 0.947f),
        "res:music_adventure" to BeatGrid(115.009f, 0.3822f, 32.7682f, 0.305f),
        "res:music_space" to BeatGrid(90.039f, 0.2872f, 32.7682f, 0.214f),
        "res:music_dance" to BeatGrid(120.054f, 0.2781f, 32.7682f, 0.437f),
    )
    /** Сетки, посчитанные в этом запуске, по источнику. */
    private val mem = ConcurrentHashMap<String, BeatGrid>()
    private val failed = ConcurrentHashMap.newKeySet<String>()
    private val asked = ConcurrentHashMap.newKeySet<String>()
    /**
     * One daemon thread, so analyses run one at a time and do not keep the process alive.
     */
    private val exec = Executors.newSingleThreadExecutor { r -> Thread(r, "jointo-beats").apply { isDaemon = true } }

    /** Счётчик версии: растёт, когда подъехала новая сетка или сменилась привязка к долям. */
    var version by mutableIntStateOf(0)
        private set

    // --- Кэш долей для filmBeats: пересчёт только когда меняется трек/старт/длина/темп ---
    private var filmKey: String? = null
    private var filmBeats = FloatArray(0)

    private val prefs by lazy { Prefs.of("jointo") }

    /** Огибающая онсетов: значения по кадрам, кадров в секунду и время первого кадра. */
    class Onsets(val env: FloatArray, val fps: Float, val t0: Float) {
        fun time(n: Int) = t0 + n / fps                // время кадра n, секунд
    }

    /**
     * Огибающая онсетов: положительный спектральный поток с логарифмическим сжатием амплитуды
     * минус скользящее среднее по ±0,25 с.
     */
    fun onsets(pcm: Audio.Pcm, maxSec: Float = MAX_SEC): Onsets {
        val rate = pcm.rate
        val ch = pcm.ch
        val frames = minOf(pcm.data.size / ch, (maxSec * rate).toInt())
        // моно
        val mono = FloatArray(frames) { i ->
            var s = 0f
            for (c in 0 until ch) s += pcm.data[i * ch + c]
            // Averages the channels and scales by 32768, the 16-bit full scale.
            s / (ch * 32768f)
        }
        val frames_n = if (frames < WIN) 0 else (frames - WIN) / HOP + 1
        // окно Ханна
        val win = FloatArray(WIN) { (0.5 - 0.5 * cos(2 * PI * it / WIN)).toFloat() }
        val half = WIN / 2
        val re = DoubleArray(WIN)
        val im = DoubleArray(WIN)
        var prev = FloatArray(half)
        var cur = FloatArray(half)
        val flux = FloatArray(frames_n)
        for (n in 0 until frames_n) {
            val off = n * HOP
            for (i in 0 until WIN) { re[i] = (mono[off + i] * win[i]).toDouble(); im[i] = 0.0 }
            fft(re, im)
            var s = 0f
            for (k in 1 until half) {
                val raw = (hypot(re[k], im[k]) / half).toFloat()
                // логарифмическое сжатие амплитуды
                val m = ln(1f + 1000f * raw)
                cur[k] = m
                // The first frame has no previous spectrum and gets zero flux. Only rises in
                // magnitude are summed, and bin 0 is skipped.
                if (n > 0) { val d = m - prev[k]; if (d > 0f) s += d }
            }
            flux[n] = s
            val tmp = prev; prev = cur; cur = tmp
        }
        // вычитаем скользящее среднее по ±0,25 с, отрицательное обрезаем
        val t0 = (WIN - HOP) / 2f / rate - LAG_SEC
        val fps = rate.toFloat() / HOP
        // Half-width of the moving mean, in frames: at 172.3 frames/s, 0.25 s rounds to 43.
        val r = maxOf(1, (0.25f * fps).roundToInt())
        // Prefix sums give each windowed mean in constant time. Windows are clipped at the ends
        // and divided by their actual length.
        val pre = DoubleArray(frames_n + 1)
        for (i in 0 until frames_n) pre[i + 1] = pre[i] + flux[i]
        val env = FloatArray(frames_n) { i ->
            val lo = maxOf(0, i - r); val hi = minOf(frames_n, i + r + 1)
            val med = ((pre[hi] - pre[lo]) / (hi - lo)).toFloat()
            max(0f, flux[i] - med)
        }
        return Onsets(env, fps, t0)
    }

    /** Темп, фаза и сила ритма дорожки. Возвращает null, если ритма нет. */
    fun analyze(pcm: Audio.Pcm, maxSec: Float = MAX_SEC): BeatGrid? {
        val on = onsets(pcm, maxSec)
        val env = on.env
        // Fewer than 3 s of envelope gives no grid. This includes input shorter than one window,
        // which yields an empty envelope.
        if (env.size < on.fps * 3) return null
        // Нет импульсов потока (тишина/тон) → сетки нет.
        val sum = env.sum()
        // This check also keeps the strength ratio below from dividing by zero.
        if (sum <= 1e-6f) return null

        // 1) Грубый темп по автокорреляции.
        val bpmCoarse = coarseTempo(env, on.fps) ?: return null

        // 2) Уточнение темпа и фазы: шаг 0,005 bpm в пределах ±2 bpm от грубого.
        var bestBpm = bpmCoarse
        var bestRe = 0.0; var bestIm = 0.0
        var bestP = -1.0
        // The search spans ±2 bpm around the coarse tempo, kept within [BPM_MIN − 2, BPM_MAX + 2].
        // A 4 bpm span is 801 steps of 0.005, and the 1e-6 slack lets the last step pass despite
        // float accumulation.
        var bpm = maxOf(BPM_MIN - 2f, bpmCoarse - 2f)
        val top = minOf(BPM_MAX + 2f, bpmCoarse + 2f)
        while (bpm <= top + 1e-6f) {
            val ω = 2.0 * PI * bpm / 60.0
            var cr = 0.0; var ci = 0.0
            // The phasor e^(−iωt) starts at the time of frame 0 and turns by one frame step per
            // sample, so the loop needs no cos/sin calls.
            var pr = cos(ω * on.t0); var pi = -kotlin.math.sin(ω * on.t0)
            val dr = cos(ω / on.fps); val di = -kotlin.math.sin(ω / on.fps)
            for (o in env) {
                if (o != 0f) {
                    cr += o * pr
                    ci += o * pi
                }
                val nr = pr * dr - pi * di
                val ni = pr * di + pi * dr
                pr = nr; pi = ni
            }
            val p = cr * cr + ci * ci
            if (p > bestP) { bestP = p; bestBpm = bpm; bestRe = cr; bestIm = ci }
            bpm += 0.005f
        }
        val periodBest = 60.0 / bestBpm
        // The best harmonic's phase, divided by the angular frequency 2π/period, gives the first
        // beat time, wrapped into [0, period). At 120 bpm the period is 0.5 s, so a phase of −π/2
        // gives an offset of 0.125 s.
        var offset = -atan2(bestIm, bestRe) / (2.0 * PI / periodBest) % periodBest
        if (offset < 0.0) offset += periodBest
        // strength — модуль лучшей гармоники относительно суммы огибающей.
        val rz = sqrt(bestP) / sum
        return BeatGrid(
            bpm = Math.round(bestBpm * 1000f) / 1000f,
            offset = offset.toFloat(), duration = pcm.seconds,
            strength = rz.toFloat().coerceIn(0f, 1f),
        )
    }

    private fun coarseTempo(env: FloatArray, fps: Float): Float? {
        val n = env.size
        // Lags reach the 30 bpm period plus 2 frames, so the doubled lag of BPM_MIN still falls
        // inside ac. At 172.3 frames/s this is 346, capped at n − 1.
        val maxLag = minOf(
            n - 1,
            (fps * 60f / 30f).toInt() + 2,
        )
        // автокорреляция огибающей
        val ac = DoubleArray(maxLag + 1)
        for (lag in 1..maxLag) {
            var s = 0.0
            for (i in 0 until n - lag) s += env[i].toDouble() * env[i + lag]
            // Dividing by the number of products keeps long lags from scoring lower only because
            // fewer terms overlap.
            ac[lag] = s / (n - lag)
        }
        var bestBpm = 0f
        var bestP = -1.0
        var bpm = BPM_MIN
        while (bpm <= BPM_MAX) {
            val lag = fps * 60f / bpm
            // гауссов вес по октавам вокруг 120 bpm, плюс половинный вклад удвоенного лага
            val logRatio = ln(bpm / 120f) / ln(2f)
            val wnear = exp(-0.5 * logRatio * logRatio)
            val p = wnear * (acAt(maxLag, ac, lag) + 0.5 * acAt(maxLag, ac, 2f * lag))
            if (p > bestP) { bestP = p; bestBpm = bpm }
            bpm += 0.25f
        }
        return if (bestP > 0.0) bestBpm else null
    }

    /** БПФ на месте, радикс 2; длина массивов — степень двойки. */
    private fun fft(re: DoubleArray, im: DoubleArray) {
        val n = re.size
        // перестановка с обращением битов
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            while ((j and bit) != 0) {
                j = j xor bit
                bit = bit shr 1
            }
            j = j xor bit
            if (i < j) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }
        // бабочки
        var len = 2
        while (len <= n) {
            val ang = -2.0 * PI / len
            val wr = cos(ang)
            val wi = sin(ang)
            for (i in 0 until n step len) {
                var cr = 1.0
                var ci = 0.0
                for (k in 0 until len / 2) {
                    val ar = re[i + k + len / 2] * cr - im[i + k + len / 2] * ci
                    val ai = re[i + k + len / 2] * ci + im[i + k + len / 2] * cr
                    re[i + k + len / 2] = re[i + k] - ar
                    im[i + k + len / 2] = im[i + k] - ai
                    re[i + k] += ar
                    im[i + k] += ai
                    val nr = cr * wr - ci * wi
                    ci = cr * wi + ci * wr
                    cr = nr
                }
            }
            len = len shl 1
        }
    }

    /** Дисковый кэш сеток: `beats.json`, ключ — путь|размер|mtime. */
    private val diskFile get() = File(AppDirs.files, "beats.json")

    private fun diskKey(src: String): String? {
        val f = File(src).takeIf(File::isFile) ?: return null
        return "${f.absolutePath}|${f.length()}|${f.lastModified()}"
    }

    /** Неблокирующе: встроенная сетка или кэш памяти; иначе анализ запускается в фоне и возвращается null. */
    fun grid(src: String?): BeatGrid? {
        if (src == null) return null
        PACK[src]?.let { return it }
        mem[src]?.let { return it }
        if (src in failed) return null
        // asked is never cleared, so each source is queued at most once per run. A failed load
        // stays in failed, and grid does not retry it.
        if (asked.add(src)) {
            exec.execute {
                val g = runCatching { load(src) }.getOrNull()
                if (g != null) mem[src] = g else failed.add(src)
                // version is bumped on the Swing thread even after a failure, so observers re-read
                // grid.
                SwingUtilities.invokeLater { version++ }
            }
        }
        return null
    }

    /** Блокирующе: встроенная сетка, кэш памяти или загрузка/анализ прямо сейчас. */
    fun gridNow(src: String): BeatGrid? {
        PACK[src]?.let { return it }
        mem[src]?.let { return it }
        // gridNow neither checks nor updates failed, so a failing source is decoded again on every
        // call.
        val g = runCatching { load(src) }.getOrNull() ?: return null
        mem[src] = g
        return g
    }

    /** Сетка из дискового кэша; иначе декодирует, анализирует и сохраняет на диск. */
    private fun load(src: String): BeatGrid? {
        val key = diskKey(src)
        if (key != null) runCatching {
            // A missing entry or an unreadable file falls through to decoding and analysis.
            val o = JSONObject(diskFile.readText()).optJSONObject(key) ?: return@runCatching
            return BeatGrid(
                o.getDouble("b").toFloat(), o.getDouble("o").toFloat(),
                o.getDouble("d").toFloat(), o.optDouble("s", 0.0).toFloat(),
            )
        }
        // Decodes up to 600 s, but analyze reads only MAX_SEC of it. duration is taken from
        // pcm.seconds.
        val pcm = Audio.decode(src, Audio.MAX_SEC) ?: return null
        val g = analyze(pcm) ?: return null
        // Serializes the read-modify-write of beats.json between the background thread and gridNow
        // callers.
        if (key != null) synchronized(this) {
            runCatching {
                val root = runCatching { JSONObject(diskFile.readText()) }.getOrNull() ?: JSONObject()
                if (root.length() > 200) {  // не больше ~200 записей
                    // Drops the first keys in keySet order until 200 remain, then one entry is
                    // added, so the file holds at most 201 entries.
                    for (k in root.keySet().toList().take(root.length() - 200)) root.remove(k)
                }
                root.put(key, JSONObject().put("b", g.bpm.toDouble()).put("o", g.offset.toDouble())
                    .put("d", g.duration.toDouble()).put("s", g.strength.toDouble()))
                val tmp = File(diskFile.parentFile, "beats.json.tmp")
                AtomicFiles.replace(tmp, diskFile, root.toString())
            }
        }
        return g
    }

    /** Все доли на [start, end]: узор g.beats() повторяется с шагом duration, начиная со start. */
    fun beatsInRange(g: BeatGrid, start: Float, end: Float): FloatArray {
        val pattern = g.beats()
        if (pattern.isEmpty() || g.duration <= 0.05f || end <= start) return FloatArray(0)
        val out = ArrayList<Float>()
        var k = 0
        // The 20000 cap bounds the output even for a very long range.
        while (start + k * g.duration < end && out.size < 20000) {
            val base = start + k * g.duration
            for (pos in pattern) {
                val t = base + pos
                // Breaking early assumes g.beats() is ascending.
                if (t > end) break
                out.add(t)
            }
            k++
        }
        return out.toFloatArray()
    }

    /** Доли музыки фильма до длины total; результат кэшируется. */
    fun filmBeats(f: Film, total: Float): FloatArray {
        val m = f.music ?: return FloatArray(0)
        val g = grid(m) ?: return FloatArray(0)
        // The key includes bpm, so a newly arrived grid replaces the cached beats.
        val key = "$m|${f.musicStart}|$total|${g.bpm}"
        if (key != filmKey) {
            // The end is at least musicStart, and the 0.001 s slack keeps a beat lying exactly at
            // the end.
            filmBeats = beatsInRange(g, f.musicStart, max(total, f.musicStart) + 0.001f)
            filmKey = key
        }
        return filmBeats
    }

    /** Доли музыки проекта на [0, span]. */
    fun projectBeats(p: Project, span: Float): FloatArray {
        val g = grid(p.music) ?: return FloatArray(0)
        return beatsInRange(g, 0f, span + 0.001f)
    }

    /** Ближайшая к t доля не дальше tol (beats отсортирован) или null. */
    fun nearest(beats: FloatArray, t: Float, tol: Float): Float? {
        if (beats.isEmpty()) return null
        // бинарный поиск первой доли ≥ t
        var lo = 0; var hi = beats.size - 1
        // Lower-bound search. If every beat is below t, lo stops at the last index; only lo − 1
        // and lo can be nearest.
        while (lo < hi) { val mid = (lo + hi) / 2; if (beats[mid] < t) lo = mid + 1 else hi = mid }
        var best: Float? = null; var bd = tol
        for (i in maxOf(0, lo - 1)..minOf(beats.size - 1, lo)) {
            val d = abs(beats[i] - t)
            // tol is inclusive, and on an equal distance the later beat wins.
            if (d <= bd) { bd = d; best = beats[i] }
        }
        return best
    }

    /** Привязка к долям в студии. */
    var studioSnap: Boolean
        get() = prefs.getBoolean("beat.snap", true)
        set(v) { prefs.put("beat.snap", v); version++ }

    /**
     * Подгоняет концы кадров к ближайшим долям.
     *
     * @return число изменённых кадров.
     */
    fun fitShots(f: Film, projects: Map<String, Project>, beats: FloatArray): Int {
        if (beats.size < 2) return 0
        val beat = (beats[1] - beats[0]).coerceAtLeast(0.05f)
        var fixed = 0
        // после каждой подрезки раскладка пересчитывается
        val ids = FilmPlayer.layout(f, projects).map { it.shot.id }
        for (id in ids) {
            val seg = FilmPlayer.layout(f, projects).firstOrNull { it.shot.id == id } ?: continue
            val s = seg.shot
            // Each shot stays at least half a beat long and never under 0.2 s; at 120 bpm that is
            // 0.25 s.
            val halfBeat = max(0.2f, beat * 0.5f)
            val minEnd = seg.start + halfBeat
            // A video end can grow only by its remaining trimOut divided by speed. Other shots
            // have no upper limit.
            val maxEnd = if (s.isVideo) seg.end + s.trimOut / s.speed else Float.MAX_VALUE
            var best = Float.NaN; var bd = Float.MAX_VALUE
            for (b in beats) {
                if (b < minEnd - 1e-4f || b > maxEnd + 1e-4f) continue
                val d = abs(b - seg.end)
                if (d < bd) { bd = d; best = b }
            }
            // Ends already within 0.5 ms of a beat are left alone.
            if (best.isNaN() || bd < 0.0005f) continue
            FilmPlayer.trim(s, seg.project, false, best - seg.end)
            fixed++
        }
        return fixed
    }

}

/** Автокорреляция в точке lag (интерполяция между соседними бинами). */
private fun acAt(maxLag: Int, ac: DoubleArray, lag: Float): Double {
    if (lag < 1f || lag >= maxLag) return 0.0
    val i = lag.toInt(); val fr = lag - i
    return ac[i] * (1 - fr) + ac[i + 1] * fr
}
