package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.dorviren.jointo.scene3d.Scene3DLive
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt

// Bir projenin karelerini verilen genişlikte (px) tembelce işleyip saklar;
// yükseklik projenin en-boy oranından hesaplanır.
internal class PreviewFrames(
    val p: Project,
    val px: Int,
) {
    private val map = ConcurrentHashMap<Int, ImageBitmap>()

    operator fun get(i: Int): ImageBitmap {
        // Height keeps the project's aspect ratio and is at least 1 px. For example, px=300 on
        // a 1920×1080 project gives 169.
        val h = ((px * p.height).toFloat() / p.width).roundToInt().coerceAtLeast(1)
        if (p.scene3d != null) {
            // The 3D layer is drawn as on the studio canvas: from the frames Scene3DLive makes on
            // the GL thread, through the shot camera (not the viewport's editing camera). Those
            // arrive later, so these frames aren't kept.
            val cam = Scene3DLive.editCam; val sel = Scene3DLive.selected
            Scene3DLive.editCam = null; Scene3DLive.selected = null
            try { return Renderer.bitmap(p, i, px, h, RenderOpts(live3d = true)).asImageBitmap() }
            finally { Scene3DLive.editCam = cam; Scene3DLive.selected = sel }
        }
        return map.getOrPut(i) { Renderer.bitmap(p, i, px, h).asImageBitmap() }
    }
}
