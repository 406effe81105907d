/*
 * Supports numeric text fields that pass a parsed positive float to a callback when focus leaves
 * or Done is pressed, and can reset or filter their text. Each helper reads a shared text state,
 * and focus tracking also needs a focused flag. A composable inspector section offers bubble
 * preset chips and a button that applies the style to all bubbles.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.Icons
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.unit.dp
import com.dorviren.jointo.icons.filled.autoFixHigh

// Commits the typed number only when it parses, is positive and differs from the current value.
private fun commitNumberField(onCommit: (Float) -> Unit, text: MutableState<String>, value: Float) {
    // Commas become dots, so "12,5" parses as 12.5; unparsable, zero or negative input is ignored.
    text.value.replace(',', '.').toFloatOrNull()?.takeIf { it > 0f && it != value }?.let(onCommit)
}

private fun numberFieldFocusChanged(focused: MutableState<Boolean>, onCommit: (Float) -> Unit, text: MutableState<String>, value: Float, f: FocusState) {
  // Commits only when focus goes from gained to lost, then records the new focus state for the
  // next event.
  if (focused.value && !f.isFocused) commitNumberField(onCommit, text, value)
  focused.value = f.isFocused
}

private fun commitAndClearFocus(fm: FocusManager, onCommit: (Float) -> Unit, text: MutableState<String>, value: Float) {
  val v = text.value.replace(',', '.').toFloatOrNull()
  // Uses the same parse and positive-change rule as above, but clears focus whether or not
  // anything was committed.
  if (v != null && v > 0f && v != value) onCommit(v)
  fm.clearFocus()
}

private fun resetNumberField(value: Float, fm: FocusManager, text: MutableState<String>) {
  // Discards the typed text by writing back the current value with no decimals.
  text.value = fmt("%.0f", value)
  fm.clearFocus()
}

private fun commitOnKeyboardDone(onCommit: (Float) -> Unit, text: MutableState<String>, value: Float, keyboardActions: KeyboardActionScope) {
    text.value.replace(',', '.').toFloatOrNull()?.takeIf { it > 0 && it != value }?.let(onCommit)
}

// Keeps only digits and decimal separators, at most five characters.
private fun filterNumberInput(text: MutableState<String>, t: String) {
    // For example, "12,5abc" becomes "12,5".
    text.value = t.filter { it.isDigit() || it == '.' || it == ',' }.take(5)
}

private fun editBubble(state: EditorState, key: String, geometry: Boolean = false, f: (TextEl) -> Unit) {
    state.editBubble(key, geometry, f)
}

@Composable
private fun ColumnScope.bubbleInspectorSection(state: EditorState) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Adds one unselected chip per preset, and remembers each click lambda per state and
        // preset ordinal.
        Bubbles.Preset.entries.forEach { p ->
            JChip(p.label, false, onClick = remember(state, p.ordinal) { { state.applyBubblePreset(p) } })
        }
    }
    DeskSmallButton(tr("Stili tüm balonlara uygula"), Icons.Default.autoFixHigh, modifier = Modifier.fillMaxWidth(), onClick = remember(state) { { state.applyStyleToAll() } })
    HintText(tr("Biçim, metin ve konum değişmez; renkler, yazı tipi, kenar ve hizalama kopyalanır."))
}
