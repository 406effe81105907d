/*
 * Two private composables draw picker controls. Swatches wraps color ints into rows of round dots,
 * puts a check on the dot equal to the selected value, and ends with a rainbow button that hands
 * off to onCustom. IconToggleRow draws a rounded strip of icon buttons and reports the index that
 * was tapped. Neither keeps any state, so the caller owns the selection and must pass new values
 * after a pick.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/* ============================================================
 *  颜色圆点（纯色 / 渐变共用）
 * ============================================================ */

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Swatches(
    colors: List<Int>,
    selected: Int,
    onPick: (Int) -> Unit,
    onCustom: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // Selection is an exact int match, so alpha bits count. A selected value that is not in
        // the list shows no check, and onPick receives the raw list value rather than the opaque
        // value drawn.
        colors.forEach { c ->
            val on = c == selected
            // The fill ORs in a full alpha byte, so 0x2196F3 and 0x802196F3 draw as the same
            // opaque blue.
            Box(
                modifier = Modifier.size(30.dp).clip(RoundedCornerShape(15.dp))
                    .background(Color(c or (0xFF shl 24)))
                    .clickable { onPick(c) },
                contentAlignment = Alignment.Center,
            ) {
                // The tint compares the 24-bit RGB as one number. 0xFFFFFF is above 0xAAAAAA and
                // gets grey, while 0x00FFFF is below it and gets white.
                if (on) Icon(Icons.Default.Check, contentDescription = "已选中", modifier = Modifier.size(16.dp),
                    tint = if ((c and 0xFFFFFF) > 0xAAAAAA) Color(0xFF555555) else Color.White)
            }
        }
        // 末尾多一颗「自定义」按钮，交给 onCustom 处理，
        // 用户可以挑 colors 列表里没有的任意颜色
        Box(
            modifier = Modifier.size(30.dp).clip(RoundedCornerShape(15.dp))
                .background(
                    androidx.compose.ui.graphics.Brush.sweepGradient(
                        listOf(
                            Color(0xFFFF5252), Color(0xFFFFD740), Color(0xFF69F0AE),
                            Color(0xFF40C4FF), Color(0xFF7C4DFF), Color(0xFFFF5252),
                        )
                    )
                )
                .clickable { onCustom() },
            contentAlignment = Alignment.Center,
        ) {
            // The sweep gradient starts and ends on the same red, so the ring closes without a
            // seam.
            Icon(Icons.Default.Add, contentDescription = "自定义",
                modifier = Modifier.size(16.dp), tint = Color.White)
        }
    }
}

/* ============================================================
 *  通用：图标切换组
 * ============================================================ */

@Composable
private fun IconToggleRow(items: List<Triple<ImageVector, String, Boolean>>, onPick: (Int) -> Unit) {
    val cs = MaterialTheme.colorScheme
    Row(
        modifier = Modifier.clip(RoundedCornerShape(11.dp)).background(cs.surfaceVariant).padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each flag is read on its own, so several buttons show as selected if the caller passes
        // that.
        items.forEachIndexed { i, (icon, label, on) ->
            JTooltip(label) {
                // A selected button gets the surface color over the surfaceVariant track, and the
                // others stay transparent.
                Box(
                    modifier = Modifier.clip(RoundedCornerShape(9.dp))
                        .background(if (on) cs.surface else Color.Transparent)
                        .clickable { onPick(i) }.padding(horizontal = 10.dp, vertical = 7.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(icon, contentDescription = label, modifier = Modifier.size(15.dp),
                        tint = if (on) cs.primary else cs.onSurface.copy(alpha = 0.75f))
                }
            }
        }
    }
}
