/*
 * Loops forever over events in the Initial pass, so it sees them before descendants' handlers;
 * each secondary-button press is consumed and its first change's position handed to onClick.
 */
package com.dorviren.jointo

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed

internal suspend fun AwaitPointerEventScope.awaitRightClicks(onClick: (Offset) -> Unit) {
    while (true) {
        val e = awaitPointerEvent(PointerEventPass.Initial)
        if (e.type == PointerEventType.Press && e.buttons.isSecondaryPressed) {
            val ch = e.changes.firstOrNull() ?: continue
            ch.consume()
            onClick(ch.position)
        }
    }
}
