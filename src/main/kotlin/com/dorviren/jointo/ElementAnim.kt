package com.dorviren.jointo

import com.dorviren.jointo.gfx.Matrix
import com.dorviren.jointo.gfx.RectF
import java.text.BreakIterator
import java.util.IdentityHashMap
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Math + twin-identity for element animation. Everything here is either
 * pure (eval, easings, previewSpan) or read-only over a Project (boxes,
 * twins).
 */
object ElementAnim {

    /** Slide travel distance as a fraction of the smaller canvas side. */
    const val SLIDE_K = 0.30f
    /** Bounce drop as a fraction of the smaller canvas side. */
    const val BOUNCE_K = 0.25f
    /** Emphasis hop in bounce mode (fraction of the smaller side). */
    const val HOP_K = 0.05f
    /** Shake amplitude as a fraction of the smaller side. */
    const val SHAKE_K = 0.012f
    /** Color associated with the STITCH preset. */
    const val STITCH_COLOR = 0xFF5B3F8C.toInt()

    private const val TWO_PI = 6.2831855f

    // ── easings ──────────────────────────────────────────────────────────
    fun clamp01(v: Float): Float = if (v.isNaN()) 0f else v.coerceIn(0f, 1f)
    /**
     * Smoothstep: 0 → 0, 0.5 → 0.5, 1 → 1, with zero slope at both ends.
     */
    fun ss(u: Float): Float { val t = clamp01(u); return t * t * (3 - 2 * t) }
    /**
     * Cubic ease-out: 0.5 → 0.875.
     */
    fun e3(u: Float): Float { val t = 1 - clamp01(u); return 1 - t * t * t }
    /** Back-out with ~10% overshoot — GROW/UNFOLD settle. */
    fun back(u: Float): Float {
        // At u = 0, t = -1 gives 1 - 2.70158 + 1.70158 = 0; at u = 1 it gives exactly 1.
        val t = clamp01(u) - 1f
        val c = 1.70158f
        return 1 + 2.70158f * t * t * t + c * t * t
    }
    /** Bounce-out (used by the BOUNCE entrance settle). */
    fun bounce(u: Float): Float {
        var t = clamp01(u)
        val n = 7.5625f
        val d = 2.75f
        return when {
            t < 1 / d -> n * t * t
            t < 2 / d -> { t -= 1.5f / d; n * t * t + 0.75f }
            // Four parabolic arcs; at u = 1 the last arc gives 0.015625 + 0.984375 = 1.
            t < 2.5f / d -> { t -= 2.25f / d; n * t * t + 0.9375f }
            else -> { t -= 2.625f / d; n * t * t + 0.984375f }
        }
    }

    // ── previewSpan ──────────────────────────────────────────────────────
    /**
     * Preview length of [a]: entrance, emphasis (0.8 s when absent) and
     * exit, plus a 0.4 s tail.
     */
    fun previewSpan(a: ElemAnim): Float =
        (a.inA?.let { it.delay + it.dur } ?: 0f) +
        (a.emph?.let { it.delay + max(it.dur * 2f, 0.8f) } ?: 0.8f) +
        (a.outA?.let { it.delay + it.dur } ?: 0f) +
        0.4f

    // ── core evaluator ───────────────────────────────────────────────────
    /** Recycled Matrix scratch, one per thread, reused by apply and emphasis. */
    private val step = ThreadLocal.withInitial { Matrix() }

