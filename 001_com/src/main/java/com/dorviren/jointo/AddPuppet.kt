package com.dorviren.jointo

/** Adds a built-in puppet of [kind] as a new layer and rig group, ready to pose. */
fun EditorState.addPuppet(kind: PuppetKind) {
    if (project.rig.puppets.size >= 4) {
        message = tr("Bir projede en fazla 4 kukla olabilir")
        return
    }
    pushUndo()
    project.layers.add(Layer(kind.label))
    // Every frame gets an empty list so each frame's layer lists stay aligned with project.layers.
    project.frames.forEach { it.layers.add(mutableListOf()) }
    val parts = Puppets.build(kind, project)
    // Each frame gets its own element copies, so posing one frame leaves the others untouched.
    project.frames.forEach { f -> f.layers.last().addAll(parts.map { it.copyElement() }) }
    layerIndex = project.layers.size - 1
    motionPuppet = project.rig.puppets.size - 1
    tool = Tool.POSE
    if (project.keyMode) KeyAnim.bake(project)
    touchAll()
}
