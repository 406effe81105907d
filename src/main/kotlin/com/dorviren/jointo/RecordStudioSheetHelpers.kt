package com.dorviren.jointo

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.awt.Rectangle

// Helpers of RecordStudioSheet: the chip rows (mode, display, camera, camera device, shape),
// the small state setters and the start action.
private fun recordStudioSheetLambda58_1_0_0(screenOn: MutableState<Boolean>, it: Boolean) = recordStudioSheetLambda10(screenOn, it)

@Composable
private fun FlowRowScope.recordStudioSheetLambda58_1_0_1(mode: MutableState<RecMode>) {
    RecMode.entries.forEach { m ->
        SmallChip(m.label, recordStudioSheetLambda12(mode) == m, onClick = { recordStudioSheetLambda13(mode, m) })
    }
}

@Composable
private fun FlowRowScope.recordStudioSheetLambda58_1_0_2(s: RecSources?, display: MutableState<RecDisplay?>) {
    // Sources must be non-null whenever this row is composed, or the call throws.
    s!!.displays.forEachIndexed { i, d ->
        SmallChip(
            trf("Ekran %d (%d×%d)", i + 1, d.w, d.h),
            recordStudioSheetLambda15(display)?.id == d.id,
            onClick = { recordStudioSheetLambda16(display, d) }
        )
    }
}

private fun recordStudioSheetLambda58_1_0_3_0_0_0(w: RecWindow, window: MutableState<RecWindow?>) = recordStudioSheetLambda19(window, w)

private fun recordStudioSheetLambda58_1_0_5_0_0_0(f: Int, fps: MutableIntState) = recordStudioSheetLambda37(fps, f)

private fun recordStudioSheetLambda58_1_0_6_0_0_0(v: Int, side: MutableIntState) = recordStudioSheetLambda40(side, v)

@Composable
private fun FlowRowScope.recordStudioSheetLambda58_1_0_7(camMode: MutableState<RecCam>) {
    RecCam.entries.forEach { c ->
        SmallChip(c.label, recordStudioSheetLambda21(camMode) == c, onClick = { recordStudioSheetLambda22(camMode, c) })
    }
}

@Composable
private fun FlowRowScope.recordStudioSheetLambda58_1_0_8(camDevices: MutableState<List<CamDevice>>, camDevice: MutableState<CamDevice?>) {
    // Device names are cut to 24 characters to keep the chips short.
    recordStudioSheetLambda45(camDevices).forEach { d ->
        SmallChip(
            d.name.take(24),
            recordStudioSheetLambda48(camDevice)?.id == d.id,
            onClick = { recordStudioSheetLambda49(camDevice, d) }
        )
    }
}

@Composable
private fun FlowRowScope.recordStudioSheetLambda58_1_0_9(shape: MutableState<RecShape>) {
    RecShape.entries.forEach { sh ->
        SmallChip(sh.label, recordStudioSheetLambda24(shape) == sh, onClick = { recordStudioSheetLambda25(shape, sh) })
    }
}

private fun recordStudioSheetLambda58_1_0_10_0(mic: MutableState<Boolean>, it: Boolean) = recordStudioSheetLambda34(mic, it)

private fun recordStudioSheetLambda58_1_0_11_0(countdown: MutableState<Boolean>, it: Boolean) = recordStudioSheetLambda43(countdown, it)

private fun recordStudioSheetLambda58_1_1_0_0(place: MutableState<OverlayPlace>, it: OverlayPlace) = recordStudioSheetLambda28(place, it)

private fun recordStudioSheetLambda58_1_1_1_0_0_0(v: Float, scale: MutableFloatState) = recordStudioSheetLambda31(scale, v)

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
    // Only mode, camera mode, mic, fps and side are saved; display, window, shape, overlay place,
    // scale and countdown are not.
    prefs.put("rec.mode", recordStudioSheetLambda12(mode).key)
        .put("rec.cam", recordStudioSheetLambda21(camMode).key)
        .put("rec.mic", recordStudioSheetLambda33(mic))
        .put("rec.fps", recordStudioSheetLambda36(fps))
        .put("rec.side", recordStudioSheetLambda39(side))
    // When screen capture is off the target is null, whatever mode is selected.
    val target = if (!recordStudioSheetLambda9(screenOn)) null else when (recordStudioSheetLambda12(mode)) {
        RecMode.SCREEN -> RecTarget(recordStudioSheetLambda12(mode), recordStudioSheetLambda15(display))
        RecMode.WINDOW -> RecTarget(recordStudioSheetLambda12(mode),
            window = recordStudioSheetLambda18(window),
            rect = recordStudioSheetLambda18(window)?.let { java.awt.Rectangle(it.x, it.y, it.w, it.h) })
        RecMode.REGION -> {
            // Chooses the display that contains the picked region's top-left corner; if nothing is
            // picked or no display contains that point, the display chosen in the sheet is used.
            val d = s?.displays?.firstOrNull { d -> picked?.let { java.awt.Rectangle(d.x, d.y, d.w, d.h).contains(it.x, it.y) } == true } ?: recordStudioSheetLambda15(display)
            RecTarget(recordStudioSheetLambda12(mode), display = d, rect = picked)
        }
    }
    // The app's own windows are excluded unless the picked region is exactly the app's window.
    val excl = recordStudioSheetLambda12(mode) != RecMode.REGION || picked != jointoWindowRect()
    // The preferred microphone comes from the "voice.mic" preference and may be null.
    val opts = RecOpts(target, recordStudioSheetLambda36(fps), recordStudioSheetLambda39(side),
        mic = recordStudioSheetLambda33(mic), micName = prefs.getString("voice.mic", null),
        cam = recordStudioSheetLambda21(camMode), camDevice = recordStudioSheetLambda48(camDevice),
        shape = recordStudioSheetLambda24(shape), place = recordStudioSheetLambda27(place), scale = recordStudioSheetLambda30(scale),
        excludeSelf = excl)
    // The engine is closed before the recording begins and before the sheet is dismissed.
    engine.close()
    // A countdown of 3 when enabled, otherwise 0 so recording starts at once.
    RecControl.begin(opts, if (recordStudioSheetLambda42(countdown)) 3 else 0, films, editor)
    onDismiss()
}
