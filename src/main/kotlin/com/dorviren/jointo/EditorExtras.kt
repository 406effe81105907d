/*
 * Draws a two-segment switch that sets the project's key mode, then defines the width of the left
 * track label. Each segment compares its boolean with state.project.keyMode to decide its
 * highlight and writes that boolean to state.keyMode when tapped.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Switches the project between "Kareler" (frames) and "Anahtar" (key) mode. */
@Composable
fun ModeSwitch(state: EditorState) {
    val cs = MaterialTheme.colorScheme
    // The value is thrown away; the read is there only so that this switch redraws whenever tick
    // changes.
    state.tick // kip anahtar değişince yeniden çiz
    Row(
        Modifier.clip(RoundedCornerShape(12.dp)).background(cs.surfaceVariant).padding(3.dp),
    ) {
        // Segment false is frames and true is key, so exactly one segment matches keyMode and is
        // highlighted.
        listOf(false to tr("Kareler"), true to tr("Anahtar")).forEach { (k, label) ->
            val sel = state.project.keyMode == k
            // Clip comes before background so the highlight gets rounded corners, and clickable
            // comes before padding so the padded area also takes taps.
            Text(
                label,
                Modifier
                    .clip(RoundedCornerShape(9.dp))
                    .background(if (sel) cs.surface else Color.Transparent)
                    .clickable { state.keyMode = k }
                    .padding(horizontal = 11.dp, vertical = 7.dp),
                color = if (sel) cs.primary else cs.onSurfaceVariant,
                fontWeight = if (sel) FontWeight.ExtraBold else FontWeight.SemiBold,
                fontSize = 12.sp,
            )
        }
    }
}

/** Sol iz başlığı genişliği. */
private val TrackLabelW: Dp = 84.dp
