/*
 * Helpers for the editor's timeline and an onion-skin settings menu. bonesOf turns a puppet index
 * into bone indices, and isSelected checks a lane against the selection fields of EditorState.
 * OnionMenuItems draws three choice groups, and each pick writes straight back to the state.
 * Modifier.probe sends window positions to a global callback, but only while one is installed.
 */
package com.dorviren.jointo

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A negative g means every bone; otherwise the puppet's start..start+count range is clipped to the
 * bone count, so start 4, count 6 with 8 bones gives 4..7.
 */
fun bonesOf(p: Project, g: Int): List<Int> =
    if (g < 0) p.rig.bones.indices.toList()
    else (p.rig.puppets[g].let { it.start until minOf(it.start + it.count, p.rig.bones.size) }).toList()

/**
 * Each lane kind is checked against its own selection field; the else branch marks a lane selected
 * when the selected key's track (first of the pair) is among the lane's tracks, compared by
 * identity.
 */
internal fun isSelected(state: EditorState, lane: Lane, tracksOf: (Lane) -> List<Track>): Boolean {
    // A puppet lane counts as selected only when the rig has more than one puppet; a clip index
    // out of range gives false instead of throwing.
    return when (val k = lane.kind) {
        is LaneKind.Puppet -> k.g >= 0 && state.selectedPuppet == k.g && state.project.rig.puppets.size > 1
        is LaneKind.Clip   -> state.project.clips.getOrNull(k.i)?.let { it === state.selectedClip } ?: false
        is LaneKind.LightL -> state.selLight == k.id
        is LaneKind.PathL  -> state.selPath == k.id
        is LaneKind.Fx     -> state.selFx == k.id
        // Music is a single lane, so its selection is a plain flag with no id.
        LaneKind.Music     -> state.selectedMusic
        // Frame and hint lanes are never highlighted.
        LaneKind.Frames, LaneKind.Hint -> false
        else               -> state.selectedKey?.let { sk -> tracksOf(lane).any { t -> t === sk.first } } ?: false
    }
}

@Composable
fun OnionMenuItems(state: EditorState) {
    // Draws a caption, then one item per value; the item equal to current gets an accent bar,
    // primary colour and a check mark.
    @Composable
    fun group(title: String, values: List<Int>, current: Int, label: (Int) -> String, pick: (Int) -> Unit) {
        val cs = MaterialTheme.colorScheme
        Text(title.uppercase(),
            fontSize = 9.sp, color = cs.onSurfaceVariant.copy(0.55f), fontWeight = FontWeight.Medium,
            letterSpacing = 0.7.sp, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp))
        values.forEach { v ->
            val sel = v == current
            DropdownMenuItem(
                text = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (sel) Box(Modifier.size(width = 2.dp, height = 12.dp).background(cs.primary, RoundedCornerShape(1.dp)))
                        // With the 2dp bar drawn, the gap shrinks so labels start at nearly the
                        // same x.
                        Spacer(Modifier.width(if (sel) 6.dp else 9.dp))
                        Text(label(v), fontSize = 11.sp,
                            color = if (sel) cs.primary else cs.onSurface, fontWeight = FontWeight.Medium)
                        // The weighted spacer pushes the check mark to the row's right edge.
                        Spacer(Modifier.weight(1f))
                        if (sel) Icon(Icons.Default.Check, null, tint = cs.primary, modifier = Modifier.size(11.dp))
                    }
                },
                onClick = { pick(v) },
                modifier = Modifier.heightIn(min = 24.dp).padding(horizontal = 2.dp))
        }
    }

    // Each pick passes the other side's count back unchanged, so only one side moves.
    group(tr("Önceki kareler"), listOf(0, 1, 2, 3), state.onionBefore,
        { "$it" }, { state.setOnion(it, state.onionAfter) })
    // In the opacity group below, ties go to the earlier step: alpha 40 is 10 from both 30 and 50,
    // so 30 is marked.
    group(tr("Sonraki kareler"), listOf(0, 1, 2, 3), state.onionAfter,
        { "$it" }, { state.setOnion(state.onionBefore, it) })
    // The current opacity is shown as the nearest of the offered steps.
    group(tr("Opaklık"), listOf(15, 30, 50),
        listOf(15, 30, 50).minByOrNull { kotlin.math.abs(it - state.onionAlpha) } ?: 30,
        { "$it" }) { state.onionAlpha = it }
}

/**
 * Receives the id, right-edge x and vertical-centre y in window coordinates; it is read when the
 * modifier is built, so elements composed while it is null report nothing until they are
 * recomposed.
 */
var timelineHeaderProbe: ((String, Float, Float) -> Unit)? = null

// Reports the element's window position to the probe, only while a probe is installed.
fun Modifier.probe(id: String): Modifier =
    if (timelineHeaderProbe == null) this
    else onGloballyPositioned { val wi = it.positionInWindow()
        // A box at (100, 40) sized 60×20 reports (160, 50); the safe call covers a probe removed
        // after the modifier was built.
        timelineHeaderProbe?.invoke(id, wi.x + it.size.width, wi.y + it.size.height / 2f) }
