/*
 * Each menu entry reads its checked state from DeskLayouts, EditorState or ArrangePrefs, and each
 * click writes back to that same object, so the menu holds no selection of its own. Workspace
 * radios and saved-layout radios act as one group: naming a saved layout unchecks every workspace.
 */
package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.window.MenuScope

// The workspace, saved-layout and ratio-guide items of the studio's menu bar and the handlers
// their toggles call. Used here but declared in StudioMenuBar.kt:
//   fun sc(key: Key, shift: Boolean = false, alt: Boolean = false): KeyShortcut
@Composable
internal fun MenuScope.workspaceItems(layout: StudioLayout) {
    val named = DeskLayouts.named
    Workspace.entries.forEachIndexed { index, w ->
        val keys = listOf(Key.One, Key.Two, Key.Three)
        // For example, after a saved layout is selected, named is non-null and none of these
        // radios show as checked.
        RadioButtonItem(
            w.label, selected = named == null && layout.workspace == w,
            shortcut = sc(keys[index], alt = true),
            onClick = remember(layout, w) { { layout.apply(w) } }
        )
    }
    val saved = DeskLayouts.saved
    // The separator and saved entries appear only when at least one layout is saved.
    if (saved.isNotEmpty()) {
        Separator()
        for (n in saved) {
            RadioButtonItem(
                n.name, selected = named == n.name,
                onClick = remember(n) { { DeskLayouts.select(n.name) } }
            )
        }
    }
    Separator()
    // Only sets askName; nothing is saved in this handler.
    Item(tr("Düzeni kaydet…"), onClick = remember { { DeskLayouts.askName = true } })
    Item(tr("Düzeni sıfırla"), onClick = remember { { DeskLayouts.reset() } })
    // This submenu is disabled when no layouts are saved.
    Menu(tr("Düzeni sil"), enabled = saved.isNotEmpty()) {
        for (n in saved) {
            Item(n.name, onClick = remember(n) { { DeskLayouts.delete(n.name) } })
        }
    }
}

@Composable
internal fun MenuScope.ratioGuideItems(state: EditorState) {
    // A null ratioGuide means no guide, so it checks this entry.
    RadioButtonItem(
        tr("Yok"), selected = state.ratioGuide == null,
        onClick = remember(state) { { state.changeRatioGuide(null) } }
    )
    RatioGuides.forEach { r ->
        RadioButtonItem(
            r, selected = state.ratioGuide == r,
            onClick = remember(state, r) { { state.changeRatioGuide(r) } }
        )
    }
}

internal fun lookThroughChanged(state: EditorState, enabled: Boolean) = state.changeLookThrough(enabled)
internal fun safeAreaChanged(state: EditorState, enabled: Boolean) = state.changeSafeArea(enabled)
internal fun guidesChanged(enabled: Boolean) = ArrangePrefs.changeGuides(enabled)
/**
 * Unlike the handlers above it, this one assigns the property directly instead of calling a change
 * method.
 */
internal fun onionChanged(state: EditorState, enabled: Boolean) {
    state.onion = enabled
}
