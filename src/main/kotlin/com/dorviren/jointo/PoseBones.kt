package com.dorviren.jointo

import com.dorviren.jointo.scene3d.HumanBone

/** The joints a click can pick in pose mode: trunk, head, arms and legs (no fingers, eyes or jaw). */
internal val POSE_BONES: List<HumanBone> = listOf(
    HumanBone.HIPS, HumanBone.SPINE, HumanBone.CHEST, HumanBone.UPPER_CHEST, HumanBone.NECK, HumanBone.HEAD,
    HumanBone.LEFT_SHOULDER, HumanBone.LEFT_UPPER_ARM, HumanBone.LEFT_LOWER_ARM, HumanBone.LEFT_HAND,
    HumanBone.RIGHT_SHOULDER, HumanBone.RIGHT_UPPER_ARM, HumanBone.RIGHT_LOWER_ARM, HumanBone.RIGHT_HAND,
    HumanBone.LEFT_UPPER_LEG, HumanBone.LEFT_LOWER_LEG, HumanBone.LEFT_FOOT,
    HumanBone.RIGHT_UPPER_LEG, HumanBone.RIGHT_LOWER_LEG, HumanBone.RIGHT_FOOT,
)
