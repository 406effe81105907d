/*
 * Holds one paired note in sample frames; length is end minus start.
 */
package com.dorviren.jointo

/** 一个已配对（note 与其对应的 note-off）的音符，在模型采样帧域里用 */
data class MidiNote(
    val note: Int,
    val velocity: Int,
    val channel: Int,
    val startFrame: Long,
    val endFrame: Long,
) {
    val lengthFrames: Long get() = endFrame - startFrame
}
