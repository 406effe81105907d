/*
 * Two composables for a PDF toolbar: a clickable item wrapped in a desktop TooltipArea, and a
 * divider. Both take their colour from DocUi.line, as the pressed-state fill of the item and as
 * the divider's fill, so the two always match. TipBtn shows an icon, a text, both or neither,
 * depending on which arguments are non-null.
 */
package com.dorviren.jointo

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Toolbar button that shows its label as a tooltip after a short hover delay.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TipBtn(
    icon: ImageVector?,
    label: String,
    on: Boolean=false,
    enabled: Boolean=true,
    text: String?=null,
    onClick: () -> Unit
) {
    // The tooltip's 30 dp top padding comes before its shadow and background, so it is empty space
    // that pushes the dark bubble down inside the popup.
    TooltipArea(
        tooltip = {
            Box(
                Modifier
                    .padding(top = 30.dp, bottom = 6.dp)
                    .shadow(2.dp, RoundedCornerShape(6.dp), ambientColor = Color.Black.copy(.12f), spotColor = Color.Black.copy(.12f))
                    .background(Color(0xFF2B2E30), RoundedCornerShape(6.dp))
                    .padding(horizontal = 10.dp, vertical = 5.dp)
            ) {
                // With maxLines = 1, a long label stays on one line instead of wrapping the
                // bubble.
                Text(
                    label,
                    style = TextStyle(
                        fontFamily = MaterialTheme.typography.bodyMedium.fontFamily,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.Medium,
                        color = Color(0xFFF5F7F7),
                        letterSpacing = (-0.1).sp
                    ),
                    maxLines = 1
                )
            }
        },
        delayMillis = 450
    ) {
        // Clipping comes first so the highlight and click ripple get rounded corners. Padding
        // comes last so the 6 by 4 dp margin is also clickable. A disabled button still draws its
        // on highlight.
        Row(
            Modifier
                .clip(RoundedCornerShape(6.dp))
                .background(if (on) DocUi.line else Color.Transparent)
                .clickable(enabled = enabled, onClick = onClick)
                .padding(horizontal = 6.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label doubles as the content description, so screen readers get the tooltip
            // text.
            if (icon != null) Icon(icon, contentDescription = label, modifier = Modifier.size(18.dp))
            // If both icon and text are null, the row holds only its padding.
            if (text != null) Text(text, maxLines = 1)
        }
    }
}

// Thin vertical divider between toolbar groups.
@Composable
fun PdfSep() {
    // The 4 dp side padding sits outside the background, so the separator takes 9 dp of width but
    // paints only 1 dp.
    Box(
        Modifier
            .padding(horizontal = 4.dp)
            .width(1.dp)
            .height(22.dp)
            .background(DocUi.line)
    )
}
