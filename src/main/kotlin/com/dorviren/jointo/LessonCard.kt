/*
 * Draws one lesson card: a white rounded card with a border, holding a live preview of
 * lesson.demo, then the title line, summary and length. Tapping anywhere on the card calls
 * onClick.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A lesson in the lessons grid: its live demo, emoji and title, summary and length; a tap starts it. */
@Composable
fun LessonCard(lesson: Lesson, onClick: () -> Unit) {
    // Clip comes before background and clickable, so the white fill and the ripple follow the
    // rounded shape. The padding comes after clickable, so taps on the padding also count.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White)
            .border(1.dp, HomeColors.cardLine, RoundedCornerShape(16.dp)).clickable(onClick = onClick).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The preview box is kept at a 1.6 to 1 ratio of the card width and clipped so the
        // preview's corners are rounded.
        Box(Modifier.fillMaxWidth().aspectRatio(1.6f).clip(RoundedCornerShape(12.dp)).background(HomeColors.navSel)) {
            LivePreview(lesson.demo, Modifier.fillMaxSize(), 240)
        }
        // Title and summary are each capped at two lines.
        HText("${lesson.emoji} ${lesson.title}", Modifier.padding(top = 6.dp), 14.sp, FontWeight.Bold, maxLines = 2)
        HText(lesson.summary, fontSize = 12.sp, color = HomeColors.muted, maxLines = 2)
        // The length in minutes goes through trf, which puts the number into the translated
        // pattern.
        HText(trf("%d dk", lesson.minutes), fontSize = 11.sp, color = HomeColors.muted2)
    }
}
