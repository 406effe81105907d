package com.dorviren.jointo

import androidx.compose.runtime.MutableState

/** Switches [Root] to the top-level screen [s]. */
internal fun rootSetScreen(screen: MutableState<Screen>, s: Screen) {
    screen.value = s
}
