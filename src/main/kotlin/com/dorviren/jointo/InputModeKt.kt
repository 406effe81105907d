/*
 * Feeds each pointer event of the modified element to InputMode's automatic desktop/tablet
 * detection.
 */
package com.dorviren.jointo

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput

/** İşaretçi olaylarını Initial geçişte tüketmeden izler ve [InputMode]'a bildirir. */
internal fun Modifier.observeInputMode(): Modifier =
    pointerInput(Unit) {
        awaitPointerEventScope {
            while (true) {
                // The Initial pass sees events before child elements, and nothing is consumed.
                InputMode.observe(awaitPointerEvent(PointerEventPass.Initial))
            }
        }
    }