    /**
     * State of an element animated by [a] at time [t] of a clip spanning
     * [[start], [end]] seconds, with [b] its bounds and [unit] the scale.
     * Writes into [out], which is reset first.
     */
    fun eval(a: ElemAnim, t: Float, start: Float, end: Float, b: RectF, unit: Float,
             out: AnimState = AnimState()): AnimState {
        // Entrance, exit and emphasis all multiply into or post onto out, so it must start from
        // the rest state.
        out.reset()
        var inEnd = start
        val inA = a.inA
        if (inA != null) {
            val d0 = start + max(0f, inA.delay)
            // Durations are floored at 0.01 s so the progress division never divides by zero.
            val d = max(0.01f, inA.dur)
            // The 1e-5 slack stops float error from hiding the element on the exact frame its
            // entrance begins.
            if (t < d0 - 1e-5f) { out.hidden = true; out.alpha = 0f; return out }
            // Example: start 2, delay 0.5, dur 1 gives d0 = 2.5 and inEnd = 3.5, so t = 3 is
            // progress 0.5.
            inEnd = d0 + d
            apply(inA, clamp01((t - d0) / d), AnimSlot.IN, b, unit, out)
        }
        var outStart = end
        val outA = a.outA
        if (outA != null) {
            val dEnd = end - max(0f, outA.delay)
            val d = max(0.01f, outA.dur)
            // At or after the exit's end the element stays hidden, even though the clip itself
            // runs on until end.
            if (t >= dEnd - 1e-5f) { out.hidden = true; out.alpha = 0f; return out }
            outStart = dEnd - d
            if (t > outStart) {
                // q = 0 at outStart maps to p = 1 (rest) and q = 1 at dEnd maps to p = 0 (hidden).
                val q = clamp01((t - outStart) / d)
                // Exit = the preset traversed backwards.
                apply(outA, 1f - q, AnimSlot.OUT, b, unit, out)
            }
        }
        val emph = a.emph
        if (emph != null) {
            val e0 = inEnd + max(0f, emph.delay)
            // Emphasis runs only between the end of the entrance and the start of the exit, so it
            // never overlaps either.
            if (t >= e0 && t < outStart) {
                // The phase is left unclamped, so the periodic emphasis loops once per dur; dur is
                // floored at 0.05 s.
                emphasis(emph, ((t - e0) / max(0.05f, emph.dur)), b, unit, out)
            }
        }
        // Near-zero alpha counts as hidden, so fully faded elements can be skipped.
        if (out.alpha <= 0.002f) out.hidden = true
        return out
    }

    /** Apply one entrance/exit [s] at progress [p] (0 = hidden, 1 = rest). */
    private fun apply(s: AnimSpec, p: Float, slot: AnimSlot, b: RectF, unit: Float, out: AnimState) {
        // Each set call replaces the scratch contents, so every transform is posted before the
        // next one is set.
        val m = step.get()!!
        val cx = b.centerX(); val cy = b.centerY()
        when (s.k) {
            AnimPreset.FADE -> out.alpha *= ss(p)

            AnimPreset.SLIDE -> {
                // Enter slides IN from the dir side; exit slides OUT along it.
                val travel = (1f - e3(p)) * SLIDE_K * unit
                m.setTranslate(travel * s.dir.vx, travel * s.dir.vy)
                out.post(m)
                // Alpha reaches full at 35% progress, well before the slide settles.
                out.alpha *= clamp01(p / 0.35f)
            }

            AnimPreset.BOUNCE -> {
                m.setTranslate(0f, -(1f - bounce(p)) * BOUNCE_K * unit)
                out.post(m)
                out.alpha *= clamp01(p / 0.15f)
            }

            AnimPreset.GROW -> {
                // back(0) is 0; the floor keeps the scale from ever being exactly zero.
                val sc = max(0.001f, back(p))
                m.setScale(sc, sc, cx, cy)
                out.post(m)
                out.alpha *= clamp01(p / 0.25f)
            }

            AnimPreset.SPIN -> {
                val e = e3(p)
                // Starts at 40% size turned half a turn back, and settles at full size with no
                // rotation.
                val sc = 0.4f + 0.6f * e
                m.setScale(sc, sc, cx, cy); out.post(m)
                m.setRotate(-180f * (1f - e), cx, cy); out.post(m)
                out.alpha *= clamp01(p / 0.3f)
            }

            AnimPreset.UNFOLD -> {
                // Vertical scale with a small overshoot, pivoting on the
                // top edge, plus a slight tilt.
                val sy = max(0.001f, back(p))
                m.setScale(1f, sy, cx, b.top); out.post(m)
                m.setRotate(-10f * (1f - e3(p)), cx, b.top); out.post(m)
                out.alpha *= clamp01(p / 0.12f)
            }

            // Entrance and exit both write reveal; taking the minimum keeps the more hidden of the
            // two.
            AnimPreset.STITCH -> out.reveal = min(out.reveal, ss(p))

            AnimPreset.TYPE, AnimPreset.WORDS, AnimPreset.LETTERS, AnimPreset.LINES -> {
                out.textKind = s.k; out.textU = clamp01(p)
            }

            // Emphasis presets used as entrance/exit get a FADE envelope
            // so they don't pop.
            AnimPreset.SWAY, AnimPreset.PULSE, AnimPreset.SHAKE -> out.alpha *= ss(p)
        }
    }

