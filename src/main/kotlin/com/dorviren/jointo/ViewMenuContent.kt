/*
 * Fills the View menu with zoom and fit commands, display toggles and nested submenus driven by
 * StudioActions and EditorState. Each handler is wrapped in remember keyed on the object it
 * captures, so the lambda is rebuilt only when that object changes. Command items go through
 * StudioMenu.once with a distinct string key each, while checkboxes read their checked value from
 * current state on each recomposition.
 */
package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.window.MenuScope

// Builds the View menu content of the studio menu bar.
@Composable
internal fun viewMenuContent(actions: StudioActions, state: EditorState, layout: StudioLayout, menu: MenuScope) {
	menu.Menu(tr("Çalışma alanı")) { workspaceItems(layout) }
	menu.Separator()

	menu.Item(
		tr("Yakınlaştır"),
		shortcut = sc(Key.Equals),
		onClick = remember(actions) { { StudioMenu.once("zin") { actions.zoom(1.20f) } } }
	)
	// The factor is the exact reciprocal of the zoom-in step, so one step in and one out restores
	// the scale, e.g. 1.0 × 1.20 = 1.2, then 1.2 ÷ 1.20 = 1.0.
	menu.Item(
		tr("Uzaklaştır"),
		shortcut = sc(Key.Minus),
		onClick = remember(actions) { { StudioMenu.once("zout") { actions.zoom(1f / 1.20f) } } }
	)
	menu.Item(
		tr("Sığdır"),
		shortcut = sc(Key.Zero),
		onClick = remember(actions) { { StudioMenu.once("fit") { actions.fit() } } }
	)
	menu.Item(
		tr("Gerçek boyut"),
		shortcut = sc(Key.One),
		onClick = remember(actions) { { StudioMenu.once("actual") { actions.actual() } } }
	)
	menu.Item(
		tr("Sahneyi sığdır"),
		shortcut = sc(Key.Two),
		onClick = remember(actions) { { StudioMenu.once("fitWorld") { actions.fitWorld() } } }
	)
	menu.Item(
		tr("Kameraya sığdır"),
		shortcut = sc(Key.Three),
		onClick = remember(actions) { { StudioMenu.once("fitCamera") { actions.fitCamera() } } }
	)
	// The shortcut appears only as label text, chosen per platform from AppDirs.isMac, instead of
	// being passed as a shortcut parameter.
	menu.CheckboxItem(
		tr("Kameradan bak") + "  (" + (if (AppDirs.isMac) "⇧C" else "Shift+C") + ")",
		checked = state.lookThrough,
		onCheckedChange = remember(state) { { v: Boolean -> lookThroughChanged(state, v) } }
	)
	menu.CheckboxItem(
		tr("Güvenli alan"),
		checked = state.showSafeArea,
		onCheckedChange = remember(state) { { v: Boolean -> safeAreaChanged(state, v) } }
	)
	// Not keyed, because the handler captures nothing; checked comes from ArrangePrefs, not from
	// the editor state.
	menu.CheckboxItem(
		tr("Akıllı kılavuzlar"),
		checked = ArrangePrefs.guides,
		onCheckedChange = remember { { v: Boolean -> guidesChanged(v) } }
	)
	menu.Menu(tr("Oran kılavuzu")) { ratioGuideItems(state) }
	menu.Separator()
	menu.CheckboxItem(
		tr("Soğan kabuğu") + "  (" + (if (AppDirs.isMac) "⇧O" else "Shift+O") + ")",
		checked = state.onion,
		onCheckedChange = remember(state) { { v: Boolean -> onionChanged(state, v) } }
	)
	menu.Menu(tr("Soğan kabuğu ayarları")) { OnionMenuItems(state) }
	// Unlike the neighbouring toggles, this one assigns the property directly instead of calling a
	// helper.
	menu.CheckboxItem(
		tr("Kemikleri her zaman göster"),
		checked = state.showBones,
		onCheckedChange = remember(state) { { v: Boolean -> state.showBones = v } }
	)
	menu.CheckboxItem(
		tr("Hareket yolunu göster"),
		checked = state.showMotionPath,
		onCheckedChange = remember(state) { { v: Boolean -> state.changeShowMotionPath(v) } }
	)
}
