/*
 * Records the keyboard modifiers carried by each pointer event into shared state as a pair, with
 * Shift first and then Cmd or Ctrl.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed

internal class GridModifiersListener(
    private val modsState: MutableState<Pair<Boolean, Boolean>>
) : (androidx.compose.ui.input.pointer.AwaitPointerEventScope, androidx.compose.ui.input.pointer.PointerEvent) -> Unit {
    override fun invoke(scope: androidx.compose.ui.input.pointer.AwaitPointerEventScope, event: androidx.compose.ui.input.pointer.PointerEvent) {
        val shift = event.keyboardModifiers.isShiftPressed
        // Either Meta or Ctrl sets the second flag, so both keys count as the same command
        // modifier.
        val cmdOrCtrl = event.keyboardModifiers.isMetaPressed || event.keyboardModifiers.isCtrlPressed
        modsState.value = shift to cmdOrCtrl
    }
}
