package com.dorviren.jointo

/** The pinned bones of the current frame's pose (bone index to pinned point). */
val EditorState.pins: Map<Int, FloatArray>
    get() = frame.pose.pins
