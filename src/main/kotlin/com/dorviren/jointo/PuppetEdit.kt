package com.dorviren.jointo

import com.dorviren.jointo.gfx.Matrix
import com.dorviren.jointo.gfx.RectF
import java.util.IdentityHashMap
import kotlin.math.hypot

/** The motion-target puppet, clamped to the existing puppets; null when there are none. */
val EditorState.selectedPuppet: Int?
    get() = project.rig.puppets.size.let { if (it == 0) null else motionPuppet.coerceIn(0, it - 1) }

/** A puppet's display name (falls back to the numbered label). */
fun EditorState.puppetName(index: Int): String {
    val ps = project.rig.puppets
    if (index !in ps.indices) return tr("Kukla")
    val n = ps[index].name
    // A single unnamed puppet gets the plain label, and several get 1-based numbers.
    return if (n.isEmpty()) if (ps.size == 1) tr("Kukla") else trf("Kukla %d", index + 1) else n
}

/** Make a puppet the motion target. Outside the Pose and Bone tools this
 *  switches to Select with the puppet framed and the selection cleared. */
fun EditorState.selectPuppet(index: Int) {
    if (index !in project.rig.puppets.indices) return
    motionPuppet = index
    // Pose and Bone keep their tool; everything else enters framed Select.
    if (tool == Tool.POSE || tool == Tool.BONE) { bump(); return }
    tool = Tool.SELECT
    puppetPicked = true // explicit pick
    clearSelection()
    bump()
}

/** True while a puppet is framed by its marquee box (sidebar should show). */
val EditorState.puppetFramed: Boolean
    get() = selectedPuppet != null &&
        ((tool == Tool.POSE && puppetHandles) || (tool == Tool.SELECT && puppetPicked))

/** Step the framed puppet to the next / previous one (wrapping around). */
fun EditorState.cyclePuppet(dir: Int) {
    val n = project.rig.puppets.size
    if (n == 0) return
    val cur = selectedPuppet ?: 0
    // Adding n keeps the sum non-negative for dir = -1. For example, with n = 3, cur 0 and dir -1,
    // the result is puppet 2. This holds for |dir| ≤ n.
    selectPuppet((cur + dir + n) % n)
}

/** Copies the puppets into the group list while it is still empty. */
private fun EditorState.materializeGroups() {
    // Groups are filled only when empty; a non-empty group list is never refilled here.
    if (project.rig.groups.isEmpty())
        project.rig.groups.addAll(project.rig.puppets)
}

/** Rename a group (display name only). Auto-materializes the groups. */
fun EditorState.renamePuppet(index: Int, name: String) {
    val n = name.trim()
    if (n.isEmpty() || index !in project.rig.puppets.indices) return
    pushUndo(); materializeGroups()
    // Names are stored trimmed and cut to 40 characters.
    project.rig.groups[index].name = n.take(40)
    touch()
}

/** Bone range of a puppet, clamped to the existing bones. */
private fun EditorState.boneRange(index: Int): IntRange {
    val g = project.rig.puppets[index]
    // The end is clamped so a puppet whose count runs past the bone list yields only existing
    // indices.
    return g.start until minOf(g.start + g.count, project.rig.bones.size)
}

/** World bounds of a puppet: union of the current frame's elements bound to
 *  its bones (layer matrix applied), or of its bones' head/tail points when
 *  it has no such element; padded by 6. Null when the index is out of range
 *  or no bone matrices are available. */
