package com.dorviren.jointo

/** Puts every puppet back in its rest pose on the current frame. One undo step. */
fun EditorState.resetAllPoses() {
    val ps = frame.pose
    opUndo(tr("Tüm pozlar sıfırlandı")) {
        ps.dx = 0f; ps.dy = 0f
        ps.angles.clear(); ps.offsets.clear(); ps.sx.clear()
        ps.sz.clear(); ps.pins.clear(); ps.st.clear()
    }
}
