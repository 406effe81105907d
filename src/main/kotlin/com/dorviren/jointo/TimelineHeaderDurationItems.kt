/*
 * Builds the timeline header's pieces: a hint bubble, a time readout that cycles among three
 * formats, small handlers for opening the onion menu and zooming, and the item lists for the
 * onion, duration and frame dropdowns. Each takes the shared EditorState, Project or caller-owned
 * MutableState flags, and menu items clear their flag when chosen.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ───── Başlık ─────

@Composable
private fun TimelineHeaderHint(cs: ColorScheme) {
    Text(tr("Tıkla: kare · saniye · zaman kodu"), color = cs.onSurface, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.shadow(4.dp, RoundedCornerShape(8.dp))
            .clip(RoundedCornerShape(8.dp)).background(cs.surface).padding(horizontal = 10.dp, vertical = 6.dp)
    )
}

// Tıklayınca üç zaman biçimi arasında döner ve seçimi tercihlere yazar.
@Composable private fun TimelineHeaderTime(timeW: Dp, cs: ColorScheme, prefs: Prefs, timeFmt: MutableIntState, state: EditorState, p: Project, timeStyle: TextStyle, span: Float, total: Int) {
    // (2 + 1) % 3 wraps to 0, so timeFmt stays within 0..2, and prefs.put stores the value just
    // assigned.
    Box(Modifier.width(timeW).probe("time").clip(RoundedCornerShape(9.dp)).background(cs.surfaceVariant)
        .clickable(onClick = { timeFmt.intValue = (timeFmt.intValue + 1) % 3; prefs.put("tl.timeFmt", timeFmt.intValue) })
        .padding(vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        // The readout turns Danger while key mode and recording are both on, and stays on one
        // unwrapped line inside the fixed timeW width.
        Text(timelineTimeText(span, p, total, timeFmt, state.frameIndex, state.time),
            color = if (p.keyMode && state.record) Danger else cs.onSurface,
            softWrap = false,
            maxLines = 1,
            style = timeStyle
        )
    }
}

/**
 * Only sets the flag to true; the offset is not read here.
 */
private fun TimelineHeaderOpenOnion(onionMenu: MutableState<Boolean>, offset: Offset) { onionMenu.value = true }

private fun TimelineHeaderZoom(onZoom: (Float) -> Unit, delta: Float) { onZoom(delta) }

@Composable private fun ColumnScope.TimelineHeaderOnionItems(state: EditorState) { OnionMenuItems(state) }

@Composable internal fun ColumnScope.TimelineHeaderDurationItems(state: EditorState, p: Project, dur: MutableState<Boolean>) {
    // Fixed durations in seconds; the checkmark needs an exact float match, so a duration of 10f
    // marks "10", while 7.5f marks nothing.
    listOf(1, 2, 3, 5, 8, 10, 15, 20, 30).forEach { s ->
        DropdownMenuItem(
            text = { Text((if (p.duration == s.toFloat()) "✓ " else "") + trf("%d saniye", s)) },
                onClick = { dur.value = false; state.duration = s.toFloat() }
            )
    }
}

@Composable
private fun ColumnScope.TimelineHeaderFrameItems(state: EditorState, more: MutableState<Boolean>) {
    // Passes the current frame selection, and the close callback lowers the caller's more flag so
    // the menu hides after an action.
    FrameMenuItems(state, state.selectedFrames(), close = { more.value = false })
}
