package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.ceil
import kotlin.math.max

/**
 * Videolar için "vekil" (proxy): videoyu 10 fps'te, kısa kenarı ~270 px'e küçültülmüş
 * küçük JPEG karelere arka planda çözüp slayt gösterisi gibi oynatmak.
 * Kareler arka planda tembel üretilir; hazır olmayan kare yerine bir önceki üretilmiş kare döner.
 */
object VideoProxy {
    /** Slayt gösterisinin hızı. */
    const val FPS = 10f
    /** Önizleme karelerinin hedef kısa kenar çözünürlüğü. */
    const val SIDE = 270

    /**
     * Half the cores, clamped to 1..4. For example, 2 cores give 1 worker and 16 cores give 4.
     */
    private val workers = (Runtime.getRuntime().availableProcessors() / 2).coerceIn(1, 4)
    private val entries = ConcurrentHashMap<String, Entry>()

    /**
     * Videonun slayt kareleri; arka plan havuzunda parçalar hâlinde doldurulur.
     * `done` üretilmiş kare sayısıdır.
     */
    class Entry(val info: VideoInfo) {
        // Ten slots per second, and at least one, so frames.size - 1 in frame() is never negative.
        // A 3.05 s video gets 31 slots.
        val frames = arrayOfNulls<ByteArray>(max(1, ceil(info.duration * FPS).toInt()))
        val done = AtomicInteger(0)
        /** Üretimi paylaşan parça sayısı; her parça bitince [partEnded] çağrılır. */
        @Volatile var parts = 1
        private val ended = AtomicInteger(0)
        fun partEnded() { ended.incrementAndGet() }
        // Parts that failed also count as ended, so finished and a progress of 1 can hold while
        // some frames are still null.
        val finished get() = ended.get() >= parts
        val progress get() = if (finished) 1f else done.get().toFloat() / frames.size
    }

    /** Çözülmüş önizleme Bitmap'lerinin LRU önbelleği (en çok 90); kareler her çağrıda yeniden çözülmesin. */
    private val decoded = object : LinkedHashMap<String, Bitmap>(64, 0.75f, true) {
        // The map is in access order, so the least recently read bitmap is dropped once there are
        // more than 90. The map is not thread-safe, so every access is synchronized.
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, Bitmap>) = size > 90
    }

    // Düşük öncelikli daemon iş parçacıkları.
    private val pool = Executors.newFixedThreadPool(workers) { r ->
        Thread(r, "jointo-video-proxy").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
    }

    /**
     * Vekil yoksa üretimini başlatır ve kaydını döndürür; video açılamazsa `null`.
     */
    fun ensure(path: String): Entry? {
        entries[path]?.let { return it }
        val info = VideoFiles.probe(path) ?: return null
        val e = Entry(info)
        // Another caller registered first. Its entry is returned, and this one is dropped without
        // starting work.
        if (entries.putIfAbsent(path, e) != null) return entries[path]
        val n = e.frames.size
        // Kısa videolar (< 4 s) tek parçada üretilir.
        val parts = if (info.duration < 4f) 1 else workers
        // Set before any task is submitted, so no part can end while parts is still 1.
        e.parts = parts
        repeat(parts) { p ->
            val a = n * p / parts
            // Integer split covers 0 until n without gaps or overlap. For n = 25 and 4 parts: 0–6,
            // 6–12, 12–18, 18–25.
            val b = n * (p + 1) / parts
            pool.execute {
                runCatching {
                    VideoReader(path).use { r ->
                        for (i in a until b) {
                            // Stops this part early. Its remaining slots stay null, and frame()
                            // falls back to an earlier one.
                            val pic = r.pictureAt(i / FPS.toDouble()) ?: break
                            // Kısa kenar SIDE'ın altına düşmeden 2'nin kuvvetleriyle küçült.
                            val side = minOf(pic.croppedWidth, pic.croppedHeight)
                            var div = 1
                            // For a short side of 1080: 540 ≥ 270 gives div 2, 270 ≥ 270 gives div
                            // 4, then 135 stops it. The result is 270.
                            while (side / (div * 2) >= SIDE) div *= 2
                            val (w, h, px) = Yuv.toBgra(pic, div)
                            e.frames[i] = Yuv.jpeg(w, h, px)
                            e.done.incrementAndGet()
                        }
                    }
                }.onFailure { System.err.println("Jointo: video vekili üretilemedi ($path): $it") }
                // Runs after failure too, so finished can still become true.
                e.partEnded()
            }
        }
        return e
    }

    /** Videonun önizleme vekilinin üretim ilerlemesi, 0.0–1.0. Vekil yoksa 0. */
    fun progress(path: String): Float = entries[path]?.progress ?: 0f

    /** Whether a proxy for the video is being made right now (none asked for yet counts as not). */
    fun pending(path: String): Boolean = entries[path]?.finished == false

    /**
     * Videonun `t` anına karşılık gelen **çözülmüş** kare; henüz üretilmediyse bir önceki
     * üretilmiş kare, hiç yoksa null.
     */
    fun frame(path: String, t: Float): Bitmap? {
        val e = ensure(path) ?: return null
        var i = (t * FPS).toInt().coerceIn(0, e.frames.size - 1)
        // If slot 0 is also null, the next line returns null.
        while (i > 0 && e.frames[i] == null) i--
        val bytes = e.frames[i] ?: return null
        val key = "$path#$i"
        // Lookup and insert are locked separately, so two threads may decode the same frame. The
        // last put wins.
        synchronized(decoded) { decoded[key] }?.let { return it }
        val bmp = Bitmap.decode(bytes) ?: return null
        synchronized(decoded) { decoded[key] = bmp }
        return bmp
    }
}
