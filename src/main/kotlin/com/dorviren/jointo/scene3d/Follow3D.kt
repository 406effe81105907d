package com.dorviren.jointo.scene3d

import kotlin.math.exp

/**
 * Suivi de caméra : ressort amorti vers la cible + **anticipation** (cible poussée dans la
 * direction de la vélocité). On simule depuis t=0 (pas fixe) et on cache la trajectoire.
 */
object Follow3D {
    private const val HZ = 60
    private class Sim(val key: String, val xs: FloatArray, val ys: FloatArray, val zs: FloatArray)

    private val cache = HashMap<String, Sim>()

    /** Position de visée à [t], simulée depuis 0 et mémorisée. */
    fun target(m: SceneModel, ac: ActorModel, t: Float): Vec3 {
        val n = (t * HZ).toInt().coerceAtLeast(0)
        /**
         * The cache keeps one entry per actor id. A different model instance or a changed rev
         * makes the stored trajectory stale.
         */
        val key = "${System.identityHashCode(m)}:${m.rev}:${ac.id}"
        val sim = synchronized(cache) { cache[ac.id]?.takeIf { it.key == key && it.xs.size > n + 1 } }
            ?: simulate(m, ac, maxOf(n + 2, ((t + 12f) * HZ).toInt())).also {
                synchronized(cache) { cache[ac.id] = Sim(key, it.xs, it.ys, it.zs) }
            }
        /**
         * Interpolates between 60 Hz samples. For example, t=0.51 gives 30.6, so i=30 and f=0.6.
         */
        val i = minOf(n, sim.xs.size - 2)
        val f = (t * HZ - i).coerceIn(0f, 1f)
        return Vec3(sim.xs[i] + (sim.xs[i + 1] - sim.xs[i]) * f,
            sim.ys[i] + (sim.ys[i + 1] - sim.ys[i]) * f,
            sim.zs[i] + (sim.zs[i + 1] - sim.zs[i]) * f)
    }

    private fun simulate(m: SceneModel, ac: ActorModel, steps: Int): Sim {
        val sm = m.camera.followSmooth
        val lead = m.camera.followLead
        val dt = 1f / HZ
        // With smooth 0.5, w=8. Smooth at or below 0.01 disables the spring, and the camera snaps
        // to goal.
        val w = if (sm > 0.01f) 4f / sm else 0f
        val xs = FloatArray(steps); val ys = FloatArray(steps); val zs = FloatArray(steps)
        var p = hipAt(m, ac, 0f)
        var v = Vec3()
        // Starting prev at p makes the first velocity zero.
        var prev = p
        for (i in 0 until steps) {
            val t = i * dt
            val raw = hipAt(m, ac, t)
            val vel = (raw - prev) * HZ.toFloat()
            prev = raw
            // cible poussée par la vélocité horizontale (anticipation)
            val goal = Vec3(raw.x + vel.x * lead, raw.y, raw.z + vel.z * lead)
            if (w <= 0f) p = goal
            else {
                // Closed-form critically damped spring step. It stays stable for any w*dt.
                val x = p - goal
                val e = exp(-w * dt)
                val tmp = (v + x * w) * dt
                v = (v - tmp * w) * e
                p = goal + (x + tmp) * e
            }
            xs[i] = p.x; ys[i] = p.y; zs[i] = p.z
        }
        return Sim("", xs, ys, zs)
    }

    /** Purge le cache. */
    fun clear() { synchronized(cache) { cache.clear() } }

    /** Point suivi à t : position de l’acteur, à mi-hauteur de son centre. */
    private fun hipAt(m: SceneModel, ac: ActorModel, t: Float): Vec3 {
        val s = Scene3DEval.actorAt(m, ac, t)
        return Vec3(s.pos.x, s.center.y * 0.5f, s.pos.z)
    }
}
