/*
 * Dispose removes every ExternalDrop.overlays entry whose first element is this same token object.
 */
package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult

class ExternalFileDropOverlaysDisposable(private val token: Any) : DisposableEffectResult {
    override fun dispose() {
        ExternalDrop.overlays.removeAll(ExternalFileDropFilter(token))
    }
}
