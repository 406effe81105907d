package com.dorviren.jointo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

/**
 * The studio canvas: the current frame of the project drawn at [zoom] and [pan], with the canvas
 * gestures (tools, pan and zoom, right-click menu) on it. [onTransform] receives a new zoom and pan.
 */
@Composable
fun CanvasView(
    state: EditorState,
    zoom: Float,
    pan: Offset,
    onTransform: (Float, Offset) -> Unit,
    modifier: Modifier = Modifier,
) {
    val project = state.project
    val zoomS = rememberUpdatedState(zoom)
    val panS = rememberUpdatedState(pan)
    val onT = rememberUpdatedState(onTransform)
    val focus = LocalFocusManager.current
    val density = LocalDensity.current.density
    val panning = remember { mutableStateOf(false) }
    // A pen or pad touch sets this inside the gesture; the canvas starts in mouse mode.
    val tablet = remember { mutableStateOf(false) }
    val lastDownAt = remember { mutableStateOf(0L) }
    val lastDownPos = remember { mutableStateOf(Offset.Zero) }
    val hover = remember { mutableStateOf<Offset?>(null) }
    val hoverCmd = remember { mutableStateOf(false) }
    val ctxMenu = remember { mutableStateOf<CanvasMenu?>(null) }
    val tm = rememberTextMeasurer()

    Box(
        modifier
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .pointerInput(state, project) {
                awaitPointerEventScope {
                    while (true) {
                        canvasGesture(state, zoomS, panS, focus, density, { z, o -> onT.value(z, o) },
                            project, panning, tablet, lastDownAt, lastDownPos)
                    }
                }
            }
            .pointerInput(state, project) {
                awaitPointerEventScope {
                    canvasViewTransform(zoomS, project, panS, { z, o -> onT.value(z, o) }, density, hover, hoverCmd, state)
                }
            }
            .pointerInput(state, project) {
                awaitPointerEventScope { canvasViewContextMenu(state, zoomS, panS, density, project, tablet, ctxMenu) }
            },
    ) {
        // Leaving the Pose tool (or the canvas) turns its puppet handles off.
        if (state.tool == Tool.POSE) DisposableEffect(state) { PuppetHandlesDisposable(state) }
        Canvas(Modifier.fillMaxSize()) {
            // Reading tick redraws the canvas after every edit and every playback step.
            state.tick
            // A 3D frame made on the GL thread redraws the canvas when it is ready.
            com.dorviren.jointo.scene3d.Scene3DLive.tick
            val xf = xfOf(state, project, size.width.toInt(), size.height.toInt(), zoom, pan)
            val w = (project.width * xf.s).toInt().coerceAtLeast(1)
            val h = (project.height * xf.s).toInt().coerceAtLeast(1)
            val opts = RenderOpts(
                onion = state.onion && !state.playing, onionBefore = state.onionBefore,
                onionAfter = state.onionAfter, onionAlpha = state.onionAlpha / 100f,
                camera = state.lookThrough, live3d = project.scene3d != null,
                // The text being typed is drawn by its field over the canvas, not twice.
                hideText = state.textEdit,
            )
            val bmp = Renderer.bitmap(project, state.frameIndex, w, h, opts)
            drawImage(
                bmp.asImageBitmap(),
                dstOffset = IntOffset(xf.left.toInt(), xf.top.toInt()),
                dstSize = IntSize(w, h),
            )
            // Path mode: the edited path and its handles over the frame. Reading rev redraws
            // them while a handle is dragged.
            state.pathEdit?.let { pe ->
                pe.rev
                drawPathEdit(this, state) { x, y -> xf.so(x, y) }
            }
            drawCanvasOverlays(state, xf, tm, hover.value, tolPx(tablet, density))
            // The camera frame with its handles and the View menu's guides; the Transform tool's handles.
            val tolC = tolPx(tablet, density) / xf.k
            drawCameraOverlay(state, tolC, state.lookThrough) { x, y -> xf.so(x, y) }
            if (state.tool == Tool.TRANSFORM && !state.playing) drawLayerHandles(state, tolC) { x, y -> xf.so(x, y) }
            // The skeleton with its joints and pins; the framed puppet (Pose, or picked with Select) with its corners.
            drawSkeleton(state) { x, y -> xf.so(x, y) }
            if (!state.playing) drawPuppetHandles(state) { x, y -> xf.so(x, y) }
            drawMotionPaths(this, state) { x, y -> xf.so(x, y) }
        }
        CanvasTextEditor(state, project, zoom, pan)
        ctxMenu.value?.let { m ->
            val close = { ctxMenu.value = null }
            Box(Modifier.offset((m.at.x / density).dp, (m.at.y / density).dp)) {
                DropdownMenu(true, onDismissRequest = close) {
                    when {
                        m.locked != null -> LockedCtxItem(state, m.locked, close)
                        m.fxId != null -> DropdownMenuItem(text = { Text(tr("Sil")) }, onClick = { close(); state.deleteFx(m.fxId) })
                        m.lightId != null -> DropdownMenuItem(text = { Text(tr("Sil")) }, onClick = { close(); state.deleteLight(m.lightId) })
                        else -> ArrangeCtxItems(state, close)
                    }
                }
            }
        }
    }
}
