/*
 * Fixed shortcut strings for arrange commands, spelled with Ctrl on every platform.
 */
package com.dorviren.jointo

object ArrangeKeys {
    const val GROUP = "Ctrl+G"
    const val UNGROUP = "Ctrl+Shift+G"
    const val COPY_STYLE = "Ctrl+Alt+C"
    const val PASTE_STYLE = "Ctrl+Alt+V"
    const val LOCK = "Alt+Shift+L"
}
