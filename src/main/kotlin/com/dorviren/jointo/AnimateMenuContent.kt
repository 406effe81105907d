/*
 * Builds the body of an auto-animate dropdown menu and the pieces around it. The pill composables
 * only set a shared MutableState<Boolean> flag to true, which the caller uses to show the menu.
 * Each menu row calls onDismiss first and then onPick or onClear. FilmAutoAnimatePick applies a
 * chosen style to a whole film inside ed.edit, stores that style per film id in
 * AnimLive.lastStyle, and sets ed.message from the number of targets.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Auto-Animate butonu + stil seçim menüsü.
@Composable
fun ColumnScope.AnimateMenuContent(
    cs: ColorScheme,
    onDismiss: () -> Unit,
    onClear: () -> Unit,
    onPick: (AnimStyle) -> Unit,
    current: AnimStyle?
) {
    Text(
        tr("Bir stil seç: tüm sahne tek tıkla canlanır"),
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
        color = cs.onSurfaceVariant, fontSize = 11.sp
    )
    // Adds one row per AnimStyle entry in declaration order, showing the emoji and label in bold
    // with the hint beneath. Only the row equal to current gets a check icon, so a null current
    // shows no check.
    AnimStyle.entries.forEach { st ->
        DropdownMenuItem(
            text = {
                Column {
                    Text("${st.emoji}  ${st.label}", fontSize = 13.sp,
                        fontWeight = FontWeight.Bold)
                    Text(st.hint, color = cs.onSurfaceVariant, fontSize = 11.sp)
                }
            },
            onClick = { onDismiss(); onPick(st) },
            trailingIcon = {
                if (current == st)
                    Icon(Icons.Default.Check, null, tint = JointoPurple)
            })
    }
    HorizontalDivider()
    // The reset row sits below the divider and follows the same order: it dismisses the menu
    // first, then calls onClear.
    DropdownMenuItem(
        text = { Text(tr("Temizle (manuel hâle dön)"), fontSize = 13.sp) },
        onClick = { onDismiss(); onClear() },
        leadingIcon = { Icon(Icons.Default.Undo, null) })
}

@Composable
private fun AutoAnimateButtonPill(menu: MutableState<Boolean>) {
    AnimatePill(onClick = { menu.value = true })
}

private fun AutoAnimateButtonPick(state: EditorState, style: AnimStyle) {
    state.autoAnimate(style)
}

@Composable
fun FilmAutoAnimatePill(menu: MutableState<Boolean>) {
    AnimatePill(onClick = { menu.value = true })
}

// Stili filmin tamamına uygular ve etkilenen hedef sayısını mesaj olarak gösterir.
fun FilmAutoAnimatePick(ed: FilmEditor, st: AnimStyle) {
    // The applyFilm call runs inside the edit lambda and sets n there, so its count can be read
    // once edit returns.
    var n = 0
    ed.edit { n = AutoAnimate.applyFilm(ed.film, st) }
    // The style is recorded for this film id even when n is 0.
    AnimLive.lastStyle[ed.film.id] = st
    // For example, n = 0 gives the nothing-to-animate text, while n = 3 formats the style label
    // together with 3.
    ed.message = if (n == 0)
        tr("Canlandırılacak klip ya da yazı yok")
    else
        trf("%s stili uygulandı · %d hedef", st.label, n)
}
