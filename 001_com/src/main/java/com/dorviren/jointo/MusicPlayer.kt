package com.dorviren.jointo

/**
 * Same call as playerFor; null when no player is available.
 */
actual fun musicPlayer(src: String): AudioPlayer? = Audio.player(src)
