package com.dorviren.jointo

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.GenericFontFamily

/** Paleta jointo DJ — comparte el morado del resto de la app. */
object DjUi {
    val bg = Color(0xFF0F0F17)
    val panel = Color(0xFF171724)
    val panel2 = Color(0xFF1F1F30)
    val line = Color(0xFF2E2E45)
    val ink = Color(0xFFEDEBFA)
    val muted = Color(0xFF9592B3)
    val accent = JointoPurple
    val rec = Color(0xFFFF4D5E)
    val ok = Color(0xFF2BD99F)
    val warn = Color(0xFFFFB547)
    val deckColors = listOf(Color(0xFF3FA9F5), Color(0xFFFF7A45), Color(0xFF2BD99F), Color(0xFFD66BFF))
    val mono: GenericFontFamily = FontFamily.Monospace

    /** Color por clave Camelot (anillo) — mismo dígito = misma familia de color. */
    fun camelotColor(k: Int): Color {
        // Keys with no Camelot mapping are drawn in Muted.
        val c = DjAnalysis.camelotOf(k) ?: return muted
        // Camelot digits 1..12 map to hues 10°..340° in 30° steps.
        val hue = (c.first - 1) * 30f + 10f
        // 'A' keys get lower saturation than 'B' keys of the same digit.
        return Color.hsv(hue % 360f, if (c.second == 'A') 0.55f else 0.75f, 0.95f)
    }
}
