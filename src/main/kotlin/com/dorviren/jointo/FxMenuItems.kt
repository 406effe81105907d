package com.dorviren.jointo

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import com.dorviren.jointo.icons.automirrored.filled.KeyboardTab
import com.dorviren.jointo.icons.filled.ContentCopy
import com.dorviren.jointo.icons.filled.Tune
import com.dorviren.jointo.icons.filled.SkipNext

/**
 * Efekt şeridi sağ tık menüsü: seç, çoğalt, oynatma çubuğuna taşı, sona kadar uzat, sil.
 * Every item closes the menu after it acts.
 */
@Composable
fun FxMenuItems(state: EditorState, id: String, close: () -> Unit) {
    // An effect removed while the menu was open shows no items.
    val e = state.fx(id) ?: return
    MenuTitle(state.fxLabel(e))
    MI(tr("Seç"), Icons.Default.Tune) { state.selectFx(id); close() }
    MI(tr("Çoğalt"), Icons.Default.ContentCopy) { state.duplicateEffectAfter(id); close() }
    MI(tr("Oynatma çubuğuna taşı"), Icons.AutoMirrored.Filled.KeyboardTab) {
        state.moveFxTo(id, state.time); close()
    }
    MI(tr("Sona kadar uzat"), Icons.Default.SkipNext) { state.extendFxToEnd(id); close() }
    HorizontalDivider()
    MI(tr("Sil"), Icons.Default.Delete, true) { state.deleteFx(id); close() }
}
