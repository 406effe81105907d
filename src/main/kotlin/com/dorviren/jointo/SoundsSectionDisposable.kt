package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult

// Bölümden çıkılırken süren kaydı iptal eder ve kayıt durumunu kapatır.
class SoundsSectionDisposable(
    private val recording: Boolean,
    private val rec: VoiceRecorder,
    private val setRecording: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        // Only a running recording is cancelled and switched off.
        if (recording) {
            rec.cancel()
            setRecording(false)
        }
    }
}
