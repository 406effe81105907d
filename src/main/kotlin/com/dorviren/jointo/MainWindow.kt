package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import kotlin.concurrent.schedule

/**
 * The main window of the one start (`main(args)` in AppMain.kt): saved geometry, custom chrome, the
 * app icon and the quit guard; [onKeyEvent] gets the keys nothing inside the window consumed.
 */
@Composable
internal fun ApplicationScope.MainWindow(store: ProjectStore, films: FilmStore, onKeyEvent: (KeyEvent) -> Boolean) {
    run {
        // Window geometry is persisted, but a launch may override it via JOINTO_WINPOS / JOINTO_WINSIZE:
        // an override neither reads nor writes the saved geometry.
        val devPos = System.getenv("JOINTO_WINPOS")?.split(",")?.mapNotNull { it.trim().toFloatOrNull() }?.takeIf { it.size == 2 }
        // Non-numeric parts are dropped, so "abc,700" leaves one value and the override is
        // ignored.
        val devSize = System.getenv("JOINTO_WINSIZE")?.split(",")?.mapNotNull { it.trim().toFloatOrNull() }?.takeIf { it.size == 2 }
        // Either override alone turns off loading and saving of all geometry.
        val persist = devPos == null && devSize == null
        // Read once at startup and seed the window.
        val saved = remember { if (persist) WinPrefs.load() else null }
        // Start maximized only when the saved state says so and the platform chrome is in use.
        val placement = if (saved?.maximized == true && !WindowChrome.custom) WindowPlacement.Maximized else WindowPlacement.Floating
        val state = rememberWindowState(
            placement = placement,
            size = when {
                devSize != null -> DpSize(devSize[0].dp, devSize[1].dp)
                saved != null   -> DpSize(saved.w.dp, saved.h.dp)
                else            -> DpSize(1360.dp, 860.dp)
            },
            position = when {
                devPos != null -> WindowPosition(devPos[0].dp, devPos[1].dp)
                // Both coordinates must be saved, otherwise the window is centered.
                saved?.x != null && saved.y != null -> WindowPosition(saved.x!!.dp, saved.y!!.dp)
                else -> WindowPosition(Alignment.Center)
            },
        )
        // Save the geometry shortly after the user moves / resizes / (un)maximizes, and only while
        // the geometry is persisted.
        if (persist) LaunchedEffect(state.size, state.position, state.placement, WindowChrome.maxed) {
            // Read when the effect starts, not when the timer fires 400 ms later.
            val mx = WindowChrome.maxRect
            // Only an absolute position is saved; a centered or platform-chosen position skips the
            // save entirely.
            val wn = state.position as? WindowPosition.Absolute; val wz: DpSize? = state.size
            // Counts as maximized if either the platform placement says so or the custom chrome
            // reports maximized bounds.
            val maxed = state.placement == androidx.compose.ui.window.WindowPlacement.Maximized || mx != null
            if (wn != null && wz != null) {
                // A daemon timer, so a pending save never holds the process open after exit.
                val timer = java.util.Timer("jointo-winprefs", true)
                timer.schedule(400) {
                    // While maximized, persist WindowChrome's maximized bounds; otherwise the window frame.
                    val px = if (maxed && mx != null) mx.x else wn.x.value.toInt()
                    val py = if (maxed && mx != null) mx.y else wn.y.value.toInt()
                    val pw = if (maxed && mx != null) mx.w else wz.width.value.toInt()
                    val ph = if (maxed && mx != null) mx.h else wz.height.value.toInt()
                    WinPrefs.save(px, py, pw, ph, maxed)
                    timer.cancel()
                }
                try { kotlinx.coroutines.awaitCancellation() } finally { timer.cancel() }
            }
        }
        // Install the menu's quit action: run the unsaved-changes guard, then exit the whole app.
        SideEffect {
            // Re-installed after every recomposition.
            AppMenu.quit = {
                // runCatching keeps a throwing guard from blocking the quit; the exception is
                // dropped.
                runCatching { CloseGuard.onClose?.invoke() }
                Updater.onQuit()
                exitApplication()
            }
        }
        // Start-up work that runs once.
        LaunchedEffect(Unit) { Updater.start() }
        // Closing the window runs the unsaved-changes guard, then exits the whole app.
        val requestClose = {
            runCatching { CloseGuard.onClose?.invoke() }
            Updater.onQuit()
            exitApplication()
        }
        Window(
            onCloseRequest = requestClose,
            state = state, title = "Jointo",
            icon = androidx.compose.ui.graphics.painter.BitmapPainter(Res.image("app_icon")),
            // With the custom chrome the window draws its own title bar.
            undecorated = WindowChrome.custom,
            // Shortcuts get the keys first; what they and the content leave goes to onKeyEvent.
            onPreviewKeyEvent = ShortcutKeyHandler,
            onKeyEvent = { e -> ShortcutAfterKeyHandler(e) || onKeyEvent(e) },
        ) {
            MainWindowContent(saved, state, store, films, this)
        }
    }
}
