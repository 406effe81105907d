/*
 * Effect disposal result that stops the held PadHost.
 */
package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult

internal class PadStopper(private val pad: PadHost) : DisposableEffectResult {
    override fun dispose() { pad.stop() }
}
