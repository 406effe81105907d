/*
 * Draws one card in a PDF merge list with Compose. The card shows a thumbnail that is loaded in
 * the background, a page-stack effect when the item has several pages, the item name and a
 * page-count line. The selected, placeholder and ghost flags change the tint and border. Ghost
 * cards skip tap selection and hide the hover delete button. Deleting goes through
 * PdfMerge.remove, and tapping goes through toggleSel.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.gestures.detectTapGestures
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Accent colour for the placeholder and selected tint, the placeholder border and the selected
 * card outline.
 */
private val MergeBlue = Color(0xFF6C4DF5)

// ── PDF kartı ──
@Composable
fun MergeCard(item: MergeItem, selected: Boolean, placeholder: Boolean, ghost: Boolean = false) {
    val cs = MaterialTheme.colorScheme
    val hover = remember { MutableInteractionSource() }
    val hovered by hover.collectIsHoveredAsState()

    // Placeholder and selected give the same tint, and placeholder is checked first, so a card
    // that is both looks the same.
    val bg = when {
        placeholder -> MergeBlue.copy(alpha = 0.10f)
        selected    -> MergeBlue.copy(alpha = 0.10f)
        else        -> Color.Transparent
    }
    // Clip comes before background so the tint follows the 8dp rounded corners. Padding comes
    // last, so it insets the content and not the tinted area.
    Column(
        Modifier.fillMaxSize().hoverable(hover)
            .clip(RoundedCornerShape(8.dp)).background(bg)
            .let { if (placeholder) it.hatch()
                  .border(2.dp, MergeBlue, RoundedCornerShape(8.dp)) else it }
            .let { if (ghost) it else it.selectOnTap(item) }
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // Keying on item resets the thumbnail to null whenever the card is given a different item,
        // so an old image never shows for the new one.
        var thumb by remember(item)  { mutableStateOf<ImageBitmap?>(null) }
        // Restarts when item changes, which cancels any load still running. The bitmap is fetched
        // on the IO dispatcher and assigned back into state.
        LaunchedEffect(item) { thumb = withContext(Dispatchers.IO) { PdfMerge.thumbOf(item) } }

        // A 600x848 thumbnail gives about 0.708, so the box fits height first because the ratio is
        // below 1.2. A 1000x500 thumbnail gives 2.0 and fits width first. maxOf keeps a
        // zero-height bitmap from dividing by zero, and 0.707 is used until a bitmap arrives.
        val ar = thumb?.let { it.width.toFloat() / maxOf(it.height, 1).toFloat() } ?: 0.707f
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // Çok sayfalı öğelerde 2 arka "yaprak" çiz — sayfa yığını (stack) görünümü.
            Box(
                modifier = Modifier.padding(top = 8.dp, end = 8.dp).fillMaxSize()
                    .aspectRatio(ar, matchHeightConstraintsFirst = ar < 1.2f),
                contentAlignment = Alignment.Center
            ) {
                // The back sheets are drawn before the front sheet so it covers them. The 8dp top
                // and end padding on the parent leaves room for their upward and rightward
                // offsets.
                if (item.pages  > 1) {
                    // 2. arka yaprak (en uzak, en kaçık offset)
                    Box(Modifier.matchParentSize().offset(x = 8.dp, y = (-8).dp)
                        .border(1.dp, cs.outline.copy(alpha = 0.5f)).background(Color.White))
                    // 1. arka yaprak (orta offset)
                    Box(Modifier.matchParentSize().offset(x = 4.dp, y = (-4).dp)
                        .border(1.dp, cs.outline.copy(alpha = 0.5f)).background(Color.White))
                }
                // Önde: gerçek ilk sayfa kartı
                Box(
                    modifier = Modifier.matchParentSize().background(Color.White)
                        .border(if (selected) 2.dp else 1.dp, if (selected) MergeBlue else cs.outline.copy(alpha = 0.6f)),
                    contentAlignment = Alignment.TopStart
                ) {
                    // With no thumbnail yet, the front sheet stays plain white.
                    thumb?.let {
                        Image(bitmap = it, contentDescription = null, modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit)
                    }
                }
                // Shown only while the pointer is over the card. Ghost cards never show it.
                if (hovered && !ghost) {
                    Icon(Icons.Default.Delete, td("Kaldır"),
                        Modifier.align(Alignment.TopEnd).padding(4.dp).size(28.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(Color.White.copy(alpha = 0.92f))
                            .clickable(onClick = { PdfMerge.remove(listOf(item)) })
                            .padding(4.dp),
                        tint = JointoDanger
                    )
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(item.name, fontSize = 13.sp, fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis, maxLines = 1)
        // With an empty or blank range, the line shows the total page count. Otherwise it shows
        // selected pages over total, for example 3 of 10 pages.
        val sub = if (item.range.isBlank()) tdf("%d sayfa", item.pages)
                      else tdf("%d / %d sayfa", item.selected().size, item.pages)
        Text(sub, color = cs.onSurfaceVariant, fontSize = 11.sp)
    }
}

// Dokunma, öğenin seçimini değiştirir.
private fun Modifier.selectOnTap(item: MergeItem): Modifier =
    pointerInput(item) {
        // Keying pointerInput on item restarts the detector when the item changes, so a tap always
        // toggles the item currently shown, with add set to false.
        detectTapGestures(onTap = { toggleSel(item, add = false) })
    }
