package com.dorviren.jointo

/** Drops the live animation preview the inspector drew over the stage, redrawing only when one
 *  was showing. */
fun EditorState.disarmSketches() {
    if (AnimLive.preview != null) { AnimLive.preview = null; bump() }
}
