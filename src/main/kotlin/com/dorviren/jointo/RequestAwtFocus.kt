package com.dorviren.jointo

import java.awt.Window

/**
 * Gives [w] the keyboard focus, so key events such as Escape reach it without a prior click; with
 * [raise] it is first brought in front of the other windows.
 */
fun requestAwtFocus(w: Window, raise: Boolean = false) {
    if (raise) w.toFront()
    w.requestFocus()
}
