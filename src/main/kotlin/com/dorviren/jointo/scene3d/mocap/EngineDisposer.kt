package com.dorviren.jointo.scene3d.mocap

import androidx.compose.runtime.DisposableEffectResult

/** Efekt sona erince motoru kapatır. */
class EngineDisposer(private val engine: Mocap3DEngine) : DisposableEffectResult {
    /**
     * This calls dispose rather than close, so the shutdown hook is removed too.
     */
    override fun dispose() = engine.dispose()
}
