package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult

/** Closes the recording studio sheet's camera engine when the sheet leaves composition. */
class RecordStudioSheetOnDispose(private val engine: MocapEngine) : DisposableEffectResult {
    override fun dispose() {
        engine.close()
    }
}
