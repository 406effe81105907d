/*
 * Builds home-screen cards and the lessons page. Section stacks a title row above caller content
 * inside a width-capped, bordered white card. LessonsPage passes 280 dp and a lambda to GridPage,
 * which hands its receiver, the actions and today's lesson to LessonsPageGrid.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** White rounded card with a bold title row, an optional muted info label, and the given content below. */
@Composable
fun Section(
    title: String,
    info: String?,
    content: @Composable () -> Unit,
) {
    // The width is capped before fillMaxWidth, so the card fills narrow screens but stops at 860
    // dp on wide ones. Clip comes before background so the white fill follows the 16 dp corners.
    Column(
        modifier = Modifier
            .widthIn(max = 860.dp).fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .border(1.dp, HomeColors.cardLine, RoundedCornerShape(16.dp))
            .padding(18.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the title all the width the info label leaves, which pushes the label
            // to the right edge.
            HText(title, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f))
            // When info is null, nothing is drawn and the title keeps the whole row.
            info?.let { HText(it, color = HomeColors.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
        }
        content()
    }
}

// ═══════════════════════════════════════════════════════════════════════
//  Student pages
// ═══════════════════════════════════════════════════════════════════════

/** Lessons: today's lesson first, then all of them. */
@Composable
fun LessonsPage(todays: Lesson, acts: HomeActions) {
    // Today's lesson banner first, then every lesson as a card.
    GridPage(280.dp) { LessonsPageGrid(this, acts, todays) }
}
