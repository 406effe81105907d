package com.dorviren.jointo

/**
 * Length in seconds of a key-mode project; setting it (at least one frame long) rebakes the
 * frames (frame count = duration × fps). One undo step; unchanged values do nothing.
 */
var EditorState.duration: Float
    get() = project.duration
    set(v) {
        val d = v.coerceAtLeast(1f / maxOf(project.fps, 1))
        if (d == project.duration) return
        pushUndo()
        project.duration = d
        rebake()
    }
