package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** Açık sayfa sayısını tutan gözlemlenebilir sayaç. */
object SheetStack {
    /**
     * Compose int state, so reads in composition recompose on every change.
     */
    var open by mutableIntStateOf(0)
}
