package com.dorviren.jointo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * The music home's "Proje paketi…": a `.jointomusic` package comes in as a new project
 * ([MusicPackage.import], on the IO dispatcher) and opens in the editor on the caller's thread.
 * A bad file gives a failed result.
 */
suspend fun musicHomeOpenPackage(f: File): Result<MusicProject> =
    withContext(Dispatchers.IO) { runCatching { MusicPackage.import(f) } }.onSuccess { MusicNav.open(it) }
