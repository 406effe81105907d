package com.dorviren.jointo

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * Draws the path being edited in path mode onto [scope]: the path from the target's start point,
 * the start point, and the shape's handles where [pathHandleAt] grabs them (the free path's end,
 * the centre and the ellipse's axis handles, the arc's end and bend, the curve's nodes and tangent
 * arms). [map] turns a scene point into a point of [scope]. Nothing is drawn without a path edit.
 */
fun drawPathEdit(scope: DrawScope, st: EditorState, map: (Float, Float) -> Offset) {
    val pe = st.pathEdit ?: return
    val full = st.pathFull() ?: return
    val s = pe.shape
    with(scope) {
        // The path: a white casing under a purple line, so it reads on any background.
        if (full.size >= 4) {
            val path = Path()
            val o = map(full[0], full[1])
            path.moveTo(o.x, o.y)
            var i = 2
            while (i + 1 < full.size) { val q = map(full[i], full[i + 1]); path.lineTo(q.x, q.y); i += 2 }
            drawPath(path, Color.White.copy(alpha = 0.85f), style = Stroke(5f, cap = StrokeCap.Round, join = StrokeJoin.Round))
            drawPath(path, JointoPurple, style = Stroke(2.5f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
        // The start point: where the target stands on the path's first frame.
        val start = map(s.sx, s.sy)
        drawCircle(Color.White, 6f, start)
        drawCircle(JointoPurple, 6f, start, style = Stroke(2.5f))

        fun dot(x: Float, y: Float) {
            val c = map(x, y)
            drawCircle(Color.White, 7.5f, c)
            drawCircle(JointoPink, 5.5f, c)
        }
        fun square(x: Float, y: Float) {
            val c = map(x, y)
            drawRect(Color.White, c - Offset(6.5f, 6.5f), Size(13f, 13f))
            drawRect(JointoPink, c - Offset(5f, 5f), Size(10f, 10f))
        }
        fun arm(nx: Float, ny: Float, hx: Float, hy: Float) {
            drawLine(JointoPink.copy(alpha = 0.7f), map(nx, ny), map(hx, hy), 1.5f)
            val c = map(hx, hy)
            drawCircle(Color.White, 4.5f, c)
            drawCircle(JointoPink, 4.5f, c, style = Stroke(1.5f))
        }

        when (s.kind) {
            // The pink destination point.
            PathKind.FREE -> if (pe.hasPath) dot(s.pts[s.pts.size - 2], s.pts[s.pts.size - 1])
            PathKind.CIRCLE, PathKind.ELLIPSE -> if (s.hasCenter) {
                // The radius to the start point shows what turns round the centre.
                drawLine(JointoPurple.copy(alpha = 0.5f), map(s.cx, s.cy), start, 1.5f)
                if (s.kind == PathKind.ELLIPSE) {
                    val h = s.ellipseHandles()
                    square(h[0], h[1]); square(h[2], h[3])
                }
                dot(s.cx, s.cy)
            }
            PathKind.ARC -> if (s.hasEnd) {
                val m = s.arcMid()
                dot(s.ex, s.ey); square(m[0], m[1])
            }
            PathKind.CURVE -> {
                val all = s.curveNodes(); val n = all.size / 4
                // Tangent arms first, so the nodes sit on top; a zero arm is not offered.
                if (n >= 2) for (i in 0 until n) {
                    val h = s.curveHandle(i, all)
                    if (h[0] != 0f || h[1] != 0f) {
                        val nx = all[i * 4]; val ny = all[i * 4 + 1]
                        arm(nx, ny, nx + h[0], ny + h[1])
                        // The start node has no opposite arm.
                        if (i > 0) arm(nx, ny, nx - h[0], ny - h[1])
                    }
                }
                for (i in 1 until n) dot(all[i * 4], all[i * 4 + 1])
            }
        }
    }
}
