package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/**
 * The small bar over the selection on page [index]: duplicate, bring to front, send back, lock and
 * delete. It sits above the first selected element of this page and drops below it when that
 * would put it above the visible canvas ([pageTop] is the page's top in the window). Hidden while
 * nothing on this page is selected, while text is edited and while an element is dragged.
 */
@Composable
fun DocFloatBar(st: DocEditorState, lp: LPage, index: Int, z: Float, pageTop: Float) {
    st.rev
    if (lp.cont != 0 || st.edit != null || st.dragging || st.ctxMenu != null) return
    val sel = st.selected().map { it.second }.filter { e -> lp.page.elements.any { it.id == e.id } }
    val first = sel.firstOrNull() ?: return
    // Element boxes are in mm; the page is drawn at z dp per point.
    val ptDp = MM_PT * z
    val top = first.y * ptDp
    // pageTop and canvasTop are window pixels; the offsets here are dp.
    val above = pageTop + (top - 40f) * LocalDensity.current.density >= st.canvasTop
    val y = if (above) top - 40f else (first.y + first.h) * ptDp + 6f
    val allLocked = sel.all { it.locked }
    Box(Modifier.offset((first.x * ptDp).dp, y.dp)) {
        Row(
            Modifier.shadow(6.dp, RoundedCornerShape(10.dp)).clip(RoundedCornerShape(10.dp))
                .background(DocUi.panel).padding(horizontal = 4.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MiniIcon(Icons.Default.ContentCopy, td("Çoğalt"), enabled = !allLocked) { st.duplicateSel() }
            MiniIcon(PdfIcons.arrowUp, td("Öne getir")) { st.order(true) }
            MiniIcon(PdfIcons.arrowDown, td("Arkaya gönder")) { st.order(false) }
            MiniIcon(if (allLocked) Icons.Default.LockOpen else Icons.Default.Lock,
                if (allLocked) td("Kilidi aç") else td("Kilitle")) { st.lockSel(!allLocked) }
            MiniIcon(Icons.Default.Delete, td("Sil"), enabled = !allLocked, tint = DocUi.danger) { st.deleteSel() }
        }
    }
}
