/*
 * Forwards a tap on a page tile to PdfPageActions.click, together with the two modifier flags read
 * from the shared pair at the moment of the tap.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState

// Клик по плашке страницы с учётом нажатых модификаторов
internal class PdfPageClick(private val st: DocEditorState, private val ts: PdfToolsState, private val index: Int, private val modsState: MutableState<Pair<Boolean, Boolean>>) :
    () -> Unit {
    override fun invoke() {
        PdfPageActions.click(st, ts, index, modsState.value.first, modsState.value.second)
    }
}
