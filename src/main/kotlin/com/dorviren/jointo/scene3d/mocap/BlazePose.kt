/*
 * Estimates a body pose from camera frames with two ONNX Runtime models: a detector run on a
 * letterboxed square of the frame, then a landmark model run on a rotated square region. Each
 * successful landmark pass derives the next region from two smoothed extra keypoints and stores
 * it, so later calls to process skip detection until tracking is lost or reset is called. The
 * input buffers, the stored region and the four filters persist between calls, so frames should go
 * through process one at a time, in order. load builds an instance and close releases both
 * sessions.
 */
package com.dorviren.jointo.scene3d.mocap

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import com.dorviren.jointo.CamFrame
import com.dorviren.jointo.Ort
import java.nio.FloatBuffer
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Built only through load; the instance owns both sessions and releases them in close.
 */
class BlazePose private constructor(
    private val env: OrtEnvironment,
    private val detector: OrtSession,
    private var landmark: OrtSession,
    variant: String,
    private val threads: Int,
) : AutoCloseable {

    /**
     * Changed only by switchVariant, after the new landmark session has been created.
     */
    var variant: String = variant
        private set

    /**
     * Filled through its backing array by sample, so the position stays at zero and rewind only
     * resets it for createTensor.
     */
    private val detIn = FloatBuffer.allocate(1 * DET * DET * 3)
    private val lmIn = FloatBuffer.allocate(1 * LM * LM * 3)
    /**
     * Null makes the next process call run detection; set by runLandmarks, cleared on low presence
     * and by reset.
     */
    private var roi: PoseRoi? = null
    /**
     * One filter per coordinate (x and y of two keypoints), each fed the value divided by the
     * frame's longer side.
     */
    private val aux = Array(4) { OneEuro1(AUX_MIN_CUTOFF, AUX_BETA, 1.0) }

    /**
     * Consulted only when detect finds nothing; a thrown exception is logged and counts as no
     * detection.
     */
    var fallbackDetector: ((CamFrame) -> PoseRoi?)? = null

    fun reset() {
        roi = null
        aux.forEach { it.reset() }
    }

    fun switchVariant(v: String) {
        if (v == variant) return
        // The new session is created before the old one is closed, so a failing load throws and
        // leaves the current model and variant in place.
        val fresh = createSession(env, "/mocap3d/pose_landmark_$v.onnx", threads)
        runCatching { landmark.close() }
        landmark = fresh
        variant = v
    }

    /**
     * Uses the stored region if any, otherwise detects; if a stored region fails the presence
     * check, it redetects once in the same frame.
     */
    fun process(f: CamFrame, tSec: Double): BlazePoseResult? {
        var detMs = 0f
        var detected = false
        val r = roi ?: run {
            val t0 = System.nanoTime()
            val d = detectAny(f) ?: return null
            detMs = (System.nanoTime() - t0) / 1e6f
            detected = true
            d
        }
        val res = runLandmarks(f, r, detMs, detected, tSec)
        // The !detected check stops a second detection when this frame's own detection already
        // failed at the landmark stage.
        if (res == null && !detected) {
            reset()
            val t0 = System.nanoTime()
            val d = detectAny(f) ?: return null
            // Reported detection time covers only the retry, since detMs is still zero on this
            // path.
            return runLandmarks(f, d, detMs + (System.nanoTime() - t0) / 1e6f, true, tSec)
        }
        return res
    }

    private fun detectAny(f: CamFrame): PoseRoi? {
        return detect(f) ?: fallbackDetector?.let {
            runCatching { it(f) }
                .onFailure { e -> System.err.println("Jointo: yedek algılayıcı: $e") }
                .getOrNull()
        }
    }

    fun detect(f: CamFrame): PoseRoi? {
        // Letterboxes to a square of the longer side: a 640x480 frame gives s=640, ox=0, oy=-80,
        // so 80 rows above and below lie outside the frame.
        val s = kotlin.math.max(f.w, f.h).toDouble()
        val ox = (f.w - s) / 2
        val oy = (f.h - s) / 2
        // Maps bytes 0..255 to -1..1; samples outside the frame contribute nothing and so come out
        // as -1.
        sampleAxisAligned(f, ox, oy, s, DET, detIn, -1f, 1f / 127.5f)
        val shape = longArrayOf(1, DET.toLong(), DET.toLong(), 3)
        val (boxes, scores) = detIn.rewind().let { b ->
            OnnxTensor.createTensor(env, b, shape).use { input ->
                detector.run(mapOf("image" to input)).use { out ->
                    val bb = (out["boxes"].get() as OnnxTensor).floatBuffer
                        .let { FloatArray(it.remaining()).also { a -> it.get(a) } }
                    val ss = (out["scores"].get() as OnnxTensor).floatBuffer
                        .let { FloatArray(it.remaining()).also { a -> it.get(a) } }
                    Pair(bb, ss)
                }
            }
        }
        var best = -1
        var bestS = 0.0
        for (i in 0 until ANCHORS.size / 2) {
            // The logit is clamped to ±100 before the sigmoid.
            val sc = sigmoid(scores[i].toDouble().coerceIn(-100.0, 100.0))
            if (sc > bestS) { bestS = sc; best = i }
        }
        if (best < 0 || bestS < DET_MIN_SCORE) return null
        // Weighted blend of all confident boxes overlapping the best one
        val bb = decode(boxes, best)
        // Holds the 12 decoded values, each weighted by its score, for every confident box whose
        // IoU with the best box is at least 0.3.
        val acc = DoubleArray(12)
        var wsum = 0.0
        for (i in 0 until ANCHORS.size / 2) {
            val sc = sigmoid(scores[i].toDouble().coerceIn(-100.0, 100.0))
            if (sc < DET_MIN_SCORE) continue
            val d = decode(boxes, i)
            if (iou(bb, d) < 0.3) continue
            for (k in 0 until 12) acc[k] += d[k] * sc
            wsum += sc
        }
        for (k in 0 until 12) acc[k] /= wsum
        // Values 4..7 are the first two keypoints in normalised square units; scaling by s and
        // adding the offset returns frame pixels, e.g. 0.5 with ox=0, s=640 gives 320.
        val s0 = detectPx(ox, s, acc[4]); val s1 = detectPy(oy, s, acc[5])
        val s2 = detectPx(ox, s, acc[6]); val s3 = detectPy(oy, s, acc[7])
        return roiFrom(s0, s1, s2, s3)
    }

    private fun detectPx(ox: Double, s: Double, v: Double) = ox + v * s
    private fun detectPy(oy: Double, s: Double, v: Double) = oy + v * s

    /**
     * Each anchor has 12 outputs: centre, size and four keypoints; offsets are in detector pixels,
     * so dividing by 224 and adding the anchor centre gives normalised positions, e.g. 22.4 at
     * ax=0.5 gives 0.6.
     */
    private fun decode(b: FloatArray, i: Int): DoubleArray {
        val ax = ANCHORS[i * 2]; val ay = ANCHORS[i * 2 + 1]; val o = i * 12
        return DoubleArray(12).also {
            it[0] = b[o] / DET.toDouble() + ax; it[1] = b[o + 1] / DET.toDouble() + ay
            it[2] = b[o + 2] / DET.toDouble(); it[3] = b[o + 3] / DET.toDouble()
            for (k in 0 until 4) {
                it[4 + k * 2] = b[o + 4 + k * 2] / DET.toDouble() + ax
                it[5 + k * 2] = b[o + 5 + k * 2] / DET.toDouble() + ay
            }
        }
    }

    /**
     * Boxes are centre/size; returns 0 when the union area is not positive.
     */
    private fun iou(a: DoubleArray, b: DoubleArray): Double {
        val ax0 = a[0] - a[2] / 2; val ax1 = a[0] + a[2] / 2
        val ay0 = a[1] - a[3] / 2; val ay1 = a[1] + a[3] / 2
        val bx0 = b[0] - b[2] / 2; val bx1 = b[0] + b[2] / 2
        val by0 = b[1] - b[3] / 2; val by1 = b[1] + b[3] / 2
        val iw = (kotlin.math.min(ax1, bx1) - kotlin.math.max(ax0, bx0)).coerceAtLeast(0.0)
        val ih = (kotlin.math.min(ay1, by1) - kotlin.math.max(ay0, by0)).coerceAtLeast(0.0)
        val inter = iw * ih
        val u = a[2] * a[3] + b[2] * b[3] - inter
        return if (u <= 0) 0.0 else inter / u
    }

    private fun runLandmarks(f: CamFrame, r: PoseRoi, detMs: Float, detected: Boolean, tSec: Double): BlazePoseResult? {
        val t0 = System.nanoTime()
        sampleRotated(f, r, LM, lmIn)
        val t1 = System.nanoTime()
        val shape = longArrayOf(1, LM.toLong(), LM.toLong(), 3)
        val (lm, world, flag) = lmIn.rewind().let { b ->
            OnnxTensor.createTensor(env, b, shape).use { input ->
                landmark.run(mapOf("image" to input)).use { out ->
                    val a = (out["landmarks"].get() as OnnxTensor).floatBuffer
                        .let { buf -> FloatArray(buf.remaining()).also { buf.get(it) } }
                    val w = (out["world"].get() as OnnxTensor).floatBuffer
                        .let { buf -> FloatArray(buf.remaining()).also { buf.get(it) } }
                    val p = (out["presence"].get() as OnnxTensor).floatBuffer.get(0)
                    Triple(a, w, p)
                }
            }
        }
        val lmMs = (System.nanoTime() - t1) / 1e6f
        val prepMs = (t1 - t0) / 1e6f
        // Low presence clears the stored region so the next call detects again.
        if (flag < PRESENCE_MIN) { roi = null; return null }

        val c = cos(r.rot); val s = sin(r.rot)
        val img = FloatArray(33 * 3); val wl = FloatArray(33 * 3)
        val vis = FloatArray(33); val pres = FloatArray(33)
        val all = DoubleArray(NUM_LM * 2)
        for (i in 0 until NUM_LM) {
            // Each landmark has 5 values (x, y, z, visibility, presence) in 256-pixel units; u and
            // v are centred to -0.5..0.5 and then rotated and scaled by the region, e.g. x=128
            // gives u=0, the region centre.
            val u = lm[i * 5] / LM.toDouble() - 0.5; val v = lm[i * 5 + 1] / LM.toDouble() - 0.5
            all[i * 2] = r.cx + (c * u - s * v) * r.size
            all[i * 2 + 1] = r.cy + (s * u + c * v) * r.size
            // Only the first 33 points are returned; the remaining ones feed the next region.
            if (i < 33) {
                img[i * 3] = all[i * 2].toFloat()
                img[i * 3 + 1] = all[i * 2 + 1].toFloat()
                // Depth is scaled by the region size, like x and y.
                img[i * 3 + 2] = (lm[i * 5 + 2] / LM.toDouble() * r.size).toFloat()
                vis[i] = sigmoid(lm[i * 5 + 3].toDouble()).toFloat()
                pres[i] = sigmoid(lm[i * 5 + 4].toDouble()).toFloat()
                val wx = world[i * 3].toDouble(); val wy = world[i * 3 + 1].toDouble()
                // World points are rotated by the region angle about the z axis; z is copied
                // unchanged.
                wl[i * 3] = (c * wx - s * wy).toFloat()
                wl[i * 3 + 1] = (s * wx + c * wy).toFloat()
                wl[i * 3 + 2] = world[i * 3 + 2]
            }
        }
        // Smooth the two auxiliary keypoints that seed the next frame's ROI
        val n = maxOf(f.w, f.h).toDouble()
        val ds = DoubleArray(4)
        // Indices 66..69 are x and y of points 33 and 34; filtering in normalised units keeps the
        // filter settings independent of resolution.
        for (i in 0 until 4) ds[i] = aux[i].filter(all[66 + i] / n, tSec) * n
        roi = roiFrom(ds[0], ds[1], ds[2], ds[3])
        return BlazePoseResult(f.w, f.h, img, wl, vis, pres, flag, r, detected,
            detMs, prepMs, lmMs)
    }

    /**
     * Each close is wrapped separately so a failure in one still runs the other.
     */
    override fun close() { runCatching { landmark.close() }; runCatching { detector.close() } }

    companion object {
        const val DET = 224
        const val LM = 256
        private const val NUM_LM = 39
        private const val DET_MIN_SCORE = 0.4
        private const val PRESENCE_MIN = 0.5f
        private const val AUX_MIN_CUTOFF = 0.05
        private const val AUX_BETA = 20.0

        // Anchor centres (x, y pairs) of the detector's SSD grid
        private val ANCHORS: DoubleArray by lazy {
            // Consecutive equal strides share one grid: stride 8 gives 28x28x2=1568 anchors, 16
            // gives 14x14x2=392 and the three 32s give 7x7x6=294, 2254 pairs in all.
            val strides = intArrayOf(8, 16, 32, 32, 32)
            val list = ArrayList<Double>()
            var layer = 0
            while (layer < strides.size) {
                var last = layer
                while (last < strides.size && strides[last] == strides[layer]) last++
                val count = last - layer
                val fm = DET / strides[layer]
                val perCell = count * 2
                for (y in 0 until fm) for (x in 0 until fm) repeat(perCell) {
                    list.add((x + 0.5) / fm); list.add((y + 0.5) / fm)
                }
                layer = last
            }
            check(list.size == 4508) { "çapa sayısı: ${list.size / 2}" }
            list.toDoubleArray()
        }

        // ROI centred on the first point, rotated towards the second, angle wrapped to [-PI, PI)
        fun roiFrom(x0: Double, y0: Double, x1: Double, y1: Double): PoseRoi {
            // Negating dy makes image-up positive, so a second point straight above the first
            // gives rot=0.
            var rot = PI / 2 - atan2(-(y1 - y0), x1 - x0)
            // Wraps into [-PI, PI): 3.5 becomes 3.5-2PI, about -2.78.
            rot -= 2 * PI * floor((rot + PI) / (2 * PI))
            // Side is 2.5 times the distance between the points, e.g. 100 px gives a 250 px
            // square.
            return PoseRoi(x0, y0, 2.0 * hypot(x1 - x0, y1 - y0) * 1.25, rot)
        }

        // Bilinear sampling of the BGRA frame into an n x n RGB float buffer
        private inline fun sample(
            f: CamFrame, n: Int, out: FloatBuffer, bias: Float, scale: Float,
            map: (Int, Int, DoubleArray) -> Unit,
        ) {
            // Reads 4 bytes per pixel in B, G, R, A order and writes interleaved R, G, B per
            // output pixel, row by row.
            val px = f.bgra; val w = f.w; val h = f.h
            val a = out.array()
            var o = 0
            val xy = DoubleArray(2)
            for (j in 0 until n) for (i in 0 until n) {
                map(i, j, xy)
                val sx = xy[0]; val sy = xy[1]
                // floor rather than truncation keeps negative coordinates correct, e.g. -0.3 gives
                // -1 and fx 0.7.
                val x0 = floor(sx).toInt(); val y0 = floor(sy).toInt()
                val fx = (sx - x0).toFloat(); val fy = (sy - y0).toFloat()
                var r = 0f; var g = 0f; var b = 0f
                // Fast path when all four neighbours are inside the frame.
                if (x0 >= 0 && y0 >= 0 && x0 + 1 < w && y0 + 1 < h) {
                    val p00 = (y0 * w + x0) * 4; val p10 = p00 + 4
                    val p01 = p00 + w * 4; val p11 = p01 + 4
                    val w00 = (1 - fx) * (1 - fy); val w10 = fx * (1 - fy)
                    val w01 = (1 - fx) * fy; val w11 = fx * fy
                    b = (px[p00].toInt() and 0xff) * w00 + (px[p10].toInt() and 0xff) * w10 +
                            (px[p01].toInt() and 0xff) * w01 + (px[p11].toInt() and 0xff) * w11
                    g = (px[p00 + 1].toInt() and 0xff) * w00 + (px[p10 + 1].toInt() and 0xff) * w10 +
                            (px[p01 + 1].toInt() and 0xff) * w01 + (px[p11 + 1].toInt() and 0xff) * w11
                    r = (px[p00 + 2].toInt() and 0xff) * w00 + (px[p10 + 2].toInt() and 0xff) * w10 +
                            (px[p01 + 2].toInt() and 0xff) * w01 + (px[p11 + 2].toInt() and 0xff) * w11
                } else {
                    // Edge path: only in-frame neighbours add weight, so out-of-frame parts blend
                    // toward zero.
                    for (dy in 0..1) {
                        val yy = y0 + dy
                        if (yy < 0 || yy >= h) continue
                        val wy = if (dy == 0) 1 - fy else fy
                        for (dx in 0..1) {
                            val xx = x0 + dx
                            if (xx < 0 || xx >= w) continue
                            val k = wy * (if (dx == 0) 1 - fx else fx)
                            val p = (yy * w + xx) * 4
                            b += (px[p].toInt() and 0xff) * k
                            g += (px[p + 1].toInt() and 0xff) * k
                            r += (px[p + 2].toInt() and 0xff) * k
                        }
                    }
                }
                a[o++] = bias + r * scale
                a[o++] = bias + g * scale
                a[o++] = bias + b * scale
            }
        }

        internal fun sampleAxisAligned(
            f: CamFrame, ox: Double, oy: Double, s: Double, n: Int,
            out: FloatBuffer, bias: Float, scale: Float,
        ) = sample(f, n, out, bias, scale) { i, j, xy ->
            xy[0] = ox + (i + 0.5) * s / n - 0.5
            xy[1] = oy + (j + 0.5) * s / n - 0.5
        }

        internal fun sampleRotated(f: CamFrame, r: PoseRoi, n: Int, out: FloatBuffer) {
            val c = cos(r.rot); val s = sin(r.rot)
            // Scales to 0..1 with no bias.
            sample(f, n, out, 0f, 1f / 255f) { i, j, xy ->
                val u = ((i + 0.5) / n - 0.5) * r.size
                val v = ((j + 0.5) / n - 0.5) * r.size
                // Same rotation as runLandmarks uses to map results back, so both directions
                // agree.
                xy[0] = r.cx + c * u - s * v - 0.5
                xy[1] = r.cy + s * u + c * v - 0.5
            }
        }

        private fun sigmoid(x: Double) = 1.0 / (1.0 + exp(-x))

        private fun createSession(env: OrtEnvironment, path: String, threads: Int): OrtSession {
            // A missing resource throws IllegalStateException through error.
            val bytes = BlazePose::class.java.getResourceAsStream(path)?.use { it.readBytes() }
                ?: error("model yok: $path")
            return env.createSession(bytes, OrtSession.SessionOptions().apply {
                setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
                setIntraOpNumThreads(threads)
                setInterOpNumThreads(1)
            })
        }

        /**
         * Half the cores, clamped: 16 cores give 6, 2 cores give 2.
         */
        fun defaultThreads(): Int =
            (Runtime.getRuntime().availableProcessors() / 2).coerceIn(2, 6)

        fun load(variant: String = "full", threads: Int = defaultThreads()): BlazePose {
            val env = Ort.env
            val det = createSession(env, "/mocap3d/pose_detection.onnx", threads)
            val lmOrNull = runCatching {
                createSession(env, "/mocap3d/pose_landmark_$variant.onnx", threads)
            }
            // If the landmark model fails to load, the detector session is closed before the
            // exception is rethrown.
            lmOrNull.exceptionOrNull()?.let { det.close(); throw it }
            return BlazePose(env, det, lmOrNull.getOrThrow(), variant, threads)
        }
    }
}
