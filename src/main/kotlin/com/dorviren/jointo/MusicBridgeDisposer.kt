package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult

/** On editor exit, drops the editor's bridge callbacks and restores the default live-session handler. */
internal class MusicBridgeDisposer : DisposableEffectResult {
    override fun dispose() {
        MusicBridge.onRecorded = null
        MusicBridge.onTempo = null
        // Reinstates the default handler so live sessions still open projects once the editor is
        // gone.
        MusicBridge.onLiveSession = OpenLoadedProject
    }
}
