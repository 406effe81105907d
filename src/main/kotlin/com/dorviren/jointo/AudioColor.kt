package com.dorviren.jointo

import androidx.compose.ui.graphics.Color

/** Accent of music and audio (beat info, audio clips), the same violet as the timeline's audio rows. */
val AudioColor = Color(0xFF8B6CF7)
