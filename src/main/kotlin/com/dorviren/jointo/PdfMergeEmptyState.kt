/*
 * Renders the screen shown when nothing has been added yet, and lets the user pick files from it.
 * A centered column stacks a muted icon, two instruction lines passed through td, and a button
 * that calls pickAndAdd. pickAndAdd asks DocNav.pickFiles for files limited to PDF and common
 * image extensions, then passes any non-empty result to PdfMerge.add.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.filled.MergeType

/**
 * Fixed color for the button background, not taken from the theme, so it looks the same in light
 * and dark schemes; the white bold label depends on it for contrast.
 */
private val MergeBlue = Color(0xFF6C4DF5)

@Composable
fun EmptyState() {
    val cs = MaterialTheme.colorScheme
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null content description means accessibility services skip the icon, and tinting
        // onSurfaceVariant at 0.55 alpha keeps it visually secondary.
        Icon(Icons.Filled.MergeType, null, Modifier.size(96.dp),
            tint = cs.onSurfaceVariant.copy(alpha = 0.55f))
        Spacer(Modifier.height(18.dp))
        // Both texts share a fixed width of 520.dp, so they wrap at the same width and stay
        // centered.
        Text(
            td("Birleştirmek istediğin PDF'leri ve görselleri aşağıdaki düğmeyle ekle ya da buraya sürükleyip bırak."),
            Modifier.width(520.dp), color = cs.onSurface, fontSize = 17.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            td("Sırayı sürükleyerek değiştirebilir, her dosyadan istediğin sayfaları seçebilirsin."),
            Modifier.width(520.dp), color = cs.onSurfaceVariant, fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(22.dp))
        // Modifier order matters here: clip comes before background so the fill gets rounded
        // corners, and clickable comes before padding so the 34.dp side padding is clickable too.
        Box(
            Modifier.height(46.dp).clip(RoundedCornerShape(8.dp)).background(MergeBlue)
                .clickable { pickAndAdd() }.padding(horizontal = 34.dp),
            contentAlignment = Alignment.Center,
        ) { Text(td("Dosyaları ekle"), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
    }
}

fun pickAndAdd() {
    val files = DocNav.pickFiles(
        td("Birleştirilecek dosyalar"),
        listOf("pdf", "png", "jpg", "jpeg", "webp", "gif", "bmp"),
        true,
    )
    // If the picker returns an empty list, PdfMerge.add is not called.
    if (files.isNotEmpty()) PdfMerge.add(files)
}
