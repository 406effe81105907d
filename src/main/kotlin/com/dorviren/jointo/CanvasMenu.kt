package com.dorviren.jointo

import androidx.compose.ui.geometry.Offset

/** Context-menu state: where it was opened, the hit ids, and an optional
 *  locked (index, element) pair. */
class CanvasMenu(
    val at: Offset,
    val fxId: String?,
    val lightId: String?,
    val locked: Pair<Int, Element>? = null,
)
