package com.dorviren.jointo

import androidx.compose.ui.geometry.Offset

/**
 * One captured body pose, as [PoseMapper.capture] reads it from a frame.
 * [ang] holds the ten segment angles in degrees (NaN for an undetected segment),
 * [hipX]/[hipY] the hip midpoint and [torso] the hip-to-shoulder length, both in frame pixels;
 * [points] are the keypoints that passed the score threshold, by keypoint index.
 */
class BodyCapture(
    val ang: FloatArray,
    val hipX: Float,
    val hipY: Float,
    val torso: Float,
    val points: Map<Int, Offset>,
)
