/*
 * Builds the items of the Dosya menu into the MenuScope it is given; StudioMenus calls it from
 * inside that menu's lambda, passing `this`, so the window's menu bar and the menu button get the
 * same items. Most items wrap their action in StudioMenu.once under a distinct string key. Others
 * set fields on AppMenu, CanvacUi or CanvaBUi rather than doing the work themselves. Items with a
 * shortcut build it with sc, so the same key means Ctrl on Windows and Linux and ⌘ on macOS.
 */
package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.window.MenuScope

/**
 * Values read here, such as AppMenu.recent and the project size, are read again whenever the
 * enclosing menus are rebuilt.
 */
@Composable
internal fun fileMenuItems(actions: StudioActions, state: EditorState, menu: MenuScope) {
    // New project and Open both go through AppMenu.run with an AppCmd value, so they share that
    // command path.
    menu.Item(
        tr("Yeni proje…"), onClick = { StudioMenu.once("new") { AppMenu.run(AppCmd.NEW) } }, shortcut = sc(Key.N),
    )
    // actions.close() runs before startNew3DScene(), so the current project is closed before the
    // scene is started.
    menu.Item(
        tr("Yeni 3B sahne"),
        onClick = { StudioMenu.once("new3d") { actions.close(); startNew3DScene() } },
    )
    // This Müzik item closes the project and calls MusicEntry.openHome(); the later Müzik item
    // calls actions.music() instead.
    menu.Item(
        td("Müzik…"),
        onClick = { StudioMenu.once("music") { actions.close(); MusicEntry.openHome() } },
    )
    menu.Item(
        tr("Aç / İçe aktar…"),
        onClick = { StudioMenu.once("open") { AppMenu.run(AppCmd.IMPORT) } }, shortcut = sc(Key.O),
    )
    // The submenu is disabled while the recent list is empty.
    menu.Menu(tr("Son projeler"), enabled = AppMenu.recent.isNotEmpty()) {
        // The keys carry the list position, so each recent entry gets its own key for
        // StudioMenu.once.
        AppMenu.recent.forEachIndexed { i, (id, name) ->
            Item(name, onClick = { StudioMenu.once("recent-$i") { AppMenu.openProject(id) } })
        }
        // Each id is removed from Recents before the list is emptied, so the submenu's enabled
        // check above turns false on the next build.
        Item("Son kullanılanları temizle", onClick = {
            StudioMenu.once("recent-clear") { AppMenu.recent.forEach { Recents.remove(it.first) }; AppMenu.recent = emptyList() }
        })
    }
    menu.Separator()
    // sc(Key.S) gives Ctrl+S, or ⌘S on macOS.
    menu.Item(
        tr("Kaydet"),
        onClick = { StudioMenu.once("save") { actions.save() } }, shortcut = sc(Key.S),
    )
    menu.Item(
        tr("Kopyasını kaydet"), onClick = { StudioMenu.once("copy-save") { AppMenu.saveCopy() } },
    )
    menu.Item(
        tr("Proje dosyası olarak kaydet"), onClick = { StudioMenu.once("pkg-save") { AppMenu.savePackage() } },
    )
    menu.Item(
        tr("Dışa aktar…"),
        onClick = { StudioMenu.once("export") { actions.export() } }, shortcut = sc(Key.E),
    )
    // Playback is stopped before the sheet's field is set; the recording item below does the same.
    menu.Item(
        tr("Erişilebilirliği denetle…"),
        onClick = { StudioMenu.once("a11y") { state.playing = false; CanvacUi.a11y = state } },
    )
    menu.Item(
        tr("Kayıt stüdyosu…"),
        onClick = { StudioMenu.once("record") { state.playing = false; CanvacUi.record = true } },
    )
    menu.Item(
        tr("YouTube'a yükle…"),
        onClick = {
            StudioMenu.once("youtube") {
                // Only mp4 files are offered. A cancelled dialog gives null, which leaves
                // CanvacUi.youtube unchanged.
                val f = FileDialogs.open(tr("Yüklenecek video"), listOf("mp4"))
                if (f != null) CanvacUi.youtube = f
            }
        },
    )
    menu.Item(
        tr("Çizelge ekle…"),
        onClick = { StudioMenu.once("chart") { CanvacUi.chart = ChartEditReq(state, null) } },
    )
    menu.Separator()
    // These three items write the single CanvaBUi.sheet field, so at most one of their sheets is
    // selected at a time.
    menu.Item(
        tr("Sürümler…"), onClick = { StudioMenu.once("versions") { CanvaBUi.sheet = CanvaBUi.Sheet.VERSIONS } },
    )
    menu.Item(
        tr("Sürüm olarak adlandır…"), onClick = { StudioMenu.once("nameVersion") { CanvaBUi.sheet = CanvaBUi.Sheet.NAME_VERSION } },
    )
    menu.Item(
        tr("Marka şablonu olarak kaydet…"), onClick = { StudioMenu.once("brandTpl") { CanvaBUi.sheet = CanvaBUi.Sheet.BRAND_TEMPLATE } },
    )
    menu.Separator()
    // The current aspect is worked out once from the project size and shared by both resize
    // submenus.
    val cur = Reframe.aspectOf(state.project.width, state.project.height)
    menu.Menu(tr("Boyutu değiştir")) { aspectRadioItems(cur, state) }
    menu.Menu(tr("Başka oranda kopya oluştur")) { otherAspectItems(cur, state) }
    menu.Item(
        tr("Üç oranda çoğalt (9:16 · 1:1 · 16:9)"),
        onClick = { StudioMenu.once("triple") { state.tripleCopies() } },
    )
    menu.Separator()
    // Unlike most items, this one and the music and settings items call the action directly,
    // without StudioMenu.once.
    menu.Item(
        tr("Görsel ekle…"),
        onClick = { actions.addImage() }, shortcut = sc(Key.I, true),
    )
    menu.Item(
        tr("Müzik…"), onClick = { actions.music() },
    )
    // The true argument adds Shift, giving Ctrl+Shift+R, or ⌘⇧R on macOS.
    menu.Item(
        tr("Seslendir…"),
        onClick = { StudioMenu.once("voice") { actions.voice() } }, shortcut = sc(Key.R, true),
    )
    menu.Item(
        tr("Kamerayla") + "…", onClick = { StudioMenu.once("mocap") { openMocapSheet(state) } },
    )
    menu.Separator()
    menu.Item(
        tr("Proje ayarları…"), onClick = { actions.settings() },
    )
    // The W shortcut returns to the home page through actions.close().
    menu.Item(
        tr("Ana sayfaya dön"),
        onClick = { StudioMenu.once("close") { actions.close() } }, shortcut = sc(Key.W),
    )
}
