/*
 * Draws a 16:9 preview of the recording screen with a square camera bubble that the user can drag
 * to a new corner. The bubble's base position comes from place and its side from scale times the
 * card height, while a drag adds a pixel offset held in local state. When the drag ends, the
 * bubble centre picks one of four corners, which is reported through onPlace, and the offset is
 * cleared, so the caller must pass the new place back in for the bubble to stay there.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * Holds no placement of its own: it renders the given place and only reports drops through
 * onPlace.
 */
@Composable
fun PlacementPreview(
    cam: RecCam, shape: RecShape, place: OverlayPlace, scale: Float, img: ImageBitmap?,
    screenOn: Boolean, onPlace: (OverlayPlace) -> Unit
) {
    // The screen as a dark 16:9 card the bubble is placed on.
    BoxWithConstraints(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(12.dp)).background(Color(0xFF1E1B2E))) {
        // ekran önizlemesi
        if (screenOn) Text(tr("Ekran"), Modifier.align(Alignment.Center),
            color = Color.White.copy(alpha = 0.45f), fontSize = 13.sp, fontWeight = FontWeight.Bold)
        // kamera balonu — çap = yükseklik × scale; dikdörtgen şekilde hafif köşe
        // yuvarlama, daire şekilde tam çember; önizleme aynalı ve kırpılmış
        val w = maxWidth; val h = maxHeight
        if (cam != RecCam.NONE) {
            val sz = h * scale
            val mg = h * 0.04f
            // Example: a card 180.dp high with scale 0.3 gives a 54.dp bubble and a 7.2.dp margin,
            // so BOTTOM_LEFT puts it at y = 180 − 54 − 7.2 = 118.8.dp. BOTTOM_RIGHT and any other
            // value fall to the final branch.
            val (x0, y0) = when (place) {
                OverlayPlace.BOTTOM_LEFT -> mg to h - sz - mg
                OverlayPlace.TOP_RIGHT -> w - sz - mg to mg
                OverlayPlace.TOP_LEFT -> mg to mg
                OverlayPlace.FULL, OverlayPlace.CENTER -> (w - sz) / 2 to (h - sz) / 2
                else -> w - sz - mg to h - sz - mg
            }
            // Pixel offset of the drag in progress, added on top of the dp base position. It is
            // zeroed after each drop so the bubble snaps to the base position of whatever place
            // comes back.
            var drag by remember { mutableStateOf(Offset.Zero) }
            // NARRATOR is drawn as a circle whatever shape says; other square bubbles get corners
            // of 20% of the side.
            val sShape = if (shape == RecShape.CIRCLE || cam == RecCam.NARRATOR)
                CircleShape else RoundedCornerShape((sz * 0.20f))
            Box(
                Modifier
                    .offset(x0, y0)
                    .offset { IntOffset(drag.x.roundToInt(), drag.y.roundToInt()) }
                    .size(sz)
                    .clip(sShape)
                    .background(JointoPurple)
                    .border(3.dp, Color.White, sShape)
                    .pointerInput(place, scale, w, h) {
                        // Keyed on place, scale and card size so the handler restarts with fresh
                        // x0, y0 and sz; otherwise it would test drops against the old corner.
                        detectDragGestures(
                            onDragEnd = {
                                // bırakılan balonun merkezine en yakın köşe seçilir
                                val left = x0.toPx() + sz.toPx() / 2 + drag.x < w.toPx() / 2
                                val top = y0.toPx() + sz.toPx() / 2 + drag.y < h.toPx() / 2
                                onPlace(
                                    when {
                                        // A drop yields only one of the four corners, never FULL
                                        // or CENTER. A centre exactly on a midline counts as right
                                        // or bottom because both tests are strict.
                                        top && left -> OverlayPlace.TOP_LEFT
                                        top -> OverlayPlace.TOP_RIGHT
                                        left -> OverlayPlace.BOTTOM_LEFT
                                        else -> OverlayPlace.BOTTOM_RIGHT
                                    }
                                )
                                drag = Offset.Zero
                            }
                        ) { change, amount ->
                            change.consume()
                            // Consuming the change keeps parent scroll or gesture handlers from
                            // also acting on the drag.
                            drag += amount
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                // A live frame appears only for BUBBLE with a non-null image. It is mirrored and
                // cropped to fill the square.
                if (cam == RecCam.BUBBLE && img != null) {
                    Image(
                        img, null,
                        graphicsMirror(Modifier.fillMaxSize()),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    // Placeholder glyph shown when there is no frame or the camera mode is not
                    // BUBBLE.
                    Text(if (cam == RecCam.NARRATOR) "🧸" else "📷", fontSize = 22.sp)
                }
            }
        }
    }
}

/** Aynalı kamera görünümü. */
private fun graphicsMirror(m: Modifier): Modifier =
    m.then(Modifier.graphicsLayer { scaleX = -1f })
