/*
 * Shows an editable number beside a unit label and reports edits to the caller only when editing
 * ends. The caller owns the value, while the field keeps a local draft string. That draft is
 * seeded from value, filtered as the user types, parsed to a Float on commit and then reset to the
 * formatted value. The display therefore follows whatever value the caller passes back, not the
 * raw draft. A focused flag, shared by the focus, submit and cancel handlers, drives the border
 * color and keeps a single edit from committing twice.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Compact numeric input with a suffix label; commits the parsed value on focus loss, submit or Done.
@Composable
fun NumberField(
    value: Float,
    suffix: String,
    modifier: Modifier = Modifier,
    onCommit: (Float) -> Unit
) {
    val cs = MaterialTheme.colorScheme
    // Keyed on value, so a new value from the caller throws away any draft and re-seeds the text.
    var text by remember(value) { mutableStateOf(fmt("%.0f", value)) }
    // Held locally because the focus handler needs the previous state to detect the moment focus
    // is lost.
    var focused by remember { mutableStateOf(false) }
    val fm = LocalFocusManager.current
    Row(
        modifier = modifier
            .height(touchSize(32.dp))
            .clip(RoundedCornerShape(9.dp))
            .background(cs.surfaceVariant)
            .border(
                1.dp,
                if (focused) JointoPurple else cs.outline,
                RoundedCornerShape(9.dp)
            )
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Input keeps only digits and dots, cut to four characters: typing 12.5a9 leaves 12.5,
        // while 1.2. survives the filter but fails to parse on commit.
        BasicTextField(
            value = text,
            onValueChange = { t ->
                text = t.filter { it.isDigit() || it == '.' }.take(4)
            },
            modifier = Modifier
                .width(38.dp)
                .onFocusChanged { f ->
                    val was = focused
                    focused = f.isFocused
                    // Commits only on the focused-to-unfocused transition, never when focus is
                    // first gained.
                    if (was && !f.isFocused) {
                        // Drafts such as an empty string or a lone dot parse to null, so nothing
                        // is committed.
                        text.replace(",", ".").toFloatOrNull()?.let(onCommit)
                        text = fmt("%.0f", value)
                    }
                }
                .onSubmit {
                    text.replace(",", ".").toFloatOrNull()?.let(onCommit)
                    text = fmt("%.0f", value)
                    // Clearing the flag before clearFocus makes the focus handler read was as
                    // false, so the same draft is not committed a second time.
                    focused = false
                    fm.clearFocus()
                }
                .onCancel {
                    // Restores the text from value before focus is cleared.
                    text = fmt("%.0f", value)
                    fm.clearFocus()
                },
            textStyle = TextStyle(
                color = cs.onSurface,
                fontSize = 13.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.End
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(
                onDone = {
                    text.replace(",", ".").toFloatOrNull()?.let(onCommit)
                    text = fmt("%.0f", value)
                }
            ),
            singleLine = true,
            cursorBrush = SolidColor(JointoPurple)
        )
        Spacer(Modifier.width(3.dp))
        // The suffix sits outside the text field, so it is never edited or filtered.
        Text(suffix, color = cs.onSurfaceVariant, fontSize = 11.sp)
    }
}
