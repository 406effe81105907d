package com.dorviren.jointo

import com.dorviren.jointo.gfx.RectF
import java.util.IdentityHashMap
import java.util.UUID
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

object Reframe {
    val TARGETS: List<Aspect>
        get() = listOf(Aspect.SQUARE, Aspect.PORTRAIT, Aspect.LANDSCAPE, Aspect.FEED, Aspect.CINEMA, Aspect.CLASSIC)
    val TRIPLE: List<Aspect>
        get() = listOf(Aspect.PORTRAIT, Aspect.SQUARE, Aspect.LANDSCAPE)

    // Safe-area margin, as a fraction of the shorter canvas side.
    const val SAFE = 0.05f

    // A drawing counts as the full-canvas backdrop once it spans this much of
    // the scene in both axes.
    private const val BACKDROP = 0.9f

    fun aspectOf(w: Int, h: Int): Aspect? = Aspect.entries.firstOrNull {
        // Ratios within 0.01 match, and the first entry in declaration order wins.
        abs(it.w / it.h.toFloat() - w / h.toFloat()) < 0.01f
    }

    private fun mapX(sx: Float, x: Float) = x * sx
    private fun mapY(sy: Float, y: Float) = y * sy

    // Maps points about the anchor (ax, ay) to (bx, by), scaled by k.
    private class Sim(val ax: Float, val ay: Float, val bx: Float, val by: Float, val k: Float) {
        fun x(x: Float) = bx + k * (x - ax)
        fun y(y: Float) = by + k * (y - ay)
    }

