/*
 * Builds Compose desktop menu entries that run z-order and alignment commands on an EditorState.
 * Click lambdas are remembered per state and step or operation, so recomposition reuses them.
 * Arrange clicks are wrapped in StudioMenu.once under the key "arrange". Enabled flags are read
 * from the state during composition.
 */
package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.window.MenuScope

// Z-sıralama.
@Composable
fun MenuScope.arrangeMenuItems(state: EditorState) {
    // The list order fixes the menu order, from bringing to front down to sending to back.
    listOf(ArrangeStep.FRONT, ArrangeStep.FORWARD, ArrangeStep.BACKWARD, ArrangeStep.BACK).forEach { st ->
        val onClick = remember(state, st) { { StudioMenu.once("arrange") { state.arrange(st) } } }
        Item(text = st.label + "  (" + st.hint + ")", onClick = onClick)
    }
}

// Hizalama / dağıtma.
@Composable
fun MenuScope.alignMenuItems(state: EditorState) {
    AlignOp.entries.forEach { op ->
        val canAlign = state.canAlign
        val onClick = remember<() -> Unit>(state, op) { { state.alignSelection(op) } }
        Item(text = op.label, onClick = onClick, enabled = canAlign)
    }
    Separator()
    // The boolean picks the axis: true for this horizontal entry, false for the vertical one
    // below.
    Item(text = tr("Yatay eşit dağıt"), onClick = remember(state) { { state.distributeSelection(true) } }, enabled = state.canDistribute)
    Item(text = tr("Dikey eşit dağıt"), onClick = remember(state) { { state.distributeSelection(false) } }, enabled = state.canDistribute)
    Separator()
    // Hizalamanın tuvale göre yapılıp yapılmayacağı.
    CheckboxItem(
        text = tr("Tuvale göre"),
        checked = ArrangePrefs.toCanvas,
        onCheckedChange = { ArrangePrefs.changeToCanvas(it) },
    )
}
