/*
 * Lays out the lessons page as a column with a page header and guide button, then one full-width
 * banner for the lesson passed in. The banner shows that lesson's live demo, its emoji, title and
 * summary, and a start pill that passes the same lesson to the actions object's lesson callback
 * when tapped. The component keeps no state of its own, and everything it shows comes from its two
 * parameters.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Lessons page content: a header, then a banner with today's lesson.
@Composable
internal fun LessonsTodayContent(acts: HomeActions, todays: Lesson) {
    // The 16dp spacing puts a fixed gap between the header and the banner.
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        PageHead(tr("Dersler"), tr("Kısa dersler, canlı örnekler")) { pageHeadGuideButton(acts) }

        // Today's lesson banner
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(bannerGradient)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // a working demo: the lesson's live preview
            Box(
                modifier = Modifier.size(110.dp).clip(RoundedCornerShape(14.dp))
                    .background(Color.White.copy(alpha = 0.9f))
            ) {
                LivePreview(todays.demo, Modifier.fillMaxSize(), 220)
            }
            Spacer(Modifier.width(18.dp))
            // Weight 1 gives the text column whatever width is left after the 110dp preview, both
            // spacers and the button. Long titles then stop at two lines instead of pushing the
            // button off the row.
            Column(modifier = Modifier.weight(1f)) {
                HText(tr("Bugünün dersi"), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = Color.White.copy(alpha = 0.85f))
                HText("${todays.emoji} ${todays.title}", fontSize = 19.sp, fontWeight = FontWeight.Bold, color = Color.White, maxLines = 2)
                HText(todays.summary, modifier = Modifier.padding(top = 4.dp), fontSize = 12.sp, color = Color.White.copy(alpha = 0.9f), maxLines = 2)
            }
            Spacer(Modifier.width(12.dp))
            // Clip comes before clickable, so the tap area follows the circle. Padding comes after
            // it, so the 18dp sides are part of the tap target.
            Box(modifier = Modifier.height(36.dp).clip(CircleShape).background(Color.White).clickable { acts.lesson(todays) }.padding(horizontal = 18.dp), contentAlignment = Alignment.Center) {
                HText(tr("Başlat"), fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Color(0xFF5B3FE0))
            }
        }

    }
}
