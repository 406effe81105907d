package com.dorviren.jointo

import androidx.compose.runtime.staticCompositionLocalOf

/** Sizes of the window's top bar ([TitleBar]), for popups that open beneath it. */
internal val LocalBar = staticCompositionLocalOf { BarMetrics.current }
