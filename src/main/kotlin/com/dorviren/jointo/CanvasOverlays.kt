package com.dorviren.jointo

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer

/**
 * What the studio canvas draws over the frame, through its view transform [xf]: the smart guides
 * of a drag, the lock badges, the dashed frame of the locked element under the pointer [hover],
 * the outline and handles of the selected text or bubble, and those of the drawing selection.
 * [tolPx] is the pointer's hit tolerance in screen pixels, as the canvas gestures use it.
 */
internal fun DrawScope.drawCanvasOverlays(state: EditorState, xf: CanvasXf, tm: TextMeasurer, hover: Offset?, tolPx: Float) {
    val so: (Float, Float) -> Offset = { x, y -> xf.so(x, y) }
    drawSmartGuides(state, tm, so)
    if (!state.playing) {
        drawLockBadges(state, so)
        hover?.let { p -> state.lockedAt(xf.cx(p), xf.cy(p), tolPx / xf.k) }?.let { (li, e) -> drawLockedHover(state, li, e, so) }
    }
    drawBubbleHandles(state, tolPx / xf.k, so)
    drawSelectionHandles(state, tolPx / xf.k, so)
}

/** The field the text being edited ([EditorState.textEdit]) is typed into, laid over the canvas. */
@Composable
internal fun CanvasTextEditor(state: EditorState, project: Project, zoom: Float, pan: Offset) {
    if (state.textEdit == null) return
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val xf = xfOf(state, project, constraints.maxWidth, constraints.maxHeight, zoom, pan)
        BubbleTextEditor(state) { x, y -> xf.so(x, y) }
    }
}
