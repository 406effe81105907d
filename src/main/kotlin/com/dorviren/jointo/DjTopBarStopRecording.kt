/*
 * Suspend action that stops recording and reports true only when stopRecording returns a non-null
 * result.
 */
package com.dorviren.jointo

class DjTopBarStopRecording(private val e: DjEngine) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean = e.stopRecording() != null
}
