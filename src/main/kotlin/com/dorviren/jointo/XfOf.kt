package com.dorviren.jointo

import androidx.compose.ui.geometry.Offset

/**
 * The screen ↔ canvas transform of the studio canvas for a view of [w] × [h] pixels at [zoom]
 * and [pan]. While the editor looks through the camera ([EditorState.lookThrough]) the camera at
 * the playhead is part of it, the way the canvas is drawn.
 */
fun xfOf(state: EditorState, project: Project, w: Int, h: Int, zoom: Float, pan: Offset): CanvasXf {
    val g = geomOf(project, w.toFloat(), h.toFloat(), zoom, pan)
    val cam = if (state.lookThrough) CameraFollow.cameraAt(project, state.time)?.let { Renderer.cameraMatrix(project, it) } else null
    return CanvasXf(g[0], g[1], g[2], cam)
}
