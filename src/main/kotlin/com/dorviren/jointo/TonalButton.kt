/*
 * Wraps a Material 3 filled tonal button with a fill of the theme's primary colour at 10% alpha
 * and full primary text and icon. The 44 dp height is chained after the caller's modifier, so
 * callers usually pass only width or placement. The label sits inside 16 dp horizontal padding.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The secondary button beside a GradientButton: a light purple fill with purple text, the same
 * height and corner as the gradient one, so a "Vazgeç / Kaydet" pair lines up.
 */
@Composable
fun TonalButton(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    onClick: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    FilledTonalButton(
        onClick = onClick,
        modifier = modifier.height(44.dp),
        shape = JointoShapes.sm,
        colors = ButtonDefaults.filledTonalButtonColors(
            containerColor = cs.primary.copy(alpha = 0.10f),
            contentColor = cs.primary,
        ),
        contentPadding = PaddingValues(horizontal = 16.dp),
    ) {
        // Without an icon, the label starts right at the padding. With one, an 18 dp icon and an 8
        // dp gap come first.
        if (icon != null) {
            // Null content description, since the label beside the icon already names the action.
            Icon(icon, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        // Held to one line, so a label wider than the button ends in an ellipsis instead of making
        // the button taller.
        Text(text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