fun EditorState.puppetBounds(index: Int): RectF? {
    if (index !in project.rig.puppets.indices) return null
    val m = mats() ?: return null
    val range = boneRange(index)
    var acc: RectF? = null
    for ((li, layer) in frame.layers.withIndex()) {
        val lm = layerMatrix(li)
        for (e in layer) {
            if (e.bone !in range) continue
            val b = elementBounds(e, m)
            lm?.mapRect(b)
            // The negated `<=` tests are true for NaN and infinite widths or heights, so
            // non-finite bounds are skipped instead of poisoning the union.
            if (!(kotlin.math.abs(b.width()) <= Float.MAX_VALUE) ||
                !(kotlin.math.abs(b.height()) <= Float.MAX_VALUE)) continue
            // Skips bounds that are empty on both axes. A zero-width but tall rect is still kept.
            if (b.width() <= 0f && b.height() <= 0f) continue
            // The first rect is copied, so later unions never mutate an element's own bounds
            // object.
            acc?.run { union(b.left, b.top); union(b.right, b.bottom) } ?: run { acc = RectF(b) }
        }
    }
    if (acc == null) {
        // No art: frame the skeleton instead.
        for (i in range) {
            for (pt in listOf(RigMath.headWorld(project.rig, m, i), RigMath.tailWorld(project.rig, m, i))) {
                acc?.union(pt[0], pt[1]) ?: run { acc = RectF(pt[0], pt[1], pt[0], pt[1]) }
            }
        }
    }
    // A negative inset grows the box by 6 on every side.
    return acc?.apply { inset(-6f, -6f) }
}

/** The puppet (index) containing world point (x,y) by its bounds; the
 *  smallest bounds area wins. */
fun EditorState.puppetAt(x: Float, y: Float): Int? =
    project.rig.puppets.indices.mapNotNull { g ->
        puppetBounds(g)?.let { b ->
            if (x in b.left..b.right && y in b.top..b.bottom) g to b.width() * b.height() else null
        }
    }.minByOrNull { it.second }?.first

/** The resize anchor: horizontal centre and lowest point (largest y) of
 *  the puppet's rest bones. */
private fun EditorState.restAnchor(index: Int): FloatArray {
    val r = boneRange(index)
    // An empty bone range returns x 0 and y -Float.MAX_VALUE.
    var minX = Float.MAX_VALUE; var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
    for (i in r) {
        val b = project.rig.bones[i]
        minX = minOf(minX, b.hx, b.tx); maxX = maxOf(maxX, b.hx, b.tx)
        maxY = maxOf(maxY, b.hy, b.ty)
    }
    return floatArrayOf((minX + maxX) / 2f, maxY)
}

/** Apply an incremental scale `f` about (ax,ay) to a puppet: its rest
 *  skeleton (hx/hy/tx/ty) plus each of its elements across all frames,
 *  every element transformed once. */
private fun EditorState.applyPuppetScale(index: Int, f: Float, ax: Float, ay: Float) {
    if (kotlin.math.abs(f - 1f) < 1e-4f) return
    val t = Matrix().apply { setScale(f, f, ax, ay) }
    val r = boneRange(index)
    for (i in r) {
        val b = project.rig.bones[i]
        val p = floatArrayOf(b.hx, b.hy, b.tx, b.ty)
        t.mapPoints(p)
        b.hx = p[0]; b.hy = p[1]; b.tx = p[2]; b.ty = p[3]
    }
    // Identity, not equality, decides "seen". An element object shared by several frames is scaled
    // once, while equal-but-distinct elements are each scaled.
    val seen = IdentityHashMap<Element, Boolean>()
    for (f2 in project.frames) for (layer in f2.layers) for (e in layer) {
        if (e.bone in r && seen.put(e, true) == null) transformElement(e, t, null)
    }
}

/** Display scale factor (1 = original size) of a puppet/group. */
fun EditorState.puppetScaleValue(index: Int): Float =
    project.rig.puppets.getOrNull(index)?.scale ?: 1f

/** Resize a puppet/group to an absolute scale (clamped to 0.2..5) about
 *  its rest anchor, as one studio edit; re-bakes keys in key mode. */
