/*
 * Collects a single name inside a JSheet and hands the result to onDone. The typed text lives in
 * local Compose state, starts from the optional initial value and is cut to length on every edit.
 * Confirming passes the trimmed text, while cancelling passes null, so the caller tells the two
 * outcomes apart by nullness alone.
 */
package com.dorviren.jointo

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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

// Sheet asking for a name; reports the trimmed text, or null when cancelled.
@Composable
fun NameSheet(
    title: String,
    sub: String,
    hint: String,
    ok: String,
    initial: String? = null,
    onDone: (String?) -> Unit
) {
    val cs = MaterialTheme.colorScheme
    // Remember has no keys, so initial is read only on first composition; a later change to
    // initial does not reset text the user already typed.
    var text by remember { mutableStateOf(initial ?: "") }
    JSheet(title, sub) {
        Box(
            Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(14.dp))
                .border(1.dp, cs.outline, RoundedCornerShape(14.dp)).padding(horizontal = 14.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // The hint is drawn under the field in the same Box and disappears after any character
            // is typed, including a lone space.
            if (text.isEmpty()) Text(hint, color = cs.onSurfaceVariant, fontSize = 15.sp)
            BasicTextField(
                value = text,
                // Names are capped at 80 characters
                onValueChange = { text = it.take(80) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = cs.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold),
                singleLine = true,
                cursorBrush = SolidColor(JointoPurple)
            )
        }
        // Both buttons take weight 1f, so they split the row evenly.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Cancel reports null whatever text has been typed.
            TonalButton(tr("Vazgeç"), Modifier.weight(1f)) { onDone(null) }
            // The button is enabled only when the text has a non-whitespace character, so the
            // trimmed result is never empty; for example, "  Ada " is reported as "Ada".
            GradientButton(ok, Modifier.weight(1f), enabled = text.isNotBlank()) { onDone(text.trim()) }
        }
    }
}
