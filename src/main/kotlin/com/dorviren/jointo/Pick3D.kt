package com.dorviren.jointo

import com.dorviren.jointo.scene3d.Vec3

/** A pickable thing of the 3D scene: its object or actor id and its world box lo–hi. */
internal class Pick3D(val id: String, val lo: Vec3, val hi: Vec3)
