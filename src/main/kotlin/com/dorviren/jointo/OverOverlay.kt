package com.dorviren.jointo

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * True when p lies inside one of the overlay panels drawn over the 3D viewport (their rects by
 * name, in viewport pixels; null for a panel not laid out). Pointer input there belongs to the
 * panel, not to the camera or the scene.
 */
internal fun overOverlay(overlays: Map<String, Rect?>, p: Offset): Boolean =
    overlays.values.any { it != null && it.contains(p) }
