/*
 * Effect disposal that clears the global CloseGuard.onClose callback.
 */
package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult

/** Kapanma geri çağrısını kaldır. */
internal class CloseGuardReset : DisposableEffectResult {
    override fun dispose() { CloseGuard.onClose = null }
}
