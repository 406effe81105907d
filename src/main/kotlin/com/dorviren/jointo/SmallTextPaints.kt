package com.dorviren.jointo

import com.dorviren.jointo.gfx.Fonts
import com.dorviren.jointo.gfx.Paint

// Küçük, ortalanmış metinler için boyut ve kalınlığa göre önbelleklenmiş Paint'ler.
object SmallTextPaints {
    private val map = HashMap<Long, Paint>()
    fun get(size: Float, bold: Int): Paint =
        map.getOrPut(size.toBits().toLong() * 1000 + bold) {
            Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = size; typeface = Fonts.jakarta(bold); textAlign = Paint.Align.CENTER }
        }
}
