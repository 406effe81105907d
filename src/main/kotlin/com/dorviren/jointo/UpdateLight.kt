package com.dorviren.jointo

/** Changes the scene light [id] in place (no undo step of its own: [studioEditBegan] takes it)
 *  and redraws. An unknown id does nothing. */
fun updateLight(state: EditorState, id: String, block: (Light) -> Unit) {
    val l = state.light(id) ?: return
    block(l)
    state.bump()
}
