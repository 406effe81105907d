package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap

/** Video karelerini resim olarak verir. */
fun interface VideoFrames {
	/** [path] videosunun [t] anındaki karesi; alınamazsa null. */
	fun at(path: String, t: Float, side: Int): Bitmap?
}
