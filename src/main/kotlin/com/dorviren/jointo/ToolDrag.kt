package com.dorviren.jointo

/**
 * A Pose, Camera or Transform tool drag from press to release ([EditorState.toolDrag]); [begin]
 * starts it, [move] and [end] hand it to the tool's own functions.
 */
sealed class ToolDrag {
    /**
     * The Pose tool's hold on [bone]: its tail, or with [root] its head, which moves the figure.
     * At the press: the pointer ([x0], [y0]), the root's offset [o0], the bone's head [head0] and
     * tail [tail0], its stretch [st0].
     */
    class Joint(
        val bone: Int, val root: Boolean, val x0: Float, val y0: Float,
        val o0: FloatArray, val head0: FloatArray, val tail0: FloatArray, val st0: Float,
    ) : ToolDrag() {
        /** Whether the pointer moved since the press; a press without a move changes nothing. */
        var moved = false
        /** The bend side [IkSolver.solve] keeps per bone during the drag. */
        val bend = mutableMapOf<Int, Int>()
    }

    /** The Pose tool's resize of the framed puppet by a corner (see [beginPuppetScale]). */
    object PuppetSize : ToolDrag()

    /**
     * The Camera tool's hold on the frame: [mode] [CAM_PAN], [CAM_ZOOM] or [CAM_TURN], the press
     * ([x0], [y0]), the camera values at the press [cam0] and the frame's centre ([cx], [cy]).
     */
    class Cam(val mode: Int, val x0: Float, val y0: Float, val cam0: FloatArray, val cx: Float, val cy: Float) : ToolDrag()

    /**
     * The Transform tool's hold on the active layer: [mode] [CAM_PAN] (move), [CAM_ZOOM] (scale)
     * or [CAM_TURN] (rotate), the press ([x0], [y0]), the layer's transform at the press [xf0] and
     * its pivot in scene space ([px], [py]).
     */
    class Layer(val mode: Int, val x0: Float, val y0: Float, val xf0: FloatArray, val px: Float, val py: Float) : ToolDrag()

    companion object {
        const val CAM_PAN = 0
        const val CAM_ZOOM = 1
        const val CAM_TURN = 2
    }
}

/** Continues [d] to scene point ([x], [y]). */
fun EditorState.toolMove(d: ToolDrag, x: Float, y: Float) {
    when (d) {
        is ToolDrag.Joint -> poseMove(d, x, y)
        ToolDrag.PuppetSize -> movePuppetScale(x, y)
        is ToolDrag.Cam -> cameraMove(d, x, y)
        is ToolDrag.Layer -> layerMove(d, x, y)
    }
}

/** Finishes [d]. */
fun EditorState.toolEnd(d: ToolDrag) {
    toolDrag = null
    gestureActive = false
    when (d) {
        is ToolDrag.Joint -> poseEnd(d)
        ToolDrag.PuppetSize -> endPuppetScale()
        else -> bump()
    }
}
