package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Compose state, so readers recompose whenever a request is set or cleared.
 */
object ShellBus {
    /** Bekleyen kabuk isteği; yoksa null. */
    var request by mutableStateOf<String?>(null)
}
