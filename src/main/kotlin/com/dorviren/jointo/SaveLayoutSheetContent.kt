/*
 * Renders the form of the layout save sheet inside the caller's column: a bordered single-line
 * name field, an optional hint line and a row with cancel and save buttons. The typed text lives
 * in the caller-owned textState, so the caller reads it when save runs. The flags full and exists
 * only decide which hint shows and whether submitting from the field is allowed.
 */
package com.dorviren.jointo

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of the layout save sheet: the name field, the hint texts and the cancel and save buttons.
@Composable
internal fun ColumnScope.SaveLayoutSheetContent(
    cs: ColorScheme,
    full: Boolean,
    exists: Boolean,
    focus: FocusRequester,
    name: String,
    save: () -> Unit,
    onDismiss: () -> Unit,
    textState: MutableState<String>,
) {
    // Delegating to textState writes each edit straight back to the caller's state, so the value
    // survives recomposition of this content.
    var text by textState
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(14.dp))
            .border(1.dp, cs.outline, RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Submitting from the field calls save only when the name argument is non-empty and full
        // is false; the cancel handler routes to onDismiss, and autoFocus takes the given
        // FocusRequester.
        BasicTextField(
            value = text,
            // The layout name is capped at 40 characters.
            onValueChange = { text = it.take(DeskBundle.MAX_NAME) },
            modifier = Modifier
                .fillMaxWidth()
                .autoFocus(focus)
                .onSubmit(name.isNotEmpty() && !full) { save() }
                .onCancel { onDismiss() },
            textStyle = TextStyle(color = cs.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold),
            singleLine = true,
            cursorBrush = SolidColor(JointoPurple),
        )
        // The placeholder sits in the same Box as the field, so it overlays the field's start and
        // disappears once any character is typed.
        if (text.isEmpty()) {
            Text(tr("Düzen adı"), color = cs.onSurfaceVariant, fontSize = 16.sp)
        }
    }
    // The full check comes first, so when both flags hold only the limit hint with
    // DeskBundle.MAX_SAVED is shown.
    if (full) {
        HintText(trf("En çok %d düzen kaydedilebilir; önce birini sil.", DeskBundle.MAX_SAVED))
    } else if (exists) {
        HintText(tr("Bu adda bir düzen var; kaydedersen üzerine yazılır."))
    }
    // Equal weights split the row evenly between the two buttons, with 10 dp between them.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        TonalButton(tr("Vazgeç"), Modifier.weight(1f), onClick = onDismiss)
        // This button calls save directly, without the non-empty-name and full checks that
        // submitting from the field applies.
        GradientButton(tr("Kaydet"), Modifier.weight(1f)) { save() }
    }
}
