/*
 * Loops forever over presses in the initial pass, which reaches this handler before its children;
 * a right-button press stores its position, sets the menu state to 2 and consumes every change so
 * the children do not also react.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.round

/** Only a right-button press opens the menu of a recent project card. */
suspend fun AwaitPointerEventScope.handleRecentProjectPointer(
    menuAt: MutableState<IntOffset>,
    menu: MutableIntState,
) {
    while (true) {
        val e = awaitPointerEvent(PointerEventPass.Initial)
        if (e.type == PointerEventType.Press && e.buttons.isSecondaryPressed) {
            // Only the first change's position is used, rounded to whole pixels.
            menuAt.value = e.changes.first().position.round()
            menu.intValue = 2
            e.changes.forEach { it.consume() }
        }
    }
}
