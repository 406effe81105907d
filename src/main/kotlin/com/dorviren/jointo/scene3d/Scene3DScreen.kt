/*
 * Builds a screen that drives a long-lived render loop and shows its output with a timing readout
 * and three toggle chips. A single LaunchedEffect owns the loop: it waits for loading, then on
 * each vsync copies the chip states into the demo, renders a frame sized to the canvas and swaps
 * it into `layer`. The Canvas reads `layer` and `tick`, so every swap triggers a redraw. `size`
 * flows the other way, from the Canvas's onSizeChanged into the loop. Any load or render failure
 * is stored in `failed`, which replaces the timing text and stops the loop.
 */
package com.dorviren.jointo.scene3d

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image

/**
 * Experimental 3D scene screen. Renders [Scene3DDemo] off-screen on the
 * [Gl3D] dispatcher and presents each frame in a Compose Canvas.
 */
@Composable
fun Scene3DScreen() {
    // Remembered so the loop, the Canvas and the HUD all share one demo across recompositions.
    val demo = remember { Scene3DDemo() }
    var size by remember { mutableStateOf(IntSize.Zero) }
    var layer by remember { mutableStateOf<Image?>(null) }
    var tick by remember { mutableIntStateOf(0) }
    var hud by remember { mutableStateOf("3B bağlamı hazırlanıyor…") }
    var failed by remember { mutableStateOf<String?>(null) }
    // Environment variables only set the initial modes; they stay interactive afterwards.
    var night by remember { mutableStateOf(System.getenv("JOINTO_SCENE3D_NIGHT") == "1") }
    // A camera that follows the car instead of orbiting.
    // JOINTO_SCENE3D_CAM=follow starts in that mode.
    var follow by remember { mutableStateOf(System.getenv("JOINTO_SCENE3D_CAM") == "follow") }
    // Freeze the animation clock while paused.
    var paused by remember { mutableStateOf(false) }

    // Render loop: load on the IO dispatcher, then produce one frame per vsync.
    // The off-screen size tracks the canvas, capped at 2560 px on the longer side.
    LaunchedEffect(Unit) {
        // A non-null result is an error message; the loop never starts and the badge shows it
        // instead.
        val loadError = withContext(Dispatchers.IO) { scene3DScreenErr(demo) }
        if (loadError != null) {
            failed = loadError
            return@LaunchedEffect
        }
        // Animation time is measured from here minus `pausedTotal`, so resuming continues where
        // the pause began instead of jumping ahead.
        val start = System.nanoTime()
        var pausedAt = 0L
        var pausedTotal = 0L
        var frames = 0
        var n = 0
        var winStart = System.nanoTime()
        var glSum = 0.0
        var readSum = 0.0
        var totalSum = 0.0
        var w = 0
        var h = 0
        // Replaced images are closed only a few frames later, once the Canvas
        // can no longer be drawing them.
        val retired = ArrayDeque<Pair<Int, Image>>()
        try {
            while (true) {
                // Suspends until the next frame, which limits the loop to one render per vsync.
                withFrameNanos { }
                if (paused) {
                    // `pausedAt` is 0 while running; the first paused frame stamps it, and the
                    // first unpaused frame adds the elapsed pause to `pausedTotal`.
                    if (pausedAt == 0L) pausedAt = System.nanoTime()
                    continue
                } else if (pausedAt != 0L) {
                    pausedTotal += System.nanoTime() - pausedAt
                    pausedAt = 0L
                }
                // Skips frames until the Canvas has reported a real size.
                if (size.width <= 0 || size.height <= 0) continue
                // Example: a 5120×2880 canvas gives scale 0.5 and a 2560×1440 render; anything up
                // to 2560 keeps scale 1.
                val scale = minOf(1f, 2560f / maxOf(size.width, size.height))
                w = (size.width * scale).toInt().coerceAtLeast(1)
                h = (size.height * scale).toInt().coerceAtLeast(1)
                val t = (System.nanoTime() - start - pausedTotal) / 1_000_000_000f
                // Chip states are pushed into the demo every frame, so a toggle takes effect on
                // the next rendered frame.
                demo.night = night
                demo.camMode = if (follow) Scene3DDemo.CamMode.FOLLOW else Scene3DDemo.CamMode.ORBIT
                val c0 = System.nanoTime()
                val image = try {
                    withContext(Gl3D.dispatcher) { scene3DScreenImg(demo, t, w, h) }
                } catch (throwable: Throwable) {
                    // Any failure in the render call ends the loop, and the finally block below
                    // still releases the held images.
                    failed = throwable.toString(); return@LaunchedEffect
                }
                totalSum += (System.nanoTime() - c0) / 1e6
                glSum += demo.lastDrawMs
                readSum += demo.lastReadMs
                // The outgoing image is tagged with the current `n` before `n` advances.
                layer?.let { retired.addLast(n to it) }
                layer = image; tick++; n++
                while (retired.isNotEmpty() && retired.first().first <= n - 3) {
                    retired.removeFirst().second.close()
                }
                frames++
                val now = System.nanoTime()
                // Timing is averaged over windows of at least one second. `frames` is at least 1
                // here, so the divisions are safe.
                if (now - winStart >= 1_000_000_000L) {
                    val sec = (now - winStart) / 1e9
                    hud = "%.1f fps · 3B kare %.1f ms (çizim %.1f + okuma %.1f) · %d×%d px · %d üçgen · %s".format(
                        frames / sec, totalSum / frames, glSum / frames, readSum / frames,
                        w, h, demo.triangles, Gl3D.context?.description ?: "",
                    )
                    println("Jointo 3B: $hud")
                    frames = 0; glSum = 0.0; readSum = 0.0; totalSum = 0.0; winStart = now
                }
            }
        } finally {
            // When the loop ends, every image still held is released.
            val last = layer
            // `layer` is cleared before its image is closed, so the Canvas never draws a closed
            // image.
            layer = null
            last?.close()
            while (retired.isNotEmpty()) retired.removeFirst().second.close()
        }
    }

    Box(Modifier.fillMaxSize().background(Color(0xFFF4EDE0))) {
        // Reports every layout size change into `size`, which the loop reads when it renders the
        // next frame.
        Canvas(Modifier.fillMaxSize().onSizeChanged { size = it }) {
            if (tick < 0) return@Canvas // reading tick redraws on every new frame
            drawIntoCanvas { demo.composite(it.nativeCanvas, layer, size.width.toFloat(), size.height.toFloat()) }
        }
        // Title + live timing badge.
        Column(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(16.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xE6FFFDF8))
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            Text("3B sahne denemesi", color = Color(0xFF2A1F1A), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // Once `failed` is set, it permanently takes the place of the timing line.
            Text(failed?.let { "3B kullanılamıyor: $it" } ?: hud, color = Color(0xFF5A4A40), fontSize = 12.sp)
        }
        Row(
            modifier = Modifier.align(Alignment.BottomCenter).padding(20.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Each chip label shows the current mode, and tapping it flips the state that the loop
            // reads on its next iteration.
            Chip(if (night) "Gece" else "Gündüz") { night = !night }
            Chip(if (follow) "Kamera: takip" else "Kamera: yörünge") { follow = !follow }
            Chip(if (paused) "Oynat" else "Duraklat") { paused = !paused }
        }
    }
}

/**
 * A pill-shaped clickable label. It holds no state of its own and hands each tap to the caller's
 * `onClick`.
 */
@Composable
private fun Chip(text: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(Color(0xF0FFFDF8))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 9.dp),
    ) {
        Text(text, color = Color(0xFF2A1F1A), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}
