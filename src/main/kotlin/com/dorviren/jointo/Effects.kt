/*
 * Turns a project's effect list into frame content that depends only on time, so any frame can be
 * evaluated in any order without state carried between frames. The `particles` method derives
 * every particle from the effect's seed, an index and time. `drawParticles` then draws those
 * particles in a glow pass and a texture pass, using paints pooled per thread. `filterWeight`
 * gives the eased envelope shared by the backdrop `ImageFilter` and the vignette and flash
 * overlays. `shake` sums offsets and rotation from all shake effects active at a time. `draw`
 * sends each remaining effect either to speed lines or to particles.
 */
package com.dorviren.jointo

import org.jetbrains.skia.BlendMode
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.ColorFilter
import org.jetbrains.skia.ColorMatrix
import org.jetbrains.skia.FilterMipmap
import org.jetbrains.skia.FilterMode
import org.jetbrains.skia.FilterTileMode
import org.jetbrains.skia.GradientStyle
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageFilter
import org.jetbrains.skia.MipmapMode
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Path
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Shader
import org.jetbrains.skia.Surface
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sin

/**
 * The effect catalogue: analytic particle systems + screen filters, evaluated
 * only from time. Particles are a pure function of (emitterSeed, index, time):
 * bursts use the index as a particle id, continuous systems key on the SPAWN
 * index, so the result is the same after seeks and editing.
 */
object Effects {

    // ---------- the one random source ----------
    private fun re(seed: Int, i: Int, k: Int): Float = FxRand.hash(seed, i, k)

    /** Fade in over the first 10% of life, out over the last 25%. */
    private fun fade(u: Float): Float =
        (u / 0.10f).coerceAtMost(1f) * ((1f - u) / 0.25f).coerceAtMost(1f)

    // ---------- particles (pure) ----------

