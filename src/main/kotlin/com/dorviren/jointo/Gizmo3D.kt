package com.dorviren.jointo

/** 3D tutamacın kipi. */
enum class Gizmo3D { MOVE, ROTATE, SCALE }
