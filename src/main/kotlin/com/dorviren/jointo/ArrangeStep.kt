/*
 * Four stacking steps, each with a translated label from tr and a shortcut hint chosen per
 * platform.
 */
package com.dorviren.jointo

enum class ArrangeStep(private val text: String) {
    FORWARD("Öne getir"),
    BACKWARD("Arkaya gönder"),
    FRONT("En öne getir"),
    BACK("En arkaya gönder");

    val label: String get() = tr(text)

    /**
     * This is computed on each read; macOS gets symbol glyphs, while other platforms spell out
     * Ctrl and Shift.
     */
    val hint: String get() = when (this) {
        FORWARD -> if (AppDirs.isMac) "⌘]" else "Ctrl+]"
        BACKWARD -> if (AppDirs.isMac) "⌘[" else "Ctrl+["
        FRONT -> if (AppDirs.isMac) "⇧⌘]" else "Ctrl+Shift+]"
        BACK -> if (AppDirs.isMac) "⇧⌘[" else "Ctrl+Shift+["
    }
}
