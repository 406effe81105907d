/*
 * An Android-style paint facade over a Skia Paint. Most property setters store the value and
 * immediately push the converted value into the internal Skia paint, so sk always reflects them.
 * Text settings are kept locally and used by measureText through Fonts.
 */
package com.dorviren.jointo.gfx

import org.jetbrains.skia.BlendMode
import org.jetbrains.skia.ImageFilter
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.PaintStrokeCap
import org.jetbrains.skia.PaintStrokeJoin

/**
 * flags is a bit mask of the companion constants and sets only the initial anti-alias and
 * filter-bitmap values.
 */
open class Paint @JvmOverloads constructor(flags: Int = 0) {

    enum class Style { FILL, STROKE, FILL_AND_STROKE }
    enum class Cap { BUTT, ROUND, SQUARE }
    enum class Join { MITER, ROUND, BEVEL }
    enum class Align { LEFT, CENTER, RIGHT }

    var isAntiAlias: Boolean = (flags and ANTI_ALIAS_FLAG) != 0
        set(v) { field = v; sk.isAntiAlias = v }
    /**
     * Stored only: unlike the neighbouring setters, it writes nothing to sk.
     */
    var isFilterBitmap: Boolean = (flags and FILTER_BITMAP_FLAG) != 0
    var style: Style = Style.FILL
        set(v) { field = v; sk.mode = when (v) {
            Style.FILL -> PaintMode.FILL
            Style.STROKE -> PaintMode.STROKE
            Style.FILL_AND_STROKE -> PaintMode.STROKE_AND_FILL } }
    var strokeCap: Cap = Cap.BUTT
        set(v) { field = v; sk.strokeCap = when (v) {
            Cap.BUTT -> PaintStrokeCap.BUTT
            Cap.ROUND -> PaintStrokeCap.ROUND
            Cap.SQUARE -> PaintStrokeCap.SQUARE } }
    var strokeJoin: Join = Join.MITER
        set(v) { field = v; sk.strokeJoin = when (v) {
            Join.MITER -> PaintStrokeJoin.MITER
            Join.ROUND -> PaintStrokeJoin.ROUND
            Join.BEVEL -> PaintStrokeJoin.BEVEL } }
    var strokeWidth: Float = 0f
        set(v) { field = v; sk.strokeWidth = v }
    var color: Int = 0xFF000000.toInt()
        set(v) { field = v; sk.color = v }
    /**
     * Replaces only the top byte of color and clamps to 0..255. For example, color 0xFF112233 with
     * alpha 0x80 becomes 0x80112233. The assignment goes through color's setter, so sk is updated
     * too.
     */
    var alpha: Int
        get() = Color.alpha(color)
        set(a) { color = (color and 0x00FFFFFF) or (a.coerceIn(0, 255) shl 24) }
    var maskFilter: BlurMaskFilter? = null
        set(v) { field = v; sk.maskFilter = v?.sk }
    var shader: Shader? = null
        set(v) { field = v; sk.shader = v?.sk }
    var xfermode: PorterDuffXfermode? = null
        set(v) { field = v; sk.blendMode = v?.mode?.blend ?: BlendMode.SRC_OVER }
    var colorFilter: PorterDuffColorFilter? = null
        set(v) { field = v; sk.colorFilter = v?.sk }

    var textSize: Float = 12f
    var typeface: Typeface? = null
    var textAlign: Align = Align.LEFT

    // Backing Skia paint, kept in sync by the setters above
    internal val sk: org.jetbrains.skia.Paint = org.jetbrains.skia.Paint()

    /**
     * Initial property values bypass the setters, so the defaults are copied into sk here.
     */
    init {
        sk.isAntiAlias = isAntiAlias
        sk.color = color
        sk.mode = PaintMode.FILL
    }

    /**
     * Installs a drop shadow as sk's image filter, with the same sigma on both axes. It replaces
     * any image filter already set.
     */
    fun setShadowLayer(radius: Float, dx: Float, dy: Float, shadowColor: Int) {
        val s = radiusToSigma(radius)
        sk.imageFilter = ImageFilter.makeDropShadow(dx, dy, s, s, shadowColor, null, null)
    }
    fun clearShadowLayer() { sk.imageFilter = null }

    /**
     * When no typeface is set, the width is measured with Typeface.DEFAULT at the current
     * textSize.
     */
    fun measureText(text: String): Float =
        Fonts.font(typeface ?: Typeface.DEFAULT, textSize).measureTextWidth(text)

    companion object {
        const val ANTI_ALIAS_FLAG = 0x01
        const val FILTER_BITMAP_FLAG = 0x02
    }
}