    // Retarget the whole scene to a new size. Positions scale per axis; sizes
    // scale by k = sqrt(sx*sy), full-canvas backdrops by the larger axis factor.
    fun reframe(p: Project, w: Int, h: Int) {
        // A nonpositive or unchanged size returns before anything, including rev, is touched.
        if (w <= 0 || h <= 0 || w == p.width && h == p.height) return
        val w0 = p.width.toFloat(); val h0 = p.height.toFloat()
        val sx = w / w0; val sy = h / h0
        // Sizes scale by the geometric mean, so area changes in step with the canvas. For example,
        // 1080x1920 to 1080x1080 gives sx=1 and sy=0.5625, so k=0.75, and k² equals sx*sy.
        val k = sqrt(sx * sy)
        // The larger axis factor makes a backdrop still cover the new canvas in both axes, at the
        // cost of cropping along the other axis.
        val cover = max(sx, sy)
        val rig = p.rig

        // Each puppet moves rigidly around its root bone.
        val boneSim = arrayOfNulls<Sim>(rig.bones.size)
        for (g in rig.puppets) {
            // Puppets whose root bone is missing are skipped, so their bones fall to the shared
            // sim below.
            val root = rig.bones.getOrNull(g.root) ?: continue
            val sim = Sim(root.hx, root.hy, mapX(sx, root.hx), mapY(sy, root.hy), k)
            // The end is clamped to the bone list, so a puppet range that runs past it stops
            // early.
            for (i in g.start until minOf(rig.bones.size, g.start + g.count)) boneSim[i] = sim
            g.scale *= k
        }
        // Bones outside any puppet share one sim around the first such bone's root.
        rig.bones.indices.firstOrNull { boneSim[it] == null }?.let { head ->
            val root = rig.bones[rig.rootOf(head)]
            val sim = Sim(root.hx, root.hy, mapX(sx, root.hx), mapY(sy, root.hy), k)
            // One sim for all leftover bones keeps their layout relative to each other.
            for (i in rig.bones.indices) if (boneSim[i] == null) boneSim[i] = sim
        }
        for ((i, b) in rig.bones.withIndex()) {
            val s = boneSim[i] ?: continue
            b.hx = s.x(b.hx); b.hy = s.y(b.hy); b.tx = s.x(b.tx); b.ty = s.y(b.ty)
        }

        // Un-rigged strokes and fills anchor to the union bounds of their layer
        // index across all frames.
        val seen = IdentityHashMap<Any, Boolean>()
        val clusters = HashMap<Int, RectF>()
        for (f in p.frames) for ((li, els) in f.layers.withIndex()) for (e in els) {
            if (e.bone >= 0 || e !is Stroke && e !is Fill) continue
            val r = Bounds.of(e, null, p) ?: continue
            clusters.getOrPut(li) { RectF(r) }.union(r)
        }
        val clusterSim = clusters.mapValues { (_, r) ->
            val back = r.width() >= w0 * BACKDROP && r.height() >= h0 * BACKDROP   // full-canvas backdrop
            Sim(r.centerX(), r.centerY(), mapX(sx, r.centerX()), mapY(sy, r.centerY()), if (back) cover else k)
        }
        for (f in p.frames) for ((li, els) in f.layers.withIndex()) {
            // put returns the previous mapping. A non-null result means this same list was already
            // remapped through another frame, and remapping it again would scale it twice.
            if (seen.put(els, true) != null) continue     // frames share drawings
            // Groups are rigid: one sim from the group's union bounds per drawing.
            val groupSim = HashMap<String, Sim>()
            for ((g, mem) in els.filter { it.group != null && it.bone < 0 }.groupBy { it.group!! }) {
                val r = unionBounds(mem, p) ?: continue
                groupSim[g] = Sim(r.centerX(), r.centerY(), mapX(sx, r.centerX()), mapY(sy, r.centerY()), k)
            }
            for (e in els) {
                val sim = when {
                    // A bone index outside the list leaves the element untouched.
                    e.bone >= 0 -> boneSim.getOrNull(e.bone) ?: continue
                    e.group != null && groupSim.containsKey(e.group) -> groupSim.getValue(e.group!!)
                    e !is Stroke && e !is Fill -> {
                        // Element re-anchors to its own center: own sim.
                        val c = center(e)
                        // A full-canvas image covers the new canvas.
                        val back = e is ImageEl && abs(e.w) >= w0 * BACKDROP && abs(e.h) >= h0 * BACKDROP
                        // The element keeps its center at the mapped point, and only its size
                        // changes.
                        Sim(c[0], c[1], mapX(sx, c[0]), mapY(sy, c[1]), if (back) cover else k)
                    }
                    else -> clusterSim[li] ?: continue
                }
                apply(e, sim)
            }
        }

        // Whole-frame drift and per-element nudges.
        for (f in p.frames) {
            f.pose.dx *= sx; f.pose.dy *= sy
            for (off in f.pose.offsets.values) { off[0] *= sx; off[1] *= sy }
            f.rev += 1
        }
        // && binds tighter than ||, so bone tracks are only included when they aren't tied to a
        // bone.
        p.tracks.filter { it.isCamera || it.isLayer || it.isBone && it.bone < 0 }.forEach { t ->
            t.keys.forEach { kf ->
                if (kf.v.isNotEmpty()) kf.v[0] *= sx
                if (kf.v.size > 1) kf.v[1] *= sy
            }
        }
        for (l in p.layers) {
            // NaN marks an unset value, and it stays NaN.
            if (!l.px.isNaN()) l.px = mapX(sx, l.px)
            if (!l.py.isNaN()) l.py = mapY(sy, l.py)
        }
        for (c in p.camFollow) { c.ox *= sx; c.oy *= sy }

        // Other position-bearing project data scales with the canvas.
        for (m in p.mclips) { m.x = mapX(sx, m.x); m.y = mapY(sy, m.y); m.scale *= min(sx, sy) }
        p.world?.let { r ->
            r.l = mapX(sx, r.l); r.r = mapX(sx, r.r)
            r.t = mapY(sy, r.t); r.b = mapY(sy, r.b)
        }
        if (p.bgTileW > 0f) p.bgTileW *= sy
        for (m in p.paths) mapShape(m.shape, sx, sy)

        // The new size must be stored before framing, because region() and the backdrop test in
        // fitItems read p.width and p.height.
        p.width = w; p.height = h
        // A 3D scene image is re-centered and sized to the new canvas.
        for (f in p.frames) for (layer in f.layers) for (e in layer)
            if (e is ImageEl && e.role == "scene3d") {
                e.x = w / 2f; e.y = h / 2f
                e.w = w.toFloat(); e.h = h.toFloat()
            }
        // Fitting runs after every remap so it measures final positions. Puppets are fitted before
        // loose items.
        fitPuppets(p)
        fitItems(p)
        // Re-bake keyframed animation against the fitted rig.
        if (p.keyMode) KeyAnim.bake(p)
        p.relinkStatic()
        p.frames.forEach { it.rev++ }
    }

