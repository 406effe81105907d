package com.dorviren.jointo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.round

/**
 * Watches presses in the initial pointer pass: requests focus unless the tile
 * is being renamed, and on a right-button press opens the context menu at the
 * pointer position and consumes the event.
 */
suspend fun AwaitPointerEventScope.handleProjectTilePointer(
    renaming: MutableState<Boolean>,
    focus: FocusRequester,
    menuAt: MutableState<IntOffset>,
    menu: MutableIntState,
) {
    while (true) {
        // The Initial pass sees the press before child handlers, so consuming it here keeps
        // children from also reacting to a right-click.
        val e = awaitPointerEvent(PointerEventPass.Initial)
        if (e.type == PointerEventType.Press) {
            // requestFocus can throw when the requester isn't attached; that failure is ignored.
            if (!renaming.value) runCatching { focus.requestFocus() }
            if (e.buttons.isSecondaryPressed) {
                // The position is set before menu, so the menu opens at this press.
                menuAt.value = e.changes.first().position.round()
                menu.intValue = 2
                e.changes.forEach { it.consume() }
            }
        }
    }
}
