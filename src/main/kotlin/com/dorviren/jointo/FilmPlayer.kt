/*
 * Lays out a Film's shots back to back as timed segments, edits the Film model in place (split,
 * trim, duplicate, move, remove), and draws any film time onto a Canvas. The draw path runs in a
 * fixed order: the main track with its transitions, then overlays, then text layers. Segments hold
 * start times and lengths fixed when layout ran, so layout has to be called again after any edit
 * that changes shots, trims or speed. The object shares one text paint and one fill paint across
 * all drawing methods, and each method sets their size, color and alpha before use. It also caches
 * content boxes keyed by project id, update time and frame count. Export lays out the film,
 * renders every frame through draw with an ExportFrames source, and then attaches the mixed audio
 * to the same MP4.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import com.dorviren.jointo.gfx.Canvas
import com.dorviren.jointo.gfx.LinearGradient
import com.dorviren.jointo.gfx.Paint
import com.dorviren.jointo.gfx.RectF
import com.dorviren.jointo.gfx.Shader
import com.dorviren.jointo.gfx.StaticLayout
import com.dorviren.jointo.gfx.TextPaint
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.max

/**
 * Film timeline: shots play back-to-back with transitions, with overlay and text
 * tracks drawn on top. Renders to a Canvas for preview and to an MP4 for export.
 */
object FilmPlayer {

    /** Full length of the video source (ignoring trims). */
    fun sourceLength(s: Shot, p: Project?): Float = when {
        // Title shots have no source media, so their set seconds are the full length.
        s.isTitle -> s.seconds
        // Video shots use the probed file duration, falling back to the shot's seconds when there
        // is no path or the probe gives no result.
        s.isVideo -> s.video?.let { VideoFiles.probe(it)?.duration } ?: s.seconds
        // Project-backed shots run the animation length times the effective repeat; for example, a
        // 2 s animation with an effective repeat of 3 gives 6 s.
        p != null -> p.totalSeconds * Exporter.effectiveRepeat(p, s.repeat)
        else -> s.seconds
    }

    /** Clip length after trims and speed. */
    fun clipLength(s: Shot, p: Project?): Float = when {
        // Titles ignore trims and speed and are only floored at MIN_CLIP. Other shots divide the
        // trimmed source by the clamped speed; for example, source 10, trimIn 1, trimOut 1 and
        // speed 2 give 4 s.
        s.isTitle -> s.seconds.coerceAtLeast(Film.MIN_CLIP)
        else -> ((sourceLength(s, p) - s.trimIn - s.trimOut) / s.speed.coerceIn(Film.SPEED_MIN, Film.SPEED_MAX)).coerceAtLeast(Film.MIN_CLIP)
    }

    /**
     * Each Seg starts at the sum of the lengths before it, so segments come out in shot order with
     * no gaps or overlaps.
     */
    fun layout(f: Film, projects: Map<String, Project>): List<Seg> {
        val out = mutableListOf<Seg>()
        var t = 0f
        for (s in f.shots) {
            // A project shot whose project is missing from the map is skipped entirely, so it
            // takes no time and gets no Seg. Title and video shots carry a null project.
            val p = if (s.isTitle || s.isVideo) null else projects[s.projectId] ?: continue
            val len = clipLength(s, p)
            out += Seg(s, p, t, len)
            t += len
        }
        return out
    }

    /**
     * The end of the last segment, which relies on segs being ordered as layout produces them; an
     * empty list gives 0.
     */
    fun total(segs: List<Seg>): Float = segs.lastOrNull()?.end ?: 0f

    /** Full timeline: video track + overlays + text + voice. */
    fun total(f: Film, segs: List<Seg>): Float = maxOf(
        total(segs),
        f.overlays.maxOfOrNull { it.end } ?: 0f,
        f.texts.maxOfOrNull { it.end } ?: 0f,
        f.voices.maxOfOrNull { it.start + it.duration } ?: 0f,
    )

    // ---- Editing operations (applied to the Film model) --------

    /** Split the shot at the given time into two shots; returns the right half. */
    fun split(f: Film, segs: List<Seg>, t: Float): Shot? {
        // The split point must lie more than 0.1 s inside a segment, so splits right at an edge,
        // or outside every segment, return null.
        val sg = segs.firstOrNull { t > it.start + 0.1f && t < it.end - 0.1f } ?: return null
        val s = sg.shot
        val idx = f.shots.indexOf(s)
        // Guards against segments laid out from a different or stale shot list.
        if (idx < 0) return null
        val local = t - sg.start
        // The right half starts with a CUT, so the former single shot plays on without a
        // transition at the split.
        val right = s.copyShot().apply { transition = Transition.CUT }
        if (s.isTitle) {
            // For example, a 5 s title split 2 s in becomes 2 s on the left and 3 s on the right.
            right.seconds = s.seconds - local
            s.seconds = local
        } else {
            // The right half keeps the copied trimOut and gets the split as its trimIn, while the
            // left half's trimOut is moved back to end at the split. For example, with trimIn 1,
            // speed 2 and local 1.5, sourceSplit is 4, and with a 10 s source the left trimOut
            // becomes 6.
            val src = sourceLength(s, sg.project)
            // Local time maps to source time via speed.
            val sourceSplit = s.trimIn + local * s.speed
            right.trimIn = sourceSplit
            s.trimOut = src - sourceSplit
        }
        // The right half goes directly after the original, so the timeline order is kept.
        f.shots.add(idx + 1, right)
        return right
    }

    /**
     * The copy goes right after the original; a shot that is not in the film gives null.
     */
    fun duplicate(f: Film, s: Shot): Shot? {
        val idx = f.shots.indexOf(s)
        if (idx < 0) return null
        val copy = s.copyShot()
        f.shots.add(idx + 1, copy)
        return copy
    }

