package com.dorviren.jointo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.outlined.Crop
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.LocalFireDepartment
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Monitor
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material.icons.outlined.Window
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun RecTriggerButton(films: FilmStore, compact: Boolean = false) {
    val scope = rememberCoroutineScope()
    val recording = RecControl.session != null
    val busy = RecControl.saving
    val cs = MaterialTheme.colorScheme
    // While recording, the button finishes the take and files it. Otherwise it opens the studio
    // sheet. Both are disabled while a take is being saved.
    if (recording) {
        Button(onClick = { Beeps.end(); scope.launch { RecControl.finish() } }, enabled = !busy,
            colors = ButtonDefaults.buttonColors(RecRed, Color.White),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = if (compact) 6.dp else 9.dp)) {
            Icon(Icons.Filled.Stop, null, Modifier.size(16.dp)); Spacer(Modifier.width(6.dp))
            Text(tr("Durdur"), fontWeight = FontWeight.SemiBold)
        }
    } else {
        TextButton(onClick = { CanvacUi.record = true }, enabled = !busy,
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.textButtonColors(contentColor = RecRed),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = if (compact) 6.dp else 9.dp)) {
            Icon(Icons.Filled.FiberManualRecord, null, Modifier.size(16.dp)); Spacer(Modifier.width(6.dp))
            Text(tr("Kaydet"), fontWeight = FontWeight.SemiBold)
        }
    }
}

/** The record red of the indicator's stop button. */
private val RecRed = Color(0xFFFF3B47)

/**
 * The recording studio sheet: holds the sheet's state (sources, capture choices read from and
 * saved to the "rec.*" preferences, camera devices and the live camera frame) and shows
 * [RecordStudioSheetContent] in a [WideSheet].
 */
@Composable
fun RecordStudioSheet(editor: EditorState?, films: FilmStore, onDismiss: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    val prefs = remember { Prefs.of("jointo") }

    val sources = remember { mutableStateOf<RecSources?>(null) }
    val reload = remember { mutableIntStateOf(0) }
    // Detection runs off the main thread and again each time the content bumps reload.
    LaunchedEffect(reload.intValue) { sources.value = withContext(Dispatchers.IO) { recSources() } }

    val screenOn = remember { mutableStateOf(true) }
    // Saved keys that no longer match an entry fall back to the whole screen and no camera.
    val mode = remember { mutableStateOf(RecMode.entries.firstOrNull { it.key == prefs.getString("rec.mode", null) } ?: RecMode.SCREEN) }
    val display = remember { mutableStateOf<RecDisplay?>(null) }
    val window = remember { mutableStateOf<RecWindow?>(null) }
    val cam = remember { mutableStateOf(RecCam.entries.firstOrNull { it.key == prefs.getString("rec.cam", null) } ?: RecCam.NONE) }
    val shape = remember { mutableStateOf(RecShape.CIRCLE) }
    val place = remember { mutableStateOf(OverlayPlace.BOTTOM_RIGHT) }
    val scale = remember { mutableFloatStateOf(0.30f) }
    val mic = remember { mutableStateOf(prefs.getBoolean("rec.mic", true)) }
    val fps = remember { mutableIntStateOf(prefs.getInt("rec.fps", 30)) }
    val side = remember { mutableIntStateOf(prefs.getInt("rec.side", 1920)) }
    val countdown = remember { mutableStateOf(true) }

    // Camera devices; the one saved for motion capture is preferred, else the first.
    val devices = remember { mutableStateOf<List<CamDevice>>(emptyList()) }
    val device = remember { mutableStateOf<CamDevice?>(null) }
    LaunchedEffect(Unit) {
        devices.value = withContext(Dispatchers.IO) { loadCamList().devices }
        device.value = devices.value.firstOrNull { it.id == prefs.getString("mocap.camera", null) } ?: devices.value.firstOrNull()
    }
    // The preview engine lives as long as the sheet and is closed when it leaves composition.
    val engine = remember { MocapEngine() }
    val camImg = remember { mutableStateOf<ImageBitmap?>(null) }
    DisposableEffect(Unit) { RecordStudioSheetOnDispose(engine) }
    // The real-camera bubble shows the chosen device live (about 15 frames a second); any other
    // camera choice releases the camera.
    LaunchedEffect(device.value, cam.value) {
        val d = device.value
        if (d != null && cam.value == RecCam.BUBBLE) {
            withContext(Dispatchers.IO) { engine.start(d) }
            while (isActive) { delay(66); camImg.value = engine.preview }
        } else {
            withContext(Dispatchers.IO) { engine.stopCamera() }
            camImg.value = null
        }
    }

    val picked = RecControl.picked
    // With the screen off only camera and sound are recorded. Window mode needs a chosen window
    // and region mode a picked rectangle.
    val canStart = when {
        !screenOn.value -> true
        mode.value == RecMode.SCREEN -> true
        mode.value == RecMode.WINDOW -> window.value != null
        else -> picked != null
    }

    WideSheet(tr("Kayıt stüdyosu"),
        tr("Ekranını, kameranı ve sesini kaydet; bitince film editöründe ayrı izler olarak açılır."),
        onDismiss, 980.dp) {
        RecordStudioSheetContent(
            sources, scope, reload, cs, screenOn, mode, display, window, picked, fps, side,
            cam, devices, device, shape, mic, countdown, place, scale, camImg,
            onDismiss, canStart, prefs, engine, films, editor,
        )
    }
}
