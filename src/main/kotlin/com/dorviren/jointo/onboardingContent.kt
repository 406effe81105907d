/*
 * Shows onboarding pages one at a time from pages, keeping the current index in remembered state
 * that the dots, the main button and the page content all read. Next advances the index until the
 * last page, where the same button calls onDone; Skip calls onDone at once. floatY only shifts the
 * picture vertically, and the scope's maxHeight limits the picture size.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The onboarding pages one at a time: the page picture (floating by [floatY]), its title and text,
 * dots for the pages, Next (Start on the last page) and Skip; the language chip calls [showLang].
 */
@Composable
internal fun onboardingContent(
    onDone: () -> Unit, cs: ColorScheme, showLang: () -> Unit, floatY: Float,
    pages: List<OnbPage>, scope: BoxWithConstraintsScope,
) {
    // Starts at the first page and survives recomposition, but returns to 0 if this composable
    // leaves the composition. pages must not be empty, or the next line throws.
    var page by remember { mutableIntStateOf(0) }
    val pg = pages[page]
    // Decides both the main button's label and action and whether Skip is shown.
    val last = page == pages.lastIndex
    Column(Modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Wordmark(32.dp)
            Spacer(Modifier.weight(1f))
            // Shows the current language's flag and label, and tapping the chip calls showLang.
            Text("${I18n.lang.flag} ${I18n.lang.label}",
                Modifier.clip(RoundedCornerShape(12.dp)).background(cs.surface).clickable(onClick = showLang)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        // Pairs with the weighted spacer at the end, so the leftover height is split evenly above
        // and below and the block sits centred.
        Spacer(Modifier.weight(1f))
        // The picture takes at most half the height, so the text and buttons fit below.
        val side = minOf(scope.maxHeight * 0.5f, 420.dp)
        // The picture rises 8 dp per unit of floatY; floatY 0.5 lifts it by 4 dp, and a negative
        // value lowers it. The shadow comes before the clip, so it is drawn outside the rounded
        // corners.
        Box(Modifier.size(side).offset(y = (-8 * floatY).dp).shadow(20.dp, RoundedCornerShape(32.dp)).clip(RoundedCornerShape(32.dp))) {
            Image(Res.image(pg.img), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        Spacer(Modifier.height(28.dp))
        Text(pg.title, fontSize = 40.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(10.dp))
        // Width is capped at 560 dp, so long text wraps instead of spanning a wide window.
        Text(pg.body, Modifier.widthIn(max = 560.dp), color = cs.onSurfaceVariant, fontSize = 16.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(20.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The current page's dot is larger and purple. Tapping any dot jumps straight to that
            // page.
            pages.indices.forEach { i ->
                Box(Modifier.size(if (i == page) 10.dp else 8.dp).clip(CircleShape)
                    .background(if (i == page) JointoPurple else cs.outlineVariant).clickable { page = i })
            }
        }
        Spacer(Modifier.height(24.dp))
        // Reads Start on the last page and Next before it.
        GradientButton(if (last) tr("Başla") else tr("İleri"), Modifier.width(240.dp), height = 50.dp) {
            // page only increments when not on the last page, so it never passes lastIndex.
            if (last) onDone() else page++
        }
        // Hidden on the last page, where the main button already calls onDone.
        if (!last) TextButton(onClick = onDone) { Text(tr("Geç"), color = cs.onSurfaceVariant) }
        Spacer(Modifier.weight(1f))
    }
}
