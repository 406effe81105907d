package com.dorviren.jointo

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * The brand fill of primary buttons and badges: JointoPurple into JointoPurple2, left to right.
 * The two stops repeat the literals of Theme.kt.
 */
val primaryGradient: Brush = Brush.horizontalGradient(listOf(Color(0xFF6C4DF5), Color(0xFF8052F2)))
