/*
 * Resets the editor's puppetHandles flag to false when the owning Compose effect is disposed.
 */
package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult

internal class PuppetHandlesDisposable(private val state: EditorState) : DisposableEffectResult {
    override fun dispose() {
        state.puppetHandles = false
    }
}
