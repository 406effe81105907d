/*
 * Holds a computed chart's geometry: frame and plot rectangles, drawable bars, slices, lines,
 * points, ticks, meters and legend entries, and font sizes.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.RectF

class ChartLayout(
    val box: RectF, val plot: RectF, val unit: Float, val titleY: Float,
    val bars: List<ChartBar>, val slices: List<ChartSlice>, val lines: List<ChartLine>, val points: List<ChartPoint>,
    val vTicks: List<ChartTick>, val xTicks: List<ChartTick>, val cats: List<ChartTick>,
    val meters: List<ChartMeter>, val legend: List<ChartLegend>,
    val fontTitle: Float, val fontLabel: Float,
    val zero: Float, val rowH: Float = 0f,
    val colX: FloatArray = FloatArray(0)
)
