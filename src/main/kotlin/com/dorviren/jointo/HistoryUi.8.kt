/*
 * Shows a sheet where the user names a brand template and picks which layers to lock, then passes
 * the name, the lock mode, the current selection and every layer id to state.saveBrandTemplate.
 * The name and mode are local remembered state, so they reset whenever the sheet leaves
 * composition. Saving is enabled only once the name has non-blank text, and it closes the sheet
 * right after the save call.
 */
package com.dorviren.jointo

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SaveBrandTemplateSheet(
    state: EditorState, onDismiss: () -> Unit
) {
    val cs = MaterialTheme.colorScheme
    // Read once per composition, so the count shown in the first option and the ids handed to the
    // save call come from the same selection.
    val sel = state.selectedIds

    // Every layer id, collected into a set so repeated ids collapse, is passed whichever mode is
    // chosen.
    val allIds = state.layers.map { it.id }.toSet()
    // Starts empty, which keeps the save button disabled until the user types.
    var name by remember { mutableStateOf("") }
    // 0: seçili öğeler, 1: yazılar dışında hepsi, 2: hiçbiri
    var mode by remember { mutableStateOf(0) }

    JSheet(onDismiss = onDismiss) {
        Box(
            Modifier.fillMaxWidth().height(48.dp)
                .clip(RoundedCornerShape(14.dp))
                .border(1.dp, cs.outline, RoundedCornerShape(14.dp))
                .padding(horizontal = 14.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            BasicTextField(
                value = name,
                // Şablon adı en fazla 80 karakter
                onValueChange = { name = it.take(80) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = cs.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold),
                singleLine = true,
                cursorBrush = SolidColor(JointoPurple)
            )
        }
        StudioCaption(tr("Kilitlenecek öğeler"))
        // The first value of each pair is the mode code, and the callback stores the picked code
        // in mode. For example, with 3 selected layers the first label reads with the count 3.
        StudioSegment(
            listOf(
                0 to trf("Seçili öğeler (%d)", sel.size),
                1 to tr("Yazılar dışında hepsi"),
                2 to tr("Hiçbiri")
            ),
            mode
        ) { mode = it }
        HintText(tr("İpucu: logoyu ve marka şeritlerini seçip kaydet; başlık ve metinler düzenlenebilir kalsın."))
        Spacer(Modifier.width(1.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Both buttons take weight 1f, so they split the row equally.
            TonalButton(tr("Vazgeç"), Modifier.weight(1f), onClick = onDismiss)
            GradientButton(
                tr("Kaydet"),
                Modifier.weight(1f),
                enabled = name.isNotBlank(),
                onClick = {
                    state.saveBrandTemplate(name, mode, sel, allIds)
                    onDismiss()
                }
            )
        }
    }
}
