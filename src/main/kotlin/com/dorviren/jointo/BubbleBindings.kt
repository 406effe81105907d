package com.dorviren.jointo

import kotlin.math.roundToInt

// Bubble inspector helpers that bind editor controls to the properties of a text element,
// and the labels those controls show.

fun bindBubble(bubble: Bubble, state: EditorState) = edit(state, null) { it.bubble = bubble }.let { }

// ---------- Corner ----------
fun cornerLabel(v: Float) = if (v >= 0.995f) tr("Oval") else pct(v)
fun bindCorner(state: EditorState, v: Float) = edit(state, "corner") { it.corner = v }

// ---------- Tail ----------
fun bindTail(state: EditorState, on: Boolean) = edit(state, null) { it.tail = on }.let { }

// ---------- Tail width ----------
fun tailWidthLabel(value: Float): String {
    // roundToInt rounds halves up, so 12.5 shows "13 px". It throws on NaN, so value must be a
    // number.
    return "${value.roundToInt()} px"
}
fun bindTailWidth(state: EditorState, v: Float) = edit(state, "tailW") { it.tailW = v }

// ---------- Tail curve ----------
fun tailCurveLabel(value: Float): String {
    return pct(value)
}

// Values close to zero snap to a straight tail.
fun bindTailCurve(state: EditorState, v: Float) = edit(state, "tailCurve") {
    // Any value whose magnitude is under 0.03 is stored as exactly 0f, so -0.02 and 0.029 both
    // become 0 while 0.03 is kept as is.
    it.tailCurve = if (kotlin.math.abs(v) < 0.03f) 0f else v
}

// ---------- Stroke ----------
fun strokeLabel(value: Float): String {
    return fmt("%.1f px", value)
}
fun bindStroke(state: EditorState, v: Float) = edit(state, "stroke") { it.stroke = v }

fun bindStrokeColor(state: EditorState, c: Int) = edit(state, null) { it.strokeColor = c }.let { }
fun bindStrokeColorAlt(state: EditorState, c: Int) = edit(state, null) { it.strokeColor = c }.let { }
fun bindBubbleColor(state: EditorState, c: Int) = edit(state, null) { it.bubbleColor = c }.let { }
fun bindBubbleColorAlt(state: EditorState, c: Int) = edit(state, null) { it.bubbleColor = c }.let { }

// ---------- Shadow ----------
fun bindShadow(state: EditorState, on: Boolean) = edit(state, null) { it.shadow = on }.let { }

// ---------- Padding ----------
fun padLabel(value: Float): String {
    // Same rounding as the tail width label: 7.5 shows "8 px", and NaN throws.
    return "${value.roundToInt()} px"
}
// Setting the padding resets the separate vertical padding.
fun bindPad(state: EditorState, v: Float) = edit(state, "pad") { it.pad = v; it.padY = Float.NaN }

// ---------- Bubble W/H (geometry edits) ----------
fun bwLabel(value: Float): String {
    return "${value.roundToInt()} px"
}
fun bindBw(state: EditorState, v: Float) = edit(state, "bw", geometry = true) { it.bw = v }

fun bhLabel(value: Float): String {
    return "${value.roundToInt()} px"
}
fun bindBh(state: EditorState, v: Float) = edit(state, "bh", geometry = true) { it.bh = v }

// ---------- Rotation (geometry edit) ----------
fun rotLabel(value: Float): String {
    // Whole degrees followed by the degree sign, e.g. 44.6 shows "45°".
    return "${value.roundToInt()}\u00B0"
}

fun bindRot(state: EditorState, v: Float) = edit(state, "rot", geometry = true) { it.rot = v }