    private fun center(e: Element): FloatArray = when (e) {
        is ImageEl -> floatArrayOf(e.x, e.y)
        is TextEl -> floatArrayOf(e.x, e.y)
        else -> Bounds.of(e, null, null)?.let { floatArrayOf(it.centerX(), it.centerY()) } ?: floatArrayOf(0f, 0f)
    }

    private fun apply(e: Element, s: Sim) {
        val k = s.k
        when (e) {
            is Stroke -> {
                val a = e.pts
                // Points are x,y pairs. A trailing odd value is left unmapped.
                for (i in 0 until a.size - 1 step 2) { a[i] = s.x(a[i]); a[i + 1] = s.y(a[i + 1]) }
                e.width *= k; e.cache = null
            }
            is Part -> {
                val n = e.nums
                when (e.kind) {
                    // The trailing size entry is only scaled when present.
                    PartKind.CAPSULE -> { n[0] = s.x(n[0]); n[1] = s.y(n[1]); n[2] = s.x(n[2]); n[3] = s.y(n[3]); if (n.size > 4) n[4] *= k }
                    PartKind.ELLIPSE -> { n[0] = s.x(n[0]); n[1] = s.y(n[1]); if (n.size > 3) { n[2] *= k; n[3] *= k } }
                    PartKind.RRECT -> { n[0] = s.x(n[0]); n[1] = s.y(n[1]); n[2] = s.x(n[2]); n[3] = s.y(n[3]); if (n.size > 4) n[4] *= k }
                    PartKind.PIN -> { n[0] = s.x(n[0]); n[1] = s.y(n[1]); if (n.size > 2) n[2] *= k }
                    PartKind.POLY -> for (i in 0 until n.size - 1 step 2) { n[i] = s.x(n[i]); n[i + 1] = s.y(n[i + 1]) }
                }
                e.strokeW *= k; e.cache = null
            }
            is Fill -> remapFill(e, s)
            is TextEl -> { e.x = s.x(e.x); e.y = s.y(e.y); scaleText(e, k) }
            is ImageEl -> { e.x = s.x(e.x); e.y = s.y(e.y); e.w *= k; e.h *= k }
        }
    }

    // Scales a value unless it is NaN (unset).
    private fun scaleValue(k: Float, v: Float) = if (v.isNaN()) v else v * k

    // Scale an element's text metrics: its font size plus every register
    // measured in text pixels (wrap width, padding, fit bounds, effect sizes).
    private fun scaleText(e: TextEl, k: Float) {
        e.size *= k
        e.bw = scaleValue(k, e.bw); e.bh = scaleValue(k, e.bh)
        e.tailX *= k; e.tailY *= k; e.tailW = scaleValue(k, e.tailW)
        e.stroke = scaleValue(k, e.stroke)
        e.pad = scaleValue(k, e.pad); e.padY = scaleValue(k, e.padY)
        // fitMin never drops below 2, and fitMax is kept at or above fitMin. For example, with
        // k=0.1, fitMin 12 becomes 2 and fitMax 40 becomes 4.
        e.fitMin = max(2f, e.fitMin * k); e.fitMax = max(e.fitMin, e.fitMax * k)
        e.tfx = e.tfx?.let { fx ->
            TextFx(
                fx.shadow?.let { it.copy(blur = it.blur * k, dx = it.dx * k, dy = it.dy * k) },
                fx.outline?.let { it.copy(w = it.w * k) },
                fx.stitch?.let { it.copy(w = it.w * k) },
                fx.band?.let { it.copy(pad = it.pad * k) },
                fx.neon?.let { it.copy(blur = it.blur * k) },
                fx.arc * k
            ).also { g -> g.extra = fx.extra }
        }
    }

