package com.dorviren.jointo

import androidx.compose.runtime.Composable

/**
 * A page-head action button with a [hint] tooltip: the gradient button when [primary], else the
 * tonal one.
 */
@Composable
fun CreateButton(text: String, hint: String, primary: Boolean, onClick: () -> Unit) {
    JTooltip(hint) {
        if (primary) GradientButton(text, compact = true, onClick = onClick)
        else TonalButton(text, onClick = onClick)
    }
}
