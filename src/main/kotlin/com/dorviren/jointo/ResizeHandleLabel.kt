/*
 * Thin helpers read and write Compose state holders for a resize handle's hover, dragging, layout
 * coordinates, last tap time and callbacks, and a composable draws a hint label. A getter called
 * during composition ties recomposition to that holder, and a setter's write causes readers to
 * recompose. ResizeHandleLabel reads the dragging flag this way and hides its text while the flag
 * is true.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// State accessors used by the resize handle.
private fun isHovered(hover: State<Boolean>): Boolean {
    return hover.value
}
private fun isDragging(dragging: MutableState<Boolean>): Boolean {
    return dragging.value
}
internal fun setDragging(dragging: MutableState<Boolean>, value: Boolean) {
    dragging.value = value
}
internal fun coords(coords: MutableState<LayoutCoordinates?>): LayoutCoordinates? {
    return coords.value
}
private fun setCoords(coords: MutableState<LayoutCoordinates?>, value: LayoutCoordinates?) {
    coords.value = value
}
internal fun lastTap(lastTap: MutableState<Long>): Long {
    return lastTap.value
}
internal fun setLastTap(lastTap: MutableState<Long>, value: Long) {
    lastTap.value = value
}
/**
 * The holder keeps a function rather than a Float, so callers invoke the returned lambda to get
 * the start value at the moment they need it.
 */
internal fun currentStart(cur: State<() -> Float>): () -> Float {
    return cur.value
}
internal fun resizeCallback(resize: State<(Float) -> Unit>): (Float) -> Unit {
    return resize.value
}
internal fun endCallback(end: State<() -> Unit>): () -> Unit {
    return end.value
}
internal fun resetCallback(reset: State<() -> Unit>): () -> Unit {
    return reset.value
}

// Hint label on the resize handle, shown only while it is not being dragged.
@Composable
internal fun ResizeHandleLabel(cs: ColorScheme, dragging: MutableState<Boolean>) {
    // Because the flag is read during composition, any write to it, such as through setDragging,
    // removes or restores the label.
    if (!isDragging(dragging)) {
        // Clip comes before background so the fill follows the rounded corners, and padding comes
        // last so it spaces the text inside the filled area.
        Text(
            text = tr("Y\u00fcksekli\u011fi ayarlamak i\u00e7in s\u00fcr\u00fckle; \u00e7ift t\u0131klay\u0131nca s\u0131f\u0131rlan\u0131r"),
            color = cs.onSurface,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .shadow(4.dp, RoundedCornerShape(8.dp))
                .clip(RoundedCornerShape(8.dp))
                .background(cs.surface)
                .padding(horizontal = 10.dp, vertical = 6.dp)
        )
    }
}
