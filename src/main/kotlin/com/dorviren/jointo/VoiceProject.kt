package com.dorviren.jointo

/** Builds the P2 voice demo project. */
suspend fun voiceProject(): Project? = P2Demo.voice()
