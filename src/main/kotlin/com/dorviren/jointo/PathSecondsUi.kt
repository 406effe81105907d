package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** "Süreyi ayarla…" isteğinin Compose durumu: süresi sorulan yol, yoksa null. */
object PathSecondsUi {
    var request by mutableStateOf<MotionPath?>(null)
}