    /** Trim from either end; returns how far the dragged edge moved on the timeline. */
    fun trim(s: Shot, p: Project?, head: Boolean, dt: Float): Float {
        // A positive dt shortens the title from the head and lengthens it from the tail, clamped
        // to MIN_CLIP..600 s. The return value equals dt unless the clamp cut it short.
        if (s.isTitle) {
            val before = s.seconds
            s.seconds = (s.seconds + if (head) -dt else dt).coerceIn(Film.MIN_CLIP, 600f)
            return if (head) before - s.seconds else s.seconds - before
        }
        val sp = s.speed
        val src = sourceLength(s, p)
        // The change is measured through clipLength before and after, so the result reflects
        // clamping and speed rather than the raw dt.
        val before = clipLength(s, p)
        if (head) {
            // dt is in timeline seconds and is turned into source seconds by multiplying by speed.
            // maxIn keeps at least MIN_CLIP of timeline length; for example, at speed 2 a 0.5 s
            // drag moves trimIn by 1 source second.
            val maxIn = (src - s.trimOut - Film.MIN_CLIP * sp).coerceAtLeast(0f)
            s.trimIn = (s.trimIn + dt * sp).coerceIn(0f, maxIn)
        } else {
            // Animations can extend past the original source; the timeline owns
            // the final length, so negative trim-out is allowed.
            val minOut = if (s.isVideo) 0f else -600f
            // Video cannot trim out below 0. Animations may go down to -600, making the clip
            // longer than its source, and drawSeg loops the animation by modulo over that extra
            // time.
            val maxOut = (src - s.trimIn - Film.MIN_CLIP * sp).coerceAtLeast(minOut)
            s.trimOut = (s.trimOut - dt * sp).coerceIn(minOut, maxOut)
        }
        val after = clipLength(s, p)
        // Head drags report before minus after so that shrinking from the head gives a positive
        // value, matching the title branch.
        return if (head) before - after else after - before
    }

    // ---- Overlay (the track over the main video) splitting/duplication ----

    fun splitOverlay(f: Film, o: Overlay, at: Float): Overlay? {
        // Uses the same 0.1 s edge margin as shot splitting. For example, start 2, length 6 split
        // at 5 gives local 3: the rest starts at 5 with length 3 and trimIn plus 3, and the
        // original keeps length 3.
        if (at <= o.start + 0.1f || at >= o.end - 0.1f) return null
        val rest = o.copyOverlay().also {
            val local = at - o.start
            it.start = at
            it.length = o.length - local
            // Advancing trimIn keeps the right part's source time (trimIn + t - start) continuous
            // with the left part.
            it.trimIn = o.trimIn + local
        }
        o.length = at - o.start
        // Overlays are drawn in list order, so inserting right after the original keeps its
        // stacking position.
        f.overlays.add(f.overlays.indexOf(o) + 1, rest)
        return rest
    }

    /** Split a text track layer at [at]; returns the right part. */
    fun splitText(f: Film, x: FilmText, at: Float): FilmText? {
        // Same split rule as overlays, but text has no source offset to carry forward.
        if (at <= x.start + 0.1f || at >= x.end - 0.1f) return null
        val rest = x.copyText().also {
            val local = at - x.start
            it.start = at
            it.length = x.length - local
        }
        x.length = at - x.start
        f.texts.add(f.texts.indexOf(x) + 1, rest)
        return rest
    }

    fun duplicateOverlay(f: Film, o: Overlay): Overlay {
        // The copy starts where the original ends and is appended, so it is drawn above all other
        // overlays.
        val copy = o.copyOverlay().also { it.start = o.end }
        f.overlays.add(copy)
        return copy
    }

    fun duplicateText(f: Film, x: FilmText): FilmText {
        // The copy begins right after the original and is appended to the end of the text list.
        val copy = x.copyText().also { it.start = x.end }
        f.texts.add(copy)
        return copy
    }

    fun duplicateVoice(f: Film, v: AudioClip): AudioClip {
        val copy = v.copyClip().also {
            // A fresh id keeps removal by id from taking out both clips.
            it.id = Ids.next()
            // Placed after the original, but at least 0.3 s later even when the duration is zero
            // or negative.
            it.start = v.start + v.duration.coerceAtLeast(0.3f)
        }
        f.voices.add(copy)
        return copy
    }

    fun removeItems(
        f: Film,
        ids: Set<String>,
        voices: Collection<AudioClip> = emptyList(),
        music: Boolean = false,
    ): Int {
        // The removed count is the size difference across all four lists, so ids matching no item
        // add nothing.
        val before = f.shots.size + f.overlays.size + f.texts.size + f.voices.size
        f.shots.removeAll { it.id in ids }
        f.overlays.removeAll { it.id in ids }
        f.texts.removeAll { it.id in ids }
        // Voices are removed by id or by identity with one of the given clips.
        f.voices.removeAll { it.id in ids || voices.any { selected -> selected === it } }
        var removed = before - (f.shots.size + f.overlays.size + f.texts.size + f.voices.size)
        // Music counts as one removed item, and only when some was set.
        if (music && f.music != null) {
            f.music = null
            f.musicName = null
            removed++
        }
        return removed
    }

    fun setSpeed(s: Shot, v: Float) { s.speed = v.coerceIn(Film.SPEED_MIN, Film.SPEED_MAX) }