fun EditorState.setPuppetScale(index: Int, target: Float) {
    if (index !in project.rig.puppets.indices) return
    studioEdit("puppetScale:$index") {
        materializeGroups()
        val p = project.rig.groups[index]
        val tv = target.coerceIn(0.2f, 5f)
        val a = restAnchor(index)
        // The factor is relative to the current scale. For example, at scale 2.0 a target of 1.0
        // applies 0.5. The 0.01 floor keeps the division finite when the stored scale is zero.
        applyPuppetScale(index, tv / maxOf(p.scale, 0.01f), a[0], a[1])
        p.scale = tv
        if (project.keyMode) KeyAnim.bake(project)
    }
    touchAll()
}

// -- Corner-handle resizing of a framed puppet --

/** 0..3 = scale corner (TL,TR,BR,BL) of the selected puppet's bounds near
 *  (cx,cy), -1 = no handle. The bottom-right corner gets a larger
 *  tolerance; a bone joint closer than the corner takes precedence. */
fun EditorState.puppetHandleAt(cx: Float, cy: Float, tol: Float): Int {
    val i = selectedPuppet ?: return -1
    val b = puppetBounds(i) ?: return -1
    val corners = listOf(b.left to b.top, b.right to b.top,
                         b.right to b.bottom, b.left to b.bottom)
    var best = -1; var bd = Float.MAX_VALUE
    corners.forEachIndexed { k, (x, y) ->
        val slop = if (k == 2) tol * 1.1f else tol * 0.7f
        val d = hypot((x - cx).toDouble(), (y - cy).toDouble()).toFloat()
        if (d < slop && d < bd) { bd = d; best = k }
    }
    if (best < 0) return -1
    val m = shownMats() ?: mats()
    if (m != null) {
        val rig = project.rig
        var dj = Float.MAX_VALUE
        for (j in rig.bones.indices) {
            val h = RigMath.headWorld(rig, m, j)
            val t = RigMath.tailWorld(rig, m, j)
            dj = minOf(dj, minOf(hypot(h[0] - cx, h[1] - cy), hypot(t[0] - cx, t[1] - cy)))
        }
        // A bone joint within 1.2 × tol that is nearer than the corner wins, so dragging a joint
        // is not taken over by a resize.
        if (dj < tol * 1.2f && dj < bd) return -1
    }
    return best
}

/** Start a corner resize of the selected puppet. Drag distance is measured
 *  from the centre of the edge opposite the grabbed corner. */
fun EditorState.beginPuppetScale(cx: Float, cy: Float, tol: Float): Boolean {
    val i = selectedPuppet ?: return false
    val b = puppetBounds(i) ?: return false
    val corners = listOf(b.left to b.top, b.right to b.top,
                         b.right to b.bottom, b.left to b.bottom)
    val k = puppetHandleAt(cx, cy, tol)
    if (k !in corners.indices) return false
    // Bottom corners measure from the top edge, top corners from the bottom edge.
    val (ax, ay) = if (corners[k].second >= b.bottom - 1f)
        b.centerX() to b.top else b.centerX() to b.bottom
    // The 8-unit floor keeps d / d0 from exploding on very small bounds.
    val d0 = maxOf(hypot((corners[k].first - ax).toDouble(),
        (corners[k].second - ay).toDouble()).toFloat(), 8f)
    pushUndo(); sizeChange = null   // one handle drag = one undo step
    // Multi-frame: change only the current frame's size override.
    if (project.frames.size > 1) {
        val root = project.rig.puppets[i].root
        puppetScale = PuppetScaleDrag(i, 0f, 0f, ax, ay, d0, 1f,
            frame.pose.sizeOf(root), perFrame = true, frame = frameIndex)
        bump(); return true
    }
    materializeGroups()
    val a = restAnchor(i)
    puppetScale = PuppetScaleDrag(i, a[0], a[1], ax, ay, d0, 1f,
        project.rig.groups[i].scale)
    bump(); return true
}

