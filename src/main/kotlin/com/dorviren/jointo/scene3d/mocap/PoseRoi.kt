package com.dorviren.jointo.scene3d.mocap

/**
 * Region of interest as a rotated square crop: centre (cx, cy), side length
 * (size) and rotation (rot).
 */
data class PoseRoi(val cx: Double, val cy: Double, val size: Double, val rot: Double)
