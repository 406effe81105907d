package com.dorviren.jointo

// 木偶旋转间隙
const val PUPPET_ROT_GAP = 2.2f
// 气泡旋转间隙
const val BUBBLE_ROT_GAP = 2.4f
// 相机旋转间隙
const val CAM_ROT_GAP = 3.0f
