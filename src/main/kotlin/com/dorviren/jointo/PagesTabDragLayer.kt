/*
 * Changes how a page tab is drawn while it is the one being dragged: the vertical offset moves it,
 * and it gets a shadow and slight transparency.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class PagesTabDragLayer(
    private val index: Int,
    private val dragState: MutableState<Int?>,
    private val dragYState: MutableFloatState
) : (androidx.compose.ui.graphics.GraphicsLayerScope) -> Unit {
    override fun invoke(scopeLayer: androidx.compose.ui.graphics.GraphicsLayerScope) {
        val dIdx = dragState.value
        if (dIdx == index) {
            scopeLayer.translationY = dragYState.floatValue
            scopeLayer.shadowElevation = 16f
            scopeLayer.alpha = 0.92f
        }
    }
}
