package com.dorviren.jointo

import androidx.compose.ui.graphics.Color

/** The hairline colour of thin outlines (unselected swatches, tiles): the theme's outline. */
val Hair = Color(0xFFE5E0F2)
