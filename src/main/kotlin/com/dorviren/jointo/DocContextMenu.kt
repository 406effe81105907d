package com.dorviren.jointo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The right-click menu of page [index], opened by the page's pointer loop through
 * [DocEditorState.ctxMenu] (page, x, y in page points): clipboard, order, group and lock actions
 * on the selection, and paste anywhere.
 */
@Composable
fun DocContextMenu(st: DocEditorState, lp: LPage, index: Int, z: Float) {
    val m = st.ctxMenu ?: return
    if (m[0].toInt() != index) return
    val close = { st.ctxMenu = null }
    val sel = st.selected().map { it.second }
    Box(Modifier.offset((m[1] * z).dp, (m[2] * z).dp)) {
        DropdownMenu(expanded = true, onDismissRequest = close) {
            @Composable fun item(label: String, action: () -> Unit) =
                DropdownMenuItem(text = { Text(label, fontSize = 13.sp) }, onClick = { close(); action() })
            if (sel.isNotEmpty()) {
                item(td("Kopyala")) { st.copySel() }
                item(td("Çoğalt")) { st.duplicateSel() }
                item(td("Sil")) { st.deleteSel() }
                HorizontalDivider()
                item(td("Öne getir")) { st.order(true) }
                item(td("Arkaya gönder")) { st.order(false) }
                if (sel.size > 1) item(td("Grupla")) { st.groupSel() }
                if (sel.any { it.group != null }) item(td("Grubu çöz")) { st.ungroupSel() }
                // One entry: it locks unless everything selected is locked already.
                val allLocked = sel.all { it.locked }
                item(if (allLocked) td("Kilidi aç") else td("Kilitle")) { st.lockSel(!allLocked) }
                HorizontalDivider()
            }
            item(td("Yapıştır")) { st.page = index; st.paste() }
        }
    }
}
