package com.dorviren.jointo

import androidx.compose.ui.graphics.Color

/**
 * The text inks of the desk pages, from strongest to faintest: primary is the theme's onSurface,
 * secondary its onSurfaceVariant, and hint a lighter grey for notes under the content.
 */
val JointoTextPrimary = Color(0xFF201B38)
val JointoTextSecondary = Color(0xFF746E89)
val JointoTextHint = Color(0xFF8A879D)
