package com.dorviren.jointo

/**
 * A shortcut hint written the Windows way ("Ctrl+Shift+G") in the form of this platform: on macOS
 * Ctrl becomes ⌘, Alt ⌥ and Shift ⇧, run together ("⌘⇧G"); elsewhere the hint is shown as written.
 */
fun shortcutLabel(hint: String): String {
    if (!AppDirs.isMac) return hint
    return hint.split('+').joinToString("") { part ->
        when (part.trim()) {
            "Ctrl" -> "\u2318"
            "Alt" -> "\u2325"
            "Shift" -> "\u21E7"
            else -> part.trim()
        }
    }
}
