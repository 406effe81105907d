/*
 * Draws a translucent overlay over the whole window where the user drags out a rectangle, with the
 * drag kept in two shared MutableState offsets. The pointer handler writes the start and end
 * points, and the composable reads them to draw the selection box, converting pixels to dp. A
 * close icon clears RecControl.picking. The caller owns both states, and the handler anchors a new
 * drag only while startPos is null.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.FrameWindowScope
import java.awt.Rectangle
import kotlin.math.abs
import kotlin.math.min

// ============================================================
// BÖLGE SEÇİCİ — ekranın üzerine saydam Compose penceresi
// ============================================================

/** Sürükleme sırasında seçimin başlangıç ve bitiş noktalarını günceller. */
private class RegionPickerWindowDrag(
    private val startPos: MutableState<Offset?>,
    private val endPos: MutableState<Offset?>,
    private val bounds: Rectangle,
) : PointerInputEventHandler {

    /**
     * Loops over pointer events until the first release that follows a press, then returns, which
     * ends this gesture handler.
     */
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                // Events with no changes are skipped, and only the first pointer in each event is
                // followed.
                val change = event.changes.firstOrNull() ?: continue
                when {
                    // The first pressed event anchors both points at the same spot, so the box has
                    // zero size until the pointer moves.
                    change.pressed && startPos.value == null -> {
                        startPos
                            .value = change.position
                        endPos.value = change.position
                    }

                    // While the pointer is held, only the end point follows it and the anchor
                    // stays fixed.
                    change.pressed -> endPos.value = change.position
                    // A release after a press ends the loop. A release before any press matches no
                    // branch, so the handler keeps waiting.
                    startPos.value != null -> return@awaitPointerEventScope
                }
            }
        }
    }
}

/** Bölge seçici penceresinin içeriği: yarı saydam katman, ipucu, seçim kutusu ve kapatma düğmesi. */
@Composable
private fun FrameWindowScope.RegionPickerContent(
    bounds: Rectangle,
    startPos: MutableState<Offset?>,
    endPos: MutableState<Offset?>,
) {
    // The handler instance is remembered with bounds as its key, so it is rebuilt only when bounds
    // changes.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0x55000000))
            .pointerInput(Unit, remember(bounds) { RegionPickerWindowDrag(startPos, endPos, bounds) })
    ) {
        Text(
            tr("Kaydedilecek bölgeyi sürükleyerek seç · Esc: vazgeç"),
            color = Color.White,
            fontWeight = FontWeight.Bold,
            fontSize = 16.sp,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 60.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xCC1F1830))
                .padding(12.dp),
        )

        // Reading both states here makes this content recompose each time the drag updates them.
        val p = startPos.value
        val q = endPos.value
        if (p != null && q != null) {
            // Piksel koordinatlarını dp'ye çevirmek için yoğunluk
            val k = LocalDensity.current.density
            // Using min and abs keeps the box correct when dragging up or left. For example, with
            // density 2, p=(300,100) and q=(100,400) give an offset of (50dp,50dp) and a size of
            // (100dp,150dp).
            Box(
                Modifier
                    .offset((min(p.x, q.x) / k).dp, (min(p.y, q.y) / k).dp)
                    .size((abs(p.x - q.x) / k).dp, (abs(p.y - q.y) / k).dp)
                    .border(2.dp, Color(0xFFFF3B47))
                    .background(Color(0x22FFFFFF))
            )
        }

        // Tapping sets RecControl.picking to false. The padding after clickable only shrinks the
        // drawn icon, so the tap area still covers the whole 36dp circle.
        Icon(
            Icons.Default.Close,
            contentDescription = tr("Vazgeç"),
            tint = Color.White,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(24.dp)
                .size(36.dp)
                .clip(CircleShape)
                .background(Color(0xCC1F1830))
                .clickable { RecControl.picking = false }
                .padding(6.dp),
        )
    }
}
