package com.dorviren.jointo

/** Puts the copied pose on the current frame. One undo step; false when nothing was copied. */
fun EditorState.pastePose(): Boolean {
    val clip = EditorState.poseClipboard ?: return false
    opUndo(tr("Poz yapıştırıldı")) { frame.pose = clip.copyPose() }
    return true
}
