package com.dorviren.jointo

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.TableRows
import androidx.compose.material.icons.filled.ViewQuilt
import androidx.compose.material.icons.filled.ViewSidebar
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The line-icon names the dock menus use, each mapped to the closest filled material icon.
 */
object Lucide {
    /** A layout with a panel on the left. */
    val LayoutPanelLeft: ImageVector get() = Icons.Filled.ViewSidebar
    /** A layout with a panel on top. */
    val LayoutPanelTop: ImageVector get() = Icons.Filled.ViewQuilt
    /** Two stacked rows. */
    val Rows2: ImageVector get() = Icons.Filled.TableRows
    /** A circle with a slash: hide or none. */
    val CircleSlash: ImageVector get() = Icons.Filled.Block
}