    // World-space union of a group's members' bounds (null when none measure).
    private fun unionBounds(els: List<Element>, p: Project): RectF? {
        var r: RectF? = null
        for (e in els) {
            val b = Bounds.of(e, null, p) ?: continue
            // The first bound is copied, so unions never alter a rect returned by Bounds.of.
            r = r?.also { it.union(b) } ?: RectF(b)
        }
        return r
    }

    // Region-space shift keeping a box inside [lo, hi]; oversize boxes center.
    private fun shiftInto(a: Float, b: Float, lo: Float, hi: Float) = when {
        // An oversize box is centered instead of pushed. For example, a=0, b=120, lo=10 and hi=90
        // gives 50-60 = -10.
        b - a > hi - lo -> (lo + hi) / 2 - (a + b) / 2
        a < lo -> lo - a
        b > hi -> hi - b
        else -> 0f
    }

    // Remap rect-run rasters by sampling: each new row reads the old row under
    // its center and maps that row's runs. The cell size never changes.
    private fun remapFill(e: Fill, s: Sim) {
        val c = e.cell.toFloat()
        val rows = HashMap<Int, MutableList<IntArray>>()  // oy -> [x0, x1] runs
        var y0 = Int.MAX_VALUE; var y1 = Int.MIN_VALUE
        var i = 0
        // Spans are (row, x0, x1) triples in cell units. A trailing partial triple is ignored.
        while (i + 2 < e.spans.size) {
            rows.getOrPut(e.spans[i]) { mutableListOf() }.add(intArrayOf(e.spans[i + 1], e.spans[i + 2]))
            y0 = min(y0, e.spans[i]); y1 = max(y1, e.spans[i])
            i += 3
        }
        if (rows.isEmpty()) return
        // The new row range covers the mapped top edge of the first row and the mapped bottom edge
        // of the last row.
        val ny0 = floor(s.y(y0 * c) / c).toInt()
        val ny1 = ceil(s.y((y1 + 1) * c) / c).toInt()
        val out = ArrayList<Int>()
        for (ny in ny0..ny1) {
            val wy = (ny + 0.5f) * c
            // This is the inverse of Sim.y, which finds the old world y under this new row's
            // center. Each new row samples one old row, so shrinking drops rows and enlarging
            // repeats them.
            val sy = s.ay + (wy - s.by) / s.k
            val list = rows[floor(sy / c).toInt()] ?: continue
            for (sp in list) {
                val a = s.x(sp[0] * c); val b = s.x((sp[1] + 1) * c)
                // Run ends are inclusive, so the exclusive mapped edge comes back with -1. For
                // example, with c=4 and k=2 anchored at 0, run 2..3 spans 8..16, maps to 16..32,
                // and becomes cells 4..7.
                out += ny; out += floor(a / c).toInt(); out += ceil(b / c).toInt() - 1
            }
        }
        e.spans = out.toIntArray()
    }

    // Scale a motion path's shape coordinates per axis.
    private fun mapShape(sh: PathShape, sx: Float, sy: Float) {
        sh.sx *= sx; sh.sy *= sy
        // Even indices hold x and odd indices hold y.
        val pts = sh.pts; for (i in pts.indices) pts[i] *= if (i % 2 == 0) sx else sy
        if (sh.hasCenter) { sh.cx *= sx; sh.cy *= sy }
        sh.rx *= sx; sh.ry *= sy
        if (sh.hasEnd) { sh.ex *= sx; sh.ey *= sy }
        val nodes = sh.nodes
        for (i in nodes.indices) nodes[i] *= if (i % 2 == 0) sx else sy
        sh.h0x *= sx; sh.h0y *= sy
    }

    // ── framing: keep characters whole and on-screen ─────────────────────────

    // The framing rect: scene region inset by the safe margin.
    fun region(p: Project): RectF {
        val r = SceneWorld.rect(p).rectF()
        // For example, on 1080x1920 the margin is 54 px.
        val m = SAFE * min(p.width, p.height)
        return RectF(r.left + m, r.top + m, r.right - m, r.bottom - m)
    }

