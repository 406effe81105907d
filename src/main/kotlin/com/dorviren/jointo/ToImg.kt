package com.dorviren.jointo

import androidx.compose.ui.geometry.Offset

/**
 * Maps a point of the cut panel's canvas to image coordinates: [ox]/[oy] are the image's offset on
 * the canvas and [k] its scale. The point is clamped to the image, so a drag that leaves the
 * canvas still yields a rectangle inside the cut.
 */
internal fun toImg(ox: Float, k: Float, edit: SkinEdit, oy: Float, o: Offset): FloatArray =
    floatArrayOf(((o.x - ox) / k).coerceIn(0f, edit.cutSize.width.toFloat()),
        ((o.y - oy) / k).coerceIn(0f, edit.cutSize.height.toFloat()))
