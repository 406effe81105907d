package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * A white card of the desk pages with the card outline; the caller gives its size through modifier
 * and lays out the content inside.
 */
@Composable
fun DeskCard(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    Box(
        modifier
            .clip(JointoShapes.md)
            .background(HomeColors.card)
            .border(1.dp, HomeColors.cardLine, JointoShapes.md),
        content = content,
    )
}
