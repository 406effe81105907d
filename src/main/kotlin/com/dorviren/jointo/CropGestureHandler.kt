package com.dorviren.jointo

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.dorviren.jointo.gfx.Bitmap

import kotlin.math.abs

// Crop interaction: drag inside to move, drag a corner to resize. While an
// aspect ratio is locked, a corner drag keeps that ratio and stays inside
// the image.
internal class CropGestureHandler(
    private val pr: State<PhotoEdit>,
    private val rt: State<Float?>,
    private val src: Bitmap?,
    private val ow: Int,
    private val oh: Int,
    private val peDelegate: MutableState<PhotoEdit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val d = awaitFirstDown()
            // Each drag step is computed from this snapshot and the down point, not from the
            // previous step, so moves do not accumulate drift.
            val p0 = pr.value
            val w = size.width.toFloat(); val h = size.height.toFloat()
            val x0 = d.position.x / w; val y0 = d.position.y / h
            // 22 px as a fraction of the width; both distances in the corner test are measured in
            // these units.
            val tol = 22f / w
            val corners = listOf(p0.cl to p0.ct, p0.cr to p0.ct, p0.cr to p0.cb, p0.cl to p0.cb)
            // dy is scaled by h/w so the hit area is square in pixels, about 33 px from the
            // corner. Where areas overlap, the first corner in TL, TR, BR, BL order wins.
            val ci = corners.indexOfFirst { (cx, cy) -> abs(cx - x0) < tol * 1.5f && abs(cy - y0) * h / w < tol * 1.5f }
            val inside = x0 in p0.cl..p0.cr && y0 in p0.ct..p0.cb
            // Returning without consuming leaves presses outside the box and away from corners to
            // other handlers.
            if (ci < 0 && !inside) return@awaitEachGesture
            d.consume()
            drag(d.id) { ch ->
                val x = (ch.position.x / w).coerceIn(0f, 1f)
                val y = (ch.position.y / h).coerceIn(0f, 1f)
                val min = 0.05f
                val next = when (ci) {
                    -1 -> {
                        val dx = x - x0; val dy = y - y0
                        val cw = p0.cr - p0.cl; val chh = p0.cb - p0.ct
                        // Moving keeps the size and clamps the whole box inside the image.
                        val l = (p0.cl + dx).coerceIn(0f, 1f - cw); val t = (p0.ct + dy).coerceIn(0f, 1f - chh)
                        p0.copy(cl = l, ct = t, cr = l + cw, cb = t + chh)
                    }
                    // min keeps each side at least 0.05 long, so a corner never crosses the
                    // opposite edge.
                    0 -> p0.copy(cl = minOf(x, p0.cr - min), ct = minOf(y, p0.cb - min))
                    1 -> p0.copy(cr = maxOf(x, p0.cl + min), ct = minOf(y, p0.cb - min))
                    2 -> p0.copy(cr = maxOf(x, p0.cl + min), cb = maxOf(y, p0.ct + min))
                    else -> p0.copy(cl = minOf(x, p0.cr - min), cb = maxOf(y, p0.ct + min))
                }
                val r = rt.value
                // Locked aspect: the edge opposite the dragged corner stays
                // anchored. Height is clamped into the image about that edge,
                // then the width is solved back from the clamped height.
                val fixed = if (ci < 0 || r == null) next else {
                    // ratio 0 means the source's own (rotation-applied) aspect
                    val R = if (r == 0f)
                        (if (src != null) (if (next.rot90 and 1 == 1) src.height.toFloat() / src.width
                                          else src.width.toFloat() / src.height) else 1f)
                    else r
                    val wN = next.cr - next.cl
                    // Example: R=1, ow=1000, oh=500, wN=0.2 gives hN=0.4.
                    var hN = wN * ow / (R * oh)
                    when (ci) {                       // corners: 0=TL,1=TR,2=BR,3=BL
                        0, 1 -> { // anchor bottom edge, clamp top into image
                            hN = minOf(hN, next.cb); next.copy(ct = next.cb - hN)
                        }
                        else -> { // anchor top edge, clamp bottom into image
                            hN = minOf(hN, 1f - next.ct); next.copy(cb = next.ct + hN)
                        }
                    }.let { c0 ->
                        val wF = hN * R * oh / ow     // width matching the clamped height
                        when (ci) {
                            0, 3 -> c0.copy(cl = c0.cr - wF)        // L-side corners: anchor right
                            else -> c0.copy(cr = c0.cl + wF)        // R-side corners: anchor left
                        }
                    }
                }
                peDelegate.value = fixed; ch.consume()
            }
        }
    }
}
