package com.dorviren.jointo

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * View › "Hareket yolunu göster": for every puppet, the trail of its root over all frames
 * ([puppetRootTrail]) with a dot per frame and the current frame ringed, and the puppet's saved
 * motion paths ([pathsOf]) dashed over it. [map] takes project coordinates to the canvas.
 */
fun drawMotionPaths(scope: DrawScope, st: EditorState, map: (Float, Float) -> Offset) {
    if (!st.showMotionPath) return
    with(scope) {
        fun line(pts: FloatArray, color: Color, dashed: Boolean) {
            if (pts.size < 4) return
            val path = Path()
            val o = map(pts[0], pts[1]); path.moveTo(o.x, o.y)
            var i = 2
            while (i + 1 < pts.size) { val q = map(pts[i], pts[i + 1]); path.lineTo(q.x, q.y); i += 2 }
            drawPath(path, Color.White.copy(alpha = 0.8f), style = Stroke(4f, cap = StrokeCap.Round, join = StrokeJoin.Round))
            drawPath(path, color, style = Stroke(2f, cap = StrokeCap.Round, join = StrokeJoin.Round,
                pathEffect = if (dashed) PathEffect.dashPathEffect(floatArrayOf(10f, 8f)) else null))
        }
        for (g in st.project.rig.puppets.indices) {
            st.pathsOf(PathTarget.Puppet(g)).forEach { rec ->
                val sh = rec.shape
                if (sh.ready) line(sh.polyline(), JointoPink, true)
            }
            val trail = st.puppetRootTrail(g) ?: continue
            line(trail, JointoPurple, false)
            for (f in 0 until trail.size / 2) {
                val c = map(trail[f * 2], trail[f * 2 + 1])
                if (f == st.frameIndex) {
                    drawCircle(Color.White, 6f, c); drawCircle(JointoPurple, 6f, c, style = Stroke(2.5f))
                } else drawCircle(JointoPurple.copy(alpha = 0.7f), 2.5f, c)
            }
        }
    }
}
