/*
 * Holds one video file's pixel size, duration, frame rate and whether it has audio.
 */
package com.dorviren.jointo

class VideoInfo(
	val path: String,
	val width: Int,
	val height: Int,
	val duration: Float,
	val fps: Float,
	val hasAudio: Boolean,
)
