package com.dorviren.jointo

import java.awt.Desktop

/** Registers the native About handler where the desktop supports it. */
internal fun registerAboutHandler() {
    // Any failure is swallowed; the About handler just stays unregistered.
    runCatching {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_ABOUT)) {
            Desktop.getDesktop().setAboutHandler { AboutInfo.visible = true }
        }
    }
}
