/*
 * Handles one press on outliner row g: a second press within 350 ms of the last starts renaming g,
 * otherwise g is selected.
 */
package com.dorviren.jointo

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.isSecondaryPressed

private suspend fun AwaitPointerEventScope.puppetOutlinerClick(
    ui: DeskUi,
    g: Int,
    state: EditorState,
    last: MutableState<Long>,
) {
    val d = awaitFirstDown()
    // Secondary-button presses stay unconsumed and leave the tap timestamp unchanged.
    if (currentEvent.buttons.isSecondaryPressed) return
    d.consume()
    val now = System.currentTimeMillis()
    if (now - last.value < 350L) ui.renaming = g else state.selectPuppet(g)
    last.value = now
}
