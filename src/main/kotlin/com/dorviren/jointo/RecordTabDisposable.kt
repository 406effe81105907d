/*
 * On dispose, puts back the state callback the engine had before, which may be null.
 */
package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult

class RecordTabDisposable(
    private val engine: RecordEngine,
    private val prev: ((RecordEngine.State) -> Unit)?,
) : DisposableEffectResult {
    override fun dispose() {
        engine.onState = prev
    }
}
