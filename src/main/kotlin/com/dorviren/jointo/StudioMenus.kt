package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.MenuBarScope

/**
 * The studio's seven top-level menus, each with its own mnemonic (Alt+letter). The window's menu
 * bar ([StudioMenuBar]) and the in-app top bar's menu button ([StudioMenuButton]) both build them.
 */
@Composable
fun MenuBarScope.StudioMenus(a: StudioActions) {
    val s = a.state
    val l = a.layout
    val topLabels = listOf("Dosya", "Düzenle", "Görünüm", "Animasyon", "Efekt", "Pencere", "Yardım")
        .map { tr(it) }
    // Mnemonics come from the translated labels, so each letter appears in the shown title.
    // Indexes follow the topLabels order, so the Menu calls below must keep that order.
    val mn = mnemonics(topLabels)
    Menu(tr("Dosya"), mnemonic = mn[0]) {
        fileMenuItems(a, s, this)
    }
    Menu(tr("Düzenle"), mnemonic = mn[1]) { EditMenuContent(s) }
    Menu(tr("Görünüm"), mnemonic = mn[2]) { viewMenuContent(a, s, l, this) }
    Menu(tr("Animasyon"), mnemonic = mn[3]) { FrameMenu(s, l, a) }
    Menu(tr("Efekt"), mnemonic = mn[4]) { effectMenuItems(s, l) }
    Menu(tr("Pencere"), mnemonic = mn[5]) { windowMenuItems(l, a) }
    Menu(tr("Yardım"), mnemonic = mn[6]) { HelpMenuItems(a) }
}
