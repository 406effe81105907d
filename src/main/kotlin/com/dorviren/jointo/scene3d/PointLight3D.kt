package com.dorviren.jointo.scene3d

/** Bodové světlo: pozice, barva, dosah. */
class PointLight3D(val pos: Vec3, val color: Vec3, val range: Float)
