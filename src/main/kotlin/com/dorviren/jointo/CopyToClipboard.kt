package com.dorviren.jointo

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/**
 * Puts text on the system clipboard. label names the clip; the desktop clipboard keeps no name,
 * so only the text is stored. A missing or busy clipboard is ignored.
 */
fun copyToClipboard(label: String, text: String) {
    runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) }
}
