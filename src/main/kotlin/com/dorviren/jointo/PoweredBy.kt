package com.dorviren.jointo

import androidx.compose.foundation.clickable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

/** The foot of the settings: the open-source software Jointo is built on; a tap opens About with the licences. */
@Composable
fun PoweredBy() {
    Text(
        tr("Açık kaynak yazılımlarla yapıldı: lisanslar") + " →",
        Modifier.clickable { AboutInfo.visible = true },
        color = MaterialTheme.colorScheme.primary, fontSize = 12.sp,
    )
}
