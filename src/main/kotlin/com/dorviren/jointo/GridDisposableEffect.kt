package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/**
 * While the full-screen page grid is open, the editor's shortcut handler is taken off, so a key
 * meant for the grid (Delete, ⌘Z) never also acts on the document's elements underneath; closing
 * the grid puts it back, unless another handler was installed meanwhile.
 */
internal fun gridDisposableEffect(scope: DisposableEffectScope): DisposableEffectResult {
    val prev = Shortcuts.handler
    Shortcuts.handler = null
    return scope.onDispose { if (Shortcuts.handler == null) Shortcuts.handler = prev }
}
