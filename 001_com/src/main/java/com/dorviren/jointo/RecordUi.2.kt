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
import kotlinx.coroutines.withContext

@Composable
fun RecTriggerButton(films: FilmStore, compact: Boolean = false) {
    val busy by AppState.busy.collectAsState()
    val recording by RecControl.recording.collectAsState()
    val cs = MaterialTheme.colorScheme
    // While recording, the button stops the capture. Otherwise it opens the studio sheet, and it
    // is disabled while the app is busy.
    if (recording) {
        Button(onClick = { RecControl.stop() }, colors = ButtonDefaults.buttonColors(destructive, Color.White),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = if (compact) 6.dp else 9.dp)) {
            Icon(Icons.Filled.Stop, null, Modifier.size(16.dp)); Spacer(Modifier.width(6.dp))
            Text(tr("Durdur"), fontWeight = FontWeight.SemiBold)
        }
    } else {
        TextButton(onClick = { RecControl.sheetOpen.value = true }, enabled = !busy,
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.textButtonColors(contentColor = destructive),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = if (compact) 6.dp else 9.dp)) {
            Icon(Icons.Filled.FiberManualRecord, null, Modifier.size(16.dp)); Spacer(Modifier.width(6.dp))
            Text(tr("Kaydet"), fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
fun RecordStudioSheet(editor: EditorState?, films: FilmStore, onDismiss: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    val prefs = remember { Prefs.of("jointo") }

    var sources by remember { mutableStateOf<RecSources?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    // Detection runs off the main thread and reruns each time the refresh icon bumps reload.
    LaunchedEffect(reload) { sources = withContext(Dispatchers.IO) { RecSources.detect() } }

    // ── ayarlar (tercihlerden) ──
    var screenOn by remember { mutableStateOf(true) }
    // The saved mode key is matched against RecMode keys. An unknown or stale value falls back to
    // SCREEN.
    var mode by remember { mutableStateOf(RecMode.entries.firstOrNull { it.key == prefs.getString("rec.mode", "screen") } ?: RecMode.SCREEN) }
    var display by remember { mutableStateOf<RecDisplay?>(null) }
    var window by remember { mutableStateOf<Any?>(null) }
    // The saved camera key falls back to BUBBLE when it no longer matches any RecCam.
    var cam by remember { mutableStateOf(RecCam.entries.firstOrNull { it.key == prefs.getString("rec.cam", "camera") } ?: RecCam.BUBBLE) }
    var shape by remember { mutableStateOf(RecShape.CIRCLE) }
    var place by remember { mutableStateOf(OverlayPlace.BOTTOM_RIGHT) }
    var scale by remember { mutableFloatStateOf(0.30f) }
    var mic by remember { mutableStateOf(prefs.getBoolean("rec.mic", true)) }
    var fps by remember { mutableIntStateOf(prefs.getInt("rec.fps", 30)) }
    var side by remember { mutableIntStateOf(prefs.getInt("rec.side", 1920)) }
    var countdown by remember { mutableStateOf(true) }

    // ── motion-capture kamera önizlemesi (PiP için canlı kamera karesi) ──
    var devices by remember { mutableStateOf<List<CamDevice>>(emptyList()) }
    var device by remember { mutableStateOf<CamDevice?>(null) }
    LaunchedEffect(Unit) {
        devices = withContext(Dispatchers.IO) { loadDevices() }
        // Prefers the camera saved under "mocap.camera" and falls back to the first device. It
        // stays null when no camera is found.
        device = devices.firstOrNull { it.id == prefs.getString("mocap.camera", null) } ?: devices.firstOrNull()
    }
    val engine = remember { MocapEngine() }
    var camImg by remember { mutableStateOf<ImageBitmap?>(null) }
    // The engine outlives recompositions through remember, so it is closed only when the sheet is
    // removed.
    DisposableEffect(Unit) { onDispose { engine.close() } }
    // Keyed on device and cam, so changing either cancels the running preview loop and starts this
    // block again. With a device and a camera mode it starts the preview. Otherwise it calls
    // start() and clears the frame, so the bubble shows nothing.
    LaunchedEffect(device, cam) {
        val d = device
        if (d != null && cam != RecCam.NONE) {
            withContext(Dispatchers.IO) { engine.startPreview(d) }
            // Copies the engine's latest frame about every 66 ms, roughly 15 frames per second.
            // isActive ends the loop when the keys change or the sheet leaves composition.
            while (isActive) { delay(66); camImg = engine.preview }
        } else { withContext(Dispatchers.IO) { engine.start() }; camImg = null }
    }

    // kaynaklar gelince varsayılan ekran
    LaunchedEffect(sources) {
        val s = sources ?: return@LaunchedEffect
        // Fills in a display only when none is chosen, so a refresh keeps the user's pick.
        if (display == null) display = s.displays.firstOrNull()
    }

    val picked = RecControl.picked
    // With the screen off, only camera and sound are recorded, so no source has to be picked.
    // Screen mode always has a target. Window mode needs a chosen window, and region mode needs a
    // picked rectangle.
    val canStart = when {
        !screenOn -> true
        mode == RecMode.SCREEN -> true
        mode == RecMode.WINDOW -> window != null
        else -> picked != null
    }

    WideSheet(tr("Kayıt stüdyosu"),
        tr("Ekranını, kameranı ve sesini kaydet; bitince film editöründe ayrı izler olarak açılır."),
        onDismiss, 980.dp) {
        Row(Modifier.fillMaxWidth()) {
            // ── sol: kaynak rayı ──
            Column(Modifier.width(232.dp).background(cs.surfaceContainer).padding(vertical = 10.dp)) {
                SourceBlock("Ekran", Icons.Outlined.Monitor, screenOn, { screenOn = !screenOn }, cs, extraRight = {
                    Icon(Icons.Outlined.Refresh, null, tint = cs.onSurfaceVariant,
                        modifier = Modifier.size(16.dp).tdoPointer().tdoClick { reload++ })
                }) {
                    SegRow(listOf("all" to "Ekran", "window" to "Pencere", "region" to "Bölge"),
                        RecMode.entries.indexOf(mode)) { mode = RecMode.entries[it] }
                    if (mode == RecMode.WINDOW) {
                        var ex by remember { mutableStateOf(false) }
                        Box {
                            PickerBtn(window?.toString() ?: "Pencere seç…",
                                sources?.windows?.isEmpty() == true, cs) { ex = true }
                            // The selected index is -1 when no window is chosen or the chosen one
                            // is missing from a refreshed list.
                            SelectMenu(ex, { ex = false }, sources?.windows ?: emptyList(), window?.let { sources?.windows?.indexOf(it) } ?: -1,
                                { it.toString() }, { window = sources?.windows?.getOrNull(it); ex = false })
                        }
                    } else if (mode == RecMode.REGION) {
                        PickerBtn(if (picked != null) "${picked.width}×${picked.height}" else "Bölge seç",
                            picked == null, cs) { RegionPicker.pick { RecControl.picked = it } }
                    } else {
                        var ex by remember { mutableStateOf(false) }
                        Box {
                            PickerBtn(display?.name ?: "Ekran seç…", sources?.displays?.isEmpty() == true, cs) { ex = true }
                            SelectMenu(ex, { ex = false }, sources?.displays ?: emptyList(), display?.let { sources?.displays?.indexOf(it) } ?: -1,
                                { it.name }, { display = sources?.displays?.getOrNull(it); ex = false })
                        }
                    }
                }
                // Switching the camera off stores NONE, which the preview effect also watches.
                SourceBlock("Kamera", Icons.Outlined.Videocam, cam != RecCam.NONE, { cam = if (cam == RecCam.NONE) cam.ifNone() else RecCam.NONE }, cs) {
                    // The segment index and RecCam.entries share one list, so the labels always
                    // follow the enum order.
                    SegRow(RecCam.entries.map { it to it.label }, RecCam.entries.indexOf(cam)) { cam = RecCam.entries[it] }
                    var ex by remember { mutableStateOf(false) }
                    Box {
                        PickerBtn(device?.name ?: "Kamera seç…", devices.isEmpty(), cs) { ex = true }
                        SelectMenu(ex, { ex = false }, devices, devices.indexOf(device), { it.name }, { device = devices.getOrNull(it); ex = false })
                    }
                }
                SourceBlock("Mikrofon", Icons.Outlined.Mic, mic, { mic = !mic }, cs) {
                    Text(tr("Sistem sesi + mikrofon miksi"), fontSize = 12.sp, color = cs.onSurfaceVariant)
                }
            }
            Box(Modifier.width(1.dp).fillMaxHeight().background(cs.shade(0.06f)))

            // ── orta: önizleme ──
            Column(Modifier.weight(1f).padding(16.dp)) {
                Box(Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(12.dp)).background(Color(0xFF101126)),
                    contentAlignment = Alignment.Center) {
                    // Order matters here. The window and region panes come before the screen-off
                    // check, so they show even when the screen source is off. The spinner appears
                    // only while detection is still running.
                    when {
                        mode == RecMode.WINDOW -> HintPane(Icons.Outlined.Window, "Pencere önizlemesi yok", "Pencere anlık görüntüyle yakalanır", Color.White)
                        mode == RecMode.REGION && picked != null -> HintPane(Icons.Outlined.Crop, "${picked.width}×${picked.height} bölge", "Başlat ile bölgeyi yakalamaya başla", Color.White)
                        mode == RecMode.REGION -> PickerBtn2(Icons.Outlined.Crop, "Yakalanacak bölgeyi seç") { RegionPicker.pick { RecControl.picked = it } }
                        !screenOn -> HintPane(Icons.Outlined.Image, "Önizleme kapalı", "Ekran kaydedilmeyecek — yalnız kamera/ses", Tk.N400)
                        sources == null -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp, modifier = Modifier.size(24.dp)) }
                        // Shows the detection error when there is one, with a fixed hint as a
                        // fallback.
                        sources?.captureOk != true -> HintPane(Icons.Outlined.Image, "Ekran yakalama başlatılamadı", sources?.captureErr ?: "PipeWire/xdg-desktop-portal gerekli", destructive)
                        else -> {
                            Box(Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center) {
                                Image(sources!!.image, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                            }
                        }
                    }
                    Row(Modifier.align(Alignment.TopStart).padding(10.dp)
                        .shadow(2.dp, RoundedCornerShape(8.dp)).background(cs.surfaceContainerLowest, RoundedCornerShape(8.dp)).padding(7.dp, 5.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(7.dp).background(ok, RoundedCornerShape(50)))
                        Spacer(Modifier.width(6.dp))
                        Text("hw: nvenc · gl", fontFamily = FontFamily.Monospace, fontSize = 10.5.sp, color = cs.onSurfaceVariant)
                    }
                    Text(sources?.let { "${it.w}×${it.h} · $fps fps" } ?: "", fontFamily = FontFamily.Monospace, fontSize = 10.5.sp,
                        color = Color.White.copy(0.7f), modifier = Modifier.align(Alignment.BottomStart).padding(10.dp).background(Color.Black.copy(0.32f), RoundedCornerShape(6.dp)).padding(5.dp, 3.dp))
                }
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(9.dp).background(destructive, RoundedCornerShape(50)))
                    Spacer(Modifier.width(8.dp))
                    Text("${sources?.w ?: "—"} × ${sources?.h ?: "—"} , $fps fps", fontFamily = FontFamily.Monospace, fontSize = 12.sp, color = cs.onSurfaceVariant)
                    Spacer(Modifier.weight(1f))
                    Text(tr("Video ekranıyla aynı boyutta üretilir (en-boy korunur)."), fontSize = 11.sp, color = cs.onSurfaceVariant.copy(0.7f))
                }
            }
            Box(Modifier.width(1.dp).fillMaxHeight().background(cs.shade(0.06f)))

            // ── sağ: ayarlar ──
            Column(Modifier.width(252.dp).verticalScroll(rememberScrollState()).padding(16.dp)) {
                Field("Görüntü boyutu") { SizeDd(side, cs) { side = it } }
                // indexOf gives -1 when the saved fps is not 24, 30 or 60. A tap always stores one
                // of those three values.
                Field("Kare hızı") { SegRow(listOf(24 to "24", 30 to "30", 60 to "60"), listOf(24, 30, 60).indexOf(fps)) { fps = listOf(24, 30, 60)[it] } }
                Spacer(Modifier.height(6.dp))
                ChRow(Icons.Outlined.LocalFireDepartment, "Geri sayım", "3 saniye sonra başla", countdown, cs) { countdown = !countdown }
                Spacer(Modifier.height(14.dp))
                Text(tr("Kamera balonu"), fontSize = 10.5.sp, letterSpacing = 0.8.sp, fontWeight = FontWeight.SemiBold, color = cs.onSurfaceVariant)
                Text("Görünüm ve konum için: kamera sütunundaki kendi aracı — orada açılınca burada gizlenir.",
                    fontSize = 11.sp, color = cs.onSurfaceVariant.copy(0.7f))
            }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.weight(1f))
            FootBtn(tr("İptal"), outlined = true) { onDismiss() }
            FootBtn(tr("Başlat"), icon = Icons.Filled.FiberManualRecord, danger = true, enabled = canStart) {
                onDismiss()
                RecControl.startRecord(editor, films, CaptureConfig(
                    screen = sources?.captureOk == true && screenOn, mode = mode, all = display, win = window,
                    cam = if (cam != RecCam.NONE) cam else null, shape = shape, place = place, scale = scale,
                    mic = mic, fps = fps, size = side * sources!!.h / sources!!.w.coerceAtLeast(1), countdown = countdown,
                ))
            }
        }
    }
}
