/*
 * Draws a foldable inspector card: a clickable header row, then a content column that is composed
 * only while the card is open. The folded flag lives in the shared ui.closed map, keyed by title,
 * so two sections with the same title fold together. Because closed content leaves the
 * composition, state remembered inside it is dropped when the card folds.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A collapsible card of the studio inspector. The header shows the icon on a tint of accent, the
 * title and, at the right, the trailing summary; a click folds the card. The folded state is kept
 * per title in DeskUi.closed, so it survives switching the selection.
 */
@Composable
fun StudioSection(
    ui: DeskUi,
    title: String,
    icon: ImageVector,
    accent: Color,
    trailing: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // A title with no entry in the map reads as open, since a missing value is not true.
    val closed = ui.closed[title] == true
    Column(
        Modifier
            .fillMaxWidth()
            .clip(JointoShapes.sm)
            .background(cs.surface)
            .border(1.dp, cs.outline, JointoShapes.sm),
    ) {
        // The click writes the negation of the closed value read in this composition, so the map
        // change triggers the redraw.
        Row(
            Modifier.fillMaxWidth().clickable { ui.closed[title] = !closed }.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon sits on the accent colour at 14% alpha, while the icon itself uses the full
            // accent.
            Box(Modifier.size(24.dp).background(accent.copy(alpha = 0.14f), JointoShapes.xs), contentAlignment = Alignment.Center) {
                Icon(icon, null, Modifier.size(15.dp), tint = accent)
            }
            Spacer(Modifier.width(8.dp))
            Text(title, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = cs.onSurface, maxLines = 1)
            Spacer(Modifier.width(8.dp))
            // The summary takes all the remaining width with weight(1f), so the arrow stays at the
            // far right. A null summary still fills that space as empty text, and long text ends
            // in an ellipsis.
            Text(
                trailing ?: "", Modifier.weight(1f), fontSize = 11.sp, color = cs.onSurfaceVariant,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The down arrow means folded, and the up arrow means open.
            Icon(
                if (closed) Icons.Filled.KeyboardArrowDown else Icons.Filled.KeyboardArrowUp, null,
                Modifier.size(18.dp), tint = cs.onSurfaceVariant,
            )
        }
        // Spacing of 8 dp and padding on the sides and bottom only apply to the content, because
        // the header already has its own padding.
        if (!closed) {
            Column(
                Modifier.fillMaxWidth().padding(start = 10.dp, end = 10.dp, bottom = 10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = content,
            )
        }
    }
}
