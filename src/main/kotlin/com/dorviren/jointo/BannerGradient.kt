package com.dorviren.jointo

import androidx.compose.ui.graphics.Brush

/**
 * The home banners' own fill (the character slide, today's lesson): the brand ramp JointoPurple,
 * JointoPurple2, JointoPink, left to right.
 */
val bannerGradient: Brush = Brush.horizontalGradient(listOf(JointoPurple, JointoPurple2, JointoPink))
