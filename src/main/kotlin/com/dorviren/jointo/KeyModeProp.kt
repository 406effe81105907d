package com.dorviren.jointo

/**
 * Keyframe mode of the open project. Switching it on turns the frames' puppet poses into key
 * tracks and bakes the frames from them; switching it off keeps the baked frames for
 * frame-by-frame editing. One undo step.
 */
var EditorState.keyMode: Boolean
    get() = project.keyMode
    set(on) {
        if (project.keyMode == on) return
        commitTextEdit()
        pushUndo()
        project.keyMode = on
        if (on) synchronized(stateLock) { KeyAnim.tracksFromFrames(project); KeyAnim.bake(project) }
        frameSel = emptySet(); selectedKey = null; keySel = emptyList()
        seek(frameIndex)
        touchAll()
    }
