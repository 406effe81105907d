/*
 * Builds the context-menu contents for one or more selected timeline frames. FrameMenuItems takes
 * the selected indices and emits its entries in a fixed order: duplicate/copy/paste, add, shift,
 * single-frame pose tools, the apply submenu, a hold picker, then loop, select and delete. Each
 * entry hands state, indices and close to a frameMenuItems* helper or to state directly. Which
 * entries appear depends on the selection size, the shared frame clipboard, the puppet count, key
 * mode and whether a loop is active. MenuTitle draws the small extra-bold section headers in the
 * surface-variant colour.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.filled.AutoFixHigh
import com.dorviren.jointo.icons.filled.ContentCopy
import com.dorviren.jointo.icons.filled.ContentPaste
import com.dorviren.jointo.icons.filled.FileCopy
import com.dorviren.jointo.icons.filled.Repeat
import com.dorviren.jointo.icons.filled.SelectAll

@Composable
fun MenuTitle(text: String) = Text(
    text, Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold
)

/** Seçili kare(ler)in tüm işlemleri. Çoklu seçimde yalnız çoklu-uygun işlemler görünür
 *  (çoğalt, kopyala-yapıştır, taşı, hold, döngü, seç/sil) — tek-kare işlemleri (kare ekleme,
 *  ara kare, poz sıfırlama ve kopyalama, temizleme) gizlenir. */
@Composable
fun FrameMenuItems(
    state: EditorState, idx: List<Int>, src: Int? = null, close: () -> Unit
) {
    // An empty selection renders nothing, which also keeps idx.first() below from throwing.
    if (idx.isEmpty()) return
    val n = idx.size
    // Single-frame actions use this index; they are only shown when n is 1, so it is then the only
    // selected frame.
    val first = idx.first()
    MI(
        if (n > 1) trf("%d kareyi çoğalt", n) else tr("Kareyi çoğalt"),
        Icons.Default.ContentCopy
    ) { frameMenuItemsDuplicate(state, idx, close) }
    MI(
        if (n > 1) trf("%d kareyi kopyala", n) else tr("Kareyi kopyala"),
        Icons.Default.FileCopy
    ) { frameMenuItemsCopy(state, idx, close) }
    // The clipboard is read from EditorState itself rather than from state, so it is not tied to
    // this editor instance, and the label shows how many frames it holds.
    if (EditorState.frameClipboard.isNotEmpty()) {
        MI(
            trf("Arkasına yapıştır (%d kare)", EditorState.frameClipboard.size),
            Icons.Default.ContentPaste
        ) { frameMenuItemsPaste(state, close) }
    }
    if (n == 1) {
        MI(tr("Kare ekle"), Icons.Default.Add) { frameMenuItemsAddFrame(state, close, first) }
    }
    MI(tr("Sola taşı"), Icons.AutoMirrored.Filled.ArrowBack) { frameMenuItemsShiftLeft(state, idx, close) }
    MI(tr("Sağa taşı"), Icons.AutoMirrored.Filled.ArrowForward) { frameMenuItemsShiftRight(state, idx, close) }
    if (n == 1) {
        MI(tr("1 ara kare ekle (poz)")) { frameMenuItemsInbetween1(state, close, first) }
        MI(tr("3 ara kare ekle (poz)")) { frameMenuItemsInbetween3(state, close, first) }
        MI(tr("5 ara kare ekle (poz)")) { frameMenuItemsInbetween5(state, close, first) }
        MI(tr("3 ara kare ekle (yumuşak)")) { frameMenuItemsSmoothInbetween(state, close, first) }
        // With more than one puppet, the reset label switches to the puppet wording and a separate
        // reset-all-poses entry is added.
        val multi = state.project.rig.puppets.size > 1
        MI(
            if (multi) tr("Kuklanın pozunu sıfırla") else tr("Pozu sıfırla")
        ) { frameMenuItemsResetPose(state, close, first) }
        if (multi) MI(tr("Karedeki tüm pozları sıfırla")) { frameMenuItemsResetAllPoses(state, close, first) }
        // Poz kopyala / yapıştır — yalnız kukla varken
        if (state.project.rig.puppets.isNotEmpty()) {
            MI(tr("Pozu kopyala"), Icons.Default.ContentCopy) { frameMenuItemsCopyPose(state, close, first) }
            // Pose paste is offered only once state reports something to paste, and only when at
            // least one puppet exists.
            if (state.posePasteAvailable) {
                MI(tr("Pozu yapıştır"), Icons.Default.ContentPaste) { frameMenuItemsPastePose(state, close, first) }
            }
        }
    }
    // Kare uygulama menüsü — yalnız serbest modda (anahtar modu kapalı) ve birden çok kare varken.
    if (!state.project.keyMode && state.project.frames.size > 1) {
        // src, when given, is passed as the source frame; otherwise the first selected index is
        // used.
        FrameApplyMenuItems(state, src ?: first, n, close)
    }

    // ── Hold ──
    MenuTitle(if (n > 1) trf("%d karenin süresi", n) else tr("Kare süresi"))
    // Seçili karelerin ortak hold'u sabit listede yoksa listeye eklenir.
    val cur = idx.map { state.project.frames.getOrNull(it)?.hold ?: 1 }.distinct().singleOrNull()
    // cur is non-null only when all selected frames share one hold, with out-of-range indices
    // counting as 1. For example, a shared hold of 5 gives 1,2,3,4,5,6,8,12,16, while mixed holds
    // leave the eight defaults.
    val holds = (listOf(1, 2, 3, 4, 6, 8, 12, 16) + listOfNotNull(cur)).distinct().sorted()
    // The 250dp width cap makes the hold buttons wrap onto several rows instead of widening the
    // menu.
    FlowRow(
        Modifier
            .padding(horizontal = 10.dp, vertical = 2.dp)
            .widthIn(max = 250.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) { menuItemsHolds(holds, state, idx, close) }
    HorizontalDivider()

    MI(tr("Seçimden döngü aralığı"), Icons.Default.Repeat) { frameMenuItemsLoop(state, idx, close) }
    // The clear-loop entry appears only while state.loopActive is true.
    if (state.loopActive) MI(tr("Döngü aralığını kaldır"), Icons.Default.Repeat) { frameMenuItemsClearLoop(state, close) }
    MI(tr("Tüm kareleri seç"), Icons.Default.SelectAll) { frameMenuItemsSelectAll(state, close) }
    if (n == 1) MI(tr("Kareyi temizle"), Icons.Default.AutoFixHigh) { frameMenuItemsClear(state, idx, close) }
    // Deletion goes through frameMenuItemsGo with close and a lambda deleting every selected
    // index, and passes the same true flag as the skeleton entry below.
    MI(if (n > 1) trf("%d kareyi sil", n) else tr("Kareyi sil"), Icons.Default.Delete, true) { frameMenuItemsGo(close) { state.deleteFrames(idx) } }
    // The skeleton entry calls close and then state.clearRig directly, without going through
    // frameMenuItemsGo.
    if (n == 1) MI(tr("İskeleti sil"), Icons.Default.Delete, true) { close(); state.clearRig() }
}
