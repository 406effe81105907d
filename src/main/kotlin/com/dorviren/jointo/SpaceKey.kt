package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Spacebar-to-pan state
internal object SpaceKey { var held by mutableStateOf(false); var panned = false }
