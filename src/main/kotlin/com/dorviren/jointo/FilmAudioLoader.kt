package com.dorviren.jointo

/** Builds a non-looping player for the film's audio; null when there is none or loading fails. */
class FilmAudioLoader(private val film: Film, private val segs: List<Seg>, private val total: Float, private val ed: FilmEditor)
    : kotlin.jvm.functions.Function0<AudioPlayer?> {
  /**
   * Any exception while loading the audio gives null instead of propagating.
   */
  override operator fun invoke(): AudioPlayer? = runCatching {
    // Total is scaled by a million before the call, e.g. 2.5f becomes 2500000.
    val pcm = FilmPlayer.audioFor(film, segs, (total * 1e6f).toLong(), ed.projects)
    pcm?.let { a -> Audio.player(a)?.also { it.isLooping = false } }
  }.getOrNull()
}
