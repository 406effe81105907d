/*
 * Builds the chip rows of the recording sheet and starts a recording from the sheet's state. Each
 * chip row draws one SmallChip per enum entry or list item, marks it selected when it equals the
 * current state value, and writes that value back on click. startRecordingFromSheet saves some
 * choices to prefs, turns the state into a RecTarget and RecOpts, closes the engine, hands the
 * options to RecControl and then dismisses the sheet.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.awt.Rectangle

// Helpers of RecordStudioSheet: the chip rows (mode, display, camera, camera device, shape),
// the small state setters and the start action.
private fun onScreenOnChange(screenOn: MutableState<Boolean>, it: Boolean) = setRecScreenOnValue(screenOn, it)

@Composable
private fun FlowRowScope.RecModeChips(mode: MutableState<RecMode>) {
    RecMode.entries.forEach { m ->
        SmallChip(m.label, recModeValue(mode) == m, onClick = { setRecModeValue(mode, m) })
    }
}

/**
 * Chips are labelled with a 1-based index and the display size, and a chip counts as selected when
 * its display's id matches the chosen display's id.
 */
@Composable
private fun FlowRowScope.RecDisplayChips(s: RecSources?, display: MutableState<RecDisplay?>) {
    // Callers must pass non-null sources, since the !! throws on null.
    s!!.displays.forEachIndexed { i, d ->
        SmallChip(
            trf("Ekran %d (%d×%d)", i + 1, d.w, d.h),
            recDisplayValue(display)?.id == d.id,
            onClick = { setRecDisplayValue(display, d) }
        )
    }
}

private fun onRecWindowPick(w: RecWindow, window: MutableState<RecWindow?>) = setRecWindowValue(window, w)

private fun onFpsPick(f: Int, fps: MutableIntState) = setRecFpsValue(fps, f)

private fun onSidePick(v: Int, side: MutableIntState) = setRecSideValue(side, v)

@Composable
private fun FlowRowScope.RecCamChips(camMode: MutableState<RecCam>) {
    RecCam.entries.forEach { c ->
        SmallChip(c.label, recCamValue(camMode) == c, onClick = { setRecCamValue(camMode, c) })
    }
}

/**
 * Device names are cut to 24 characters for the label, and selection is matched by device id.
 */
@Composable
private fun FlowRowScope.CamDeviceChips(camDevices: MutableState<List<CamDevice>>, camDevice: MutableState<CamDevice?>) {
    recDevicesValue(camDevices).forEach { d ->
        SmallChip(
            d.name.take(24),
            recDeviceValue(camDevice)?.id == d.id,
            onClick = { setRecDeviceValue(camDevice, d) }
        )
    }
}

@Composable
private fun FlowRowScope.RecShapeChips(shape: MutableState<RecShape>) {
    RecShape.entries.forEach { sh ->
        SmallChip(sh.label, recShapeValue(shape) == sh, onClick = { setRecShapeValue(shape, sh) })
    }
}

private fun onMicChange(mic: MutableState<Boolean>, it: Boolean) = setRecMicValue(mic, it)

private fun onCountdownChange(countdown: MutableState<Boolean>, it: Boolean) = setRecCountdownValue(countdown, it)

private fun onPlaceChange(place: MutableState<OverlayPlace>, it: OverlayPlace) = setRecPlaceValue(place, it)

private fun onScaleChange(v: Float, scale: MutableFloatState) = setRecScaleValue(scale, v)

internal fun startRecordingFromSheet(
    prefs: Prefs, s: RecSources?, picked: Rectangle?, engine: MocapEngine, films: FilmStore, editor: EditorState?,
    onDismiss: () -> Unit,
    mode: MutableState<RecMode>, camMode: MutableState<RecCam>, mic: MutableState<Boolean>,
    fps: MutableIntState, side: MutableIntState, screenOn: MutableState<Boolean>,
    display: MutableState<RecDisplay?>, window: MutableState<RecWindow?>,
    camDevice: MutableState<CamDevice?>, shape: MutableState<RecShape>,
    place: MutableState<OverlayPlace>, scale: MutableFloatState,
    countdown: MutableState<Boolean>
) {
    // Only mode, camera, mic, fps and side are written to prefs here, and the other choices are
    // passed on only through the options.
    prefs.put("rec.mode", recModeValue(mode).key)
        .put("rec.cam", recCamValue(camMode).key)
        .put("rec.mic", recMicValue(mic))
        .put("rec.fps", recFpsValue(fps))
        .put("rec.side", recSideValue(side))
    // A null target means the screen is not recorded at all.
    val target = if (!recScreenOnValue(screenOn)) null else when (recModeValue(mode)) {
        RecMode.SCREEN -> RecTarget(recModeValue(mode), recDisplayValue(display))
        RecMode.WINDOW -> RecTarget(recModeValue(mode),
            window = recWindowValue(window),
            rect = recWindowValue(window)?.let { java.awt.Rectangle(it.x, it.y, it.w, it.h) })
        RecMode.REGION -> {
            // The display is the first one whose bounds contain the picked rectangle's top-left
            // corner. For example, a pick at (2000, 100) with displays at x=0 w=1920 and x=1920
            // w=2560 lands on the second display. If nothing matches or no rectangle was picked,
            // the chosen display is used.
            val d = s?.displays?.firstOrNull { d -> picked?.let { java.awt.Rectangle(d.x, d.y, d.w, d.h).contains(it.x, it.y) } == true } ?: recDisplayValue(display)
            RecTarget(recModeValue(mode), display = d, rect = picked)
        }
    }
    // The app's own windows are excluded unless the picked region is exactly the app's window.
    val excl = recModeValue(mode) != RecMode.REGION || picked != jointoWindowRect()
    val opts = RecOpts(target, recFpsValue(fps), recSideValue(side),
        mic = recMicValue(mic), micName = prefs.getString("voice.mic", null),
        cam = recCamValue(camMode), camDevice = recDeviceValue(camDevice),
        shape = recShapeValue(shape), place = recPlaceValue(place), scale = recScaleValue(scale),
        excludeSelf = excl)
    // The engine is closed before the recording begins, and the sheet is dismissed only after
    // begin returns.
    engine.close()
    // The countdown option sets the countdown to 3, and turning it off passes 0.
    RecControl.begin(opts, if (recCountdownValue(countdown)) 3 else 0, films, editor)
    onDismiss()
}
