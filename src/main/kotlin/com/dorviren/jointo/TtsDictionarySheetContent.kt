/*
 * Renders the body of a pronunciation dictionary sheet as a free-text editor inside a column. The
 * text lives in a MutableState owned by the caller, so the caller sets the starting content and
 * keeps any edits. Saving parses the whole text with TtsDictionary.parse, stores the result and
 * then closes the sheet through onDismiss, while cancelling only closes it.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Telaffuz sözlüğü paneli: düz metin editörü. "Kaydet" metni ayrıştırıp
 *  TtsDictionary'ye kaydeder ve paneli kapatır. */
@Composable
private fun ColumnScope.dictionarySheetContent(
    cs: ColorScheme,
    dictText: MutableState<String>,
    onDismiss: () -> Unit,
) {
    // The box keeps the editor between 200 and 360 dp tall, however short or long the text is.
    Box(
        Modifier.fillMaxWidth().heightIn(min = 200.dp, max = 360.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(cs.surfaceVariant)
            .padding(12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Each keystroke writes straight into dictText, and nothing is parsed until save. After
        // Vazgeç the unsaved edits therefore remain in the caller's state.
        BasicTextField(
            value = dictText.value,
            onValueChange = { dictText.value = it },
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(cs.onSurface, fontSize = 13.sp, fontFamily = FontFamily.Monospace),
            cursorBrush = SolidColor(JointoPurple),
        )
    }
    Text(tr("Marka, kişi ve yer adlarını nasıl okunacaklarsa öyle yaz. Ek alan biçimleri (Loggerise'a) kendiliğinden düzelir."),
        color = cs.onSurfaceVariant, fontSize = 11.sp)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Cancelling leaves TtsDictionary untouched.
        TonalButton(tr("Vazgeç"), Modifier.weight(1f)) { onDismiss() }
        GradientButton(tr("Kaydet"), Modifier.weight(1f)) {
            // The dictionary is parsed and saved before onDismiss runs, so it is already stored by
            // the time the sheet closes.
            TtsDictionary.save(TtsDictionary.parse(dictText.value))
            onDismiss()
        }
    }
}