    /** Continuous emphasis at clip-local loop fraction [phi] (0..1). */
    private fun emphasis(s: AnimSpec, phi: Float, b: RectF, unit: Float, out: AnimState) {
        val m = step.get()!!
        val cx = b.centerX(); val cy = b.centerY()
        when (s.k) {
            AnimPreset.BOUNCE -> {
                // One hop per loop: abs(sin(πφ)) rises from 0 to 1 and falls back to 0 over φ in
                // 0..1.
                m.setTranslate(0f, -HOP_K * unit * abs(sin(PI.toFloat() * phi)))
                out.post(m)
            }
            AnimPreset.SWAY -> {
                // Rotation pivots on the bottom edge, within ±6 degrees.
                m.setRotate(6f * sin(TWO_PI * phi), cx, b.bottom)
                out.post(m)
            }
            AnimPreset.PULSE -> {
                // Scale moves between 1 and 1.08, peaking at φ = 0.5.
                val sc = 1f + 0.08f * (1f - cos(TWO_PI * phi)) / 2f
                m.setScale(sc, sc, cx, cy)
                out.post(m)
            }
            AnimPreset.SHAKE -> {
                // Three horizontal shakes and two tilts per loop.
                m.setTranslate(SHAKE_K * unit * sin(3f * TWO_PI * phi), 0f)
                out.post(m)
                m.setRotate(1.5f * sin(2f * TWO_PI * phi), cx, cy)
                out.post(m)
            }
            else -> {}
        }
    }

    // ── clip ranges ──────────────────────────────────────────────────────
    /**
     * Time span of the consecutive frames around [fi] whose layer [li]
     * holds an element with anim id [id].
     */
    fun elementRange(p: Project, fi: Int, li: Int, id: String): FloatArray {
        // Frame fi itself is not tested; the range is grown outward from it. The end time is that
        // of frame z + 1, so the last frame is included.
        var a = fi; var z = fi
        while (a > 0 && elementRangeHas(p, li, id, a - 1)) a--
        while (z < p.frames.size - 1 && elementRangeHas(p, li, id, z + 1)) z++
        return floatArrayOf(p.timeOf(a), p.timeOf(z + 1))
    }

    /**
     * Time span of the consecutive frames around [fi] where layer [li]
     * holds any element.
     */
    fun layerRange(p: Project, fi: Int, li: Int): FloatArray {
        var a = fi; var z = fi
        while (a > 0 && layerRangeHas(p, li, a - 1)) a--
        while (z < p.frames.size - 1 && layerRangeHas(p, li, z + 1)) z++
        return floatArrayOf(p.timeOf(a), p.timeOf(z + 1))
    }

    /** Puppet clips span the whole scene. */
    fun puppetRange(p: Project): FloatArray =
        floatArrayOf(0f, p.timeOf(p.frames.size))

    private fun elementRangeHas(p: Project, li: Int, id: String, k: Int): Boolean =
        p.frames[k].layers.getOrNull(li)?.any { it.anim?.id == id } == true

    private fun layerRangeHas(p: Project, li: Int, k: Int): Boolean =
        p.frames[k].layers.getOrNull(li)?.isNotEmpty() == true

    // ── boxes ────────────────────────────────────────────────────────────
    /**
     * Canvas-px bounds for anything an element clip can target.
     * Strokes/parts/fills/images compute theirs from the artwork; text
     * delegates to [Bubbles.box].
     */
    fun box(e: Element, p: Project?): RectF = when (e) {
        is Stroke -> {
            val r = RectF()
            // pts holds interleaved x, y pairs; a single point becomes a square as wide as the
            // stroke, and fewer than two values give an empty box.
            if (e.pts.size >= 4) {
                e.path().computeBounds(r, false)
                r.inset(-e.width / 2f, -e.width / 2f)
            } else if (e.pts.size >= 2) {
                r.set(e.pts[0] - e.width / 2f, e.pts[1] - e.width / 2f,
                      e.pts[0] + e.width / 2f, e.pts[1] + e.width / 2f)
            }
            r
        }
        is Part -> {
            val r = RectF(); Renderer.partPath(e).computeBounds(r, false); r
        }
        is Fill -> {
            // spans is a flat list of (y, xLeft, xRight) triples in cell units; a trailing partial
            // triple is ignored.
            var mnx = Int.MAX_VALUE; var mny = Int.MAX_VALUE
            var mxx = Int.MIN_VALUE; var mxy = Int.MIN_VALUE
            var k = 0
            while (k + 2 < e.spans.size) {
                mny = min(mny, e.spans[k]); mxy = max(mxy, e.spans[k])     // y, xLeft, xRight
                mnx = min(mnx, e.spans[k + 1]); mxx = max(mxx, e.spans[k + 2])
                k += 3
            }
            // No complete span leaves min above max, and the box is empty.
            if (mnx > mxx) RectF()
            else RectF((mnx * e.cell).toFloat(), (mny * e.cell).toFloat(), ((mxx + 1) * e.cell).toFloat(), ((mxy + 1) * e.cell).toFloat())
        }
        is TextEl -> {
            val s = Bubbles.box(e, p)
            RectF(e.x - s[0] / 2f, e.y - s[1] / 2f, e.x + s[0] / 2f, e.y + s[1] / 2f)
        }
        is ImageEl -> RectF(e.x - abs(e.w) / 2f, e.y - abs(e.h) / 2f,
                            e.x + abs(e.w) / 2f, e.y + abs(e.h) / 2f)
    }

