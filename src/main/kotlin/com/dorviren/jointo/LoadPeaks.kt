package com.dorviren.jointo

/** Asynchronous peak load. */
suspend fun loadPeaks(name: String): FloatArray = MusicSamples.peaks(name) ?: FloatArray(0)
