/*
 * Provides editor controls for background parallax layers, a log-scaled zoom slider and drawing
 * helpers for the camera frame overlay. ParallaxControls reads the project's layers on each
 * recomposition and gives each one a DepthSlider, which writes the new depth back through
 * EditorState. The overlay helpers map frame points to screen offsets and stroke them as a closed
 * outline scaled by a density factor.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.dorviren.jointo.icons.filled.landscape
import kotlin.math.log2
import kotlin.math.pow

// ----- paralaks derinlik (çoklu parçada arka katmanlar) -----

/** Arka görsel katmanları: yükle + derinlik kaydırıcıları. */
@Composable
fun ParallaxControls(state: EditorState) {
    // tick okunur ki panel her değişiklikte yeniden çizilsin
    state.tick
    val layers = Parallax.layers(state.project)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        StudioCaption(tr("Derinlik katmanları"))
        layers.forEach { l -> DepthSlider(state, l.id, l.name) }
        DeskSmallButton(tr("Derinlik katmanı ekle"),
            Icons.Default.landscape, Modifier.fillMaxWidth()) {
            // The dialog result is nullable, so a layer is added only when a file is chosen;
            // cancelling does nothing.
            FileDialogs.open(tr("Derinlik katmanı ekle"), FileDialogs.IMAGES)
                ?.let { state.addParallaxLayer(it) }
        }
        HintText(tr("Uzak görseller (gökyüzü, şehir) küçük derinlikle kameradan yavaş kayar; 1 = sahneyle birlikte."))
    }
}

@Composable
fun DepthSlider(state: EditorState, key: String, label: String = tr("Derinlik")) {
    val d = SceneWorld.depthOf(state.project, key)
    // studioEditBegan runs once when dragging starts, before the setLayerDepth call made on each
    // change.
    StudioSlider(label = label, value = d, range = 0f..1f, format = { "%.2f".format(it) },
        onStart = { studioEditBegan(state) },
        onChange = { v -> state.setLayerDepth(key, v) })
}

// ----- kamera kadraj çerçevesi (kamera modu) -----

/** Noktaları kapalı bir yol olarak çizer; dashed ise kesikli çizgiyle. */
fun DrawScope.drawCameraOverlayQuad(d: Float, so: (Float, Float) -> Offset,
                                  pts: List<FloatArray>, c: Color, w: Float, dashed: Boolean) {
    val p = Path()
    pts.forEachIndexed { i, q ->
        val o = so(q[0], q[1])
        // The first point starts the path and every later point adds an edge; close() then joins
        // the last point back to the first.
        if (i == 0) p.moveTo(o.x, o.y) else p.lineTo(o.x, o.y)
    }
    p.close()
    // Width and dash lengths are multiplied by d, so with w=2 and d=1.5 the line is 3 wide with
    // dashes 15 long and gaps 10.5.
    drawPath(p, c, style = Stroke(width = w * d,
        pathEffect = if (dashed) PathEffect.dashPathEffect(floatArrayOf(10f * d, 7f * d), 0f) else null))
}

/**
 * The corners are listed in order around the rectangle, so drawCameraOverlayQuad draws its outline
 * with no crossing edges.
 */
fun drawCameraOverlayBox(f: FloatArray, u0: Float, v0: Float, u1: Float, v1: Float) =
    listOf(framePt(f, u0, v0), framePt(f, u1, v0), framePt(f, u1, v1), framePt(f, u0, v1))

@Composable
fun ZoomSlider(label: String, z: Float, onBegin: (() -> Unit)? = null, onChange: (Float) -> Unit) {
    StudioSlider(
        label = label, value = log2(z), range = -1.32f..3.32f,
        format = { fmt("%.2f×", 2f.pow(it)) },
        onStart = { onBegin?.invoke() },
        onChange = { exp -> onChange(2f.pow(exp)) })
}
