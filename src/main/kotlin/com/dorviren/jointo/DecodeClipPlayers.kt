package com.dorviren.jointo

/** Her kaynağı bir kez çöz, klip başına bir player. */
internal fun decodeClipPlayers(srcs: List<String>): ClipPlayers {
    val decoded = HashMap<String, Audio.Pcm?>()
    val players = srcs.map { src ->
        val pcm = decoded.getOrPut(src) { Audio.decode(src, 600.0f) }
        pcm?.let { Audio.player(it)?.also { p -> p.isLooping = false } }
    }
    return ClipPlayers(srcs, players)
}
