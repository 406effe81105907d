// AppMain.kt holds main(args) under the class name MainKt, this file's default name, so this file takes another.
@file:JvmName("MainMenuKt")

package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.platform.InterceptPlatformTextInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.PlatformTextInputInterceptor
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar
import kotlinx.coroutines.awaitCancellation

/**
 * Wraps content so platform text input sessions never start, and publishes a focus-clearing action
 * through Shortcuts.clearFocus for other code to call.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun TextInputGuard(content: @Composable () -> Unit) {
    // Swallows platform input method requests so no IME session is started
    val interceptor = remember { PlatformTextInputInterceptor { _, _ -> awaitCancellation() } }
    val fm = LocalFocusManager.current
    // SideEffect runs only after a composition is applied, so Shortcuts.clearFocus always points
    // at the current focus manager.
    SideEffect {
        Shortcuts.clearFocus = { fm.clearFocus(true) }
    }
    InterceptPlatformTextInput(
        interceptor = interceptor,
        content = content
    )
}

/** Relative menu shortcuts — Ctrl on Windows/Linux, ⌘ on macOS (AppDirs.isMac). */
fun menuKey(key: Key): KeyShortcut {
    return if (AppDirs.isMac) {
        KeyShortcut(key = key, meta = true)
    } else {
        KeyShortcut(key = key, ctrl = true)
    }
}

/**
 * Native menu bar whose Save, delete-all and Settings items stay disabled until AppMenu.ready;
 * each action runs through a nullable AppMenu callback, so an unset callback makes its click do
 * nothing.
 */
@Composable
private fun FrameWindowScope.AppMenuBar() {
    val ok = AppMenu.ready
    val rootLabels = listOf(tr("Dosya"), tr("Yardım"))
    // Mnemonics are computed over both root labels together, so mn[0] and mn[1] follow this list's
    // order and must match the Menu titles below.
    val mn = mnemonics(rootLabels)
    MenuBar {
        Menu(tr("Dosya"), mnemonic = mn[0]) {
            // The tab puts the shortcut hint on the item's right; no shortcut argument is passed,
            // so this item binds no accelerator itself.
            Item("${tr("Kaydet")}\t${AppMenu.ctrlOrCmd()}S", enabled = ok) {
                Shortcuts.save()
            }
            Item(tr("Saklanan tüm şifreleri sil"), enabled = ok) {
                AppMenu.onDeleteAllSaved?.invoke()
            }
            Separator()
            Item("${tr("Ayarlar")}…", enabled = ok) {
                AppMenu.onOpenSettings?.invoke()
            }
            Separator()
            // No enabled argument, so Quit stays clickable even before AppMenu.ready.
            Item(tr("Çıkış"), onClick = { AppMenu.onQuit?.invoke() })
        }
        Menu(tr("Yardım"), mnemonic = mn[1]) {
            Item(tr("Hakkında"), onClick = { AppMenu.onShowAbout?.invoke() })
            Item(tr("Güncellemeleri denetle"), onClick = { AppMenu.onCheckUpdates?.invoke() })
        }
    }
}
