package com.dorviren.jointo.scene3d.mocap

import com.dorviren.jointo.CamBackend
import com.dorviren.jointo.CamDevice
import com.dorviren.jointo.CamError
import com.dorviren.jointo.CamFrame
import com.dorviren.jointo.Cameras
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

/**
 * Kameradan **3B** poz çıkarır: kare → [BlazePoseSource] → [HumanoidPose].
 * Son sonuç [snapshot] içinde paylaşılır. Model yüklenemezse poz üretmez ([modelError]).
 */
class Mocap3DEngine(private val backend: CamBackend? = Cameras.backend) {

    /** Anlık paylaşılan okuma. [image] null olabilir (raster oluşturulamadıysa). */
    class Snapshot(
        val image: Image?,
        val result: BlazePoseResult?,
        val pose: HumanoidPose?,
        val seq: Long          // hangi ham kareden
    )

    /** Son okuma ([seq] ile kare tekrarı ayıklanabilir). */
    @Volatile
    var snapshot: Snapshot? = null
        private set

    /** Son kamera hatası; null = hata yok. */
    @Volatile
    var error: CamError? = null
        private set

    /** 3B poz modeli yüklenemezse hata metni; null = sağlıklı. */
    @Volatile
    var modelError: String? = null
        private set

    // Ölçülen kamera kare hızı / 3B çıkarım hızı (üstel ortalama).
    @Volatile
    var camFps: Float = 0f
        private set

    @Volatile
    var poseFps: Float = 0f
        private set

    /** Yüklenmiş 3B poz kaynağı; model henüz yüklenmediyse ya da yüklenemediyse null. */
    @Volatile
    var source: BlazePoseSource? = null
        private set

    /** Canlı oturum kaydedici (30 Hz). [recording] açıkken pozlar eklenir; varsayılan kapalı. */
    val recorder = MocapRecorder(30)

    @Volatile
    var recording: Boolean = false

    private val lock = Object()
    private var pending: CamFrame? = null
    private var pendingImg: Image? = null
    private var seq = 0L

    @Volatile
    private var running = true

    @Volatile
    private var session: AutoCloseable? = null

    @Volatile
    private var generation = 0

    private val worker = Thread(::loop, "jointo-mocap3d").apply {
        isDaemon = true
        priority = Thread.NORM_PRIORITY + 1
        start()
    }

    // Süreç kapanırken motoru kapatır; dispose() bu kancayı kaldırır.
    private val hook = Thread(::close, "jointo-mocap3d-exit").apply {
        try {
            Runtime.getRuntime()
                .addShutdownHook(this)
        } catch (_: Throwable) { /* kanca eklenemezse yok sayılır */ }
    }

    /** Kamerayı aç → kareleri çalışan izleğe aktar. Aynı anda bir oturum. */
    @Synchronized
    fun start(dev: CamDevice) {
        // Once closed, the engine never reopens, so start does nothing.
        if (!running) return

        session
            ?.let {
                // A failing close of the old session must not stop the new one from opening.
                runCatching { // önceki oturum kapanışı
                    it.close()
                }
            }

        // Bumping generation makes callbacks still arriving from the old session drop their frames
        // and errors.
        generation++
        val gen = generation
        error = null
        var lastT = 0L
        session = backend?.open(
            dev,
            { f: CamFrame ->
                if (gen != generation) return@open // eski oturumdan gelen kare — at

                val now = System.nanoTime()
                // The first frame only seeds lastT. coerceAtLeast(1) avoids dividing by zero when
                // timestamps repeat.
                if (lastT != 0L) camFps = ema(camFps, 1e9f / (now - lastT).coerceAtLeast(1))
                lastT = now

                val snap = CamFrame(f.w, f.h, f.bgra, now)
                val img = runCatching { // BGRA→Image; başarısızsa image=null
                    Image.makeRaster(
                        ImageInfo(f.w, f.h, ColorType.BGRA_8888, ColorAlphaType.OPAQUE),
                        f.bgra,
                        f.w * 4
                    )
                }.getOrNull()
                // Only the newest frame is kept. An unread pending frame is overwritten, so a slow
                // worker skips frames instead of queueing them.
                synchronized(lock) {
                    pending = snap; pendingImg = img; seq++; lock.notifyAll()
                }
            },
            { e: CamError ->
                if (gen == generation) error = e // eski oturumun hatasını yut
            }
        )
        // No backend, or open returning null, is reported as NO_CAMERA.
        if (session == null) error = CamError.NO_CAMERA
    }

    /**
     * Motoru durdurur: oturumu ayrı bir daemon izlekte kapatır ve çalışan izleği
     * en çok 2 sn bekler (çalışan izleğin kendisinden çağrılınca beklemez).
     */
    fun close() {
        val s = synchronized(this) {
            running = false
            // This runs under the same monitor as start, so no new session slips in, and late
            // callbacks see the changed generation.
            generation++
            session.also { session = null }
        }
        synchronized(lock) { lock.notifyAll() }
        s?.let {
            // Closing on its own thread keeps close from blocking on a slow backend.
            Thread(
                {
                    runCatching { it.close() }
                },
                "jointo-cam-close"
            )
                .apply { isDaemon = true }
                .start()
        }
        // close can run on the worker itself, and joining itself would only stall until the
        // timeout.
        if (Thread.currentThread() !== worker) {
            runCatching {
                worker.join(2000)
            }
        }
    }

    /** Motoru kapatır ve kayıtlı shutdown kancasını kaldırır. */
    fun dispose() {
        close()
        runCatching { Runtime.getRuntime().removeShutdownHook(hook) }
    }

    /**
     * A value of zero or less means no sample yet, so the first value is taken as is. For example,
     * old 30 and new 20 give 29.
     */
    private fun ema(old: Float, v: Float) = if (old <= 0f) v else old * 0.9f + v * 0.1f

    private fun loop() {
        val src = try {
            BlazePoseSource.open()
        } catch (t: Throwable) {
            // source stays null and the worker ends, so snapshot is never set.
            modelError = t.toString() // model yok → poz üretmez
            System.err.println("Jointo: 3B poz modeli yüklenemedi: $t")
            return
        }
        this.source = src
        var seen = 0L
        var lastT = 0L
        var lastGen = -1
        try {
            while (running) {
                val j = synchronized(lock) {
                    // The 250 ms timeout lets a cleared running flag be noticed even without a
                    // notify.
                    while (running && seq == seen) lock.wait(250)
                    val p = pending ?: return@synchronized null
                    if (!running) return@synchronized null
                    // Setting seen to the current seq discards any skipped frames.
                    Triple(p, pendingImg, seq).also { seen = it.third }
                } ?: continue
                // Kamera yeniden açıldı → kaynağın durumunu sıfırla.
                if (generation != lastGen) {
                    src.reset()
                    lastGen = generation
                }
                val pose = src.next(j.first)
                // Kayıt açıksa pozu ekle.
                if (recording && pose != null) recorder.add(pose)
                // The image and pose belong to the same frame, taken together under the lock.
                snapshot = Snapshot(j.second, src.lastResult, pose, j.third)
                val now = System.nanoTime()
                if (lastT != 0L) poseFps = ema(poseFps, 1e9f / (now - lastT).coerceAtLeast(1))
                lastT = now
            }
        } catch (_: InterruptedException) { // kesilince döngüden çık
        } finally {
            src.close()
        } // modeli serbest bırak
    }
}
