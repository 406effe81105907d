package com.dorviren.jointo.scene3d.mocap

/**
 * Records timestamped [HumanoidPose]s and converts the recording into a [HumanoidClip] at
 * finish.
 *
 * [finish] resamples the irregular stream to a uniform [fps], keeps the quaternion tracks
 * hemisphere-continuous, then optionally drops redundant samples via Douglas-Peucker, using
 * the interpolation error between segment endpoints (quaternion angle for rotations,
 * distance for the root position).
 */
class MocapRecorder(val fps: Int = 30,
                    val tolDeg: Double = 0.75,
                    val tolM: Double = 0.004) {

    private val poses = ArrayList<HumanoidPose>()

    val size: Int get() = poses.size

    /** Poses not later than the last recorded one are ignored. */
    fun add(p: HumanoidPose) {
        // Timestamps must strictly increase, so a duplicate or out-of-order pose is dropped. This
        // keeps every pose segment's length positive.
        if (poses.isNotEmpty() && p.t <= poses.last().t) return
        poses += p
    }

    fun clear() = poses.clear()

    /**
     * Produce the finished clip, resampled to a uniform timebase, or null with fewer than two
     * poses. If [reduce] is set (the default), the tracks are reduced with Douglas-Peucker
     * spatial/angular error metrics; pass `reduce = false` to get the uniformly sampled
     * tracks unchanged.
     */
    fun finish(reduce: Boolean = true): HumanoidClip? {
        // With strictly rising times, two poses always give dur > 0.
        if (poses.size < 2) return null
        val t0 = poses.first().t
        val dur = poses.last().t - t0

        // Uniform timebase, relative to the first pose.
        val n = (dur * fps).toInt() + 1
        // Truncation keeps the last sample at or before dur. For example, dur 1.0 s at 30 fps
        // gives 31 samples at 0, 1/30, …, 1.0.
        val times = DoubleArray(n) { it / fps.toDouble() }

        // Bones present over the clip.
        val bones = poses.flatMap { it.local.keys }.toSortedSet()

        // Resample all signals to the uniform timebase via plain linear/slerp search.
        var j = 0
        val sampled = times.map { tt ->
            val t = tt + t0
            // The sample times ascend, so the segment index only moves forward and the whole
            // resample is a single pass. Stopping at size - 2 keeps j + 1 a valid pose.
            while (j < poses.size - 2 && poses[j + 1].t < t) j++
            val a = poses[j]; val b = poses[(j + 1).coerceAtMost(poses.size - 1)]
            val k = if (b.t > a.t) ((t - a.t) / (b.t - a.t)).coerceIn(0.0, 1.0) else 0.0
            val root = a.root.lerp(b.root, k)
            val rootRot = Quat.slerp(a.rootRot, b.rootRot, k)
            // A bone that is missing from a pose is treated as identity for that pose.
            val loc = bones.associateWith { bn ->
                Quat.slerp(a.local[bn] ?: Quat.IDENTITY, b.local[bn] ?: Quat.IDENTITY, k)
            }
            Triple(root, rootRot, loc)
        }

        // Build per-signal tracks with hemisphere continuity, then reduce.
        val rootTrack = Vec3Track(times, sampled.map { it.first })
        val rrTrack = QuatTrack("hips", times, finishContinuous(sampled.map { it.second }))
        val locTracks = LinkedHashMap<String, QuatTrack>()
        for (bn in bones) {
            // Every sampled map holds every bone, so the lookup never fails.
            locTracks[bn] = QuatTrack(bn, times, finishContinuous(sampled.map { it.third[bn]!! }))
        }

        if (!reduce) return HumanoidClip(fps, dur, rootTrack, rrTrack, locTracks)

        fun reduceQuat(tr: QuatTrack): QuatTrack {
            val nK = tr.times.size
            if (nK < 3) return tr
            val keep = keep(nK, { a, b, i ->
                // angle between slerp(a,b,alpha_i) and v[i] (spatial metric)
                val alpha = (tr.times[i] - tr.times[a]) / (tr.times[b] - tr.times[a])
                val base = Quat.slerp(tr.values[a], tr.values[b], alpha)
                Quat.angleBetween(base, tr.values[i])
            }, tolDeg.let { Math.toRadians(it) })
            return QuatTrack(tr.bone, tr.times.filterIndexed { i, _ -> keep[i] }.toDoubleArray(),
                tr.values.filterIndexed { i, _ -> keep[i] })
        }

        fun reduceVec(tr: Vec3Track): Vec3Track {
            val nK = tr.times.size
            if (nK < 3) return tr
            val keep = keep(nK, { a, b, i ->
                val alpha = (tr.times[i] - tr.times[a]) / (tr.times[b] - tr.times[a])
                val base = tr.values[a].lerp(tr.values[b], alpha)
                (base - tr.values[i]).length()
            }, tolM)
            return Vec3Track(tr.times.filterIndexed { i, _ -> keep[i] }.toDoubleArray(),
                tr.values.filterIndexed { i, _ -> keep[i] })
        }

        // Each track is reduced on its own, so tracks can end up with different key times.
        return HumanoidClip(fps, dur, reduceVec(rootTrack), reduceQuat(rrTrack),
            locTracks.mapValues { reduceQuat(it.value) })
    }

    /** Douglas-Peucker over a custom error metric; always keeps endpoints. */
    private fun keep(n: Int, err: (a: Int, b: Int, i: Int) -> Double, tol: Double): BooleanArray {
        val keep = BooleanArray(n); keep[0] = true; keep[n - 1] = true
        val stack = ArrayDeque<Pair<Int, Int>>()
        stack.addLast(0 to n - 1)
        while (stack.isNotEmpty()) {
            val (a, b) = stack.removeLast()
            // Starting at tol means only error strictly above tol splits the span. A span whose
            // samples are all within tol keeps just its endpoints.
            var best = -1; var bestE = tol
            for (i in a + 1 until b) {
                val e = err(a, b, i)
                if (e > bestE) { bestE = e; best = i }
            }
            if (best >= 0) {
                keep[best] = true
                // Push order doesn't matter because the result is only a flag array.
                stack.addLast(a to best); stack.addLast(best to b)
            }
        }
        return keep
    }

    private fun finishContinuous(qs: List<Quat>): List<Quat> {
        val out = ArrayList<Quat>(qs.size)
        // q and -q are the same rotation. Flipping keeps each dot product with the previous sample
        // non-negative, so slerp and the angle error follow the short arc.
        for (q in qs) out += if (out.isNotEmpty() && out.last().dot(q) < 0) q.neg() else q
        return out
    }
}
