/*
 * Effect disposal that drops the registered StudioMenu actions by nulling them.
 */
package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult

/** Stüdyo menü eylemlerini kaldır. */
internal class StudioMenuReset : DisposableEffectResult {
    override fun dispose() { StudioMenu.actions = null }
}
