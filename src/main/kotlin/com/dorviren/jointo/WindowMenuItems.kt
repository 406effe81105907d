/*
 * Builds the window menu: checkbox items that show and toggle StudioLayout panel flags, items that
 * call StudioActions or raise open flags on Collab and CollabUi, and collaboration entries chosen
 * by whether Collab.session is null. Several actions pass through StudioMenu.once under a string
 * key.
 */
package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.window.MenuScope

@Composable
internal fun MenuScope.windowMenuItems(l: StudioLayout, a: StudioActions) {
    CheckboxItem(tr("Kütüphane"), l.library, shortcut = sc(Key.L, true)) {
        toggleLibrary(l, it)
    }
    CheckboxItem(tr("Özellikler"), l.inspector, shortcut = sc(Key.P, true)) {
        toggleInspector(l, it)
    }
    CheckboxItem(tr("Katmanlar"), l.layers) { toggleLayers(l, it) }
    CheckboxItem(tr("Zaman çizelgesi"), l.timeline, shortcut = sc(Key.J, true)) {
        toggleTimeline(l, it)
    }
    Separator()
    Item(tr("Katman ayrıntıları…"), shortcut = sc(Key.L)) { a.layers() }
    Item(tr("Telefonu tablet yap"), shortcut = sc(Key.T, true)) { StudioMenu.once("pad") { a.pad() } }
    Separator()
    // Read once so the null check and host checks below see the same session.
    val cs = Collab.session
    when {
        cs == null -> Item(tr("Birlikte çalış…")) {
            StudioMenu.once("collab") { CollabUi.startOpen = true }
        }
        else -> {
            if (cs.isHost) Item(tr("Davet et…")) {
                StudioMenu.once("invite") { CollabUi.inviteOpen = true }
            }
            // The first label needs both cs.cls.on and host status, so a non-host always gets the
            // second label.
            Item(if (cs.cls.on && cs.isHost) tr("Öğretmen paneli…") else tr("Ortak çalışma paneli…")) {
                StudioMenu.once("collab-panel") { CollabUi.panelOpen = true }
            }
        }
    }
    // Shown whether or not a session exists.
    Item(tr("Oturuma katıl…")) {
        StudioMenu.once("join") { Collab.joinOpen = true }
    }
    CheckboxItem(tr("Yorumlar"), CollabUi.commentsOpen) { CollabUi.commentsOpen = it }
    // Sets commentsOpen along with placing, so the comments panel is open while placing is on.
    Item(tr("Yorum ekle")) {
        CollabUi.commentsOpen = true
        CollabUi.placing = true
    }
}
