package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Current animated background colour of the trash zone. */
private fun trashZoneBackground(bg: State<Color>): Color = bg.value

/** Clears the trash zone bounds when the zone leaves the composition. */
private fun DisposableEffectScope.trashZoneDispose(drag: FrameDragUi): DisposableEffectResult =
    onDispose { drag.trashWin = Rect.Zero }

/** Records where the trash zone sits in the window, for drop hit-testing. */
private fun trashZonePlaced(drag: FrameDragUi, coordinates: LayoutCoordinates) {
    // Window coordinates, so a drop point must also be in window space before it is tested against
    // these bounds; disposal resets them to Rect.Zero.
    drag.trashWin = coordinates.boundsInWindow()
}

/** Header info text for the hovered item. */
private fun headerInfo(
    state: EditorState,
    span: Float,
    lanes: List<Lane>,
    tAt: (Float) -> Float,
    framesHit: () -> Int,
    hover: Pair<String, Float>,
): String? = infoText(state, span, hover, lanes, tAt, framesHit)

/** Formats a start/end time range in seconds, joined by an en dash. */
fun infoTextRange(s: Float, e: Float): String =
    trf("%.2f sn", s) + " \u2013 " + trf("%.2f sn", e)

/**
 * Null until the row has been placed; callers must handle that case.
 */
internal fun labelRowCoords(coords: MutableState<LayoutCoordinates?>): LayoutCoordinates? = coords.value

private fun setLabelRowCoords(coords: MutableState<LayoutCoordinates?>, coordinates: LayoutCoordinates?) {
    coords.value = coordinates
}

internal fun labelRowLastTap(lastTap: MutableState<Long>): Long = lastTap.value

/**
 * Writing through the MutableState notifies any composition that reads it.
 */
internal fun setLabelRowLastTap(lastTap: MutableState<Long>, value: Long) {
    lastTap.value = value
}

/**
 * Reads the callback at call time, so a running gesture gets the latest lambda rather than the one
 * captured when it began.
 */
internal fun labelRowReorder(reorder: State<(Float, Boolean) -> Unit>): (Float, Boolean) -> Unit = reorder.value

/** Hint shown on a label row that can be dragged to reorder, unless it is already lifted. */
@Composable
private fun LabelRowReorderHint(onReorder: ((Float, Boolean) -> Unit)?, lifted: Boolean, cs: ColorScheme) {
    // The hint shows only for rows that have a reorder callback, and it disappears once the row is
    // lifted so it does not cover the row while it is dragged.
    if (onReorder != null && !lifted) {
        Text(
            tr("Çizim sırasını değiştirmek için yukarı/aşağı sürükle"),
            modifier = Modifier
                .shadow(4.dp, RoundedCornerShape(8.dp))
                .clip(RoundedCornerShape(8.dp))
                .background(cs.surface)
                .padding(horizontal = 10.dp, vertical = 6.dp),
            color = cs.onSurface,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