    /** Smaller canvas side — the physical scale everything is tuned against. */
    fun unit(p: Project): Float = min(p.width, p.height).toFloat()

    /**
     * World-px bbox of a rig group's bone segments, posed by [mats] and
     * padded by 8% of [unit]. Null when the group has no bones in range.
     */
    fun puppetBox(p: Project, g: RigGroup, mats: Array<Matrix>): RectF? {
        // Inverted start bounds, so the first union sets the box and an empty loop leaves left >
        // right.
        val r = RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE)
        val lo = g.start
        // Clamped to both the bone count and the matrix count.
        val hi = minOf(g.start + g.count, minOf(p.rig.bones.size, mats.size))
        for (b in lo until hi) {
            val h = RigMath.headWorld(p.rig, mats, b); r.union(h[0], h[1])
            val t = RigMath.tailWorld(p.rig, mats, b); r.union(t[0], t[1])
        }
        if (r.left > r.right) return null
        val pad = unit(p) * 0.08f
        r.inset(-pad, -pad)
        return r
    }

    // ── partial strokes ──────────────────────────────────────────────────
    /**
     * The prefix of [e]'s polyline covering [k] (0..1) of its total arc
     * length, as a NEW stroke — [e.pts] is never touched. Null when
     * nearly nothing is shown, [e] itself when nearly all of it is.
     */
    fun partialStroke(e: Stroke, k: Float): Stroke? {
        if (k <= 0.0005f) return null
        val n = e.pts.size / 2
        if (n < 2) return e
        if (k >= 0.9995f) return e
        var total = 0f
        // pts holds x, y pairs. Example: segments of 3 and 4 give a total of 7; k = 0.5 sets
        // target 3.5, which keeps the first segment and cuts the second at u = 0.125.
        for (i in 1 until n) total += hypot(e.pts[i * 2] - e.pts[i * 2 - 2], e.pts[i * 2 + 1] - e.pts[i * 2 - 1])
        val target = total * k
        val pts = ArrayList<Float>(e.pts.size)
        val pr = e.pressure
        val prOut: ArrayList<Float>? = if (pr != null) ArrayList(n) else null
        pts.add(e.pts[0]); pts.add(e.pts[1])
        // Points with no pressure entry default to 1.
        if (pr != null && prOut != null) prOut.add(if (0 < pr.size) pr[0] else 1f)
        var acc = 0f
        var i = 1
        while (i < n) {
            val x0 = e.pts[i * 2 - 2]; val y0 = e.pts[i * 2 - 1]
            val x1 = e.pts[i * 2]; val y1 = e.pts[i * 2 + 1]
            val seg = hypot(x1 - x0, y1 - y0)
            if (acc + seg >= target) {
                // A zero-length segment takes its end point.
                val u = if (seg > 0f) (target - acc) / seg else 1f
                pts.add(x0 + (x1 - x0) * u); pts.add(y0 + (y1 - y0) * u)
                if (pr != null && prOut != null) prOut.add(if (i in pr.indices) pr[i] else 1f)
                break
            }
            acc += seg
            pts.add(x1); pts.add(y1)
            if (pr != null && prOut != null) prOut.add(if (i in pr.indices) pr[i] else 1f)
            i++
        }
        return Stroke(
            pts.toFloatArray(), e.color, e.width, e.eraser, e.bone,
            e.brush, e.alpha, e.seed,
            prOut?.toFloatArray()
        )
    }

    // ── twin-identity (shape constancy) ──────────────────────────────────
    /**
     * Structural element equality for continuation matching (twin
     * tracing). Strokes match by seed, size, color and eraser; parts by
     * kind, size, fill, role and bone; fills by color, size and cell;
     * text by content; images by path and role.
     */
    fun same(a: Element, b: Element): Boolean {
        if (a === b) return true
        return when (a) {
            is Stroke -> b is Stroke && b.seed == a.seed && b.pts.size == a.pts.size &&
                    b.color == a.color && b.eraser == a.eraser
            is Part -> b is Part && b.kind == a.kind && b.nums.size == a.nums.size &&
                    b.fill == a.fill && b.role == a.role && b.bone == a.bone
            is Fill -> b is Fill && b.color == a.color && b.spans.size == a.spans.size &&
                    b.cell == a.cell
            is TextEl -> b is TextEl && b.text == a.text
            is ImageEl -> b is ImageEl && b.path == a.path && b.role == a.role
        }
    }

    /**
     * Every cross-frame twin of [e] in layer [li] — the element's clip
     * twin set. Elements carrying an [ElemAnim] match by its id;
     * unanimated elements fall back to structural continuation matching.
     */
    fun twins(p: Project, fi: Int, li: Int, e: Element): List<Element> {
        val out = ArrayList<Element>()
        // Identity keyed, so structurally equal but distinct elements each count, and any instance
        // is added once.
        val seen = IdentityHashMap<Element, Boolean>()
        fun add(x: Element) { if (seen.put(x, true) == null) out.add(x) }
        val anim = e.anim
        val aid = anim?.id
        if (aid != null) {
            // Every element with the same id in this layer, across all frames.
            for (f in p.frames) {
                val els = f.layers.getOrNull(li) ?: continue
                for (x in els) if (x.anim?.id == aid) add(x)
            }
            return out
        }
        // Unanimated element: twins are its structural continuations,
        // walking outward from fi (backwards, then forwards) until a frame
        // has no match.
        val frame = p.frames.getOrNull(fi) ?: return out
        val own = frame.layers.getOrNull(li) ?: return out
        // Same-index matches are tried first, then the closest matching box centre; idx is -1 when
        // e is not in the layer.
        val idx = own.indexOfFirst { it === e }
        val c = box(e, p)
        // The element itself belongs to its twin set, as in the id branch above.
        add(e)
        fun find(k: Int): Element? {
            val els = p.frames[k].layers.getOrNull(li) ?: return null   // clip boundary
            // A frame sharing this layer list yields e itself.
            if (els === own) return e
            val at = els.getOrNull(idx)
            if (at != null && same(e, at)) return at
            return els.filter { same(e, it) }.minByOrNull {
                val bb = box(it, p)
                hypot(bb.centerX() - c.centerX(), bb.centerY() - c.centerY())
            }
        }
        var k = fi - 1
        // Each walk stops at the first frame with no match, so twins stay contiguous around fi.
        while (k >= 0) { val x = find(k) ?: break; add(x); k-- }
        k = fi + 1
        while (k < p.frames.size) { val x = find(k) ?: break; add(x); k++ }
        return out
    }

    /** Number of graphemes of [text] shown at progress [u]. */
    fun typedCount(text: String, u: Float): Int {
        // Example: 5 graphemes at u = 0.5 gives floor(2.5) = 2.
        val n = graphemes(text)
        // The small epsilon keeps float error in u * n from landing one
        // grapheme short.
        return floor(clamp01(u) * n + 1e-4f).toInt().coerceIn(0, n)
    }

    /** Grapheme count of [text] under [I18n.locale]. */
    fun graphemes(text: String): Int {
        // Counts user-perceived characters, so combining sequences count once; empty text gives 0.
        val bi = BreakIterator.getCharacterInstance(I18n.locale)
        bi.setText(text)
        var n = 0
        while (bi.next() != BreakIterator.DONE) n++
        return n
    }

    /** Does ANY clip exist anywhere? */
    fun any(p: Project): Boolean =
        p.layers.any { it.anim != null } || p.rig.groups.any { it.anim != null } ||
        p.frames.any { f -> f.layers.any { l -> l.any { it.anim != null } } }
}
