package com.dorviren.jointo

import java.util.IdentityHashMap
import kotlin.math.cos
import kotlin.math.sin

/**
 * A tap with the text tool at scene point ([x], [y]): a text of the active layer under the tap
 * is opened for typing; otherwise a new empty text (no balloon, the tool colour, sized to the
 * canvas) is placed there and opened for typing, on every frame when [EditorState.textAllFrames]
 * is on. One undo step; a text left blank is removed again when the typing ends.
 */
fun EditorState.placeText(x: Float, y: Float, tol: Float) {
    val li = layerIndex.coerceIn(0, project.layers.size - 1)
    if (!layerUsable(li)) {
        message = tr(if (project.layers.getOrNull(li)?.locked == true) "Katman kilitli" else "Katman gizli")
        return
    }
    val p = toLayerOf(li, x, y)
    // The topmost text under the tap is edited; the point is turned into the text's own
    // unrotated frame, where Bubbles.hit tests it.
    frame.layers[li].asReversed().filterIsInstance<TextEl>().firstOrNull { t ->
        val a = Math.toRadians(-t.rot.toDouble())
        val dx = p[0] - t.x; val dy = p[1] - t.y
        Bubbles.hit(t, (dx * cos(a) - dy * sin(a)).toFloat(), (dx * sin(a) + dy * cos(a)).toFloat(), tol, project)
    }?.let { startTextEdit(it); return }

    val e = Bubbles.create(p[0], p[1], project.width / 1000f, color, TextFont.ROUND, Bubble.NONE)
    Bubbles.resolve(e, project)
    // The undo step is taken before the text joins the frames.
    startTextEdit(e)
    frame.layers[li].add(e)
    if (textAllFrames) {
        // Frames that share this layer list already hold the text; each other frame gets a copy
        // with the same id, so the typed text reaches it as a twin.
        val seen = IdentityHashMap<List<Element>, Boolean>()
        seen[frame.layers[li]] = true
        for (f in project.frames) {
            val l = f.layers.getOrNull(li) ?: continue
            if (seen.put(l, true) == null) l.add(e.copyElement())
        }
    }
    touchAll()
}
