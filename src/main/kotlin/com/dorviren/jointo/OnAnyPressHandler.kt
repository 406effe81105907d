/*
 * Pointer input handler that reports every press of any pointer to a callback and leaves the event
 * unconsumed.
 */
package com.dorviren.jointo

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** 어떤 포인터든 눌리면 Initial 단계에서 f 호출 (이벤트는 소비하지 않음). */
class OnAnyPressHandler(private val f: () -> Unit): PointerInputEventHandler {
    
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // The Initial pass reaches this handler before descendants, so f fires even if a child
            // later consumes the press; the endless loop stops only when the pointer input
            // coroutine is cancelled.
            while (true) { val e = awaitPointerEvent(PointerEventPass.Initial); if (e.type == PointerEventType.Press) f() } } }
}
