package com.dorviren.jointo

import androidx.compose.ui.geometry.Offset

/** Kareleri sürükle-bırak ile yeniden sıralama durumu. */
class ReorderUi(
    val idx: List<Int>,
    val frames: List<Frame>,
    val slot: Int,
    val dup: Boolean,
    /** Sürüklenen ögenin yakalanış noktası. */
    val grab: Offset,
    /** Sürüklenen ögenin hayalet boyutu. */
    val ghostW: Float,
    val ghostH: Float,
)
