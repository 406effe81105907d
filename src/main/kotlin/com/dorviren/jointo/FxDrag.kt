package com.dorviren.jointo

/** Aktueller Edit‑Griff und Greif‑Offset während eines Drags. */
object FxDrag {
    /**
     * NONE means no drag is in progress.
     */
    var grab = FxGrab.NONE
    var ox = 0f; var oy = 0f
    var pushed = false
}
