package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.InterceptPlatformTextInput
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.WindowState
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

/**
 * What the main window holds: the window set-up ([setupWindow]), the menu bar and its hooks, the
 * focus refresh, the development input replays (JOINTO_CLICKS, JOINTO_KEYS), then the app
 * ([AppRoot] around [WindowContent]) with its widget map exposed to the MCP server.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun MainWindowContent(
    saved: WinPrefs.Saved?, state: WindowState, store: ProjectStore, films: FilmStore, scope: FrameWindowScope,
) {
    LaunchedEffect(Unit) {
        scope.setupWindow(saved)
        scope.refreshMenuBar()
    }
    // Pro status and updates are re-checked each time the window comes to the front.
    DisposableEffect(scope.window) {
        val l = object : WindowAdapter() {
            override fun windowGainedFocus(e: WindowEvent) = focusRefresh(true)
            override fun windowLostFocus(e: WindowEvent) = focusRefresh(false)
        }
        scope.window.addWindowFocusListener(l)
        onDispose { scope.window.removeWindowFocusListener(l) }
    }
    SideEffect {
        AppMenu.onQuit = { AppMenu.quit() }
        AppMenu.onShowAbout = { AboutInfo.visible = true }
        AppMenu.onCheckUpdates = { Updater.checkNowInteractive() }
        AppMenu.onOpenSettings = { Tabs.select(null); ShellBus.request = "nav:SETTINGS" }
    }
    scope.MenuBar {
        appMenuBarContent(mnemonics(listOf(tr("Dosya"), tr("Yardım"))), AppMenu.ready)
    }
    // Scripted clicks and keys for development runs; each waits its JOINTO_*_DELAY first.
    LaunchedEffect(Unit) { System.getenv("JOINTO_CLICKS")?.let { scope.runWindowClicks(it) } }
    LaunchedEffect(Unit) { System.getenv("JOINTO_KEYS")?.let { scope.sendKeys(it) } }
    scope.ProvideDefaultWindowModal {
        // The MCP server runs in this JVM: it is shown the real widget map.
        AppRoot(store, films,
            exposureSink = { raw -> McpDynamicViews.exposures = raw },
            tree = {
                CompositionLocalProvider(LocalMcpWidgets provides McpWidgetMap) {
                    // Text fields mark their input sessions, so shortcuts stay out of typing; the
                    // guard around them gives Shortcuts its clear-focus, so Esc leaves a field.
                    TextInputGuard {
                        InterceptPlatformTextInput(TextInputGuardInterceptor) {
                            WindowContent(scope, state, store, films)
                        }
                    }
                }
            })
    }
}