    /**
     * Shot reordering. [to] is the final slot in the list after removing [from].
     */
    fun move(f: Film, from: Int, to: Int): Boolean {
        // An out-of-range from, or a target equal to from, changes nothing and returns false. For
        // example, move(0, 9) on 4 shots clamps the target to 3, so the shot ends up last.
        if (from !in f.shots.indices) return false
        val target = to.coerceIn(0, f.shots.size - 1)
        if (target == from) return false
        val shot = f.shots.removeAt(from)
        f.shots.add(target, shot)
        return true
    }

    /** Bounds of a title shot's text block. */
    fun titleRect(s: Shot, w: Int, h: Int): RectF {
        // Mirrors drawTitle's sizes: the title at 11% of the shorter side, wrapped at 84% of
        // width, with the block centered and padded by 4% of the shorter side.
        val m = minOf(w, h).toFloat()
        val maxW = (w * 0.84f).toInt()
        titlePaint.typeface = Renderer.typeface(TextFont.ROUND)
        titlePaint.textSize = m * 0.11f
        // A blank title becomes one space so the layout still has a line height.
        val text = s.title.ifBlank { " " }
        // Width is the natural text width plus 2 px, capped at the wrap width.
        var lw = minOf(maxW.toFloat(), StaticLayout.naturalWidth(text, titlePaint) + 2f)
        var lh = StaticLayout(text, titlePaint, maxW).height.toFloat()
        var top = h / 2f - lh / 2f
        if (s.subtitle.isNotBlank()) {
            // This must run before textSize switches to the subtitle size. It lifts the block by
            // 0.35 of the title size, as drawTitle does.
            top -= titlePaint.textSize * 0.35f
            titlePaint.textSize = m * 0.045f
            val gap = titlePaint.textSize * 0.8f
            lh += gap + StaticLayout(s.subtitle, titlePaint, maxW).height
            lw = maxOf(lw, minOf(maxW.toFloat(), StaticLayout.naturalWidth(s.subtitle, titlePaint) + 2f))
        }
        val pad = m * 0.04f
        return RectF((w - lw) / 2f - pad, top - pad, (w + lw) / 2f + pad, top + lh + pad)
    }

