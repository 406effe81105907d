package com.dorviren.jointo

/**
 * Starts the pose engine on the picked camera (again, after an error or a finished take).
 */
suspend fun startEngine(engine: MocapEngine, pick: CamDevice) {
    engine.start(pick)
}
