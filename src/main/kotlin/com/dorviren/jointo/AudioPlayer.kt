package com.dorviren.jointo

import javax.sound.sampled.Clip
import javax.sound.sampled.FloatControl
import kotlin.math.log10

/**
 * A Clip holding a whole track, with position/seek/volume/loop controls. Every operation swallows
 * errors from the underlying line.
 */
class AudioPlayer(
    private val clip: Clip,
    private val lengthMs: Int,
) {
    var isLooping = false

    val duration: Int get() = lengthMs
    val isPlaying: Boolean get() = runCatching { clip.isRunning }.getOrDefault(false)

    fun start() {
        // isLooping is read only here, so changing it takes effect on the next start().
        runCatching { if (isLooping) clip.loop(Clip.LOOP_CONTINUOUSLY) else clip.start() }
    }

    /** Stops playback and keeps the position, so start() resumes. */
    fun pause() {
        runCatching { clip.stop() }
    }

    fun seekTo(ms: Int) {
        runCatching {
            val frames = clip.frameLength
            // For example, 1500 ms at 44100 frames/s gives frame 66150. The result is clamped to
            // the last frame, or to 0 for an empty clip.
            val pos = (ms.toLong() * clip.format.frameRate / 1000).toLong()
                .coerceIn(0L, (frames - 1).coerceAtLeast(0).toLong())
            clip.framePosition = pos.toInt()
        }
    }

    /** Sets the master gain from the left volume; the right one is ignored. */
    fun setVolume(l: Float, r: Float) {
        runCatching {
            val c = clip.getControl(FloatControl.Type.MASTER_GAIN) as FloatControl
            // Gain is 20·log10(l) dB, so 0.5 gives about -6 dB. Near zero, the minimum is used
            // because log10(0) is -infinity.
            val db = if (l <= 0.0001f) c.minimum
                     else (20f * log10(l)).coerceIn(c.minimum, c.maximum)
            c.value = db
        }
    }

    fun release() {
        runCatching { clip.stop(); clip.close() }
    }
}
