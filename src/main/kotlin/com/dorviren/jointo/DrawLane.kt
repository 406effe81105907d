/*
 * Paints one timeline lane into a DrawScope, in layers: vertical grid lines, then the lane's
 * content picked by its LaneKind, then an optional key marquee, then the playhead. Time becomes x
 * through geo.x, which is also handed to the clip, path-block and key drawers as xAt, so every
 * layer uses the same scale. The frames lane goes to drawFrames. The effect, light, follow, path
 * and clip lanes first look up their item by id or index. The music lane also reads BeatSync
 * state, so beat-grid changes repaint it.
 */
package com.dorviren.jointo

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlin.math.max
import kotlin.math.min

/**
 * Draws one lane of the timeline: the second grid, the lane's content by its kind, the key
 * marquee ([keyMarquee], an x range) and the playhead on top.
 */
internal fun DrawScope.drawLane(
    geo: TlGeo, span: Float, cs: ColorScheme, lane: Lane, state: EditorState, thumbs: ThumbCache,
    drag: FrameDragUi, measurer: TextMeasurer, project: Project, fi: Int,
    tracksOf: (Lane) -> List<Track>, hoverOf: () -> Pair<String, Float>?, waves: WaveCache,
    scope: CoroutineScope, keyMarquee: Pair<Float, Float>?,
) {
    // Lane height in pixels; grid lines, beat ticks and the playhead are measured against it.
    val h = size.height
    // Bound reference to geo.x, passed to the drawers as a plain function so they map times
    // exactly as this lane does.
    val xAt = geo::x
    // The pointer x over this lane, for the hot resize grips of a block.
    val hoverX = hoverOf()?.takeIf { it.first == lane.id }?.second
    // Grid lines one step in, so there is no line at time zero, and stopping before span.
    val step = secStep(geo.pps)
    // With step 0.5 and span 2, lines fall at 0.5, 1.0 and 1.5, none at 0 and none at 2.
    var t = step
    while (t < span) {
        val x = geo.x(t)
        drawLine(cs.outline.copy(alpha = 0.7f), Offset(x, 0f), Offset(x, h), 1f)
        t += step
    }
    // When an item lookup returns null (a removed effect, light, path or clip), the lane shows
    // only its grid, marquee and playhead.
    when (val k = lane.kind) {
        LaneKind.Frames -> drawFrames(state, thumbs, drag, geo, fi)
        LaneKind.Hint -> {
            // The right edge stays at least 10 px past the left padding on very narrow lanes.
            val l = geo.padL; val r = Rect(l, 5.dp.toPx(), max(size.width - l, l + 10f), h - 5.dp.toPx())
            drawRoundRect(JointoPurple.copy(alpha = 0.35f), r.topLeft, r.size, CornerRadius(9.dp.toPx()),
                style = Stroke(1.2.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 4.dp.toPx()))))
            // The text width is the frame width less 20 dp, floored at 1. For example, a 15 px
            // frame at density 1 gives -5, which becomes 1, so the constraints never go negative.
            val lay = measurer.measure(
                tr("Hareket, efekt ya da ışık kartını buraya sürükle bırak: bıraktığın anda başlar."),
                TextStyle(cs.onSurfaceVariant, fontSize = 11.sp, fontWeight = FontWeight.SemiBold),
                overflow = TextOverflow.Ellipsis, maxLines = 1,
                constraints = Constraints(maxWidth = max(1, (r.width - 20.dp.toPx()).toInt())))
            // Starts 14 dp inside the frame and is centred vertically on the frame's middle.
            drawText(lay, topLeft = Offset(r.left + 14.dp.toPx(), r.center.y - lay.size.height / 2f))
        }
        is LaneKind.Fx -> state.fx(k.id)?.let { e ->
            drawClip(e.start, e.end, span, lane.color, lane.label, state.selFx == k.id, measurer, xAt,
                icon = FxIcons.get(e.kind), hoverX = hoverX)
        }
        is LaneKind.LightL -> state.light(k.id)?.let { l ->
            drawClip(l.start, min(l.end, span), span, lane.color, lane.label, state.selLight == k.id, measurer, xAt,
                tint = Color(l.color), hoverX = hoverX)
        }
        is LaneKind.Follow -> project.camFollow.getOrNull(k.i)?.let { f ->
            drawClip(f.st, min(f.en, span), span, lane.color, lane.label,
                CameraFollow.active(project, state.time) === f, measurer, xAt, hoverX = hoverX)
        }
        is LaneKind.PathL -> state.pathById(k.id)?.let { m ->
            val bt = state.pathBlockTimes(m)
            // pathBlockTimes gives the block's start at index 0 and its end at index 1. The label
            // shows the path's length in seconds to one decimal.
            drawPathBlock(m, bt[0], bt[1], lane.color, lane.label, trf("%.1f sn", m.seconds(project.fps)),
                state.selPath == m.id, measurer, xAt, hoverX)
        }
        LaneKind.Music -> {
            // With no music set, null is passed to drawAudio as the waveform.
            val wave = project.music?.let { waves.get(it, scope) }
            // The music block always covers the whole lane, from 0 to span.
            drawAudio(0f, span, span, wave, true, lane.color, state.selectedMusic, geo)
            // Read so the lane redraws when the beat grid changes; every fourth beat is a downbeat.
            BeatSync.version
            val grid = BeatSync.grid(project.music)
            if (grid != null) for (b in BeatSync.projectBeats(project, span)) {
                val x = geo.x(b)
                // The beat index is the beat time wrapped into the grid duration, minus the
                // offset, divided by the period and rounded. With offset 0 and period 0.5, b = 2.0
                // gives 4, a downbeat, while b = 2.5 gives 5, a plain beat.
                val down = Math.round((b % grid.duration - grid.offset) / grid.period) % 4 == 0
                // Downbeats reach 42% of the lane height at 2 dp and 0.9 alpha; other beats reach
                // 26% at 1.2 dp and 0.5 alpha.
                drawLine(Color(0xFF00594D).copy(alpha = if (down) 0.9f else 0.5f),
                    Offset(x, 0f), Offset(x, h * (if (down) 0.42f else 0.26f)), (if (down) 2f else 1.2f).dp.toPx())
            }
        }
        is LaneKind.Clip -> project.clips.getOrNull(k.i)?.let { c ->
            drawAudio(c.start, c.start + c.duration.coerceAtLeast(0.1f), span, c.env, false, lane.color,
                state.selectedClip === c, geo)
        }
        is LaneKind.Puppet -> {
            // In key mode a puppet lane shows its keys. Otherwise it draws pose changes only when
            // k.g is non-negative, and nothing when k.g is negative.
            if (project.keyMode) drawKeys(tracksOf(lane), lane.color, true, state, xAt)
            else if (k.g >= 0) drawPoseChanges(state, k.g, state.selectedPuppet == k.g, span, xAt)
        }
        else -> drawKeys(tracksOf(lane), lane.color, false, state, xAt)
    }
    // The marquee ends are x pixels in either order. min and abs normalise them, so (120, 80)
    // gives a box from 80 that is 40 wide.
    keyMarquee?.let { (s0, s1) ->
        val tl = Offset(min(s0, s1), 2.dp.toPx()); val sz = Size(kotlin.math.abs(s1 - s0), h - 4.dp.toPx())
        drawRect(JointoPurple.copy(alpha = 0.10f), tl, sz)
        drawRect(JointoPurple.copy(alpha = 0.7f), tl, sz,
            style = Stroke(1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx()))))
    }
    // The playhead is drawn last, so it stays on top.
    val px = geo.x(state.time)
    // A 2 dp line at state.time, placed through the same geo.x as everything else in the lane.
    drawLine(Danger, Offset(px, 0f), Offset(px, h), 2.dp.toPx())
}
