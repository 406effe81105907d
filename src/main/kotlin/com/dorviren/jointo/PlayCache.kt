package com.dorviren.jointo

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.jetbrains.skia.Image

/** Playback cache for cacheable projects: rendered frames are kept as immutable Skia images,
 *  and the frames following the current one are rendered ahead on a background thread. */
object PlayCache {
    /** Byte budget for cached frames; the frame count depends on the frame size. */
    const val BUDGET = 256L shl 20
    private const val AHEAD = 24

    private val imgs = ConcurrentHashMap<Int, org.jetbrains.skia.Image>()
    private val pending: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    @Volatile private var gen = 0
    private var key: List<Any?>? = null
    private val pool: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "jointo-playcache").also {
            // As a daemon thread, it does not keep the JVM running on exit.
            it.isDaemon = true
            it.priority = Thread.NORM_PRIORITY - 1
        }
    }

    @Volatile var hits = 0; private set
    @Volatile var misses = 0; private set

    fun cacheable(p: Project): Boolean =
        p.scene3d == null && p.clips.none { it.puppet >= 0 } && p.frames.isNotEmpty()

    /** Number of w×h frames that fit in [BUDGET], at least 2. */
    fun capacity(w: Int, h: Int) = (BUDGET / (w.toLong() * h * 4).coerceAtLeast(1)).toInt().coerceAtLeast(2)

    /** Returns frame [fi] from the cache or renders it, then prefetches the following frames.
     *  A change of project, tick, size, frame count or region clears the cache. */
    @Synchronized
    fun frame(p: Project, fi: Int, w: Int, h: Int, opts: RenderOpts, tick: Int): org.jetbrains.skia.Image {
        val k = listOf(System.identityHashCode(p), tick, w, h, p.frames.size, opts.region?.let { listOf(it.left, it.top, it.right, it.bottom) })
        if (k != key) { clearLocked(); key = k }
        val img = imgs[fi]?.also { hits++ } ?: render(p, fi, w, h, opts).also { misses++; imgs[fi] = it }
        prefetch(p, fi, w, h, opts)
        return img
    }

    @Synchronized fun clear() { clearLocked(); key = null }
    fun size() = imgs.size

    /** Advancing gen makes in-flight prefetch renders discard their results. */
    private fun clearLocked() { gen++; pending.clear(); imgs.clear() }

    private fun render(p: Project, fi: Int, w: Int, h: Int, opts: RenderOpts): org.jetbrains.skia.Image {
        // An immutable bitmap lets Skia wrap its pixels instead of copying them.
        val b = Renderer.bitmap(p, fi, w, h, opts); b.sk.setImmutable()
        return Image.makeFromBitmap(b.sk)
    }

    /** When over capacity, drops frames outside the lookahead window; then queues renders
     *  for the next frames, guarded by the gen token and [capacity]. */
    private fun prefetch(p: Project, fi: Int, w: Int, h: Int, opts: RenderOpts) {
        val n = p.frames.size
        val cap = capacity(w, h)
        // One slot is kept for the current frame, and the n-1 cap keeps the window from wrapping
        // back onto fi. At 1920×1080, capacity is 32 frames, so ahead is 24.
        val ahead = AHEAD.coerceAtMost(cap - 1).coerceAtMost(n - 1)
        // floorMod measures forward distance with wrap-around: with fi=8 and n=10, frame 1 is at
        // distance 3.
        if (imgs.size > cap)imgs.keys.filter{Math.floorMod(it-fi,n)>ahead}.forEach{imgs.remove(it)}
        val g = gen
        for (j in 1..ahead) {
            val i = (fi + j) % n
            // pending.add keeps a frame from being queued twice; the finally clears it even when
            // the render fails or is discarded.
            if (!imgs.containsKey(i) && pending.add(i)) pool.execute {
                try {
                    if (gen != g) return@execute
                    val im = try { render(p, i, w, h, opts) } catch (_: Throwable) { null } ?: return@execute
                    // Discard the result if the cache was cleared meanwhile or is full.
                    if (gen != g || imgs.size >= cap) { im.close(); return@execute }
                    // frame() may have stored this index meanwhile; the loser is closed.
                    if (imgs.putIfAbsent(i, im) != null) im.close()
                } finally { pending.remove(i) }
            }
        }
    }
}