    fun particles(e: Effect, t: Float, W: Float, H: Float): List<FxParticle> {
        // An effect with no preset, a non-particle preset, or a time before its start yields no
        // particles.
        val k = e.preset ?: return emptyList()
        if (!k.particles || t < e.start) return emptyList()
        val out = ArrayList<FxParticle>()
        val sd = e.seed
        val texs = k.textures

        // A burst ignores rate and end: a fixed set of 24 particles all start together, and each
        // particle's index is its identity.
        if (k == FxKind.BURST) {
            val n = 24
            for (i in 0 until n) {
                // Each particle's life is 0.75 to 1.25 times the effect's life. The lower or upper
                // bound is reached when the random value `re` is 0 or 1.
                val L = e.life * (0.75f + 0.5f * re(sd, i, 10))
                val age = t - e.start
                if (age < 0f || age > L) continue
                val u = age / L
                // The random draws are centred by subtracting 0.5, which scatters spawn points
                // across the effect's normalized w×h box around (x, y). The result is then scaled
                // to pixels by W and H.
                val px = (e.x + (re(sd, i, 0) - 0.5f) * e.w) * W
                val py = (e.y + (re(sd, i, 1) - 0.5f) * e.h) * H
                // Bursts spread evenly around the circle at `i*15` degrees, for example particle 6
                // at 90°. Each direction is jittered by up to ±7.5°.
                val base = i / n.toFloat() * 360f
                val ang = Math.toRadians(
                    (base + (re(sd, i, 2) - 0.5f) * 15f).toDouble())
                val sp = k.speedPx * e.speed * (0.6f + 0.8f * re(sd, i, 3))
                // Position is spawn point plus velocity times age, plus wind drift. Gravity adds
                // the usual ½·g·age² term on y.
                val x = px + cos(ang).toFloat() * sp * age + e.wind * age
                val y = py + sin(ang).toFloat() * sp * age + 0.5f * e.gravity * age * age
                val s = k.sizePx * e.size * (0.6f + 0.8f * re(sd, i, 4))
                val rot = re(sd, i, 5) * 360f
                // Texture choice is scaled by the texture count and clamped so that a random value
                // of exactly 1 still indexes the last texture.
                val ti = floor((re(sd, i, 7) * texs.size).toDouble()).toInt()
                    .coerceAtMost(texs.size - 1)
                out += FxParticle(x, y, s, fade(u), rot, 1f, texs[ti], e.tint)
            }
            return out
        }

        // Continuous systems: one particle per spawn index.
        val rate = e.rate.coerceAtLeast(0.01f)
        val lifeMax = e.life * 1.25f                    // longest possible life
        // Only spawns young enough to still be alive are visited. For example, rate 10, start 0,
        // life 2 and t 5 give lifeMax 2.5, so iLo = ceil(25) = 25 and iHi = floor(50) = 50: spawns
        // 25 through 50 inclusive.
        val iLo = ceil(((t - lifeMax - e.start) * rate).toDouble())
            .toInt().coerceAtLeast(0)
        // Clamping t to `end` stops new spawns after the effect ends, while earlier particles
        // finish their lives.
        val iHi = floor(((minOf(t, e.end) - e.start) * rate).toDouble()).toInt()
        if (iHi < iLo) return out
        // At most 4001 of the newest spawn indices are evaluated. Older indices are dropped even
        // if still alive.
        val capLo = maxOf(iLo, iHi - 4000)              // safety cap
        for (i in capLo..iHi) {
            // Spawn times are evenly spaced at `1/rate` seconds, so index i always maps to the
            // same particle however the playhead moved.
            val s0 = e.start + i.toFloat() / rate       // spawn time
            val L = e.life * (0.75f + 0.5f * re(sd, i, 10))
            val age = t - s0
            if (age < 0f || age > L) continue
            val u = age / L
            val px = (e.x + (re(sd, i, 0) - 0.5f) * e.w) * W
            val py = (e.y + (re(sd, i, 1) - 0.5f) * e.h) * H
            val ang = Math.toRadians(
                (e.angle + (re(sd, i, 2) - 0.5f) * e.spread).toDouble())
            val sp = k.speedPx * e.speed * (0.6f + 0.8f * re(sd, i, 3))
            // The sway phase is per particle, so neighbours do not sway in lockstep. Sway is a
            // horizontal sine offset added to x.
            val ph = re(sd, i, 8) * 2f * PI.toFloat()   // per-particle sway phase
            val swX = if (k.sway != 0f)
                k.sway * sin(2f * PI.toFloat() * age * k.swayHz + ph) else 0f
            val x = px + cos(ang).toFloat() * sp * age + e.wind * age + swX
            val y = py + sin(ang).toFloat() * sp * age + 0.5f * e.gravity * age * age
            // The size curve over normalized age u differs by kind. Smoke grows from 0.5× to 1.8×,
            // fire shrinks to 0.3×, and sparkle swells and vanishes as `sin(πu)`, peaking at u =
            // 0.5.
            val curve = when (k) {
                FxKind.RAIN -> 1f
                FxKind.SPARKLE -> sin(PI.toFloat() * u)
                FxKind.SMOKE -> 0.5f + 1.3f * u
                FxKind.FIRE -> 1f - 0.7f * u
                FxKind.HEARTS -> 0.3f + 0.7f * u
                FxKind.DUST -> 0.4f + 1.0f * u
                FxKind.CONFETTI -> 1f
                else -> 1f
            }
            val s = k.sizePx * e.size * (0.6f + 0.8f * re(sd, i, 4)) * curve
            // Smoke and dust fade linearly from their start alpha. Other kinds use the `fade`
            // envelope: for example u = 0.05 gives 0.5 and u = 0.9 gives 0.4.
            val alpha = when (k) {
                FxKind.SMOKE -> 0.7f * (1f - u)
                FxKind.DUST -> 0.8f * (1f - u)
                else -> fade(u)
            }
            // The base rotation is a random start angle, when the preset allows it, plus a spin
            // rate jittered by 0.5 to 1.5.
            var rot = (if (k.randomRot) re(sd, i, 5) * 360f else 0f) +
                k.rotSpeed * (0.5f + re(sd, i, 6)) * age
            var flip = 1f
            when (k) {
                // Hearts replace spin with a ±15° rocking at 1.5 Hz, using the same phase as their
                // sway.
                FxKind.HEARTS -> rot = 15f * sin(2f * PI.toFloat() * age * 1.5f + ph)
                FxKind.RAIN -> {                        // orient along velocity
                    val vx = cos(ang).toFloat() * sp + e.wind
                    val vy = sin(ang).toFloat() * sp + e.gravity * age
                    // The velocity includes the current gravity term, so falling drops tilt as
                    // they speed up. The 90° subtraction points the texture's vertical axis along
                    // the motion.
                    rot = Math.toDegrees(atan2(vy.toDouble(), vx.toDouble())).toFloat() - 90f
                }
                FxKind.CONFETTI -> {                    // tumble: horizontal flip
                    val w = 4f + 6f * re(sd, i, 6)
                    // The cosine of age drives a horizontal scale between -1 and 1, so confetti
                    // narrows and mirrors as if turning over. `drawTex` keeps this scale from
                    // collapsing to zero.
                    flip = cos(age * w)
                }
                else -> {}
            }
            // Tint 0 means "no tint" throughout this object. Fire forces it so the additive blend
            // keeps texture colours. Untinted confetti picks one of the five palette colours per
            // particle.
            val tint = when {
                k == FxKind.FIRE -> 0                   // untinted
                k == FxKind.CONFETTI && e.tint == 0 ->
                    FxKind.CONFETTI_PALETTE[
                        floor((re(sd, i, 9) * 5f).toDouble()).toInt().coerceAtMost(4)]
                else -> e.tint
            }
            val ti = floor((re(sd, i, 7) * texs.size).toDouble()).toInt()
                .coerceAtMost(texs.size - 1)
            out += FxParticle(x, y, s, alpha.coerceIn(0f, 1f), rot, flip,
                texs[ti], tint)
        }
        return out
    }

