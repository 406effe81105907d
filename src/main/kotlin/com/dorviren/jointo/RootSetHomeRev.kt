package com.dorviren.jointo

import androidx.compose.runtime.MutableIntState

/** Sets the home revision; a new value makes the home lists reload. */
internal fun rootSetHomeRev(homeRev: MutableIntState, v: Int) {
    homeRev.intValue = v
}
