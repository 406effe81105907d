/*
 * Shows a floating panel that opens the first camera the backend lists, sends each new 3D pose
 * from the engine into MocapBridge.live for one actor, and draws the camera image mirrored. A loop
 * tied to display frames polls engine.snapshot and handles each snapshot once, updating the live
 * pose and the status text. The start and stop buttons change engine.recording and the local
 * recording flag together. Stopping turns the recorder's clip into a saved file attached to the
 * actor. Disposal releases the engine and removes the live entry.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorviren.jointo.icons.filled.FiberManualRecord
import com.dorviren.jointo.icons.filled.Stop
import com.dorviren.jointo.scene3d.MocapBridge
import com.dorviren.jointo.scene3d.mocap.Mocap3DEngine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Seçili 3B karakteri kamerayla canlı oynatan panel: önizleme + 3B poz canlı sürer, kaydı
 * başlat/bitir. Bitince kayıt bir hareket klibi olarak karaktere eklenir.
 * Kapatınca kamera bırakılır ([MocapBridge.live]'dan ek de kaldırılır).
 */
@Composable
fun Scene3DMocapPanel(state: EditorState, actorId: String, modifier: Modifier = Modifier) {
    val s = state.s3
    // The engine is created once per composition and reused across recompositions, so its recorder
    // and snapshot persist while the panel is shown.
    val engine = remember { Mocap3DEngine() }
    var status by remember { mutableStateOf(tr("Kamera açılıyor…")) }
    var recording by remember { mutableStateOf(false) }
    var frames by remember { mutableIntStateOf(0) }
    var img by remember { mutableStateOf<org.jetbrains.skia.Image?>(null) }

    // Runs when the panel leaves composition or actorId changes; the liveSeq bump is the signal to
    // readers of MocapBridge.live that the entry is gone.
    DisposableEffect(actorId) {
        onDispose {
            engine.dispose()
            MocapBridge.live.remove(actorId)
            MocapBridge.liveSeq++
        }
    }

    LaunchedEffect(actorId) {
        // The camera list is fetched off the UI thread; a null backend makes r null, which falls
        // through to the "camera not found" status.
        val r = withContext(Dispatchers.IO) { Cameras.backend?.list() }
        val dev = r?.devices?.firstOrNull()
        status = when {
            r?.denied == true -> tr("Kamera izni verilmedi. Sistem ayarlarından Jointo'ya kamera izni ver.")
            dev == null -> tr("Kamera bulunamadı.")
            else -> {
                engine.start(dev)
                tr("Kameranın karşısında tüm vücudun görünecek şekilde dur.")
            }
        }
        // hipRef is fixed from the first pose only: a root height of 1.02 is kept as 1.02, while
        // 0.2 (not above 0.3) falls back to 0.95.
        var hipRef = 0f
        var seen: Mocap3DEngine.Snapshot? = null
        while (isActive) {
            // Suspends until the next frame, so the loop runs once per display frame and yields
            // instead of spinning.
            withFrameNanos { }
            // A model error is written every frame, but a later pose in the same pass replaces it.
            engine.modelError?.let { status = trf("Poz modeli yüklenemedi: %s", it) }
            val snap = engine.snapshot
            // Uses reference comparison, so an unchanged snapshot object is not reapplied.
            if (snap !== seen && snap != null) {
                seen = snap
                img = snap.image
                val p = snap.pose
                if (p != null) {
                    if (hipRef <= 0f) hipRef = if (p.root.y.toFloat() > 0.3f) p.root.y.toFloat() else 0.95f
                    MocapBridge.live[actorId] = MocapBridge.toHumanPose(p, hipRef)
                    MocapBridge.liveSeq++
                    if (recording) frames = engine.recorder.size
                    status = if (recording) trf("Kaydediliyor: %d poz", frames)
                    else trf("Canlı · %.0f poz/sn", engine.poseFps)
                }
            }
        }
    }

    Column(
        modifier.width(280.dp).shadow(10.dp, RoundedCornerShape(16.dp))
            .clip(RoundedCornerShape(16.dp)).background(Color(0xFF1E1840)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Text(tr("Kamerayla canlandır (3B)"), Modifier.weight(1f), color = Color.White,
                fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
            // Close only clears s.mocapFor; releasing the camera is left to onDispose above.
            Icon(Icons.Default.Close, tr("Kapat"),
                Modifier.width(18.dp).aspectRatio(1f).clip(RoundedCornerShape(50))
                    .clickable { s.mocapFor = null }, tint = Color.White)
        }
        // Kameranın ne gördüğü (ayna).
        Canvas(Modifier.fillMaxWidth().aspectRatio(4f / 3f).clip(RoundedCornerShape(10.dp))
            .background(Color.Black)) {
            // Nothing is drawn until the first snapshot arrives.
            val iv = img ?: return@Canvas
            val c = drawContext.canvas; val sc = size.width / iv.width
            // Fit scale keeps aspect: for a 256x192 canvas and a 640x480 image, sc = 0.4, ss =
            // min(0.4, 0.4) = 0.4, so dw = 256 and dh = 192.
            val ss = kotlin.math.min(sc, size.height / iv.height)
            val dw = iv.width * ss; val dh = iv.height * ss
            c.nativeCanvas.save()
            // Translating to the right edge of the centered area and scaling x by -ss mirrors the
            // image. In the example, x = (256 + 256) / 2 = 256, so the flipped image spans 0 to
            // 256.
            c.nativeCanvas.translate((size.width + dw) / 2, (size.height - dh) / 2)
            c.nativeCanvas.scale(-ss, ss)
            c.nativeCanvas.drawImage(iv, 0f, 0f)
            c.nativeCanvas.restore()
        }
        Text(status, color = Color(0xFFD9D3F5), fontSize = 11.sp)

        if (!recording) {
            GradientButton(tr("Kaydı başlat"), Modifier.fillMaxWidth(), Icons.Default.FiberManualRecord,
                height = 38.dp, enabled = true) {
                // The recorder is cleared before recording is enabled, so an earlier take cannot
                // mix into the new clip.
                engine.recorder.clear(); engine.recording = true; recording = true; frames = 0
            }
        } else {
            GradientButton(tr("Kaydı bitir"), Modifier.fillMaxWidth(), Icons.Default.Stop,
                height = 38.dp, enabled = true) {
                // Recording is switched off before finish(), so the clip is built from the frames
                // gathered up to this point.
                engine.recording = false; recording = false
                val clip = engine.recorder.finish()
                val actor = state.project.scene3d?.actor(actorId)
                // A missing clip or actor, or a clip shorter than 0.2 s, only shows a message and
                // adds nothing.
                if (clip == null || actor == null || clip.duration < 0.2) {
                    state.message = tr("Kayıt çok kısa")
                } else {
                    // The clip is saved under the project id, and the returned file is what the
                    // actor's new clip refers to.
                    val file = MocapBridge.saveClip(state.project.id, clip)
                    state.s3AddMocapClip(actor, file,
                        duration = clip.duration.toFloat(), name = tr("Kamera kaydı"))
                    state.message = trf("Kamera kaydı eklendi: %.1f sn", clip.duration)
                }
            }
        }
        Text(tr("Kayıt, karaktere oynatma çubuğundan başlayan bir hareket klibi olarak eklenir; başka karakterlere de atanabilir."),
            color = Color(0xFF9F96C8), fontSize = 10.sp)
    }
}
