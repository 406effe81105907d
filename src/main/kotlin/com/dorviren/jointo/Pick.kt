package com.dorviren.jointo

import com.dorviren.jointo.scene3d.Vec3

/** Tıklama hedefi: dünya-uzayı kutu (lo..hi). */
private class Pick(val id: String, val lo: Vec3, val hi: Vec3)
