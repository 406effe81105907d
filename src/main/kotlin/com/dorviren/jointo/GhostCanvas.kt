/*
 * Draws the strip of reordered frames shown during a drag, and places a floating badge around the
 * drag point. ghostCanvas gives each frame a slice of the width in proportion to its hold. It
 * draws that frame's cached thumbnails clipped to the slice and puts thin lines between slices.
 * ghostLayer adds a translucent tilt, and dragBadgeLayout places a measured badge next to a drag
 * offset while taking up no space itself.
 */
package com.dorviren.jointo

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.roundToInt

// Tilts the dragged frame ghost, more strongly while it hovers the trash.
private fun GraphicsLayerScope.ghostLayer(trash: Boolean) {
    alpha = .85f
    rotationZ = if (trash) -4f else -1.5f
}

internal fun DrawScope.ghostCanvas(state: EditorState, thumbs: ThumbCache, ro: ReorderUi, density: Float, trash: Boolean) {
    // Read so the canvas redraws when the project or the thumbnails change.
    @Suppress("UNUSED_EXPRESSION") state.tick
    @Suppress("UNUSED_EXPRESSION") thumbs.ver
    val p = state.project
    // Coercing to 1 avoids dividing by zero when the list is empty or every hold is 0. For
    // example, holds 1 and 3 on a width of 400 give slices 0–100 and 100–400.
    val total = ro.frames.sumOf { it.hold }.coerceAtLeast(1)
    var u = 0
    // Thumbnail width keeps the project's aspect ratio at the strip height, and max guards against
    // a zero project height.
    val tw = size.height * p.width / max(p.height, 1)
    ro.frames.forEach { f ->
        val x0 = size.width * u / total
        val x1 = size.width * (u + f.hold) / total
        thumbs.map[f]?.second?.let {
            clipRect(x0, 0f, x1, size.height) {
                placeThumbs(x0, x1, tw, f.hold > 1).forEach { pl ->
                    drawImage(it, dstOffset = IntOffset(pl.x.roundToInt(), 0),
                        dstSize = IntSize(tw.roundToInt(), size.height.roundToInt()),
                        alpha = if (pl.ghost) .22f else 1f,
                        filterQuality = FilterQuality.Medium)
                }
            }
        }
        // The separator is skipped for the first slice, so lines appear only between frames.
        if (u > 0) drawLine(Color(0xFFD9D2EC), Offset(x0, 0f), Offset(x0, size.height), 1f * density)
        u += f.hold
    }
    if (trash) drawRect(Danger.copy(alpha = .35f))
}

// Centres the badge on the drag point, below it when the third flag is set and above it otherwise.
private fun MeasureScope.dragBadgeLayout(
    root: () -> LayoutCoordinates,
    b: Triple<*, Offset, Boolean>,
    m: Measurable,
    c: Constraints,
): MeasureResult {
    val pl = m.measure(c.copy(minWidth = 0, minHeight = 0))
    // The zero layout size keeps the badge from taking space, so it is drawn outside its own
    // bounds.
    return layout(0, 0) {
        val o = toRoot(root(), b.second)
        val gap = 6.dp.roundToPx()
        // The x position is clamped to at least 4 px so a badge near the left edge stays visible.
        pl.place((o.x - pl.width / 2f).roundToInt().coerceAtLeast(4),
            if (b.third) (o.y + gap).roundToInt() else (o.y - pl.height - gap).roundToInt())
    }
}
