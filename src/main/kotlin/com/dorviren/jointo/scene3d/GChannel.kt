/*
 * Keyframe times and values for one node and path; GAnim takes its duration from each channel's
 * last time.
 */
package com.dorviren.jointo.scene3d

class GChannel(val node: Int, val path: GPath, val times: FloatArray, val values: FloatArray, val interp: String)
