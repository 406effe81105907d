/*
 * Lays out the editor's timeline body: a fixed label strip on the left and a horizontally
 * scrolling time axis on the right, with one row per lane. It builds the lane list from the
 * project, derives pixels-per-second and content width from the view width, the zoom state and the
 * animated span, and wraps them in a geometry state that the ruler, lane canvases, drops and menus
 * read through. Labels and canvases share one vertical ScrollState; the ruler and canvases share
 * one horizontal ScrollState. Ctrl+wheel zooms around the cursor, the axis follows the playhead,
 * and overlays, menus and dialogs are drawn after the main column so they sit on top.
 */
package com.dorviren.jointo

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.filled.Accessibility
import com.dorviren.jointo.icons.filled.AutoAwesome
import com.dorviren.jointo.icons.filled.CenterFocusStrong
import com.dorviren.jointo.icons.filled.FilterNone
import com.dorviren.jointo.icons.filled.GraphicEq
import com.dorviren.jointo.icons.filled.Highlight
import com.dorviren.jointo.icons.filled.Lightbulb
import com.dorviren.jointo.icons.filled.Movie
import com.dorviren.jointo.icons.filled.MusicNote
import com.dorviren.jointo.icons.filled.OpenWith
import com.dorviren.jointo.icons.filled.PanTool
import com.dorviren.jointo.icons.filled.Remove
import com.dorviren.jointo.icons.filled.Schedule
import com.dorviren.jointo.icons.filled.Videocam
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Sol etiket şeridi genişliği — yatay kaydırılmaz; eksen onun yanından başlar.
val LabelW = 130.dp
/**
 * Ruler row height; the body height floor below is this plus 56dp.
 */
private val RulerH = 24.dp

private val FxCol = Color(0xFFFF5CAA)
private val LightCol = Color(0xFFFFB547)
private val AudioCol = Color(0xFF8B6CF7)

// Zaman şeridinin üstündeki başlık satırının yüksekliği.
private val TimelineHeaderH = 52.dp
// Kare modunda eksenin son kareden sonra uzatıldığı kuyruk genişliği.
private val FramesTailDp = 80.dp

