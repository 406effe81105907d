package com.dorviren.jointo

import androidx.compose.ui.graphics.Brush

/**
 * The fill of the large intro banners (the Pro sheet, the speech panes): JointoPurple through
 * JointoPurple2 into JointoPink, from the top-left corner to the bottom-right.
 */
val heroGradient: Brush = Brush.linearGradient(listOf(JointoPurple, JointoPurple2, JointoPink))
