package com.dorviren.jointo

/**
 * Applies the built-in [m] to the motion puppet as one undo step, through [Templates.applyMotion]:
 * with [replace] its frames replace the project's frames, otherwise they are inserted after the
 * current frame. Nothing happens when the project has no such puppet.
 */
fun EditorState.applyMotion(m: Motion, replace: Boolean) {
    if (project.rig.puppets.getOrNull(motionPuppet) == null) return
    pushUndo(m.label); editKey = null
    Templates.applyMotion(project, frameIndex, m, replace, motionPuppet)
    rebake()
}
