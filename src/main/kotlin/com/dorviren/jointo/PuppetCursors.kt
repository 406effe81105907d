package com.dorviren.jointo

import androidx.compose.ui.input.pointer.PointerIcon
import java.awt.Cursor

/** Kukla köşe tutamaçları için yeniden boyutlandırma imleçleri. Köşe dizini:
 *  0=sol-üst, 1=sağ-üst, 2=sağ-alt, 3=sol-alt. */
internal object PuppetCursors {
  /**
   * Created on first access; order must match the corner indices above.
   */
  private val icons: List<PointerIcon> by lazy {
    listOf(Cursor.NW_RESIZE_CURSOR, Cursor.NE_RESIZE_CURSOR,
           Cursor.SE_RESIZE_CURSOR, Cursor.SW_RESIZE_CURSOR)
      .map { PointerIcon(Cursor(it)) }
  }

  /**
   * An out-of-range corner gives null instead of throwing.
   */
  fun of(corner: Int): PointerIcon? = icons.getOrNull(corner)
}
