/*
 * Declares outlined icons as extension properties on Icons.Outlined. Each property hands one
 * path-data string, a name and autoMirror = false to jointoIcon, and the lazy delegate builds the
 * ImageVector on first read and caches it for every later read.
 */
package com.dorviren.jointo.icons.outlined

import androidx.compose.material.icons.Icons
import androidx.compose.ui.graphics.vector.ImageVector
import com.dorviren.jointo.icons.jointoIcon

/**
 * Outlined icon vectors, each built lazily on first use.
 */
val Icons.Outlined.CloudUpload: ImageVector by lazy {
    // The spread operator passes the array's contents to jointoIcon's vararg paths parameter. The
    // + joins keep the cloud, its inner outline and the arrow as one string, so they form a single
    // array element.
    jointoIcon(
        name = "Outlined.CloudUpload",
        autoMirror = false,
        paths = *arrayOf(
            "M 19.35 10.04 C 18.67 6.59 15.64 4 12 4 C 9.11 4 6.6 5.64 5.35 8.04 C 2.34 8.36 0 10.91 0 14 " +
                "c 0 3.31 2.69 6 6 6 h 13 c 2.76 0 5 -2.24 5 -5 c 0 -2.64 -2.05 -4.78 -4.65 -4.96 Z " +
                "M 19 18 H 6 c -2.21 0 -4 -1.79 -4 -4 c 0 -2.05 1.53 -3.76 3.56 -3.97 l 1.07 -0.11 l 0.5 -0.95 " +
                "C 8.08 7.14 9.94 6 12 6 c 2.62 0 4.88 1.86 5.39 4.43 l 0.3 1.5 l 1.53 0.11 " +
                "c 1.56 0.1 2.78 1.41 2.78 2.96 c 0 1.65 -1.35 3 -3 3 Z " +
                "M 8 13 h 2.55 v 3 h 2.9 v -3 H 16 l -4 -4 Z",
        ),
    )
}

val Icons.Outlined.Folder: ImageVector by lazy {
    jointoIcon(
        name = "Outlined.Folder",
        autoMirror = false,
        paths = *arrayOf(
            "M 9.17 6 l 2 2 H 20 v 10 H 4 V 6 h 5.17 M 10 4 H 4 c -1.1 0 -1.99 0.9 -1.99 2 " +
                "L 2 18 c 0 1.1 0.9 2 2 2 h 16 c 1.1 0 2 -0.9 2 -2 V 8 c 0 -1.1 -0.9 -2 -2 -2 h -8 l -2 -2 Z",
        ),
    )
}

/**
 * Describes four 8-unit squares spanning 3..11 and 13..21 on each axis, which leaves a 2-unit gap
 * between cells. Each square holds a 4-unit inner square, for example 5..9, so each cell has a
 * 2-unit border.
 */
val Icons.Outlined.GridView: ImageVector by lazy {
    jointoIcon(
        name = "Outlined.GridView",
        autoMirror = false,
        paths = *arrayOf(
            "M 3 3 v 8 h 8 V 3 H 3 Z M 9 9 H 5 V 5 h 4 V 9 Z " +
                "M 3 13 v 8 h 8 v -8 H 3 Z M 9 19 H 5 v -4 h 4 V 19 Z " +
                "M 13 3 v 8 h 8 V 3 H 13 Z M 19 9 h -4 V 5 h 4 V 9 Z " +
                "M 13 13 v 8 h 8 v -8 H 13 Z M 19 19 h -4 v -4 h 4 V 19 Z",
        ),
    )
}

val Icons.Outlined.School: ImageVector by lazy {
    jointoIcon(
        name = "Outlined.School",
        autoMirror = false,
        paths = *arrayOf(
            "M 12 3 L 1 9 l 4 2.18 v 6 L 12 21 l 7 -3.82 v -6 l 2 -1.09 L 21 17 h 2 " +
                "L 23 9 L 12 3 Z " +
                "M 18.82 9 L 12 12.72 L 5.18 9 L 12 5.28 L 18.82 9 Z M 17 15.99 l -5 2.73 l -5 -2.73 v -3.72 L 12 15 l 5 -2.73 v 3.72 Z",
        ),
    )
}

/**
 * The first subpath traces the outer star. The second, starting at M 12 15.4, traces a smaller
 * star contour inside it.
 */
val Icons.Outlined.StarOutline: ImageVector by lazy {
    jointoIcon(
        name = "Outlined.StarOutline",
        autoMirror = false,
        paths = *arrayOf(
            "M 22 9.24 l -7.19 -0.62 L 12 2 L 9.19 8.63 L 2 9.24 l 5.46 4.73 L 5.82 21 L 12 17.27 " +
                "L 18.18 21 l -1.63 -7.03 L 22 9.24 Z M 12 15.4 l -3.76 2.27 l 1 -4.28 l -3.32 -2.88 " +
                "l 4.38 -0.38 L 12 6.1 l 1.71 4.04 l 4.38 0.38 l -3.32 2.88 l 1 4.28 L 12 15.4 Z",
        ),
    )
}
