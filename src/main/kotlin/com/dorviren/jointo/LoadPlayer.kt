package com.dorviren.jointo

// Loads an audio player for the given source.
private fun loadPlayer(src: String?): AudioPlayer? = src?.let { Audio.player(it) }