    // ---------- filters (pure smoothstep-eased weight) ----------

    fun filterWeight(e: Effect, t: Float): Float {
        // Effects with no duration, and times outside [start, end], carry no weight.
        val dur = e.end - e.start
        val u = t - e.start
        if (dur <= 0f || u < 0f || u > dur) return 0f
        // The weight's peak comes from the effect's size, limited to 1.5.
        val amt = e.size.coerceIn(0f, 1.5f)
        // A flash jumps to full strength at start and decays quadratically. Halfway through the
        // effect it is at a quarter of its amount.
        if (e.kind == FxKind.FLASH.key) return amt.coerceAtMost(1f) * (1f - u / dur).let { it * it }
        // The ease-in and ease-out ramps last 0.3 s, or a quarter of the duration when the effect
        // is shorter than 1.2 s.
        val f = kotlin.math.min(0.3f, dur / 4f)
        val env = if (f <= 0f) 1f
            else minOf(u / f, (dur - u) / f).coerceIn(0f, 1f)
        // The ramp is smoothstepped. For example, with dur 2 and u 0.15, the envelope is 0.5,
        // which smoothsteps to 0.5, giving `amt*0.5`.
        return amt * env * env * (3f - 2f * env)
    }

    /** Combined backdrop filter (blur/gray/sepia) as one ImageFilter; null
     *  when nothing is active. [px] scales the blur radius to pixels. */
    fun filterImage(p: Project, t: Float, px: Float): ImageFilter? {
        var blur = 0f
        var gray = 0f
        var sepia = 0f
        // Blur weights add across overlapping effects. Gray and sepia take the strongest single
        // weight, capped at 1.
        for (e in p.fx) {
            val k = e.preset ?: continue
            if (!k.filter) continue
            val w = filterWeight(e, t)
            if (w <= 0f) continue
            when (k) {
                FxKind.BLUR -> blur += 12f * w
                FxKind.GRAY -> gray = max(gray, w.coerceAtMost(1f))
                FxKind.SEPIA -> sepia = max(sepia, w.coerceAtMost(1f))
                else -> {}
            }
        }
        var img: ImageFilter? = null
        // At full weight the blur radius is 12 units times `px`. Totals of 0.05 or less are
        // skipped.
        if (blur > 0.05f) {
            val r = blur * px
            img = ImageFilter.makeBlur(r, r, FilterTileMode.CLAMP, null, null)
        }
        if (gray > 0f) {                                // luma matrix, mixed by weight
            val lum = floatArrayOf(
                0.2126f, 0.7152f, 0.0722f, 0f, 0f,
                0.2126f, 0.7152f, 0.0722f, 0f, 0f,
                0.2126f, 0.7152f, 0.0722f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f)
            // Each colour stage takes the previous filter as input, so the result is blur first,
            // then grayscale, then sepia.
            img = ImageFilter.makeColorFilter(
                ColorFilter.makeMatrix(ColorMatrix(*mix(lum, gray))), img, null)
        }
        if (sepia > 0f) {
            val sep = floatArrayOf(
                0.393f, 0.769f, 0.189f, 0f, 0f,
                0.349f, 0.686f, 0.168f, 0f, 0f,
                0.272f, 0.534f, 0.131f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f)
            img = ImageFilter.makeColorFilter(
                ColorFilter.makeMatrix(ColorMatrix(*mix(sep, sepia))), img, null)
        }
        return img
    }

