package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import com.dorviren.jointo.gfx.BitmapShader
import com.dorviren.jointo.gfx.BlurMaskFilter
import com.dorviren.jointo.gfx.Canvas
import com.dorviren.jointo.gfx.Color
import com.dorviren.jointo.gfx.Fonts
import com.dorviren.jointo.gfx.LinearGradient
import com.dorviren.jointo.gfx.Matrix
import com.dorviren.jointo.gfx.Paint
import com.dorviren.jointo.gfx.Path
import com.dorviren.jointo.gfx.PorterDuff
import com.dorviren.jointo.gfx.PorterDuffColorFilter
import com.dorviren.jointo.gfx.PorterDuffXfermode
import com.dorviren.jointo.gfx.Rect
import com.dorviren.jointo.gfx.RectF
import com.dorviren.jointo.gfx.Shader
import com.dorviren.jointo.gfx.Typeface
import com.dorviren.jointo.scene3d.Scene3DLayer
import org.jetbrains.skia.PathEffect
import java.util.Random
import kotlin.math.sin

object Renderer {

    /**
     * Each thread gets its own Painter because drawing mutates the shared paints (shader, colour,
     * xfermode, path effect) and then resets them; concurrent renders on one Painter would mix
     * those settings.
     */
    private val painters = ThreadLocal.withInitial { Painter() }
    private val fonts = HashMap<TextFont, Typeface>()

    /** Composite the project at frame index [frameIndex] into [c] at [w]x[h]. */
    fun render(c: Canvas, p: Project, frameIndex: Int, w: Int, h: Int, o: RenderOpts = RenderOpts()) {
        val x = painters.get()
        // p.frames must not be empty: with no frames the range is 0..-1 and coerceIn throws.
        val fi = frameIndex.coerceIn(0, p.frames.size - 1)
        val t = p.timeOf(fi)
        c.save(); c.clipRect(0f, 0f, w.toFloat(), h.toFloat())

        // scene-space scaling
        if (o.region == null) {
            c.scale(w / p.width.toFloat(), h / p.height.toFloat())
        } else {
            // The region fills the output: a 400x300 region at 800x600 scales by 2, and the
            // translate puts the region's top-left at (0, 0).
            c.scale(w / o.region.width(), h / o.region.height())
            c.translate(-o.region.left, -o.region.top)
        }

        // offscreen layer for image-filter effects; the layer's filter is scaled by the scene
        // scaling above, so the blur radius stays in scene units (px = 1)
        val filt = if (o.effects && p.fx.isNotEmpty()) Effects.filterImage(p, t, 1f) else null
        // A blurred backdrop runs the effect filter (if any) through a blur of 4% of the short side.
        val blur = if (o.blurBackdrop) minOf(p.width, p.height) * 0.04f else 0f
        val layerFilt = if (blur > 0f) org.jetbrains.skia.ImageFilter.makeBlur(blur, blur, org.jetbrains.skia.FilterTileMode.CLAMP, filt, null) else filt
        val filtLayer = layerFilt?.let { f -> org.jetbrains.skia.Paint().use { lp -> lp.imageFilter = f; c.sk.saveLayer(null, lp) } }

        if (!o.transparent) c.drawColor(p.bgColor)

        // camera shake, then keyframed camera as the base transform
        val shake = if (o.camera && o.shake) Effects.shake(p, t) else null
        // base lets one restoreToCount drop the camera and the shake together.
        val cam = CameraFollow.cameraAt(p, t)
        val base = c.save()
        renderScene(o, cam, shake, c, p)

        drawBackground(c, p, o, x, cam)
        // Unwind in reverse order of saving: camera state, then the filter layer, then the outer
        // save/clip from the top of render.
        if (o.backgroundOnly) {
            c.restoreToCount(base)
            if (filtLayer != null) c.sk.restoreToCount(filtLayer)
            c.restore()
            return
        }

        val pose = Lighting.breathe(p, o.pose ?: p.frames[fi].pose, t)
        if (p.rig.bones.isNotEmpty()) Lighting.drawShadows(c.sk, p, pose, p.frames[fi])

        if (o.onion) drawOnion(c, p, fi, t, o, x, cam)

        if (p.mclips.isNotEmpty()) MovieClips.draw(c, p, t, true)
        drawFrameLayers(c, p, p.frames[fi], t, false, x, if (o.audioTime >= 0f) o.audioTime else t, pose, cam, o.hideText, fi, o)
        if (p.mclips.isNotEmpty()) MovieClips.draw(c, p, t, false)
        // FX drawn in scene space (camera still applied) unless marked screen-space
        val screenFx = o.effects && p.fx.any { it.screen }
        // null draws every effect. Once any effect is screen-space, false limits this pass to
        // scene-space effects and leaves the rest for the screen pass.
        if (o.effects) Effects.draw(c.sk, p, t, if (screenFx) false else null)

        // screen-space FX without the camera applied: draw them through the
        // inverse camera transform, so they land inside the camera frame
        if (screenFx && !o.camera && cam != null) {
            val s2 = c.save(); unapplyCamera(c, p, cam)
            Effects.draw(c.sk, p, t, true); c.restoreToCount(s2)
        }
        // Pops both camera and shake; from here on the matrix is only the scene scaling set above.
        c.restoreToCount(base)   // camera transform
        // This condition and the one guarding the inverse-camera pass above are exact complements
        // under screenFx, so screen-space FX draw exactly once, after the camera transform has
        // been popped.
        if (screenFx && (o.camera || cam == null)) Effects.draw(c.sk, p, t, true)

        // mood, scene lights (in the scene transform) and vignette
        if (!o.transparent && o.effects) {
            Lighting.drawMood(c.sk, p)
            // The camera and shake were popped at the base restore, so they are re-applied here
            // for the lights and dropped again with s1.
            if (p.scene.lights.isNotEmpty()) { val s1 = c.save(); renderScene(o, cam, shake, c, p); Lighting.drawLights(c.sk, p, t); c.restoreToCount(s1) }
            Lighting.drawVignette(c.sk, p)
        }

        // The filter layer closes before the overlays, so the overlays are not run through the
        // image filter.
        if (filtLayer != null) c.sk.restoreToCount(filtLayer)
        if (o.effects && p.fx.isNotEmpty()) Effects.drawFilterOverlays(c.sk, p, t)
        // Matches the save/clipRect at the top of render.
        c.restore()
    }

    /** Camera is a viewport transform: scale (zoom) and rotate about the stage centre,
     *  then translate by the camera offset. */
    private fun applyCamera(c: Canvas, p: Project, cam: FloatArray) {
        val cx = p.width / 2f; val cy = p.height / 2f
        val z = cam.getOrElse(2) { 1f }.coerceIn(0.1f, 8f)
        c.translate(cx, cy); c.scale(z, z); c.rotate(-cam.getOrElse(3) { 0f })
        // cam is [offsetX, offsetY, zoom, degrees]; zoom defaults to 1 and is clamped to 0.1..8,
        // rotation defaults to 0. On a 1000x600 stage with cam (100, 0, 2, 0), world point (600,
        // 300) lands at the screen centre (500, 300).
        c.translate(-cx - cam[0], -cy - cam[1])
    }

