/*
 * Stores the Shift and Cmd/Ctrl state from each pointer event as a triple, which the page tab
 * click action reads later.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed

internal class PagesTabModifierListener(
    private val modsState: MutableState<Triple<Boolean, Boolean, Boolean>>
) : (androidx.compose.ui.input.pointer.AwaitPointerEventScope, androidx.compose.ui.input.pointer.PointerEvent) -> Unit {
    override fun invoke(scope: androidx.compose.ui.input.pointer.AwaitPointerEventScope, event: androidx.compose.ui.input.pointer.PointerEvent) {
        val shift = event.keyboardModifiers.isShiftPressed
        val meta = event.keyboardModifiers.isMetaPressed || event.keyboardModifiers.isCtrlPressed
        // Meta or Ctrl sets the second flag. The third flag is always false here, and the click
        // action ignores it.
        modsState.value = Triple(shift, meta, false)
    }
}
