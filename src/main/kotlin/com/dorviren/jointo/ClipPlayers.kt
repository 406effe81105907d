package com.dorviren.jointo

/** Audio sources paired by index with their players. */
class ClipPlayers(val srcs: List<String>, val players: List<AudioPlayer?>) {
    /** The player for slot [index] **only if** its source is still [src] — otherwise null. */
    fun of(index: Int, src: String): AudioPlayer? =
        if (index in srcs.indices && srcs[index] == src) players.getOrNull(index) else null
}