/** Zaman şeridi gövdesi: solda şerit etiketleri, sağında ortak yatay zaman ekseni. */
@Composable
internal fun BoxWithConstraintsScope.StudioTimelineBody(
    project: Project,
    axisPad: Float,
    density: Float,
    drag: FrameDragUi,
    span: Float,
    state: EditorState,
    hs: ScrollState,
    tick: Int,
    thumbs: ThumbCache,
    cs: ColorScheme,
    expanded: MutableState<Set<Int>>,
    zoomT: MutableFloatState,
    spanAnim: State<Float>,
    scope: CoroutineScope,
    hover: MutableState<Pair<String, Float>?>,
    vs: ScrollState,
    measurer: TextMeasurer,
    ui: DeskUi,
    laneDrag: MutableState<Pair<String, Float>?>,
    menu: MutableState<MenuReq?>,
    waves: WaveCache,
    rootCoords: MutableState<LayoutCoordinates?>,
) {
    // The viewport width from BoxWithConstraints drives both the axis base width and the playhead
    // auto-scroll window.
    val viewW = maxWidth
    // The space under the header and its 1dp divider, kept at least RulerH + 56dp; for example a
    // 400dp max height gives 400 - 52 - 1 = 347dp.
    val bodyH = (maxHeight - TimelineHeaderH - 1.dp).coerceAtLeast(RulerH + 56.dp)

    // Şerit listesi: bileşen grupları (ve yolları, anahtar modunda kemikleri), kamera,
    // katmanlar, serbest yollar, efektler, ışıklar, müzik ve ses klipleri.
    val others = buildList {
        // One group per puppet index, paired with its display name.
        var groups = project.rig.puppets.indices.map { it to state.puppetName(it) }
        // With no puppets but some bones in key mode, a single pseudo-group -1 stands for the bare
        // skeleton; the select and rename handlers below skip negative group ids.
        if (groups.isEmpty() && project.rig.bones.isNotEmpty() && project.keyMode) {
            groups = listOf(-1 to tr("\u0130skelet"))
        }
        // Paths whose target the state rejects get no lane at all.
        val validPaths = project.paths.filter { state.pathTargetValid(it.target) }
        for ((g, name) in groups) {
            add(Lane("pup$g", LaneKind.Puppet(g), name, Icons.Default.Accessibility, JointoPurple))
            validPaths.filter { (it.target as? PathTarget.Puppet)?.g == g }
                .forEach { add(pathLane(state, it, true)) }
            // Bone lanes appear only in key mode and only for groups the user has expanded by
            // clicking the group label.
            if (project.keyMode && g in expanded.value) {
                for (b in bonesOf(project, g)) {
                    // A root bone gets an extra lane for its root track, placed just before the
                    // bone's own lane.
                    if (project.rig.bones[b].parent < 0) {
                        val rt = Track.rootTrack(b)
                        add(Lane("b$rt", LaneKind.Bone(rt), KeyAnim.boneName(project, rt),
                            Icons.Default.OpenWith, JointoPurple, 26.dp, true))
                    }
                    add(Lane("b$b", LaneKind.Bone(b), KeyAnim.boneName(project, b),
                        Icons.Default.Remove, JointoPurple, 26.dp, true))
                }
            }
        }
        // The camera lane is shown when any track is a camera track or any follow entry exists.
        if (project.tracks.any { it.isCamera } || project.camFollow.isNotEmpty()) {
            add(Lane("cam", LaneKind.Camera, tr("Kamera"), Icons.Default.Videocam, JointoTeal))
        }
        project.camFollow.forEachIndexed { i, f ->
            add(Lane("cf$i", LaneKind.Follow(i), trf("Takip \u00b7 %s", state.puppetName(f.g)),
                Icons.Default.CenterFocusStrong, FollowColor, 26.dp, true))
        }
        for (l in project.layers) {
            // A layer gets a lane only if at least one track belongs to it.
            if (project.tracks.any { it.layer == l.id }) {
                add(Lane("lay${l.id}", LaneKind.LayerL(l.id), l.name, Icons.Default.FilterNone, Color(0xFF4DA3FF)))
            }
        }
        // Paths not aimed at a puppet are listed together here, after the layers, instead of under
        // a group.
        validPaths.filter { it.target !is PathTarget.Puppet }.forEach { add(pathLane(state, it, false)) }
        for (e in project.fx) {
            add(Lane("fx${e.id}", LaneKind.Fx(e.id), state.fxLabel(e), Icons.Default.AutoAwesome, FxCol))
        }
        for (l in project.scene.lights) {
            add(Lane("li${l.id}", LaneKind.LightL(l.id), state.lightLabel(l),
                if (l.spot) Icons.Default.Highlight else Icons.Default.Lightbulb, LightCol))
        }
        if (project.music != null) {
            add(Lane("music", LaneKind.Music, Audio.label(project) ?: tr("M\u00fczik"),
                Icons.Default.MusicNote, AudioCol, 40.dp))
        }
        project.clips.forEachIndexed { i, c ->
            add(Lane("clip$i", LaneKind.Clip(i), c.name.ifEmpty { tr("Ses") },
                Icons.Default.GraphicEq, JointoTealDeep, 40.dp))
        }
        // The drop-hint lane shows only while there are no effects, lights or audio clips.
        if (project.fx.isEmpty() && project.scene.lights.isEmpty() && project.clips.isEmpty()) {
            add(Lane("hint", LaneKind.Hint, tr("S\u00fcr\u00fckle b\u0131rak"), Icons.Default.PanTool,
                cs.onSurfaceVariant, 34.dp))
        }
    }
    // The frames lane height is derived from the body height and the summed height of every other
    // lane.
    val framesH = framesLaneHeight(bodyH, others.fold(0.dp) { a, l -> a + l.height })
    // The frames lane exists only outside key mode, and then it is always the first row.
    val lanes = if (project.keyMode) others
    else listOf(Lane("frames", LaneKind.Frames, tr("Kareler"), Icons.Default.Movie, JointoPurple, framesH)) + others
    // Lets the drop callback, which outlives this composition, read the current lane list.
    val lanesS = rememberUpdatedState(lanes)

    // Outside key mode the right padding adds the tail, scaled to pixels; at density 2 that is
    // axisPad + 160px.
    val padR = axisPad + (if (project.keyMode) 0f else FramesTailDp.value * density)
    // Axis base width in pixels, at least 240dp; a 630dp view at density 2 gives (630 - 130 - 1) *
    // 2 = 998px.
    val baseW = max(viewW - LabelW - 1.dp, 240.dp).value * density
    // Sürükleme sırasında piksel/saniye oranı kilitlenir.
    val lock = drag.lockPps
    // Without a lock, the zoomed width minus both paddings is spread over the animated span,
    // guarded against zero; for example (998 - 16 - 176) / 10s gives about 80.6 px/s.
    val pps = lock ?: ((baseW * zoomT.floatValue - axisPad - padR) / maxOf(spanAnim.value, 0.01f))
    // The content is never narrower than the zoomed base width; while pps is locked for a drag,
    // half a base width is added so the drag can extend past the current end.
    val contentWpx = maxOf(baseW * zoomT.floatValue,
        axisPad + padR + pps * span + (if (lock != null) baseW * 0.5f else 0f))
    val contentWdp = (contentWpx / density).dp
    // Geometry and base width go into states so long-running pointer handlers and callbacks read
    // current values instead of the ones they captured.
    val geoS = rememberLatest(TlGeo(axisPad, pps, span))
    val baseWS = rememberLatest(baseW)

    fun timeToX(t: Float): Float = geoS.value.x(t)
    fun xToTime(x: Float): Float = geoS.value.t(x)
    rememberLatest(remember(geoS) { ::timeToX })
    // The referenced function reads geoS.value at call time, so holders of tAtS always map x to
    // time with the latest geometry.
    val tAtS = rememberLatest(remember(geoS) { ::xToTime })

    fun groupBones(g: Int) = bonesOf(project, g)
    fun seekFrame(i: Int) = state.seek(i.coerceIn(0, (project.frames.size - 1).coerceAtLeast(0)))
    fun hitFrame(pos: Offset, laneHpx: Float) = frameHitAt(project, geoS.value, pos, laneHpx, density)
    fun clipAt(i: Int) = project.clips.getOrNull(i)

    // Oynatma imleci görünür alanın dışına çıkınca ekseni kaydır.
    LaunchedEffect(state.frameIndex, zoomT.floatValue) {
        // No auto-scroll while pps is locked for a drag, since the drag itself scrolls the axis.
        if (drag.lockPps != null) return@LaunchedEffect
        val x = geoS.value.x(state.time)
        // The visible axis width in pixels, with the label strip excluded.
        val w = (viewW - LabelW).value * density
        // When the playhead falls outside the visible window it is centred; x = 2500 with w = 998
        // scrolls to 2001, clamped to maxValue.
        if (x < hs.value || x > hs.value + w) {
            hs.scrollTo((x - w / 2f).roundToInt().coerceIn(0, hs.maxValue))
        }
    }
    // Thumbnail size follows the frames lane minus 10dp and the project's aspect ratio, with
    // floors of 16 and 8 px; a 90dp lane at density 2 with 1920x1080 gives 160 by 284.
    val thumbH = maxOf(16, ((framesH - 10.dp).value * density).roundToInt())
    val thumbW = maxOf(8, ((thumbH * project.width).toFloat() / maxOf(project.height, 1)).roundToInt())
    // Restarts the thumbnail refresh loop when the tick, the thumbnail size or the mode changes.
    LaunchedEffect(tick, thumbW, thumbH, project.keyMode) {
        thumbRefreshLoop(project, thumbs, thumbW, thumbH)
    }
    // Reassigned on every composition so drag code can push the axis by a raw pixel delta through
    // the current ScrollState.
    drag.scrollBy = { dx: Float -> hs.dispatchRawDelta(dx) }

    Column(Modifier.fillMaxSize()) {
        val framesHpx = framesH.value * density
        // The header gets its hover and hit-test values as lambdas, so it reads them when it uses
        // them and not at composition.
        Header(
            state, span, zoomT.floatValue, { hover.value }, lanes, { tAtS.value(it) }, drag,
            { drag.hoverPos?.let { frameHitAt(project, geoS.value, it, framesHpx, density).first } ?: 1 },
            { zoomT.floatValue = it },
        )
        Box(Modifier.fillMaxWidth().height(1.dp).background(cs.outline))
        // Total lane height sizes the vertical divider and the drop highlight to match the rows.
        val lanesTotal = lanes.fold(0.dp) { a, l -> a + l.height }
        // The pointer handler is keyed on span and padR, so it restarts with fresh values when
        // they change; everything else it reads goes through states.
        Box(
            Modifier.weight(1f).fillMaxWidth().pointerInput(span, padR) {
                // Ctrl + tekerlek: imlecin altındaki zamanı sabit tutarak yakınlaştır.
                awaitPointerEventScope {
                    while (true) {
                        val ev = awaitPointerEvent()
                        // Only wheel events with Ctrl held are handled; all other events pass
                        // through untouched.
                        if (ev.type != PointerEventType.Scroll || !ev.keyboardModifiers.isCtrlPressed) continue
                        val ch = ev.changes.firstOrNull() ?: continue
                        // Zoom is ignored while pps is locked for a drag.
                        if (drag.lockPps != null) continue
                        // Turns the pointer position into a content x by removing the label strip
                        // and adding the horizontal scroll.
                        val x = ch.position.x - LabelW.value * density + hs.value
                        val t = tAtS.value(x)
                        // A wheel step up multiplies zoom by 1.1, a step down divides by 1.1, and
                        // zoom never drops below 1.
                        val z = (zoomT.floatValue * if (ch.scrollDelta.y < 0f) 1.1f else 1f / 1.1f)
                            .coerceAtLeast(1f)
                        zoomT.floatValue = z
                        // Repeats the pps formula for the new zoom right away, without waiting for
                        // recomposition.
                        val newPps = (baseWS.value * z - axisPad - padR) / span.coerceAtLeast(0.01f)
                        // The new scroll keeps time t under the cursor: with the cursor 300px into
                        // the view, t = 4s, newPps 100 and axisPad 16, the target is 16 + 400 -
                        // 300 = 116.
                        val target = (axisPad + t * newPps - (x - hs.value)).roundToInt()
                        scope.launch { hs.scrollTo(target.coerceAtLeast(0)) }
                        // Consuming the change stops the same wheel event from also scrolling the
                        // lanes vertically.
                        ch.consume()
                    }
                }
            }
        ) {
            Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().height(RulerH)) {
                    Row(
                        Modifier.width(LabelW).height(RulerH).padding(start = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Default.Schedule, null, Modifier.size(12.dp), tint = cs.onSurfaceVariant)
                        Spacer(Modifier.width(6.dp))
                        Text(
                            trn(project.frames.size, "1 kare", "%d kare") + " \u00b7 " + project.fps + " fps",
                            color = cs.onSurfaceVariant,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                    Box(Modifier.width(1.dp).height(RulerH).background(cs.outline))
                    // The ruler uses the same horizontal ScrollState and content width as the
                    // lanes, so ticks stay lined up with lane content.
                    Box(Modifier.weight(1f).horizontalScroll(hs)) {
                        Ruler(state, span, contentWdp, measurer, geoS, drag)
                    }
                }
                // Labels and canvases sit in one vertically scrolled row, so they scroll together
                // while only the canvas side scrolls sideways.
                Row(Modifier.fillMaxWidth().verticalScroll(vs)) {
                    Column(Modifier.width(LabelW)) {
                        // Drag distance in pixels that counts as one effect lane when reordering.
                        val fxLaneH = 30f * density
                        lanes.forEachIndexed { i, lane ->
                            // A puppet lane being renamed shows its name field instead of its label.
                            (lane.kind as? LaneKind.Puppet)?.g?.takeIf { it >= 0 && it == ui.renaming }
                                ?.let { g -> PuppetLaneRename(state, ui, lane, g); return@forEachIndexed }
                            val fxId = (lane.kind as? LaneKind.Fx)?.id
                            // While an effect lane is dragged, laneDrag holds its id and the
                            // running offset, and only the matching label is drawn shifted.
                            val ld = laneDrag.value
                            LabelRow(
                                state,
                                lane,
                                i % 2 == 1,
                                isSelected(state, lane, ProjectTracksOf(project)),
                                expanded.value,
                                if (ld != null && ld.first == fxId) ld.second else 0f,
                                // Birden çok efekt varsa efekt şeritleri sürüklenerek sıralanır.
                                if (fxId != null && project.fx.size > 1) { dy: Float, done: Boolean ->
                                    val total = (laneDrag.value?.second ?: 0f) + dy
                                    // On release the offset is rounded to whole lanes; 70px at
                                    // density 2 is 70 / 60, rounded to one step down the list,
                                    // clamped to the list bounds.
                                    if (done) {
                                        laneDrag.value = null
                                        val from = project.fx.indexOfFirst { it.id == fxId }
                                        val to = (from + (total / fxLaneH).roundToInt())
                                            .coerceIn(0, project.fx.size - 1)
                                        // Nothing moves if the effect is no longer in the list or
                                        // the rounded step is zero.
                                        if (from >= 0 && to != from) state.moveFxOrderTo(fxId, to)
                                    } else {
                                        laneDrag.value = fxId to total
                                    }
                                } else null,
                                {
                                    // A label click selects what the lane stands for; effect and
                                    // light lanes toggle, so clicking a selected one clears it.
                                    when (val k = lane.kind) {
                                        is LaneKind.Puppet -> {
                                            if (k.g >= 0) state.selectPuppet(k.g)
                                            // In key mode a group click also toggles whether its
                                            // bone lanes are shown.
                                            if (project.keyMode) {
                                                expanded.value = if (k.g in expanded.value) expanded.value - k.g
                                                else expanded.value + k.g
                                            }
                                        }
                                        is LaneKind.Fx -> state.selectFx(if (state.selFx == k.id) null else k.id)
                                        is LaneKind.LightL ->
                                            state.selectLight(if (state.selLight == k.id) null else k.id)
                                        is LaneKind.Clip -> project.clips.getOrNull(k.i)?.let { state.selectClip(it) }
                                        LaneKind.Camera -> state.tool = Tool.CAMERA
                                        is LaneKind.Follow -> state.tool = Tool.CAMERA
                                        is LaneKind.LayerL -> project.layers.indexOfFirst { it.id == k.id }
                                            .takeIf { it >= 0 }
                                            ?.let {
                                                state.layerIndex = it
                                                state.tool = Tool.TRANSFORM
                                            }
                                        LaneKind.Frames -> state.selectAllFrames()
                                        LaneKind.Music -> state.selectMusic(true)
                                        is LaneKind.PathL -> state.pathById(k.id)?.let { m ->
                                            state.selPath = m.id
                                            // Selecting a path also moves the playhead to the
                                            // first frame of its block.
                                            state.seek(m.blockFrom)
                                        }
                                        else -> {}
                                    }
                                    // Any other lane clears the path selection, and any lane but
                                    // frames clears the frame selection, so one click never leaves
                                    // a stale selection in another lane.
                                    if (lane.kind !is LaneKind.PathL) state.selPath = null
                                    if (lane.kind != LaneKind.Frames) state.clearFrameSel()
                                },
                                {
                                    (lane.kind as? LaneKind.Puppet)?.g?.takeIf { it >= 0 }?.let { ui.renaming = it }
                                    (lane.kind as? LaneKind.Clip)?.let { k ->
                                        project.clips.getOrNull(k.i)?.let { c ->
                                            state.selectClip(c)
                                            // The second handler starts renaming for a puppet
                                            // group or an audio clip; a clip is also selected.
                                            ui.renamingClip = c
                                        }
                                    }
                                },
                                { at: Offset -> menu.value = MenuReq(lane, null, at) },
                            )
                        }
                    }
                    // The divider spans the full lane stack, not the viewport, so it scrolls with
                    // the rows.
                    Box(Modifier.width(1.dp).height(lanesTotal).background(cs.outline))
                    // onGloballyPositioned comes before horizontalScroll, so drag code gets the
                    // viewport's coordinates rather than the scrolled content's.
                    Box(
                        Modifier.weight(1f)
                            .onGloballyPositioned { drag.laneCoords = it; updateViewport(drag, it) }
                            .horizontalScroll(hs)
                    ) {
                        // Drops onto the timeline are resolved against the current lanes and time
                        // mapping, read through states at drop time.
                        Column(
                            Modifier.width(contentWdp).dropTarget("timeline") { id, pos ->
                                dropPayloadAt(lanesS, density, state, tAtS, id, pos)
                            }
                        ) {
                            // Each canvas uses the same stripe parity as its label so the two
                            // columns line up; its context menu passes an axis x, while the label
                            // menu passes null.
                            lanes.forEachIndexed { i, lane ->
                                LaneCanvas(
                                    state, lane, i % 2 == 1, contentWdp, span, measurer, waves, thumbs, drag,
                                    { hover.value }, scope, geoS,
                                    { t: Float -> seekTo(state, project, t) },
                                    { l: Lane, x: Float -> keyNear(density, project, geoS, l, x) },
                                    { l: Lane -> tracksOf(project, l) },
                                    { hover.value = it },
                                    { x: Float, at: Offset -> menu.value = MenuReq(lane, x, at) },
                                )
                            }
                        }
                        // Sahneden sürüklenen öğe şeridin üstündeyken bırakma alanını vurgula.
                        if (StudioDrag.over == "timeline") {
                            // Drawn after the lane column so the highlight sits over the lanes.
                            Box(
                                Modifier.width(contentWdp).height(lanesTotal)
                                    .border(2.dp, JointoPurple, RoundedCornerShape(10.dp))
                                    .background(JointoPurple.copy(alpha = 0.05f))
                            )
                        }
                    }
                }
            }
        }
    }
    // Overlays are placed in the outer box after the main column so they paint over it, and they
    // get root coordinates through lambdas read at draw time.
    FrameGhost(state, drag, thumbs) { rootCoords.value }
    DragBadge(drag) { rootCoords.value }
    FramePreview(state, drag, geoS, hs, { rootCoords.value }, framesH, density)
    menu.value?.let { m ->
        // Menü konumu pencere koordinatından kök düzene çevrilir.
        val at = rootCoords.value?.takeIf { it.isAttached }?.windowToLocal(m.at) ?: m.at
        // A 1dp box at the click point anchors the dropdown there.
        Box(Modifier.offset { IntOffset(at.x.roundToInt(), at.y.roundToInt()) }.size(1.dp)) {
            DropdownMenu(expanded = true, onDismissRequest = { menu.value = null }) {
                laneMenuContent(state, ui, m, geoS, density, project, menu)
            }
        }
    }
    // Both dialog hosts are composed on every pass, outside the lane tree.
    FrameApplyDialogHost(state)
    PathSecondsDialogHost(state)
}
