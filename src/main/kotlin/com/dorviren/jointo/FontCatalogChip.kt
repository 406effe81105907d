package com.dorviren.jointo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// =================================================================
// Google Fonts çipi: seçili yazı tipi "gf_" ile başlıyorsa vurgulanır;
// tıklanınca GoogleFontsSheet açılır.
// =================================================================

@Composable
fun GoogleFontsChip(current: String?, onPick: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    val label = td("Google Fonts…")
    // Null or any non-"gf_" value gives false, so the chip is highlighted only for a picked Google
    // Fonts family.
    val highlight = current?.startsWith("gf_") == true
    Chip(label, highlight) { open = true }
    // Both dismiss and pick reset open, so the sheet closes either way.
    if (open) {
        // The sheet gets a display label, not the stored value; a pick is turned back into the
        // "gf_" form by GFamily.docFamily before onPick.
        GoogleFontsSheet(
            current = current?.let { FontCatalog.labelOfDoc(it) } ?: "",
            onDismiss = { open = false },
            onPick = { name -> FontCatalog.byName(name)?.let { onPick(it.docFamily) }; open = false })
    }
}

// =================================================================
// Lisanslar bölümü — tek satırlık link; yazı tipi lisanslarını gösteren
// bir bottom-sheet açar.
// =================================================================

/** Tam genişlikte tıklanabilir link — "Yazı tipi ve simge lisansları…".
 *  Tıklayınca FontLicensesSheet açılır. */
@Composable
fun FontsIconsLicenceLink() {
    var open by remember { mutableStateOf(false) }
    Text(td("Yazı tipi ve simge lisansları…"),
        modifier = Modifier.fillMaxWidth()
            .clickable { open = true }
            .padding(vertical = 4.dp),
        color = DocUi.sel, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    if (open) FontLicensesSheet { open = false }
}
