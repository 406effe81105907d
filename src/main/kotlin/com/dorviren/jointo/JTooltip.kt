/*
 * Wraps content in a desktop TooltipArea, which handles hover timing and positioning; this code
 * draws only the bubble, a shadowed, rounded dark row holding the text and, when one is given, the
 * shortcut.
 */
package com.dorviren.jointo

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows text in a small dark bubble after the pointer rests on content for half a second. A
 * shortcut, when given, follows the text in a dimmer colour ("Hizala  Ctrl+L").
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun JTooltip(text: String, shortcut: String? = null, content: @Composable () -> Unit) {
    // The first padding lies outside the shadow and background, so it only leaves a 6 dp gap
    // between the anchor point and the bubble.
    TooltipArea(
        tooltip = {
            Row(
                Modifier
                    .padding(top = 6.dp)
                    .shadow(2.dp, RoundedCornerShape(6.dp))
                    .background(Color(0xFF201B38), RoundedCornerShape(6.dp))
                    .padding(horizontal = 9.dp, vertical = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // maxLines = 1 keeps the bubble to one line, so longer text is cut off rather than
                // wrapped.
                Text(text, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                // isNullOrEmpty skips both null and empty shortcuts, and it smart-casts shortcut
                // to String for the call.
                if (!shortcut.isNullOrEmpty()) Text(shortcut, color = Color.White.copy(alpha = 0.6f), fontSize = 10.sp, maxLines = 1)
            }
        },
        delayMillis = 500,
        content = content,
    )
}
