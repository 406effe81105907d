/*
 * Compose controls for a music screen: a rotary knob, a vertical fader with an optional level
 * meter, a horizontal slider, a toggle chip and a minus/plus stepper, plus conversions between
 * fader position and gain and a dB label. None of the controls stores its own value; each draws
 * from the value passed in and reports new normalized 0..1 values through onChange. Knob, fader
 * and slider bracket every drag, tap or double-tap with onStart before the first onChange and
 * onEnd afterwards. Fader positions map to gain through posToGain and gainToPos.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Rotary control for a 0..1 value: a drag up or right raises it, a double-tap resets it to
 * default, and with bipolar set the fill grows from the top centre.
 */
@Composable
fun MKnob(
    value: Float,
    label: String,
    display: String,
    color: Color = MusicUi.sel,
    size: Dp = 44.dp,
    bipolar: Boolean = false,
    default: Float = if (bipolar) .5f else 0f,
    showLabel: Boolean = true,
    onStart: () -> Unit = {},
    onEnd: () -> Unit = {},
    onChange: (Float) -> Unit
) {
    // The pointerInput blocks are keyed on Unit and never restart, so they read callbacks and the
    // current value through these updated-state holders rather than capturing the first
    // composition's lambdas.
    val cbStart by rememberUpdatedState(onStart)
    val cbEnd by rememberUpdatedState(onEnd)
    val cbChange by rememberUpdatedState(onChange)
    val v by rememberUpdatedState(value)
    // Running position during a drag, seeded from the current value at drag start, so deltas add
    // up locally even if the parent has not yet passed back the last reported value.
    val acc = remember { mutableFloatStateOf(0f) }
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Canvas(
            modifier = Modifier
                .size(size)
                .pointerInput(Unit) {
                    // A full 0..1 sweep takes 160 px of vertical or 400 px of horizontal travel;
                    // upward drags have negative d.y and so increase the value, e.g. 80 px up from
                    // 0.25 gives 0.75, and the result is clamped to 0..1.
                    detectDragGestures(
                        onDragStart = { acc.floatValue = v; cbStart() },
                        onDragEnd = { cbEnd() },
                        onDragCancel = { cbEnd() },
                        onDrag = { ch, d ->
                            ch.consume()
                            acc.floatValue =
                                (acc.floatValue - d.y / 160f + d.x / 400f).coerceIn(0f, 1f)
                            cbChange(acc.floatValue)
                        }
                    )
                }
                .pointerInput(Unit) {
                    // The reset is sent as the same start, change, end sequence a drag produces.
                    detectTapGestures(onDoubleTap = { cbStart(); cbChange(default); cbEnd() })
                }
        ) {
            // The stroke is 20% of the radius; the arc starts at 135° and sweeps 270° clockwise
            // from the 3 o'clock direction, leaving the gap at the bottom.
            val r = this.size.minDimension / 2
            val th = r * .2f
            val s = 135f
            val sw = 270f
            drawArc(
                MusicUi.line, s, sw, false, Offset(th / 2, th / 2),
                Size(this.size.width - th, this.size.height - th),
                style = Stroke(th, cap = StrokeCap.Round)
            )
            // Bipolar fill starts at 270°, straight up, so a value of 0.25 draws from a1 = 202.5°
            // to 270°.
            val a0 = if (bipolar) s + sw / 2 else s
            val a1 = s + sw * value.coerceIn(0f, 1f)
            // Taking the smaller angle and the absolute span lets the fill run either side of a0;
            // the 0.5° minimum keeps a rounded dot visible when the value equals the start point.
            drawArc(
                color, minOf(a0, a1), abs(a1 - a0).coerceAtLeast(.5f), false,
                Offset(th / 2, th / 2), Size(this.size.width - th, this.size.height - th),
                style = Stroke(th, cap = StrokeCap.Round)
            )
            drawCircle(Color.White, r * .58f)
            drawCircle(MusicUi.line, r * .58f, style = Stroke(1.2f))
            // The pointer runs from 18% to 48% of the radius at the value's angle, drawn over the
            // white cap of 58% radius.
            val ang = Math.toRadians(a1.toDouble())
            val c = center
            drawLine(
                MusicUi.ink,
                c + Offset(
                    (cos(ang) * r * .18f).toFloat(),
                    (sin(ang) * r * .18f).toFloat()
                ),
                c + Offset((cos(ang) * r * .48f).toFloat(), (sin(ang) * r * .48f).toFloat()),
                strokeWidth = 2.4f,
                cap = StrokeCap.Round
            )
        }
        Text(display, color = MusicUi.ink, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        if (showLabel) Text(label, color = MusicUi.muted, fontSize = 10.sp, maxLines = 1)
    }
}

