package com.dorviren.jointo

import androidx.compose.ui.unit.dp

/**
 * Elevation scale.
 */
object JointoElevation {
    /** Cards. */
    val card      = 4.dp
    /** Slightly lifted elements. */
    val raised    = 8.dp
    /** Floating elements. */
    val floating  = 12.dp
    /** Dialogs / sheets. */
    val modal     = 24.dp
}
