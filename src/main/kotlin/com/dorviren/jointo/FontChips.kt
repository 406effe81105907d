package com.dorviren.jointo

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import kotlin.math.roundToInt

// This file shows part of the BubbleUi top-level functions: the font chips of the
// bubble inspector and the handlers that edit a text element's style, size, fit,
// alignment, spacing and colour.
// Members used here, declared in other parts:
//   fun edit(state: EditorState, key: String?, geometry: Boolean = false, f: (TextEl) -> Unit)

/** One selectable chip per font; tapping a chip sets that font on the element. */
@Composable
private fun FlowRowScope.FontChips(e: TextEl, state: EditorState) {
    TextFont.entries.forEach { f ->
        JChip(f.label, e.font == f, onClick = { edit(state, null) { el: TextEl -> el.font = f } })
    }
}

private fun styleToggle(state: EditorState, si: Int) {
    // Index 0 toggles bold. Every other index toggles italic.
    if (si == 0) edit(state, null) { el: TextEl -> el.bold = !el.bold } else edit(state, null) { el: TextEl -> el.italic = !el.italic }
}

/**
 * Clamped to 4..600, so a step to 700 stores 600 and a step to 2 stores 4.
 */
private fun sizeStep(state: EditorState, v: Float) { edit(state, null) { el: TextEl -> el.size = v.coerceIn(4f, 600f) } }

/**
 * Rounds to the nearest whole pixel, so 12.6 shows "13 px".
 */
private fun sizeLabel(v: Float): String = "${v.roundToInt()} px"

private fun sizeDrag(state: EditorState, v: Float) { edit(state, "size") { el: TextEl -> el.size = v } }

private fun fitChange(state: EditorState, f: TextFit) { edit(state, null) { el: TextEl -> el.fit = f } }

private fun fitMinLabel(v: Float): String = "${v.roundToInt()} px"

/**
 * Capped at the current fitMax, so fitMin never exceeds it. With fitMax 40, dragging the minimum
 * to 55 stores 40.
 */
private fun fitMinChange(state: EditorState, v: Float) { edit(state, "fitMin") { el: TextEl -> el.fitMin = minOf(v, el.fitMax) } }

private fun fitMaxLabel(v: Float): String = "${v.roundToInt()} px"

/**
 * Floored at the current fitMin, keeping fitMin <= fitMax from either side.
 */
private fun fitMaxChange(state: EditorState, v: Float) { edit(state, "fitMax") { el: TextEl -> el.fitMax = maxOf(v, el.fitMin) } }

/**
 * ai must be a valid index into HAlign.entries, or the lookup throws IndexOutOfBoundsException.
 */
private fun alignChange(state: EditorState, ai: Int) { edit(state, null) { el: TextEl -> el.align = HAlign.entries[ai] } }

private fun valignChange(state: EditorState, vi: Int) { edit(state, null) { el: TextEl -> el.valign = VAlign.entries[vi] } }

private fun lineHLabel(v: Float): String = fmt("%.2f×", v)

// Values close to 1 snap to exactly 1.
private fun lineHChange(state: EditorState, v: Float) { edit(state, "lineH") { el: TextEl -> el.lineH = if (kotlin.math.abs(v - 1f) < 0.02f) 1f else v } }

private fun trackingLabel(v: Float): String = fmt("%.2f em", v)

// Values close to 0 snap to exactly 0.
private fun trackingChange(state: EditorState, v: Float) { edit(state, "tracking") { el: TextEl -> el.tracking = if (kotlin.math.abs(v) < 0.005f) 0f else v } }

private fun colorSet(state: EditorState, c: Int) { edit(state, null) { el: TextEl -> el.color = c } }

private fun colorPick(state: EditorState, c: Int) { edit(state, null) { el: TextEl -> el.color = c } }
