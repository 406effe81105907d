/*
 * Bundles a bone index, an optional layer id, a value array and an easing into one clip.
 */
package com.dorviren.jointo

class KeyClip(val bone: Int, val layer: String?, val rel: Int, val groupCount: Int, val dt: Float, val v: FloatArray, val ease: Ease)
