/*
 * Wraps the cached thumbnail for a chart type as a suspend lambda.
 */
package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope

fun chartThumbImage(t: ChartType): suspend CoroutineScope.() -> ImageBitmap = { ChartThumbs[t] }
