/*
 * Runs a markerless capture session around a single Mocap3DEngine, and disposes of that engine
 * when the screen leaves composition. Cameras are listed once off the main thread and the first
 * one is started. A per-frame loop then copies the engine's errors and latest snapshot into
 * Compose state, keeps a short trail of root positions and writes the mirror, foot-lock and
 * smoothing toggles to the solver. Two canvases draw the camera image with its detection result
 * and a slowly turning stick figure. Below them, stats, device chips, toggles and a record button
 * save a finished clip as JSON under AppDirs.data.
 */
package com.dorviren.jointo.scene3d.mocap

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorviren.jointo.AppDirs
import com.dorviren.jointo.CamDevice
import com.dorviren.jointo.CamError
import com.dorviren.jointo.Cameras

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.sin

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

import org.jetbrains.skia.Rect

/**
 * Markerless capture screen: camera feed beside a 3D skeleton preview,
 * live stats, capture toggles and clip recording.
 */
@Composable
fun Mocap3DScreen() {
    // Remembered so that one engine lives across recompositions; the DisposableEffect below
    // disposes of it.
    val engine = remember { Mocap3DEngine() }
    // Null means listing has not finished yet, while an empty list means listing found no camera;
    // only the empty case shows "Kamera bulunamadı".
    val devices = remember { mutableStateOf<List<CamDevice>?>(null) }
    var device by remember { mutableStateOf<CamDevice?>(null) }
    var denied by remember { mutableStateOf(false) }
    // Frame time in nanoseconds, written every frame so that the turntable canvas keeps redrawing
    // even when no new snapshot arrives.
    val tick = remember { mutableLongStateOf(0L) }
    val snap = remember { mutableStateOf<Mocap3DEngine.Snapshot?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    var mirror by remember { mutableStateOf(false) }
    // Foot lock and smoothing default on.
    var footLock by remember { mutableStateOf(true) }
    var smoothing by remember { mutableStateOf(true) }
    var recording by remember { mutableStateOf(false) }
    var recCount by remember { mutableIntStateOf(0) }
    // A plain deque rather than state; the skeleton canvas copies it with toList while drawing, so
    // it is only seen again when snap or tick changes.
    val trail = remember { ArrayDeque<Vec3>() }
    // Seeded from the engine and re-read in the frame loop, because these engine fields are
    // polled, not observed.
    val camError = remember { mutableStateOf(engine.error) }
    val modelError = remember { mutableStateOf(engine.modelError) }

    DisposableEffect(Unit) {
        onDispose { engine.dispose() }
    }
    LaunchedEffect(Unit) {
        // List cameras once off the main thread, then start the first one.
        val list = withContext(Dispatchers.IO) { listCameras() }
        // A null result from listCameras leaves denied false and devices empty, so the status
        // reads as "no camera found".
        denied = list?.denied ?: false
        devices.value = list?.devices ?: emptyList()
        device = devices.value?.firstOrNull()
        // The engine is started only when at least one device exists.
        device?.let { engine.start(it) }
    }

    // Per-frame loop: pulls the latest snapshot, keeps the root trail and
    // pushes the toggles to the solver.
    LaunchedEffect(Unit) {
        while (isActive) {
            withFrameNanos { tick.value = it }
            camError.value = engine.error
            modelError.value = engine.modelError
            val s = engine.snapshot
            // This is a reference comparison, so the trail and recording count update only when
            // the engine publishes a new Snapshot object, never twice for the same frame.
            if (s !== snap.value) {
                snap.value = s
                s?.pose?.let { p ->
                    // Keep the last 240 root positions.
                    trail.addLast(p.root)
                    // Caps the trail at 240 entries; adding the 241st position drops the oldest
                    // one.
                    while (trail.size > 240) trail.removeFirst()
                }
                // While recording, the shown pose count follows the recorder size, and it changes
                // only on new snapshots.
                if (recording) recCount = engine.recorder.size
            }
            // The toggles are rewritten every frame, so a solver that appears after a device
            // switch still gets the current values; nothing is written while the source or solver
            // is null.
            engine.source?.solver?.apply {
                this.mirror = mirror
                this.footLock = footLock
                this.smoothing = smoothing
            }
        }
    }

    Column(
        Modifier.fillMaxSize().background(Color(0xFF0E0B1E)),
    ) {
        // Split view: camera feed | 3D skeleton
        Row(Modifier.weight(1f).fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
                Canvas(Modifier.fillMaxSize()) {
                    val s = snap.value
                    Mocap3DDraw.camera(drawContext.canvas.nativeCanvas, Rect.makeWH(size.width, size.height), s?.image, s?.result)
                }
                val err = camError.value
                // The first matching branch wins, so a model error hides any camera message, and
                // "Kişi aranıyor" shows only when a snapshot exists but has no result.
                val statusMsg = when {
                    modelError.value != null -> "Model yüklenemedi: ${modelError.value}"
                    denied -> "Kamera izni verilmedi. Sistem ayarlarından Jointo'ya kamera izni ver."
                    devices.value?.isEmpty() == true -> "Kamera bulunamadı."
                    err == CamError.DENIED -> "Kamera izni verilmedi."
                    err != null -> "Kamera açılamadı ($err)."
                    snap.value == null -> "Kamera açılıyor…"
                    snap.value?.result == null -> "Kişi aranıyor…"
                    else -> null
                }
                statusMsg?.let {
                    Text(it, color = Color.White, fontSize = 15.sp,
                        modifier = Modifier.align(Alignment.Center).padding(16.dp))
                }
            }
            Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
                Canvas(Modifier.fillMaxSize()) {
                    val s = snap.value
                    // Slow automatic turntable.
                    val yaw = 30.0 * sin(tick.value / 1e9 * 0.35)
                    // Before a solver exists, the figure is drawn with the default proportions.
                    val prop = engine.source?.solver?.prop ?: HumanoidProportions.DEFAULT
                    Mocap3DDraw.stick(drawContext.canvas.nativeCanvas, Rect.makeWH(size.width, size.height), s?.pose, prop, yaw, trail.toList())
                }
            }
        }

        // Stats + controls.
        Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
            val src = engine.source
            val p = snap.value?.pose

            // The Turkish locale formats with a decimal comma, so 12.34 prints as "12,3".
            fun f1(v: Float): String = String.format(Locale.forLanguageTag("tr"), "%.1f", v)
            // Converts the bone's local rotation angle to degrees and truncates toward zero (1.0
            // becomes 57), or shows "–" when the pose has no such bone.
            fun deg(pose: HumanoidPose, bone: String): String =
                pose.local[bone]?.let { Math.toDegrees(it.angle()).toInt().toString() } ?: "–"

            // Timings appear only once the engine has a source; until then the loading text is
            // shown.
            val stats = src?.let {
                "Kamera ${f1(engine.camFps)} fps · " +
                    "Poz ${f1(engine.poseFps)} fps · " +
                    "nokta modeli ${it.pose.variant} ${f1(it.lmMs)} ms · " +
                    "örnekleme ${f1(it.prepMs)} ms · algılayıcı ${f1(it.detMs)} ms · " +
                    "çözücü ${f1(it.solveMs)} ms · " +
                    "toplam ${f1(it.totalMs)} ms"
            } ?: "Model yükleniyor…"
            Text(stats, color = Color(0xFFDDDDF0), fontSize = 13.sp)
            if (p != null) {
                Text(
                    "Dirsek sol ${deg(p, "leftLowerArm")}° sağ ${deg(p, "rightLowerArm")}° · " +
                        "Diz sol ${deg(p, "leftLowerLeg")}° sağ ${deg(p, "rightLowerLeg")}° · " +
                        "Kök (${f1(p.root.x.toFloat())}, ${f1(p.root.y.toFloat())}, ${f1(p.root.z.toFloat())}) m · " +
                        "Temas sol ${if (p.contacts.first) "var" else "yok"}, sağ ${if (p.contacts.second) "var" else "yok"}",
                    color = Color(0xFFB8B8D0), fontSize = 13.sp,
                )
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Device chips are shown only when there is more than one camera; picking one
                // stores it and restarts the engine on it.
                devices.value?.takeIf { it.size > 1 }?.forEach { d ->
                    FilterChip(selected = d == device, onClick = { device = d; engine.start(d) }, label = { Text(d.name) })
                }
                FilterChip(selected = mirror, onClick = { mirror = !mirror }, label = { Text("Ayna") })
                FilterChip(selected = footLock, onClick = { footLock = !footLock }, label = { Text("Ayak kilidi") })
                FilterChip(selected = smoothing, onClick = { smoothing = !smoothing }, label = { Text("Yumuşatma") })
                // Shown when permission was denied at listing or the engine itself reports DENIED.
                if (denied || camError.value == CamError.DENIED) {
                    Button({ Cameras.openPrivacySettings() }) { Text("Gizlilik ayarları") }
                }
                Button({
                    // The recorder is cleared before engine recording turns on, so the clip starts
                    // empty, and any earlier save message is cleared.
                    if (!recording) {
                        engine.recorder.clear()
                        engine.recording = true
                        recording = true
                        message = null
                    } else {
                        engine.recording = false
                        recording = false
                        // Engine recording is switched off before finish() so that no frames are
                        // added while the clip is built; a null clip is reported as too short.
                        val clip = engine.recorder.finish()
                        // Directory creation and the write run inside runCatching, so an I/O
                        // failure becomes a message instead of an exception; the file name is
                        // stamped down to the second.
                        message = if (clip == null) "Kayıt çok kısa." else runCatching {
                            val dir = File(AppDirs.data, "mocap3d").apply { mkdirs() }
                            val file = File(dir, "kayit-${SimpleDateFormat("yyyyMMdd-HHmmss").format(Date())}.json")
                            file.writeText(clip.toJson().toString(1))
                            "Kaydedildi: ${file.absolutePath} (${"%.1f".format(clip.duration)} sn, ${clip.keyCount} anahtar)"
                        }.getOrElse { "Kaydedilemedi: $it" }
                    }
                }) { Text(if (recording) "Durdur ($recCount poz)" else "Kayda başla") }
                // The message stays visible until the next recording starts.
                message?.let { Text(it, color = Color(0xFF9EE493), fontSize = 12.sp) }
            }
        }
    }
}
