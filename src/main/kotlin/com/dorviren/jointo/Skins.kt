/*
 * Adds a costume as a new puppet on its own layer. The four-puppet cap is checked before the undo
 * snapshot is taken. Each frame gets an empty layer, which is filled with separate copies of the
 * built elements. Then the new layer and puppet are selected and the pose tool is made active.
 */
package com.dorviren.jointo

// Kostümü yeni bir katman ve kukla olarak projeye ekler.
fun EditorState.addSkin(skin: SkinLook, height: Float? = null) {
    if (project.rig.puppets.size >= 4) { message = tr("Bir projede en fazla 4 kukla olabilir"); return }
    val local = Skins.importInto(skin, project.id)
    pushUndo()
    project.layers.add(Layer(local.name.ifBlank { tr("Karakterim") }))
    for (f in project.frames) f.layers.add(mutableListOf())
    val parts = Skins.build(local, project, height)
    for (f in project.frames) f.layers.last().addAll(parts.map { it.copyElement() })
    layerIndex = project.layers.size - 1
    motionPuppet = project.rig.puppets.size - 1
    tool = Tool.POSE
    if (project.keyMode) KeyAnim.bake(project)
    touchAll()
}
