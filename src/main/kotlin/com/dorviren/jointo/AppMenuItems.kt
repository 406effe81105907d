/*
 * Fills a Compose MenuScope with File menu entries; most are enabled only when ok is true, and
 * clicking one either passes an AppCmd to AppMenu.run, calls a feature entry point, or sets a
 * flag.
 */
package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.window.MenuScope

/** Items of the File menu; [ok] enables the project actions. */
@Composable
internal fun MenuScope.AppMenuItems(ok: Boolean) {
    Item(tr("Yeni proje…"), null, ok, null, menuKey(Key.N)) { AppMenu.run(AppCmd.NEW) }
    Item(tr("Yeni 3B sahne"), null, ok) { startNew3DScene() }
    Item(td("Yeni müzik projesi"), null, ok) { MusicEntry.newProject() }
    Item(td("Müzik…"), null, ok) { MusicEntry.openHome() }
    Item(tr("Ses ve Yazı…"), null, ok) { SpeechNav.open() }
    Item(tr("Aç / İçe aktar…"), null, ok, null, menuKey(Key.O)) { AppMenu.run(AppCmd.IMPORT) }
    Item(tr("Oturuma katıl…"), null, ok) { Collab.joinOpen = true }
    Item(tr("Kayıt stüdyosu…"), null, ok) { CanvacUi.record = true }
    // Disabled when ok is false or the recent list is empty, so ok being true with no recent
    // projects still greys this submenu out.
    Menu(tr("Son projeler"), ok && AppMenu.recent.isNotEmpty()) {
        RecentProjectItems()
    }
    Separator()
    Item(tr("Tümünü yedekle"), null, ok) { AppMenu.run(AppCmd.BACKUP) }
    if (!AppDirs.isMac) {
        Separator()
        // Quit item is only added outside macOS.
        Item(tr("Çıkış")) { AppMenu.quit() }
    }
}
