package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object AppMenu {
    var ready by mutableStateOf(false)

    var pending by mutableStateOf<AppCmd?>(null)
    var recent by mutableStateOf(emptyList<Pair<String, String>>())
    /**
     * Each callback is a no-op until assigned, so menu actions invoked before wiring do nothing.
     */
    var run: (AppCmd) -> Unit = { }
    var openProject: (String) -> Unit = { }
    var saveCopy: () -> Unit = { }
    var savePackage: () -> Unit = { }
    var quit: () -> Unit = { }

    // Hooks of the plain File / Help menu bar (AppMenuBar); null leaves the item without effect.
    var onDeleteAllSaved: (() -> Unit)? = null
    var onOpenSettings: (() -> Unit)? = null
    var onQuit: (() -> Unit)? = null
    var onShowAbout: (() -> Unit)? = null
    var onCheckUpdates: (() -> Unit)? = null

    /** The shortcut modifier as menus print it: "⌘" on macOS, "Ctrl+" elsewhere. */
    fun ctrlOrCmd(): String = if (AppDirs.isMac) "⌘" else "Ctrl+"
}