/** Live scale while dragging. */
fun EditorState.movePuppetScale(cx: Float, cy: Float) {
    val ps = puppetScale ?: return
    val d = hypot((cx - ps.wx).toDouble(), (cy - ps.wy).toDouble()).toFloat()
    // These bounds keep s0 * k inside 0.2..5. For example, with s0 = 2, k is limited to 0.1..2.5.
    val minF = 0.2f / maxOf(ps.s0, 0.01f)   // -> 0.2x total
    val maxF = 5f / maxOf(ps.s0, 0.01f)     // -> 5.0x total
    val k = (d / ps.d0).coerceIn(minF, maxF)
    if (ps.perFrame) {
        // Set the frame's absolute size override; a size of ~1.0 removes it.
        val f = project.frames.getOrNull(ps.frame) ?: return
        val root = project.rig.puppets[ps.g].root
        val z = ps.s0 * k
        // Sizes within 0.005 of 1 drop the override rather than store it. The ramp and
        // apply-to-all use 0.0005.
        if (kotlin.math.abs(z - 1f) < 0.005f) f.pose.sz.remove(root)
        else f.pose.sz[root] = z
        ps.applied = k
        f.rev++
        touchAll(); return
    }
    // Geometry is already scaled by `applied`, so only the ratio is applied. For example, applied
    // 1.5 and k 2.0 scale by about 1.333.
    applyPuppetScale(ps.g, k / ps.applied, ps.ax, ps.ay)
    ps.applied = k
    project.rig.groups[ps.g].scale = ps.s0 * k
    touchAll()
}

/** Finish the resize; re-bake animation in key mode.
 *  A changed per-frame resize is recorded as a SizeChange. */
fun EditorState.endPuppetScale() {
    val ps = puppetScale
    puppetScale = null
    // Only a per-frame drag that moved the size by more than 0.005 is recorded.
    if (ps != null && ps.perFrame && kotlin.math.abs(ps.applied - 1f) > 0.005f)
        sizeChange = SizeChange(ps.g, ps.frame)
    if (project.keyMode) KeyAnim.bake(project)   // fold the size into keys
    touchAll()
}

/** The size factor of a puppet at a frame (1 when the frame doesn't exist). */
fun EditorState.puppetFrameSize(index: Int, frame: Int): Float =
    project.frames.getOrNull(frame)?.pose?.sizeOf(project.rig.puppets[index].root) ?: 1f

/** Size ramp: interpolate a puppet's size from its size at [from] to its
 *  size at [to] (or explicit [start]/[end] factors, clamped to 0.05..20),
 *  linear or smoothstep-[ease]d, writing a per-frame size override at every
 *  frame between; sizes of ~1.0 remove the override. One undo step.
 *  Returns the number of frames written. */
fun EditorState.rampPuppetSize(index: Int, from: Int, to: Int,
                               start: Float? = null, end: Float? = null,
                               ease: Boolean = false): Int {
    if (index !in project.rig.puppets.indices || project.frames.isEmpty()) return 0
    val a = from.coerceIn(0, project.frames.lastIndex)
    val b = to.coerceIn(0, project.frames.lastIndex)
    if (a == b) return 0
    val lo = minOf(a, b)
    val hi = maxOf(a, b)
    val root = project.rig.puppets[index].root
    // Ramp sizes may range over 0.05..20, wider than the 0.2..5 allowed when dragging.
    val s0 = (start ?: puppetFrameSize(index, a)).coerceIn(0.05f, 20f)
    val s1 = (end ?: puppetFrameSize(index, b)).coerceIn(0.05f, 20f)
    pushUndo()                                      // one ramp = one undo step
    for (n in lo..hi) {
        // t runs from `a` to `b` even when a > b. For example, with a = 4 and b = 0, frame 0 gets
        // t = 1 and frame 4 gets t = 0.
        val t = (n - a) / (b - a).toFloat()
        val k = if (ease) t * t * (3f - 2f * t) else t   // smoothstep
        val z = s0 + (s1 - s0) * k
        val f = project.frames[n]
        if (kotlin.math.abs(z - 1f) < 0.0005f) f.pose.sz.remove(root)
        else f.pose.sz[root] = z
        f.rev++
    }
    sizeChange = null
    if (project.keyMode) KeyAnim.bake(project)       // fold overrides into keys
    touchAll()
    // Both endpoints are written, so frames 2..5 return 4.
    return hi - lo + 1
}

