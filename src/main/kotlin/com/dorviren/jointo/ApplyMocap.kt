package com.dorviren.jointo

/**
 * Writes a motion-capture take into the animation: [poses] come from [PoseMapper.toPose] for
 * puppet [group] (angles keyed by the project's bone index, the root's offset as the hip shift).
 * [replace] (frame mode) makes the take the whole animation; otherwise it goes in after the
 * current frame. In key mode the key tracks follow the frames. One undo step.
 */
fun EditorState.applyMocap(group: Int, poses: List<Pose>, replace: Boolean = true) {
    val g = project.rig.puppets.getOrNull(group) ?: return
    if (poses.isEmpty()) return
    pushUndo()
    // Templates.applyPoses reads group-relative poses, with the root's shift as dx / dy.
    val rel = poses.map { mp ->
        Pose().apply {
            for (k in 0 until g.count) {
                mp.angles[g.start + k]?.let { angles[k] = it }
                mp.sx[g.start + k]?.let { sx[k] = it }
            }
            mp.offsets[g.root]?.let { dx = it[0]; dy = it[1] }
        }
    }
    frameIndex = Templates.applyPoses(project, frameIndex, rel, replace, group)
    if (project.keyMode) { KeyAnim.tracksFromFrames(project); KeyAnim.bake(project) }
    touchAll()
}
