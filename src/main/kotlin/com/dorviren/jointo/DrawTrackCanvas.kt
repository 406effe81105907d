/*
 * Renders one timeline strip into a Compose DrawScope. With no row it draws a seconds ruler;
 * otherwise it draws a lane where each key becomes a diamond marker and neighbouring keys are
 * joined by coloured segments. Every horizontal position comes from trackCanvasXAt with the same
 * pad, end and width, so ticks, keys and the playhead line up. The playhead is drawn last so it
 * sits on top. A separate helper keeps SheetStack.open raised while a disposable effect is active.
 */
package com.dorviren.jointo

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.dorviren.jointo.gfx.Canvas
import com.dorviren.jointo.gfx.Fonts
import com.dorviren.jointo.gfx.Paint

@Composable
private fun trackCanvasRecompose(
    state: EditorState, modifier: Modifier,
    row: KRow?, density: Float, tick: Int
) {
    // Passes every argument, tick included, straight through to TrackCanvas unchanged.
    TrackCanvas(state, modifier, row, density, tick)
}

private fun drawTrackCanvas(
    tick: Int,
    row: KRow?,
    end: Float,
    cs: ColorScheme,
    density: Float,
    pad: Float,
    track: Track?,
    state: EditorState,
    drawScope: DrawScope,
) {
        val w = drawScope.size.width
        val h = drawScope.size.height

        if (row == null) {
            // Time ruler: labelled ticks on whole seconds, short ticks on the halves
            val step = if (end > 10f) 2 else 1
            var sec = 0
            while (sec <= end.toInt()) {
                val x = trackCanvasXAt(pad, end, sec.toFloat(), w)
                drawScope.drawLine(
                    cs.outline,
                    Offset(x, h * 0.45f),
                    Offset(x, h),
                    1.5f * density
                )
                drawScope.drawContext.canvas.let { c ->
                    val p = Paint(1)
                    p.textSize = 9f * density
                    p.color = 0xFF746E89.toInt()
                    p.typeface = Fonts.jakarta(600)
                    // The label at end.toInt() is right-aligned so its text stays inside the
                    // strip; with end 12 and step 2 that is the 12 label.
                    p.textAlign = if (sec == end.toInt()) Paint.Align.RIGHT else Paint.Align.CENTER
                    Canvas(c.nativeCanvas).drawText(trf("%d sn", sec), x, h * 0.4f, p)
                }
                sec += step
            }
            var half = 0.5f
            // Half ticks stop strictly before end, so with end 3 they sit at 0.5, 1.5 and 2.5.
            while (half < end) {
                val x = trackCanvasXAt(pad, end, half, w)
                drawScope.drawLine(
                    cs.outline,
                    Offset(x, h * 0.72f),
                    Offset(x, h),
                    1f * density
                )
                half += 1f
            }
        } else {
            drawScope.drawLine(
                cs.outline,
                Offset(pad, h / 2),
                Offset(w - pad, h / 2),
                1f * density
            )
            val keys = track?.keys.orEmpty()
            // Draws size - 1 segments between neighbouring keys; with zero or one key the range is
            // empty and only markers (if any) appear.
            for (k in 0 until keys.size - 1) {
                val next = keys[k + 1]
                // The segment's alpha follows only the starting key's ease, and STEP gives the
                // fainter line.
                val col = row.accent.copy(alpha = if (keys[k].ease == Ease.STEP) .15f else .35f)
                val xa = trackCanvasXAt(pad, end, keys[k].t, w)
                val xb = trackCanvasXAt(pad, end, next.t, w)
                drawScope.drawLine(col, Offset(xa, h / 2), Offset(xb, h / 2), 4f * density)
            }
            val sk = state.selectedKey
            for (k in keys) {
                // Matches by reference, so an equal but distinct Track or key is not drawn as
                // selected.
                val sel = sk?.first === track && sk?.second === k
                val szd = (if (sel) 7f else 5.5f) * density
                val c = Offset(trackCanvasXAt(pad, end, k.t, w), h / 2)
                // Diamond marker centred on the key
                val path = Path().apply {
                    moveTo(c.x, c.y - szd)
                    lineTo(c.x + szd, c.y)
                    lineTo(c.x, c.y + szd)
                    lineTo(c.x - szd, c.y)
                    close()
                }
                if (sel) {
                    drawScope.drawPath(path, JointoPink)
                } else {
                    drawScope.drawPath(path, row.accent)
                }
                // The white outline is stroked over the fill whether or not the key is selected.
                drawScope.drawPath(path, Color.White, style = Stroke(1.5f * density))
            }
        }
        val px = trackCanvasXAt(pad, end, state.time, w)
        drawScope.drawLine(
            Color(0xFFE84677),
            Offset(px, 0f),
            Offset(px, h),
            2f * density
        )
        // The playhead knob appears only on the ruler strip, resting on its bottom edge.
        if (row == null) {
            drawScope.drawCircle(
                Color(0xFFE84677), 4.5f * density,
                Offset(px, h - 4.5f * density)
            )
        }
}

/**
 * Increments SheetStack.open at once and decrements it on dispose, so each active effect adds
 * exactly one to the count.
 */
private fun recordCapsuleEffect(scope: DisposableEffectScope): DisposableEffectResult =
    SheetStack.open++.let { scope.onDispose { SheetStack.open-- } }
