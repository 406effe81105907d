package com.dorviren.jointo.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Mínimo builder de ImageVector de 24x24 dp (viewport 24x24) con relleno
 * negro sólido.
 *
 * Cada string de `paths` usa la sintaxis estándar de `addPathNodes` y se
 * añade como un path independiente; todas las figuras se añaden al mismo
 * ImageVector.
 *
 * Para fill-even-odd usa `eo:` como prefijo en cualquier path
 * cuya data requiera regla EvenOdd.
 */
fun jointoIcon(
    name: String,
    autoMirror: Boolean,
    vararg paths: String,
): ImageVector = ImageVector.Builder(
    name = name,
    defaultWidth = 24.dp,
    defaultHeight = 24.dp,
    viewportWidth = 24f,
    viewportHeight = 24f,
    autoMirror = autoMirror,
).apply {
    for (p in paths) {
        // The prefix counts only at the very start and is case-sensitive; other strings are passed
        // on unchanged.
        val isEvenOdd = p.startsWith("eo:")
        // Dropping exactly 3 chars removes the prefix, so "eo:M 0 0 Z" becomes "M 0 0 Z".
        val data = if (isEvenOdd) p.substring(3) else p
        // Each string becomes its own black-filled path, so one EvenOdd string leaves the fill
        // rule of the others alone.
        addPath(
            pathData = addPathNodes(data),
            pathFillType = if (isEvenOdd) PathFillType.EvenOdd else PathFillType.NonZero,
            fill = SolidColor(Color.Black),
            strokeLineWidth = 1.0f,
            strokeLineCap = StrokeCap.Butt,
            strokeLineJoin = StrokeJoin.Bevel,
            strokeLineMiter = 1.0f,
            trimPathStart = 0.0f,
            trimPathOffset = 0.0f,
        )
    }
}.build()
