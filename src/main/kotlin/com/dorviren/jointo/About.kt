package com.dorviren.jointo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── About ───────────────────────────────────────────────────────────────────
@Composable
fun AboutSheet(onDismiss: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    JSheet(tr("Jointo Hakkında"), tr("Canlandır. Kurgula. Belgele. Sun."), onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Selectable so the details can be copied into a bug report
            SelectionContainer { aboutSelectionContent() }
            Text(tr("Hata bildirirken bu bilgiyi ilet."), color = cs.onSurfaceVariant, fontSize = 12.sp)
            Text("© Example Software", color = cs.onSurfaceVariant, fontSize = 12.sp)
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each label is paired with its URL and destructured per row. Because clickable comes
            // after fillMaxWidth and before padding, the whole full-width row, including its
            // vertical padding, is the tap target.
            listOf(tr("Web sitesi") to AboutInfo.site, tr("Gizlilik Politikası") to AboutInfo.privacy).forEach { (label, url) ->
                Text(
                    label,
                    modifier = Modifier.fillMaxWidth().clickable { Shell.openUrl(url) }.padding(vertical = 2.dp),
                    color = cs.primary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            SheetLabel(tr("Üçüncü taraf lisansları"))
            Text(tr("Jointo aşağıdaki açık kaynak bileşenleri kullanır."), color = cs.onSurfaceVariant, fontSize = 12.sp)
            // Each entry is destructured as a name and license pair, shown as a bold name over
            // muted text. With an empty list, only the heading, intro line and link below appear.
            AboutInfo.licenses.forEach { (name, license) ->
                Column(modifier = Modifier.padding(top = 4.dp),
                       verticalArrangement = Arrangement.Top) {
                    Text(name, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Text(license, color = cs.onSurfaceVariant, fontSize = 12.sp)
                }
            }
            // Placed after the loop, so it always ends the section whatever the list holds.
            FontsIconsLicenceLink()
        }
    }
}
