/*
 * Renders one lane of the studio timeline as a Compose Canvas. Each draw pass reads the current
 * geometry from geoState and lays vertical grid lines at an interval chosen from pixels per
 * second. It then dispatches on lane.kind to a helper that draws that lane's content, turning
 * seconds into x positions through the geometry. Selection and hover flags are worked out here, by
 * matching ids or object identity against EditorState and the hovered lane id, and handed to the
 * helpers. A marquee rectangle and the playhead are painted over the content.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.min

/**
 * Draws a single lane. hoverOf yields a lane id with a hover value, and that value is passed on
 * only when the id matches lane.id. The last four integers matter only because the draw block
 * reads them.
 */
@OptIn(ExperimentalTextApi::class)
@Composable
private fun LaneCanvas(
    geoState: State<TlGeo>, span: Float, lane: Lane,
    state: EditorState, thumbs: ThumbCache, drag: FrameDragUi,
    measurer: TextMeasurer, hoverOf: () -> Pair<Long, Float>?,
    project: Project, tracksOf: (Lane) -> List<Track>,
    tick: Int, fi: Int, wv: Int, tv: Int
) {
    val cs = MaterialTheme.colorScheme
    // Scope handed to the waveform cache so it can load the music waveform outside the draw pass.
    val coroutineScope = androidx.compose.runtime.rememberCoroutineScope()
    val waves = LocalWaves.current
    // Holds the start and end x of the marquee in pixels. While it is null, no marquee is drawn.
    val keyMarquee by remember { mutableStateOf<Pair<Float, Float>?>(null) }
    Canvas(Modifier.fillMaxSize()) {
        // Referenced so the draw block is rebuilt when these counters change
        tick; fi; wv; tv
        val h = size.height
        // The geometry is read inside the draw lambda, so a change to geoState redraws the canvas
        // without recomposing it.
        val geo = geoState.value
        // Bound to the geo snapshot read just above, so every helper maps time with the same
        // geometry during one pass.
        val xAt = geo::x
        // Grid lines, then lane content; the playhead is drawn last, on top
        val step = secStep(geo.pps)
        // Lines start at one step rather than at zero and stop before span, so no line lands on
        // either edge. For example, with a step of 5 and a span of 12, lines fall at 5 and 10.
        var t = step
        while (t < span) {
            val x = geo.x(t)
            drawLine(cs.outline.copy(0.7f), Offset(x, 0f), Offset(x, h), 1f)
            t += step
        }
        // Lane content by kind
        when (val k = lane.kind) {
            LaneKind.Frames -> drawFrames(this, state, thumbs, drag, geo)
            LaneKind.Hint -> {
                // The right edge is at least 10 px past the left inset, so the box keeps a
                // positive width on narrow lanes. For example, with a width of 30 and padL of 40,
                // the right edge is max(-10, 50) = 50.
                val l = geo.padL; val r = Rect(l, 5.dp.toPx(), max(size.width - l, l + 10f), h - 5.dp.toPx())
                drawRoundRect(JointoPurple.copy(alpha = 0.35f), r.topLeft, r.size,
                    CornerRadius(9.dp.toPx()), style = Stroke(1.2.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 4.dp.toPx()))))
                val s = tr("Hareket, efekt ya da ışık kartını buraya sürükle bırak: bıraktığın anda başlar.")
                // maxWidth is floored at 1 so the Constraints stay valid when the box is narrower
                // than its 20 dp text padding.
                val lay = measurer.measure(s, TextStyle(cs.onSurfaceVariant, fontSize = 11.sp, fontWeight = FontWeight.SemiBold),
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                    constraints = Constraints(maxWidth = max(1, ((r.width) - 20.dp.toPx()).toInt())))
                drawText(lay, topLeft = Offset(r.left + 14.dp.toPx(), r.center.y - lay.size.height / 2f))
            }
            is LaneKind.Fx -> {
                val fxr = state.fx(k.id)
                if (fxr != null)
                    drawClip(fxr.start, fxr.end, span, lane.color, lane.label,
                        state.selFx == k.id, measurer, xAt,
                        fxr.preset?.icon?.let { FxIcons.get(it) },
                        hover = hoverOf()?.takeIf { it.first == lane.id }?.second)
            }
            is LaneKind.LightL -> {
                val l = state.light(k.id)
                if (l != null)
                    // The end is clamped to span so the clip does not run past the timeline.
                    drawClip(l.start, min(l.end, span), span, lane.color, lane.label,
                        state.selLight == k.id, measurer, xAt, tint = Color(l.color),
                        hover = hoverOf()?.takeIf { it.first == lane.id }?.second)
            }
            is LaneKind.Follow -> {
                // getOrNull means an index that is out of range draws nothing instead of throwing.
                val f = project.camFollow.getOrNull(k.i)
                if (f != null)
                    drawClip(f.st, min(f.en, span), span, lane.color, lane.label,
                        CameraFollow.active(project, state.time) === f, measurer, xAt,
                        hover = hoverOf()?.takeIf { it.first == lane.id }?.second)
            }
            is LaneKind.PathL -> {
                val p = state.pathById(k.id)
                if (p != null) run {
                    // The block's start and end come from EditorState, and its label shows the
                    // path length at project.fps to one decimal place.
                    val (st, en) = state.pathBlockTimes(p)
                    drawPathBlock(this, p, st, en, lane.color, state.pathTargetName(p.target),
                        trf("%.1f sn", p.seconds(project.fps)), state.selPath == p.id, measurer, xAt,
                        hoverOf()?.takeIf { it.first == lane.id }?.second)
                }
            }
            LaneKind.Music -> {
                // The waveform is null when the project has no music. The audio is drawn across
                // the whole span.
                val wave = project.music?.let { waves.get(it, coroutineScope) }
                drawAudio(0f, span, span, wave, true, lane.color, state.selectedMusic, geo)
                // Read for a redraw when the beat grid changes
                BeatSync.version
                val grid = BeatSync.grid(project.music)
                // Without a beat grid, no beat lines are drawn.
                if (grid != null)
                    for (b in BeatSync.projectBeats(project, span)) {
                        val x = geo.x(b)
                        // Every fourth beat is a downbeat
                        val down = Math.round((b % grid.duration - grid.offset) / grid.period) % 4 == 0
                        drawLine(Color(0xFF00594D).copy(alpha = if (down) 0.9f else 0.5f),
                            Offset(x, 0f), Offset(x, h * (if (down) 0.42f else 0.26f)),
                            (if (down) 2f else 1.2f).dp.toPx())
                    }
            }
            is LaneKind.Clip -> {
                val c = project.clips.getOrNull(k.i)
                if (c != null)
                    // Duration is floored at 0.1 s so a zero-length or negative-length clip still
                    // shows.
                    drawAudio(c.start, c.start + c.duration.coerceAtLeast(0.1f), span, c.env,
                        false, lane.color, state.selectedClip === c, geo)
            }
            is LaneKind.Puppet -> {
                // In key mode a puppet lane shows its tracks' keyframes. Otherwise it shows pose
                // changes, but only when k.g is non-negative.
                if (project.keyMode)
                    drawKeys(tracksOf(lane), lane.color, true, state, xAt)
                else if (k.g >= 0)
                    drawPoseChanges(this, state, k.g,
                        state.selectedPuppet == k.g, span, xAt)
            }
            else -> drawKeys(tracksOf(lane), lane.color, false, state, xAt)
        }
        // Keyframe marquee
        keyMarquee?.let { (s0, s1) ->
            drawRect(JointoPurple.copy(alpha = 0.10f), Offset(s0, 2.dp.toPx()),
                Size(s1 - s0, h - 4.dp.toPx()))
            // The dashed outline is drawn over the translucent fill, with both inset 2 dp from the
            // top and bottom.
            drawRect(JointoPurple.copy(alpha = 0.7f), Offset(s0, 2.dp.toPx()),
                Size(s1 - s0, h - 4.dp.toPx()),
                style = Stroke(1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(
                    floatArrayOf(4.dp.toPx(), 3.dp.toPx()))))
        }
        // Playhead
        val px = geo.x(state.time)
        // The playhead uses the same geometry as the content, so it lines up with the keys at
        // state.time.
        drawLine(Danger, Offset(px, 0f), Offset(px, h), 2.dp.toPx())
    }
}