    /**
     * Blends the identity colour matrix toward `m` by `a`: a = 0 leaves colours unchanged, a = 1
     * applies `m` fully, and 0.5 goes halfway.
     */
    private fun mix(m: FloatArray, a: Float): FloatArray {
        val id = floatArrayOf(
            1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f,
            0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f)
        return FloatArray(20) { id[it] + a * (m[it] - id[it]) }
    }

    /** Vignette + flash overlays. */
    fun drawFilterOverlays(c: Canvas, p: Project, t: Float) {
        val W = p.width.toFloat()
        val H = p.height.toFloat()
        for (e in p.fx) {
            val k = e.preset ?: continue
            // Only vignette and flash are painted here, each as a full-frame rectangle over
            // whatever is already drawn.
            if (k != FxKind.VIGNETTE && k != FxKind.FLASH) continue
            val w = filterWeight(e, t)
            if (w <= 0f) continue
            Paint().use { pt ->
                if (k == FxKind.FLASH) {
                    val a = (w.coerceIn(0f, 1f) * 255).toInt()
                    // The flash colour is the tint's RGB, or white when untinted, with alpha taken
                    // from the weight.
                    val rgb = if (e.tint != 0) e.tint and 0xFFFFFF else 0xFFFFFF
                    pt.color = (a shl 24) or rgb
                } else {
                    // Vignette: transparent center → dark edges.
                    val a = (0.75f * w.coerceAtMost(1.3f) * 255)
                        .toInt().coerceIn(0, 255)
                    // The gradient radius is half the frame diagonal, so the corners reach the
                    // darkest stop. The centre stays clear out to 55% of that radius.
                    val r = Math.hypot(W.toDouble(), H.toDouble()).toFloat() / 2f
                    pt.shader = (Shader.makeRadialGradient(
                        W / 2f, H / 2f, r,
                        intArrayOf(0x00000000.toInt(), 0x00000000,
                            (a shl 24)),
                        floatArrayOf(0f, 0.55f, 1f), GradientStyle.DEFAULT))
                }
                c.drawRect(Rect.makeXYWH(0f, 0f, W, H), pt)
            }
        }
    }

    /** Damped-noise camera shake, pixels + degrees (null = none). */
    fun shake(p: Project, t: Float): FloatArray? {
        var out: FloatArray? = null
        for (e in p.fx) {
            // Shakes are matched by key rather than by preset, and all active shakes add into one
            // result.
            if (e.kind != FxKind.SHAKE.key) continue
            val dur = e.end - e.start
            val u = t - e.start
            if (u < 0f || u > dur) continue
            // The envelope is exp(-3) ≈ 0.05 at the end of the shake. The 0.01 floor avoids
            // dividing by zero for a zero-length shake.
            val env = exp(-3f * u / max(0.01f, dur))    // ~95% decayed by end
            // The seed becomes a phase offset in [0, 9.99], so shakes with different seeds follow
            // different noise curves.
            val s = Math.floorMod(e.seed, 1000) / 100f
            val w = 2f * PI.toFloat() * e.freq * u
            // The array is created only when at least one shake is active, so callers can treat
            // null as no shake.
            val v = out ?: FloatArray(3).also { out = it }
            v[0] += e.amp * env * wobble(s, w)
            v[1] += e.amp * env * wobble(s, w + 100f)
            // The offsets 100 and 50 decorrelate x, y and rotation. Rotation amplitude is a fixed
            // 1.2° rather than `amp`.
            v[2] += 1.2f * env * wobble(s, w + 50f)     // degrees
        }
        return out
    }

    /** Smooth pseudo-random noise in [-1,1] (no per-frame jitter). */
    private fun wobble(s: Float, x: Float): Float =
        0.5f * sin(1.7f * x + s) + 0.3f * sin(3.1f * x + 2f * s) +
            0.2f * sin(5.3f * x + 3f * s)

    // ---------- drawing (pooled paints — no per-frame allocation churn) -------