    /** Inverse of applyCamera: undo the camera viewport transform on the current
     *  matrix, leaving it where it was before applyCamera ran. Lets screen-space FX
     *  draw in true viewport pixels without disturbing anything drawn afterward. */
    private fun unapplyCamera(c: Canvas, p: Project, cam: FloatArray) {
        val cx = p.width / 2f; val cy = p.height / 2f
        val z = cam.getOrElse(2) { 1f }.coerceIn(0.1f, 8f)
        c.translate(cx + cam[0], cy + cam.getOrElse(1) { 0f }); c.rotate(cam.getOrElse(3) { 0f })
        c.scale(1f / z, 1f / z); c.translate(-cx, -cy)
    }

    /** The camera viewport as a Matrix (world -> screen), exactly what render composes. */
    fun cameraMatrix(p: Project, cam: FloatArray): Matrix {
        val cx = p.width / 2f; val cy = p.height / 2f
        val z = cam.getOrElse(2) { 1f }.coerceIn(0.1f, 8f)
        // Matrix post-ops run in the opposite order from the canvas calls in applyCamera, which
        // pre-concatenate, so both give the same world-to-screen map.
        return Matrix().apply {
            postTranslate(-cx - cam[0], -cy - cam.getOrElse(1) { 0f })
            postRotate(-cam.getOrElse(3) { 0f })
            postScale(z, z)
            postTranslate(cx, cy)
        }
    }

    /** The world-space rect the EXPORTED frame shows: the inverse camera transform
     *  applied to the full stage rect. null when the camera is off (frame == stage). */
    fun cameraFrame(p: Project, t: Float): FloatArray? {
        val cam = CameraFollow.cameraAt(p, t) ?: return null
        // inverse of applyCamera's world->screen viewport: screen->world
        val m = Matrix()
        val cx = p.width / 2f; val cy = p.height / 2f
        val z = cam.getOrElse(2) { 1f }.coerceIn(0.1f, 8f)
        m.postTranslate(-cx, -cy)
        m.postScale(1f / z, 1f / z)
        m.postRotate(cam.getOrElse(3) { 0f })
        m.postTranslate(cx + cam[0], cy + cam[1])
        val pts = floatArrayOf(0f, 0f, p.width.toFloat(), 0f, p.width.toFloat(), p.height.toFloat(), 0f, p.height.toFloat())
        // Returns 8 floats: the stage corners, clockwise from the top-left, mapped into world
        // space. They form a quad, not an axis-aligned rect, when the camera rotates. For a
        // 1000x600 stage at zoom 2 with no offset, the corners are (250,150), (750,150), (750,450)
        // and (250,450).
        m.mapPoints(pts); return pts
    }

