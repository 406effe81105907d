package com.dorviren.jointo

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import com.dorviren.jointo.icons.automirrored.filled.KeyboardTab
import com.dorviren.jointo.icons.filled.ContentCopy
import com.dorviren.jointo.icons.filled.Tune

/**
 * Işık şeridi sağ tık menüsü: seç, çoğalt, oynatma çubuğuna taşı, sil.
 * Every item closes the menu after it acts.
 */
@Composable
fun LightMenuItems(state: EditorState, id: String, close: () -> Unit) {
    // A light removed while the menu was open shows no items.
    val l = state.light(id) ?: return
    MenuTitle(state.lightLabel(l))
    MI(tr("Seç"), Icons.Default.Tune) { state.selectLight(id); close() }
    MI(tr("Çoğalt"), Icons.Default.ContentCopy) { state.duplicateLight(id); close() }
    MI(tr("Oynatma çubuğuna taşı"), Icons.AutoMirrored.Filled.KeyboardTab) {
        state.moveLightTo(id, state.time); close()
    }
    HorizontalDivider()
    MI(tr("Sil"), Icons.Default.Delete, true) { state.deleteLight(id); close() }
}
