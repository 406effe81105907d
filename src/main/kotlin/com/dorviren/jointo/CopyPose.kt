package com.dorviren.jointo

/** Copies the current frame's pose to the pose clipboard. */
fun EditorState.copyPose() {
    EditorState.poseClipboard = frame.pose.copyPose()
    message = tr("Poz kopyalandı")
}
