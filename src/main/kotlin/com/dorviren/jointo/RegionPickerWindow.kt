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
    // Clearing RecControl.picking removes this composable from composition, which also closes the
    // window below.
    if (!RecControl.picking) return
    // Screen bounds are read once per entry into picking; if the AWT query throws or yields null,
    // a fixed 1440x900 rectangle at the origin is used instead.
    val b: Rectangle = remember { runCatching { java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration.bounds }.getOrNull() ?: Rectangle(0, 0, 1440, 900) }
    val ws: WindowState = rememberWindowState(position = WindowPosition(b.x.dp, b.y.dp), size = DpSize(b.width.dp, b.height.dp))
    // a holds the drag start corner and c the current pointer corner; both stay null until the
    // first drag begins, so no selection box is drawn before that.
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
        // Runs once per window so key events, including Escape, reach this window without a prior
        // click.
        LaunchedEffect(Unit) { requestAwtFocus(window, raise = true) }
        // The translucent black layer dims the screen while leaving it visible through the
        // transparent window.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.32f))) {
            Text(tr("Sürükleyerek çekim bölgesi çiz — esc iptal"), color = Color.White, modifier = Modifier.align(Alignment.TopCenter).padding(top = 18.dp))
            // Keyed on b so the gesture detector restarts only if the screen bounds change.
            // The drag's end sets RecControl.picked (in screen units) and ends picking.
            Box(Modifier.fillMaxSize().pointerInput(b, remember(b) { RegionPickerDragHandler(a, c, b) }))
            // Reading both states here makes this block recompose whenever either corner changes.
            val aa = a.value; val cc = c.value
            if (aa != null && cc != null) {
                val p1 = aa.x.toInt(); val p2 = aa.y.toInt(); val p3 = cc.x.toInt(); val p4 = cc.y.toInt()
                // Normalizes the two corners so dragging in any direction yields a non-negative
                // size; e.g. start (300,200) and current (100,50) give Rectangle(100, 50, 200,
                // 150).
                val r = Rectangle(minOf(p1, p3), minOf(p2, p4), kotlin.math.abs(p3 - p1), kotlin.math.abs(p4 - p2))
                Box(Modifier.offset { IntOffset(r.x, r.y) }.size(r.width.dp, r.height.dp).border(2.dp, JointoPurple))
            }
        }
    }
}

/**
 * Each getter/setter pair below reads or writes a single state holder; a write causes composables
 * that read that holder to recompose.
 */
private fun recordStudioSheetLambda2(sourcesDelegate: MutableState<RecSources>): RecSources = sourcesDelegate.value

private fun recordStudioSheetLambda3(sourcesDelegate: MutableState<RecSources>, sources: RecSources) {
    sourcesDelegate.value = sources
}

/**
 * Unlike its neighbours this pair is public, so code outside this file can read and bump the
 * reload counter.
 */
fun recordStudioSheetLambda5(reloadDelegate: MutableIntState): Int = reloadDelegate.intValue

fun recordStudioSheetLambda6(reloadDelegate: MutableIntState, i: Int) {
    reloadDelegate.intValue = i
}

fun recordStudioSheetLambda9(screenOnDelegate: MutableState<Boolean>): Boolean = screenOnDelegate.value

fun recordStudioSheetLambda10(screenOnDelegate: MutableState<Boolean>, z: Boolean) {
    screenOnDelegate.value = z
}

fun recordStudioSheetLambda12(modeDelegate: MutableState<RecMode>): RecMode = modeDelegate.value

fun recordStudioSheetLambda13(modeDelegate: MutableState<RecMode>, recMode: RecMode) {
    modeDelegate.value = recMode
}

fun recordStudioSheetLambda15(displayDelegate: MutableState<RecDisplay?>): RecDisplay? = displayDelegate.value

fun recordStudioSheetLambda16(displayDelegate: MutableState<RecDisplay?>, recDisplay: RecDisplay?) {
    displayDelegate.value = recDisplay
}

fun recordStudioSheetLambda18(windowDelegate: MutableState<RecWindow?>): RecWindow? = windowDelegate.value

fun recordStudioSheetLambda19(windowDelegate: MutableState<RecWindow?>, recWindow: RecWindow?) {
    windowDelegate.value = recWindow
}

fun recordStudioSheetLambda21(camDelegate: MutableState<RecCam>): RecCam = camDelegate.value

fun recordStudioSheetLambda22(camDelegate: MutableState<RecCam>, recCam: RecCam) {
    camDelegate.value = recCam
}

fun recordStudioSheetLambda24(shapeDelegate: MutableState<RecShape>): RecShape = shapeDelegate.value

fun recordStudioSheetLambda25(shapeDelegate: MutableState<RecShape>, recShape: RecShape) {
    shapeDelegate.value = recShape
}

fun recordStudioSheetLambda27(placeDelegate: MutableState<OverlayPlace>): OverlayPlace = placeDelegate.value

fun recordStudioSheetLambda28(placeDelegate: MutableState<OverlayPlace>, overlayPlace: OverlayPlace) {
    placeDelegate.value = overlayPlace
}

fun recordStudioSheetLambda30(scaleDelegate: MutableFloatState): Float = scaleDelegate.floatValue

fun recordStudioSheetLambda31(scaleDelegate: MutableFloatState, f: Float) {
    scaleDelegate.floatValue = f
}

fun recordStudioSheetLambda33(micDelegate: MutableState<Boolean>): Boolean = micDelegate.value

fun recordStudioSheetLambda34(micDelegate: MutableState<Boolean>, z: Boolean) {
    micDelegate.value = z
}

fun recordStudioSheetLambda36(fpsDelegate: MutableIntState): Int = fpsDelegate.intValue

fun recordStudioSheetLambda37(fpsDelegate: MutableIntState, i: Int) {
    fpsDelegate.intValue = i
}

fun recordStudioSheetLambda39(sideDelegate: MutableIntState): Int = sideDelegate.intValue

fun recordStudioSheetLambda40(sideDelegate: MutableIntState, i: Int) {
    sideDelegate.intValue = i
}

fun recordStudioSheetLambda42(countdownDelegate: MutableState<Boolean>): Boolean = countdownDelegate.value

fun recordStudioSheetLambda43(countdownDelegate: MutableState<Boolean>, z: Boolean) {
    countdownDelegate.value = z
}

fun recordStudioSheetLambda45(devicesDelegate: MutableState<List<CamDevice>>): List<CamDevice> = devicesDelegate.value

private fun recordStudioSheetLambda46(devicesDelegate: MutableState<List<CamDevice>>, list: List<CamDevice>) {
    devicesDelegate.value = list
}

fun recordStudioSheetLambda48(deviceDelegate: MutableState<CamDevice?>): CamDevice? = deviceDelegate.value

fun recordStudioSheetLambda49(deviceDelegate: MutableState<CamDevice?>, camDevice: CamDevice?) {
    deviceDelegate.value = camDevice
}

private fun recordStudioSheetLambda53(camImgDelegate: MutableState<ImageBitmap?>): ImageBitmap? = camImgDelegate.value

private fun recordStudioSheetLambda54(camImgDelegate: MutableState<ImageBitmap?>, imageBitmap: ImageBitmap?) {
    camImgDelegate.value = imageBitmap
}

/**
 * The scope parameter is not read; the returned result is built only from engine.
 */
private fun recordStudioSheetLambda55_0(engine: MocapEngine, scope: DisposableEffectScope): DisposableEffectResult =
    RecordStudioSheetOnDispose(engine)
