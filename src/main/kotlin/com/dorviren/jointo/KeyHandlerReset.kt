package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult

/** Bu ekran işleyiciyi kaldır (başkası sahiplenmediyse); boşluk bayrağını sıfırla. */
internal class KeyHandlerReset(
    private val onKey: Function1<*, *>,
) : DisposableEffectResult {
    override fun dispose() {
        // The identity check leaves a handler installed by another screen untouched.
        if (Shortcuts.handler === onKey) Shortcuts.handler = null
        SpaceKey.held = false
    }
}
