package com.dorviren.jointo

/**
 * A new chart element for [spec] centred at ([x], [y]): its long side is half the canvas's
 * shorter side times [scale], its aspect the chart type's, its picture baked and its alt text
 * the chart's description. With [grow] > 0 the chart draws itself in over that many seconds as
 * it enters.
 */
fun makeChartElement(
    p: Project, spec: ChartSpec, x: Float = p.width / 2f, y: Float = p.height / 2f,
    grow: Float = 1.2f, scale: Float = 1f,
): ImageEl {
    val side = minOf(p.width, p.height) * 0.5f * scale
    val aspect = spec.type.defAspect
    val w = if (aspect >= 1f) side else side * aspect
    val h = if (aspect >= 1f) side / aspect else side
    val el = ImageEl("", x, y, w, h)
    el.chart = spec
    ChartBake.ensure(el)
    el.alt = A11yCheck.altSuggestion(el)
    if (grow > 0f) el.anim = ElemAnim(inA = AnimSpec(AnimPreset.STITCH, grow))
    return el
}
