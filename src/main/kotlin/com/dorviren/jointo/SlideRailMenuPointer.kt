/*
 * Pointer handler for a thumbnail: a secondary-button press selects slide i, focuses the panel and
 * opens the menu, so menu actions apply to the clicked slide; other events are ignored.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.isSecondaryPressed

class SlideRailMenuPointer(
    private val st: DocEditorState,
    private val i: Int,
    private val panelFocus: FocusRequester,
    private val menu: MutableState<Boolean>
) : (AwaitPointerEventScope, PointerEvent) -> Unit {
    override fun invoke(scope: AwaitPointerEventScope, e: PointerEvent) {
        if (e.buttons.isSecondaryPressed) {
            goSlide(st, i)
            panelFocus.requestFocus()
            menu.value = true
        }
    }
}
