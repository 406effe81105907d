package com.dorviren.jointo

import androidx.compose.ui.graphics.Color

/**
 * Una fila de la hoja de keys: etiqueta [label], color [accent], resaltado
 * [highlight] y [find], que resuelve la `Track` de la fila.
 */
class KRow(
    val label: String,
    val accent: Color,
    val highlight: Boolean,
    val find: () -> Track?,
)
