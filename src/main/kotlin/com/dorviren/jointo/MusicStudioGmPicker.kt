/*
 * Lets the user pick a GM program or the drum kit. Family chips only change which eight programs
 * are listed, and only a program chip or the drum chip reports a choice through onPick.
 */
package com.dorviren.jointo

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun GmPicker(program: Int, drums: Boolean, onPick: (Int, Boolean) -> Unit) {
    // Keyed on program, so the listed family resets whenever the caller passes a new program;
    // program 25 starts it at 25 / 8 = 3.
    var fam by remember(program) { mutableStateOf(program / 8) }
    Text(td("Aile"), color = MusicUi.muted, fontSize = 10.sp)
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Drums always report program 0 with the drum flag set.
        Chip(td("Davul (GM)"), drums) { onPick(0, true) }
        MusicInstrumentSpec.GM_FAMILIES.forEachIndexed { i, f ->
            Chip(td(f), !drums && fam == i) { fam = i }
        }
    }
    // Seçili ailenin 8 programı, satır başına iki.
    (0 until 8).map { fam * 8 + it }.chunked(2).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // With family 3 the rows are 24–25, 26–27, 28–29 and 30–31.
            row.forEach { pr ->
                Chip(MusicInstrumentSpec.gmName(pr), !drums && pr == program, Modifier.width(120.dp)) {
                    onPick(pr, false)
                }
            }
        }
    }
}
