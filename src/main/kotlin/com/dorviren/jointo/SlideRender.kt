package com.dorviren.jointo

import com.dorviren.jointo.gfx.Matrix
import com.dorviren.jointo.gfx.RectF
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.ClipMode
import org.jetbrains.skia.Image
import org.jetbrains.skia.Matrix33
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Shader
import org.jetbrains.skia.Surface
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** Renders slides and slide transitions with Skia. */
object SlideRender {

    /**
     * Fills a 9-value array for Matrix33(*it) in drawSlide, so Skia gets the span transform
     * without an intermediate matrix object.
     */
    private fun gfxToSk(m: Matrix): FloatArray = FloatArray(9).also { m.getValues(it) }

    /**
     * Per-span live transform for the current step of [s], evaluated on the slide-normalized
     * square. A null result means the span is drawn fully revealed.
     */
    fun fx(deck: SlideDeck, s: SlideState, lp: LPage): (LSpan) -> ElemFx? {
        val st = deck.steps(s.page)
        if (st.timed.isEmpty()) return { null } // slide without flow: fully revealed
        // Animation distances are scaled by the shorter page side.
        val unit = min(lp.w, lp.h)
        val page = deck.doc.pages.getOrNull(s.page)
        return fxLambda@{ span ->
            val t = st.of(span.id) ?: return@fxLambda null // shape without flow: revealed
            val local = when {
                t.group < s.step -> Float.MAX_VALUE // already revealed
                t.group > s.step -> return@fxLambda ElemFx.HIDDEN
                else -> {
                    // Float.MAX_VALUE marks a settled step and is kept as is so subtraction cannot
                    // pull it back into range. The intro delay only shifts group 0.
                    val tau = if (s.tau == Float.MAX_VALUE) Float.MAX_VALUE
                              else s.tau - if (t.group == 0) s.introDelay else 0f
                    tau - t.start
                }
            }
            if (local == Float.MAX_VALUE) return@fxLambda null // fully revealed
            if (local < 0f) return@fxLambda ElemFx.HIDDEN
            val r = ElementAnim.eval(ElemAnim("p", t.entry.spec()), local, 0f, 1e7f,
                RectF(span.x, span.y, span.x + span.w, span.y + span.h), unit)
            if (r.hidden) return@fxLambda ElemFx.HIDDEN
            val el = page?.elements?.firstOrNull { it.id == span.id }
            val chart = el is DocChart
            // Member reveal: per-glyph writing (Lines) drives textU; other text kinds wipe by
            // textU, plain fills by the reveal fraction. Charts get the reveal via the chart channel.
            val wipe = if (chart) 1f else when (r.textKind) {
                AnimPreset.LINES -> 1f          // reveal = whole text rect; per-glyph via u
                null -> r.reveal                // plain fill
                else -> r.textU                 // shape letter-by-letter
            }
            ElemFx(if (r.identity) null else gfxToSk(r.m), r.alpha, false, wipe,
                if (r.textKind == AnimPreset.LINES) r.textU else 1f, if (chart) r.reveal else 1f)
        }
    }