/** Hold the puppet's size at [frame] across the whole timeline as per-frame
 *  overrides (a size of ~1.0 removes them). One undo step. */
fun EditorState.applyPuppetSizeToAll(index: Int, frame: Int) {
    if (index !in project.rig.puppets.indices) return
    val root = project.rig.puppets[index].root
    val z = puppetFrameSize(index, frame)
    pushUndo()
    for (f in project.frames) {
        if (kotlin.math.abs(z - 1f) < 0.0005f) f.pose.sz.remove(root)
        else f.pose.sz[root] = z
        f.rev++
    }
    sizeChange = null
    if (project.keyMode) KeyAnim.bake(project)
    touchAll()
}

/** Live size percentage while the puppet is being resized.
 *  Null when not resizing. */
val EditorState.puppetScalePercent: Int?
    get() = puppetScale?.let { Math.round(it.s0 * it.applied * 100f) }

/** Clear a puppet's motion across every frame: remove its bones' pose
 *  rotations / sx / size overrides, zero its first bone's offset and drop
 *  its bone tracks. The skeleton and art are untouched. One undo step. */
fun EditorState.clearPuppetMotion(index: Int) {
    if (index !in project.rig.puppets.indices) return
    pushUndo()
    val range = boneRange(index)
    for (f in project.frames) {
        for (i in range) {
            f.pose.angles.remove(i); f.pose.sx.remove(i); f.pose.sz.remove(i)
        }
        // Only the first bone of the range has its offset zeroed.
        f.pose.setOffset(range.first, 0f, 0f)
    }
    project.tracks.removeAll {
        // Bone tracks match on `bone` when it is set (≥ 0), otherwise on `rootBone`.
        it.isBone && (if (it.bone >= 0) it.bone in range else it.rootBone in range)
    }
    selectedKey = null
    if (project.keyMode) KeyAnim.bake(project)
    touchAll()
}

// Selecting one studio item clears the other selections.
fun EditorState.selectFx(id: String?) { selFx = id; if (id != null) { selLight = null; selectedClip = null; selectedMusic = false; puppetPicked = false }; bump() }
fun EditorState.selectLight(id: String?) { selLight = id; if (id != null) { selFx = null; selectedClip = null; selectedMusic = false; puppetPicked = false }; bump() }
fun EditorState.selectClip(c: AudioClip?) { selectedClip = c; if (c != null) { selFx = null; selLight = null; selectedMusic = false; puppetPicked = false }; bump() }
fun EditorState.selectMusic(on: Boolean) {
    // Music can be selected only when the project has music.
    selectedMusic = on && project.music != null
    if (selectedMusic) { selFx = null; selLight = null; selectedClip = null; puppetPicked = false }
    bump()
}

/** Duplicate a timeline effect, placed right after the original. */
fun EditorState.duplicateEffectAfter(id: String) {
    val src = fx(id) ?: return
    val d = src.copyEffect().apply {
        // The seed comes from the new id, not from the source effect.
        this.id = Effect.newId(); seed = this.id.hashCode()
        val len = src.end - src.start
        start = src.end; end = src.end + len
    }
    studioAction { project.fx.add(d) }
    selFx = d.id; selLight = null; selectedClip = null; touchAll()
}

/** Duplicate a placed light, shifted a little to the right. */
fun EditorState.duplicateLight(id: String) {
    val src = light(id) ?: return
    // x is a fraction of the width, so the shift is capped at 1.
    val d = src.copyLight().apply { this.id = Light.newId(); x = (src.x + 0.08f).coerceAtMost(1f) }
    studioAction { project.scene.lights.add(d) }
    selLight = d.id; selFx = null; selectedClip = null; touchAll()
}

