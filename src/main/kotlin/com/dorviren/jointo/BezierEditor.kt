/*
 * Edits a cubic Bezier easing curve held as four floats x1, y1, x2, y2, with its ends fixed at
 * (0,0) and (1,1). The composable keeps a local copy of the caller's array and draws the curve on
 * a Canvas. A drag moves whichever control point is nearer, and a preset chip replaces all four
 * values. Each change is passed to onChange as a fresh array, so neither the caller's array nor a
 * preset is written. toScreen and fromScreen map between curve units and pixels for both drawing
 * and dragging.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Bezier geçiş eğrisi düzenleyicisi: handle noktalarını sürükle ya da hazır eğrilerden birini seç.
 * onChange(bz, bitti) -- sürükleme başında ve hazır eğri seçiminde true, sürüklerken false.
 */
@Composable
fun BezierEditor(bz: FloatArray, onChange: (FloatArray, Boolean) -> Unit) {
    val cs = MaterialTheme.colorScheme
    // Keyed on the content hash, so the local copy is rebuilt only when the incoming values hash
    // differently. An equal array in a new object keeps the current edit.
    val curState = remember(bz.contentHashCode()) { mutableStateOf(bz.copyOf()) }
    var cur by curState
    // The gesture block outlives recompositions, so it reads and writes through the latest state.
    val gestureCur by rememberUpdatedState(curState)
    // Shared by the square canvas and the preset row, so the chips wrap at the plot's width.
    val sizeDp = 176f

    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(tr("Geçiş eğrisi"), fontSize = 12.sp, fontWeight = FontWeight.Bold)

        // Sürüklenen handle: -1 = yok, 0 = P1 (x1,y1), 1 = P2 (x2,y2).
        var drag by remember { mutableStateOf(-1) }
        Canvas(
            Modifier.size(sizeDp.dp).clip(RoundedCornerShape(10.dp))
                .background(cs.surfaceVariant)
                .pointerInput(Unit) {
                    // Pressing picks the control point nearer the touch, with ties going to P1, so
                    // the press need not land on a handle. Each move writes the clamped position
                    // into a copy and stores it, so the next move and the Canvas both see it.
                    detectDragGestures(
                        onDragStart = { p ->
                            val w = size.width.toFloat(); val h = size.height.toFloat()
                            val c = gestureCur.value
                            val h1 = toScreen(c[0], c[1], w, h)
                            val h2 = toScreen(c[2], c[3], w, h)
                            drag = if ((p - h1).getDistance() <= (p - h2).getDistance()) 0 else 1
                            onChange(c.copyOf(), true) // sürükleme başladı
                        },
                        onDragEnd = { drag = -1 }, onDragCancel = { drag = -1 },
                        onDrag = { ch, _ ->
                            ch.consume()
                            val w = size.width.toFloat(); val h = size.height.toFloat()
                            val (x, y) = fromScreen(ch.position, w, h)
                            val n = gestureCur.value.copyOf()
                            if (drag == 0) { n[0] = x; n[1] = y }
                            else if (drag == 1) { n[2] = x; n[3] = y }
                            gestureCur.value = n; onChange(n, false) /* sürüklerken false */
                        }
                    )
                }
        ) {
            val w = size.width; val h = size.height
            // Fixed curve ends. With h = 200, (0,0) lands at y 150 and (1,1) at y 50, which leaves
            // a quarter of the height above and below for overshooting handles.
            val p0 = toScreen(0f, 0f, w, h); val p3 = toScreen(1f, 1f, w, h)
            val c1 = toScreen(cur[0], cur[1], w, h); val c2 = toScreen(cur[2], cur[3], w, h)
            // Izgara: 0 ve 1 çizgileri
            drawLine(cs.outline.copy(alpha = 0.4f), Offset(0f, p0.y), Offset(w, p0.y))
            drawLine(cs.outline.copy(alpha = 0.4f), Offset(0f, p3.y), Offset(w, p3.y))
            // kontrol çizgileri + eğri
            drawLine(JointoPurple.copy(alpha = 0.45f), p0, c1, 2f)
            drawLine(JointoPurple.copy(alpha = 0.45f), p3, c2, 2f)
            val path = Path().apply {
                moveTo(p0.x, p0.y)
                cubicTo(c1.x, c1.y, c2.x, c2.y, p3.x, p3.y)
            }
            drawPath(path, JointoPurple, style = Stroke(width = 3.5f))
            // handle'lar
            drawCircle(Color.White, 8f, c1); drawCircle(JointoPurple, 8f, c1, style = Stroke(3f))
            drawCircle(Color.White, 8f, c2); drawCircle(JointoPurple, 8f, c2, style = Stroke(3f))
        }

        FlowRow(
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            modifier = Modifier.width(sizeDp.dp)
        ) {
            for ((name, v) in BezierPresets.ALL) {
                // Highlighted only when all four values equal the preset exactly, so a dragged
                // curve rarely keeps a chip lit.
                val on = v.contentEquals(cur)
                Text(
                    tr(name), fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    color = if (on) Color.White else cs.onSurface,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp))
                        .background(if (on) JointoPurple else cs.surfaceVariant)
                        .clickable { cur = v.copyOf(); onChange(v.copyOf(), true) }
                        .padding(horizontal = 8.dp, vertical = 5.dp)
                )
            }
        }
    }
}

/**
 * Maps curve units to pixels with y pointing up. x spans 0..1 across the width, and y spans
 * -0.5..1.5 from bottom to top, so y = 0 sits at 0.75h and y = 1 at 0.25h.
 */
private fun toScreen(x: Float, y: Float, w: Float, h: Float): Offset =
    Offset(x * w, h - (y + 0.5f) / 2f * h)

/**
 * Inverse of toScreen, clamped to the drawable range so dragging past an edge pins the handle
 * there. For h = 200, o.y = 150 gives (50/200)*2 - 0.5 = 0.
 */
private fun fromScreen(o: Offset, w: Float, h: Float): Pair<Float, Float> {
    val x = (o.x / w).coerceIn(0f, 1f)
    val y = (((h - o.y) / h) * 2f - 0.5f).coerceIn(-0.5f, 1.5f)
    return x to y
}