    /** Paint the slide content at [scale] px/pt (bg + elements). */
    fun drawSlide(c: Canvas, scale: Float, deck: SlideDeck, s: SlideState,
                  media: ((DocMedia, LSpan) -> Image?)? = null) {
        val lp = deck.lp(s.page) ?: return
        val mark = c.save()
        // The PDF background is drawn before c.scale, so it is sized in device pixels.
        if (lp.pdf) DocBackground.provider?.invoke(deck.doc, lp.page, scale)?.let { bg ->
            c.drawImageRect(bg, Rect.makeWH(bg.width.toFloat(), bg.height.toFloat()),
                Rect.makeWH(lp.w * scale, lp.h * scale), SamplingMode.LINEAR, null, false)
        }
        c.scale(scale, scale)
        // clip so nothing leaks past the page edges
        c.clipRect(Rect.makeWH(lp.w, lp.h), ClipMode.INTERSECT, true)
        val player = SkiaSink(c, 1f)
        val fx = fx(deck, s, lp)
        // Ops outside every span play directly, and a span's ops play as one unit. The walk
        // assumes spans sorted by from do not overlap, since i jumps to span.to after each.
        val spans = lp.spans.sortedBy { it.from }
        val page = deck.doc.pages.getOrNull(s.page)
        var i = 0; var si = 0
        while (i < lp.ops.size) {
            val span = spans.getOrNull(si)
            if (span == null || i < span.from) { lp.ops[i].play(player); i++; continue }
            si++; val f = fx(span)
            val el = if (media != null && page != null) page.elements?.firstOrNull { it.id == span.id } else null
            // A hidden span skips its ops before anything is saved, so there is nothing to
            // restore.
            if (f?.hidden == true) { i = span.to; continue }
            val snapTx = c.save()
            if (f != null) {
                // fade = translucent layer over the span's ops
                if (f.alpha < 0.999f) {
                    val layer = Paint()
                    // For example, alpha 0.5 gives 127.
                    layer.alpha = (f.alpha * 255).toInt().coerceIn(0, 255)
                    c.saveLayer(null, layer)
                }
                f.m?.let { c.concat(Matrix33(*it)) }
                // The clip is padded 2pt on each side so antialiased edges are not cut. With w=100
                // and wipe=0.5, it starts at x-2 and is 52pt wide.
                if (f.wipe < 0.999f) c.clipRect(Rect.makeXYWH(       // masked line reveal
                    span.x - 2f, span.y - 2f, (span.w + 4f) * f.wipe.coerceAtLeast(0f), span.h + 4f),
                    ClipMode.INTERSECT, true)
                if (f.wipeV < 0.999f) c.clipRect(Rect.makeXYWH(      // rolled out from above
                    span.x - 2f, span.y - 2f, span.w + 4f, (span.h + 4f) * f.wipeV.coerceAtLeast(0f)),
                    ClipMode.INTERSECT, true)
            }
            val live = if (el is DocMedia && media != null) media(el, span) else null
            if (live != null) {
                // the media frame, fitted into the element box over black
                val box = Rect.makeXYWH(span.x, span.y, span.w, span.h)
                val back = Paint()
                back.color = -0x1000000; c.drawRect(box, back)
                // Aspect-fit. A 200x100 box with a 400x400 frame gives k=0.25, so the frame is
                // drawn 100x100 and offset 50 horizontally.
                val k = min(span.w / live.width, span.h / live.height)
                val dw = live.width * k; val dh = live.height * k
                c.drawImageRect(live, Rect.makeWH(live.width.toFloat(), live.height.toFloat()),
                    Rect.makeXYWH(span.x + (span.w - dw) / 2, span.y + (span.h - dh) / 2, dw, dh),
                    SamplingMode.LINEAR, null, false)
            } else {
                // Chart grow-in: hand the live reveal [0,1] to the span's ops only, then restore it.
                val prevP = DocChartLink.progress.get()
                // The chart reveal is set only while this span's ops play and is restored
                // afterwards, so later spans see the previous value.
                if (f != null && f.chart < 0.999f) DocChartLink.progress.set(f.chart)
                // minOf keeps a span end past the op list from indexing out of range.
                for (j in span.from until minOf(span.to, lp.ops.size))
                    lp.ops[j].play(player)
                DocChartLink.progress.set(prevP)
            }
            c.restoreToCount(snapTx); i = span.to
        }
        c.restoreToCount(mark)
    }

    /** Renders the slide to an image [w] px wide on a white background. */
    fun image(deck: SlideDeck, s: SlideState, w: Int,
              media: ((DocMedia, LSpan) -> Image?)? = null): Image {
        val lp = deck.lp(s.page)
        // For example, w=1280 on a 640pt-wide page gives 2 px/pt. Without a layout page, the deck
        // size is used and the result stays plain white.
        val scale = w / (lp?.w ?: deck.wPt)
        // Skia cannot create a raster surface with a zero dimension.
        val h = ((lp?.h ?: deck.hPt) * scale).toInt().coerceAtLeast(1)
        val surf = Surface.makeRasterN32Premul(w.coerceAtLeast(1), h)
        surf.canvas.clear(0xFFFFFFFF.toInt())
        drawSlide(surf.canvas, scale, deck, s, media)
        return surf.makeImageSnapshot()
    }

