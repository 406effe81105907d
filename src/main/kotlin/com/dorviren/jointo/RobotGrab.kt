package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import com.dorviren.jointo.gfx.Canvas
import com.dorviren.jointo.gfx.Paint
import com.dorviren.jointo.gfx.RectF

import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Robot
import java.io.File
import java.util.ArrayList
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.max
import kotlin.math.min

/**
 * Masaüstü kayıt kaynağı: yakalama ve JPEG yazma ayrı iş parçacıklarında yapılır; kareler
 * durdurulunca Exporter.writeMp4 ile MP4'e dönüştürülür. Sentetik yakalayıcı (supplier)
 * verilirse Robot yerine o kullanılır; böylece yakalama iş parçacığı masaüstü olmadan da
 * aynı kod yolundan çalışır.
 */
open class RobotGrab(private val supplier: ((Rectangle) -> IntArray)? = null) : ScreenGrab {

    private class Shot(val ts: Double, val file: File)

    // sıra numarası -> kare; eşzamanlı harita, yazıcılar senkronsuz ekleyebilir
    private val shots = ConcurrentSkipListMap<Int, Shot>()
    private var tmp: File? = null
    private var out: File? = null
    private var rect = Rectangle()
    private var fps = 30
    private var maxSide = 1920
    @Volatile private var running = false
    @Volatile private var paused = false
    private var pausedTotal = 0L // toplam duraklama süresi (nanosaniye)
    private var pausedAt = 0L
    private var t0 = 0L
    private var capThread: Thread? = null
    // Yakalama asla bloklamaz: kuyruk doluysa kare bırakılır ve sayılır. İki yazıcı iş
    // parçacığı kuyruğu boşaltıp kareleri JPEG olarak yazar.
    private val queue = ArrayBlockingQueue<Pair<Int, Pair<Double, IntArray>>>(12)
    private val workers = ArrayList<Thread>()
    private val seq = AtomicInteger(0)
    private val dropped = AtomicInteger(0)
    private var endT = 0.0

    override val name: String get() = if (supplier == null) "Robot" else "Sentetik"

    // Geçen süre = (yakalama başından bu yana) − (duraklama süreleri), saniye cinsinden.
    private fun clock(): Double =
        (System.nanoTime() - t0 - pausedTotal) / 1e9

    override fun start(
        t: RecTarget, fps: Int, maxSide: Int, cursor: Boolean, excludeSelf: Boolean,
        out: File, onStarted: () -> Unit, onError: (String) -> Unit
    ) {
        // Yakalanacak dikdörtgeni çözümle: hedef dikdörtgen, pencere, ekran, sonra varsayılan
        // ekranın sınırları; hiçbiri yoksa hata.
        val display = t.rect
            ?: t.window?.let { Rectangle(it.x, it.y, it.w, it.h) }
            ?: t.display?.let { Rectangle(it.x, it.y, it.w, it.h) }
            ?: runCatching {
                GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .defaultScreenDevice.defaultConfiguration.bounds
            }.getOrNull()
            ?: return onError("nodisplay")
        // Each side is at least 16 px.
        rect = Rectangle(display.x, display.y, maxOf(16, display.width), maxOf(16, display.height))
        this.fps = fps.coerceIn(1, 60)
        this.maxSide = maxSide
        this.out = out
        // Kareler çıktının yanındaki <çıktı>-frames alt klasörüne f%06d.jpg olarak yazılır.
        val tmp = File(out.parentFile, out.nameWithoutExtension + "-frames")
        // Clears frames left by an earlier recording to the same output, which would otherwise mix
        // into this one.
        tmp.deleteRecursively()
        tmp.mkdirs()
        shots.clear()
        dropped.set(0)
        this.tmp = tmp
        val grab: (Rectangle) -> IntArray = supplier ?: run {
            val robot = runCatching { Robot() }.getOrElse {
                return onError(if (GraphicsEnvironment.isHeadless()) "headless" else "failed")
            };
            { r: Rectangle ->
                val img = robot.createScreenCapture(r)
                val px = IntArray(img.width * img.height)
                img.getRGB(0, 0, img.width, img.height, px, 0, img.width)
                px
            }
        }
        running = true
        // JPEG yazıcı iş parçacıkları — yakalama iş parçacığı bu işi yapmaz.
        repeat(2) { wi ->
            workers += Thread({
                while (true) {
                    // Waits at most 200 ms for a frame. An empty queue loops again while
                    // recording, but ends the worker once running is false, so queued frames are
                    // written before stop() continues.
                    val (i, tp) = queue.poll(200, TimeUnit.MILLISECONDS) ?: if (running) continue else break
                    val (ts, px) = tp
                    val file = File(tmp, "f%06d.jpg".format(i))
                    runCatching {
                        // Forces the alpha byte to 0xFF so every pixel is opaque before JPEG
                        // encoding, whatever alpha the grabber returned.
                        for (q in px.indices) px[q] = px[q] or -0x1000000
                        val b = Bitmap.fromArgb(rect.width, rect.height, px)
                            ?: throw IllegalStateException("bitmap")
                        file.outputStream().buffered().use { o -> b.compress(Bitmap.CompressFormat.JPEG, 88, o) }
                        b.recycle()
                        shots[i] = Shot(ts, file)
                    }.onFailure { System.err.println("Jointo: kay\u0131t karesi yaz\u0131lamad\u0131: $it") }
                }
            }, "jointo-rec-jpeg-$wi").apply { isDaemon = true; start() }
        }
        pausedTotal = 0L
        t0 = System.nanoTime()
        capThread = Thread({
            var started = false
            val step = 1e9 / this.fps // nanosaniye cinsinden hedef kare süresi
            var next = System.nanoTime().toDouble()
            while (running) {
                // Resets the schedule after each paused tick, so resuming does not fire a run of
                // catch-up frames.
                if (paused) { Thread.sleep(10); next = System.nanoTime().toDouble(); continue } // duraklamada bekle
                val ts = clock()
                // A grab failure reports "failed" and ends the capture loop; the workers then
                // drain the queue and exit.
                val px = try { grab(rect) } catch (e: Throwable) { onError("failed"); running = false; return@Thread }
                if (!started) { started = true; onStarted() }
                val i = seq.getAndIncrement()
                if (!queue.offer(i to (ts to px))) dropped.incrementAndGet() // kuyruk dolu: kareyi bırak, bloklama yok
                // Bir sonraki kare zamanına kadar uyu; geride kalınırsa zamanlamayı şimdiden başlat.
                next += step
                val wait = next - System.nanoTime()
                // Splits the wait into milliseconds and leftover nanoseconds, e.g. 12.5e6 ns gives
                // 12 ms + 500000 ns. When already late, the schedule restarts from now, so missed
                // frames are never grabbed in a burst.
                if (wait > 0) Thread.sleep((wait / 1e6).toLong(), (wait % 1e6).toInt()) else next = System.nanoTime().toDouble()
            }
        }, "jointo-rec-robot").apply { isDaemon = true; priority = Thread.MAX_PRIORITY; start() }
    }

