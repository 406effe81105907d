/*
 * Draws a text-style button whose height, corner shape, horizontal padding, icon size, icon gap
 * and font size all switch between a compact and a regular set on the single small flag, with both
 * label and icon tinted in the theme's primary colour.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A page button in the given [variant]; [small] makes it 32 dp high (44 dp otherwise, like
 * [TonalButton]), and [iconLead] puts an icon before the label.
 */
@Composable
fun Btn(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: BtnVariant = BtnVariant.Ghost,
    small: Boolean = false,
    iconLead: ImageVector? = null,
) {
    val cs = MaterialTheme.colorScheme
    // BtnVariant has a single entry, so this when has one branch and that branch covers every
    // variant.
    when (variant) {
        BtnVariant.Ghost -> TextButton(
            onClick = onClick,
            modifier = modifier.height(if (small) 32.dp else 44.dp),
            shape = if (small) JointoShapes.xs else JointoShapes.sm,
            contentPadding = PaddingValues(horizontal = if (small) 10.dp else 16.dp),
        ) {
            // Without an icon the label starts right at the content padding; with one, the icon
            // and a 6 or 8 dp gap come first.
            if (iconLead != null) {
                Icon(iconLead, null, Modifier.size(if (small) 15.dp else 18.dp), tint = cs.primary)
                Spacer(Modifier.width(if (small) 6.dp else 8.dp))
            }
            // The label stays on one line, so a long text ends in an ellipsis instead of wrapping
            // inside the fixed 32 or 44 dp height.
            Text(text, color = cs.primary, fontSize = if (small) 12.sp else 13.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
