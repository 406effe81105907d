package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.window.MenuScope

// The panel toggles of the View menu and the items of the Help menu.
// Used here, declared with the rest of the menu bar:
// @Composable fun FrameWindowScope.StudioMenuBar(a: StudioActions)

// Each panel toggle stores the new visibility and saves the layout right away.
internal fun toggleLibrary(l: StudioLayout, shown: Boolean) {
    l.library = shown
    l.save()
}

internal fun toggleInspector(l: StudioLayout, shown: Boolean) {
    l.inspector = shown
    l.save()
}

internal fun toggleLayers(l: StudioLayout, shown: Boolean) {
    l.layers = shown
    l.save()
}

internal fun toggleTimeline(l: StudioLayout, shown: Boolean) {
    l.timeline = shown
    l.save()
}

private fun toggleComments(open: Boolean) {
    // Unlike the panel toggles, this writes no StudioLayout field and saves nothing.
    CollabUi.commentsOpen = open
}

@Composable
internal fun MenuScope.HelpMenuItems(a: StudioActions) {
    // Keyed on a, so the click lambdas are rebuilt when a different StudioActions arrives;
    // unkeyed, they would keep calling the first one.
    Item(tr("Edit\u00f6r turunu ba\u015flat"), onClick = remember(a) { { a.tour() } })
    Item(tr("Klavye k\u0131sayollar\u0131 ve dersler"), onClick = remember(a) { { a.help() } })
    // Only enabled when the updater knows the current platform; a running check is not started twice.
    Item(
        tr("G\u00fcncellemeleri denetle\u2026"),
        enabled = Updater.platform != null,
        onClick = remember { { StudioMenu.once("update") { Updater.checkNowInteractive() } } },
    )
    // On macOS the About entry comes from the application menu instead.
    if (!AppDirs.isMac) {
        Separator()
        // Unkeyed, because this lambda captures nothing from the parameters.
        Item(tr("Jointo Hakk\u0131nda"), onClick = remember { { AboutInfo.visible = true } })
    }
}
