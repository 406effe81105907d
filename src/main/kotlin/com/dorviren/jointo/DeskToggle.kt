/*
 * Lays out a settings row with text on the left and a switch on the right, passing every flip
 * straight to the caller's onCheckedChange. The switch holds no state of its own, so it only moves
 * when the caller updates checked.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * A labelled switch of the studio panels, with an optional muted hint under the label. The switch
 * is drawn at 0.8 scale like the inspector's other switches.
 */
@Composable
fun DeskToggle(label: String, checked: Boolean, hint: String? = null, onCheckedChange: (Boolean) -> Unit) {
    val cs = MaterialTheme.colorScheme
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text column all the width the switch does not use, which pins the
        // switch to the right edge.
        Column(Modifier.weight(1f)) {
            Text(label, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = cs.onSurface)
            // When hint is null, the column holds only the label.
            if (hint != null) Text(hint, fontSize = 10.sp, lineHeight = 13.sp, color = cs.onSurfaceVariant)
        }
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.scale(0.8f),
            colors = SwitchDefaults.colors(checkedTrackColor = cs.primary, checkedThumbColor = Color.White),
        )
    }
}
