package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.input.key.KeyEvent

private class ShortcutHandlerRestore(
    val handler: (KeyEvent) -> Boolean,
    val prev: ((KeyEvent) -> Boolean)?,
) : DisposableEffectResult {
    /**
     * The identity check leaves a handler installed after ours in place; pads stop either way.
     */
    override fun dispose() {
        // Restore the previous handler only if ours is still installed.
        if (Shortcuts.handler === handler) Shortcuts.handler = prev
        // Release any pads still sounding.
        MusicPlayer.stopPads()
    }
}