/**
 * Vertical fader whose value is a fader position in 0..1 (see gainToPos); a meter below zero, the
 * default, hides the level strip.
 */
@Composable
fun MFader(
    value: Float,
    height: Dp,
    color: Color,
    meter: Float = -1f,
    onStart: () -> Unit = {},
    onEnd: () -> Unit = {},
    onChange: (Float) -> Unit,
) {
    val cbStart by rememberUpdatedState(onStart)
    val cbEnd by rememberUpdatedState(onEnd)
    val cbChange by rememberUpdatedState(onChange)
    val v by rememberUpdatedState(value)
    val acc = remember { mutableFloatStateOf(0f) }
    Canvas(
        modifier = Modifier
            .width(40.dp)
            .height(height)
            .pointerInput(Unit) {
                // The travel divisor is the track length, the height less the 12 px top and bottom
                // insets, so the handle moves one pixel per pixel dragged.
                detectDragGestures(
                    onDragStart = { acc.floatValue = v; cbStart() },
                    onDragEnd = { cbEnd() },
                    onDragCancel = { cbEnd() },
                    onDrag = { ch, d ->
                        ch.consume()
                        acc.floatValue = (acc.floatValue - d.y / (size.height - 24f))
                            .coerceIn(0f, 1f)
                        cbChange(acc.floatValue)
                    })
            }
            .pointerInput(Unit) {
                // double-tap resets to unity (1.0×)
                detectTapGestures(onDoubleTap = { cbStart(); cbChange(0.7071f); cbEnd() })
            }
    ) {
        // The track is inset 12 px at each end and shifted 6 px left of centre to leave room for
        // the meter strip on the right.
        val top = 12f
        val bot = size.height - 12f
        val x = size.width / 2 - 6f
        drawRoundRect(
            MusicUi.line,
            Offset(x - 1.5f, top),
            Size(3f, bot - top),
            cornerRadius = CornerRadius(2f)
        )
        // Unity mark at position 0.7071, which posToGain maps to about 1.0.
        val ul = bot - (bot - top) * 0.7071f
        drawLine(
            MusicUi.muted.copy(.5f),
            Offset(x - 9f, ul),
            Offset(x + 9f, ul),
            strokeWidth = 1f
        )
        if (meter >= 0f) {
            val mx = size.width - 8f
            drawRoundRect(
                MusicUi.line,
                Offset(mx, top),
                Size(4f, bot - top),
                cornerRadius = CornerRadius(2f)
            )
            // The gradient spans the whole track while the bar is cut to the level, so low levels
            // show only the bottom colour and the top colour appears only near full scale.
            val h = (bot - top) * meter.coerceIn(0f, 1f)
            drawRoundRect(
                Brush.verticalGradient(
                    listOf(MusicUi.rec, Color(0xFFFFB020), MusicUi.live),
                    startY = top, endY = bot
                ), Offset(mx, bot - h), Size(4f, h), cornerRadius = CornerRadius(2f)
            )
        }
        // Position 0 puts the handle at the bottom inset and 1 at the top; the coloured fill runs
        // from the handle down to the bottom.
        val y = bot - (bot - top) * value.coerceIn(0f, 1f)
        drawRoundRect(color, Offset(x - 1.5f, y), Size(3f, bot - y), cornerRadius = CornerRadius(2f))
        // Handle cap, 22×14 px centred on y: a white body, then a faint outline, then a line in
        // the fader colour.
        drawRoundRect(
            Color.White,
            Offset(x - 11f, y - 7f),
            Size(22f, 14f),
            cornerRadius = CornerRadius(4f)
        )
        drawRoundRect(
            MusicUi.ink.copy(.35f),
            Offset(x - 11f, y - 7f),
            Size(22f, 14f),
            cornerRadius = CornerRadius(4f),
            style = Stroke(1.2f)
        )
        drawLine(
            color,
            Offset(x - 7f, y),
            Offset(x + 7f, y),
            strokeWidth = 2f
        )
    }
}

/**
 * Horizontal slider with absolute positioning: every touch reports its x divided by the width, so
 * the value jumps to the finger rather than moving by deltas as the knob and fader do.
 */
