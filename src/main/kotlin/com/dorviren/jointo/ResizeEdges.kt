/*
 * Lays invisible drag strips over a window drawn with custom chrome so it can still be resized:
 * four 5 dp side strips and four 9 dp corner squares, each showing the matching AWT resize cursor.
 * ResizeEdges places the strips, and each edge call passes a direction pair. When a drag starts,
 * the strip records the window's bounds and the pointer's screen position. On every move it
 * rebuilds the bounds from the pointer's total travel since then and applies them with setBounds.
 */
package com.dorviren.jointo

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import java.awt.Cursor
import java.awt.MouseInfo

/**
 * Borders that resize an undecorated window (custom chrome): 5 dp strips on the four sides and the
 * corners. Nothing is drawn with the platform frame or while maximized.
 */
@Composable
fun ResizeEdges(window: FrameWindowScope, state: WindowState) {
    // Composing nothing here means no strip catches pointer events at the borders when the
    // platform frame is used or the window is maximized.
    if (!WindowChrome.custom || WindowChrome.maxed) return
    Box(Modifier.fillMaxSize()) {
        edge(window, Modifier.align(Alignment.CenterStart).width(5.dp).fillMaxHeight(), Cursor.W_RESIZE_CURSOR, -1, 0)
        edge(window, Modifier.align(Alignment.CenterEnd).width(5.dp).fillMaxHeight(), Cursor.E_RESIZE_CURSOR, 1, 0)
        edge(window, Modifier.align(Alignment.TopCenter).height(5.dp).fillMaxWidth(), Cursor.N_RESIZE_CURSOR, 0, -1)
        edge(window, Modifier.align(Alignment.BottomCenter).height(5.dp).fillMaxWidth(), Cursor.S_RESIZE_CURSOR, 0, 1)
        // Corners are composed after the side strips, so they sit on top where they overlap, and a
        // drag there moves two sides at once.
        edge(window, Modifier.align(Alignment.TopStart).size(9.dp), Cursor.NW_RESIZE_CURSOR, -1, -1)
        edge(window, Modifier.align(Alignment.TopEnd).size(9.dp), Cursor.NE_RESIZE_CURSOR, 1, -1)
        edge(window, Modifier.align(Alignment.BottomStart).size(9.dp), Cursor.SW_RESIZE_CURSOR, -1, 1)
        edge(window, Modifier.align(Alignment.BottomEnd).size(9.dp), Cursor.SE_RESIZE_CURSOR, 1, 1)
    }
}

/**
 * One resize strip: [dx] / [dy] say which side moves (-1 left/top, 1 right/bottom, 0 none). The
 * bounds follow the pointer in screen pixels, kept at least the window's minimum size.
 */
@Composable
private fun BoxScope.edge(window: FrameWindowScope, m: Modifier, cursor: Int, dx: Int, dy: Int) {
    Box(m.pointerHoverIcon(PointerIcon(Cursor(cursor))).pointerInput(dx, dy) {
        // start and grab are shared by onDragStart and onDrag, so each move is measured from the
        // drag's start rather than from the previous event.
        var start = java.awt.Rectangle()
        var grab = java.awt.Point()
        // Left edge example: start x=100, width=800, pointer moved 50 right gives w=750 and x=150,
        // so the right side stays at 900; with a minimum width of 700 and a 200 move, w=700 and
        // x=200.
        detectDragGestures(
            onDragStart = { start = window.window.bounds; grab = MouseInfo.getPointerInfo().location },
            onDrag = { c, _ ->
                c.consume()
                val p = MouseInfo.getPointerInfo().location
                val min = window.window.minimumSize
                val mx = p.x - grab.x; val my = p.y - grab.y
                var x = start.x; var y = start.y; var w = start.width; var h = start.height
                if (dx > 0) w = maxOf(min.width, start.width + mx)
                if (dx < 0) { w = maxOf(min.width, start.width - mx); x = start.x + start.width - w }
                if (dy > 0) h = maxOf(min.height, start.height + my)
                if (dy < 0) { h = maxOf(min.height, start.height - my); y = start.y + start.height - h }
                window.window.setBounds(x, y, w, h)
            },
        )
    })
}
