package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The copyable part of the About sheet: the technical summary, then the licences. */
@Composable
internal fun aboutSelectionContent() {
    val cs = MaterialTheme.colorScheme
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(AboutInfo.summary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text(tr("Lisanslar"), fontSize = 13.sp, fontWeight = FontWeight.Bold)
        for ((what, licence) in AboutInfo.licenses) {
            Text("$what — $licence", color = cs.onSurfaceVariant, fontSize = 12.sp)
        }
    }
}