    override fun pause() { if (!paused) { pausedAt = System.nanoTime(); paused = true } }
    override fun resume() { if (paused) { pausedTotal += System.nanoTime() - pausedAt; paused = false } }

    override fun stop(progress: (Float) -> Unit): RecStats? {
        // Resuming first adds the current pause to pausedTotal, so endT excludes it.
        if (paused) resume() // duraklatılmışsa önce sürdür, böylece son duraklama süresi düşülür
        endT = clock() // duraklamalar düşülmüş geçen süre
        running = false
        capThread?.join(3000)
        workers.forEach { it.join(10000) } // kuyruktaki kareleri drene et
        val out = out ?: return null
        val list = shots.values.sortedBy { it.ts }
        if (list.isEmpty()) return null
        // Output length comes from elapsed time, not from the shot count, so dropped frames repeat
        // the previous shot. For example, 2.4 s at 30 fps gives 72 frames, never fewer than 1.
        val total = max(1, Math.round(endT * fps).toInt())
        // Çıktı boyutu: uzun kenar maxSide ile sınırlanır, sonra Exporter'ın desteklediği boyuta uyarlanır.
        val sc = min(1f, maxSide.toFloat() / max(rect.width, rect.height))
        val (w, h) = Exporter.supportedSize((rect.width * sc).toInt(), (rect.height * sc).toInt())
        val frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val cv = Canvas(frame)
        val paint = Paint(2)
        var curI = -1
        var sIdx = 0 // zaman damgaları yalnız büyür — çerçeveler arasında yinelenmeden ilerle (O(frames + shots))
        Exporter.writeMp4(out, w, h, this.fps, total, progress) { f, px ->
            val tc = f / this.fps.toDouble()
            // Picks the latest shot whose timestamp is at or before this output frame's time; 1e-6
            // absorbs floating-point error. At 30 fps, frame 45 looks for shots up to 1.5 s.
            while (sIdx + 1 < list.size && list[sIdx + 1].ts <= tc + 1e-6) sIdx++
            if (sIdx != curI) {
                curI = sIdx
                // curI advances even if decoding fails, so a bad file is read only once.
                Bitmap.decode(list[curI].file.readBytes())?.let {
                    cv.drawColor(0xFF000000.toInt())
                    cv.drawBitmap(it, null, RectF(0f, 0f, w.toFloat(), h.toFloat()), paint)
                    it.recycle()
                    frame.getPixels(px, 0, w, 0, 0, w, h)
                }
            }
        }
        frame.recycle()
        tmp?.deleteRecursively()
        return RecStats(total, list.size, endT, w, h, name, dropped.get())
    }
}
