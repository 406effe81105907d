package com.dorviren.jointo

import java.io.File

/** Builds the shot for an imported video file. */
class FilmShotTask(private val f: File) : kotlin.jvm.functions.Function0<Shot?> {
  /**
   * Building is deferred: the shot is only made when invoked, not at construction.
   */
  override operator fun invoke(): Shot? = FilmMedia.videoShot(f)
}
