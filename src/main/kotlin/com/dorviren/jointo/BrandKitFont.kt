/*
 * Shows the brand kit's font choices as a wrapping row of chips with a hint line below, and fills
 * a lessons grid. Each chip compares its font with kit.font to pick its selected look. A tap saves
 * a copy of the kit with that font through BrandKit.update. A null entry stands for the default
 * font.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun BrandKitFont(kit: BrandKitData) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        BrandKitFontChips(kit)
    }
    HText(tr("Seçtiğin yazı tipi yazı aracında hazır gelir."), Modifier.padding(top = 10.dp),
        12.sp, color = HomeColors.muted, maxLines = 2)
}

@Composable
private fun FlowRowScope.BrandKitFontChips(kit: BrandKitData) {
    // null = Varsayılan.
    (listOf(null) + TextFont.entries).forEach { f ->
        val on = kit.font == f
        Column(
            Modifier.width(132.dp).clip(RoundedCornerShape(14.dp))
                .background(if (on) HomeColors.navSel else Color.White)
                .border(if (on) 2.dp else 1.dp,
                    if (on) JointoPurple else HomeColors.cardLine, RoundedCornerShape(14.dp))
                .clickable { BrandKit.update(kit.copy(font = f)) }.padding(12.dp),
        ) {
            // The default chip has no font of its own, so it previews with ROUND in a muted
            // colour.
            Text("Aa", fontSize = 26.sp, fontFamily = (f ?: TextFont.ROUND).family(),
                fontWeight = FontWeight.Bold,
                color = if (f == null) HomeColors.muted2 else HomeColors.ink)
            HText(f?.label ?: tr("Varsayılan"), fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                color = if (on) JointoPurple else HomeColors.ink2)
        }
    }
}

/** Rengi markaya ekler (zaten varsa dokunmaz). */
private fun brandKitAddColor(kit: BrandKitData, c: Int) {
    // This check keeps colors free of repeats and skips the update when the colour is already
    // there.
    if (c !in kit.colors) {
        BrandKit.update(kit.copy(colors = kit.colors + c))
    }
}

internal fun LessonsPageGrid(gridScope: LazyGridScope, acts: HomeActions, todays: Lesson) {
    // Today's content is added before the cards, so it comes first in the grid.
    gridScope.full { LessonsTodayContent(acts, todays) }
    gridScope.items(Lessons.all) { lesson -> LessonCard(lesson) { acts.lesson(lesson) } }
}