    private const val SAMPLE = 48

    // Up to SAMPLE frames spread evenly over the timeline, so fitting covers
    // the poses of the whole animation rather than one.
    private fun sampleFrames(p: Project): List<Int> {
        val n = p.frames.size
        if (n <= SAMPLE) return (0 until n).toList()
        // Integer stepping hits frame 0 and frame n-1. For example, n=100 gives 0, 2, 4, and so on
        // up to 99.
        return (0 until SAMPLE).map { it * (n - 1) / (SAMPLE - 1) }.distinct()
    }

    // World bounds of the parts bound to [g], over the sampled frames.
    fun puppetBounds(p: Project, g: RigGroup): RectF? {
        var out: RectF? = null
        val range = g.start until g.start + g.count
        for (fi in sampleFrames(p)) {
            val f = p.frames[fi]
            val mats = RigMath.matrices(p.rig, f.pose)
            for (els in f.layers) for (e in els) {
                if (e.bone !in range) continue
                val r = Bounds.of(e, mats, p) ?: continue
                out?.union(r) ?: run { out = RectF(r) }
            }
            // Rig-only group (no parts): its bone segments still bound.
            if (out == null) for (b in range) {
                if (b >= p.rig.bones.size) continue
                val hh = RigMath.headWorld(p.rig, mats, b)
                val tt = RigMath.tailWorld(p.rig, mats, b)
                val r = RectF(min(hh[0], tt[0]), min(hh[1], tt[1]), max(hh[0], tt[0]), max(hh[1], tt[1]))
                out?.union(r) ?: run { out = r }
            }
        }
        return out
    }

    private fun fitPuppets(p: Project) {
        val reg = region(p)
        for (g in p.rig.puppets) {
            var r1 = puppetBounds(p, g) ?: continue
            // Shrink around the root bone to fit, then shift into the region.
            val f = min(1f, min(reg.width() / r1.width(), reg.height() / r1.height()))
            // The small tolerance skips near-1 rescales that would only add rounding drift.
            if (f < 0.999f) {
                val root = p.rig.bones[g.root]
                // Anchor and target are both the root head, so the root stays in place while the
                // rest shrinks toward it.
                transformGroup(p, g, Sim(root.hx, root.hy, root.hx, root.hy, f))
                g.scale *= f
                // Bounds are measured again because the shift must use the shrunk size.
                r1 = puppetBounds(p, g) ?: continue
            }
            val dx = shiftInto(r1.left, r1.right, reg.left, reg.right)
            val dy = shiftInto(r1.top, r1.bottom, reg.top, reg.bottom)
            if (dx == 0f && dy == 0f) continue
            // With k=1 and the anchor at the origin, this is a pure translation by (dx, dy).
            transformGroup(p, g, Sim(0f, 0f, dx, dy, 1f))
            // Paths targeting this puppet move with it.
            for (m in p.paths) {
                val t = m.target
                // Paths aimed at this puppet keep their start offset from it.
                if (t is PathTarget.Puppet && t.g == p.rig.puppets.indexOf(g))
                    m.shape.moveStartTo(m.shape.sx + dx, m.shape.sy + dy)
            }
        }
    }

    // Scale the puppet to the given height and center its bounds at (cx, cy).
    fun placeGroup(p: Project, g: RigGroup, cx: Float, cy: Float, height: Float) {
        val r0 = puppetBounds(p, g) ?: return
        // Heights of 1 or less keep scale 1 instead of blowing up.
        val f = if (r0.height() > 1f) height / r0.height() else 1f
        transformGroup(p, g, Sim(r0.centerX(), r0.centerY(), cx, cy, f))
        g.scale *= f
    }

