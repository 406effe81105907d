package com.dorviren.jointo

import androidx.compose.ui.input.pointer.PointerIcon
import java.awt.Point
import java.awt.Toolkit
import java.awt.image.BufferedImage

private object CanvasCursors {
    /** Invisible 1×1 custom cursor; falls back to the cross cursor if it can't be created. */
    val blank: PointerIcon by lazy {
        // Headless or unsupported toolkits throw from createCustomCursor. The failure is caught
        // and the cross cursor is used instead.
        runCatching {
            PointerIcon(
                Toolkit.getDefaultToolkit().createCustomCursor(
                    BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB),
                    Point(0, 0),
                    "jointo-blank",
                )
            )
        }.getOrElse { TlCursors.cross }
    }
}
