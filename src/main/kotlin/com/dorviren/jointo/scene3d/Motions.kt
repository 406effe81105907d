/*
 * Resolves a source string and clip name into a HumanMotion, choosing the loader by form: a
 * "proc:" prefix builds a procedural motion, a ".j3m" suffix loads a capture clip through
 * MocapBridge, and anything else is looked up as a 3D asset with a human rig. Every outcome,
 * including null for failures, is memoized under "src#anim" in one map guarded by its own lock.
 * Procedural motions wrap a lambda in Proc, which layers a gesture over the neutral stand pose.
 */
package com.dorviren.jointo.scene3d

import java.io.File
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Hareket havuzu. Bir karakterin oynayacağı hareketler şu kaynaklardan gelir:
 *
 *  - `.j3m` uzantılı yakalama kaydı dosyaları.
 *  - Bir 3B varlığın kendi animasyon set'i; hedeflenen klip (yoksa adı
 *    eşleşen ya da tek klip) döner.
 *  - `"proc:wave"` / `"proc:nod"` — çalışma anında hesaplanan hareketler (IK +
 *    eklem dizmeleriyle).
 *
 * Çözülen hareketler (okunamayanlar için `null`) önbelleğe alınır.
 */
object Motions {

    /** Adı döngüsel bir harekete benziyorsa ve başlangıç/bitiş gibi tek seferlik değilse `true`. */
    fun looksLooping(n: String): Boolean {
        // A name needs at least one looping keyword and none of the one-shot words: "idle_loop"
        // gives true, while "walk_start" gives false because it contains "start".
        val s = n.lowercase(Locale.ROOT)
        return listOf("loop", "walk", "run", "jog", "sprint", "idle", "dance", "swim", "crouch_fwd", "wave", "talk", "cheer")
            .any { s.contains(it) } &&
            listOf("start", "end", "enter", "exit", "land", "death", "die").none { s.contains(it) }
    }

    /** Bir hareket kaynağını çözer. */
    fun get(src: String, anim: String): HumanMotion? {
        val key = "$src#$anim"
        // The check uses containsKey rather than a null test, so a source that failed stays cached
        // as null and is not retried until clear. The lock is released while the motion is
        // resolved, so two threads can resolve the same key at once, and the last write wins.
        synchronized(cache) { if (cache.containsKey(key)) return cache[key] }

        val motion: HumanMotion? = when {
            src.startsWith("proc:") -> procedural(src.removePrefix("proc:"))
            src.endsWith(".j3m", ignoreCase = true) -> runCatching {
                // A blank clip name falls back to the motion name "mocap".
                val name = anim.ifBlank { "mocap" }
                MocapMotion(name, MocapBridge.loadClip(File(src)))
            }.onFailure {
                System.err.println("Jointo 3B: yakalama kaydı okunamadı ($src): $it")
            }.getOrNull()
            else -> runCatching {
                // A null returned from this block yields null without logging, just like an
                // exception does.
                val asset = Assets3D.get(src) ?: return@runCatching null
                val rig = HumanRig.of(asset) ?: return@runCatching null
                // Clips are tried in this order: an exact anim lookup, then a case-insensitive
                // name match, then the asset's only clip if there is exactly one.
                val clip = asset.anim(anim)
                    ?: asset.animations.firstOrNull { it.name.equals(anim, ignoreCase = true) }
                    ?: asset.animations.singleOrNull()
                    ?: return@runCatching null
                AssetMotion(asset, clip, rig)
            }.onFailure {
                System.err.println("Jointo 3B: hareket okunamadı ($key): $it")
            }.getOrNull()
        }
        synchronized(cache) { cache[key] = motion }
        return motion
    }

    private val cache = HashMap<String, HumanMotion?>()

    /** Hareket önbelleğini boşaltır. */
    fun clear() { synchronized(cache) { cache.clear() } }

    /** Geçerli `proc:` adları. */
    val PROCEDURAL = listOf("wave", "stand", "nod", "clap")

    /**
     * For nod, the head angle is 0.28 times the sine clamped at -0.2. The head tilts up to 0.28
     * rad one way but only about 0.056 rad back, and two 0.8 s nods fit in one 1.6 s loop.
     */
    fun procedural(name: String): HumanMotion? = when (name) {
        "wave" -> Proc("wave", 2.0f, true) { t, p -> stand(t, p); wave(t, p) }
        "stand"-> Proc("stand", 4.0f, true) { t, p -> stand(t, p) }
        "nod"  -> Proc("nod", 1.6f, true) { t, p ->
            stand(t, p); p.set(HumanBone.HEAD, Quat.axisAngle(1f, 0f, 0f, 0.28f * sin(t * 2 * PI.toFloat() / 0.8f).coerceAtLeast(-0.2f)))
        }
        "clap" -> Proc("clap", 1.2f, true) { t, p -> stand(t, p); clap(t, p) }
        else   -> null
    }

