package com.dorviren.jointo

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * The fill of the large intro banners (the Pro sheet, the speech panes): JointoPurple through
 * JointoPurple2 into JointoPink, from the top-left corner to the bottom-right. The stops repeat
 * the literals of Theme.kt.
 */
val heroGradient: Brush = Brush.linearGradient(listOf(Color(0xFF6C4DF5), Color(0xFF8052F2), Color(0xFFFF5CAA)))
