package com.dorviren.jointo

import kotlin.math.max

/** Magnetic snap for clip times: within [tol] seconds of the playhead the time sticks to it;
 *  otherwise it snaps to the nearest beat within [tol], or else to the frame. */
class ClipSnap(val fps: Int, val playhead: Float, val tol: Float, val enabled: Boolean, val beats: FloatArray = FloatArray(0)) {
    fun nearPlayhead(t: Float) = enabled && kotlin.math.abs(t - playhead) < tol
    fun snap(t: Float): Float = when {
        !enabled -> max(0f, t)
        nearPlayhead(t) -> playhead
        // Beat-grid snap, or frame fallback when no beat is near.
        else -> BeatSync.nearest(beats, t, tol)?.let { max(0f, it) } ?: max(0f, Math.round(t * fps).toFloat() / fps)
    }
}
