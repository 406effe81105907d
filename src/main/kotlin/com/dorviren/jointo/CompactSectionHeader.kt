/*
 * Draws a compact bold section title for grid pages, padded above and below, with an optional
 * divider line in the home line colour.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A small section title inside a grid page; [showDivider] draws a line under it. */
@Composable
fun CompactSectionHeader(title: String, showDivider: Boolean = true) {
    Column(Modifier.padding(top = 8.dp, bottom = 4.dp)) {
        HText(title, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
        // The divider has its own top padding so it sits 6 dp below the title text.
        if (showDivider) HorizontalDivider(Modifier.padding(top = 6.dp), color = HomeColors.line)
    }
}
