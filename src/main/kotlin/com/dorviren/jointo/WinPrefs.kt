package com.dorviren.jointo

import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import java.awt.GraphicsEnvironment
import java.awt.Rectangle

/**
 * The main window's size/position is persisted so it reopens where the user left it (including when
 * maximized).
 */
object WinPrefs {
    class Saved(val w: Float, val h: Float, val x: Float?, val y: Float?, val maximized: Boolean)

    /**
     * If the screen query fails, an empty list removes the upper size bound and the position
     * check.
     */
    private fun screens(): List<Rectangle> = runCatching {
        GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { it.defaultConfiguration.bounds }
    }.getOrElse { emptyList() }

    /**
     * The saved size clamped to the attached screens, with the saved position only if its top-center point is
     * still on an attached screen. Without a saved size, a default size when maximized, else null.
     */
    fun load(): Saved? {
        val p = Prefs.of("jointo")
        val w = p.getInt("win.w", 0)
        val h = p.getInt("win.h", 0)
        if (w > 0 && h > 0) {
            val scr = screens()
            val maxW = scr.maxOfOrNull { it.width } ?: Int.MAX_VALUE
            val maxH = scr.maxOfOrNull { it.height } ?: Int.MAX_VALUE
            // Width is at least 1100 and at most the widest screen, but never below 1100. For
            // example, 900 becomes 1100, and 3000 on a 1920 screen becomes 1920.
            val cw = w.coerceIn(1100, maxOf(1100, maxW))
            val ch = h.coerceIn(700, maxOf(700, maxH))
            var x: Float? = null
            var y: Float? = null
            // Presence is checked separately because 0 is both a valid coordinate and the getInt
            // default.
            if (p.getString("win.x", null) != null && p.getString("win.y", null) != null) {
                val px = p.getInt("win.x", 0)
                val py = p.getInt("win.y", 0)
                // The saved position is kept only if the point half the window width in and 20 px
                // down lies on some screen, e.g. x=3000, cw=1200 checks (3600, y+20). With no
                // screens known, it is always kept.
                if (scr.isEmpty() || scr.any { it.contains(px + cw / 2, py + 20) }) {
                    x = px.toFloat(); y = py.toFloat()
                }
            }
            return Saved(cw.toFloat(), ch.toFloat(), x, y, p.getBoolean("win.max", false))
        }
        // No saved size: when maximized, fall back to a default size without a position
        return if (p.getBoolean("win.max", false)) Saved(1360f, 860f, null, null, true) else null
    }

    fun save(state: WindowState) {
        val p = Prefs.of("jointo")
        // Custom (undecorated) maximize is a client-side flag, not a native placement: persist it so we reopen maximized.
        when (state.placement) {
            WindowPlacement.Maximized -> p.put("win.max", true)
            WindowPlacement.Floating -> {
                if (WindowChrome.custom && WindowChrome.maxed) {
                    p.put("win.max", true) // WindowState reports Floating while custom-maximized; don't clobber geometry
                } else {
                    p.put("win.max", false)
                    // A minimized window leaves the stored size and position unchanged.
                    if (!state.isMinimized) {
                        p.put("win.w", state.size.width.value.toInt()).put("win.h", state.size.height.value.toInt())
                        val pos = state.position
                        // Non-absolute positions leave the previous x/y in place.
                        if (pos is WindowPosition.Absolute) {
                            p.put("win.x", pos.x.value.toInt()).put("win.y", pos.y.value.toInt())
                        }
                    }
                }
            }
            // Other placements keep the previously persisted geometry/flag
            else -> {}
        }
    }

    /** Saves an explicit geometry: position [x], [y], size [w] x [h] and the maximized flag. */
    fun save(x: Int, y: Int, w: Int, h: Int, maximized: Boolean) {
        Prefs.of("jointo").put("win.x", x).put("win.y", y).put("win.w", w).put("win.h", h).put("win.max", maximized)
    }
}
