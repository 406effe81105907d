package com.dorviren.jointo

/** When the window gains focus, re-checks the Pro status and nudges the updater. */
internal fun focusRefresh(focused: Boolean) {
    // Losing focus does nothing; both refreshes run on every gain.
    if (focused) {
        Cloud.refreshPro()
        Updater.nudge()
    }
}
