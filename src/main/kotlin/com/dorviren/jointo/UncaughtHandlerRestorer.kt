/*
 * Effect disposal that puts back the previous default uncaught-exception handler.
 */
package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult

/** Kurulan yakalayıcı hâlâ varsayılansa öncekini geri yükle. */
internal class UncaughtHandlerRestorer(
    private val handler: Thread.UncaughtExceptionHandler,
    private val previous: Thread.UncaughtExceptionHandler?,
) : DisposableEffectResult {
    override fun dispose() {
        // The identity check keeps a handler installed later by other code, and a null previous
        // clears the default.
        if (Thread.getDefaultUncaughtExceptionHandler() === handler) {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }
}
