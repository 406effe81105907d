/*
 * Unbinds the editor state from the active collaboration session on disposal; does nothing when no
 * session exists.
 */
package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult

class CollabEditorHostDispose(private val s: EditorState) : DisposableEffectResult {
    override fun dispose() {
        Collab.session?.unbind(s)
    }
}