    // Apply a coordinate map to every part bound to the group: bone segments
    // plus each bound element in every frame, each element transformed exactly once.
    private fun transformGroup(p: Project, g: RigGroup, s: Sim) {
        val range = g.start until g.start + g.count
        for (i in range) {
            val b = p.rig.bones.getOrNull(i) ?: continue
            b.hx = s.x(b.hx); b.hy = s.y(b.hy); b.tx = s.x(b.tx); b.ty = s.y(b.ty)
        }
        val seen = IdentityHashMap<Any, Boolean>()
        for (f in p.frames) for (els in f.layers) for (e in els)
            // Shared drawings appear in several frames. seen ensures each element is transformed
            // once.
            if (e.bone in range && seen.put(e, true) == null) apply(e, s)
    }

    private fun fitItems(p: Project) {
        // Grouped content fits rigidly (one shared sim from the group's union
        // bounds); loose text, images and parts fit per element. Full-canvas
        // backdrop images are left as they are.
        val reg = region(p)
        val seen = IdentityHashMap<Any, Boolean>()

        // Groups first: each group shrinks/shifts as one.
        for (f in p.frames) for (els in f.layers) {
            // Members marked here are also skipped by the loose pass below.
            for ((_, mem) in els.filter { it.group != null && it.bone < 0 && it !in seen }
                .groupBy { it.group!! }) {
                mem.forEach { seen[it] = true }
                val r0 = unionBounds(mem, p) ?: continue
                val f0 = min(1f, min(reg.width() / r0.width(), reg.height() / r0.height()))
                if (f0 < 0.999f) mem.forEach { apply(it, Sim(r0.centerX(), r0.centerY(), r0.centerX(), r0.centerY(), f0)) }
                val r1 = unionBounds(mem, p) ?: continue
                val sh = Sim(0f, 0f, shiftInto(r1.left, r1.right, reg.left, reg.right),
                    shiftInto(r1.top, r1.bottom, reg.top, reg.bottom), 1f)
                if (sh.bx == 0f && sh.by == 0f) continue
                mem.forEach { apply(it, sh) }
            }
        }
        // Loose art, element by element.
        for (f in p.frames) for (els in f.layers) for (e in els) {
            if (e.bone >= 0 || e in seen) continue
            seen[e] = true
            if (e is ImageEl && e.role == "scene3d") continue   // already re-centered
            when (e) {
                is TextEl -> fitText(p, e, reg)
                is ImageEl -> {
                    // This compares against the new canvas size, which was already stored by
                    // reframe.
                    if (abs(e.w) >= p.width * BACKDROP && abs(e.h) >= p.height * BACKDROP) continue
                    val r0 = Bounds.of(e, null, p) ?: continue
                    val f0 = min(1f, min(reg.width() / r0.width(), reg.height() / r0.height()))
                    // Images scale about their own x and y, so only w and h change.
                    if (f0 < 0.999f) { e.w *= f0; e.h *= f0 }
                    val r1 = Bounds.of(e, null, p) ?: continue
                    e.x += shiftInto(r1.left, r1.right, reg.left, reg.right)
                    e.y += shiftInto(r1.top, r1.bottom, reg.top, reg.bottom)
                }
                is Part -> {
                    val r0 = Bounds.of(e, null, p) ?: continue
                    val f0 = min(1f, min(reg.width() / r0.width(), reg.height() / r0.height()))
                    if (f0 < 0.999f) apply(e, Sim(r0.centerX(), r0.centerY(), r0.centerX(), r0.centerY(), f0))
                    val r1 = Bounds.of(e, null, p) ?: continue
                    apply(e, Sim(0f, 0f, shiftInto(r1.left, r1.right, reg.left, reg.right),
                        shiftInto(r1.top, r1.bottom, reg.top, reg.bottom), 1f))
                }
                else -> {}
            }
        }
    }

