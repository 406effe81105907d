/*
 * When the owning Compose effect is disposed, this sets the editor state's cancelTimelineDrag to
 * null.
 */
package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult

class CancelTimelineDragOnDispose(private val state: EditorState): DisposableEffectResult {
    override fun dispose() { state.cancelTimelineDrag = null }
}