    private val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)

    // ---- Visual shot types ----------------------------------------

    /** Draws the TITLE at time lt (scale-pop + fade). */
    private fun drawTitle(c: Canvas, s: Shot, lt: Float, w: Int, h: Int) {
        // The background is a diagonal gradient from the shot color to that color blended 65%
        // toward a fixed pink.
        val c2 = Renderer.blend(s.color, 0xFFFF5CAA.toInt(), 0.65f)
        fill.color = 0xFFFFFFFF.toInt()
        fill.shader = LinearGradient(0f, 0f, w.toFloat(), h.toFloat(), s.color, c2, Shader.TileMode.CLAMP)
        // Clears the shader so later fills on the shared paint are flat colors.
        c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), fill); fill.shader = null

        // Light glow shapes (panels "glass" feel, purely decorative).
        fill.color = 0x22FFFFFF
        val r = minOf(w, h) * 0.18f
        c.drawCircle(w * 0.12f, h * 0.18f, r, fill)
        c.drawCircle(w * 0.9f, h * 0.85f, r * 1.4f, fill)

        // k ramps from 0.35 to 1 over the first 0.8 s, and eo is its quadratic ease-out. For
        // example, at lt 0.4, k is 0.675, eo is about 0.894, the scale is about 0.991 and alpha is
        // 172.
        val k = 0.35f + 0.65f * (lt / 0.8f).coerceIn(0f, 1f); val eo = 1f - (1f - k) * (1f - k)
        val scale = 0.92f + 0.08f * eo; val alpha = (255 * k).toInt()

        // Scaling is around the canvas center so the pop grows from the middle.
        c.save(); c.translate(w / 2f, h / 2f); c.scale(scale, scale)
        titlePaint.typeface = Renderer.typeface(TextFont.ROUND); titlePaint.color = 0xFFFFFFFF.toInt(); titlePaint.alpha = alpha
        titlePaint.textSize = minOf(w, h) * 0.11f
        val maxW = (w * 0.84f).toInt()
        val txt = StaticLayout(s.title.ifBlank { " " }, titlePaint, maxW)
        // Moves to the top-left of a wrap-width box centered on the canvas, lifted further when a
        // subtitle follows.
        c.translate(-maxW / 2f, -txt.height / 2f - if (s.subtitle.isBlank()) 0f else titlePaint.textSize * 0.35f)
        txt.draw(c)
        if (s.subtitle.isNotBlank()) {
            // The subtitle is smaller and capped at alpha 220 instead of 255.
            titlePaint.textSize = minOf(w, h) * 0.045f; titlePaint.alpha = (220 * k).toInt()
            val sub = StaticLayout(s.subtitle, titlePaint, maxW)
            c.translate(0f, txt.height + titlePaint.textSize * 0.8f); sub.draw(c)
        }
        c.restore()
    }

    /**
     * Draws a video frame fitted inside the canvas; when the aspect ratios differ,
     * a darkened cover-scaled copy of the frame fills the background.
     */
    private fun drawVideoFrame(c: Canvas, b: Bitmap, w: Int, h: Int) {
        val bw = b.width.toFloat(); val bh = b.height.toFloat()
        // scale covers the canvas and scale2 fits inside it. When they match, the aspect ratios
        // are equal and no background copy is drawn.
        val scale = maxOf(w / bw, h / bh)
        val scale2 = minOf(w / bw, h / bh)
        if (abs(scale - scale2) > 0.001f) {
            val dw = bw * scale; val dh = bh * scale
            val fr = RectF((w - dw) / 2f, (h - dh) / 2f, (w + dw) / 2f, (h + dh) / 2f)
            c.drawBitmap(b, null, fr, bmpPaint)
            c.drawColor(0xA6120D27.toInt())                    // background darkened
        }
        val fw = bw * scale2; val fh = bh * scale2
        val rect = RectF((w - fw) / 2f, (h - fh) / 2f, (w + fw) / 2f, (h + fh) / 2f)
        c.drawBitmap(b, null, rect, bmpPaint)
    }

    /**
     * Placeholder frame with a centered message wrapped at 80% of width.
     */
    private fun drawMissing(c: Canvas, w: Int, h: Int, txt: String) {
        c.drawColor(0xFF2B214A.toInt())
        titlePaint.typeface = Renderer.typeface(TextFont.ROUND); titlePaint.color = 0xCCFFFFFF.toInt()
        titlePaint.textSize = minOf(w, h) * 0.05f
        val l = StaticLayout(txt, titlePaint, (w * 0.8f).toInt())
        c.save(); c.translate(w * 0.1f, (h - l.height) / 2f); l.draw(c); c.restore()
    }

    private fun drawSeg(c: Canvas, sg: Seg, t: Float, w: Int, h: Int, vf: VideoFrames) {
        // Local time is clamped to [0, length - 1 ms]. During transitions the incoming shot is
        // held on its first frame before its start and the outgoing shot on its last frame after
        // its end.
        val lt = (t - sg.start).coerceIn(0f, (sg.length - 0.001f).coerceAtLeast(0f))
        val s = sg.shot
        if (s.isTitle) { drawTitle(c, s, lt, w, h); return }
        // For example, trimIn 1, speed 2 and lt 1.5 give source time 4.
        val src = s.trimIn + lt * s.speed   // source time (after trim, speed)
        if (s.isVideo) {
            // Frame from the source video file.
            val b = s.video?.let { vf.at(it, src, minOf(w, h)) }
            // A missing path or an unavailable frame shows the placeholder instead of leaving
            // stale pixels.
            if (b != null) drawVideoFrame(c, b, w, h) else drawMissing(c, w, h, tr("Video hazırlanıyor…"))
            return
        }
        // A project shot without its project draws nothing.
        val p = sg.project ?: return
        val total = p.totalSeconds.coerceAtLeast(0.01f)
        // The double modulo wraps source time into [0, total) even when it is negative, which is
        // how repeats and extended trims loop. For example, src 7 with total 3 gives 1, and src -1
        // gives 2.
        Exporter.drawFitted(c, p, p.frameAt(((src % total) + total) % total), w, h, audioT = src)
    }

    /** Draws the MAIN-video pass (crossfades, transitions). */
    private fun drawMain(c: Canvas, segs: List<Seg>, t: Float, w: Int, h: Int, vf: VideoFrames) {
        if (segs.isEmpty()) { c.drawColor(0xFF120D27.toInt()); return }
        // The current segment is the last one starting at or before t; a t before 0 falls back to
        // the first.
        val idx = segs.indexOfLast { t >= it.start }.coerceAtLeast(0)
        val cur = segs[idx]

        // Past the end of the film, the last frame is held with no transition.
        if (t >= cur.end && idx == segs.lastIndex) { drawSeg(c, cur, cur.end - 0.001f, w, h, vf); return }

        // Incoming segment in a transition window.
        val incoming = when {
            // Each transition window is centered on a cut and spans half its duration on each
            // side, so t may already be in the next segment's window or still in the current
            // one's.
            idx + 1 < segs.size && t > segs[idx + 1].start - d(segs, idx + 1) / 2 -> idx + 1
            idx > 0 && t < cur.start + d(segs, idx) / 2 -> idx
            else -> -1
        }
        // The first segment has no predecessor to blend from, so index 0 counts as no transition,
        // as do CUT shots.
        if (incoming <= 0 || segs[incoming].shot.transition == Transition.CUT) {
            drawSeg(c, cur, t, w, h, vf); return
        }
        val a = segs[incoming - 1]; val b = segs[incoming]
        // For example, dd 1 and b.start 10 at t 9.75 give u 0.25.
        val dd = d(segs, incoming)
        // u: 0 at the start of the transition window, 1 at its end (0.5 at the cut).
        val u = ((t - (b.start - dd / 2)) / dd).coerceIn(0f, 1f)
        when (b.shot.transition) {
            Transition.FADE -> { // black bridge between the two shots (fade through black)
                if (t < b.start) drawSeg(c, a, t, w, h, vf) else drawSeg(c, b, t, w, h, vf)
                fill.shader = null; fill.color = 0xFF000000.toInt()
                // Black peaks fully opaque at u 0.5, exactly at the cut, where the drawn shot
                // switches from a to b.
                fill.alpha = (255 * (1f - kotlin.math.abs(u * 2f - 1f))).toInt()
                c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), fill); fill.alpha = 255
            }
            Transition.DISSOLVE -> {
                drawSeg(c, a, t, w, h, vf)
                // b is drawn into a layer at alpha 255*u over a, so it fully replaces a when u
                // reaches 1.
                val count = c.saveLayerAlpha(0f, 0f, w.toFloat(), h.toFloat(), (255 * u).toInt())
                drawSeg(c, b, t, w, h, vf); c.restoreToCount(count)
            }
            Transition.SLIDE -> {
                val e = u * u * (3f - 2f * u) // smoothstep
                // a slides out to the left while b enters from the right, both eased by
                // smoothstep.
                c.save(); c.translate(-e * w, 0f); drawSeg(c, a, t, w, h, vf); c.restore()
                c.save(); c.translate((1f - e) * w, 0f); drawSeg(c, b, t, w, h, vf); c.restore()
            }
            Transition.WIPE -> {
                drawSeg(c, a, t, w, h, vf)
                // b is revealed left to right up to u*w, and a 6 px white bar marks the wipe edge.
                c.save(); c.clipRect(0f, 0f, u * w, h.toFloat()); drawSeg(c, b, t, w, h, vf); c.restore()
                fill.color = 0xFFFFFFFF.toInt(); c.drawRect(u * w - 3f, 0f, u * w + 3f, h.toFloat(), fill)
            }
            else -> drawSeg(c, cur, t, w, h, vf)
        }
    }

    /**
     * The transition length is the incoming shot's trSec, capped at the shorter of the two
     * adjacent segments; it needs k of at least 1. For example, trSec 2 with lengths 1.5 and 3
     * gives 1.5.
     */
    private fun d(segs: List<Seg>, k: Int): Float =
        segs[k].shot.trSec.coerceAtMost(minOf(segs[k].length, segs[k - 1].length))

    // ---- Overlay + text tracks -----

    // Content rectangle cache (the pixel scan runs once per project version).
    private val boxes = java.util.concurrent.ConcurrentHashMap<String, RectF>()

    /** Square thumbnail of the project's first frame, cropped to its content. */
    fun characterThumb(p: Project, side: Int): Bitmap {
        val box = contentBox(p)
        // Scales so the content box's longer side fills the thumbnail, then translates so the box
        // is centered. Anything outside the box is clipped by the bitmap edges.
        val scale = side / maxOf(box.width(), box.height())
        val bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.translate((side - box.width() * scale) / 2f - box.left * scale,
            (side - box.height() * scale) / 2f - box.top * scale)
        Renderer.render(canvas, p, 0, Math.round(p.width * scale), Math.round(p.height * scale),
            RenderOpts(transparent = true))
        return bitmap
    }

    /** Bounds of the project's visible content in project coordinates (transparent padding culled away). */
    fun contentBox(p: Project): RectF = boxes.getOrPut(p.id + ":" + p.updatedAt + ":" + p.frames.size) {
        // Scan frames across the whole animation like a coarse flipbook and take the
        // union of their opaque pixels, then leave some padding around it.
        val scan = 160f / maxOf(p.width, p.height).toFloat()
        // The scan surface is about 160 px on the project's longer side and at least 8 px; for
        // example, 1080x1920 scans at 90x160.
        val sw = max(8, Math.round(p.width * scan))
        val sh = max(8, Math.round(p.height * scan))
        // The bounds start inverted, so the first opaque pixel sets them and unchanged bounds mean
        // nothing was found.
        var x0 = sw; var y0 = sh; var x1 = -1; var y1 = -1
        // Samples about 8 frames spread across the animation; with 30 frames the step is 3, so
        // frames 0, 3 and so on up to 27 are scanned. With fewer than 16 frames the step is 1 and
        // every frame is scanned.
        val frameStep = max(1, p.frames.size / 8)
        val px = IntArray(sw * sh)
        val bm = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888)
        var frame = 0
        while (frame < p.frames.size) {
            val bc = Canvas(bm)
            bc.drawColor(0x00000000)
            bm.sk.erase(0x00000000) // Fully transparent scan surface.
            Renderer.render(bc, p, frame, sw, sh, RenderOpts(transparent = true))
            bm.getPixels(px, 0, sw, 0, 0, sw, sh)
            // Only pixels with alpha above 10 count, so faint antialiasing does not widen the box.
            for (y in 0 until sh) for (x in 0 until sw) if ((px[y * sw + x] ushr 24) > 10) {
                if (x < x0) x0 = x; if (x > x1) x1 = x
                if (y < y0) y0 = y; if (y > y1) y1 = y
            }
            frame += frameStep
        }
        bm.recycle()
        // With no opaque pixels at all, the whole project area is used.
        if (x1 >= x0 && y1 >= y0) {
            // Padding is 6% of the larger span, converted back to project units by dividing by
            // scan. Adding 1 to x1 and y1 includes the last pixel, and every edge is clamped to
            // the project.
            val padding = 0.06f * maxOf(x1 - x0, y1 - y0) / scan
            RectF((x0 / scan - padding).coerceAtLeast(0f), (y0 / scan - padding).coerceAtLeast(0f),
                ((x1 + 1) / scan + padding).coerceAtMost(p.width.toFloat()),
                ((y1 + 1) / scan + padding).coerceAtMost(p.height.toFloat()))
        } else RectF(0f, 0f, p.width.toFloat(), p.height.toFloat())
    }

    /** Where the overlay asset will appear on screen. */
    fun overlayRect(o: Overlay, p: Project, w: Int, h: Int): RectF {
        // FULL uses the whole project at scale 1. Other placements use the content box at a scale
        // clamped to 0.15..1.
        val full = o.place == OverlayPlace.FULL
        val scale = if (full) 1f else o.scale.coerceIn(0.15f, 1f)
        val box = if (full) RectF(0f, 0f, p.width.toFloat(), p.height.toFloat()) else contentBox(p)
        // Fits the box inside that fraction of the screen. For example, with a 1000x1000 screen,
        // scale 0.5 and a 400x200 box, fit is 1.25, giving 500x250.
        val fit = minOf(w * scale / box.width(), h * scale / box.height())
        val mw = box.width() * fit; val mh = box.height() * fit
        // Corner placements keep a margin of 3% of the shorter side from the edges.
        val m = minOf(w, h) * 0.03f
        val mx: Float; val my: Float
        when (o.place) {
            OverlayPlace.FULL, OverlayPlace.CENTER -> { mx = (w - mw) / 2f; my = (h - mh) / 2f }
            OverlayPlace.BOTTOM_LEFT -> { mx = m; my = h - mh - m }
            OverlayPlace.BOTTOM_RIGHT -> { mx = w - mw - m; my = h - mh - m }
            OverlayPlace.TOP_LEFT -> { mx = m; my = m }
            OverlayPlace.TOP_RIGHT -> { mx = w - mw - m; my = m }
        }
        return RectF(mx, my, mx + mw, my + mh)
    }

    private fun drawOverlays(c: Canvas, f: Film, projects: Map<String, Project>, t: Float, w: Int, h: Int) {
        for (o in f.overlays) {
            // An overlay is active over [start, end).
            if (t < o.start || t >= o.end) continue
            val p = projects[o.projectId] ?: continue
            val total = p.totalSeconds.coerceAtLeast(0.01f)
            // Source time counts from trimIn and wraps by modulo, so a longer overlay loops its
            // animation.
            val src = o.trimIn + (t - o.start)
            val f1 = p.frameAt(src % total)
            val r = overlayRect(o, p, w, h)
            val box = if (o.place == OverlayPlace.FULL) RectF(0f, 0f, p.width.toFloat(), p.height.toFloat()) else contentBox(p)
            // sc is screen pixels per project unit. The translate puts the box's top-left corner
            // at the target rect's top-left, so only the cropped content lands in the rect.
            val sc = r.width() / box.width()
            // Fades in and out over 0.25 s each. For example, for an overlay spanning 0 to 1 at t
            // 0.9, the alpha factor is 0.4, which gives 102.
            val al = minOf(1f, minOf((t - o.start) / 0.25f, (o.end - t) / 0.25f)).coerceIn(0f, 1f)
            // The layer applies one alpha to the whole render, and restoreToCount also undoes the
            // translate.
            val count = c.saveLayerAlpha(0f, 0f, w.toFloat(), h.toFloat(), (255 * al).toInt())
            c.translate(r.left - box.left * sc, r.top - box.top * sc)
            Renderer.render(c, p, f1, Math.round(p.width * sc), Math.round(p.height * sc),
                RenderOpts(transparent = true, audioTime = src))
            c.restoreToCount(count)
        }
    }

    /** Bounds of a text layer's box. */
    fun textRect(x: FilmText, w: Int, h: Int): RectF {
        // Mirrors drawText's sizes and positions for each style, so changing one means changing
        // the other.
        val m = minOf(w, h).toFloat()
        titlePaint.typeface = Renderer.typeface(TextFont.ROUND)
        return when (x.style) {
            FilmTextStyle.TITLE, FilmTextStyle.POP -> {
                titlePaint.textSize = m * if (x.style == FilmTextStyle.POP) 0.12f else 0.1f
                val maxW = (w * 0.86f).toInt()
                var lh = StaticLayout(x.text, titlePaint, maxW).height.toFloat()
                if (x.sub.isNotBlank()) {
                    titlePaint.textSize = m * 0.045f
                    lh += m * 0.02f + StaticLayout(x.sub, titlePaint, maxW).height
                }
                // Resets the title size, because the subtitle branch changed it, so the width is
                // measured on the main text only.
                val lw = minOf(maxW.toFloat(), StaticLayout.naturalWidth(x.text, titlePaint.apply { textSize = m * if (x.style == FilmTextStyle.POP) 0.12f else 0.1f }) + 2f)
                // TITLE and POP boxes are centered horizontally at 45% of the height.
                RectF((w - lw) / 2f, h * 0.45f - lh / 2f, (w + lw) / 2f, h * 0.45f + lh / 2f)
            }
            FilmTextStyle.LOWER -> {
                titlePaint.textSize = m * 0.05f
                val maxW = (w * 0.6f)
                val lw = minOf(maxW, StaticLayout.naturalWidth(x.text, titlePaint) + 2f)
                // Wrapping at lw + 1 keeps text that fits on one line from breaking.
                val l1h = StaticLayout(x.text, titlePaint, lw.toInt() + 1, false).height
                var bw = lw; var bh = l1h.toFloat()
                if (x.sub.isNotBlank()) {
                    titlePaint.textSize = m * 0.032f
                    val sw = minOf(maxW, StaticLayout.naturalWidth(x.sub, titlePaint) + 2f)
                    bw = maxOf(lw, sw)
                    bh += StaticLayout(x.sub, titlePaint, sw.toInt() + 1, false).height
                }
                val pad = m * 0.025f
                bw += pad * 2; bh += pad * 2
                // The lower-third box starts at 5% of the width and sits with its bottom at 80% of
                // the height.
                RectF(w * 0.05f, h * 0.8f - bh, w * 0.05f + bw, h * 0.8f)
            }
            FilmTextStyle.CAPTION -> {
                titlePaint.textSize = m * 0.045f
                val lw = minOf(w * 0.84f, StaticLayout.naturalWidth(x.text, titlePaint) + 2f)
                val lh = StaticLayout(x.text, titlePaint, lw.toInt() + 1).height
                val pad = m * 0.018f
                val w2 = lw + pad * 2; val h2 = lh + pad * 1.4f
                // Captions are centered horizontally with their bottom at 90% of the height.
                val cy = h * 0.9f; RectF((w - w2) / 2f, cy - h2, (w + w2) / 2f, cy)
            }
        }
    }

    /**
     * Skips inactive and empty layers. Layers with animation, effects or typography go to
     * FilmTextFx, with the film's shorter side passed as reference; the rest fade over 0.25 s at
     * each end.
     */
    fun drawTexts(c: Canvas, f: Film, t: Float, w: Int, h: Int) {
        for (x in f.texts) {
            if (t < x.start || t >= x.end) continue
            if (x.text.isBlank() && x.sub.isBlank()) continue
            val rich = x.anim != null || x.tfx != null || x.hasTypo
            if (rich) { FilmTextFx.draw(c, x, t, w, h, minOf(f.width, f.height).toFloat()); continue }
            val a = minOf(1f, minOf((t - x.start) / 0.25f, (x.end - t) / 0.25f)).coerceIn(0f, 1f)
            drawText(c, x, a, t - x.start, w, h)
        }
    }

    private fun drawText(c: Canvas, x: FilmText, a: Float, lt: Float, w: Int, h: Int) {
        val m = minOf(w, h).toFloat()
        titlePaint.typeface = Renderer.typeface(TextFont.ROUND)
        when (x.style) {
            FilmTextStyle.TITLE, FilmTextStyle.POP -> {
                val pop = x.style == FilmTextStyle.POP
                titlePaint.textSize = m * if (pop) 0.12f else 0.1f
                val maxW = (w * 0.86f).toInt()
                // POP grows from 0.85 to 1 over 0.35 s with a quadratic ease-out; TITLE stays at
                // scale 1.
                val scale = if (pop) { val k = (lt / 0.35f).coerceIn(0f, 1f); 0.85f + 0.15f * (1f - (1f - k) * (1f - k)) } else 1f
                c.save(); c.translate(w / 2f, h * 0.45f); c.scale(scale, scale)
                // Text visibility: contour in high-contrast color + soft shadow.
                titlePaint.color = 0xFFFFFFFF.toInt()
                // This layout is used only for its height, to center the block.
                val lay = StaticLayout(x.text, titlePaint, maxW)
                c.translate(-maxW / 2f, -lay.height / 2f)
                // The contour offset is 0.8% of the shorter side for POP and 0.4% for TITLE.
                val out = m * if (pop) 0.008f else 0.004f
                titlePaint.color = if (pop) 0xFF2B214A.toInt() else 0x99000000.toInt()
                titlePaint.alpha = ((if (pop) 255 else 150) * a).toInt()
                val shadow = StaticLayout(x.text, titlePaint, maxW)
                // POP stamps a dark copy in eight directions to form an outline, while TITLE draws
                // one soft drop shadow below the text.
                val dirs = if (pop) listOf(-1f to -1f, 1f to -1f, -1f to 1f, 1f to 1f, 0f to 1.6f, 0f to -1f, -1f to 0f, 1f to 0f)
                           else listOf(0f to 1.2f)
                for ((dx, dy) in dirs) { c.save(); c.translate(dx * out, dy * out); shadow.draw(c); c.restore() }
                // POP text is yellow blended 25% toward the layer's color; TITLE text is white.
                titlePaint.color = if (pop) Renderer.blend(0xFFFFD84D.toInt(), x.color, 0.25f) else 0xFFFFFFFF.toInt()
                titlePaint.alpha = (255 * a).toInt()
                StaticLayout(x.text, titlePaint, maxW).draw(c)
                if (x.sub.isNotBlank()) {
                    titlePaint.textSize = m * 0.045f; titlePaint.color = 0xFFFFFFFF.toInt(); titlePaint.alpha = (235 * a).toInt()
                    // The subtitle sits below the main text with a gap of 2% of the shorter side.
                    c.translate(0f, lay.height + m * 0.02f)
                    StaticLayout(x.sub, titlePaint, maxW).draw(c)
                }
                c.restore()
            }
            FilmTextStyle.CAPTION -> {
                titlePaint.textSize = m * 0.045f
                val maxW = (w * 0.84f).toInt()
                val lw = minOf(maxW.toFloat(), StaticLayout.naturalWidth(x.text, titlePaint) + 2f)
                titlePaint.color = 0xFFFFFFFF.toInt(); titlePaint.alpha = (255 * a).toInt()
                val lay = StaticLayout(x.text, titlePaint, lw.toInt() + 1)
                val pad = m * 0.018f
                val w2 = lw + pad * 2; val h2 = lay.height + pad * 1.4f
                val cx = (w - w2) / 2f; val cy = h * 0.9f
                // The caption backing is black at up to alpha 150, with corners rounded by the
                // padding.
                fill.shader = null; fill.color = 0xFF000000.toInt(); fill.alpha = (150 * a).toInt()
                c.drawRoundRect(RectF(cx, cy - h2, cx + w2, cy), pad, pad, fill)
                // Restores full alpha on the shared paint for later callers.
                fill.alpha = 255
                c.save(); c.translate(cx + pad, cy - h2 + pad * 0.7f); lay.draw(c); c.restore()
            }
            FilmTextStyle.LOWER -> {
                titlePaint.textSize = m * 0.05f
                val maxW = (w * 0.6f).toInt()
                val lw = minOf(maxW.toFloat(), StaticLayout.naturalWidth(x.text, titlePaint) + 2f)
                titlePaint.color = 0xFFFFFFFF.toInt(); titlePaint.alpha = (255 * a).toInt()
                val l1 = StaticLayout(x.text, titlePaint, lw.toInt() + 1, false)
                var sub: StaticLayout? = null; var sw = 0f
                if (x.sub.isNotBlank()) {
                    titlePaint.textSize = m * 0.032f; sw = minOf(maxW.toFloat(), StaticLayout.naturalWidth(x.sub, titlePaint) + 2f)
                    titlePaint.alpha = (220 * a).toInt()
                    sub = StaticLayout(x.sub, titlePaint, sw.toInt() + 1, false)
                }
                val pad = m * 0.025f
                val bw = maxOf(lw, sw) + pad * 2
                val bh = l1.height + (sub?.height ?: 0) + pad * 2
                // Slide in from the left (300ms).
                val k = (lt / 0.3f).coerceIn(0f, 1f); val slide = -bw * 0.3f * (1f - k) * (1f - k)
                val cx = w * 0.05f + slide; val cy = h * 0.8f - bh
                // The box fill uses the layer's color, fading with a, capped at alpha 235.
                fill.shader = null; fill.color = x.color; fill.alpha = (235 * a).toInt()
                c.drawRoundRect(RectF(cx, cy, cx + bw, cy + bh), pad, pad, fill)
                // Accent stripe on the left edge.
                fill.color = 0xFFFFD84D.toInt(); fill.alpha = (255 * a).toInt()
                c.drawRoundRect(RectF(cx, cy, cx + pad * 0.45f, cy + bh), pad * 0.2f, pad * 0.2f, fill)
                // Restores full alpha on the shared paint for later callers.
                fill.alpha = 255
                c.save(); c.translate(cx + pad, cy + pad); l1.draw(c)
                sub?.let { c.translate(0f, l1.height.toFloat()); it.draw(c) }
                c.restore()
            }
        }
    }

    // ---- Rendering -----------------------------------------------

    /** Draws film time t: MAIN VIDEO + overlays (over the video) + text overlays. */
    fun draw(c: Canvas, segs: List<Seg>, t: Float, w: Int, h: Int,
             film: Film? = null, projects: Map<String, Project> = emptyMap(),
             vf: VideoFrames = Preview) {
        // The main track is drawn first, then overlays over it and texts on top. Without a film
        // only the main track is drawn.
        drawMain(c, segs, t, w, h, vf)
        if (film != null) {
            if (film.overlays.isNotEmpty()) drawOverlays(c, film, projects, t, w, h)
            if (film.texts.isNotEmpty()) drawTexts(c, film, t, w, h)
        }
    }

    /** Film sound mixed as one PCM stream. */
    fun audioFor(
        f: Film,
        segs: List<Seg>,
        durationUs: Long,
        projects: Map<String, Project> = emptyMap(),
    ): Audio.Pcm? = FilmAudio.mix(f, segs, projects, durationUs)

    fun bitmap(segs: List<Seg>, t: Float, w: Int, h: Int,
               film: Film? = null, projects: Map<String, Project> = emptyMap()): Bitmap {
        // A new bitmap is made on each call, with frames taken from the default Preview source.
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        draw(Canvas(b), segs, t, w, h, film, projects)
        return b
    }

    /** Render frame count at 24 fps over the full timeline. */
    fun frameCount(f: Film, segs: List<Seg>): Int =
        Math.max(1, Math.round(total(f, segs) * Film.FPS))

    fun export(
        f: Film, projects: Map<String, Project>, side: Int, watermark: Boolean,
        progress: (Float) -> Unit,
    ): File {
        val segs = layout(f, projects)
        // Scales so the film's longer side equals side; Exporter.supportedSize then gives the size
        // actually encoded.
        val scale = side / maxOf(f.width, f.height).toFloat()
        val (ew, eh) = Exporter.supportedSize(Math.round(f.width * scale), Math.round(f.height * scale))
        val totalFrames = frameCount(f, segs)
        val out = File(Exporter.exportsDir(),
            f.name.replace(Regex("[^\\p{L}\\p{N}_-]+"), "_").ifBlank { "film" } + ".mp4")
        // One bitmap and canvas are reused for every frame, and each frame is cleared to black
        // before drawing.
        val bmp = Bitmap.createBitmap(ew, eh, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        // All video readers opened during encoding are closed when writing finishes.
        ExportFrames().use { vf ->
            Exporter.writeMp4(out, ew, eh, Film.FPS, totalFrames, progress) { i, px ->
                cv.drawColor(0xFF000000.toInt())
                // Turns the frame index into film seconds; for example, frame 48 at 24 FPS is 2.0
                // s.
                val ts = i / Film.FPS.toFloat()
                draw(cv, segs, ts, ew, eh, f, projects, vf)
                if (watermark) Exporter.stamp(bmp)
                // The pixels are copied into the encoder's buffer after any watermark is stamped.
                bmp.getPixels(px, 0, ew, 0, 0, ew, eh)
            }
        }; bmp.recycle()
        // The film's mixed sound is attached to the same MP4.
        Exporter.attachAudio(
            out,
            audioFor(f, segs, totalFrames * 1000000L / Film.FPS, projects),
        )
        // Audio duration in microseconds is totalFrames * 1,000,000 / FPS; for example, 240 frames
        // at 24 FPS give 10,000,000 µs.
        return out
    }

    /** Export-time frame source: one VideoReader per video path, all closed together. */
    class ExportFrames : VideoFrames, AutoCloseable {
        /**
         * Holds one open reader per video path for the whole export.
         */
        private val readers = HashMap<String, VideoReader>()
        /**
         * A reader that fails to open is not cached, so each such call tries again and falls back
         * to a proxy frame. A failed frame read returns null, and drawSeg then shows the
         * placeholder.
         */
        override fun at(path: String, t: Float, side: Int): Bitmap? {
            val reader = readers[path]
                ?: runCatching { VideoReader(path) }.getOrNull()?.also { readers[path] = it }
                ?: return VideoProxy.frame(path, t)
            return runCatching { reader.bitmapAt(t.toDouble(), side) }.getOrNull()
        }
        override fun close() {
            // Each close is wrapped on its own, so one failing reader does not stop the rest from
            // closing.
            readers.values.forEach { runCatching { it.close() } }
            readers.clear()
        }
    }

    /** Default frame source for preview drawing: proxy frames from VideoProxy. */
    val Preview = VideoFrames { p, t, s -> VideoProxy.frame(p, t) }

    // Shared paints, reused every frame.
    private val bmpPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    /**
     * Shared by every drawing method; code that sets a shader or partial alpha on it resets them
     * afterwards.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
}
