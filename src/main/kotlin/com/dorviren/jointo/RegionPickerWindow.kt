/*
 * Shows a borderless, transparent, always-on-top window over the default screen while
 * RecControl.picking is true, so the user can drag out a capture rectangle or press Escape to
 * stop. The drag handler shares two nullable offset states with the composable, which turns the
 * drag's points into a normalized rectangle drawn as a purple outline. The rest of the file is
 * pairs of plain functions that read and write Compose state holders, so callers can change each
 * recording setting with a single call.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import java.awt.Rectangle

// ── bölge seçici (tam ekran şeffaf pencere + sürükle çiz, esc iptal) ──
@Composable
fun RegionPickerWindow() {
    // Returning early takes the window out of composition, so clearing RecControl.picking (as the
    // close request does) closes it and forgets the remembered drag points.
    if (!RecControl.picking) return
    // The bounds are read once and remembered; if the lookup throws or yields null, a fixed
    // fallback rectangle is used instead.
    val b: Rectangle = remember { runCatching { java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration.bounds }.getOrNull() ?: Rectangle(0, 0, 1440, 900) }
    // The pixel bounds are used as dp values number for number, for both the window's position and
    // its size.
    val ws: WindowState = rememberWindowState(position = WindowPosition(b.x.dp, b.y.dp), size = DpSize(b.width.dp, b.height.dp))
    // Both points start empty, and the outline below is drawn only after the drag handler has set
    // both of them.
    val a: MutableState<Offset?> = remember { mutableStateOf(null) }
    val c: MutableState<Offset?> = remember { mutableStateOf(null) }
    Window(
        onCloseRequest = { RecControl.picking = false },
        state = ws,
        title = "Jointo — ${tr("Bölge seç")}",
        undecorated = true,
        transparent = true,
        resizable = false,
        alwaysOnTop = true,
        // Escape ends picking; every other key is passed on.
        onKeyEvent = { e -> e.type == KeyEventType.KeyDown && RegionPickerEscapeHandler(e) },
    ) {
        // Keyed on Unit, this runs once when the window content first composes, asking for focus
        // so that key events such as Escape reach onKeyEvent.
        LaunchedEffect(Unit) { requestAwtFocus(window, raise = true) }
        // A translucent black layer at 32% opacity dims the screen beneath the picker.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.32f))) {
            Text(tr("Sürükleyerek çekim bölgesi çiz — esc iptal"), color = Color.White, modifier = Modifier.align(Alignment.TopCenter).padding(top = 18.dp))
            // Keyed on b so the gesture detector restarts only if the screen bounds change.
            // The drag's end sets RecControl.picked (in screen units) and ends picking.
            Box(Modifier.fillMaxSize().pointerInput(b, remember(b) { RegionPickerDragHandler(a, c, b) }))
            val aa = a.value; val cc = c.value
            if (aa != null && cc != null) {
                // The offsets are truncated to whole pixels, and min and abs make any drag
                // direction give the same rectangle. For example, a=(300,200) and c=(100,50) give
                // x=100, y=50, width=200 and height=150.
                val p1 = aa.x.toInt(); val p2 = aa.y.toInt(); val p3 = cc.x.toInt(); val p4 = cc.y.toInt()
                val r = Rectangle(minOf(p1, p3), minOf(p2, p4), kotlin.math.abs(p3 - p1), kotlin.math.abs(p4 - p2))
                // The offset is in pixels, so the size is converted to dp through the current
                // density, which makes the border cover exactly the pixels between the two points.
                Box(Modifier.offset { IntOffset(r.x, r.y) }.size(with(LocalDensity.current) { DpSize(r.width.toDp(), r.height.toDp()) }).border(2.dp, JointoPurple))
            }
        }
    }
}

/**
 * Each getter returns the holder's current value and each setter replaces it. Because these are
 * Compose state holders, a write makes the composables that read the value recompose.
 */
private fun recSourcesValue(sourcesState: MutableState<RecSources>): RecSources = sourcesState.value

private fun setRecSourcesValue(sourcesState: MutableState<RecSources>, sources: RecSources) {
    sourcesState.value = sources
}

