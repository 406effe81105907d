package com.dorviren.jointo

/** Gait, pace and pipeline options for a path. */
data class PathSpec(
    val gait: PathGait = PathGait.WALK,
    val pace: PathPace = PathPace.NORMAL,
    val frames: Int = 0,
    val smooth: Boolean = true,
    val face: Boolean = true,
    val append: Boolean = false,
    val turn: Boolean = false,
    val loop: Boolean = false,
    val scale: Float = 1f,
)
