package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap

// Renders the chart sheet's preview bitmap; null if rendering fails.
suspend fun renderChartPreview(
    chart: DocChart,
    k: Float,
    spec: ChartSpec,
): ImageBitmap? = runCatching {
    // Each side is at least 40 px, so a tiny chart still renders, e.g. w = 0.5 and k = 2 gives 40.
    // Any exception yields null.
    ChartRender.bitmap(spec, (chart.w * k).toInt().coerceAtLeast(40), (chart.h * k).toInt().coerceAtLeast(40)).asImageBitmap()
}.getOrNull()
