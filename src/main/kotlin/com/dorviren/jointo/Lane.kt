/*
 * Describes one timeline lane for display: its kind, label, icon and color.
 */
package com.dorviren.jointo

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Height defaults to 30 dp and indent to false.
 */
class Lane(val id: String, val kind: LaneKind, val label: String,
                    val icon: ImageVector, val color: Color, val height: Dp = 30.dp,
                    val indent: Boolean = false)
