/*
 * Runs the 3D viewport's gesture loop: each press that is not over an overlay rectangle first acts
 * on the press itself (path points, pose-bone choice, selection), then chooses a mode that the
 * inner loop applies to every move of that pointer. Scene edits go through st.s3Edit. A per-press
 * BooleanRef lets beginEdit call s3Begin once before the first change. In edit view, camera moves
 * replace ss.editCam with a changed copy. In shot view, they write numbered camera channels
 * through s3SetCamera.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isTertiaryPressed
import androidx.compose.ui.unit.IntSize
import com.dorviren.jointo.scene3d.Scene3DEval
import com.dorviren.jointo.scene3d.SceneModel
import com.dorviren.jointo.scene3d.Vec3
import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin

/**
 * Pointer handler for the 3D editor viewport. A press picks the drag mode from the pressed
 * buttons and what lies under the pointer (path point, bone ring, gizmo handle, picked object,
 * orbit or pan); the following moves of the same pointer apply that mode until it is released.
 * [beginEdit] calls [s3Begin] at most once per drag, on the first change.
 */
internal suspend fun AwaitPointerEventScope.scene3DPointerHandler(
    stateHolder: State<EditorState>,
    lastClick: Ref.LongRef,
    density: Float,
    scene: SceneModel,
    overlays: SnapshotStateMap<String, Rect>,
    editSession: S3Session, editorState: EditorState, sizeState: MutableState<IntSize>,
) {
    // Each pass of this loop handles one press-drag-release gesture. Non-press events before a
    // press are ignored.
    while (true) {
        val down = awaitPointerEvent()
        if (down.type != PointerEventType.Press) continue
        // Only the first change is used. Its id is how the drag loop below follows this same
        // pointer.
        val c0 = down.changes.firstOrNull() ?: continue
        // A press over an overlay rectangle is skipped without being consumed.
        if (overOverlay(overlays, c0.position)) continue
        // The state is read once per press, so st and ss stay the same objects for the whole drag.
        val st = stateHolder.value
        val ss = st.s3
        val start = c0.position
        // This geometry serves only the press-time hit tests. The drag loop rebuilds it on each
        // move because the camera can change mid-drag.
        val g = geo(editSession, editorState, scene, sizeState)
        val buttons = down.buttons

        // While mode stays NONE, later moves of this pointer change nothing. The other variables
        // are per-mode scratch values.
        var mode = Drag3D.NONE
        var axis = Vec3()
        var startVal = 0f
        var pivot = Vec3()
        var grabOffset = Vec3()
        var ringAxis = Vec3()
        var lastAng = 0f
        val begun = Ref.BooleanRef()

        val sel = ss.selected
        val selObj = sel?.let { scene.obj(it) }
        val selAct = sel?.let { scene.actor(it) }
        val actState = selAct?.let { Scene3DEval.actorAt(scene, it, st.time) }
        // The object position wins. Otherwise the actor is evaluated at the current time. This is
        // null when nothing is selected or the id matches neither.
        val selPos = selObj?.pos ?: actState?.pos

        // The first matching case wins, so a press with both right and left buttons orbits.
        when {
            buttons.isSecondaryPressed ->
                mode = Drag3D.ORBIT
            // Middle-drag pans.
            buttons.isTertiaryPressed ->
                mode = Drag3D.PAN
            buttons.isPrimaryPressed -> {
                val now = System.currentTimeMillis()
                // lastClick is shared across gestures and updated on every primary press. Presses
                // at 1000 and 1300 ms give 300 < 350, so the second is a double click.
                val dbl = now - lastClick.element < 350
                lastClick.element = now

                when {
                    // Path draft: click adds a ground point, double-click finishes the path, drag does nothing.
                    ss.pathDraft != null -> {
                        if (dbl) st.s3FinishPath()
                        else g.ground(start)?.let { p -> ss.pathDraft = ss.pathDraft!! + listOf(floatArrayOf(p.x, p.z)) }
                        mode = Drag3D.PATH
                    }
                    // Pose mode: a ring of the posed bone starts a rotation, otherwise the nearest joint is selected
                    ss.poseMode && selAct != null && actState != null -> {
                        val rig = actState.rig
                        val gl = actState.globals
                        val pb = ss.poseBone
                        var hitRing = false
                        // A negative map entry means the posed bone is absent from this rig.
                        if (rig != null && gl != null && pb != null && rig.map[pb] >= 0) {
                            val jp = gl[rig.map[pb]].translation()
                            // The ring radius is the world length spanning 60*density px at the
                            // joint, so its size on screen stays constant.
                            val r = g.worldLen(jp, 60f * density)
                            // Pick the rotation axis whose ring is nearest the pointer
                            val axes = listOf(Vec3(1f, 0f, 0f), Vec3(0f, 1f, 0f), Vec3(0f, 0f, 1f))
                            var best = Float.MAX_VALUE
                            for (a in axes) {
                                val d = ringDist(g, jp, a, r, start)
                                if (d < best) {
                                    best = d; ringAxis = a
                                }
                            }
                            // The tolerance is in screen pixels: with density 2, the pointer must
                            // be within 20 px of the nearest ring.
                            if (best < 10f * density) {
                                mode = Drag3D.BONE_RING
                                pivot = jp
                                hitRing = true
                                val center = g.toScreen(jp) ?: start
                                // When the joint does not project, the center falls back to start,
                                // which makes the first angle atan2(0, 0) = 0.
                                lastAng = atan2(start.y - center.y, start.x - center.x)
                            }
                        }
                        // Otherwise: selection follows the nearest body part for the next grab
                        if (!hitRing && rig != null && gl != null) {
                            // Bones missing from the rig or off screen are dropped. If no joint is
                            // within 14*density px, poseBone keeps its value. This branch leaves
                            // mode at NONE, so dragging afterwards does nothing.
                            val nearest = POSE_BONES.mapNotNull { b ->
                                val ni = rig.map[b]
                                if (ni < 0) return@mapNotNull null
                                g.toScreen(gl[ni].translation())?.let { b to (it - start).getDistance() }
                            }.minByOrNull { it.second }
                            if (nearest != null && nearest.second < 14f * density) {
                                ss.poseBone = nearest.first
                            }
                        }
                    }
                    else -> {
                        // Widget handle?
                        if (selPos != null) {
                            // L is the world length that spans 70*density px at the selection,
                            // matching the drawn handle size.
                            val L = g.worldLen(selPos, 70f * density)
                            val o = g.toScreen(selPos)
                            when (ss.gizmo) {
                                Gizmo3D.MOVE -> {
                                    for ((axV, _) in listOf(
                                        Vec3(1f, 0f, 0f) to 0, Vec3(0f, 1f, 0f) to 1, Vec3(0f, 0f, 1f) to 2
                                    )) {
                                        val tip = g.toScreen(selPos.plus(axV * L)) ?: continue
                                        // The press must lie within 8*density px of the axis
                                        // segment but more than 10*density px from its origin, so
                                        // the shared center grabs no axis. The first match in x,
                                        // y, z order wins.
                                        if (o != null && segDist(start, o, tip) < 8f * density &&
                                            (start - o).getDistance() > 10f * density
                                        ) {
                                            mode = Drag3D.MOVE_AXIS; axis = axV; pivot = selPos; break
                                        }
                                    }
                                }
                                Gizmo3D.ROTATE -> {
                                    // Only a ring about the Y axis is tested, lifted 0.02 units,
                                    // so this gizmo changes yaw alone.
                                    val d = ringDist(g, selPos.plus(Vec3(0f, 0.02f, 0f)), Vec3(0f, 1f, 0f), L, start)
                                    if (d < 10f * density) {
                                        mode = Drag3D.ROTATE; pivot = selPos
                                        lastAng = atan2(start.y - (o ?: start).y, start.x - (o ?: start).x)
                                        startVal = selObj?.yaw ?: actState?.yaw ?: 0f
                                    }
                                }
                                Gizmo3D.SCALE -> {
                                    // The scale handle sits 1.2·L above the selection and is hit
                                    // within 12*density px.
                                    val tip = g.toScreen(selPos.plus(Vec3(0f, L * 1.2f, 0f)))
                                    if (tip != null && (tip - start).getDistance() < 12f * density) {
                                        mode = Drag3D.SCALE
                                        startVal = selObj?.scale ?: selAct?.scale ?: 1f
                                    }
                                }
                            }
                        }
                        // No handle hit: pick the nearest object along the view ray (gizmo handles
                        // win over objects behind them)
                        if (mode == Drag3D.NONE) {
                            // The hit with the smallest rayBox result wins. A press that hits
                            // nothing clears the selection.
                            val (ro, rd) = g.ray(start)
                            val hit = picks(scene, st.time)
                                .mapNotNull { p -> rayBox(ro, rd, p.lo, p.hi)?.let { p to it } }
                                .minByOrNull { it.second }
                            ss.selected = hit?.first?.id
                            // Choosing a different target, or none, leaves pose mode and drops the
                            // posed bone.
                            if (hit?.first?.id != sel) { ss.poseMode = false; ss.poseBone = null }
                            st.bump()
                            // Picked something → drag it along the ground plane at its height
                            val np = hit?.first?.id?.let { id ->
                                scene.obj(id)?.pos ?: scene.actor(id)?.let { Scene3DEval.actorAt(scene, it, st.time).pos }
                            }
                            if (np != null) {
                                mode = Drag3D.MOVE_PLANE
                                pivot = np
                                // The offset keeps the grab point under the pointer instead of
                                // snapping the object's origin to it. If the ground is missed, the
                                // offset is zero.
                                grabOffset = (g.ground(start, np.y) ?: np).minus(np)
                            }
                        }
                    }
                }
            }
        }
        // The press is consumed whatever mode was chosen, including NONE.
        c0.consume()

        var last = start
        while (true) {
            val ev = awaitPointerEvent()
            // The drag ends when this pointer is absent from an event or no longer pressed.
            val c = ev.changes.find { it.id == c0.id } ?: break
            if (!c.pressed) break
            val p = c.position
            // d is the step since the previous move, not since the press, so each mode applies
            // changes incrementally.
            val d = p - last
            last = p
            val gg = geo(editSession, editorState, scene, sizeState)
            when (mode) {
                Drag3D.ORBIT -> {
                    if (ss.shotView) {
                        val v = Scene3DEval.cameraValues(scene, st.time)
                        if (!begun.element) beginEdit(begun, st)
                        // Each pixel changes the channel by 0.3. Channel 1 is kept within -85..85.
                        st.s3SetCamera(0, v[0] - d.x * 0.3f, false)
                        st.s3SetCamera(1,
                            (v[1] + d.y * 0.3f).coerceIn(-85f, 85f), false)
                    } else {
                        // The copy is changed and assigned back rather than mutated. Yaw and pitch
                        // move 0.008 radians per pixel, and pitch is held within ±1.45.
                        val c2 = ss.editCam.copy()
                        c2.yaw -= d.x * 0.008f
                        c2.pitch = (c2.pitch + d.y * 0.008f).coerceIn(-1.45f, 1.45f)
                        ss.editCam = c2
                    }
                }
                Drag3D.PAN -> {
                    val cam = if (ss.shotView) Scene3DEval.cameraAt(scene, st.time) else ss.editCam.copy()
                    // k is world units per screen pixel at the camera target.
                    val k = gg.worldLen(cam.target, 1f)
                    val right = Vec3(cos(cam.yaw), 0f, -sin(cam.yaw))
                    val up = Vec3(0f, 1f, 0f)
                    // Horizontal motion moves the target against the drag along the camera's right
                    // vector. Downward motion (positive d.y) raises it.
                    val delta = right * (-d.x * k) + up * (d.y * k)
                    if (ss.shotView) {
                        if (!begun.element) beginEdit(begun, st)
                        val v = Scene3DEval.cameraValues(scene, st.time)
                        // Channels 4, 5 and 6 receive the x, y and z parts of the pan.
                        st.s3SetCamera(4, v[4] + delta.x, false)
                        st.s3SetCamera(5, v[5] + delta.y, false)
                        st.s3SetCamera(6, v[6] + delta.z, false)
                    } else {
                        cam.target = cam.target.plus(delta)
                        ss.editCam = cam
                    }
                }
                Drag3D.MOVE_PLANE -> {
                    // Ground-plane drag: actor/prop keeps whatever height it had
                    val gp = gg.ground(p, pivot.y) ?: continue
                    val np = Vec3(gp.x - grabOffset.x, pivot.y, gp.z - grabOffset.z)
                    // The dead zone is measured from the press point. Until the pointer leaves it,
                    // no s3Begin happens and nothing is edited.
                    if ((p - start).getDistance() < 3f * density) continue  // dead zone
                    beginEdit(begun, st)
                    val id = ss.selected ?: continue
                    st.s3Edit(false) {
                        it.obj(id)?.pos = np
                        it.actor(id)?.let { a -> st.s3SetActorPose(a, pos = np) }
                    }
                }
                Drag3D.MOVE_AXIS -> {
                    // Work along the axis in screen space: project the mouse motion onto the axis's screen direction
                    val o = gg.toScreen(pivot) ?: continue
                    val L = gg.worldLen(pivot, 70f * density)
                    val tip = gg.toScreen(pivot.plus(axis * L)) ?: continue
                    val sd = tip - o
                    val sl = sd.getDistance().coerceAtLeast(1f)
                    // along is the pixel step projected onto the axis's screen direction. Dividing
                    // by sl pixels per L world units converts it: with sl = 100, L = 2 and a 25 px
                    // step along the axis, worldD = 0.5. The floor of 1 avoids dividing by zero
                    // when the axis faces the camera.
                    val along = (d.x * sd.x + d.y * sd.y) / sl
                    val worldD = along / sl * L
                    beginEdit(begun, st)
                    val id = ss.selected ?: continue
                    val np = pivot.plus(axis * worldD)
                    // pivot follows the object, so the next step measures from its new position.
                    pivot = np
                    st.s3Edit(false) {
                        it.obj(id)?.pos = np
                        it.actor(id)?.let { a -> st.s3SetActorPose(a, pos = np) }
                    }
                }
                Drag3D.ROTATE -> {
                    val o = gg.toScreen(pivot) ?: continue
                    val ang = atan2(p.y - o.y, p.x - o.x)
                    var da = ang - lastAng
                    // Wrapping keeps the step short when the angle crosses ±π. Going from 3.1 to
                    // -3.1 gives -6.2, which becomes about +0.083.
                    if (da > PI) da -= 2 * PI.toFloat()
                    if (da < -PI) da += 2 * PI.toFloat()
                    lastAng = ang
                    beginEdit(begun, st)
                    // Screen clockwise = yaw decreases
                    startVal -= Math.toDegrees(da.toDouble()).toFloat()
                    val id = ss.selected ?: continue
                    val yaw = startVal
                    st.s3Edit(false) {
                        it.obj(id)?.yaw = yaw
                        it.actor(id)?.let { a -> st.s3SetActorPose(a, yaw = yaw) }
                    }
                }
                Drag3D.SCALE -> {
                    beginEdit(begun, st)
                    // Scaling is exponential and multiplies per step. Dragging 100 px upward
                    // multiplies the scale by e (about 2.72), and the result stays within
                    // 0.05..50.
                    startVal = (startVal * exp(-d.y * 0.01f)).coerceIn(0.05f, 50f)
                    val id = ss.selected ?: continue
                    val sc = startVal
                    st.s3Edit(false) { sc2 ->
                        sc2.obj(id)?.scale = sc
                        // Actor scale is written directly, whereas position and yaw go through
                        // s3SetActorPose.
                        sc2.actor(id)?.let { it.scale = sc }
                    }
                }
                Drag3D.BONE_RING -> {
                    val a = selAct ?: continue
                    val b = ss.poseBone ?: continue
                    val o = gg.toScreen(pivot) ?: continue
                    val ang = atan2(p.y - o.y, p.x - o.x)
                    var da = ang - lastAng
                    if (da > PI) da -= 2 * PI.toFloat()
                    if (da < -PI) da += 2 * PI.toFloat()
                    lastAng = ang
                    // Flip the sign if the camera looks "from behind" relative to the ring axis
                    val facing = gg.cam.eye.minus(pivot).normalized().dot(ringAxis)
                    // When the camera is on the positive side of the ring axis, the screen angle
                    // step is negated, so the bone turns with the pointer from either side.
                    val sign = if (facing >= 0f) -1f else 1f
                    beginEdit(begun, st)
                    rotateBone(st, scene, a, b, ringAxis, da * sign)
                }
                else -> {}
            }
            // Every handled move of this pointer is consumed, even when mode is NONE.
            c.consume()
        }
    }
}

/**
 * Only the first call for a given BooleanRef reaches s3Begin. Later calls in the same drag do
 * nothing.
 */
private fun beginEdit(begun: Ref.BooleanRef, st: EditorState) {
    if (!begun.element) { st.s3Begin(); begun.element = true }
}
