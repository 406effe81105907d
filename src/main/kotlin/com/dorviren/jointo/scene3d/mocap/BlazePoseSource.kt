package com.dorviren.jointo.scene3d.mocap

import com.dorviren.jointo.CamFrame
import com.dorviren.jointo.Keypoints
import com.dorviren.jointo.MoveNet

/**
 * [Pose3DSource]'ın BlazePose karşılığı: kare → [BlazePose] → [HumanoidSolver] →
 * insansı poz.
 */
class BlazePoseSource(
    val pose: BlazePose,
    val solver: HumanoidSolver,
) : Pose3DSource {

    @Volatile var lastResult: BlazePoseResult? = null
        private set

    // EMA telemetrisi.
    @Volatile var prepMs = 0f; private set
    @Volatile var lmMs = 0f; private set
    @Volatile var detMs = 0f; private set
    @Volatile var solveMs = 0f; private set
    @Volatile var totalMs = 0f; private set

    private var frames = 0
    private var t0 = -1L

    /** BlazePose'un yedek detektörü için ilk ihtiyaçta yüklenen MoveNet. */
    private var moveNet: MoveNet? = null

    init {
        // MoveNet is created only when BlazePose first asks for a fallback ROI, and close() frees
        // it only if that happened.
        pose.fallbackDetector = { f ->
            val mn = moveNet ?: MoveNet.load(2).also { moveNet = it }
            roiFromKeypoints(mn.detect(f, false))
        }
    }

    override fun next(frame: CamFrame): HumanoidPose? {
        val c0 = System.nanoTime()
        if (t0 < 0) t0 = frame.nanos
        // Seconds since the first frame after creation or reset; e.g. 2_500_000_000 ns later gives
        // 2.5.
        val t = (frame.nanos - t0) / 1e9   // saniye
        val r = try { pose.process(frame, t) } catch (e: Throwable) {
            // Çöken karede döngü ölmesin: boşa ver, bir sonraki kare gelsin.
            System.err.println("Jointo: 3B poz hatası: $e"); null
        }
        lastResult = r
        // With no result the solver holds the last pose, and the timing averages stay unchanged.
        val pose = if (r == null) solver.hold(t) else {
            val s0 = System.nanoTime()
            val p = solver.solve(r, t)
            solveMs = ema(solveMs, (System.nanoTime() - s0) / 1e6f)
            prepMs = ema(prepMs, r.prepMs)
            lmMs = ema(lmMs, r.lmMs)
            // Detection time is averaged only on frames where the detector actually ran.
            if (r.detected) detMs = ema(detMs, r.detMs)
            p
        }
        totalMs = ema(totalMs, (System.nanoTime() - c0) / 1e6f)
        frames++
        // Isınma sonrası sayaçları sıfırla.
        if (frames == WARMUP) { lmMs = 0f; prepMs = 0f; detMs = 0f; solveMs = 0f; totalMs = 0f }
        // Tam modelin LM süresi eşiği aşınca lite'a düş; geçiş başarılıysa yeni varyant baştan ölçülsün.
        if (autoLite && this.pose.variant == "full" && frames > 90
            && lmMs > liteAboveMs
        ) {
            // Reached only after frame 90 with the full model; clearing lmMs on success makes the
            // lite average start from its first sample.
            runCatching { this.pose.switchVariant("lite") }.onSuccess { lmMs = 0f }
        }
        return pose
    }

    /** Otomatik full→lite düşürme ve eşiği (LM ms). */
    var autoLite: Boolean = true
    var liteAboveMs: Float = 26f

    override fun reset() { pose.reset(); solver.reset(); t0 = -1; frames = 0 }

    override fun close() { pose.close(); moveNet?.close() }

    /**
     * An old value of 0 or less restarts the average with v; e.g. old 20, v 30 gives 21.
     */
    private fun ema(old: Float, v: Float) = if (old <= 0f) v else old * 0.9f + v * 0.1f

    companion object {
        /**
         * MoveNet anahtar noktalarından BlazePose ROI'si türet: merkez kalça ortası, yön
         * omuz(lar)a doğru, yarıçap eşik üstü noktaların en uzağının 1.15 katı. Kalçalardan
         * biri ya da iki omuz da eşik altındaysa, ya da omuz-kalça mesafesi çok kısaysa null.
         */
        fun roiFromKeypoints(k: Keypoints, minScore: Float = 0.25f): PoseRoi? {
            val s = k.score
            if (s[11] < minScore || s[12] < minScore || (s[5] < minScore && s[6] < minScore)) return null
            val cx = (k.x[11] + k.x[12]) / 2.0
            val cy = (k.y[11] + k.y[12]) / 2.0
            val shX = if (s[5] >= minScore && s[6] >= minScore) (k.x[5] + k.x[6]) / 2.0
                      else if (s[5] >= minScore) k.x[5].toDouble() else k.x[6].toDouble()
            val shY = if (s[5] >= minScore && s[6] >= minScore) (k.y[5] + k.y[6]) / 2.0
                      else if (s[5] >= minScore) k.y[5].toDouble() else k.y[6].toDouble()
            val dist = Math.hypot(shX - cx, shY - cy)
            // Guards the division by dist below; the limit is in keypoint coordinate units.
            if (dist < 4.0) return null
            var maxR = 0.0
            // Needs at least 17 scores and coordinates.
            for (i in 0..16) if (s[i] >= minScore) maxR = maxOf(maxR, Math.hypot(k.x[i] - cx, k.y[i] - cy))
            val r = maxR * 1.15
            return BlazePose.roiFrom(cx, cy, cx + (shX - cx) / dist * r, cy + (shY - cy) / dist * r)
        }

        private const val WARMUP = 30   // bu kareden sonra ölçümler sıfırlanır

        fun open(variant: String = "full", threads: Int = BlazePose.defaultThreads(),
                 solver: HumanoidSolver = HumanoidSolver()) =
            BlazePoseSource(BlazePose.load(variant, threads), solver)
    }
}
