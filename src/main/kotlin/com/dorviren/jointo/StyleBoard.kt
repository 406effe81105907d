/*
 * Holds one optional Element in Compose snapshot state, so composables that read clip recompose
 * when it changes.
 */
package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object StyleBoard {
    var clip: Element? by mutableStateOf(null)
}
