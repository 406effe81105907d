/*
 * Builds the studio's edit menu from EditorState: each item's enabled flag reads the state, and
 * each click calls one of its methods. Every item given a shortcut through sc is also disabled
 * while Shortcuts.typing is set. Those same items, plus Lock, run their click through
 * StudioMenu.once with a key of their own.
 */
package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.window.MenuScope

// Items of the studio's edit menu: history, clipboard, flip, arrange, lock, style and selection commands.
@Composable
internal fun MenuScope.EditMenuContent(state: EditorState) {
    // Read once here, so every shortcut-bearing item below checks the same typing value.
    val typing = Shortcuts.typing
    Item(tr("Geri al"), enabled = state.canUndo && !typing, shortcut = sc(Key.Z), onClick = { StudioMenu.once("undo") { state.undo() } })
    Item(tr("İleri al"), enabled = state.canRedo && !typing, shortcut = sc(Key.Z, shift = true), onClick = { StudioMenu.once("redo") { state.redo() } })
    Separator()
    Item(tr("Kopyala"), enabled = !typing, shortcut = sc(Key.C), onClick = { StudioMenu.once("copy") { state.copyCmd() } })
    Item(tr("Yapıştır"), enabled = !typing, shortcut = sc(Key.V), onClick = { StudioMenu.once("paste") { state.pasteCmd() } })
    // The flip items pass no shortcut; their key hint is only label text, shown with the ⇧ glyph
    // on macOS. The argument true flips horizontally and false flips vertically.
    Item(tr("Yatay çevir") + "  (" + (if (AppDirs.isMac) "⇧H" else "Shift+H") + ")", enabled = state.selection.isNotEmpty(), onClick = { state.flipSelection(true) })
    Item(tr("Dikey çevir") + "  (" + (if (AppDirs.isMac) "⇧V" else "Shift+V") + ")", enabled = state.selection.isNotEmpty(), onClick = { state.flipSelection(false) })
    Separator()
    Menu(tr("Sırala")) { arrangeMenuItems(state) }
    Menu(tr("Hizala")) { alignMenuItems(state) }
    Item(tr("Grupla"), enabled = state.canGroup && !typing, shortcut = sc(Key.G), onClick = { StudioMenu.once("group") { state.groupSelection() } })
    Item(tr("Grubu çöz"), enabled = state.canUngroup && !typing, shortcut = sc(Key.G, shift = true), onClick = { StudioMenu.once("ungroup") { state.ungroupSelection() } })
    // Lock builds its hint with shortcutLabel and needs a selection, whereas Unlock all below is
    // always enabled.
    Item(tr("Kilitle") + "  (" + shortcutLabel("Alt+Shift+L") + ")", enabled = state.selection.isNotEmpty(), onClick = { StudioMenu.once("lock") { state.lockSelection() } })
    Item(tr("Tüm kilitleri aç"), onClick = { state.unlockAll() })
    Item(tr("Stili kopyala"), enabled = state.selection.isNotEmpty() && !typing, shortcut = sc(Key.C, alt = true), onClick = { StudioMenu.once("copyStyle") { state.copyStyle() } })
    // Besides a selection, this stays disabled while StyleBoard.clip is null.
    Item(tr("Stili yapıştır"), enabled = StyleBoard.clip != null && state.selection.isNotEmpty() && !typing, shortcut = sc(Key.V, alt = true), onClick = { StudioMenu.once("pasteStyle") { state.pasteStyle() } })
    Separator()
    Item(tr("Seçili öğeyi sil"), onClick = { state.deleteSelected() })
    Item(tr("Seçimi bırak"), onClick = { state.clearAllSelection() })
}
