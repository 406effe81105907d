package com.dorviren.jointo

import androidx.compose.runtime.MutableState

/** Sets the project editor open in [Root]; null closes it without saving. */
internal fun rootSetEditor(editor: MutableState<EditorState?>, e: EditorState?) {
    editor.value = e
}
