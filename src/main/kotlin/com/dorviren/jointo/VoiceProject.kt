package com.dorviren.jointo

/** Builds the voice demo project. */
suspend fun voiceProject(): Project? = DemoProjects.voice()
