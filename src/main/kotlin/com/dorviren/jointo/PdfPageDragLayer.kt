package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope

// Если эта плашка сейчас перетаскивается, смещаем, приподнимаем, делаем полупрозрачной и чуть увеличиваем — эффект
// «взяли в руку»
internal class PdfPageDragLayer(private val index: Int, private val dragState: MutableState<Int?>, private val dragOffState: MutableState<Offset>) :
    (GraphicsLayerScope) -> Unit {
    override fun invoke(gl: GraphicsLayerScope) {
        // Only the tile whose index matches dragState is changed; all other tiles keep the default
        // layer.
        if (dragState.value == index) {
            // The tile moves by the accumulated drag offset, starting from its own slot.
            gl.translationX = dragOffState.value.x; gl.translationY = dragOffState.value.y
            // 1.04 makes the tile 4% larger.
            gl.shadowElevation = 24f; gl.alpha = 0.85f; gl.scaleX = 1.04f; gl.scaleY = 1.04f
        }
    }
}
