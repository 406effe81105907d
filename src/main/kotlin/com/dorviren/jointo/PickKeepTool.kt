package com.dorviren.jointo

import com.dorviren.jointo.gfx.RectF

/**
 * Eyedropper without leaving the tool (Alt + press in a drawing tool): the colour the current
 * frame shows at scene point ([x], [y]) becomes the brush colour [EditorState.color]. A point
 * off the stage changes nothing.
 */
fun EditorState.pickKeepTool(x: Float, y: Float) {
    val p = project
    if (x < 0f || y < 0f || x >= p.width || y >= p.height) return
    // One pixel of the frame as drawn on the canvas, background included.
    val bmp = Renderer.bitmap(
        p, frameIndex.coerceIn(0, p.frames.size - 1), 1, 1,
        RenderOpts(camera = false, effects = false, shake = false, region = RectF(x, y, x + 1f, y + 1f)),
    )
    val px = IntArray(1)
    bmp.getPixels(px, 0, 1, 0, 0, 1, 1)
    bmp.recycle()
    color = px[0] or 0xFF000000.toInt()
    bump()
}
