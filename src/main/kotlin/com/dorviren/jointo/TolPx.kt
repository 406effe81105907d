package com.dorviren.jointo

import androidx.compose.runtime.State

/** The touch tolerance of the canvas in screen pixels: larger in tablet mode, for fingers. */
fun tolPx(tabletS: State<Boolean>, density: Float): Float = (if (tabletS.value) 22f else 13f) * density
