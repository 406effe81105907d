package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The empty page of the home screen lists (favourites, recent, trash, shares): an icon in a round
 * tinted box, a title, a muted body, and up to two buttons given as label-to-action pairs, the
 * primary one as a GradientButton and the secondary one as a TonalButton.
 * The PDF merge screen has its own parameterless EmptyState in PdfMergeEmptyState.kt.
 */
@Composable
fun EmptyState(
    title: String,
    body: String,
    icon: ImageVector? = null,
    primary: Pair<String, () -> Unit>? = null,
    secondary: Pair<String, () -> Unit>? = null,
) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (icon != null) {
            Box(Modifier.size(64.dp).background(HomeColors.iconBox, CircleShape), contentAlignment = Alignment.Center) {
                Icon(icon, null, Modifier.size(30.dp), tint = HomeColors.iconInk)
            }
        }
        HText(title, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        HText(body, Modifier.widthIn(max = 420.dp), fontSize = 13.sp, color = HomeColors.muted, singleLine = false)
        if (primary != null || secondary != null) {
            Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                if (secondary != null) TonalButton(secondary.first, onClick = secondary.second)
                if (primary != null) GradientButton(primary.first, onClick = primary.second)
            }
        }
    }
}
