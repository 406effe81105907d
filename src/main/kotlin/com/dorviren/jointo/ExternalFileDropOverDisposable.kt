/*
 * Effect cleanup that resets ExternalDrop.over to false when disposed.
 */
package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult

class ExternalFileDropOverDisposable : DisposableEffectResult {
    override fun dispose() {
        ExternalDrop.over = false
    }
}
