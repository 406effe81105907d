/*
 * Holds one shared rounded-corner scale: six shapes growing in 4 dp steps, from 8 dp (xs) to 28 dp
 * (sheet).
 */
package com.dorviren.jointo

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/** Escala de esquinas redondeadas. */
object JointoShapes {
    val xs    = RoundedCornerShape(8.dp)
    val sm    = RoundedCornerShape(12.dp)
    val md    = RoundedCornerShape(16.dp)
    val lg    = RoundedCornerShape(20.dp)
    val xl    = RoundedCornerShape(24.dp)
    /**
     * The largest radius continues the same 4 dp step beyond xl.
     */
    val sheet = RoundedCornerShape(28.dp)
}