    private fun drawBackground(c: Canvas, p: Project, o: RenderOpts, x: Painter, cam: FloatArray?) {
        if (o.transparent) return
        val bmp = BitmapCache.get(p.bgImage)
        if (bmp == null) {
            x.dot.color = p.bgColor
            // fill generously, and past the world rect when there is one
            val wr = p.world
            // With no image, the fill runs four stage sizes past each side, and at least one stage
            // size past any world rect, so zoomed-out or panned views stay covered.
            if (wr == null) c.drawRect(-p.width * 4f, -p.height * 4f, p.width * 5f, p.height * 5f, x.dot)
            else c.drawRect(minOf(-p.width * 4f, wr.l - p.width), minOf(-p.height * 4f, wr.t - p.height),
                maxOf(p.width * 5f, wr.r + p.width), maxOf(p.height * 5f, wr.b + p.height), x.dot)
            return
        }
        // background parallax: scroll the image with the camera
        val par = SceneWorld.parallax(p, "bg", cam)
        val s0 = par?.let { val s = c.save(); c.translate(it[0], it[1]); s } ?: -1
        val wr = SceneWorld.rect(p)
        when (p.bgMode) {
            "tile" -> {
                // tile along the whole world, not just the stage
                val th = wr.h                         // tile one row high
                // Keeps the image aspect unless a tile width is set: a 400x200 image with a world
                // height of 1000 gives 2000-wide tiles.
                val tw = if (p.bgTileW > 0f) p.bgTileW else bmp.width * th / bmp.height
                val m = Matrix()
                m.setScale(tw / bmp.width, th / bmp.height)
                // align the tile origin to the world's left/top
                m.postTranslate(wr.l, wr.t)
                x.dot.shader = BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP, m)
                // An opaque paint colour, so the paint's alpha does not dim the bitmap shader.
                x.dot.color = 0xFF000000.toInt()
                val dx = par?.get(0) ?: 0f
                // The rect is shifted by -dx to cancel the parallax translate, so the fill still
                // spans the world horizontally while the tiles, which live in translated space,
                // scroll. The shader is cleared afterwards because dot is a shared paint.
                c.drawRect(wr.l - dx, wr.t, wr.r - dx, wr.b, x.dot); x.dot.shader = null
            }
            "pano" -> drawCover(c, bmp, wr.l, wr.t, wr.r, wr.b, x)
            else -> drawCover(c, bmp, 0f, 0f, p.width.toFloat(), p.height.toFloat(), x)
        }
        if (s0 >= 0) c.restoreToCount(s0)
    }

    /** Cover-fit a sub-rect of the panorama: center-crop to the ar of (r-l)x(b-t). */
    private fun drawCover(c: Canvas, bmp: Bitmap, l: Float, t: Float, r: Float, b: Float, x: Painter) {
        val canvasAr = (r - l) / (b - t)
        val imgAr = bmp.width.toFloat() / bmp.height
        val src = Rect()
        if (imgAr > canvasAr) { // image wider: crop left/right
            // A 1000x500 image (ar 2) into a square target gives nw = 500 and src (250, 0, 750,
            // 500).
            val nw = (bmp.height * canvasAr).toInt()
            src.set((bmp.width - nw) / 2, 0, (bmp.width + nw) / 2, bmp.height)
        } else { // image taller: crop top/bottom
            val nh = (bmp.width / canvasAr).toInt()
            src.set(0, (bmp.height - nh) / 2, bmp.width, (bmp.height + nh) / 2)
        }
        x.rect.set(l, t, r, b); c.drawBitmap(bmp, src, x.rect, x.bmp)
    }

    private fun blendMode(b: LayerBlend): PorterDuffXfermode? = when (b) {
        LayerBlend.NORMAL   -> null
        LayerBlend.MULTIPLY -> PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)
        LayerBlend.SCREEN   -> PorterDuffXfermode(PorterDuff.Mode.SCREEN)
        LayerBlend.OVERLAY  -> PorterDuffXfermode(PorterDuff.Mode.OVERLAY)
        LayerBlend.ADD      -> PorterDuffXfermode(PorterDuff.Mode.ADD)
    }

    private fun drawOnion(c: Canvas, p: Project, fi: Int, t: Float, o: RenderOpts, x: Painter, cam: FloatArray?) {
        val before = o.onionBefore.coerceIn(0, 3); val after = o.onionAfter.coerceIn(0, 3)
        if (before == 0 && after == 0) return
        val wr = SceneWorld.rect(p)
        // Key mode spaces neighbours by keys, not frames: each ghost is the pose
        // at that key's own time.
        if (p.keyMode) {
            // Half-width of a quarter frame for telling keys apart from the current time, e.g.
            // about 0.0104 s at 24 fps. coerceAtLeast guards against fps 0.
            val eps = 0.25f / p.fps.coerceAtLeast(1)
            val times = p.tracks.filter { !it.isCamera }
                .flatMap { tr -> tr.keys.map { it.t } }.distinct().sorted()
            val prev = times.filter { it < t - eps }.takeLast(before)
            val next = times.filter { it > t + eps }.take(after)
            val cur = p.frames[fi]
            // dist counts from the current time, so the nearest earlier key gets dist 1 and the
            // strongest ghost.
            prev.forEachIndexed { i, kt -> drawOnionGhost(o, x, c, wr, p, cam, cur, kt, KeyAnim.poseAt(p.tracks, kt), 0x506EDC, prev.size - i) }
            next.forEachIndexed { i, kt -> drawOnionGhost(o, x, c, wr, p, cam, cur, kt, KeyAnim.poseAt(p.tracks, kt), 0x3CAA5A, i + 1) }
            return
        }
        // Ghosts are drawn farthest first, so the nearest ghost ends up on top.
        for (k in before downTo 1) { val i = fi - k; if (i >= 0) drawOnionGhost(o, x, c, wr, p, cam, p.frames[i], p.timeOf(i), null, 0x506EDC, k) }
        for (k in after downTo 1) { val i = fi + k; if (i < p.frames.size) drawOnionGhost(o, x, c, wr, p, cam, p.frames[i], p.timeOf(i), null, 0x3CAA5A, k) }
    }

    private fun drawFrameLayers(
        c: Canvas, p: Project, f: Frame, t: Float, ghost: Boolean, pt: Painter, audioT: Float,
        pose: Pose? = null, cam: FloatArray? = null, hide: Element? = null, fi: Int = 0, o: RenderOpts? = null,
    ) {
        // bone matrices from the pose this frame draws
        val mats = if (p.rig.bones.isNotEmpty()) RigMath.matrices(p.rig, pose ?: Lighting.breathe(p, f.pose, t)) else null
        val x = Ctx(p, t, mats, ghost, pt, audioT, hide, fi, o?.anim == true, o?.animPreview)
        val live3d = o?.live3d == true
        val lb = SceneWorld.layerBounds(p); x.lb = lb
        if (x.animOn || x.preview != null) x.puppets = puppetStates(x)
        val ps = x.puppets
        val full = RectF(0f, 0f, p.width.toFloat(), p.height.toFloat())   // reveal wipe domain
        p.layers.forEachIndexed { li, layer ->
            if (!layer.visible) return@forEachIndexed
            val is3d = p.scene3d?.layer == layer.id
            if (is3d && ghost) return@forEachIndexed   // onion ghosts skip the 3D layer
            val els = f.layers.getOrNull(li) ?: if (is3d) emptyList() else return@forEachIndexed
            if (els.isEmpty() && !is3d) return@forEachIndexed
            x.li = li
            val la = animFor(x, layer, layer.anim)
            val lst = la?.let { evalWith(x, it, layer, ElementAnim.layerRange(p, fi, li), full, AnimState()) }
            if (lst?.hidden == true) return@forEachIndexed
            // keyframed layer transform pans/zooms the whole layer;
            // animation transforms compose on top of it
            val xf = KeyAnim.layerAt(p, layer.id, t)
            // Layer opacity × keyframed alpha (xf[4]) × animation alpha, clamped: 0.8 × 0.5 × 1
            // gives 0.4, which becomes 102 below.
            val alpha = (layer.opacity * (xf?.getOrElse(4) { 1f } ?: 1f) * (lst?.alpha ?: 1f)).coerceIn(0f, 1f)
            // Anything under about 1/255 would draw nothing, so the offscreen layer is skipped.
            if (alpha <= 0.003f) return@forEachIndexed
            pt.layer.alpha = (alpha * 255).toInt()
            // Ghosts ignore blend modes, so the onion tint composites uniformly.
            pt.layer.xfermode = if (ghost) null else blendMode(layer.blend)
            val sc = c.saveLayer(lb.left, lb.top, lb.right, lb.bottom, pt.layer)
            // per-layer parallax offset
            val fs = SceneWorld.parallax(p, layer.id, cam)
            if (fs != null) c.translate(fs[0], fs[1])
            if (xf != null) {
                val px = if (layer.px.isNaN()) p.width / 2f else layer.px
                val py = if (layer.py.isNaN()) p.height / 2f else layer.py
                // Rotate and scale about the pivot, then offset by xf[0], xf[1]. A NaN pivot means
                // the stage centre.
                c.translate(xf[0] + px, xf[1] + py); c.rotate(xf.getOrElse(3) { 0f })
                val s = xf.getOrElse(2) { 1f }; c.scale(s, s); c.translate(-px, -py)
            }
            if (lst != null && !lst.identity) c.concat(lst.m)
            // reveal: clip the whole layer to a leading-edge wipe
            val ws: Int = if (lst != null && lst.reveal < 0.999f) c.save().also { clipWipe(c, full, lst.reveal, ElementAnim.unit(p) * 0.02f) } else -1
            var runSc = -1; var runG = -1
            // If Scene3DLayer.draw returns false, the 3D layer falls back to drawing its elements.
            if (!is3d || !Scene3DLayer.draw(c, p, t, live3d)) for (e in els) {
                // puppet pass: members of a fading group share one offscreen alpha layer
                if (ps == null) { drawElement(c, e, x); continue }
                val g = if (e.bone >= 0) p.rig.groupOf(e.bone) else -1
                val gs = ps.getOrNull(g)
                if (gs?.hidden == true) continue
                // Consecutive members of the same fading group share one saveLayerAlpha, so
                // overlapping members do not show through each other. A change of group closes the
                // open layer first; elements with no fading group draw directly.
                val want = if (gs != null && gs.alpha < 0.999f) g else -1   // consecutive members share one layer
                if (want != runG) {
                    if (runSc >= 0) c.restoreToCount(runSc)
                    // want >= 0 only when gs is non-null, so gs!! is reached only with a state.
                    runSc = if (want >= 0) c.saveLayerAlpha(lb.left, lb.top, lb.right, lb.bottom, (gs!!.alpha * 255f).toInt()) else -1
                    runG = want
                }
                drawElement(c, e, x)
            }
            if (runSc >= 0) c.restoreToCount(runSc)
            if (ws >= 0 && lst != null) {
                c.restoreToCount(ws)
                // Drawn after the clip is popped, so the dashed edge is not cut off at the wipe
                // boundary.
                stitchEdge(c, full, lst.reveal, ElementAnim.unit(p), pt)
            }
            c.restoreToCount(sc)
        }
        pt.layer.xfermode = null
    }

    /** Preview override wins; recorded animation only when the caller opted in. */
    private fun animFor(x: Ctx, target: Any, own: ElemAnim?): ElemAnim? {
        val pv = x.preview
        // A preview that covers this target wins over recorded animation; recorded animation
        // counts only when animation is on and it is non-empty.
        if (pv != null && pv.has(target)) return pv.anim
        if (x.animOn && own != null && !own.isEmpty) return own
        return null
    }

    /** Evaluate with the locked preview clock (0..span) or the playhead within [range]. */
    private fun evalWith(x: Ctx, a: ElemAnim, target: Any, range: FloatArray, box: RectF, out: AnimState): AnimState {
        val pv = x.preview
        val unit = ElementAnim.unit(x.p)
        return if (pv != null && pv.has(target))
            ElementAnim.eval(pv.anim, pv.clock, 0f, pv.span, box, unit, out)
        else ElementAnim.eval(a, x.t, range[0], range[1], box, unit, out)
    }

    /** One animated state per puppet group, index-parallel to rig.puppets; null
     *  each for untouched groups. null array => no group moves. */
    private fun puppetStates(x: Ctx): Array<AnimState?>? {
        // Index g matches rig.puppets and rig.groupOf(bone). Groups without animation or box stay
        // null; if none animates, the whole result is null and drawElement takes its fast path.
        val mats = x.mats ?: return null
        val pups = x.p.rig.puppets
        if (pups.isEmpty()) return null
        var any = false
        val out = arrayOfNulls<AnimState>(pups.size)
        pups.forEachIndexed { g, pp ->
            val a = animFor(x, pp, pp.anim) ?: return@forEachIndexed
            val box = ElementAnim.puppetBox(x.p, pp, mats) ?: return@forEachIndexed
            out[g] = evalWith(x, a, pp, ElementAnim.puppetRange(x.p), box, AnimState())
            any = true
        }
        return if (any) out else null
    }

    /** Reveal wipe: clip to a band that grows from just left of [b] with progress [k]. */
    private fun clipWipe(c: Canvas, b: RectF, k: Float, pad: Float) {
        // Clip right edge = left - pad + (width + 2*pad) * k. With left 0, width 100, pad 2 and k
        // 0.5 it sits at 50; k = 0 clips everything away.
        c.clipRect(b.left - pad, b.top - pad, b.left - pad + (b.width() + pad * 2) * k, b.bottom + pad)
    }

    /** Dashed line at the active wipe edge, drawn after the clip is restored. */
    private fun stitchEdge(c: Canvas, b: RectF, k: Float, unit: Float, x: Painter) {
        // At either end of the wipe there is no visible edge to mark.
        if (k <= 0.001f || k >= 0.999f) return
        val pad = unit * 0.02f
        val ex = b.left - pad + (b.width() + pad * 2) * k
        x.partLine.color = 0xFF5B3F8C.toInt(); x.partLine.strokeWidth = Math.max(2f, unit * 0.005f)
        x.partLine.sk.pathEffect = PathEffect.makeDash(floatArrayOf(unit * 0.014f, unit * 0.009f), 0f)
        c.drawLine(ex, b.top - pad, ex, b.bottom + pad, x.partLine)
        x.partLine.sk.pathEffect = null
    }

    private fun drawElement(c: Canvas, e: Element, x: Ctx) {
        val mats = x.mats
        val bound = e.bone >= 0 && mats != null && e.bone < mats.size
        val ps = if (bound) x.puppets?.getOrNull(x.p.rig.groupOf(e.bone)) else null
        // element-anim box: the element's rest box, mapped through its bone matrix
        val a = if (x.animOn || x.preview != null) animFor(x, e, e.anim) else null
        var st: AnimState? = null; var box: RectF? = null
        if (a != null) {
            val b = ElementAnim.box(e, x.p)
            if (bound) mats!![e.bone].mapRect(b)
            box = b
            val range = if (x.preview?.has(e) == true) ElementAnim.puppetRange(x.p)
                        else ElementAnim.elementRange(x.p, x.fi, x.li, a.id)
            // st is written into x.st, which is reused for every element, so it only holds until
            // the next element is evaluated.
            st = evalWith(x, a, e, range, b, x.st)
            if (st.hidden) return
        }
        if ((ps == null || ps.identity) && st == null) { drawCore(c, e, x, null); return }
        val sc = c.save()
        // 1) puppet group transform, then 2) self animation on top
        if (ps != null && !ps.identity) c.concat(ps.m)
        if (st != null) {
            // This layer has no restore of its own; restoreToCount(sc) below pops it together with
            // the transforms.
            if (st.alpha < 0.999f) c.saveLayerAlpha(x.lb.left, x.lb.top, x.lb.right, x.lb.bottom, (st.alpha * 255f).toInt().coerceIn(0, 255))
            if (!st.identity) c.concat(st.m)   // children inherit via the stack
        }
        // Strokes get their reveal from partialStroke in drawCore, and charts get it from
        // drawChart's progress argument, so neither is clip-wiped here.
        if (st != null && box != null && st.reveal < 0.999f && e !is Stroke && !(e is ImageEl && e.chart != null)) {
            val unit = ElementAnim.unit(x.p)
            val ws = c.save()
            clipWipe(c, box, st.reveal, unit * 0.02f)
            drawCore(c, e, x, st)
            c.restoreToCount(ws)
            stitchEdge(c, box, st.reveal, unit, x.pt)
        } else drawCore(c, e, x, st)
        c.restoreToCount(sc)
    }

    private fun drawCore(c: Canvas, e0: Element, x: Ctx, st: AnimState?) {
        // partial reveal of a stroke
        val e = if (st != null && st.reveal < 0.999f && e0 is Stroke) (ElementAnim.partialStroke(e0, st.reveal) ?: return) else e0
        // expose animated text state to the text draw branch
        x.textSt = if (st != null && st.textKind != null) st else null
        val mats = x.mats; val bound = e.bone >= 0 && mats != null && e.bone < mats.size
        // soft joints: a bound stroke blends between its bone's and the parent bone's matrices
        if (bound && e is Stroke && !e.eraser && x.p.softJoints) {
            val soft = softStroke(e, x.p, mats!!)
            if (soft != null) { drawStroke(c, soft, x.ghost, x.pt); return }
        }
        if (bound) { c.save(); c.concat(mats!![e.bone]) }
        when (e) {
            is Stroke -> drawStroke(c, e, x.ghost, x.pt)
            is Part   -> drawPart(c, e, x)        // procedural vector part
            is Fill   -> {
                x.pt.fill.color = if (x.ghost) tint(e.color, x.pt) else e.color
                val s = e.spans; val k = e.cell
                var i = 0
                while (i + 2 < s.size) {
                    // +1 px on every edge so cells tile seamlessly (no anti-aliased seams)
                    x.pt.rect.set(s[i + 1] * k - 1f, s[i] * k - 1f, (s[i + 2] + 1) * k + 1f, (s[i] + 1) * k + 1f)
                    c.drawRect(x.pt.rect, x.pt.fill)
                    i += 3
                }
            }
            is TextEl -> drawText(c, e, x)
            is ImageEl -> if (e.chart != null && !x.ghost) drawChart(c, e, st?.reveal ?: 1f, x)
                          else drawImage(c, e, x)
        }
        if (bound) c.restore()
    }

    /** Soft joint bending: each point blends from the parent bone's matrix to its
     *  own bone's by a smoothstep of its position along the bone axis, so the
     *  joint bends as a curve instead of cracking. */
    private fun softStroke(e: Stroke, p: Project, mats: Array<Matrix>): Stroke? {
        val b = p.rig.bones.getOrNull(e.bone) ?: return null
        val par = b.parent
        // Needs a parent bone with a matrix and a bone at least 1 unit long; otherwise null, and
        // the caller draws the stroke rigidly.
        if (par !in 0 until mats.size) return null
        val ux = b.tx - b.hx; val uy = b.ty - b.hy
        val len = kotlin.math.hypot(ux.toDouble(), uy.toDouble()).toFloat()
        if (len < 1f) return null
        val nx = ux / len; val ny = uy / len
        val r = len * 0.32f
        val own = e.pts.copyOf(); mats[e.bone].mapPoints(own)
        val pa = e.pts.copyOf(); mats[par].mapPoints(pa)
        val out = FloatArray(e.pts.size)
        var i = 0
        while (i + 1 < e.pts.size) {
            val proj = (e.pts[i] - b.hx) * nx + (e.pts[i + 1] - b.hy) * ny
            // Smoothstep weight across a band of ±r around the bone head along the bone axis: proj
            // = -r gives 0 (all parent matrix), proj = 0 gives 0.5, proj = +r or beyond gives 1
            // (all own bone).
            var s = ((proj + r) / (2f * r)).coerceIn(0f, 1f)
            s = s * s * (3f - 2f * s)
            out[i] = pa[i] + (own[i] - pa[i]) * s
            out[i + 1] = pa[i + 1] + (own[i + 1] - pa[i + 1]) * s
            i += 2
        }
        // The points are already mapped into pose space, so the result carries bone -1 and is
        // drawn without any further bone matrix.
        return Stroke(out, e.color, e.width, false, -1, e.brush, e.alpha, e.seed, e.pressure)
    }

    /** Mouth-open amount from the clip driving this bone's group (0 = closed). */
    fun mouthOpen(p: Project, bone: Int, t: Float): Float {
        if (p.clips.isEmpty() || bone < 0) return 0f
        val g = p.rig.groupOf(bone)
        if (g < 0) return 0f
        for (cl in p.clips) {
            if (cl.puppet != g || cl.env.isEmpty()) continue
            val rel = t - cl.start
            if (rel < 0 || rel >= cl.duration) continue
            // The envelope is sampled 30 times per second of clip time: 1.5 s in reads index 45.
            // The first clip of the bone's group covering t wins.
            return cl.env[(rel * 30).toInt().coerceIn(0, cl.env.size - 1)]
        }
        return 0f
    }

    // --- text ----------------------------------------------------------

    fun typeface(f: TextFont): Typeface = synchronized(fonts) {
        // Fonts are resolved once per TextFont and shared; the lock guards the map against
        // concurrent renders.
        fonts.getOrPut(f) {
            when (f) {
                TextFont.ROUND -> Fonts.jakarta(800)
                TextFont.HAND -> Fonts.caveat()
                TextFont.SERIF -> Fonts.system("JointoSerif", listOf("Georgia", "Times New Roman", "Times", "DejaVu Serif", "serif"))
                TextFont.MONO -> Fonts.system("JointoMono", listOf("Consolas", "Courier New", "Menlo", "DejaVu Sans Mono", "monospace"))
            }
        }
    }

    /** Local bounds of a text element, as laid out by [Bubbles]. */
    fun textBounds(e: TextEl, p: Project): RectF = Bubbles.localBounds(e, p)

    private fun drawText(c: Canvas, e: TextEl, x: Ctx) {
        val pt = x.pt
        val layout = Bubbles.layout(e, x.p, if (x.ghost) tint(e.color, pt) else e.color)
        c.save(); c.translate(e.x, e.y)
        if (e.rot != 0f) c.rotate(e.rot)
        if (e.bubble != Bubble.NONE) {
            val sh = Bubbles.shape(e, layout.w, layout.h); val dots = sh.dots
            pt.part.shader = null; pt.part.color = if (x.ghost) tint(e.bubbleColor, pt) else e.bubbleColor
            if (e.shadow && !x.ghost) pt.part.setShadowLayer(6f, 0f, 4f, 0x33201040)
            c.drawPath(sh.path, pt.part)
            var i = 0; while (i + 2 < dots.size) { c.drawCircle(dots[i], dots[i + 1], dots[i + 2], pt.part); i += 3 }
            pt.part.clearShadowLayer()
            val bw = Bubbles.stroke(e)
            if (bw > 0f) {
                pt.partLine.color = if (x.ghost) tint(e.strokeColor, pt) else e.strokeColor
                pt.partLine.strokeWidth = bw
                if (e.bubble == Bubble.WHISPER) pt.partLine.sk.pathEffect = PathEffect.makeDash(Bubbles.dash(bw), 0f)
                c.drawPath(sh.path, pt.partLine)
                i = 0; while (i + 2 < dots.size) { c.drawCircle(dots[i], dots[i+1], dots[i+2], pt.partLine); i += 3 }
                pt.partLine.sk.pathEffect = null
            }
        }
        // the hidden element (e.g. the one under edit) keeps its bubble but not its text
        if (x.hide !== e) TextFxPaint.paint(c, layout.block, layout.textX, layout.textY,
            if (x.ghost) null else e.tfx, x.textSt)
        c.restore()
    }

    // --- imported images --------------------------------------------------

    private fun drawImage(c: Canvas, e: ImageEl, x: Ctx) {
        // photo edits first, else the tinted or plain cached bitmap
        val bmp = PhotoEdits.bitmapFor(e) ?: (if (e.tint != 0) BitmapCache.tinted(e.path, e.tint) else BitmapCache.get(e.path)) ?: return
        c.save(); c.translate(e.x, e.y)
        if (e.rot != 0f) c.rotate(e.rot)
        if (e.flipX) c.scale(-1f, 1f)   // mirror the draw only
        // idle blink: squash eye images vertically
        if (!x.ghost && x.p.idleBlink && Lighting.isEye(e)) {
            val openness = Lighting.blink(x.p, x.p.rig.groupOf(e.bone), x.t)
            if (openness < 0.999f) c.scale(1f, openness)
        }
        x.pt.rect.set(-e.w / 2, -e.h / 2, e.w / 2, e.h / 2)
        // mouth images open with the audio level
        if (e.role == "mouth" && !x.ghost) {
            val o = mouthOpen(x.p, e.bone, x.audioT)
            // The early return skips the rest of the image draw, so the save from above must be
            // restored here.
            if (o > 0.06f) { drawOpenMouthIn(c, x.pt.rect, o, x.pt); c.restore(); return }
        }
        if (!x.ghost) e.frame?.let { ElementArt.drawFrameContent(c, e, it, x.pt.rect, x.pt.bmp) }
        // SRC_IN paints the bitmap's alpha silhouette in the opaque ghost colour.
        if (x.ghost) { x.pt.bmp.colorFilter = PorterDuffColorFilter(0xFF000000.toInt() or x.pt.ghostRgb, PorterDuff.Mode.SRC_IN); c.drawBitmap(bmp, null, x.pt.rect, x.pt.bmp); x.pt.bmp.colorFilter = null }
        else if (e.path.startsWith("res:char_")) {
            // character art: a drop shadow that falls down on screen, drawn from the
            // smallest halved level that is still at least the on-screen size
            val k = setShadowDown(c, x.pt.bmp, 3f, 5f, 0x3C201008)
            var lv = 0
            val dw = kotlin.math.abs(e.w) * k; val dh = kotlin.math.abs(e.h) * k
            // Steps down while the next halved level still covers the on-screen size, at most 5
            // levels. A 1024 px bitmap shown 300 px wide stops at level 1 (512 px), because 256 <
            // 300. With k = 0 (degenerate matrix) dw and dh are 0 and it goes to level 5.
            while (lv < 5 && (bmp.width shr (lv + 1)) >= dw && (bmp.height shr (lv + 1)) >= dh) lv++
            c.drawBitmap(bmp.halved(lv), null, x.pt.rect, x.pt.bmp)
            x.pt.bmp.clearShadowLayer()
        }
        else c.drawBitmap(bmp, null, x.pt.rect, x.pt.bmp)
        c.restore()
    }

    /** A chart drawn live from its spec at the element's transform; if drawing
     *  fails, the element falls back to its image. */
    private fun drawChart(c: Canvas, e: ImageEl, t: Float, x: Ctx) {
        val ch = e.chart ?: return
        val sc = c.save()
        c.translate(e.x, e.y)
        if (e.rot != 0f) c.rotate(e.rot)
        val bw = kotlin.math.abs(e.w); val bh = kotlin.math.abs(e.h)
        // Any exception from ChartRender is caught and treated as a failed draw.
        val ok = runCatching { ChartRender.draw(c, ch, RectF(-bw / 2, -bh / 2, bw / 2, bh / 2), t) }.isSuccess
        c.restoreToCount(sc)
        // The canvas was restored first, so drawImage re-applies the translation and rotation from
        // scratch.
        if (!ok) drawImage(c, e, x)   // image path (re-saves + re-applies the matrix)
    }

    /** Shadow whose offset points DOWN on screen whatever the canvas's own
     *  rotation or mirroring: the offset is mapped through the inverse of the
     *  local-to-device linear part. Returns sqrt(|det|) of that linear part
     *  (0 when it is degenerate) so the caller can size by the device scale. */
    private fun setShadowDown(c: Canvas, paint: Paint, dyP: Float, rP: Float, color: Int): Float {
        val dd = c.localToDevice()
        val a = dd[0]; val b = dd[1]; val cc = dd[3]; val d = dd[4]
        val det = a * d - b * cc
        // A degenerate matrix has no inverse: fall back to a plain local offset and report scale
        // 0.
        if (kotlin.math.abs(det) < 1e-12f) { paint.setShadowLayer(rP, 0f, dyP, color); return 0f }
        // Maps the device offset (0, dyP*ds) back through the inverse of the linear part [a b; cc
        // d]. With a 90° rotation (a=0, b=-1, cc=1, d=0, det=1) the local offset is (dyP, 0),
        // which the canvas turns back into (0, dyP) on screen, so the shadow still falls down.
        val ds = kotlin.math.sqrt(kotlin.math.abs(det))
        val k = dyP * ds / det
        paint.setShadowLayer(rP, k * (-b), k * a, color)
        return ds
    }

    /** Open mouth inside an image's rect: a dark cavity and a tongue bump,
     *  sized from the closed rect. */
    private fun drawOpenMouthIn(c: Canvas, r: RectF, open: Float, x: Painter) {
        val cx = r.centerX(); val cy = r.centerY() - r.height() * 0.10f
        val w = Math.max(r.width(), 10f) * (0.62f + 0.20f * open)
        val h = Math.max(r.height() * 0.7f, r.width() * 0.32f) * (0.5f + 1.3f * open)
        x.dot.color = 0xFF3A1024.toInt()
        c.drawOval(cx - w / 2, cy - h * 0.30f, cx + w / 2, cy - h * 0.30f + h, x.dot)
        x.dot.color = 0xFFFF7A9C.toInt()
        c.drawOval(cx - w * 0.28f, cy + h * 0.32f, cx - w * 0.28f + w * 0.56f, cy + h * 0.32f + h * 0.34f, x.dot)
    }

    // --- strokes ---------------------------------------------------------

    private fun drawStroke(c: Canvas, e: Stroke, ghost: Boolean, x: Painter) {
        val p = x.stroke
        val col = if (ghost) tint(e.color, x) else e.color
        if (e.eraser) {
            // Clears pixels only inside the enclosing layer's offscreen, which drawFrameLayers
            // opens for every layer.
            p.xfermode = x.clear; p.strokeWidth = e.width; p.color = 0xFF000000.toInt()
            if (e.pts.size >= 4) c.drawPath(e.path(), p) else if (e.pts.size >= 2) c.drawPoint(e.pts[0], e.pts[1], p)
            p.xfermode = null
            return
        }
        if (e.pts.size < 2) return
        // alpha < 1 must render all samples once, then composite (blending per sample smears)
        val a = (e.alpha.coerceIn(0.05f, 1f) * 255).toInt()
        val textured = e.brush == Brush.PASTEL || e.brush == Brush.SPRAY   // grain overdraws itself
        val layer = a < 255 || textured
        var sc = -1
        if (layer) {
            // bound the offscreen layer to the stroke, padded for width and grain spread
            e.path().computeBounds(x.rect, false)
            // The padding covers the widest spread: neon's 2.2-width stroke plus its 1.1-width
            // blur, and spray grain out to 1.6 widths.
            val pad = e.width * 2.5f + 4f
            sc = c.saveLayerAlpha(x.rect.left - pad, x.rect.top - pad, x.rect.right + pad, x.rect.bottom + pad, a)
        }
        p.color = col; p.maskFilter = null; p.strokeWidth = e.width
        val pr = e.pressure     // per-sample pressure, when recorded
        when (e.brush) {
            Brush.PEN -> if (pr != null && e.pts.size >= 4) drawPressure(c, e, p, pr) else pathOrDot(c, e, p, x)
            Brush.INK -> drawInk(c, e, p)
            Brush.MARKER -> if (pr != null && e.pts.size >= 4) { p.strokeWidth = e.width * 1.5f; drawPressure(c, e, p, pr) }
                            else { p.strokeWidth = e.width * 1.5f; p.strokeCap = Paint.Cap.SQUARE; pathOrDot(c, e, p, x); p.strokeCap = Paint.Cap.ROUND }
            Brush.PASTEL -> { p.alpha = 90; pathOrDot(c, e, p, x); grain(c, e, col, x, 0.9f, 0.55f, 0.13f, 150) }
            Brush.NEON -> { p.maskFilter = BlurMaskFilter(e.width * 1.1f, BlurMaskFilter.Blur.NORMAL); p.strokeWidth = e.width * 2.2f; pathOrDot(c, e, p, x); p.maskFilter = null; p.color = blend(col, 0xFFFFFFFF.toInt(), 0.75f); p.strokeWidth = e.width * 0.45f; pathOrDot(c, e, p, x) }
            Brush.SPRAY -> grain(c, e, col, x, 1.6f, 1.3f, 0.06f, 200)
            Brush.WATER -> { p.maskFilter = BlurMaskFilter(e.width * 0.45f, BlurMaskFilter.Blur.NORMAL); p.alpha = 120; p.strokeWidth = e.width * 1.6f; pathOrDot(c, e, p, x); p.alpha = 90; p.strokeWidth = e.width * 0.9f; pathOrDot(c, e, p, x); p.maskFilter = null }
        }
        p.alpha = 255
        if (sc >= 0) c.restoreToCount(sc)
    }

    private fun pathOrDot(c: Canvas, e: Stroke, p: Paint, x: Painter) {
        if (e.pts.size >= 4) c.drawPath(e.path(), p)
        else { x.dot.color = p.color; x.dot.alpha = p.alpha; x.dot.maskFilter = p.maskFilter; c.drawCircle(e.pts[0], e.pts[1], p.strokeWidth / 2, x.dot); x.dot.maskFilter = null; x.dot.alpha = 255 }
    }

    /** Per-segment stroke width from recorded pressure. */
    private fun drawPressure(c: Canvas, e: Stroke, p: Paint, pr: FloatArray) {
        val pts = e.pts; val base = p.strokeWidth
        for (i in 0 until pts.size / 2 - 1) {
            val a = pr.getOrElse(i) { 1f }
            val b = pr.getOrElse(i + 1) { a }
            // Width factor is 0.2 plus the average pressure of the segment's two ends: 1.2× at
            // full pressure, 0.2× at zero. Missing samples count as 1 or repeat the previous one.
            val w = 0.2f + 1.0f * (a + b) / 2f
            p.strokeWidth = base * w
            c.drawLine(pts[i * 2], pts[i * 2 + 1], pts[i * 2 + 2], pts[i * 2 + 3], p)
        }
        p.strokeWidth = base
    }

    /** Inking pen: tapers at both ends; the width follows pressure when it was
     *  recorded, else the drawing speed. */
    private fun drawInk(c: Canvas, e: Stroke, p: Paint) {
        val pts = e.pts; val sz = pts.size / 2
        // A single point becomes a filled dot; the style goes back to STROKE afterwards.
        if (sz < 2) { p.style = Paint.Style.FILL; c.drawCircle(pts[0], pts[1], e.width / 2, p); p.style = Paint.Style.STROKE; return }
        val ramp = Math.max(3f, sz / 6f)
        for (i in 0 until sz - 1) {
            val ax = pts[i * 2]; val ay = pts[i * 2 + 1]; val bx = pts[i * 2 + 2]; val by = pts[i * 2 + 3]
            // The taper ramps over at least 3 segments or a sixth of the points and never drops
            // below 0.18. With 30 points the ramp is 5, so the first segment gets 0.2 and the
            // middle ones 1.
            val tpr = Math.min(1f, Math.min((i + 1) / ramp, (sz - 1 - i) / ramp)).coerceAtLeast(0.18f)
            val segLen = Math.hypot((bx - ax).toDouble(), (by - ay).toDouble()).toFloat()
            // Fast, long segments draw thinner: a segment 2.5 widths long clamps to 0.5, a very
            // short one to 1.15.
            val speed = (1.25f - segLen / (e.width * 2.5f)).coerceIn(0.5f, 1.15f)
            val cpr = e.pressure
            val press = if (cpr != null) 0.25f + 1.0f * cpr.getOrElse(i) { 1f } else 1f
            p.strokeWidth = e.width * tpr * (if (e.pressure != null) press else speed)
            c.drawLine(ax, ay, bx, by, p)
        }
    }

    /** Grain brush: stamp sample dots along the stroke path, deterministic per seed. */
    private fun grain(c: Canvas, e: Stroke, color: Int, x: Painter, dotsPer: Float, spread: Float, rad: Float, a: Int) {
        // Seeded per stroke, so the grain is identical on every frame and does not flicker.
        val rnd = Random(e.seed.toLong())
        val pts = e.pts
        x.dot.color = color; x.dot.alpha = a
        val r = e.width * spread; val dr = Math.max(0.6f, e.width * rad)
        var i = 0
        while (i + 1 < pts.size) {
            val ax = pts[i]; val ay = pts[i + 1]
            // The last point has no successor, so its dots scatter around that point.
            val bx = if (i + 3 < pts.size) pts[i + 2] else ax; val by = if (i + 3 < pts.size) pts[i + 3] else ay
            val segLen = Math.max(1f, Math.hypot((bx - ax).toDouble(), (by - ay).toDouble()).toFloat())
            // Between 2 and 80 dots per segment.
            val n = (segLen * dotsPer * (e.width / 6f).coerceIn(0.6f, 4f)).toInt().coerceIn(2, 80)
            for (k in 0 until n) {
                val t = rnd.nextFloat()
                val ang = rnd.nextFloat() * 6.2832f
                // The square root spreads dots evenly over the disc instead of clustering them at
                // its centre.
                val rr = r * Math.sqrt(rnd.nextDouble()).toFloat()
                c.drawCircle(ax + (bx - ax) * t + rr * Math.cos(ang.toDouble()).toFloat(),
                    ay + (by - ay) * t + rr * Math.sin(ang.toDouble()).toFloat(),
                    dr * (0.6f + rnd.nextFloat()), x.dot)
            }
            i += 2
        }
        x.dot.alpha = 255
    }

    // --- procedural vector parts (skeletal animation) --------------------

    /** The part's outline, built once and cached on the part. */
    fun partPath(e: Part): Path {
        // The path is built once; a change to nums or kind needs e.cache cleared, or the old
        // outline keeps drawing.
        e.cache?.let { return it }
        val n = e.nums
        val path = Path(); val m = Matrix()
        when (e.kind) {
            PartKind.CAPSULE -> {   // nums: ax ay bx by r -> rounded rect along the axis, rotated to it
                val dx = n[2] - n[0]; val dy = n[3] - n[1]; val r = n[4]; val len = kotlin.math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
                // The capsule is built along +x from the first point, then rotated to the axis
                // angle and moved to (ax, ay).
                path.addRoundRect(RectF(-r, -r, len + r, r), r, r, Path.Direction.CW)
                m.setRotate(Math.toDegrees(Math.atan2(dy.toDouble(), dx.toDouble())).toFloat()); m.postTranslate(n[0], n[1])
                path.transform(m)
            }
            PartKind.ELLIPSE -> {   // nums: cx cy rx ry rot
                path.addOval(RectF(n[0] - n[2], n[1] - n[3], n[0] + n[2], n[1] + n[3]), Path.Direction.CW)
                if (n.size > 4 && n[4] != 0f) { m.setRotate(n[4], n[0], n[1]); path.transform(m) }
            }
            PartKind.RRECT -> path.addRoundRect(RectF(n[0], n[1], n[2], n[3]), n[4], n[4], Path.Direction.CW)  // nums: l t r b rx
            PartKind.POLY -> if (n.size >= 4) { path.moveTo(n[0], n[1]); var i = 2; while (i + 1 < n.size) { path.lineTo(n[i], n[i + 1]); i += 2 } ; path.close() }  // nums: x0 y0 x1 y1...
            PartKind.PIN -> path.addCircle(n[0], n[1], n[2], Path.Direction.CW)   // nums: cx cy r
        }
        e.cache = path
        return path
    }

    /** Mouth parts open with the audio level; eye parts blink by squashing
     *  about their own centre. */
    private fun drawPart(c: Canvas, e: Part, x: Ctx) {
        val ghost = x.ghost
        val pt = x.pt
        if (e.role == "mouth" && !ghost) {
            val open = mouthOpen(x.p, e.bone, x.audioT)
            if (open > 0.06f) { drawOpenMouth(c, e, open, pt); return }
        }
        if (!ghost && x.p.idleBlink && e.role == "eyes") {
            val open = Lighting.blink(x.p, x.p.rig.groupOf(e.bone), x.t)
            if (open < 0.999f) {
                partPath(e).computeBounds(pt.rect, false)
                val cx = pt.rect.centerX(); val cy = pt.rect.centerY()
                c.save()
                c.translate(cx, cy); c.scale(1f, open); c.translate(-cx, -cy)
                drawPartShape(c, e, x)
                c.restore()
                return
            }
        }
        drawPartShape(c, e, x)
    }

    private fun drawPartShape(c: Canvas, e: Part, x: Ctx) {
        val ghost = x.ghost
        val path = partPath(e); val pt = x.pt
        val paint = pt.part
        val fill = if (ghost) tint(e.fill, pt) else e.fill
        path.computeBounds(pt.rect, false)
        if (e.kind == PartKind.PIN) {   // pin: small drop shadow, disc, light dot
            paint.shader = null
            paint.color = fill; paint.setShadowLayer(2f, 0f, 1f, 0x55000000)
            c.drawPath(path, paint); paint.clearShadowLayer()
            paint.color = blend(fill, 0xFFFFFFFF.toInt(), 0.6f)
            c.drawCircle(e.nums[0] - e.nums[2] * 0.3f, e.nums[1] - e.nums[2] * 0.3f, e.nums[2] * 0.35f, paint)
            return
        }
        paint.shader = null
        paint.color = fill
        if (e.shadow && !ghost) paint.setShadowLayer(7f, 0f, 5f, 0x33201040) else paint.clearShadowLayer()
        c.drawPath(path, paint)
        paint.clearShadowLayer()
        // The highlight is only added when fill alpha is above 200.
        if (Color.alpha(fill) > 200) {   // soft diagonal highlight over opaque parts
            paint.shader = LinearGradient(
                pt.rect.left, pt.rect.top, pt.rect.right, pt.rect.bottom,
                intArrayOf(0x30FFFFFF, 0x00FFFFFF, 0x22000000),
                floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP,
            )
            c.drawPath(path, paint)
            paint.shader = null
        }
        if (e.strokeW > 0f) {
            pt.partLine.color = if (ghost) tint(e.stroke, pt) else e.stroke; pt.partLine.strokeWidth = e.strokeW
            c.drawPath(path, pt.partLine)
        }
    }

    /** Open mouth for a mouth part: a dark cavity up top and the tongue at the
     *  bottom, sized from the closed part's bounds. */
    private fun drawOpenMouth(c: Canvas, e: Part, o: Float, x: Painter) {
        partPath(e).computeBounds(x.rect, false)
        val cx = x.rect.centerX(); val cy = x.rect.top + x.rect.height() * 0.35f
        val w = Math.max(x.rect.width(), 10f) * (0.8f + 0.25f * o)
        val h = Math.max(x.rect.height(), x.rect.width() * 0.45f) * (0.55f + 1.7f * o)
        x.part.shader = null
        x.part.color = 0xFF3A1024.toInt()   // cavity
        c.drawOval(cx - w / 2, cy - h * 0.30f, cx + w / 2, cy + h * 0.70f, x.part)
        x.part.color = 0xFFFF7A9C.toInt()   // tongue
        c.drawOval(cx - w * 0.28f, cy + h * 0.32f, cx + w * 0.28f, cy + h * 0.66f, x.part)
    }

    private fun tint(color: Int, x: Painter): Int {           // keep alpha, swap color (onion ghost)
        val a = Color.alpha(color)
        // Keeps the element's alpha and replaces its RGB with the current ghost tint.
        return Color.argb(a, (x.ghostRgb shr 16) and 0xff, (x.ghostRgb shr 8) and 0xff, x.ghostRgb and 0xff)
    }

    /**
     * Keeps a's alpha and lerps RGB toward b: blend(black, white, 0.75) gives 191 per channel.
     */
    fun blend(a: Int, b: Int, t: Float): Int =
        Color.argb(Color.alpha(a),
            (Color.red(a) + (Color.red(b) - Color.red(a)) * t).toInt(),
            (Color.green(a) + (Color.green(b) - Color.green(a)) * t).toInt(),
            (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t).toInt())

    // --- brush previews (palette swatches) ---

    fun brushSample(c: Canvas, brush: Brush, color: Int, w: Float, h: Float) {
        val n = 24
        val pts = FloatArray(n * 2) { i ->
            val k = i / 2
            // 24 points make one sine period across the middle 76% of the swatch; the fixed seed
            // keeps grain swatches identical on every redraw.
            if (i % 2 == 0) w * 0.12f + k * (w * 0.76f / (n - 1))
            else h / 2 + sin(k / (n - 1f) * 6.2832f) * h * 0.2f
        }
        drawStroke(c, Stroke(pts, color, h * 0.16f, brush = brush, alpha = if (brush == Brush.MARKER) 0.6f else 1f, seed = 7), false, painters.get())
    }

    // --- export ----------------------------------------------------------

    /** Render one frame to a new bitmap. */
    fun bitmap(p: Project, frameIndex: Int, w: Int, h: Int, o: RenderOpts = RenderOpts()): Bitmap {
        // A new bitmap on every call; the caller owns it.
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        render(Canvas(b), p, frameIndex, w, h, o)
        return b
    }

    private fun renderScene(
        o: RenderOpts, cam: FloatArray?,
        shake: FloatArray?, c: Canvas, p: Project,
    ) {
        if (o.camera && cam != null) applyCamera(c, p, cam)
        // shake is [dx, dy, degrees], with the rotation about the stage centre, applied after the
        // camera.
        if (shake != null) { c.translate(shake[0], shake[1]); c.sk.rotate(shake[2], p.width / 2f, p.height / 2f) }
    }

    private fun drawOnionGhost(
        o: RenderOpts, x: Painter, c: Canvas, wr: WorldRect,
        p: Project, cam: FloatArray?, f: Frame, ft: Float, pose: Pose?, rgb: Int, dist: Int,
    ) {
        // Alpha fades by 0.35 per step of distance and never drops below 6. With onionAlpha 0.5:
        // dist 1 gives 127, dist 2 gives 82, dist 3 gives 38.
        val a = (o.onionAlpha * (1f - 0.35f * (dist - 1)) * 255).toInt().coerceIn(6, 255)
        x.ghostRgb = rgb
        val sc = c.saveLayerAlpha(wr.l, wr.t, wr.r, wr.b, a)
        // With depth layers present, each ghost uses the camera at its own time, so its parallax
        // offsets match that moment.
        drawFrameLayers(c, p, f, ft, true, x, -1f, pose, if (p.depth.isEmpty()) cam else CameraFollow.cameraAt(p, ft), null, p.frames.indexOf(f).coerceAtLeast(0), o)
        // ghostRgb is left at the earlier-side tint for the next caller.
        c.restoreToCount(sc); x.ghostRgb = 0x506EDC
    }
}
