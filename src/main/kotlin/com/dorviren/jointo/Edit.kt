package com.dorviren.jointo

/**
 * Edits the selected text's bubble through [EditorState.editBubble]: style changes go to its
 * twins in the other frames, [geometry] changes (size, rotation) stay on this frame's element;
 * edits with the same [key] in quick succession are one undo step.
 */
fun edit(state: EditorState, key: String?, geometry: Boolean = false, f: (TextEl) -> Unit) =
    state.editBubble(key, geometry, f)
