package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * App-wide flags that the screens share.
 */
object JointoGlobal {
    /** Whether the share link sheet is open; the sheet clears it when it is dismissed. */
    var shareLinkSheet by mutableStateOf(false)
}
