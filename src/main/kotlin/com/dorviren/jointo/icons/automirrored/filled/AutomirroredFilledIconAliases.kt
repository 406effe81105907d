package com.dorviren.jointo.icons.automirrored.filled

import androidx.compose.material.icons.Icons
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Lower-case spellings some screens use for the auto-mirrored filled icons; each is the icon of the
 * same name capitalised. They live apart from AutomirroredFilledIcons.kt for the same reason as the
 * filled aliases: a lower- and an upper-case name would get the same JVM getter name in one file.
 */
val Icons.AutoMirrored.Filled.alignHorizontalLeft: ImageVector get() = Icons.AutoMirrored.Filled.AlignHorizontalLeft
val Icons.AutoMirrored.Filled.alignHorizontalRight: ImageVector get() = Icons.AutoMirrored.Filled.AlignHorizontalRight