@Composable
fun MSlider(
    value: Float,
    modifier: Modifier,
    color: Color = MusicUi.sel,
    onStart: () -> Unit = {},
    onEnd: () -> Unit = {},
    onChange: (Float) -> Unit,
) {
    val cbStart by rememberUpdatedState(onStart)
    val cbEnd by rememberUpdatedState(onEnd)
    val cbChange by rememberUpdatedState(onChange)
    Canvas(
        modifier = modifier
            .height(22.dp)
            .pointerInput(Unit) {
                // Drag start already reports the touch point, and each move uses the pointer's
                // absolute x, so no accumulator is needed.
                detectDragGestures(
                    onDragStart = { o -> cbStart(); cbChange((o.x / size.width).coerceIn(0f, 1f)) },
                    onDragEnd = { cbEnd() }, onDragCancel = { cbEnd() },
                    onDrag = { ch, _ ->
                        ch.consume()
                        cbChange((ch.position.x / size.width).coerceIn(0f, 1f))
                    })
            }
            .pointerInput(Unit) {
                // A single tap sets the value at the tap point inside its own start, change, end
                // sequence.
                detectTapGestures(onTap = { o -> cbStart(); cbChange((o.x / size.width).coerceIn(0f, 1f)); cbEnd() })
            }
    ) {
        val y = size.height / 2
        drawRoundRect(
            MusicUi.line,
            Offset(0f, y - 2f),
            Size(size.width, 4f),
            cornerRadius = CornerRadius(2f)
        )
        val x = size.width * value.coerceIn(0f, 1f)
        drawRoundRect(color, Offset(0f, y - 2f), Size(x, 4f), cornerRadius = CornerRadius(2f))
        // The thumb centre is held 7 px, its radius, from each edge so the circle stays inside the
        // canvas; the fill bar itself is not held back.
        drawCircle(Color.White, 7f, Offset(x.coerceIn(7f, size.width - 7f), y))
        drawCircle(color, 7f, Offset(x.coerceIn(7f, size.width - 7f), y), style = Stroke(2f))
    }
}

/**
 * Stateless chip whose fill, border and text colours swap on the on flag; the caller flips that
 * flag in onClick.
 */
@Composable
fun MToggle(
    text: String,
    on: Boolean,
    onColor: Color = MusicUi.sel,
    w: Dp = 26.dp,
    h: Dp = 22.dp,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .width(w)
            .height(h)
            .clip(RoundedCornerShape(6.dp))
            .background(if (on) onColor else Color.White)
            .border(1.dp, if (on) onColor else MusicUi.line, RoundedCornerShape(6.dp))
            .clickable(onClick = onClick), contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            color = if (on) Color.White else MusicUi.muted,
            fontSize = 11.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
    }
}

/**
 * Minus and plus tap targets of 26 dp around a fixed-width, single-line label; the stepper holds
 * no value and only forwards the two clicks.
 */
@Composable
fun MStepper(
    text: String,
    onMinus: () -> Unit,
    onPlus: () -> Unit,
    w: Dp = 64.dp
) {
    Row(
        modifier = Modifier.height(30.dp).clip(RoundedCornerShape(8.dp)).background(Color.White)
            .border(1.dp, MusicUi.line, RoundedCornerShape(8.dp)),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start
    ) {
        Box(
            modifier = Modifier.width(26.dp).height(30.dp).clickable(onClick = onMinus),
            contentAlignment = Alignment.Center
        ) {
            Text("−", color = MusicUi.ink, fontWeight = FontWeight.Bold)
        }
        Text(
            text, modifier = Modifier
                .width(w)
                .padding(horizontal = 2.dp),
            color = MusicUi.ink, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center, maxLines = 1
        )
        Box(
            modifier = Modifier.width(26.dp).height(30.dp).clickable(onClick = onPlus),
            contentAlignment = Alignment.Center
        ) {
            Text("+", color = MusicUi.ink, fontWeight = FontWeight.Bold)
        }
    }
}

/** Fader curve: amplitude = 2·x² (x in 0..1); position(amp) = sqrt(amp/2); 0.7071 ≡ 1.0× */
fun gainToPos(g: Float): Float = sqrt((g / 2f).coerceIn(0f, 1f))
/**
 * Examples: position 0.5 gives 0.5 gain and position 1 gives 2.0; in the other direction, gains
 * above 2 clamp to position 1.
 */
fun posToGain(x: Float): Float = 2f * x * x
/**
 * Gains at or below 1e-4, which is −80 dB, show as −∞; otherwise 20·log10(g) is formatted with a
 * forced sign and one decimal, e.g. 0.5 gives −6.0 dB and 1.0 gives +0.0 dB, and hyphens become
 * the typographic minus sign.
 */
fun dbText(g: Float): String = if (g <= 1e-4f) "−∞" else fmt("%+.1f dB", 20.0 * log10(g.toDouble()))
    .replace("-", "−")
