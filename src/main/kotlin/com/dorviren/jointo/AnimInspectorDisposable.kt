package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult

/** Panel ayrılırken önizlemeyi kapatan dispose sonucunu üretir. */
class AnimInspectorDisposable(private val state: EditorState) : DisposableEffectResult {
    /**
     * Preview is cleared before bump(), so the bump sees no preview.
     */
    override fun dispose() { AnimLive.preview = null; state.bump() }
}
