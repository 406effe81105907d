package com.dorviren.jointo

fun EditorState.addCharacter(look: CharacterLook) {
    if (project.rig.puppets.size >= 4) {
        message = tr("Bir projede en fazla 4 kukla olabilir")
        return
    }
    pushUndo()
    project.layers.add(Layer(look.name))
    // Every frame gets an empty list so each frame's layer lists stay aligned with project.layers.
    project.frames.forEach { it.layers.add(mutableListOf()) }
    val parts = Characters.build(look, project)
    // Each frame gets its own element copies, so posing one frame leaves the others untouched.
    project.frames.forEach { f -> f.layers.last().addAll(parts.map { it.copyElement() }) }
    layerIndex = project.layers.size - 1
    motionPuppet = project.rig.puppets.size - 1
    tool = Tool.POSE
    if (project.keyMode) KeyAnim.bake(project)
    touchAll()
}

/** Var olan bir kuklanın görünüşünü verilen görünüşle değiştirir. */
fun EditorState.redressCharacter(group: Int, look: CharacterLook) {
    pushUndo()
    Characters.redress(project, group, look)
    if (project.keyMode) KeyAnim.bake(project)
    motionPuppet = group
    touchAll()
}

val EditorState.characterGroups: List<Int> get() =
    project.rig.puppets.withIndex().filter { it.value.look != null }.map { it.index }
