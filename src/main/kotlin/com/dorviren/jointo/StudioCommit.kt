package com.dorviren.jointo

/** End of a studio edit (a toggle, or a drag let go): the undo step of the edit is closed, so the
 *  next change opens a step of its own even on the same field within [studioEdit]'s 0.9 s. */
fun studioCommit(state: EditorState) {
    state.editKey = null
}
