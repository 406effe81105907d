package com.dorviren.jointo

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

/** Bırakma hedefi: onDrop bırakılanı kabul ederse true döner. */
class DropTarget(var coords: LayoutCoordinates?, val onDrop: (String, Offset) -> Boolean)
