/*
 * Provides shared building blocks for scrolling grid pages: a lazily loaded hand-script font, a
 * GridPage wrapper around LazyVerticalGrid, and a pill-shaped TabChip. GridPage fixes the padding,
 * spacing and adaptive column rule. Callers fill its grid through a LazyGridScope lambda, where
 * full adds an item spanning the whole row. TabChip changes its background, border and text colour
 * with its on flag.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── 21. PAGES ────────────────────────────────────────────────────────────────
/** Shared padding of the grid pages. */
private val PagePad = PaddingValues(start = 23.dp, top = 26.dp, end = 24.dp, bottom = 40.dp)

/** Caveat hand-script font family, loaded from the bundled font resource
 *  (an empty byte array is used when the resource is missing). */
internal val CaveatFamily: FontFamily by lazy {
    // Because of lazy, the font resource is read on the first access to CaveatFamily, not when the
    // file loads, and the result is reused afterwards.
    FontFamily(
        Font("caveat-700", Res.bytes("/font/caveat_700.ttf") ?: ByteArray(0), FontWeight.Bold),
    )
}

/** Standard adaptive grid page that fills the available space. */
@Composable
fun GridPage(
    min: Dp,
    content: LazyGridScope.() -> Unit,
) {
    // Adaptive(min) fits as many columns as the width allows, each at least min wide once the 16dp
    // gaps are counted. For example, 400dp minus 47dp of horizontal padding leaves 353dp, so with
    // min 160dp there are 2 columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(min),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PagePad,
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        content = content,
    )
}

/** Convenience for a full-width grid item. */
fun LazyGridScope.full(content: @Composable () -> Unit) {
    // maxLineSpan is the current column count, so the item fills the whole row however many
    // columns Adaptive picked.
    item(span = { GridItemSpan(maxLineSpan) }) { content() }
}

// ── 27. FAMILY ───────────────────────────────────────────────────────────────
@Composable
fun TabChip(text: String, on: Boolean, onClick: () -> Unit) {
    // Clipping comes before the background so the fill is rounded, and clickable comes before
    // padding so the padded area is tappable too.
    Box(
        modifier = Modifier.height(34.dp).clip(CircleShape)
            .background(if (on) HomeColors.navSel else Color.White)
            .border(1.dp, if (on) Color.Transparent else HomeColors.cardLine, CircleShape)
            .clickable(onClick = onClick).padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        HText(
            text,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            color = if (on) JointoPurple else HomeColors.ink2,
        )
    }
}
