/*
 * Handles a click on a page tab by passing its index and the last stored Shift and Cmd/Ctrl flags
 * to PdfPageActions.click.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState

internal class PagesTabClickAction(
    private val st: DocEditorState,
    private val ts: PdfToolsState,
    private val index: Int,
    private val modsState: MutableState<Triple<Boolean, Boolean, Boolean>>
) : () -> Unit {
    override fun invoke() {
        val (shift, cmdOrCtrl, _) = modsState.value
        PdfPageActions.click(st, ts, index, shift, cmdOrCtrl)
    }
}
