package com.dorviren.jointo

import kotlin.math.roundToLong

/** Sahnenin yazılacak film karesi [aralığı). outFrame dahil değil. */
data class PunchRange(val inFrame: Long, val outFrame: Long) {
  /**
   * Rejects empty and reversed ranges, so bars() with toBar <= fromBar throws.
   */
  init { require(outFrame > inFrame) { "punch aralığı boş" } }
  val length: Long get() = outFrame - inFrame

  /**
   * Half-open: a frame equal to outFrame is outside.
   */
  fun contains(f: Long): Boolean = f >= inFrame && f < outFrame

  companion object {
    /** From/To bar çiftinden (1 tabanlı) aralık; toBar'ın başında biter. */
    fun bars(fromBar: Int, toBar: Int, m: Metronome, sampleRate: Int): PunchRange =
        PunchRange(((fromBar - 1) * m.framesPerBar(sampleRate)).roundToLong(),
                   ((toBar - 1) * m.framesPerBar(sampleRate)).roundToLong())
  }
}
