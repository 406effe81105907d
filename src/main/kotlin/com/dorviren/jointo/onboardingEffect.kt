package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * While the onboarding is shown, Escape skips it ([onDone]); the previous shortcut handler comes
 * back when it leaves.
 */
internal fun onboardingEffect(onDone: () -> Unit, scope: DisposableEffectScope): DisposableEffectResult {
    val prev = Shortcuts.handler
    val h: (androidx.compose.ui.input.key.KeyEvent) -> Boolean = { e ->
        if (e.type == KeyEventType.KeyDown && e.key == Key.Escape) { onDone(); true } else false
    }
    Shortcuts.handler = h
    return with(scope) { onDispose { ShortcutDisposable(h, prev).dispose() } }
}
