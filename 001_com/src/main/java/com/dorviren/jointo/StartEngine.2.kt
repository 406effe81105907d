package com.dorviren.jointo

/**
 * A null pick is passed to engine.start unchanged.
 */
suspend fun startEngine(engine: MocapEngine, pick: CamDevice?) {
    engine.start(pick)
}
