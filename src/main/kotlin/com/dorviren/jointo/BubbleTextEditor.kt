/*
 * Overlays an editable text field on the bubble being edited, placing, sizing and rotating it to
 * the bubble's on-screen quad and scaling its font so typed text matches the rendered bubble. Each
 * recomposition reads the target from EditorState, derives geometry from bubbleEditQuad and the
 * bubble layout, and keeps a local TextFieldValue in step with the element's text. Edits go to
 * updateLiveText; focus loss, Escape and submit each call commitTextEdit.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.TextUnit
import com.dorviren.jointo.gfx.skia
import org.jetbrains.skia.Font
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt

// Editable text field laid over the bubble being edited, sized and rotated to match its
// on-screen quad.
@Composable
fun BubbleTextEditor(state: EditorState, so: (Float, Float) -> Offset) {
    val e: TextEl = state.textEdit ?: return
    // Read only for its effect: if tick is snapshot state, changes to it rerun this layout.
    state.tick
    val l = Bubbles.layout(e, state.project)
    val q: List<Offset> = bubbleEditQuad(state, so) ?: return
    val density = LocalDensity.current
    // Edge lengths rather than axis spans keep width and height correct when the quad is rotated;
    // q0→q1 is the top edge and q0→q3 the left edge.
    val wPx = hypot(q[1].x - q[0].x, q[1].y - q[0].y)
    val hPx = hypot(q[3].x - q[0].x, q[3].y - q[0].y)
    // Scale from layout units to screen pixels; the floor avoids division by zero. Example: a
    // 300px quad over an inner width of 150 gives k = 2, so a paragraph size of 12 becomes 24px.
    val k = wPx / maxOf(l.inner.width(), 0.001f)
    val deg = Math.toDegrees(atan2((q[1].y - q[0].y).toDouble(), (q[1].x - q[0].x).toDouble()))
        .toFloat()
    // The midpoint of diagonal q0–q2 is the quad's centre.
    val cx = (q[0].x + q[2].x) / 2.0f
    val cy = (q[0].y + q[2].y) / 2.0f
    val ps = Bubbles.paraSize(e, l.fontSize)
    val fr = remember(e) { FocusRequester() }
    // Keyed on the element, so switching bubbles resets the caret to the end of the new text.
    var value by remember(e) { mutableStateOf(TextFieldValue(e.text, TextRange(e.text.length))) }
    var focused by remember(e) { mutableStateOf(false) }
    // Re-syncs when the text changes outside the field, clamping the caret. Example: caret at 10
    // and text shrunk to 4 characters puts the caret at 4.
    if (value.text != e.text) value =
        value.copy(text = e.text, selection = TextRange(min(value.selection.end, e.text.length)))
    val skia = Bubbles.faceOf(e).skia
    // Natural line height from font metrics, or 1.25 × size when the face has no Skia typeface.
    val natural = if (skia != null) {
        val m = Font(skia, ps).metrics
        m.descent - m.ascent + m.leading
    } else {
        ps * 1.25f
    }
    val ui = TextStyle(
        color = Color(e.color),
        fontSize = with(density) { (ps * k).toSp() },
        fontWeight = FontWeight.Normal,
        fontStyle = if (e.italic) FontStyle.Italic else FontStyle.Normal,
        fontSynthesis = FontSynthesis.Style,
        fontFamily = familyOf(e),
        letterSpacing = if (e.tracking != 0.0f) with(density) { (e.tracking * ps * k).toSp() } else TextUnit.Unspecified,
        textAlign = when (e.align) {
            HAlign.LEFT -> TextAlign.Left
            HAlign.RIGHT -> TextAlign.Right
            HAlign.JUSTIFY -> TextAlign.Justify
            HAlign.CENTER -> TextAlign.Center
        },
        lineHeight = if (e.lineH != 1.0f) with(density) { (natural * e.lineH * k).toSp() } else TextUnit.Unspecified
    )
    // Runs once per element; runCatching drops a failed focus request.
    LaunchedEffect(e) { runCatching { fr.requestFocus() } }
    val align = when (e.valign) {
        VAlign.TOP -> Alignment.TopStart
        VAlign.MIDDLE -> Alignment.CenterStart
        VAlign.BOTTOM -> Alignment.BottomStart
    }
    val wDp = with(density) { wPx.toDp() }
    val hDp = with(density) { hPx.toDp() }
    // The offset puts the unrotated box's centre on (cx, cy), so rotating about the centre lines
    // it up with the quad.
    Box(
        Modifier
            .offset { IntOffset((cx - wPx / 2).roundToInt(), (cy - hPx / 2).roundToInt()) }
            .size(wDp, hDp)
            .graphicsLayer {
                rotationZ = deg
                transformOrigin = TransformOrigin.Center
            }, contentAlignment = align
    ) {
        BasicTextField(
            value = value,
            onValueChange = {
                value = it
                state.updateLiveText(it.text)
            },
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(unbounded = true)
                .focusRequester(fr)
                .onFocusChanged {
                    val now = it.hasFocus
                    // Commits only on a focused-to-unfocused transition, so the first focus event
                    // never commits.
                    if (focused && !now) state.commitTextEdit()
                    focused = now
                }
                .onPreviewKeyEvent {
                    // Escape is consumed on both key down and key up, but commits once, on key
                    // down.
                    if (it.key == Key.Escape) {
                        if (it.type == KeyEventType.KeyDown) state.commitTextEdit()
                        true
                    } else {
                        false
                    }
                }
                .onSubmit(multiline = true) { state.commitTextEdit() },
            textStyle = ui,
            cursorBrush = SolidColor(JointoPurple)
        )
    }
}
