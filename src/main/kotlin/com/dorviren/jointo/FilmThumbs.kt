package com.dorviren.jointo

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.graphics.ImageBitmap

import com.dorviren.jointo.gfx.Bitmap

import java.util.HashSet
import java.util.LinkedHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import javax.swing.SwingUtilities

/**
 * Film küçük resimlerini arka planda üretip önbelleğe alır. Yeni bir kare hazır
 * olduğunda [version] artar; onu okuyan composable'lar yeniden çizilir.
 */
object FilmThumbs {
    private val versionState = mutableIntStateOf(0)

    /** Yeni bir küçük resim önbelleğe girdikçe artan sayaç. */
    val version: Int get() = versionState.value

    /** Erişim sırasına göre LRU önbellek; 700 kaydı aşınca en eskisi atılır. */
    private val map = object : LinkedHashMap<String, ImageBitmap>(256, 0.75f, true) {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, ImageBitmap>): Boolean = size > 700
    }
    private val pending = HashSet<String>()
    /**
     * A single worker renders one thumbnail at a time; as a daemon it does not keep the process
     * alive.
     */
    private val exec: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "jointo-film-thumbs").apply { isDaemon = true }
    }

    /** Bekleyen bir sürüm artışı kuyruktaysa true. */
    @Volatile private var bumpQueued = false

    /**
     * Önbellekteki resmi döndürür; yoksa üretimi arka plan iş parçacığına
     * kuyruklar ve null döner.
     */
    fun get(key: String, render: () -> Bitmap?): ImageBitmap? {
        // The access-order map reorders on reads too, so lookups hold the lock.
        synchronized(map) { map[key]?.let { return it } }
        // A key already pending is not queued again; callers get null until it lands.
        val go = synchronized(pending) { pending.add(key) }
        if (go) {
            exec.execute {
                // A failed or null render caches nothing, and clearing pending lets a later get
                // retry.
                val img = try { render()?.asImageBitmap() } catch (_: Throwable) { null }
                if (img != null) synchronized(map) { map[key] = img }
                synchronized(pending) { pending.remove(key) }
                // Aynı anda biten üretimler tek bir sürüm artışı tetikler.
                if (img != null && !bumpQueued) {
                    bumpQueued = true
                    // The counter changes only on the Swing thread; clearing the flag first lets
                    // later results queue another bump.
                    SwingUtilities.invokeLater { bumpQueued = false; versionState.value++ }
                }
            }
        }
        return null
    }
}