/** Move an effect's block to a new timeline start. */
fun EditorState.moveFxTo(id: String, t: Float) {
    val e = fx(id) ?: return
    studioAction { val len = e.end - e.start; e.start = t.coerceAtLeast(0f); e.end = e.start + len }
    touchAll()
}

/** Move a light's block to a new timeline start. */
fun EditorState.moveLightTo(id: String, t: Float) {
    val l = light(id) ?: return
    val projEnd = projectEnd
    // The length is measured with the end capped at the project end, so a light running past it
    // moves with the capped length.
    studioAction { val len = l.end.coerceAtMost(projEnd) - l.start
                   l.start = t.coerceAtLeast(0f); l.end = if (l.end >= 999f) 999f else l.start + len }
    touchAll()
}

/** Move an audio clip to a new timeline time. */
fun EditorState.moveClipTo(c: AudioClip, t: Float) { pushUndo(); updateClip(c, t.coerceAtLeast(0f)) }

/** Set an effect's end to the project end (at least 0.1 after its start). */
fun EditorState.extendFxToEnd(id: String) {
    val e = fx(id) ?: return
    studioAction { e.end = projectEnd.coerceAtLeast(e.start + 0.1f) }
    touchAll()
}

/** Move the selected key to the playhead. */
fun EditorState.moveSelectedKeyToPlayhead() { beginKeyDrag(); moveKey(time) }

/**
 * Drop target: map a dragged payload plus the time and world point it was
 * dropped at onto the matching add action.
 *  - "motion:<Motion>[:<flag>]" -> apply that motion preset
 *  - "el:<key>"                 -> place that catalog element at the drop point
 *  - "fx:<FxKind key>"          -> add that effect, placed at the drop point
 *  - "sfx:<SfxTrack id>"        -> add that sound clip at the drop time
 *  - "light:<spot|...>"         -> add a light at the drop point / time
 * Returns true if something was added.
 */
fun EditorState.dropPayload(s: String, time: Float? = null, atX: Float? = null, atY: Float? = null, puppet: Int? = null): Boolean {
    val parts = s.split(":")
    if (parts.size < 2) return false

    // Dropping with a time seeks there first.
    if (time != null) seek(project.frameAt(maxOf(time, 0f) + 0.0001f))

    when (parts[0]) {
        "motion" -> {
            val m = Motion.values().find { it.name == parts[1] } ?: return false
            // An explicit puppet wins; otherwise the puppet under the drop point.
            if (puppet != null) motionPuppet = puppet
            else if (atX != null && atY != null) puppetAt(atX, atY)?.let { motionPuppet = it }
            // A missing flag means true. Any flag other than "1" means false.
            applyMotion(m, if (parts.size > 2) parts[2] == "1" else true); playing = false
            return true
        }
        "el" -> { playing = false; return addCatalogElement(parts[1], atX, atY) }
        "fx" -> {
            val k = FxKind.values().find { it.key == parts[1] } ?: return false
            addEffect(k)
            if (atX != null && atY != null) {
                // Effect positions are stored as fractions of the project width and height.
                fx(selFx)?.let { it.x = atX / project.width; it.y = atY / project.height; touchAll() }
            }
            return true
        }
        "sfx" -> {
            val trk = SfxTrack.values().find { it.id == parts[1] } ?: return false
            val clip = Sfx.clip(trk, time ?: this.time)   // dropped at the drop time (else playhead)
            addClip(clip); selectClip(clip)
            message = trf("%s eklendi", trk.label); return true
        }
        "light" -> {
            val spot = parts[1] == "spot"
            addLight(spot)
            (light(selLight))?.let {
                if (atX != null && atY != null) { it.x = atX / project.width; it.y = atY / project.height }
                // An end of 999 is kept unchanged by moveLightTo rather than shifted.
                // It starts on the shown frame: the seek above put this.time at that frame's start.
                if (time != null) { it.start = this.time; it.end = 999f }
                touchAll()
            }
            return true
        }
    }
    return false
}
