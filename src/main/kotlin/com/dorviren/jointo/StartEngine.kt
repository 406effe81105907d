package com.dorviren.jointo

// Starts the pose engine on the given camera device.
private fun startEngine(engine: MocapEngine, d: CamDevice?) = engine.start(d)
