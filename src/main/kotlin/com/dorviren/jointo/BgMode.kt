package com.dorviren.jointo

/** Background image placement modes (Project.bgMode), as the renderer draws them. */
object BgMode {
    /** "cover" fills the frame, "pano" covers the whole world, "tile" repeats along it. */
    val ALL = listOf("cover", "pano", "tile")
}
