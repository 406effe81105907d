/*
 * Draws one FilmText at time t onto a w×h canvas, with a layout chosen by its style and every size
 * scaled from the shorter canvas side. Each style branch builds its text blocks, works out a
 * bounding box, and passes the box to ElementAnim.eval to get a transform and alpha state. If that
 * state is hidden, the method returns; otherwise it draws inside one alpha layer and restores it.
 * The Paint and AnimState are per thread and reused across calls, so each call resets the shader,
 * colour and alpha it needs before drawing.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Canvas
import com.dorviren.jointo.gfx.Color
import com.dorviren.jointo.gfx.Paint
import com.dorviren.jointo.gfx.RectF
import com.dorviren.jointo.gfx.TextBlock
import com.dorviren.jointo.gfx.Typeface
import kotlin.math.max
import kotlin.math.min

/**
 * FilmText bileşenini sabit yerleşimle ve [ElementAnim]/[TextFxPaint] ile çizer.
 * TITLE/POP ortada, LOWER/CAPTION altta yer alır.
 */
object FilmTextFx {

    // İş parçacığı başına yeniden kullanılan boya ve animasyon durumu.
    private val fill = ThreadLocal.withInitial { Paint(1) }
    /**
     * The same AnimState object goes to every ElementAnim.eval call made on this thread, so all
     * texts drawn on that thread share it.
     */
    private val animStates = ThreadLocal.withInitial { AnimState() }

    private class Typo(val face: Typeface, val lineH: Float)

    /**
     * Empty text is swapped for a single space before the block is built.
     */
    private fun block(text: String, size: Float, color: Int, width: Float,
                      align: Int, ty: Typo): TextBlock = TextBlock(
        if (text.isEmpty()) " " else text, ty.face, size, color, align, ty.lineH, 0f, width
    )

    /** Satırın hizaya göre sol x konumu. */
    private fun lineLeft(left: Float, maxW: Float, lineW: Float, al: Int): Float =
        when (al) {
            /**
             * Alignment code 0 keeps the left edge, 2 right-aligns, and any other code centres;
             * with left 10, maxW 100 and lineW 40 these give 10, 70 and 40.
             */
            0 -> left
            2 -> left + maxW - lineW
            else -> left + (maxW - lineW) / 2f
        }

