package com.dorviren.jointo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import com.dorviren.jointo.scene3d.Scene3DLive
import kotlin.jvm.internal.Ref

/**
 * The studio's 3D viewport, in the canvas's place while the 3D layer is the active layer: the scene
 * drawn live on the GL thread ([Scene3DLive]) from the editing camera, or from the shot camera with
 * [S3Session.shotView]; a press selects, drags a gizmo, a bone ring or a path point, right-drag
 * orbits and middle-drag pans ([scene3DPointerHandler]); the wheel zooms ([handleViewportPointer]).
 * The selection's gizmo, pose mode's joints and rings and the walk path being drawn are drawn over
 * the scene ([drawScene3DGizmo], [drawScene3DPose], [drawScene3DPathDraft]); the action row
 * ([Scene3DEditBar]) sits above it and the clip tracks ([Scene3DTracks]) under it.
 */
@Composable
internal fun Scene3DViewport(state: EditorState, modifier: Modifier = Modifier) {
    // Undo restores the project in place with a new scene; reading the tick recomposes this with
    // the project's current scene, and the pointer handlers restart on it.
    state.tick
    val scene = state.project.scene3d ?: return
    val stateS = rememberUpdatedState(state)
    val boxSize = remember { mutableStateOf(IntSize.Zero) }
    // No overlay controls sit on this viewport yet, so both hit maps stay empty.
    val overlays = remember { mutableStateMapOf<String, Rect>() }
    val hitOverlays = remember { mutableStateMapOf<String, Rect?>() }
    val hover = remember { mutableStateOf<Offset?>(null) }
    val lastClick = remember { Ref.LongRef() }
    val density = LocalDensity.current.density
    val s = state.s3
    // The canvas's own 3D drawing goes back to the shot camera when the viewport leaves.
    DisposableEffect(Unit) { onDispose { Scene3DLive.editCam = null; Scene3DLive.selected = null } }
    // The action row above the scene and the clip tracks under it.
    Column(modifier) {
        Scene3DEditBar(state, scene, Modifier.fillMaxWidth())
        Box(
            Modifier.weight(1f).fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant)
                .onSizeChanged { boxSize.value = it }
                .pointerInput(state, scene) {
                    awaitPointerEventScope { scene3DPointerHandler(stateS, lastClick, density, scene, overlays, s, state, boxSize) }
                }
                .pointerInput(state, scene) { awaitPointerEventScope { handleViewportPointer(stateS, scene, hitOverlays, hover) } },
        ) {
            Canvas(Modifier.fillMaxSize()) {
                // Reading the ticks redraws after every edit, playback step and finished GL frame.
                state.tick; Scene3DLive.tick
                Scene3DLive.editCam = if (s.shotView) null else s.editCam
                Scene3DLive.selected = s.selected
                val w = size.width.toInt(); val h = size.height.toInt()
                if (w < 16 || h < 16) return@Canvas
                val img = Scene3DLive.imageFor(state.project, scene, state.time, w, h) ?: return@Canvas
                drawIntoCanvas {
                    it.nativeCanvas.drawImageRect(img, org.jetbrains.skia.Rect.makeWH(img.width.toFloat(), img.height.toFloat()),
                        org.jetbrains.skia.Rect.makeWH(size.width, size.height))
                }
                val g = geo(s, state, scene, boxSize)
                drawScene3DGizmo(g, s, scene, state.time, density)
                drawScene3DPose(g, s, scene, state.time, density)
                drawScene3DPathDraft(g, s, density)
            }
        }
        Scene3DTracks(state, scene, Modifier.fillMaxWidth())
    }
}
