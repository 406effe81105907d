/*
 * Graphics-layer block that lifts only the thumbnail being dragged, shifting it by the drag offset
 * with a shadow; other thumbnails draw unchanged.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope

class SlideRailLayer(
    private val i: Int,
    private val drag: MutableState<Int?>,
    private val dragY: MutableFloatState
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(layer: GraphicsLayerScope) {
        if (drag.value == i) {
            layer.translationY = dragY.floatValue
            layer.shadowElevation = 12f
        }
    }
}
