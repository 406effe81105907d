package com.dorviren.jointo

import androidx.compose.runtime.MutableIntState

/** The home revision: screens keyed on it reload their project lists when it changes. */
internal fun rootHomeRev(homeRev: MutableIntState): Int = homeRev.intValue
