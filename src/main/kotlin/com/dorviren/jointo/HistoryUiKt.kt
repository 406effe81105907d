package com.dorviren.jointo

import androidx.compose.runtime.MutableState

// Saves a brand template under the entered name. Mode picks the element ids:
// 0 = the selected ones, 1 = all of them (texts left out), anything else = none.
internal fun saveBrandTemplate(
    state: EditorState,
    sel: Set<String>,
    allIds: Set<String>,
    onDismiss: () -> Unit,
    nameState: MutableState<String>,
    modeState: MutableState<Int>
) {
    // The name is passed on untrimmed and unchecked.
    val name = nameState.value
    val ids = when (modeState.value) {
        0 -> sel
        1 -> allIds
        else -> emptySet()
    }
    state.saveAsBrandTemplate(name, ids)
    // Dismissed only after saving returns; if saving throws, the dialog stays open.
    onDismiss()
}
