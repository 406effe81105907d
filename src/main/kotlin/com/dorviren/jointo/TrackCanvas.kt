/*
 * Draws one timeline row: a label, then a canvas whose width maps time from zero to the project
 * duration, with a dot for each key of the row's track. A tap near a dot selects it and seeks to
 * its frame; a tap elsewhere clears the selection and seeks to the tapped time. A drag that starts
 * near a dot selects it, calls beginKeyDrag and then feeds pointer times to moveKey; a drag
 * elsewhere just scrubs. The drawing and both gesture handlers share xAt and tAt, so hit tests
 * line up with the drawn dots.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.roundToInt

// ── TRACK CANVAS (real keyframe dots, drag to move, tap empty to seek) ───────
private val TrackLabelW = 110.dp

@Composable
fun TrackCanvas(
    state: EditorState, modifier: Modifier, row: KRow?,
    density: Float, tick: Int,
) {
    val p = state.project
    val cs = MaterialTheme.colorScheme
    Row(modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(
            row?.label ?: "", Modifier.width(TrackLabelW).padding(start = 10.dp),
            color = if (row?.highlight == true) row.accent else cs.onSurfaceVariant,
            fontSize = 10.sp, overflow = TextOverflow.Ellipsis, maxLines = 1,
            fontWeight = if (row?.highlight == true) FontWeight.ExtraBold else FontWeight.SemiBold,
        )

        val padPx = 10f * density        // keyframe canvas padding
        // The duration is floored at 0.5 so xAt never divides by zero and an empty project still
        // has a usable axis.
        val end = p.duration.coerceAtLeast(0.5f)
        // This is null when the row or its lookup is null. The canvas then draws only the line,
        // and every tap or drag only seeks.
        val track = row?.find?.invoke()

        fun xAt(t: Float, w: Float): Float {
            // Widths of 1 px or less after padding pin every key to the left edge. Example:
            // w=1000, padPx=30, end=10, t=5 gives 30 + 0.5 × 940 = 500.
            val trackW = w - 2f * padPx; if (trackW <= 1f) return padPx
            return padPx + (t / end) * trackW
        }

        // This is the inverse of xAt, clamped to the axis. With w=1000, padPx=30 and end=10, x=500
        // gives 470/940 × 10 = 5.
        fun tAt(x: Float, w: Float): Float {
            val trackW = w - 2f * padPx; if (trackW <= 1f) return 0f
            return ((x - padPx) / trackW * end).coerceIn(0f, end)
        }

        // Example: t=1.25 at 24 fps gives frame 30.
        fun frameAt(t: Float): Int = (t * p.fps).roundToInt()

        // Keying on label and tick restarts the handler, so it never keeps a stale track or key
        // list captured from an earlier composition.
        val tap = Modifier.pointerInput(row?.label, tick) {
            detectTapGestures { off ->
                val w = size.width.toFloat()
                // nearest key, accepted only when it lies within the touch slop
                val hit = track?.keys
                    ?.minByOrNull { k -> abs(xAt(k.t, w) - off.x) }
                    ?.takeIf { k -> abs(xAt(k.t, w) - off.x) < 14f * density }
                if (hit != null && track != null) {
                    state.selectedKey = track to hit
                    state.seek(frameAt(hit.t))
                } else {
                    state.selectedKey = null
                    state.seek(frameAt(tAt(off.x, w)))
                }
            }
        }

        val drag = Modifier.pointerInput(row?.label, tick) {
            // The grabbed key persists across the callbacks of one gesture. Its slop of 16 density
            // units is a little wider than the tap's 14.
            var dragKey: Key? = null
            detectDragGestures(
                onDragStart = { off ->
                    val w = size.width.toFloat()
                    dragKey = track?.keys
                        ?.minByOrNull { k -> abs(xAt(k.t, w) - off.x) }
                        ?.takeIf { k -> abs(xAt(k.t, w) - off.x) < 16f * density }
                    if (dragKey != null && track != null) {
                        state.selectedKey = track to dragKey!!
                        state.beginKeyDrag()
                    }
                },
                onDrag = { change, _ ->
                    val w = size.width.toFloat()
                    val newT = tAt(change.position.x, w)
                    val k = dragKey
                    if (k != null) {
                        state.moveKey(newT)
                        // The seek uses the key's time read after moveKey rather than newT.
                        state.seek(frameAt(k.t))
                    } else {
                        state.seek(frameAt(newT))
                    }
                    change.consume()
                },
            )
        }

        // Tap and drag detection are stacked on the same canvas. onDrag consumes each change.
        Canvas(Modifier.weight(1f).fillMaxHeight().then(tap).then(drag)) {
            val w = size.width
            val midY = size.height / 2f
            drawLine(cs.outlineVariant, Offset(padPx, midY), Offset(w - padPx, midY), strokeWidth = density)
            val sel = state.selectedKey
            track?.keys?.forEach { k ->
                val selected = sel != null && sel.first == track && sel.second == k
                drawCircle(
                    color = if (selected) cs.primary else row?.accent ?: cs.onSurfaceVariant,
                    radius = (if (selected) 5f else 3.5f) * density,
                    center = Offset(xAt(k.t, w), midY),
                )
            }
        }
    }
}
