package com.dorviren.jointo

import com.dorviren.jointo.gfx.Paint
import com.dorviren.jointo.gfx.PorterDuff
import com.dorviren.jointo.gfx.PorterDuffXfermode
import com.dorviren.jointo.gfx.RectF

/**
 * The paints and scratch rect that [Renderer] reuses for every element of a frame, so drawing
 * allocates nothing per element. Drawing code changes their settings (colour, shader, xfermode,
 * path effect, shadow) and sets them back afterwards, so one Painter must never be used by two
 * threads at once; [Renderer] keeps one per thread.
 */
class Painter {
    /** Filled shapes: the plain background, single-point strokes, grain dots, open mouths. */
    val dot = Paint(Paint.ANTI_ALIAS_FLAG)

    /** Fill regions, drawn cell by cell. */
    val fill = Paint(Paint.ANTI_ALIAS_FLAG)

    /** Bitmaps: the background image and image elements. */
    val bmp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    /** The offscreen layer of each scene layer: its alpha and blend mode. */
    val layer = Paint()

    /** Vector part bodies and speech-bubble fills. */
    val part = Paint(Paint.ANTI_ALIAS_FLAG)

    /** Outlines of parts and bubbles, and the dashed edge of a reveal wipe. */
    val partLine = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
    }

    /**
     * Brush strokes. The brushes rely on these defaults: the marker switches to square caps and
     * the ink pen to FILL for a single dot, and both switch back to round caps and STROKE.
     */
    val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    /** The eraser's xfermode: clears pixels inside the layer's offscreen. */
    val clear = PorterDuffXfermode(PorterDuff.Mode.CLEAR)

    /** Scratch rect for bounds and destination rects. */
    val rect = RectF()

    /**
     * RGB (no alpha) of the onion ghost being drawn. It starts at, and each ghost pass leaves it
     * at, the tint of the earlier frames.
     */
    var ghostRgb = 0x506EDC
}
