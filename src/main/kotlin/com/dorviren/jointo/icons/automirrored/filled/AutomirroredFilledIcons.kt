/*
 * Declares filled icons as extension properties on Icons.AutoMirrored.Filled. Each property uses a
 * lazy delegate, so jointoIcon runs once, on the first read, and later reads return that same
 * ImageVector. Every icon passes autoMirror = true, so Compose flips it horizontally when the
 * layout direction is right-to-left. Each string argument becomes its own black path in a 24x24
 * viewport. None of these strings starts with eo:, so every path uses the NonZero fill rule.
 */
package com.dorviren.jointo.icons.automirrored.filled

import androidx.compose.material.icons.Icons
import androidx.compose.ui.graphics.vector.ImageVector
import com.dorviren.jointo.icons.jointoIcon

/** Icons Automirrored Filled — definiciones locales. */

val Icons.AutoMirrored.Filled.AlignHorizontalLeft: ImageVector by lazy {
    // The first argument only names the vector. The strings after autoMirror fill the paths
    // vararg, and each string becomes one path.
    jointoIcon(
        "AutoMirrored.Filled.AlignHorizontalLeft",
        autoMirror = true,
        "M 4 22 H 2 V 2 h 2 V 22 Z M 22 7 H 6 v 3 h 16 V 7 Z M 16 14 H 6 v 3 h 10 V 14 Z",
    )
}

/**
 * This path mirrors AlignHorizontalLeft about x = 12. The left icon's bar at x 2..4 maps to
 * 24-4..24-2 = 20..22, and its bar at x 6..22 maps to x 2..18. With autoMirror on, each icon in a
 * right-to-left layout draws what the other draws left-to-right.
 */
val Icons.AutoMirrored.Filled.AlignHorizontalRight: ImageVector by lazy {
    jointoIcon(
        "AutoMirrored.Filled.AlignHorizontalRight",
        autoMirror = true,
        "M 20 2 h 2 v 20 h -2 V 2 Z M 2 10 h 16 V 7 H 2 V 10 Z M 8 17 h 10 v -3 H 8 V 17 Z",
    )
}

/**
 * The chevron's tip sits at L 0 12, on the viewport's left edge, with no inset from that side.
 */
val Icons.AutoMirrored.Filled.ArrowBackIos: ImageVector by lazy {
    jointoIcon(
        "AutoMirrored.Filled.ArrowBackIos",
        autoMirror = true,
        "M 11.67 3.87 L 9.9 2.1 L 0 12 l 9.9 9.9 l 1.77 -1.77 L 3.54 12 Z",
    )
}

val Icons.AutoMirrored.Filled.ArrowRightAlt: ImageVector by lazy {
    jointoIcon(
        "AutoMirrored.Filled.ArrowRightAlt",
        autoMirror = true,
        "M 16.01 11 H 4 v 2 h 12.01 v 3 L 20 12 l -3.99 -4 Z",
    )
}

/**
 * The second subpath ends without Z. The fill still closes it with a straight line back to its
 * start at 9.8 8.9.
 */
val Icons.AutoMirrored.Filled.DirectionsWalk: ImageVector by lazy {
    jointoIcon(
        "AutoMirrored.Filled.DirectionsWalk",
        autoMirror = true,
        "M 13.5 5.5 c 1.1 0 2 -0.9 2 -2 s -0.9 -2 -2 -2 s -2 0.9 -2 2 s 0.9 2 2 2 Z M 9.8 8.9 L 7 23 h 2.1 l 1.8 -8 l 2.1 2 v 6 h 2 v -7.5 l -2.1 -2 l 0.6 -3 C 14.8 12 16.8 13 19 13 v -2 c -1.9 0 -3.5 -1 -4.3 -2.4 l -1 -1.6 c -0.4 -0.6 -1 -1 -1.7 -1 c -0.3 0 -0.5 0.1 -0.8 0.1 L 6 8.3 V 13 h 2 V 9.6 l 1.8 -0.7",
    )
}

