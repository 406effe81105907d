package com.dorviren.jointo

import androidx.compose.runtime.MutableState

/** The project editor open in [Root], or null when none is open. */
internal fun rootEditor(editor: MutableState<EditorState?>): EditorState? = editor.value
