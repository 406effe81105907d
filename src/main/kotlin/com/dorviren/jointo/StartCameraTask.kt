package com.dorviren.jointo

import kotlinx.coroutines.CoroutineScope

/**
 * Suspending task that starts the given engine on camera device d.
 */
class StartCameraTask(private val engine: MocapEngine, private val d: CamDevice) {
    operator suspend fun invoke(scope: CoroutineScope) {
        engine.start(d)
    }
}
