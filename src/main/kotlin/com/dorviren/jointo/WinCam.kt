/*
 * Opens a webcam through videoInput on a dedicated capture thread and passes converted frames to a
 * callback until it is closed. list() runs device enumeration on a single daemon executor, while
 * open() starts its own daemon thread that owns the videoInput instance, polls for frames and
 * releases the device on exit. The caller and that thread share only an AtomicBoolean run flag.
 * The returned AutoCloseable clears that flag and waits briefly for the loop to end.
 */
package com.dorviren.jointo

import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.bytedeco.javacpp.Loader
import org.bytedeco.videoinput.global.videoInputLib
import org.bytedeco.videoinput.videoInput

/**
 * Windows kamera arka ucu — JavaCV/videoInput (DirectShow).
 *
 * Cihaz, kimliğindeki ada göre bulunur; bulunamazsa ilk cihaz kullanılır.
 * Cihaz 640×480'e kurulur, BGR kare okunup opak alfa ile 4 baytlık kareye çevrilir.
 * Hiç kare gelmeden zaman aşımı olursa FAILED, daha önce kare geldiyse
 * DISCONNECTED bildirilir; hiç cihaz yoksa NO_CAMERA.
 */
internal class WinCam : CamBackend {
    /** Cihaz listesini ayrı bir daemon iş parçacığında almak için. */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "jointo-cam-list").apply { isDaemon = true }
    }

    /**
     * Loading in init makes the native library available before list() or open() call any
     * videoInput statics.
     */
    init {
        // videoInput yerel kütüphanesini yükle.
        Loader.load(videoInputLib::class.java)
    }

    override fun list(): CamList =
        runCatching {
            // If enumeration throws or takes longer than the 8-second get timeout, runCatching
            // catches it and an empty list is returned.
            executor.submit(Callable {
                videoInput.setVerbose(false)
                val n = videoInput.listDevices(true)
                val names = videoInput.getDeviceList()
                (0 until n).map { i ->
                    val raw = runCatching { names.get(i.toLong()).string }.getOrNull()?.trim()
                    // Unnamed devices get 1-based labels, so index 0 becomes "Camera 1". The same
                    // string is both id and name, so open() can look the device up by it.
                    val label = if (raw.isNullOrBlank()) "Camera ${i + 1}" else raw
                    CamDevice(label, label)
                }
            }).get(8, TimeUnit.SECONDS).let(::CamList)
        }.getOrElse { e ->
            System.err.println("Jointo: kameralar listelenemedi: $e")
            CamList(emptyList())
        }

    override fun open(
        dev: CamDevice,
        onFrame: (CamFrame) -> Unit,
        onError: (CamError) -> Unit,
    ): AutoCloseable {
        val run = AtomicBoolean(true)
        val t = Thread({
            var vi: videoInput? = null
            var idx = -1
            try {
                videoInput.setVerbose(false)
                val n = videoInput.listDevices(true)
                val byName = videoInput.getDeviceIDFromName(dev.id)
                // With n = 2 and an unknown name (byName = -1), idx falls back to 0. With n = 0,
                // idx is -1 and NO_CAMERA is reported.
                idx = if (byName in 0 until n) byName else if (n > 0) 0 else -1
                if (idx < 0) {
                    onError(CamError.NO_CAMERA)
                    return@Thread
                }

                val v = videoInput()
                vi = v
                v.setIdealFramerate(idx, 30)
                if (!v.setupDevice(idx, 640, 480)) {
                    onError(CamError.FAILED)
                    return@Thread
                }

                val w = v.getWidth(idx)
                val h = v.getHeight(idx)
                val size = v.getSize(idx)
                // The loop below reads 3 bytes per pixel from bgr, so a smaller reported size is
                // rejected instead of being read past its end.
                if (w <= 0 || h <= 0 || size < w * h * 3) {
                    onError(CamError.FAILED)
                    return@Thread
                }

                val bgr = ByteArray(size)
                // Alpha is preset to 0xFF once, so the conversion loop writes only three channels.
                // Six buffers are rotated, so a frame's array is not reused until five later
                // frames have been emitted.
                val pool = Array(6) { ByteArray(w * h * 4) { i -> if (i % 4 == 3) 0xFF.toByte() else 0 } }
                var p = 0
                var last = System.currentTimeMillis()
                var gotFrame = false

                while (run.get()) {
                    if (v.isFrameNew(idx) && v.getPixels(idx, bgr, false, true)) {
                        val argb = pool[p]
                        p = (p + 1) % pool.size
                        var s = 0
                        var o = 0
                        // At 640×480 this runs 307,200 times: s advances 3 bytes and o advances 4,
                        // filling 1,228,800 bytes of argb.
                        for (i in 0 until w * h) {
                            argb[o] = bgr[s]          // B
                            argb[o + 1] = bgr[s + 1]  // G
                            argb[o + 2] = bgr[s + 2]  // R
                            // alpha opak 0xFF — önceden ayarlandı
                            s += 3
                            o += 4
                        }
                        onFrame(CamFrame(w, h, argb))
                        last = System.currentTimeMillis()
                        gotFrame = true
                    } else {
                        // The clock starts when the device is set up. Before the first frame there
                        // are 6 s of grace; after it, 2.5 s of silence ends the loop.
                        val timeout = if (gotFrame) 2500L else 6000L
                        if (System.currentTimeMillis() - last > timeout) {
                            onError(if (gotFrame) CamError.DISCONNECTED else CamError.FAILED)
                            break
                        }
                        Thread.sleep(4)
                    }
                }
            } catch (e: InterruptedException) {
                // Kesintide sessizce çık
            } catch (e: Throwable) {
                System.err.println("Jointo: kamera hatası: $e")
                // If run is already false the caller is closing, so no error is reported.
                if (run.get()) onError(CamError.FAILED)
            } finally {
                // stopDevice is called only when a device index was chosen; close runs in every
                // case where an instance exists.
                if (idx >= 0) runCatching { vi?.stopDevice(idx) }
                runCatching { vi?.close() }
            }
        }, "jointo-cam")
        t.isDaemon = true
        t.start()

        return AutoCloseable {
            run.set(false)
            // The join is capped at 1.5 s, so close returns even if the thread is still inside a
            // native call.
            runCatching { t.join(1500) }
        }
    }
}