    /**
     * The slide canvas inside any outer box [w]x[h]: aspect-fit + centre, painted over a black
     * surround. Two states: transition between [f.from]→[f.to] at [f.p], or the settled slide [f.to].
     */
    fun drawFrame(c: Canvas, w: Float, h: Float, deck: SlideDeck, f: SlideFrame,
                  media: ((DocMedia, LSpan) -> Image?)? = null) {
        val px = Paint()
        px.color = -0x1000000; c.drawRect(Rect.makeWH(w, h), px)
        // Explicit opaque override: the canvas is filled with one solid colour.
        f.blank?.let { rgb ->
            val px0 = Paint()
            px0.color = rgb; c.drawRect(Rect.makeWH(w, h), px0)
            // A blank override replaces the slide entirely.
            return
        }
        val sw = deck.wPt; val sh = deck.hPt
        // For example, a 1920x1200 box with a 960x540 deck gives scale 2 and a 1920x1080 slide,
        // offset 60 vertically.
        val scale = min(w / sw, h / sh)
        val dw = sw * scale; val dh = sh * scale
        val ox = (w - dw) / 2; val oy = (h - dh) / 2
        val mark = c.save()
        c.translate(ox, oy)              // drawSlide draws from (0,0) in slide px
        c.clipRect(Rect.makeWH(dw, dh), ClipMode.INTERSECT, true)
        // p at or above 0.999 counts as settled, so the last frame of a transition matches the
        // static slide.
        if (f.from == null || f.p >= 0.999f || f.transition == SlideTransition.NONE) {
            // An opaque white base under the slide, so a transparent background never
            // composites through.
            val base = Paint()
            base.color = -1; c.drawRect(Rect.makeWH(dw, dh), base)
            drawSlide(c, scale, deck, f.to, media)
        } else {
            transition(c, dw, dh, scale, deck, f, media)
        }
        c.restoreToCount(mark)
    }

    /**
     * The transition presets: fade, slide, push, zoom, page. Every alpha fade goes through an
     * isolated saveLayer.
     */
    private fun transition(c: Canvas, dw: Float, dh: Float, scale: Float, deck: SlideDeck, f: SlideFrame,
                           media: ((DocMedia, LSpan) -> Image?)?) {
        // All presets use this eased value rather than the raw f.p.
        val p = ElementAnim.ss(f.p)
        val px = Paint()
        px.color = -1
        // drawFrame only reaches this with from non-null.
        val from = f.from!!
        when (f.transition) {
            // FADE: the new slide fades in over the old one.
            SlideTransition.FADE -> {
                transitionSlide(c, dw, dh, px, scale, deck, media, from)
                transitionLayer(c, p) { transitionSlide(c, dw, dh, px, scale, deck, media, f.to) }
            }
            // SLIDE: the new slide slides in over the old one.
            SlideTransition.SLIDE -> {
                transitionSlide(c, dw, dh, px, scale, deck, media, from)
                // The incoming slide starts one slide-width to the right at p=0 and lands at 0 at
                // p=1.
                val mark = c.save(); c.translate(dw * (1 - p), 0f)
                transitionSlide(c, dw, dh, px, scale, deck, media, f.to); c.restoreToCount(mark)
            }
            // PUSH: both slides move together.
            SlideTransition.PUSH -> {
                val mark = c.save(); c.translate(-dw * p, 0f)
                transitionSlide(c, dw, dh, px, scale, deck, media, from); c.restoreToCount(mark)
                val mark2 = c.save(); c.translate(dw * (1 - p), 0f)
                transitionSlide(c, dw, dh, px, scale, deck, media, f.to); c.restoreToCount(mark2)
            }
            // ZOOM: the old slide grows past the viewer, the new one scales up out of centre.
            SlideTransition.ZOOM -> {
                val mark = c.save()
                // The old slide grows from 1x to 1.15x and the new one from 0.75x to 1x, both
                // scaled about the centre.
                val k0 = 1f + 0.15f * p
                c.translate(dw / 2, dh / 2); c.scale(k0, k0); c.translate(-dw / 2, -dh / 2)
                transitionSlide(c, dw, dh, px, scale, deck, media, from); c.restoreToCount(mark)
                transitionLayer(c, p) {
                    val mark2 = c.save()
                    val k1 = 0.75f + 0.25f * p
                    c.translate(dw / 2, dh / 2); c.scale(k1, k1); c.translate(-dw / 2, -dh / 2)
                    transitionSlide(c, dw, dh, px, scale, deck, media, f.to); c.restoreToCount(mark2)
                }
            }
            // PAGE: a page turn. The old slide folds toward the left edge (squeezed by cos,
            // slightly skewed and darkened) over the new one, with a soft shadow band at the fold.
            SlideTransition.PAGE -> {
                transitionSlide(c, dw, dh, px, scale, deck, media, f.to)
                // a runs from 0 to π/2, so cosP goes from 1 to 0 and the fold edge moves from the
                // right side to x=0.
                val a = p * (Math.PI.toFloat() / 2f)
                val cosP = cos(a).coerceAtLeast(0f); val sinP = sin(a)
                val edge = dw * cosP
                // 14% shadow band, widening as the page turns.
                val bw = dw * 0.14f * (0.35f + 0.65f * sinP)
                // Bands narrower than a pixel are skipped.
                if (bw > 1f) {
                    val band = Rect.makeXYWH(edge, 0f, bw, dh); val bp = Paint()
                    bp.shader = Shader.makeLinearGradient(edge, 0f, edge + bw, 0f,
                        intArrayOf(((0.38f * sinP.coerceAtLeast(0.15f)) * 255).toInt() shl 24, 0))
                    c.drawRect(band, bp)
                }
                // Folding strip: squeezed horizontally toward the left edge.
                val mark = c.save(); c.scale(cosP.coerceAtLeast(0.001f), 1f)
                c.skew(0f, -0.06f * sinP); // slight lift: a vertical skew reads as the edge turning toward us
                transitionSlide(c, dw, dh, px, scale, deck, media, from)
                val dim = Paint()
                // This darkens the folding page, up to 40% black at p=1.
                dim.color = (((1f - cosP) * 0.40f) * 255).toInt() shl 24
                c.drawRect(Rect.makeWH(dw, dh), dim); c.restoreToCount(mark)
                // The fold's bright leading edge + shadowed left edge.
                if (cosP > 0.02f) {
                    val fold = Paint(); fold.color = 0x66FFFFFF
                    c.drawRect(Rect.makeXYWH(edge - dw * 0.004f, 0f, dw * 0.004f, dh), fold)
                }
                val shade = Paint(); shade.color = ((sinP * 0.25f) * 255).toInt() shl 24
                c.drawRect(Rect.makeXYWH(0f, 0f, dw * 0.02f, dh), shade)
            }
            SlideTransition.NONE -> transitionSlide(c, dw, dh, px, scale, deck, media, f.to) // unreachable from drawFrame
        }
    }

