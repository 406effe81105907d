/*
 * Renders and caches one 156×120 thumbnail per chart type, drawn with values, legend, grid,
 * background and texture turned off.
 */
package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.util.concurrent.ConcurrentHashMap

/** Thumbnail cache per chart type. */
internal object ChartThumbs {
  val cache = ConcurrentHashMap<ChartType, ImageBitmap>()
  /**
   * getOrPut on a concurrent map may run the renderer twice under a race, but only one bitmap is
   * kept.
   */
  operator fun get(t: ChartType): ImageBitmap = cache.getOrPut(t) {
    val s = ChartSpec.create(t).apply {
      values = false
      legend = false
      grid = false
      bg = 0
      texture = false
    }
    ChartRender.bitmap(s, 156, 120).asImageBitmap()
  }
}