    private class Proc(override val name: String, override val duration: Float,
                       override val loop: Boolean, val f: (Float, HumanPose) -> Unit) : HumanMotion {
        /**
         * The pose is cleared first so that bones this motion leaves unset keep no values from an
         * earlier sample.
         */
        override fun sample(t: Float, out: HumanPose) { out.clear(); f(t, out) }
    }

    // --- Nötr duruş ve prosedürel hareketler

    private fun stand(t: Float, p: HumanPose) {
        // Breathing has a 4 s period. The hips sink by 0.004*(breathe+1), reaching y = 0.992 at
        // the peak.
        val breathe = sin(t * 2 * PI.toFloat() / 4f)
        p.hips = Vec3(0f, 1f - 0.004f * (breathe + 1f), 0f)
        for (b in listOf(HumanBone.HIPS, HumanBone.SPINE, HumanBone.CHEST, HumanBone.UPPER_CHEST, HumanBone.NECK,
            HumanBone.HEAD, HumanBone.LEFT_UPPER_LEG, HumanBone.LEFT_LOWER_LEG, HumanBone.LEFT_FOOT,
            HumanBone.RIGHT_UPPER_LEG, HumanBone.RIGHT_LOWER_LEG, HumanBone.RIGHT_FOOT,
            HumanBone.LEFT_SHOULDER, HumanBone.RIGHT_SHOULDER)) p.set(b, Quat())
        p.set(HumanBone.CHEST, Quat.axisAngle(1f, 0f, 0f, -0.015f * breathe))
        p.aim(HumanBone.LEFT_UPPER_ARM, Vec3(0.18f, -1f, 0.02f))
        p.aim(HumanBone.RIGHT_UPPER_ARM, Vec3(-0.18f, -1f, 0.02f))
        p.aim(HumanBone.LEFT_LOWER_ARM, Vec3(0.1f, -1f, 0.18f))
        p.aim(HumanBone.RIGHT_LOWER_ARM, Vec3(-0.1f, -1f, 0.18f))
        // Each hand copies its forearm's rotation, which keeps the wrist straight.
        p.set(HumanBone.LEFT_HAND, p.get(HumanBone.LEFT_LOWER_ARM))
        p.set(HumanBone.RIGHT_HAND, p.get(HumanBone.RIGHT_LOWER_ARM))
    }

    private fun wave(t: Float, p: HumanPose) {
        val s = sin(t * 2 * PI.toFloat() / 0.7f)
        p.aim(HumanBone.RIGHT_UPPER_ARM, Vec3(-0.8f, 0.5f, 0.38f))
        // The forearm's x component swings between -0.75 and 0.15 every 0.7 s.
        val fore = Vec3(-0.3f + 0.45f * s, 1f, 0.42f)
        p.aim(HumanBone.RIGHT_LOWER_ARM, fore)
        p.aim(HumanBone.RIGHT_HAND, fore)
        p.set(HumanBone.HEAD, Quat.axisAngle(0f, 0f, 1f, -0.06f + 0.03f * s))
        p.set(HumanBone.UPPER_CHEST, Quat.axisAngle(0f, 0f, 1f, 0.04f))
    }

    private fun clap(t: Float, p: HumanPose) {
        // u runs from 1 down to 0 and back to 1 every 0.6 s. At u = 1 the forearm x components are
        // ∓0.7, the most inward point; at u = 0 they are ∓0.25.
        val u = 0.5f + 0.5f * cos(t * 2 * PI.toFloat() / 0.6f)
        p.aim(HumanBone.LEFT_UPPER_ARM, Vec3(0.35f, -0.5f, 0.75f))
        p.aim(HumanBone.RIGHT_UPPER_ARM, Vec3(-0.35f, -0.5f, 0.75f))
        p.aim(HumanBone.LEFT_LOWER_ARM, Vec3(-0.25f - 0.45f * u, 0.15f, 1f))
        p.aim(HumanBone.RIGHT_LOWER_ARM, Vec3(0.25f + 0.45f * u, 0.15f, 1f))
        p.set(HumanBone.LEFT_HAND, p.get(HumanBone.LEFT_LOWER_ARM))
        p.set(HumanBone.RIGHT_HAND, p.get(HumanBone.RIGHT_LOWER_ARM))
    }
}
