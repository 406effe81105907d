/*
 * Checks that a 3D context exists, then renders the demo.
 */
package com.dorviren.jointo.scene3d

import org.jetbrains.skia.Image

internal fun scene3DScreenImg(demo: Scene3DDemo, t: Float, w: Int, h: Int): Image { Gl3D.require(); return demo.render3D(t, w, h) }
