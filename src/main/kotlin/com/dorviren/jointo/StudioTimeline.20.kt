/*
 * Renders two pieces of timeline UI: a floating preview card for a frame being dragged, and a
 * small labelled tool button with a hover tooltip. FramePreview looks up the dragged frame by
 * index in the EditorState project, then its thumbnail. It draws nothing if either lookup fails.
 * Both composables show their overlay content in a Popup, so it draws above the surrounding layout
 * rather than inside it. TabularNums is shared text styling that keeps digits the same width.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup

/**
 * The OpenType "tnum" feature gives every digit the same advance width, so the frame number and
 * hold badge don't shift sideways as their digits change.
 */
private val TabularNums = TextStyle(fontFeatureSettings = "tnum")

/** Floating preview card of the frame being dragged: thumbnail plus frame number and hold badge. */
@Composable
private fun FramePreview(state: EditorState, drag: FrameDragUi, geoS: State<TlGeo>, hs: ScrollState, root: () -> LayoutCoordinates?, wDp: Dp, density: Float) {
    val p = state.project
    // The first component of source is taken as the dragged frame's index. A null source means no
    // drag is active, and the popup is skipped.
    val s = drag.source ?: return
    // getOrNull returns null for an index past the end, for example if the frame list shrank
    // during the drag, so the preview is skipped instead of throwing.
    val fr = p.frames.getOrNull(s.first) ?: return
    // If no thumbnail is available for this frame id, no card is shown at all.
    val img = state.thumb(fr.id) ?: return
    Popup {
        Column(Modifier.shadow(12.dp, RoundedCornerShape(12.dp))
            .clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surface)
            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(12.dp)).padding(8.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The width is fixed at wDp. The height turns the bitmap's pixel height into dp by
            // dividing by density, so 180 px at density 2.0 gives 90.dp.
            Image(img, null, Modifier.size(wDp, (img.height / density).dp).clip(RoundedCornerShape(7.dp)))
            Spacer(Modifier.height(5.dp))
            // The displayed number is one-based: index 0 is passed to trf as 1.
            val pt = trf("Kare %d", s.first + 1) + "  ·  " + holdBadge(fr.hold, p.fps)
            Text(pt, color = MaterialTheme.colorScheme.onSurface, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                overflow = TextOverflow.Ellipsis, style = TabularNums,
                modifier = Modifier.width(wDp))
        }
    }
}

@Composable
private fun ToolBtn(icon: ImageVector, label: String, enabled:Boolean, tint: Color, cd:String=label, onClick: () -> Unit, onHover: (Boolean) -> Unit = {}) {
    // Remembered so the same interaction source, and therefore its hover state, survives
    // recomposition.
    val src = remember { MutableInteractionSource() }
    val hover by src.collectIsHoveredAsState()
    val cs = MaterialTheme.colorScheme
    // Hovering switches the icon to the primary colour only when the button is enabled. A disabled
    // button keeps its plain tint.
    val hotColor = if (enabled) cs.primary else tint
    Box(
        modifier = Modifier
            .semantics { contentDescription = cd }
            .shadow(4.dp, RoundedCornerShape(8.dp))
            .clip(RoundedCornerShape(8.dp))
            .background(cs.surface)
            .alpha(if (enabled) 1f else 0.35f)
            .hoverable(src, enabled)
            .clickable(enabled = enabled, onClick = onClick)
            .height(32.dp)
            .padding(horizontal = 10.dp)
    ) {

        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, cd, tint = if (hover) hotColor else tint, modifier = Modifier.size(16.dp))
            // A Spacer padded only at its start acts as a 5.dp horizontal gap between icon and
            // label.
            Spacer(Modifier.padding(start = 5.dp))
            Text(label, color = tint, fontSize = 11.sp, fontWeight = FontWeight.SemiBold.takeIf { enabled } ?: FontWeight.Medium)
        }
        // Tooltip with the label while the pointer hovers over the button
        if (hover) {
            // Popup with no alignment argument is anchored at the top-start corner of the
            // enclosing Box.
            Popup {
                Text(label, Modifier.shadow(4.dp, RoundedCornerShape(8.dp))
                    .clip(RoundedCornerShape(8.dp)).background(cs.surface)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                    color = cs.onSurface, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