    // Fit a text element into the region: narrow its wrap width, shrink it
    // when it still overflows, then shift it inside.
    fun fitText(p: Project, e: TextEl, reg: RectF) {
        Bubbles.resolve(e, p)
        var guard = 0
        // At most 12 rounds, in case the bounds never settle.
        while (guard++ < 12) {
            val r = Bounds.of(e, null, p) ?: return
            val over = max(r.width() / reg.width(), r.height() / reg.height())
            if (over <= 1.001f) break
            if (r.width() > reg.width() && !e.bw.isNaN())
                // Narrow the wrap width toward the region, never below two font sizes.
                e.bw = max(e.size * 2f, e.bw * reg.width() / r.width() * 0.98f)
            Bubbles.resolve(e, p)
            val r1 = Bounds.of(e, null, p) ?: return
            if (r1.height() > reg.height() || r1.width() > reg.width()) {
                // Smallest uniform factor that fits width and height, clamped.
                val f0 = min(reg.width() / r1.width(), reg.height() / r1.height())
                // Each round shrinks by at least 2% and at most halves.
                scaleText(e, f0.coerceIn(0.5f, 0.98f))
                Bubbles.resolve(e, p)
            }
        }
        val r = Bounds.of(e, null, p) ?: return
        e.x += shiftInto(r.left, r.right, reg.left, reg.right)
        e.y += shiftInto(r.top, r.bottom, reg.top, reg.bottom)
    }

    // ── actions: build differently-sized copies of a project ─────────────────

    // "Name · label", replacing a previous " · " suffix so labels don't stack.
    fun copyName(name: String, a: Aspect): String =
        (name.substringBeforeLast(" · ").ifBlank { name }) + " · " + a.label

    // One differently-sized copy, saved and ready in storage.
    fun copyAs(store: ProjectStore, p: Project, a: Aspect): Project? {
        val c = Backup.duplicate(store, p, copyName(p.name, a)) ?: return null
        reframe(c, a.w, a.h)
        store.save(c)
        return c
    }

    // Copies in portrait, square and landscape, skipping the source's own aspect.
    fun triple(store: ProjectStore, p: Project): List<Project> =
        TRIPLE.filter { aspectOf(p.width, p.height) != it }.mapNotNull { copyAs(store, p, it) }

    // ── films ─────────────────────────────────────────────────────────────────
    // Retarget a film to a new aspect: optionally swap each scene shot's project
    // for a reframed copy, then rescale overlays so each keeps its share of the
    // canvas area.
    fun reframeFilm(store: ProjectStore, f: Film, a: Aspect, scenes: Boolean) {
        val ow = f.width; val oh = f.height
        if (scenes) {
            val made = HashMap<String, String>()   // source project -> its size variant
            for (s in f.shots) {
                if (s.kind != "scene") continue
                val src = s.projectId ?: continue
                // Shots sharing a source reuse one copy. A failed load or copy keeps the source
                // id, and that fallback is cached too.
                s.projectId = made.getOrPut(src) {
                    val p = store.load(src) ?: return@getOrPut src
                    if (aspectOf(p.width, p.height) == a) src      // already that size: reuse
                    else copyAs(store, p, a)?.id ?: src
                }
            }
        }
        f.width = a.w; f.height = a.h
        for (o in f.overlays) {
            if (o.place == OverlayPlace.FULL) continue
            val p = store.load(o.projectId) ?: continue
            val r0 = FilmPlayer.overlayRect(o, p, ow, oh)
            // ow and oh were captured before f.width and f.height changed, so this is the old
            // share.
            val frac0 = (r0.width() * r0.height()) / (ow.toFloat() * oh)
            val r1 = FilmPlayer.overlayRect(o, p, a.w, a.h)
            val frac1 = (r1.width() * r1.height()) / (a.w.toFloat() * a.h)
            // Scale is linear, so the square root of the area ratio restores the old share. For
            // example, 0.1 before and 0.4 after gives a factor of 0.5. The result is clamped to
            // 0.15..1.
            if (frac1 > 0f) o.scale = (o.scale * sqrt(frac0 / frac1)).coerceIn(0.15f, 1f)
        }
    }

    // A differently-shaped copy of a film with a new id, its scenes reframed, saved.
    fun copyFilm(store: ProjectStore, films: FilmStore, f: Film, a: Aspect): Film {
        // A fresh id keeps the saved copy from replacing the source film.
        val json = films.toJson(f).put("id", UUID.randomUUID().toString()).put("name", copyName(f.name, a))
        val c = films.fromJson(json)
        reframeFilm(store, c, a, scenes = true)
        films.save(c)
        return c
    }
}
