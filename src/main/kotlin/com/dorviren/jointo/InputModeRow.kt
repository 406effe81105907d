/*
 * Lays out a heading, a one-line explanation and one filter chip per InputPref entry. The selected
 * chip is the entry equal to InputMode.pref, and clicking a chip passes its entry to
 * InputMode.set.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The input mode choice of the settings: automatic (by the pointer used), desktop or tablet ([InputMode.set]). */
@Composable
fun InputModeRow() {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(tr("Giriş modu"), fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text(tr("Tablet modu: büyük düğmeler, iki parmakla yakınlaştırma ve ekran üstü geri/ileri."),
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Chips appear in the enum's declaration order, each labelled with that entry's own
            // label text.
            for (p in InputPref.entries) {
                FilterChip(selected = InputMode.pref == p, onClick = { InputMode.set(p) }, label = { Text(p.label) })
            }
        }
    }
}
