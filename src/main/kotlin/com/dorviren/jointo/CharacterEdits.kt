package com.dorviren.jointo

fun EditorState.addCharacter(look: CharacterLook) = addFigure(look.name) { Characters.build(look, project) }

/** Adds a figure built by [build] as a new layer and rig group named [name], ready to pose. */
internal fun EditorState.addFigure(name: String, build: () -> List<Element>) {
    if (project.rig.puppets.size >= 4) {
        message = tr("Bir projede en fazla 4 kukla olabilir")
        return
    }
    pushUndo()
    project.layers.add(Layer(name))
    // Every frame gets an empty list so each frame's layer lists stay aligned with project.layers.
    project.frames.forEach { it.layers.add(mutableListOf()) }
    val parts = build()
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
