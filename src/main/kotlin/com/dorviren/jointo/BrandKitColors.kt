/*
 * Lays out a brand kit's color items in a wrapping row spaced 12 dp each way, with a muted hint
 * below when the kit has no colors.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun BrandKitColors(kit: BrandKitData, picking: MutableState<Boolean>) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Items wrap onto a new line when the row runs out of width.
        brandKitColorItem(kit, picking)
    }
    // Hint shown while the kit has no brand colors yet
    if (kit.colors.isEmpty()) {
        // The message goes through tr before display and is capped at two lines.
        HText(
            tr("Marka renklerini ekle; renk paletlerinde ilk sırada görünür."),
            fontSize = 12.sp,
            color = HomeColors.muted,
            maxLines = 2,
            modifier = Modifier.padding(top = 10.dp)
        )
    }
}