val Icons.AutoMirrored.Filled.KeyboardTab: ImageVector by lazy {
    jointoIcon(
        "AutoMirrored.Filled.KeyboardTab",
        autoMirror = true,
        "M 11.59 7.41 L 15.17 11 H 1 v 2 h 14.17 l -3.59 3.59 L 13 18 l 6 -6 l -6 -6 l -1.41 1.41 Z M 20 6 v 12 h 2 V 6 h -2 Z",
    )
}

/**
 * Four strings produce four separate paths in one vector, all filled NonZero. The first path holds
 * the outer contour plus an inner contour starting at M 21 18.5. The other three are bands between
 * x 13 and x 20.
 */
val Icons.AutoMirrored.Filled.MenuBook: ImageVector by lazy {
    jointoIcon(
        "AutoMirrored.Filled.MenuBook",
        autoMirror = true,
        "M 21 5 c -1.11 -0.35 -2.33 -0.5 -3.5 -0.5 c -1.95 0 -4.05 0.4 -5.5 1.5 c -1.45 -1.1 -3.55 -1.5 -5.5 -1.5 S 2.45 4.9 1 6 v 14.65 c 0 0.25 0.25 0.5 0.5 0.5 c 0.1 0 0.15 -0.05 0.25 -0.05 C 3.1 20.45 5.05 20 6.5 20 c 1.95 0 4.05 0.4 5.5 1.5 c 1.35 -0.85 3.8 -1.5 5.5 -1.5 c 1.65 0 3.35 0.3 4.75 1.05 c 0.1 0.05 0.15 0.05 0.25 0.05 c 0.25 0 0.5 -0.25 0.5 -0.5 V 6 C 22.4 5.55 21.75 5.25 21 5 Z M 21 18.5 c -1.1 -0.35 -2.3 -0.5 -3.5 -0.5 c -1.7 0 -4.15 0.65 -5.5 1.5 V 8 c 1.35 -0.85 3.8 -1.5 5.5 -1.5 c 1.2 0 2.4 0.15 3.5 0.5 V 18.5 Z",
        "M 17.5 10.5 c 0.88 0 1.73 0.09 2.5 0.26 V 9.24 C 19.21 9.09 18.36 9 17.5 9 c -1.7 0 -3.24 0.29 -4.5 0.83 v 1.66 C 14.13 10.85 15.7 10.5 17.5 10.5 Z",
        "M 13 12.49 v 1.66 c 1.13 -0.64 2.7 -0.99 4.5 -0.99 c 0.88 0 1.73 0.09 2.5 0.26 V 11.9 c -0.79 -0.15 -1.64 -0.24 -2.5 -0.24 C 15.8 11.66 14.26 11.96 13 12.49 Z",
        "M 17.5 14.33 c -1.7 0 -3.24 0.29 -4.5 0.83 v 1.66 c 1.13 -0.64 2.7 -0.99 4.5 -0.99 c 0.88 0 1.73 0.09 2.5 0.26 v -1.52 C 19.21 14.41 18.36 14.33 17.5 14.33 Z",
    )
}

val Icons.AutoMirrored.Filled.NavigateBefore: ImageVector by lazy {
    jointoIcon(
        "AutoMirrored.Filled.NavigateBefore",
        autoMirror = true,
        "M 15.41 7.41 L 14 6 l -6 6 l 6 6 l 1.41 -1.41 L 10.83 12 Z",
    )
}

/**
 * The tip here is at x = 16, while NavigateBefore's tip is at x = 8. Since 24 - 8 = 16, the two
 * icons mirror each other about x = 12.
 */
val Icons.AutoMirrored.Filled.NavigateNext: ImageVector by lazy {
    jointoIcon(
        "AutoMirrored.Filled.NavigateNext",
        autoMirror = true,
        "M 10 6 L 8.59 7.41 L 13.17 12 l -4.58 4.59 L 10 18 l 6 -6 Z",
    )
}

