package com.dorviren.jointo

/** A shortcut hint for this platform: on macOS "Ctrl" reads "⌘"; elsewhere the text is unchanged. */
fun platformKeys(s: String): String = if (AppDirs.isMac) s.replace("Ctrl", "⌘") else s
