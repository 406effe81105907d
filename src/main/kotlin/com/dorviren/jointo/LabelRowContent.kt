package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.dorviren.jointo.icons.filled.DragIndicator
import java.awt.Cursor

/**
 * One pinned label row: indent + key-mode expand arrow + rounded swatch + icon +
 * label + a drag grip. Sized to its lane's height; selected = subtle purple tint +
 * accent text + bolder.
 *
 * The row's own pointer input carries both clicks and reorder drags; the grip icon is
 * only a visual hint. Pass `onReorder == null` to hide the grip and the resize cursor.
 */
@Composable
internal fun LabelRowContent(
    lane: Lane,
    lifted: Boolean,
    dragDy: Float,
    cs: ColorScheme,
    sel: Boolean,
    odd: Boolean,
    onMenu: (Offset) -> Unit,
    onReorder: ((dy: Float, released: Boolean) -> Unit)? = null,
    reorder: State<((dy: Float, released: Boolean) -> Unit)?>,
    onDouble: () -> Unit,
    onTap: () -> Unit,
    coords: MutableState<LayoutCoordinates?>,
    lastTap: MutableState<Long>,
    state: EditorState, expanded: Set<Int>
) {
    Row(
        modifier = Modifier
            .width(LabelW)
            .height(lane.height)
            // The lifted (grabbed) row rides above its neighbours and is shifted
            // vertically by dragDy.
            .zIndex(if (lifted) 1f else 0f)
            .graphicsLayer { translationY = dragDy }
            .then(
                if (lifted) Modifier
                    .shadow(8.dp)
                    .background(cs.surface)
                else Modifier
            )
            .background(
                when {
                    // The lifted branch comes first, so a grabbed row keeps the tint even when it
                    // is odd, drawn over the opaque surface added above.
                    lifted -> JointoPurple.copy(alpha = 0.09f)
                    sel -> JointoPurple.copy(alpha = 0.09f)
                    odd -> cs.surfaceVariant.copy(alpha = 0.45f)
                    else -> Color.Transparent
                }
            )
            // Capture this row's layout coordinates so a right-click can anchor the
            // context menu at the click point.
            .onGloballyPositioned { coords.value = it }
            // Right-click on the layer label → that layer's context menu.
            .onRightClick { pos -> onMenu(coords.value?.localToWindow(pos) ?: pos) }
            // Vertical-resize cursor marks the row as draggable — shown only when reorder is enabled.
            .then(
                if (onReorder != null) Modifier.pointerHoverIcon(PointerIcon(Cursor(Cursor.N_RESIZE_CURSOR)))
                else Modifier
            )
            // One gesture per press: tap / double tap, and with reordering on a vertical drag
            // reported to reorder (see LabelRowGestureHandler).
            .pointerInput(lane.id, LabelRowGestureHandler(onDouble, onTap, coords, reorder, lastTap))
            .padding(start = 12.dp, end = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Indented rows shift right by 18 dp and use a smaller swatch, icon and font below.
        if (lane.indent) Spacer(Modifier.width(18.dp))
        // Puppet rows get an expand chevron in key mode
        val k = lane.kind
        // The chevron only shows for Puppet lanes in key mode; its direction follows whether k.g
        // is in expanded.
        if (k is LaneKind.Puppet && state.project.keyMode) {
            Icon(
                if (k.g in expanded) Icons.Default.KeyboardArrowDown else Icons.AutoMirrored.Filled.KeyboardArrowRight,
                null,
                Modifier.size(12.dp),
                tint = cs.onSurfaceVariant
            )
            Spacer(Modifier.width(4.dp))
        }
        // The swatch fades from full to 80% alpha of the lane colour, top to bottom.
        Box(
            Modifier
                .size(if (lane.indent) 18.dp else 22.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(
                    Brush.verticalGradient(
                        listOf(
                            lane.color,
                            lane.color.copy(alpha = .8f)
                        )
                    )
                ),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                lane.icon, null, Modifier.size(if (lane.indent) 10.dp else 12.dp),
                tint = Color.White
            )
        }
        Spacer(Modifier.width(8.dp))
        Text(
            lane.label,
            color = if (sel) JointoPurple else cs.onSurface,
            fontSize = if (lane.indent) 10.sp else 11.sp,
            fontWeight = if (sel) FontWeight.ExtraBold else FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false)
        )
        // Grip is shown under the same condition as the resize cursor.
        if (onReorder != null) {
            // The grip is only a visual hint; the press is handled by the row's own gesture.
            Spacer(Modifier.width(4.dp))
            Icon(
                Icons.Default.DragIndicator,
                null,
                Modifier.size(14.dp),
                tint = cs.onSurfaceVariant.copy(alpha = .5f)
            )
        }
    }
}
