/*
 * Click handler that selects slide i via goSlide, then returns focus to the panel.
 */
package com.dorviren.jointo

import androidx.compose.ui.focus.FocusRequester

class SlideRailGoAction(
    private val st: DocEditorState,
    private val i: Int,
    private val panelFocus: FocusRequester
) : () -> Unit {
    override fun invoke() {
        goSlide(st, i)
        panelFocus.requestFocus()
    }
}
