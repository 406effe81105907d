/*
 * Provides the onion-skin menu pieces and the header's time readout. A generic section draws a
 * bold title with one item per value and marks the current one. The small label formatters and
 * pick handlers plug into that section, and each pick forwards the chosen number to EditorState.
 * timelineTimeText chooses its format from timeFmt.intValue. Because it is called during
 * composition, a click that changes the index makes the header text compose again.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One titled section of the onion-skin menu; the current value is marked with a check. */
@Composable
private fun onionMenuGroup(
    title: String,
    values: List<Int>,
    current: Int,
    label: (Int) -> String,
    pick: (Int) -> Unit
) {
    // The title is drawn as plain text, not as a menu item, so it cannot be clicked.
    Text(title, Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    // Unchecked items get four spaces in place of the check mark, so the labels line up roughly
    // under each other.
    values.forEach { v ->
        DropdownMenuItem(
            text = { Text((if (v == current) "\u2713 " else "    ") + label(v)) },
            onClick = { pick(v) }
        )
    }
}

private fun onionFrameLabel(n: Int): String = n.toString()

/**
 * For example, 30 gives "30 %".
 */
private fun onionAlphaLabel(n: Int): String = "$n %"

private fun pickOnionBefore(state: EditorState, n: Int) {
    // The positional argument fills setOnionRange's first parameter; pickOnionAfter passes its
    // value by name instead.
    state.setOnionRange(n)
}

private fun pickOnionAfter(state: EditorState, n: Int) {
    state.setOnionRange(after = n)
}

/**
 * The picked value is the percentage shown by onionAlphaLabel, passed on unchanged.
 */
private fun pickOnionAlpha(state: EditorState, n: Int) {
    state.changeOnionAlpha(n)
}

/** Header time readout: 1 = seconds, 2 = timecode, otherwise frame number plus seconds. */
internal fun timelineTimeText(
    span: Float,
    p: Project,
    total: Int,
    timeFmt: MutableIntState,
    fi: Int,
    t: Float
): String =
    when (timeFmt.intValue) {
        // %.2f keeps two decimals for both the current time and the span.
        1 -> trf("%.2f sn", t) + " / " + trf("%.2f sn", span)
        // Both the current time and the span are formatted at the project's fps.
        2 -> timecode(t, p.fps) + " / " + timecode(span, p.fps)
        else -> trf("Kare %d", fi + 1) + " / " + total + "  \u00b7  " + trf("%.2f sn", t)
    }
