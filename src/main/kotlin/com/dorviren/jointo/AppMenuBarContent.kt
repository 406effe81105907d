package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.MenuScope

// Menu entries that the app menu bar builds: the guide, the update check, and
// the about entry, which is shown only when the app is not running on macOS.
@Composable
internal fun AppMenuBarContent(ok: Boolean, menu: MenuScope) {
        menu.Item(
            text = tr("Rehber"),
            enabled = ok,
            onClick = { AppMenu.run(AppCmd.GUIDE) },
        )
        // The update check stays greyed out whenever Updater.platform is null.
        menu.Item(
            text = tr("Güncellemeleri denetle…"),
            enabled = Updater.platform != null,
            onClick = { Updater.checkNowInteractive() },
        )
        // The separator sits inside this check, so macOS gets no trailing divider.
        if (!AppDirs.isMac) {
            menu.Separator()
            menu.Item(text = tr("Jointo Hakkında"), onClick = { AboutInfo.visible = true })
        }
    }
