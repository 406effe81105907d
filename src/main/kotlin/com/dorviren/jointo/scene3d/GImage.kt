package com.dorviren.jointo.scene3d

/** Image décodée : largeur, hauteur et pixels RGBA. */
class GImage(val w: Int, val h: Int, val rgba: ByteArray)
