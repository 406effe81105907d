package com.dorviren.jointo

/** Changes the scene effect [id] in place (no undo step of its own: [studioEditBegan] takes it)
 *  and redraws. An unknown id does nothing. */
fun updateFx(state: EditorState, id: String, block: (Effect) -> Unit) {
    val e = state.fx(id) ?: return
    block(e)
    state.bump()
}
