package com.dorviren.jointo

import androidx.compose.runtime.MutableState

/** The top-level screen [Root] shows in the APP stage while no editor is open. */
internal fun rootScreen(screen: MutableState<Screen>): Screen = screen.value
