/*
 * Builds the settings card's status line from Updater's current phase, then adds the auto-update
 * switch and the check button when a platform exists. Updater is read directly on each
 * composition. Only the switch keeps its own remembered copy, so a toggle redraws at once.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The updates card of the settings: the running version and the updater's state, automatic
 * updates on/off ([Updater.auto]) and "check now". Without an update platform it only shows the
 * version.
 */
@Composable
fun UpdateSettingsCard() {
    val cs = MaterialTheme.colorScheme
    // Seeded from Updater.auto only on first composition, so later changes made elsewhere are not
    // reflected until the card is recreated.
    var auto by remember { mutableStateOf(Updater.auto) }
    val state = when (Updater.phase) {
        Updater.Phase.CHECKING -> tr("Denetleniyor…")
        Updater.Phase.UP_TO_DATE -> tr("Güncel")
        // Progress is a fraction truncated by toInt, so 0.425 shows as 42, and %% prints a literal
        // percent sign.
        Updater.Phase.DOWNLOADING, Updater.Phase.VERIFYING -> trf("İndiriliyor %d%%", (Updater.progress * 100).toInt())
        // With no available update the version is blank, leaving just the ready text.
        Updater.Phase.READY -> trf("%s kurulmaya hazır", Updater.available?.version ?: "")
        Updater.Phase.ERROR -> Updater.error ?: tr("Güncelleme başarısız")
        else -> ""
    }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White)
            .border(1.dp, HomeColors.cardLine, RoundedCornerShape(16.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(tr("Güncellemeler"), fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // The filter drops an empty state, for example a phase falling to else, so no dangling " ·
        // " separator follows the version.
        Text(listOf("Jointo ${Updater.currentVersion}", state).filter { it.isNotEmpty() }.joinToString(" · "),
            color = cs.onSurfaceVariant, fontSize = 12.sp)
        if (Updater.platform != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(tr("Güncellemeleri kendiliğinden indir"), Modifier.weight(1f), fontSize = 13.sp)
                // Updater.auto is written along with the local copy, keeping the two equal while
                // the card is shown.
                Switch(auto, { v -> Updater.auto = v; auto = v })
            }
            TonalButton(tr("Güncellemeleri denetle")) { Updater.checkNowInteractive() }
        }
    }
}
