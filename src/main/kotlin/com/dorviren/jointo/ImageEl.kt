/*
 * Image element placed by position, size and rotation and optionally bound to a bone;
 * copyElement() passes on every field, copying frame and chart, then applies meta(this).
 */
package com.dorviren.jointo

/** Görsel öğesi. */
class ImageEl(
    var path: String, var x: Float, var y: Float, var w: Float, var h: Float,
    var rot: Float = 0f, override var bone: Int = -1,
    var tint: Int = 0, var flipX: Boolean = false, var role: String = ""
) : Element() {
    var frame: ElFrame? = null
    /** Grafik tanımı (varsa). */
    var chart: ChartSpec? = null
    /** Erişilebilirlik: öğenin açıklaması. */
    var alt: String = ""
    override fun copyElement(): ImageEl = ImageEl(path, x, y, w, h, rot, bone, tint, flipX, role).also {
        it.frame = frame?.copyFrame(); it.chart = chart?.copy(); it.alt = alt
    }.meta(this)
}
