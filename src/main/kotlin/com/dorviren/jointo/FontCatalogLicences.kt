/*
 * Shows a sheet listing the Google Fonts families reported as downloaded by FontCatalogNet, then
 * the bundled icon sets with their licence details. Each family card shows its licence name and
 * local weight count, can be tapped to expand or collapse its licence text, and has a delete
 * button. Only one family can be expanded at a time, tracked by openFam.
 */
package com.dorviren.jointo

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun FontLicensesSheet(onDismiss: () -> Unit) {
    // The value is read once and used as a key, so the family list and the licence lookups are
    // recomputed only when this value changes.
    val rev = remember { mutableStateOf(0) }.value
    // Name of the family whose licence text is expanded, or null.
    var openFam by remember { mutableStateOf<String?>(null) }
    // The downloaded list is cached for the current rev; if it is empty, a single notice is shown
    // instead of any cards.
    val fams: List<GFamily> = remember(rev) { FontCatalogNet.downloaded() }
    JSheet(onDismiss = onDismiss) {
        Text(td("Google Fonts"), fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
        if (fams.isEmpty()) {
            Text(td("Henüz Google Fonts ailesi indirilmedi."), fontSize = 12.sp, color = DocUi.muted)
        }
        fams.forEach { f ->
            val (lic, text) = remember(f.name, rev) { FontCatalogNet.licence(f) }
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .border(1.dp, DocUi.line, RoundedCornerShape(10.dp))
                    .padding(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Tapping the open family sets openFam to null and collapses it; tapping
                    // another family replaces openFam, so only one card is ever expanded.
                    Column(Modifier.weight(1f).clickable { openFam = if (openFam == f.name) null else f.name }) {
                        Text(f.name, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = gfontFamily(f))
                        Text(
                            lic + " · " + tdf("%d kalınlık indirildi", FontCatalogNet.localWeights(f).size),
                            fontSize = 11.sp,
                            color = DocUi.muted,
                        )
                    }
                    Box(
                        Modifier.size(30.dp).clip(RoundedCornerShape(8.dp))
                            .clickable { FontCatalogNet.remove(f) },
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Default.Delete, td("Önbellekten sil"), Modifier.size(18.dp), tint = DocUi.muted) }
                }
                if (openFam == f.name) {
                    // A null licence text falls back to a fixed notice.
                    Text(
                        text ?: td("Lisans metni çevrimiçi olunca indirilecek (SIL Open Font License 1.1 varsayılır)."),
                        fontSize = 10.sp, color = DocUi.ink, modifier = Modifier.padding(top = 6.dp),
                    )
                }
            }
        }
        Text(td("Simge setleri"), fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
        IconLib.SETS.forEach { s ->
            Column {
                Text(s.name, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                val al = listOfNotNull(s.spdx, s.attribution, s.url).joinToString(" · ")
                Text(al, fontSize = 11.sp, color = DocUi.muted)
            }
        }
        // A fixed note naming the online icon search source and the icon sets bundled for offline
        // use.
        Text(
            td("Simgeler Iconify (api.iconify.design) üzerinden aranır; pakette çevrimdışı kullanım için Lucide, Tabler ve Material Symbols simgeleri bulunur."),
            fontSize = 11.sp, color = DocUi.muted,
        )
    }
}