    private class Paints {
        // These paints are mutated per draw. Keeping one set per thread lets threads render
        // concurrently without sharing paint state.
        val tex = Paint().apply { isAntiAlias = true }
        val glow = Paint().apply { isAntiAlias = true }
        val line = Paint().apply { isAntiAlias = true }
        val filters = HashMap<Int, ColorFilter>()
        // Modulate filters are cached per tint, with alpha forced opaque. Transparency comes from
        // the paint's alpha instead.
        fun filter(c: Int): ColorFilter = filters.getOrPut(c) {
            ColorFilter.makeBlend(c or 0xFF000000.toInt(), BlendMode.MODULATE)
        }
    }
    private val paints = ThreadLocal.withInitial { Paints() }
    private val sampling = FilterMipmap(FilterMode.LINEAR, MipmapMode.LINEAR)

    /** Soft white radial sprite — the glow bloom, multiplied by tint + alpha. */
    private val glowSprite: Image by lazy {
        // Built once on first use: a 96 px white disc whose alpha falls from the centre to
        // transparent at the rim.
        val n = 96
        val surf = Surface.makeRasterN32Premul(n, n)
        val paint = Paint().apply {
            shader = Shader.makeRadialGradient(
                n / 2f, n / 2f, n / 2f,
                intArrayOf(0xFFFFFFFF.toInt(), 0x00FFFFFF),
                null, GradientStyle(FilterTileMode.CLAMP, true, null))
        }
        surf.canvas.drawRect(Rect.makeWH(n.toFloat(), n.toFloat()), paint)
        surf.makeImageSnapshot()
    }

    /**
     * Draw every particle and speed-line effect active at [t]. [screen]
     * selects effects by their screen flag; null draws both kinds.
     */
    fun draw(c: Canvas, p: Project, t: Float, screen: Boolean? = null) {
        if (p.fx.isEmpty()) return
        val W = p.width.toFloat()
        val H = p.height.toFloat()
        for (e in p.fx) {
            if (screen != null && e.screen != screen) continue
            val k = e.preset ?: continue
            // Shake and filter presets are handled by `shake`, `filterImage` and
            // `drawFilterOverlays`, not drawn here.
            if (k == FxKind.SHAKE || k.filter) continue
            if (k == FxKind.SPEED) {
                speedLines(c, e, t, W, H)
                continue
            }
            drawParticles(c, e, k, t, W, H)
        }
    }

    private fun drawParticles(c: Canvas, e: Effect, k: FxKind, t: Float,
                              W: Float, H: Float) {
        val ps = particles(e, t, W, H)
        val pt = paints.get()
        // Fire draws with additive PLUS blending, so overlapping flames brighten. Other kinds draw
        // normally.
        val add = k == FxKind.FIRE
        val mode = if (add) BlendMode.PLUS else BlendMode.SRC_OVER

        // Burst shockwave: a one-shot expanding texture.
        if (k == FxKind.BURST) {
            val age = t - e.start
            // During the first 0.25 s the shockwave grows linearly to `sizePx*size*5.6` wide, and
            // its alpha falls as 1 − u².
            if (age in 0f..0.25f) {
                FxTextures.get("burst")?.let { tx ->
                    val u = age / 0.25f
                    val d = k.sizePx * e.size * 4f * 1.4f * u
                    pt.tex.colorFilter = if (e.tint != 0) pt.filter(e.tint) else null
                    pt.tex.alpha = ((1f - u * u) * 255).toInt().coerceIn(0, 255)
                    pt.tex.blendMode = BlendMode.SRC_OVER
                    drawTex(c, tx.img, e.x * W, e.y * H, d, 0f, 1f, pt.tex)
                }
            }
        }
        if (ps.isEmpty()) return

        // Glow pass: soft bloom under the cores.
        if (e.glow > 0f) {
            pt.glow.blendMode = mode
            for (q in ps) {
                val tx = FxTextures.get(q.tex) ?: continue
                // Untinted particles glow in their texture's average colour.
                val col = if (q.tint != 0) q.tint else tx.avg
                pt.glow.colorFilter = pt.filter(col)
                pt.glow.alpha = (0.35f * e.glow * q.alpha * 255)
                    .toInt().coerceIn(0, 255)
                // The glow sprite is 2.2 times the particle size across, and its alpha is 35% of
                // the particle's alpha scaled by the glow amount.
                val g = q.size * 2.2f / 2f
                c.drawImageRect(glowSprite,
                    Rect.makeWH(glowSprite.width.toFloat(), glowSprite.height.toFloat()),
                    Rect.makeLTRB(q.x - g, q.y - g, q.x + g, q.y + g),
                    sampling, pt.glow, false)
            }
        }

        // Core pass: the particle textures.
        pt.tex.blendMode = mode
        for (q in ps) {
            val tx = FxTextures.get(q.tex) ?: continue
            pt.tex.colorFilter = if (q.tint != 0) pt.filter(q.tint) else null
            pt.tex.alpha = (q.alpha * 255).toInt().coerceIn(0, 255)
            // Fully transparent or near-zero-size particles are skipped.
            if (pt.tex.alpha == 0 || q.size <= 0.05f) continue
            drawTex(c, tx.img, q.x, q.y, q.size, q.rot, q.flipX, pt.tex)
        }
        // The shared paint is reset so later users of the pooled texture paint start from plain
        // source-over with no tint.
        pt.tex.blendMode = BlendMode.SRC_OVER
        pt.tex.colorFilter = null
    }

