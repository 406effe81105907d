/*
 * Builds the loop-range and movie-clip entries of a desktop Compose menu and wraps EditorState
 * setters as toggle callbacks. Each menu action calls straight into EditorState, and movie-clip
 * entries come from MovieClips.candidates for the open project's id.
 */
package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.MenuScope

@Composable
internal fun studioMenuLoopItems(s: EditorState, menu: MenuScope) {
    menu.Item(tr("Döngü başlangıcı buraya") + "  (I)") { s.setLoopIn() }
    menu.Item(tr("Döngü sonu buraya") + "  (O)") { s.setLoopOut() }
    // Enabled only when frames are selected and the project is not in key mode.
    menu.Item(tr("Seçimden döngü aralığı"), enabled = s.frameSel.isNotEmpty() && !s.project.keyMode) { s.loopFromSelection() }
    menu.Separator()
    // The shortcut label depends on the platform, and the item is enabled only while a loop is
    // active.
    menu.Item(tr("Döngü aralığını kaldır") + "  (${if (AppDirs.isMac) "⌥I" else "Alt+I"})",
        enabled = s.loopActive) { s.clearLoop() }
}

private fun toggleRecord(s: EditorState, on: Boolean) {
    s.record = on
}

internal fun toggleKeyMode(s: EditorState, on: Boolean) {
    s.keyMode = on
}

// — Movie Clip — başka animasyon projeleri
@Composable
internal fun studioMenuMovieClips(s: EditorState, ui: StudioLayout, menu: MenuScope) {
    val cands = MovieClips.candidates(s.project.id)
    // With no candidates, a disabled hint item is shown so the submenu is never empty.
    if (cands.isEmpty()) {
        menu.Item(tr("Önce başka bir animasyon projesi oluştur"), enabled = false) {}
    } else {
        for (pr in cands) {
            // Blank project names fall back to a translated placeholder label.
            val nm = pr.name.ifBlank { tr("Adsız") }
            // After adding the clip, the library panel switches to the EFFECTS tab.
            menu.Item(nm) { s.addMovieClip(pr); ui.show(LibTab.EFFECTS) }
        }
    }
}

internal fun toggleBreath(s: EditorState, on: Boolean) {
    s.setBreath(on)
}

internal fun toggleBlink(s: EditorState, on: Boolean) {
    s.setBlink(on)
}
