package com.dorviren.jointo

import androidx.compose.runtime.compositionLocalOf

/**
 * True inside a top bar that is too narrow for labels: its buttons then show only their icons.
 * Outside such a bar it is false, so labels are shown.
 */
val LocalTopBarCompact = compositionLocalOf { false }