    /** Paint one slide of a transition over a white page. */
    private fun transitionSlide(c: Canvas, dw: Float, dh: Float, px: Paint, scale: Float, deck: SlideDeck,
                                media: ((DocMedia, LSpan) -> Image?)?, slide: SlideState) {
        // px is opaque white, so a transparent slide background never shows the other slide
        // through.
        c.drawRect(Rect.makeWH(dw, dh), px)
        drawSlide(c, scale, deck, slide, media)
    }

    /** Run [block] inside a translucent layer at [alpha]. */
    private fun transitionLayer(c: Canvas, alpha: Float, block: () -> Unit) {
        val mark = c.save()
        // Near-opaque alpha skips the offscreen layer.
        if (alpha < 0.999f) {
            val paint = Paint()
            paint.alpha = (alpha.coerceIn(0f, 1f) * 255).toInt()
            c.saveLayer(null, paint)
        }
        block()
        c.restoreToCount(mark)
    }

    /** Average per-pixel RGB error between two snapshots, sampled every 4th pixel. */
    fun diff(a: Image, b: Image): Double {
        // Only the overlapping area is compared, and alpha is ignored. Each sample adds 0 to 765.
        val ba = Bitmap.makeFromImage(a); val bb = Bitmap.makeFromImage(b)
        var sum = 0.0; var n = 0
        for (y in 0 until min(a.height, b.height) step 4) for (x in 0 until min(a.width, b.width) step 4) {
            val p = ba.getColor(x, y); val q = bb.getColor(x, y)
            sum += (abs((p shr 16 and 0xff) - (q shr 16 and 0xff)) +
                abs((p shr 8 and 0xff) - (q shr 8 and 0xff)) +
                abs((p and 0xff) - (q and 0xff))); n++
        }
        // n is 0 when either image has zero width or height.
        return if (n == 0) 0.0 else sum / n
    }

    /** Seconds of a slide's transition (0 = hard cut). */
    fun transitionDur(p: DocPage?): Float {
        // NONE yields 0 even if a duration is stored.
        val meta = p?.slide?.takeIf { it.transition != SlideTransition.NONE }
        return meta?.tdur ?: 0f
    }
}