/**
 * The Int and Float variants use intValue and floatValue, which read and write the primitive value
 * without boxing it.
 */
fun recReloadValue(reloadState: MutableIntState): Int = reloadState.intValue

fun setRecReloadValue(reloadState: MutableIntState, i: Int) {
    reloadState.intValue = i
}

fun recScreenOnValue(screenOnState: MutableState<Boolean>): Boolean = screenOnState.value

fun setRecScreenOnValue(screenOnState: MutableState<Boolean>, on: Boolean) {
    screenOnState.value = on
}

fun recModeValue(modeState: MutableState<RecMode>): RecMode = modeState.value

fun setRecModeValue(modeState: MutableState<RecMode>, recMode: RecMode) {
    modeState.value = recMode
}

/**
 * Nullable holders accept null, and the setter stores it like any other value.
 */
fun recDisplayValue(displayState: MutableState<RecDisplay?>): RecDisplay? = displayState.value

fun setRecDisplayValue(displayState: MutableState<RecDisplay?>, recDisplay: RecDisplay?) {
    displayState.value = recDisplay
}

fun recWindowValue(windowState: MutableState<RecWindow?>): RecWindow? = windowState.value

fun setRecWindowValue(windowState: MutableState<RecWindow?>, recWindow: RecWindow?) {
    windowState.value = recWindow
}

fun recCamValue(camState: MutableState<RecCam>): RecCam = camState.value

fun setRecCamValue(camState: MutableState<RecCam>, recCam: RecCam) {
    camState.value = recCam
}

fun recShapeValue(shapeState: MutableState<RecShape>): RecShape = shapeState.value

fun setRecShapeValue(shapeState: MutableState<RecShape>, recShape: RecShape) {
    shapeState.value = recShape
}

fun recPlaceValue(placeState: MutableState<OverlayPlace>): OverlayPlace = placeState.value

fun setRecPlaceValue(placeState: MutableState<OverlayPlace>, overlayPlace: OverlayPlace) {
    placeState.value = overlayPlace
}

fun recScaleValue(scaleState: MutableFloatState): Float = scaleState.floatValue

fun setRecScaleValue(scaleState: MutableFloatState, f: Float) {
    scaleState.floatValue = f
}

fun recMicValue(micState: MutableState<Boolean>): Boolean = micState.value

fun setRecMicValue(micState: MutableState<Boolean>, on: Boolean) {
    micState.value = on
}

fun recFpsValue(fpsState: MutableIntState): Int = fpsState.intValue

fun setRecFpsValue(fpsState: MutableIntState, i: Int) {
    fpsState.intValue = i
}

fun recSideValue(sideState: MutableIntState): Int = sideState.intValue

fun setRecSideValue(sideState: MutableIntState, i: Int) {
    sideState.intValue = i
}

fun recCountdownValue(countdownState: MutableState<Boolean>): Boolean = countdownState.value

fun setRecCountdownValue(countdownState: MutableState<Boolean>, on: Boolean) {
    countdownState.value = on
}

fun recDevicesValue(devicesState: MutableState<List<CamDevice>>): List<CamDevice> = devicesState.value

private fun setRecDevicesValue(devicesState: MutableState<List<CamDevice>>, list: List<CamDevice>) {
    devicesState.value = list
}

fun recDeviceValue(deviceState: MutableState<CamDevice?>): CamDevice? = deviceState.value

fun setRecDeviceValue(deviceState: MutableState<CamDevice?>, camDevice: CamDevice?) {
    deviceState.value = camDevice
}

private fun recCamImgValue(camImgState: MutableState<ImageBitmap?>): ImageBitmap? = camImgState.value

private fun setRecCamImgValue(camImgState: MutableState<ImageBitmap?>, imageBitmap: ImageBitmap?) {
    camImgState.value = imageBitmap
}

/**
 * The result is what a DisposableEffect block returns, so its dispose action runs when that effect
 * leaves composition or restarts because its keys changed.
 */
private fun recordStudioSheetDisposable(engine: MocapEngine, scope: DisposableEffectScope): DisposableEffectResult =
    RecordStudioSheetOnDispose(engine)
