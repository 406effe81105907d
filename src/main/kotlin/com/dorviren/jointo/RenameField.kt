package com.dorviren.jointo

import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * In-place name editor shown where a name is normally written: it opens with [initial] and takes
 * focus at once. Enter reports the trimmed text, Esc reports null, so the caller closes the editor
 * on every result and applies only a real name.
 */
@Composable
fun RenameField(initial: String, modifier: Modifier, onDone: (String?) -> Unit) {
    val cs = MaterialTheme.colorScheme
    // Keyed on the initial name, so editing another item starts from that item's name.
    var text by remember(initial) { mutableStateOf(initial) }
    BasicTextField(
        value = text,
        // Names are capped at 80 characters, like the other name fields.
        onValueChange = { text = it.take(80) },
        singleLine = true,
        textStyle = TextStyle(color = cs.onSurface, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold),
        cursorBrush = SolidColor(JointoPurple),
        modifier = modifier
            .autoFocus()
            .onSubmit { onDone(text.trim()) }
            .onCancel { onDone(null) },
    )
}
