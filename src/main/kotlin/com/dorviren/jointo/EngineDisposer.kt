package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult

// закрываем движок, когда эффект покидает композицию
class EngineDisposer(private val engine: MocapEngine) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        engine.close()
    }
}
