package com.dorviren.jointo

import kotlinx.coroutines.CoroutineScope

/**
 * Suspending task that stops the camera of the given engine.
 */
class StopCameraTask(private val engine: MocapEngine) {
    operator suspend fun invoke(scope: CoroutineScope) {
        engine.stopCamera()
    }
}
