/*
 * Draws a piano keyboard on a canvas and reports a tapped key as base plus its semitone offset.
 * The tap handler and the drawing share one layout: even white slots, with black keys 0.6 slots
 * wide on the top 60% of the height.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

// -- Small keyboard (tap to pick a key) -------------------
@Composable
fun MiniKeyboard(modifier: Modifier, base: Int = 48, octaves: Int = 2, onKey: (Int) -> Unit) {
    // Semitone offsets of white keys in order; each one's index is its slot across the width, so
    // two octaves give 14 slots.
    val whites = (0 until octaves * 12).filter { Math.floorMod(it, 12) !in setOf(1, 3, 6, 8, 10) }
    Canvas(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .pointerInput(base) {
                detectTapGesturesCompat { offset, _ ->
                    val w = size.width.toFloat()
                    val h = size.height.toFloat()
                    val ww = w / whites.size
                    // Black keys sit above whites; check the upper band first.
                    if (offset.y < h * 0.6f) {
                        for ((i, wk) in whites.withIndex()) {
                            val black = wk + 1
                            if (Math.floorMod(black, 12) !in setOf(1, 3, 6, 8, 10)) continue
                            if (black >= octaves * 12) continue
                            val cx = (i + 1) * ww
                            // The black key after white slot i is centred at boundary i + 1, so
                            // with base 48 a tap at x from 0.7 to 1.3 slot widths reports 49.
                            if (offset.x >= cx - ww * 0.3f && offset.x <= cx + ww * 0.3f) {
                                onKey(base + black); return@detectTapGesturesCompat
                            }
                        }
                    }
                    // Taps below the band or beside a black key pick a white slot from x, clamped
                    // so the right edge stays on the last key.
                    val idx = (offset.x / ww).toInt().coerceIn(0, whites.size - 1)
                    onKey(base + whites[idx])
                }
            },
    ) {
        val ww = size.width / whites.size
        val h = size.height
        // White keys with a thin gap between them.
        for (i in whites.indices) {
            drawRect(Color.White, topLeft = Offset(i * ww, 0f), size = Size(ww - 1f, h))
        }
        // Black keys straddle the boundary after their white key.
        for ((i, wk) in whites.withIndex()) {
            val black = wk + 1
            if (Math.floorMod(black, 12) !in setOf(1, 3, 6, 8, 10) || black >= octaves * 12) continue
            drawRect(Color.Black, topLeft = Offset((i + 1) * ww - ww * 0.3f, 0f), size = Size(ww * 0.6f, h * 0.6f))
        }
    }
}
