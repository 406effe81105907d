/*
 * Draws a settings row bound to a caller-owned MutableState<Boolean>. Both the row's click and the
 * switch write that state, so the caller reads the flip from state.value without needing a
 * callback. Each recomposition redraws the switch from the current value.
 */
package com.dorviren.jointo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A switch row of a sheet: the label with a muted hint under it and the switch at the end. A click
 * anywhere on the row, or on the switch, flips state.
 */
@Composable
fun Toggle(label: String, hint: String, state: MutableState<Boolean>) {
    val cs = MaterialTheme.colorScheme
    // clickable comes before padding, so the 6 dp vertical padding is inside the tap area.
    Row(
        Modifier.fillMaxWidth().clickable { state.value = !state.value }.padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the texts all the width the switch leaves, and the 12 dp end padding
        // keeps a long label clear of it.
        Column(Modifier.weight(1f).padding(end = 12.dp)) {
            Text(label, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = cs.onSurface)
            Text(hint, fontSize = 12.sp, lineHeight = 16.sp, color = cs.onSurfaceVariant)
        }
        // The switch is drawn at 80% scale, with a primary track and a white thumb when checked,
        // the same as ToggleRow.
        Switch(
            checked = state.value,
            onCheckedChange = { state.value = it },
            modifier = Modifier.scale(0.8f),
            colors = SwitchDefaults.colors(checkedTrackColor = cs.primary, checkedThumbColor = Color.White),
        )
    }
}
