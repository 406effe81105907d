/*
 * Lays out one row per character in a box whose height grows with the cast, draws the whole track
 * area in a single Canvas and passes every press to handleTrackPointer. The pointer handler and
 * the drop-down share two remembered states: boxSize, which onSizeChanged fills, and menu, which
 * the handler sets to open the clip menu. Both the composable and the Canvas read state.tick, so
 * an edit recomposes and redraws them. Drawing and hit-testing use the same labelW, rowH and span,
 * so a press lands on the bar that is drawn there.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.scene3d.ActorModel
import com.dorviren.jointo.scene3d.ClipModel
import com.dorviren.jointo.scene3d.SceneModel

/**
 * The motion clip tracks under the 3D viewport: one row per character, its name in the label
 * column, its clips as bars over the project's time and its position keys as dots, the playhead
 * across. [handleTrackPointer] takes the presses: the label selects the character, a bar is moved
 * or (near its end) trimmed, elsewhere seeks; a right click on a bar opens its menu, which plays
 * the clip in place or with its root motion ([s3SetInPlace]).
 */
@Composable
internal fun Scene3DTracks(state: EditorState, scene: SceneModel, modifier: Modifier = Modifier) {
    // Reading the tick subscribes this composable to every bump, so the rows and the menu follow
    // edits.
    state.tick
    // The handler reads the editor state through this holder, so it sees the current value.
    val stS = rememberUpdatedState(state)
    val density = LocalDensity.current.density
    val rowH = 30.dp
    val labelW = 120f * density
    // The floor keeps xAt from dividing by zero: a timeline of 0 seconds is treated as 0.1.
    val span = state.project.timelineSeconds.coerceAtLeast(0.1f)
    // onSizeChanged writes this. The handler and the menu offset read it.
    val boxSize = remember { mutableStateOf(IntSize.Zero) }
    // Holds the press point and the actor and clip pair it hit. Null means the menu is closed.
    val menu = remember { mutableStateOf<Pair<Offset, Pair<ActorModel, ClipModel>>?>(null) }
    val measurer = rememberTextMeasurer()
    val cs = MaterialTheme.colorScheme
    val s = state.s3
    Column(modifier.background(cs.surface).padding(vertical = 4.dp)) {
        Box(Modifier.padding(horizontal = 10.dp, vertical = 2.dp)) { StudioCaption(tr("Hareket klipleri")) }
        // There is at least one row of height, so an empty scene still leaves room to press and
        // seek.
        Box(
            Modifier.fillMaxWidth().height(rowH * scene.actors.size.coerceAtLeast(1))
                .onSizeChanged { boxSize.value = it }
                .pointerInput(state, scene, span) {
                    awaitPointerEventScope { handleTrackPointer(stS, rowH, scene, labelW, density, span, boxSize, menu) }
                },
        ) {
            Canvas(Modifier.fillMaxSize()) {
                // Reading the tick inside the draw block makes the Canvas redraw after each bump.
                state.tick
                // The track starts after the label column and ends 8 dp before the edge. For
                // example, at width 620 and density 1, trackW is 492, so a time of span / 2 maps
                // to x = 120 + 246 = 366.
                val trackW = size.width - labelW - 8f * density
                fun xAt(t: Float) = labelW + (t / span) * trackW
                val rh = rowH.toPx()
                val label = TextStyle(fontSize = 11.sp, color = cs.onSurface)
                scene.actors.forEachIndexed { i, a ->
                    val y = i * rh
                    // The selected character's row gets a faint tint across the full width.
                    if (a.id == s.selected) drawRect(cs.primary.copy(alpha = 0.08f), Offset(0f, y), Size(size.width, rh))
                    drawText(measurer, a.name, Offset(8f * density, y + rh / 2 - 8f * density), label,
                        overflow = TextOverflow.Ellipsis, maxLines = 1, size = Size(labelW - 12f * density, rh))
                    for (c in a.clips) {
                        val x0 = xAt(c.start); val x1 = xAt(c.end)
                        // A bar is highlighted only when its clip id and its actor both match the
                        // selection.
                        val sel = c.id == s.selClip && a.id == s.selected
                        drawRoundRect(cs.primary.copy(alpha = if (sel) 0.55f else 0.28f), Offset(x0, y + 4f * density),
                            Size(x1 - x0, rh - 8f * density), CornerRadius(4f * density))
                        // The trim grip: a press this close to the end resizes the clip.
                        drawRect(cs.primary, Offset(x1 - 3f * density, y + 4f * density), Size(3f * density, rh - 8f * density))
                        // The clip label is drawn only on bars wider than 24 dp. A blank name
                        // falls back to the animation name.
                        if (x1 - x0 > 24f * density) drawText(measurer, c.name.ifBlank { c.anim }, Offset(x0 + 6f * density, y + rh / 2 - 8f * density),
                            TextStyle(fontSize = 10.sp, color = cs.onSurface), overflow = TextOverflow.Ellipsis, maxLines = 1,
                            size = Size(x1 - x0 - 12f * density, rh))
                    }
                    // Position keys of the root track are drawn as dots along the bottom of the
                    // row.
                    a.tracks["root.pos"]?.keys?.forEach { k ->
                        drawCircle(JointoPink, 4f * density, Offset(xAt(k.t), y + rh - 5f * density))
                    }
                    drawLine(cs.outline.copy(alpha = 0.4f), Offset(0f, y + rh), Offset(size.width, y + rh), 1f)
                }
                val px = xAt(state.time)
                drawLine(Color(0xFFE84677), Offset(px, 0f), Offset(px, size.height), 2f * density)
            }
            val m = menu.value
            DropdownMenu(m != null, onDismissRequest = { menu.value = null },
                offset = m?.let { DpOffset((it.first.x / density).dp, ((it.first.y - boxSize.value.height) / density).dp) } ?: DpOffset.Zero) {
                // With no menu state the menu shows no items.
                val (a, c) = m?.second ?: return@DropdownMenu
                listOf(true to tr("Yerinde oynat"), false to tr("Kök hareketini kullan")).forEach { (inPlace, text) ->
                    DropdownMenuItem(
                        text = { Text((if (c.inPlace == inPlace) "✓ " else "") + text) },
                        onClick = { menu.value = null; state.s3.selected = a.id; state.s3.selClip = c.id; state.s3SetInPlace(c, inPlace) },
                    )
                }
            }
        }
    }
}
