package com.dorviren.jointo

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color

/**
 * The switch at the end of a SettingRow. It only shows checked: the row's own click flips the
 * setting, so the switch passes no handler and the click falls through to the row.
 */
@Composable
fun CardSwitch(checked: Boolean) {
    val cs = MaterialTheme.colorScheme
    Switch(
        checked = checked,
        onCheckedChange = null,
        modifier = Modifier.scale(0.8f),
        colors = SwitchDefaults.colors(checkedTrackColor = cs.primary, checkedThumbColor = Color.White),
    )
}