    /**
     * By default fm equals the shorter side, so a custom size is read against the canvas itself.
     */
    fun draw(c: Canvas, x: FilmText, t: Float, w: Int, h: Int, fm: Float = minOf(w, h).toFloat()) {
        val m = minOf(w, h).toFloat()
        // Özel boyut [fm] referansına göre ölçeklenir.
        val ty = Typo(FilmTypo.typeface(x), x.lineH ?: 1f)
        // m cancels out, so k = size / (fm * sizeFrac); with fm 1000, sizeFrac 0.1 and size 150, k
        // is 1.5, and with no size it stays 1; max(fm, 1f) keeps the divisor above zero.
        val k = (x.size?.let { it * (m / max(fm, 1f)) / (m * FilmTypo.sizeFrac(x.style)) } ?: 1f)
        val al = FilmTypo.alignOf(x)
        val a = x.anim
        // Giriş/çıkış animasyonu yoksa 0.25 sn'lik alfa geçişi.
        val genEn = if (a?.inA == null) ElementAnim.clamp01((t - x.start) / 0.25f) else 1f
        val genEx = if (a?.outA == null) ElementAnim.clamp01((x.end - t) / 0.25f) else 1f

        val p = fill.get()
        // The paint is reused, so a shader left from an earlier call is cleared here.
        p.shader = null

        when (x.style) {
            FilmTextStyle.TITLE, FilmTextStyle.POP -> {
                val pop = x.style == FilmTextStyle.POP
                val size = m * (if (pop) 0.12f else 0.1f) * k
                val maxW = w * 0.86f
                // Without an explicit textColor, POP blends a fixed colour with x.color at 0.25,
                // and TITLE uses opaque white.
                val color = x.textColor ?: (if (pop) Renderer.blend(0xFFFFD84D.toInt(), x.color, 0.25f) else 0xFFFFFFFF.toInt())
                val main = block(x.text, size, color, maxW, al, ty)
                val sub = if (x.sub.isNotBlank())
                    block(x.sub, m * 0.045f * k, 0xFFFFFFFF.toInt(), maxW, al, ty) else null
                val left = w / 2f - maxW / 2f
                // Only the main block is centred on 45% of the height; the subtitle hangs below
                // it.
                val top = h * 0.45f - main.height / 2f
                val totalH = main.height +
                    (if (sub != null) m * 0.02f * k + sub.height else 0f)
                // The box is as wide as the longest line, not maxW, so the animation gets the
                // visible text extent.
                val bx = if (al == 1) w / 2f - main.longestLine / 2f
                         else lineLeft(left, maxW, main.longestLine, al)
                // The box height covers the subtitle and its gap, so the animation sees the whole
                // group.
                val box = RectF(bx, top, bx + main.longestLine, top + totalH)

                val s = if (a != null) ElementAnim.eval(a, t, x.start, x.end, box, m, animStates.get()) else null
                // Returning here happens before any layer is saved, so nothing needs restoring.
                if (s?.hidden == true) return
                val alpha = genEn * genEx * (s?.alpha ?: 1f)

                // Varsayılan efekt; metnin kendi efektiyle birleştirilir.
                val base = if (pop)
                    TextFx(outline = FxLine(0xFF2B214A.toInt(), m * 0.008f * k))
                else
                    TextFx(shadow = FxShadow(0x96000000.toInt(), 0f, 0f, m * 0.0048f * k))
                val fx = base.mergedWith(x.tfx)

                // Alpha is clamped into 0..255 before the layer opens.
                val sc = c.saveLayerAlpha(0f, 0f, w.toFloat(), h.toFloat(),
                    (255 * alpha).toInt().coerceIn(0, 255))
                // The animation matrix is applied inside the layer, so it moves the subtitle too.
                if (s != null && !s.identity) c.concat(s.m)
                if (s == null && pop) {
                    // Animasyon yoksa POP büyüyerek girer.
                    val lt = t - x.start
                    // rest falls from 1 to 0 over 0.35 s, easing the scale from 0.85 to 1; at 0.175
                    // s it is 0.9625, pivoting on the title centre.
                    val rest = 1f - (lt / 0.35f).coerceIn(0f, 1f)
                    val k1 = 0.85f + 0.15f * (1f - rest * rest)
                    c.translate(w / 2f, h * 0.45f)
                    c.scale(k1, k1)
                    c.translate(-w / 2f, -h * 0.45f)
                }
                TextFxPaint.paint(c, main, left, top, fx, s)
                if (sub != null) {
                    // With a text animation, the subtitle fades in over the last 15% of textU; at
                    // textU 0.925 its input to ss is 0.5.
                    val subA = if (s != null && s.textKind != null)
                        ElementAnim.ss((s.textU - 0.85f) / 0.15f) else 1f
                    if (subA > 0.002f) {
                        val s2 = c.saveLayerAlpha(0f, 0f, w.toFloat(), h.toFloat(),
                            (235 * subA).toInt())
                        sub.paint(c, left, top + main.height + m * 0.02f * k)
                        c.restoreToCount(s2)
                    }
                }
                c.restoreToCount(sc)
            }
            FilmTextStyle.LOWER -> {
                val size = m * 0.05f * k
                // Large scales widen the band; k 1.2 gives min(0.9, 0.72), so 0.72 of the width.
                val maxW = w * (if (k > 1f) min(0.9f, 0.6f * k) else 0.6f)
                // Laying out at a huge width measures the unwrapped line; the block is then
                // rebuilt at that width, capped by maxW, with a little slack.
                val natural = block(x.text, size, 0xFFFFFFFF.toInt(), 100000f, al, ty).longestLine
                val tw = min(maxW, natural + 2f)
                val main = block(x.text, size, x.textColor ?: 0xFFFFFFFF.toInt(), tw + 1f, al, ty)
                var sub: TextBlock? = null
                var sw = 0f
                if (x.sub.isNotBlank()) {
                    val ss = m * 0.032f * k
                    sw = min(maxW, block(x.sub, ss, 0xFFFFFFFF.toInt(), 100000f, al, ty).longestLine + 2f)
                    sub = block(x.sub, ss, Color.argb(220, 255, 255, 255), sw + 1f, al, ty)
                }
                val pad = m * 0.025f * k
                val bw = max(tw, sw) + pad * 2
                val bh = main.height + (sub?.height ?: 0f) + pad * 2
                // Alignment places the whole band at a 5% margin on the left or right, or centres
                // it.
                val x0 = when (al) {
                    1 -> (w - bw) / 2f
                    2 -> w * 0.95f - bw
                    else -> w * 0.05f
                }
                // The band's bottom edge sits at 80% of the height.
                val y0 = h * 0.8f - bh
                val box = RectF(x0, y0, x0 + bw, y0 + bh)

                val s = if (a != null) ElementAnim.eval(a, t, x.start, x.end, box, m, animStates.get()) else null
                if (s?.hidden == true) return
                val alpha = genEn * genEx * (s?.alpha ?: 1f)

                val sc = c.saveLayerAlpha(0f, 0f, w.toFloat(), h.toFloat(),
                    (255 * alpha).toInt().coerceIn(0, 255))
                if (s != null && !s.identity) c.concat(s.m)
                // Without an animation, the band slides in from the left over 0.3 s, starting 0.3
                // band-widths off.
                if (s == null) {
                    val lt = t - x.start
                    val rest = 1f - (lt / 0.3f).coerceIn(0f, 1f)
                    c.translate(rest * rest * -bw * 0.3f, 0f)
                }
                p.color = x.color
                p.alpha = 235
                c.drawRoundRect(box, pad, pad, p)
                p.color = 0xFFFFD84D.toInt()
                p.alpha = 255
                // A thin accent strip, 0.45 of the padding wide, is drawn along the band's left
                // edge.
                c.drawRoundRect(RectF(x0, y0, x0 + pad * 0.45f, y0 + bh), pad * 0.2f, pad * 0.2f, p)
                val inner = bw - pad * 2
                // Leftover inner width shifts the text by half for centre or fully for right
                // alignment.
                TextFxPaint.paint(c, main,
                    x0 + pad + (if (al == 0) 0f else (inner - tw) * (if (al == 1) 0.5f else 1f)),
                    y0 + pad, x.tfx, s)
                sub?.paint(c, x0 + pad + (if (al == 0) 0f else (inner - sw) * (if (al == 1) 0.5f else 1f)),
                    y0 + pad + main.height)
                c.restoreToCount(sc)
            }
            FilmTextStyle.CAPTION -> {
                val size = m * 0.045f * k
                val maxW = w * 0.84f
                val tw = min(maxW, block(x.text, size, 0xFFFFFFFF.toInt(), 100000f, al, ty).longestLine + 2f)
                val main = block(x.text, size, x.textColor ?: 0xFFFFFFFF.toInt(), tw + 1f, al, ty)
                val pad = m * 0.018f * k
                val bw = tw + pad * 2
                // A padding of 0.7 above and below the text adds up to 1.4, which matches the y
                // offset used when painting.
                val bh = main.height + pad * 1.4f
                val x0 = when (al) {
                    // Captions keep an 8% side margin when aligned left or right.
                    0 -> w * 0.08f
                    2 -> w * 0.92f - bw
                    else -> (w - bw) / 2f
                }
                // The caption box ends at 90% of the height, under the LOWER band's 80%.
                val y0 = h * 0.9f - bh
                val box = RectF(x0, y0, x0 + bw, y0 + bh)

                val s = if (a != null) ElementAnim.eval(a, t, x.start, x.end, box, m, animStates.get()) else null
                if (s?.hidden == true) return
                val alpha = genEn * genEx * (s?.alpha ?: 1f)

                val sc = c.saveLayerAlpha(0f, 0f, w.toFloat(), h.toFloat(),
                    (255 * alpha).toInt().coerceIn(0, 255))
                if (s != null && !s.identity) c.concat(s.m)
                // The backdrop is black at alpha 150, whatever x.color is.
                p.color = 0xFF000000.toInt()
                p.alpha = 150
                c.drawRoundRect(box, pad, pad, p)
                TextFxPaint.paint(c, main, x0 + pad, y0 + pad * 0.7f, x.tfx, s)
                c.restoreToCount(sc)
            }
        }
    }
}