val Icons.AutoMirrored.Filled.Redo: ImageVector by lazy {
    jointoIcon(
        "AutoMirrored.Filled.Redo",
        autoMirror = true,
        "M 18.4 10.6 C 16.55 8.99 14.15 8 11.5 8 c -4.65 0 -8.58 3.03 -9.96 7.22 L 3.9 16 c 1.05 -3.19 4.05 -5.5 7.6 -5.5 c 1.95 0 3.73 0.72 5.12 1.88 L 13 16 h 9 V 7 l -3.6 3.6 Z",
    )
}

/**
 * Undo's arrowhead starts at x 2, while Redo's closes at x 22 after h 9 from x 13, so the two
 * icons are close mirror images. Each one is still auto-mirrored on its own.
 */
val Icons.AutoMirrored.Filled.Undo: ImageVector by lazy {
    jointoIcon(
        "AutoMirrored.Filled.Undo",
        autoMirror = true,
        "M 12.5 8 c -2.65 0 -5.05 0.99 -6.9 2.6 L 2 7 v 9 h 9 l -3.62 -3.62 c 1.39 -1.16 3.16 -1.88 5.12 -1.88 c 3.54 0 6.55 2.31 7.6 5.5 l 2.37 -0.78 C 21.08 11.03 17.15 8 12.5 8 Z",
    )
}

/**
 * The main panel spans x 2..16. Three 4x4 squares at x 18..22 sit at y 4..8, 10..14 and 16..20,
 * with 2 units between them.
 */
val Icons.AutoMirrored.Filled.ViewSidebar: ImageVector by lazy {
    jointoIcon(
        "AutoMirrored.Filled.ViewSidebar",
        autoMirror = true,
        "M 16 20 H 2 V 4 h 14 V 20 Z M 18 8 h 4 V 4 h -4 V 8 Z M 18 20 h 4 v -4 h -4 V 20 Z M 18 14 h 4 v -4 h -4 V 14 Z",
    )
}

val Icons.AutoMirrored.Filled.VolumeOff: ImageVector by lazy {
    jointoIcon(
        "AutoMirrored.Filled.VolumeOff",
        autoMirror = true,
        "M 16.5 12 c 0 -1.77 -1.02 -3.29 -2.5 -4.03 v 2.21 l 2.45 2.45 c 0.03 -0.2 0.05 -0.41 0.05 -0.63 Z M 19 12 c 0 0.94 -0.2 1.82 -0.54 2.64 l 1.51 1.51 C 20.63 14.91 21 13.5 21 12 c 0 -4.28 -2.99 -7.86 -7 -8.77 v 2.06 c 2.89 0.86 5 3.54 5 6.71 Z M 4.27 3 L 3 4.27 L 7.73 9 L 3 9 v 6 h 4 l 5 5 v -6.73 l 4.25 4.25 c -0.67 0.52 -1.42 0.93 -2.25 1.18 v 2.06 c 1.38 -0.31 2.63 -0.95 3.69 -1.81 L 19.73 21 L 21 19.73 l -9 -9 L 4.27 3 Z M 12 4 L 9.91 6.09 L 12 8.18 L 12 4 Z",
    )
}

/**
 * The s commands repeat a cubic curve and reflect the previous control point. That lets each half
 * of the outer arc be given with half the control data.
 */
val Icons.AutoMirrored.Filled.VolumeUp: ImageVector by lazy {
    jointoIcon(
        "AutoMirrored.Filled.VolumeUp",
        autoMirror = true,
        "M 3 9 v 6 h 4 l 5 5 L 12 4 L 7 9 L 3 9 Z M 16.5 12 c 0 -1.77 -1.02 -3.29 -2.5 -4.03 v 8.05 c 1.48 -0.73 2.5 -2.25 2.5 -4.02 Z M 14 3.23 v 2.06 c 2.89 0.86 5 3.54 5 6.71 s -2.11 5.85 -5 6.71 v 2.06 c 4.01 -0.91 7 -4.49 7 -8.77 s -2.99 -7.86 -7 -8.77 Z",
    )
}
