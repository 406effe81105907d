package com.dorviren.jointo

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.nio.IntBuffer
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * MoveNet Lightning: 192×192 poz, INT32 RGB [0,255] girdi, çıktı [1,1,17,3] = (y, x, skor),
 * y/x ∈ [0,1] kırpma penceresine göre; pencereyle ölçeklenip kaynak kare pikseline çevrilir.
 *
 * Takip: önceki karedeki gövdeden hesaplanan kırpma penceresi; gövde bulunamazsa tam kare.
 */
class MoveNet private constructor(
    private val session: OrtSession,
    private val env: OrtEnvironment,
) : AutoCloseable {

    private var crop: FloatArray? = null        // [x0, y0, w] — kaynak karede kare kırpma
    private var cropFor = 0L                    // w<<32|h — çözünürlük değişirse kırpma geçersiz
    private val input = IntBuffer.allocate(SIZE * SIZE * 3) // piksel başına ardışık R,G,B

    /** Son çıkarım süresi (ms). */
    @Volatile var lastMs: Float = 0f
        private set

    fun reset() { crop = null }

    fun detect(f: CamFrame, track: Boolean = true): Keypoints {
        // Packs w into the high 32 bits and h into the low 32, so any change in resolution gives a
        // different key.
        val key = (f.w.toLong() shl 32) or f.h.toLong()
        // A stored crop is in the old frame's pixels, so it is dropped when tracking is off or the
        // resolution changes.
        if (!track || cropFor != key) { crop = null; cropFor = key }
        val c = crop ?: fullCrop(f.w, f.h)
        sample(f, c)
        val t0 = System.nanoTime()
        // rewind() makes the tensor read the shared input buffer from position 0. Because that
        // buffer is reused on every call, detect must not run concurrently.
        val out = OnnxTensor.createTensor(
            env, input.rewind(), longArrayOf(1, SIZE.toLong(), SIZE.toLong(), 3)
        ).use { t -> session.run(mapOf(INPUT to t)).use { r ->
            @Suppress("UNCHECKED_CAST")
            (r.get(0).value as Array<Array<Array<FloatArray>>>)[0][0]     // [17][3] (y,x,skor)
        } }
        // The timing also covers tensor creation and copying the output, not just session.run.
        lastMs = (System.nanoTime() - t0) / 1e6f
        val x = FloatArray(17); val y = FloatArray(17); val s = FloatArray(17)
        for (i in 0 until 17) {
            // Output is relative to the square crop. For a 1280×720 frame the full crop is [0,
            // -280, 1280], so y = 0.5 maps to -280 + 640 = 360.
            y[i] = c[1] + out[i][0] * c[2]
            x[i] = c[0] + out[i][1] * c[2]
            s[i] = out[i][2]
        }
        val kp = Keypoints(x, y, s, f.w, f.h)
        // A crop built from this frame's keypoints is used by the next call.
        crop = if (track) nextCrop(kp) else null                // sonraki kare / sonraki takip karesi için
        return kp
    }

    /** Kareyi penceresine göre 192×192'ye bilineer yeniden örnekler: RGB [0,255] tamsayı girdi. */
    private fun sample(f: CamFrame, c: FloatArray) {
        val px = f.bgra; val w = f.w; val h = f.h
        // One model pixel covers step source pixels. The +.5/-.5 below maps pixel centres, so with
        // step = 2 and j = 0 it gives sy = c[1] + 0.5.
        val step = c[2] / SIZE
        var o = 0; val buf = input.array()
        for (j in 0 until SIZE) {
            val sy = c[1] + (j + .5f) * step - .5f
            val y0 = floor(sy).toInt(); val fy = sy - y0
            for (i in 0 until SIZE) {
                val sx = c[0] + (i + .5f) * step - .5f
                val x0 = floor(sx).toInt(); val fx = sx - x0
                var r = 0f; var g = 0f; var bl = 0f
                for (dy in 0..1) {                          // 2×2 bilineer, kenarda sıfır = siyah taşma
                    val yy = y0 + dy; if (yy < 0 || yy >= h) continue
                    val wy = if (dy == 0) 1 - fy else fy
                    for (dx in 0..1) {
                        val xx = x0 + dx; if (xx < 0 || xx >= w) continue
                        val k = wy * (if (dx == 0) 1 - fx else fx)
                        // Source is BGRA at 4 bytes per pixel. The and 0xFF reads bytes as
                        // unsigned 0..255.
                        val p = (yy * w + xx) * 4
                        bl += k * (px[p].toInt() and 0xFF)
                        g += k * (px[p + 1].toInt() and 0xFF)
                        r += k * (px[p + 2].toInt() and 0xFF)
                    }
                }
                // Rounds to the nearest value and writes R, G, B, swapping the BGRA source order.
                buf[o++] = (r + .5f).toInt(); buf[o++] = (g + .5f).toInt(); buf[o++] = (bl + .5f).toInt()
            }
        }
    }

    /**
     * Only the session is closed, and errors while closing are swallowed.
     */
    override fun close() { runCatching { session.close() } }

    companion object {
        const val SIZE = 192
        private const val INPUT = "input"   // INT32, [1,192,192,3] kanal-son (RGB)
        private const val MIN_CROP_SCORE = .2f

        fun load(threads: Int = defaultThreads()): MoveNet {
            val bytes = Res.bytes("/mocap/movenet_lightning.onnx") ?: error("model yok")
            val env = Ort.env
            val opt = OrtSession.SessionOptions().apply {
                setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
                setIntraOpNumThreads(threads); setInterOpNumThreads(1)
            }
            return MoveNet(opt.use { env.createSession(bytes, it) }, env)
        }

        // çekirdek sayısının yarısı, 2–4 arası
        fun defaultThreads(): Int =
            (Runtime.getRuntime().availableProcessors() / 2).coerceIn(2, 4)

        /** Tüm kareyi kapsayan ortalanmış kare: [x0, y0, kenar]. */
        fun fullCrop(w: Int, h: Int): FloatArray {
            val s = max(w, h).toFloat()
            // For 640×480 this gives [0, -80, 640]. Rows outside the frame are sampled as black.
            return floatArrayOf((w - s) / 2f, (h - s) / 2f, s)
        }

        /**
         * Bu keypointlerden bir SONRAKİ karenin kırpması: kalça merkezli kare pencere; yarıçap, omuz+kalça
         * yarıçapının 1.9 katı ile güvenilir noktaların yarıçapının 1.2 katının büyüğü. Gövde güvenilir
         * değilse ya da pencere çok büyük/küçükse kırpma yok (tam kare).
         */
        fun nextCrop(k: Keypoints): FloatArray? {
            val s = k.score
            // Needs at least one hip and one shoulder above the threshold. The centre still
            // averages both hips.
            if (!((s[11] > MIN_CROP_SCORE || s[12] > MIN_CROP_SCORE) &&
                (s[5] > MIN_CROP_SCORE || s[6] > MIN_CROP_SCORE))) return null
            val cx = (k.x[11] + k.x[12]) / 2f
            val cy = (k.y[11] + k.y[12]) / 2f
            var torso = 0f; var body = 0f
            for (i in intArrayOf(5, 6, 11, 12)) torso = max(torso, max(abs(cx - k.x[i]), abs(cy - k.y[i])))
            for (i in 0 until 17)
                if (s[i] > MIN_CROP_SCORE) body = max(body, max(abs(cx - k.x[i]), abs(cy - k.y[i])))
            var r = max(torso * 1.9f, body * 1.2f)
            r = min(r, maxOf(cx, k.w - cx, cy, k.h - cy))   // merkezin kenarlara en uzak mesafesiyle sınırla
            // Example: torso 100 and body 150 give r = max(190, 180) = 190, a 380 px window.
            if (r > max(k.w, k.h) / 2f || r < 8f) return null
            return floatArrayOf(cx - r, cy - r, r * 2f)
        }
    }
}
