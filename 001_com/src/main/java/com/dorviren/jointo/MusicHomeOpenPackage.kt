package com.dorviren.jointo

import java.io.File

/**
 * The music home's "Proje paketi…": a `.jointomusic` package comes in as a new project
 * ([MusicPackage.import]) and opens in the editor. A bad file gives a failed result.
 */
fun musicHomeOpenPackage(f: File): Result<MusicProject> =
    runCatching { MusicPackage.import(f) }.onSuccess { MusicNav.open(it) }
