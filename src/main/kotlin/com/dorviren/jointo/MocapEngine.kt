package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

/**
 * Kamera + poz pipeline'ı.
 *
 * Üç decoupled döngü:
 *  - Kamera thread'i (platform backend) yeni karede YALNIZCA canlı grid
 *    önizlemesini günceller ve en güncel ham kareyi bir slot'a yazar —
 *    donanımın karede ne kadar uyuduğu önemsizdir.
 *  - Worker thread'i o slot'taki kareyi alır, MoveNet'e verir, iskeleti
 *    üretir. Worker YETİŞEMEZSE yalnız ara kareler atlanır (slot üzerine
 *    yazılır) → görüntü akıcılığı inference süresinden AYRIŞIR.
 *  - UI her zaman en güncel sonuçları okur.
 */
class MocapEngine(private val backend: CamBackend? = Cameras.backend) {
    /** Canlı grid önizlemesi (her kare güncellenir). */
    @Volatile
    var preview: ImageBitmap? = null
        private set

    @Volatile
    var result: MocapResult? = null
        private set
    @Volatile
    var error: CamError? = null
        private set
    @Volatile
    var modelFailed = false
        private set
    @Volatile
    var modelReady = false
        private set

    // Teşhis metrikleri (UI gösterir — neyin darboğaz olduğunu netleştirir):
    // kamera ham kare hızı, poz güncelleme hızı, inference süresi.
    @Volatile
    var camFps = 0f
        private set
    @Volatile
    var poseFps = 0f
        private set
    @Volatile
    var inferMs = 0f
        private set

    // Worker beklerken kare kuyruğu — tek slot, eski kare üzerine yazılır.
    private val lock = Object()
    private var pending: CamFrame? = null
    private var pendingImg: ImageBitmap? = null
    private var frameSeq = 0L
    @Volatile private var running = true
    @Volatile private var session: AutoCloseable? = null
    @Volatile private var generation = 0

    private val smoother = KeypointSmoother()
    private val worker = Thread(::inferLoop, "jointo-mocap").apply {
        isDaemon = true
        priority = Thread.NORM_PRIORITY + 1
        start()
    }

    @Synchronized
    fun start(dev: CamDevice) {
        // Once closed, the engine never reopens a camera.
        if (!running) return
        stopCamera()
        val gen = ++generation
        error = null
        result = null
        preview = null

        val b = backend ?: run {
            error = CamError.NO_CAMERA
            return
        }
        var lastT = 0L
        // The callbacks compare their captured generation with the current one, so late frames or
        // errors from a replaced session are ignored.
        session = b.open(dev,
            onFrame = { f ->
                if (gen != generation) return@open
                val now = System.nanoTime()
                if (lastT != 0L) camFps = ema(camFps, 1e9f / (now - lastT).coerceAtLeast(1))
                lastT = now
                // Kareyi worker'a ver + ham görüntüyü canlı önizlemeye çevir
                // (grid). Çevirme kamera thread'inde — UI'ı bloklamaz.
                val img = runCatching {
                    // If conversion fails, the frame is still queued with a null image.
                    org.jetbrains.skia.Image
                        .makeRaster(
                            org.jetbrains.skia.ImageInfo(
                                f.w,
                                f.h,
                                org.jetbrains.skia.ColorType.BGRA_8888,
                                org.jetbrains.skia.ColorAlphaType.OPAQUE,
                            ),
                            f.bgra,
                            f.w * 4,
                        ).toComposeImageBitmap()
                }.getOrNull()
                preview = img
                synchronized(lock) {
                    pending = f
                    pendingImg = img
                    frameSeq++
                    lock.notifyAll()
                }
            },
            onError = { e -> if (gen == generation) error = e })
        if (session == null) error = CamError.NO_CAMERA
    }

    fun clearError() {
        error = null
    }

    /**
     * The first sample is taken as is; afterwards, e.g. old 30 and new 20 give 30*0.9 + 20*0.1 =
     * 29.
     */
    private fun ema(old: Float, v: Float) = if (old <= 0f) v else old * 0.9f + v * 0.1f

    /** Kamerayı bırak (start öncesi: cihaz değişimi için de kullanılır). */
    @Synchronized
    fun stopCamera() {
        // Bumped before closing, so frames delivered while close() runs are already dropped.
        generation++
        session?.runCatching { close() }
        session = null
    }

    /**
     * Motoru kapatır. Worker thread'i [running]'e bakıp kendi biter; onu
     * beklemiyor (kapanış donmasın diye). Kamera oturumu arka plan
     * thread'inde kapatılır.
     */
    fun close() {
        val s: AutoCloseable?
        synchronized(this) {
            running = false
            generation++
            s = session
            session = null
        }
        // Wakes the worker at once instead of after its wait timeout.
        synchronized(lock) { lock.notifyAll() }
        // Kamera oturumunu uygulama çıkışını bekletmemek için arka plan
        // iş-parçacığında kapat.
        if (s != null) {
            Thread({ runCatching { s.close() } }, "jointo-cam-close").apply {
                isDaemon = true
                start()
            }
        }
    }

    private fun inferLoop() {
        // If the model fails to load, the worker ends, but frames keep updating the preview.
        val net = runCatching { MoveNet.load() }.getOrElse {
            System.err.println("Jointo: poz modeli yüklenemedi: $it")
            modelFailed = true
            return
        }
        modelReady = true
        var seenSeq = 0L
        var lastT = 0L
        var lastGen = -1
        try {
            while (running) {
                val f: CamFrame
                val img: ImageBitmap?
                var seq: Long
                synchronized(lock) {
                    // The 250 ms timeout makes the loop recheck running even when no frame or
                    // notify arrives.
                    while (running && frameSeq == seenSeq) lock.wait(250)
                    if (!running) break
                    val p = pending ?: continue
                    f = p
                    img = pendingImg
                    seq = frameSeq
                    // Jumping to the latest sequence skips every frame that was overwritten in the
                    // slot, so result.seq can advance by more than one.
                    seenSeq = seq
                }

                // Jenerasyon değiştiyse (cihaz değişti) bayat takibi sil.
                val gen = generation
                // The first frame after any generation change resets tracker and smoother state,
                // so old motion does not bleed into the new device.
                if (gen != lastGen) {
                    net.reset()
                    smoother.reset()
                    lastGen = gen
                }

                // A failed detection skips this frame and keeps the previous result.
                val raw = runCatching { net.detect(f) }.getOrNull() ?: continue
                val kp = smoother.apply(raw, f.nanos)
                // Re-check after detection, because the camera may have been switched or stopped
                // while inference ran; a result from the old device is discarded.
                if (gen != generation) continue // bayat: kullanılmasın

                result = MocapResult(kp, PoseMapper.capture(kp, mirror = true), seq, img)
                inferMs = ema(inferMs, net.lastMs)
                val now = System.nanoTime()
                // A 33 ms gap gives 1e9 / 33,000,000 ≈ 30 fps; the floor of 1 ns avoids dividing
                // by zero.
                if (lastT != 0L) poseFps = ema(poseFps, 1e9f / (now - lastT).coerceAtLeast(1))
                lastT = now
            }
        } catch (_: InterruptedException) {
            // kapanış
        } finally {
            net.close()
        }
    }
}
