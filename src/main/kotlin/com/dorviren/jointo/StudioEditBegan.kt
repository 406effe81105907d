package com.dorviren.jointo

/** Start of a drag or slider edit in the studio: one snapshot is taken here, and the changes that
 *  follow ([updateFx], [updateLight]) all fall into this single undo step. */
fun studioEditBegan(state: EditorState) {
    // Clearing editKey makes a later studioEdit open its own step instead of joining this one.
    state.pushUndo(); state.editKey = null
}
