package com.dorviren.jointo.scene3d

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.dorviren.jointo.Project
import javax.swing.SwingUtilities
import org.jetbrains.skia.Image

/**
 * GPU yolundaki 3B önizlemeyi canlı tutar: verilen zamanı değerlendirip
 * raster'i GL İŞ PARÇACIĞINDA üretir; böylece ne düzenleme ne de
 * yeniden çizim EDT'yi bekletir. Önbellek revizyon+zaman+boyut+sel anahtarlıdır:
 * sahne değişince otomatik tazelenir.
 */
object Scene3DLive {
    /* Her çizim bitip önbelleğe girdiğinde (SwingUtilities.invokeLater ile)
     * `tick` artar. `tick` Compose çağıranın okuduğu durum olduğundan her
     * artış yeniden bileşimi tetikler. */
    var tick by mutableIntStateOf(0)
        private set

    /* Önbellek anahtarı yalnız (rev, zaman, boyut, seçili) değil; imleç
     * kamerası ve canlı yakalama sırası da anahtarda. */
    private val ready = LinkedHashMap<Key, Image>()
    private val queue = ArrayDeque<Pair<Key, SceneModel>>()
    @Volatile private var busy = false

    /** En son gösterilen kare; yeni kare henüz hazır değilken o döner. */
    private var lastShown: Pair<Key, Image>? = null
    /** Kapatılmaya hazır eski kareler: GL iş parçacığının hâlâ okuyor
     * olabileceği bir görüntü hemen kapatılmaz; bir bekleme listesine girip
     * birkaç `tick` sonra temizlenir. */
    private val retired = ArrayDeque<Pair<Int, Image>>()

    @Volatile var selected: String? = null
    /** İmleç kamerası; üretici iş parçacığında okunur. */
    @Volatile var editCam: Camera3D? = null
    /** İleri ısıtma penceresi (sn); 0 ise kapalı. */
    @Volatile var aheadDt: Float = 0f

    private data class Key(val proj: String, val rev: Int, val t: Float,
                           val w: Int, val h: Int, val sel: String?,
                           val cam: Camera3D?, val live: Int = 0)

    /* Döndürür: istenen zamanda HAZIR bir kare varsa onu; yoksa isteği
     * sıraya koyup aynı projenin önceki karesini ya da `null`. GL henüz
     * hazır değilse `scheduleReady()` hazır olunca `tick`'i artırır, böylece
     * çağıran yeniden dener. */
    fun imageFor(p: Project, m: SceneModel, t: Float, w: Int, h: Int): Image? {
        if (!Gl3D.ready) {
            Gl3D.warmUp()
            if (!Gl3D.ready) { scheduleReady(); return null }   // henüz hazır değil
        }
        /**
         * The live capture sequence is part of the key, so each new capture forces a fresh frame.
         */
        val k = Key(p.id, m.rev, quantize(t), w, h, selected, editCam, MocapBridge.liveSeq)
        ready[k]?.let { img ->
            lastShown?.takeIf { it.second !== img }?.let { old ->
                if (ready.values.none { it === old.second }) retired.addLast(tick to old.second)
            }
            lastShown = k to img
            /* Sonraki zamanın karesini önceden ısıt. */
            if (aheadDt > 0f) request(k.copy(t = quantize(t + aheadDt)), m)
            return img
        }
        /**
         * A foreground request discards all pending work, including frames warmed ahead.
         */
        request(k, m, front = true)        // bekleyenleri at, bu kareyi öne al
        val held = lastShown
        /* Önce aynı projenin son gösterilen karesi, yoksa önbellekteki
         * son karesi. */
        return if (held != null && held.first.proj == p.id) held.second
               else ready.entries.lastOrNull { it.key.proj == p.id }?.value
    }
    private fun request(k: Key, m: SceneModel, front: Boolean = false) {
        if (k in ready || queue.any { it.first == k }) return
        if (front) {
            queue.clear()
            queue.addFirst(k to m)
        } else {
            // Background requests keep at most three entries. When full, the newest pending one is
            // dropped before appending.
            if (queue.size > 2) queue.removeLast()
            queue.addLast(k to m)
        }
        pump()
    }

    /**
     * The tick increments only after the GL thread reaches this task.
     */
    private fun scheduleReady() = Gl3D.post { SwingUtilities.invokeLater { tick++ } }

    private fun pump() {
        // Only one render is in flight at a time. The EDT clears busy when a render finishes.
        if (busy) return
        val (k, m) = queue.removeFirstOrNull() ?: return
        busy = true
        /* Model GL iş parçacığında okunacağı için anlık görüntüsü alınır. */
        val snap = Scene3DSnapshots.of(m)
        /* Değerlendirme + çizim GL iş parçacığında; sonuç EDT'de önbelleğe girer. */
        Gl3D.post {
            val img = try {
                val t0 = System.nanoTime()
                val f = Scene3DEval.evaluate(snap, k.t, k.sel, k.cam)
                Scene3DRuntime.renderer().render(f.items, f.cam, f.light, f.look, k.w, k.h)
                        .also { lastMs = (System.nanoTime() - t0) / 1e6 }   // ölçüm
            } catch (e: Throwable) { System.err.println("Jointo 3B: önizleme çizilemedi: $e"); null }
            SwingUtilities.invokeLater {
                busy = false
                img?.let {
                    ready[k] = it
                    // Keeps at most four cached frames. Eviction starts from the oldest insertion.
                    // The frame still on screen leaves the cache unclosed, and the loop stops
                    // there.
                    while (ready.size > 4) {                 // önbellek sınırlı kalsın
                        val first = ready.entries.first()
                        /* Ekranda DURAN kare kapatılmaz; yalnız önbellekten çıkar. */
                        if (lastShown?.second === first.value) { ready.remove(first.key); break }
                        /* Kapatmayı ERTELE: GL iş parçacığı hâlâ eski kareye
                         * bakıyor olabilir. */
                        retired.addLast(tick to first.value)
                        ready.remove(first.key)
                    }
                    tick++
                    while (retired.isNotEmpty() && retired.first().first <= tick - 6) retired.removeFirst().second.close()
                }
                pump()                             // sırada iş varsa devam et
            }
        }
        /* GL başarısız olduysa zinciri düşür. */
        if (Gl3D.failed) busy = false
    }

    /**
     * Rounds to milliseconds so nearly equal times share a key. For example, 1.23456 becomes
     * 1.235.
     */
    private fun quantize(t: Float) = (t * 1000f).let { Math.round(it) / 1000f }

    /** Son çizimin süresi (ms). */
    @Volatile var lastMs = 0.0
        private set

    fun clear() = SwingUtilities.invokeLater {
        /* Kareler hemen kapatılmaz, ertelenmiş kapatma listesine girer. */
        ready.values.forEach { retired.addLast(tick to it) }
        lastShown?.second?.let { img -> if (ready.values.none { it === img }) retired.addLast(tick to img) }
        ready.clear(); queue.clear(); lastShown = null
    }
}
