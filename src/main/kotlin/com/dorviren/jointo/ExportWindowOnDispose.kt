package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult

/** Pencere kapanınca sheet yığınını bir azaltır ve dışa aktarım bayrağını sıfırlar. */
class ExportWindowOnDispose : DisposableEffectResult {
    override fun dispose() {
        SheetStack.open -= 1
        // Cleared on every close, whether the export finished, failed or was interrupted.
        ExportRun.working = false
    }
}
