/*
 * Draws a brand kit's colors as tiles inside a flow row: each tile pairs a swatch with its hex
 * code and an overlaid remove button. Removing a color hands a new kit to BrandKit.update instead
 * of changing the current one. The trailing add tile only sets the shared pickingColor flag, so
 * showing a picker is left to whatever reads that state.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One swatch per brand color with a remove button, then an add tile while fewer than 8 colors exist.
@Composable
internal fun FlowRowScope.brandKitColorItem(
    kit: BrandKitData,
    pickingColor: MutableState<Boolean>
) {
    // Each entry in kit.colors gets its own Column, so a repeated value shows up as repeated
    // tiles.
    for (c in kit.colors) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color(c))
                    .border(1.dp, HomeColors.cardLine, RoundedCornerShape(16.dp))
            ) {
                // This small white circle sits in the swatch's top-end corner and acts as that
                // swatch's remove button.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(2.dp)
                        .size(20.dp)
                        .clip(CircleShape)
                        .background(Color.White)
                        .clickable {
                            // The lambda captures the kit and color from this composition, and
                            // kit.colors minus c builds the list that replaces the whole kit.
                            BrandKit.update(kit.copy(colors = kit.colors - c))
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = tr("Kaldır"),
                        modifier = Modifier.size(13.dp),
                        tint = HomeColors.ink2
                    )
                }
            }
            // Masking with 0xFFFFFF drops the alpha byte, and %06X keeps leading zeros, so
            // 0xFF0000FF becomes "#0000FF".
            HText(
                text = String.format("#%06X", c and 0xFFFFFF),
                modifier = Modifier.padding(top = 4.dp),
                fontSize = 11.sp,
                color = HomeColors.muted,
                softWrap = false
            )
        }
    }
    // Once the kit reaches BrandKit.MAX_COLORS, the add tile disappears, so this screen cannot add
    // past the limit.
    if (kit.colors.size < BrandKit.MAX_COLORS) {
        // Clicking only sets pickingColor to true, and nothing here adds a color.
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(HomeColors.iconBox)
                .clickable { pickingColor.value = true },
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = tr("Renk ekle"),
                tint = JointoPurple
            )
        }
    }
}
