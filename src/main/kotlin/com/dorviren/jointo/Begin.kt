package com.dorviren.jointo

/**
 * Starts a canvas gesture at scene point ([x], [y]) with the active [EditorState.tool]:
 * the brush, the eraser and the shape tool open a new [Stroke] on the current frame's active layer (one undo
 * step, the stroke grows in [move] and closes in [end]); the bucket fills at once; the lasso
 * starts its outline; the text tool places a text to type into (see [placeText]); the picker takes
 * the colour there; Pose, Camera, Transform and Bind go to [poseBegin], [cameraBegin], [layerBegin]
 * and [bindAt]. [tol] is the touch tolerance in canvas units and [pr] the pen pressure
 * (0..1, -1 = none). A hidden or locked layer only leaves a message.
 */
@Suppress("UNUSED_PARAMETER")
fun EditorState.begin(x: Float, y: Float, tol: Float, pr: Float = -1f) {
    commitTextEdit()
    liveStroke = null; lassoPts = null
    // ⌘/Ctrl quick select works like the Select tool in any tool.
    if (activeTool == Tool.SELECT) { selectBegin(x, y, tol); return }
    when (tool) {
        Tool.BRUSH, Tool.ERASER, Tool.SHAPE -> {
            val li = layerIndex.coerceIn(0, project.layers.size - 1)
            if (!layerUsable(li)) {
                message = tr(if (project.layers.getOrNull(li)?.locked == true) "Katman kilitli" else "Katman gizli")
                return
            }
            val p = toLayerOf(li, x, y)
            val eraser = tool == Tool.ERASER
            // The pen brush's size is its diameter on the toolbar; the stroke keeps half of it.
            val w = when {
                eraser -> eraserSize
                brush == Brush.PEN -> size / 2f
                else -> size
            }
            // The shape tool's outline grows from this anchor in [move] (see ShapeGen).
            shapeFrom = if (tool == Tool.SHAPE) floatArrayOf(p[0], p[1]) else null
            val s = Stroke(
                floatArrayOf(p[0], p[1]), color, w, eraser,
                brush = brush, alpha = opacity.coerceIn(0.05f, 1f),
                pressure = if (pr >= 0f) floatArrayOf(pr) else null,
            )
            pushUndo(); editKey = null
            frame.layers[li].add(s)
            liveStroke = s
            gestureActive = true
            touch()
        }
        Tool.BONE -> {
            val bones = project.rig.bones
            // The bone whose tail (joint) lies nearest the press, within the tolerance.
            val near = bones.indices.filter { kotlin.math.hypot(bones[it].tx - x, bones[it].ty - y) <= tol }
                .minByOrNull { kotlin.math.hypot(bones[it].tx - x, bones[it].ty - y) } ?: -1
            if (boneAlt) {
                // Alt on a joint moves it (the bone's tail and its children's heads), one undo step.
                if (near < 0) return
                pushUndo(); editKey = null
                boneDrag = BoneDrag(near, true)
            } else {
                // A new bone starts at the press, or at the joint pressed on as that bone's child.
                val hx = if (near >= 0) bones[near].tx else x
                val hy = if (near >= 0) bones[near].ty else y
                pushUndo(); editKey = null
                bones.add(Bone(near, hx, hy, hx, hy))
                boneDrag = BoneDrag(bones.size - 1, false)
            }
            gestureActive = true
            touchAll()
        }
        Tool.FILL -> bucketFill(x, y)
        Tool.PICKER -> pickKeepTool(x, y)
        Tool.POSE -> poseBegin(x, y, tol)
        Tool.CAMERA -> cameraBegin(x, y, tol)
        Tool.TRANSFORM -> layerBegin(x, y, tol)
        Tool.BIND -> bindAt(x, y, tol)
        Tool.TEXT -> placeText(x, y, tol)
        Tool.LASSO -> {
            lassoPts = floatArrayOf(x, y)
            gestureActive = true
            bump()
        }
        else -> {}
    }
}
