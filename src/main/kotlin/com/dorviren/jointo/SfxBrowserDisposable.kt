/*
 * Stops the sound-effect preview when the owning Compose effect is disposed.
 */
package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult

private class SfxBrowserDisposable : DisposableEffectResult {
    override fun dispose() = SfxPreview.stop()
}
