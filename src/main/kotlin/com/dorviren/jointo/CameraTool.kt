package com.dorviren.jointo

import androidx.compose.ui.geometry.Offset
import kotlin.math.atan2
import kotlin.math.hypot

/** Whether the camera is on at the playhead (camera keys or a follow path): the export then shows [cameraCorners]. */
fun EditorState.hasCamera(): Boolean = Renderer.cameraFrame(project, time) != null

/**
 * The corners of the frame the export shows at the playhead, as x,y pairs clockwise from the
 * top-left ([Renderer.cameraFrame]); the stage's corners while the camera is off.
 */
fun EditorState.cameraCorners(): FloatArray {
    val w = project.width.toFloat(); val h = project.height.toFloat()
    return Renderer.cameraFrame(project, time) ?: floatArrayOf(0f, 0f, w, 0f, w, h, 0f, h)
}

/** The camera frame's rotate handle: [CAM_ROT_GAP] × [tol] out from the middle of its top edge. */
fun EditorState.cameraRotateHandle(tol: Float): FloatArray {
    val f = cameraCorners()
    val top = framePt(f, .5f, 0f); val c = framePt(f, .5f, .5f)
    val dx = top[0] - c[0]; val dy = top[1] - c[1]
    val n = hypot(dx, dy).coerceAtLeast(1e-3f)
    return floatArrayOf(top[0] + dx / n * CAM_ROT_GAP * tol, top[1] + dy / n * CAM_ROT_GAP * tol)
}

/**
 * The Camera tool's press at scene point ([x], [y]) within [tol]: the rotate handle turns the
 * camera, a corner of the frame zooms it, the inside of the frame pans it (see [setCameraValue]).
 * Looking through the camera the frame is the view itself, so nothing is taken hold of.
 */
fun EditorState.cameraBegin(x: Float, y: Float, tol: Float) {
    if (lookThrough) return
    val f = cameraCorners()
    val rh = cameraRotateHandle(tol)
    val c = framePt(f, .5f, .5f)
    val mode = when {
        hypot(rh[0] - x, rh[1] - y) <= tol -> ToolDrag.CAM_TURN
        (0..3).any { hypot(f[it * 2] - x, f[it * 2 + 1] - y) <= tol } -> ToolDrag.CAM_ZOOM
        insideQuad(List(4) { Offset(f[it * 2], f[it * 2 + 1]) }, Offset(x, y)) -> ToolDrag.CAM_PAN
        else -> return
    }
    // A new undo step opens with the drag's first key; the drag's keys share it (see putKeyValue).
    editKey = null
    val cam0 = (KeyAnim.cameraAt(project, time) ?: Track.CAMERA_IDENTITY).copyOf(Track.CAMERA_IDENTITY.size)
    toolDrag = ToolDrag.Cam(mode, x, y, cam0, c[0], c[1])
    gestureActive = true
}

/** Continues the Camera tool's drag [d] to scene point ([x], [y]) as camera keys at the playhead. */
fun EditorState.cameraMove(d: ToolDrag.Cam, x: Float, y: Float) {
    when (d.mode) {
        ToolDrag.CAM_PAN -> {
            setCameraValue(0, d.cam0[0] + x - d.x0)
            setCameraValue(1, d.cam0[1] + y - d.y0)
        }
        ToolDrag.CAM_ZOOM -> {
            // A corner drawn out from the centre shows more: the zoom falls by the same ratio.
            val r0 = hypot(d.x0 - d.cx, d.y0 - d.cy); val r = hypot(x - d.cx, y - d.cy)
            if (r0 > 1f && r > 1f) setCameraValue(2, (d.cam0[2] * r0 / r).coerceIn(0.1f, 8f))
        }
        else -> {
            val a = atan2(y - d.cy, x - d.cx) - atan2(d.y0 - d.cy, d.x0 - d.cx)
            setCameraValue(3, d.cam0[3] + Math.toDegrees(a.toDouble()).toFloat())
        }
    }
}
