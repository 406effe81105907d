/*
 * Suspending wrapper that forwards to the engine's stopCamera call.
 */
package com.dorviren.jointo

suspend fun stopEngineCamera(engine: MocapEngine) {
    engine.stopCamera()
}
