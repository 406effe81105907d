/*
 * Picks a pointer icon for a bubble handle code: 9 gets a crosshair, 0–7 get a resize cursor whose
 * axis follows the handle direction plus the bubble's rotation, and any other code gets null.
 */
package com.dorviren.jointo

import androidx.compose.ui.input.pointer.PointerIcon
import java.awt.Cursor

/** Balon tutamak (0–7) ve kuyruk (9) imleçleri; yön balonun dönüş açısına göre seçilir. */
object BubbleCursors {
    private val resize by lazy {
        listOf(Cursor.N_RESIZE_CURSOR, Cursor.NE_RESIZE_CURSOR, Cursor.E_RESIZE_CURSOR,
            Cursor.NW_RESIZE_CURSOR).map { PointerIcon(Cursor(it)) }
    }
    private val tail by lazy { PointerIcon(Cursor(Cursor.CROSSHAIR_CURSOR)) }

    fun of(code: Int, deg: Float): PointerIcon? = when (code) {
        9 -> tail
        in 0..7 -> {
            val d = Bubbles.HANDLE_DIRS[code]
            val ang = Math.toDegrees(Math.atan2(d[1].toDouble(), d[0].toDouble())).toFloat() + deg
            // Rounding to octants and taking mod 4 folds opposite directions together. For
            // example, 0° gives octant 0 and the E_RESIZE cursor, while 90° gives octant 2 and the
            // N_RESIZE cursor.
            resize[(((Math.round(ang / 45f) % 4) + 4) % 4).let { if (it == 0) 2 else if (it == 1) 3 else if (it == 2) 0 else 1 }]
        }
        else -> null
    }
}
