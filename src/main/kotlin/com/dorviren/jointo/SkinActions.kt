/*
 * Renders a rounded toolbar row for naming the skin being edited and committing it. The text field
 * shows edit.skin.name and sends each change to skinNameChanged. Submitting the field calls
 * skinPlace when canPlace is true and skinSave otherwise. Both calls get the ready flag, the edit
 * and the matching callback.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws the skin name field and the save and place buttons.
@Composable
fun SkinActions(edit: SkinEdit, canPlace: Boolean, onSaved: (SkinLook) -> Unit,
                onCancel: (() -> Unit)? = {}, onPlace: (SkinLook) -> Unit) {
    val cs = MaterialTheme.colorScheme
    // The skin counts as ready once it has a torso or a head part.
    val ready = edit.skin.parts.any { it.slot == "torso" || it.slot == "head" }
    Row(
        Modifier.fillMaxWidth().height(48.dp)
            .clip(RoundedCornerShape(16.dp)).background(cs.surface)
            .border(1.dp, cs.outline, RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f lets the name area fill the width left after the buttons, and the Box lets the
        // placeholder sit under the field.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // The placeholder is declared before the field, so it draws beneath it, and it shows
            // only while the name is empty.
            if (edit.skin.name.isEmpty()) Text(tr("Karakterin adı"), color = cs.onSurfaceVariant,
                fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // The cancel handler is enabled unless the caller passes null for onCancel. Its
            // default is an empty lambda, so it stays enabled when onCancel is omitted.
            BasicTextField(edit.skin.name, { skinNameChanged(edit, it) },
                Modifier.fillMaxWidth()
                    .onSubmit { if (canPlace) skinPlace(ready, edit, onPlace) else skinSave(ready, edit, onSaved) }
                    .onCancel(onCancel != null) { onCancel?.invoke() },
                singleLine = true, cursorBrush = SolidColor(JointoPurple),
                textStyle = TextStyle(color = cs.onSurface, fontSize = 17.sp, fontWeight = FontWeight.Bold))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top) {
            // Saving is always offered, and ready is passed in rather than used to disable the
            // button.
            TonalButton(tr("Kaydet"), icon = Icons.Default.Favorite) { skinSave(ready, edit, onSaved) }
            // The place button exists only when canPlace is true, which matches the submit action
            // of the field.
            if (canPlace) GradientButton(tr("Sahneye ekle"),
                icon = Icons.Default.Add) { skinPlace(ready, edit, onPlace) }
        }
    }
}
