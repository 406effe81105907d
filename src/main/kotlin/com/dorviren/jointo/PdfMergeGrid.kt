/*
 * Compose pieces for a PDF merge screen: a toggleable tool icon, a thumbnail loaded in the
 * background, selection handling and a scrolling grid container. They share state through
 * PdfMerge: toggleSel edits PdfMerge.sel, Thumb asks it for bitmaps, and MergeGrid gives it the
 * scroll state before passing layout to mergeGridContent.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

//USER INTERFACE USER INTERFACE =======
private val MergeBlue= Color(0xFF6C4DF5)

/**
 * The on flag drives both the faint background and the icon tint. The outer padding spaces
 * neighbouring icons, while the inner 6.dp insets the glyph inside the clipped 34.dp clickable
 * square.
 */
@Composable
fun ToolIcon(icon: ImageVector, label: String, on: Boolean, onClick: () -> Unit) {
    Icon(
        icon, label,
        modifier = Modifier
            .padding(horizontal = 4.dp)
            .size(34.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(if (on) MergeBlue.copy(alpha = 0.12f) else Color.Transparent)
            .clickable { onClick() }
            .padding(6.dp),
        tint = if (on) MergeBlue else MaterialTheme.colorScheme.onSurfaceVariant
    )
}

@Composable
fun Thumb(item: MergeItem, modifier: Modifier) {
    // Keyed on item, so a new item starts again from null rather than showing the previous bitmap.
    val img = remember(item) { mutableStateOf<ImageBitmap?>(null) }
    // The thumbnail is rendered off the main thread
    LaunchedEffect(item) {
        // Because the effect is keyed on item, a load still running for an earlier item is
        // cancelled when the item changes.
        img.value = withContext(Dispatchers.IO) { PdfMerge.thumbOf(item) }
    }
    Box(modifier, contentAlignment = Alignment.Center) {
        val b = img.value
        // While the bitmap is null the Box stays empty but still takes the size its modifier gives
        // it.
        if (b != null) Image(
            b,
            null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * With add, membership toggles: from {A}, B gives {A,B} and B again gives {A}. Without add, the
 * selection becomes only item.
 */
fun toggleSel(item: MergeItem, add: Boolean) {
    val sel = PdfMerge.sel
    if (add) {
        if (sel.contains(item)) sel.remove(item) else sel.add(item)
    }
    else { sel.clear(); sel.add(item) }
}

@Composable
fun MergeGrid() {
    val m = PdfMerge
    val density = LocalDensity.current
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState().also { m.gridScroll = it })
            .padding(28.dp)
    ) {
        mergeGridContent(m, density)
    }
}

/**
 * Paints hatchLines behind the element's own content.
 */
fun Modifier.hatch() =
    this.drawBehind {
        hatchLines()
    }
