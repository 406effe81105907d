package com.dorviren.jointo

/** Drops every bone pin of the current frame's pose. One undo step; nothing happens without pins. */
fun EditorState.clearPins() {
    val ps = frame.pose
    if (ps.pins.isEmpty()) return
    opUndo(tr("Sabitleri kaldır")) { ps.pins.clear() }
}