    private fun drawTex(c: Canvas, img: Image, x: Float, y: Float, size: Float,
                        rot: Float, flipX: Float, paint: Paint) {
        // The image keeps its aspect ratio within a `size` box. For example, a 200×100 image at
        // size 50 draws 50×25.
        val m = maxOf(img.width, img.height).toFloat()
        val dw = size * img.width / m
        val dh = size * img.height / m
        c.save()
        c.translate(x, y)
        if (rot != 0f) c.rotate(rot)
        // Flip scales with magnitude below 0.02 become 0.02, so the matrix never becomes singular
        // mid-tumble.
        if (flipX != 1f) c.scale(if (kotlin.math.abs(flipX) < 0.02f) 0.02f else flipX, 1f)
        c.drawImageRect(img, Rect.makeWH(img.width.toFloat(), img.height.toFloat()),
            Rect.makeLTRB(-dw / 2f, -dh / 2f, dw / 2f, dh / 2f), sampling, paint, false)
        c.restore()
    }

    /** Radial speed lines around a point, re-rolled 12 times a second. */
    private fun speedLines(c: Canvas, e: Effect, t: Float, W: Float, H: Float) {
        if (t < e.start || t > e.end) return
        // Integer slots change every 1/12 s. Mixing the slot into the random key re-rolls every
        // ray per slot while keeping any moment reproducible.
        val slot = floor((t * 12f).toDouble()).toInt()      // ~12 re-rolls/sec
        // R is half the frame diagonal. Every ray ends at 1.3R, beyond the frame corners when the
        // centre is in the middle.
        val R = Math.hypot(W.toDouble(), H.toDouble()).toFloat() / 2f
        val cx = e.x * W
        val cy = e.y * H
        val pb = Path()                                     // one path for all rays
        for (j in 0 until 28) {
            val base = re(e.seed, j, slot * 31 + 1) * 360f
            val ang = Math.toRadians(base.toDouble())
            // Each ray starts between 0.55R and 0.8R from the centre, depending on the random
            // draw. This leaves the middle clear.
            val r0 = (0.55f + 0.25f * re(e.seed, j, slot * 31 + 2)) * R
            val r1 = R * 1.30f
            val w = (4f + 6f * re(e.seed, j, slot * 31 + 3)) * e.size
            val ca = cos(ang).toFloat()
            val sa = sin(ang).toFloat()
            // The perpendicular offset gives the ray's far end a width of w, so each ray is a thin
            // wedge tapering to a point at r0.
            val px = -sa * w / 2f
            val py = ca * w / 2f
            pb.moveTo(cx + ca * r0, cy + sa * r0)
            pb.lineTo(cx + ca * r1 + px, cy + sa * r1 + py)
            pb.lineTo(cx + ca * r1 - px, cy + sa * r1 - py)
            pb.closePath()
        }
        val pt = paints.get()
        pt.line.color = if (e.tint != 0) e.tint else 0xFFFFFFFF.toInt()
        pt.line.alpha = 216
        c.drawPath(pb, pt.line)
        pb.close()
    }

    /** Effect rect in canvas px (full-frame presets → whole frame). */
    fun area(e: Effect, W: Float, H: Float): FloatArray {
        val k = e.preset
        // Full-frame presets cover the whole canvas. Otherwise the rect is centred at (x, y) with
        // normalized size w×h, scaled to pixels.
        if (k?.fullFrame == true)
            return floatArrayOf(0f, 0f, W, H)
        return floatArrayOf((e.x - e.w / 2f) * W, (e.y - e.h / 2f) * H,
            (e.x + e.w / 2f) * W, (e.y + e.h / 2f) * H)
    }
}
