/*
 * Screen recording backend contract: start records into out and reports through onStarted or
 * onError, then stop takes a progress callback and may return null stats.
 */
package com.dorviren.jointo

import java.io.File

/** Ekran kaydi arka ucu. */
interface ScreenGrab {
    val name: String

    fun start(
        t: RecTarget, fps: Int, maxSide: Int, cursor: Boolean, excludeSelf: Boolean, out: File,
        onStarted: () -> Unit, onError: (String) -> Unit,
    )

    fun pause()

    fun resume()

    fun stop(progress: (Float) -> Unit = {}): RecStats?
}
