/*
 * Draws two parts of the studio timeline: a lane's label row and the time ruler above the lanes.
 * The label row shows the lane name or colour dot, its clip count and three toggles that call
 * EditorState directly. Its track area turns taps, double taps, secondary mouse presses and
 * vertical drags into callbacks for the caller. The ruler reads geometry through a State so its
 * gesture handlers see the current scroll and zoom, seeks the editor on tap or drag, and posts a
 * frame/time badge through the drag UI. Its canvas paints ticks, lane markers and beat flags, then
 * the playhead on top.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToLong

// ═══════════════════════════════════════════ Etiket satırı ════════
/** Kanal etiket satırı; dikey sürükleme yeniden sıralar, sağ tık menüyü açar. */
@Composable
private fun LabelRow(
    state: EditorState, lane: Lane, odd: Boolean, sel: Boolean,
    expanded: Set<String>, dragDy: Float,
    onReorder: (Float, Boolean) -> Unit, onTap: () -> Unit, onDouble: () -> Unit,
    onMenu: (Offset) -> Unit
) {
    val c = localStudioTheme.current
    // Last layout position of the whole row; the menu handler maps a pointer position through it
    // into window coordinates, and no menu opens while it is still null.
    var coords by remember { mutableStateOf<LayoutCoordinates?>(null) }
    val isExpanded = lane.id in expanded
    // The graphicsLayer translation moves only the drawn row by dragDy, so the row follows the
    // pointer during a reorder while its layout slot stays put.
    Row(
        Modifier.fillMaxWidth()
            .graphicsLayer { translationY = dragDy }
            .onGloballyPositioned { coords = it }
            .background(if (sel) c.accent.copy(alpha = .10f) else if (odd) c.panel2 else c.panel)
    ) {
        Box(
            Modifier
                .fillMaxHeight()
                .border(if (sel) 1.5.dp else 1.dp, if (sel) c.accent else c.border2)
                .width(92.dp)
                .padding(horizontal = 6.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            Column(Modifier.fillMaxWidth()) {
                if (lane.nameVisible) {
                                  // The name may wrap to two lines when collapsed but gets one
                                  // line when expanded, because the clip-count line then sits
                                  // under it.
                                  Text(
                        lane.name,
                        color = if (sel) c.accent else c.textHi,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = if (isExpanded) 1 else 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    if (isExpanded) {
                        Spacer(Modifier.height(2.dp))
                        // The clip count comes from scanning every project clip on each
                        // recomposition.
                        Text(
                            "kl ${state.project.clips.count { it.laneId == lane.id }}",
                            color = c.textLo,
                            fontSize = 9.5.sp
                        )
                    }
                } else {
                    // With the name hidden, the optional colour dot and the clip count take its
                    // place.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        lane.dotColor?.let {
                            Box(
                                Modifier.size(7.dp).clip(CircleShape)
                                    .background(Color(it.toLong().toInt()))
                            )
                            Spacer(Modifier.width(4.dp))
                        }
                        Text(
                            "kl ${state.project.clips.count { it.laneId == lane.id }}",
                            color = c.textLo,
                            fontSize = 9.5.sp
                        )
                    }
                }
                Spacer(Modifier.height(3.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Each toggle changes the lane through EditorState by id and is tinted only
                    // while its flag is set.
                    Icon(
                        SIc.Delete,
                        null,
                        tint = if (lane.muted) c.orange else c.textFaint,
                        modifier = Modifier.size(11.dp).clickable { state.toggleMute(lane.id) }
                    )
                    Spacer(Modifier.width(8.dp))
                    Icon(
                        SIc.Offline,
                        null,
                        tint = if (lane.soloed) c.accent else c.textFaint,
                        modifier = Modifier.size(11.dp).clickable { state.toggleSolo(lane.id) }
                    )
                    Spacer(Modifier.width(8.dp))
                    Icon(
                        SIc.Lock,
                        null,
                        tint = if (lane.locked) c.danger else c.textFaint,
                        modifier = Modifier.size(11.dp).clickable { state.toggleLock(lane.id) }
                    )
                }
            }
        }
        // All three pointerInput blocks are keyed on lane.id, so they restart when this row is
        // reused for another lane.
        Box(
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .pointerInput(lane.id) { detectTapGestures(onTap = { onTap() }, onDoubleTap = { onDouble() }) }
                .pointerInput(lane.id) {
                    // This loop reads every event without consuming it, so the tap and drag
                    // detectors still receive them. It acts only on a Press whose buttons include
                    // secondary while some mouse pointer is down.
                    awaitPointerEventScope {
                        while (true) {
                            val ev = awaitPointerEvent()
                            if (ev.changes.any { it.pressed && it.type == PointerType.Mouse }) {
                                val ch = ev.changes.firstOrNull()
                                if (ch != null && ev.type == PointerEventType.Press && ev.buttons.isSecondaryPressed)
                                    coords?.let { lc -> onMenu(lc.localToWindow(ch.position)) }
                            }
                        }
                    }
                }
                .pointerInput(lane.id) {
                    // acc is the running sum of drag deltas. Deltas 12, -4 and 20 give
                    // onReorder(12,false), (8,false), (28,false), then (28,true) at the end, and
                    // acc resets to 0. A cancel reports (0,true) instead.
                    var acc = 0f
                    detectVerticalDragGestures(
                        onDragEnd = { onReorder(acc, true); acc = 0f },
                        onDragCancel = { acc = 0f; onReorder(0f, true) },
                        onVerticalDrag = { ch, d -> ch.consume(); acc += d; onReorder(acc, false) }
                    )
                }
        )
    }
}

// ═══════════════════════════════════════════ Çetvel ═══════════════
@Composable
private fun Ruler(
    project: Project, geoS: State<TlGeo>, density: Density, state: EditorState,
    timeMode: TimeUnit, onHUnit: (TimeUnit) -> Unit, drag: FrameDragUi
) {
    val c = localStudioTheme.current
    val geo = geoS.value
    // Canvas coordinates used to place the seek badge in window space.
    var coords by remember { mutableStateOf<LayoutCoordinates?>(null) }
    fun seekTo(x: Float) {
        // Reads geoS.value at call time rather than the captured geo, because the gesture blocks
        // are keyed only on timeMode and fps and would otherwise keep old geometry.
        val raw = geoS.value.t(x)
        // Yakalama eşiği: 8 dp, saniyeye çevrilmiş
        val sn = if (BeatSync.studioSnap)
            // 8 dp divided by pixels per second gives a time window. At density 2 and 100 px/s
            // that is 0.16 s. The max keeps the divisor positive, and a null from nearest falls
            // back to the raw time.
            BeatSync.nearest(BeatSync.projectBeats(project, geoS.value.span), raw, 8f * density.density / max(geoS.value.pps, 0.01f)) ?: raw
        else raw
        state.seek(project.frameAt(sn + 0.0001f))
        coords?.let { ca ->
            if (!ca.isAttached) return
            // The badge uses the time of the frame actually chosen, not the pointer time. The
            // frame number is shown 1-based.
            val st = project.timeOf(state.frameIndex)
            val label = trf("Kare %d", state.frameIndex + 1) + "  ·  " + trf("%.2f sn", st)
            // The badge is anchored at the ruler's bottom edge under the frame's x, in window
            // coordinates.
            drag.setBadge(Triple(label, ca.localToWindow(Offset(geoS.value.x(st), ca.size.height.toFloat())), true))
        }
    }
    Canvas(
        Modifier.fillMaxSize().background(c.panel)
            .onGloballyPositioned { coords = it }
            .pointerInput(timeMode, project.fps) {
                detectTapGestures(onTap = { seekTo(it.x) })
            }
            .pointerInput(timeMode, project.fps) {
                // Drag start and every move seek. Drag end or cancel clears the badge; the tap
                // handler above does not clear it.
                detectDragGestures(
                    onDragStart = { seekTo(it.x) },
                    onDrag = { ch, _ -> ch.consume(); seekTo(ch.position.x) },
                    onDragEnd = { drag.setBadge(null) },
                    onDragCancel = { drag.setBadge(null) }
                )
            }
    ) {
        // The first tick is floored to a whole multiple of the step, so ticks stay on absolute
        // times. With start 3.7 and step 0.5, drawing begins at 3.5 and runs past the end.
        val minorStep = geo.stepSec(density)
        var t = floor(geo.start / minorStep) * minorStep
        while (t <= geo.end) {
            val xp = geo.x(t)
            // Every fifth step counted from time zero is major; abs covers negative times. With
            // step 0.5, t=2.5 gives index 5 and is major, while t=3.0 gives 6 and is minor.
            val major = abs((t / minorStep).roundToLong() % 5L) == 0L
            drawLine(
                c.border, Offset(xp, if (major) 10f else 20f), Offset(xp, size.height),
                strokeWidth = 1f.dpPx(density)
            )
            if (major) {
                drawText(rulerLabel(t, timeMode, project.fps),
                    Offset(xp + 4f.dpPx(density), 5f.dpPx(density)),
                    TextStyle(color = c.accent, fontSize = 10.sp))
            }
            t += minorStep
        }
        // Only markers of visible lanes that fall inside the shown time range are drawn.
        project.lanes.filter { it.visible }.forEach { lane ->
            lane.markers.forEach { mk ->
                if (mk.timeSec in geo.start..geo.end) {
                    val xp = geo.x(mk.timeSec)
                    drawLine(Color(mk.color.toLong().toInt()),
                        Offset(xp, 14f.dpPx(density)), Offset(xp, size.height), 1.5f.dpPx(density))
                    drawCircle(Color(mk.color.toLong().toInt()), 3.5f.dpPx(density),
                        Offset(xp, 16f.dpPx(density)))
                }
            }
        }
        // A trailing dot is stripped from each beat label and an empty label shows "1". The beat
        // number is the text before the first dot, and labels that don't parse are skipped. Beat 1
        // gets the accent colour and a larger, lower flag.
        for ((ts, lblRaw) in BeatSync.projectBeats(project, geo.span)) {
            val xp = geo.x(ts)
            // Beats more than 4 px beyond either edge are skipped.
            if (xp !in -4f..size.width + 4f) continue
            val lbl = lblRaw.removeSuffix(".").ifEmpty { "1" }
            val beat = lblRaw.substringBefore('.').toIntOrNull() ?: continue
            // Beats within 24 px of the left edge get a narrower, fainter flag and a label pushed
            // further right.
            val edge = xp < 24f
            val sz = if (edge) 5.5f.dpPx(density) else if (beat == 1) 8.5f.dpPx(density) else 6.5f.dpPx(density)
            val h = if (beat == 1) 13f else 9.5f
            drawRect(
                if (beat == 1) c.accent else c.info.copy(alpha = if (edge) .22f else .55f),
                Offset(xp - sz / 2, h.dpPx(density)), Size(sz, 13f.dpPx(density))
            )
            drawLine(
                if (beat == 1) c.accent.copy(alpha = .6f) else c.infoSoft.copy(alpha = .4f),
                Offset(xp, 22f.dpPx(density)), Offset(xp, size.height), 0.8f.dpPx(density)
            )
            drawBeatTxt(lbl, Offset(xp + (if (edge) 6f else 4f).dpPx(density), 1f.dpPx(density)),
                if (beat == 1) c.accent else c.infoSoft, if (beat == 1) 9f else 8f, density)
        }
        // The playhead is drawn last so it sits over ticks, markers and beats: a thin bar plus two
        // rotated triangles 5 dp either side at the top.
        val px = geo.x(project.timeOf(state.frameIndex))
        drawRect(c.danger, Offset(px - .5f.dpPx(density), 0f),
            Size(1f.dpPx(density), size.height.toFloat()))
        drawRotatedTri(Offset(px - 5f.dpPx(density), 0f), 10f.dpPx(density), c.danger, 135f)
        drawRotatedTri(Offset(px + 5f.dpPx(density), 0f), 10f.dpPx(density), c.danger, -135f)
    }
}
