/*
 * Parses a Stick Nodes file into a new puppet, adds it to the project and selects it along with
 * the last layer.
 */
package com.dorviren.jointo

import java.io.File

fun EditorState.importStickNodes(f: File) {
    if (project.rig.puppets.size >= 4) { message = tr("Bir projede en fazla 4 kukla olabilir"); return }
    // Any read or parse failure sets a message and returns before studioAction, so the project is
    // not changed.
    val fig = runCatching { StickNodesImport.parse(f.readBytes()) }.getOrElse { message = trf("Stick Nodes dosyası açılamadı: %s", it.message ?: ""); return }
    studioAction {
        val g = StickNodesImport.addToProject(project, fig, f.nameWithoutExtension)
        motionPuppet = g
        layerIndex = project.layers.size - 1
        // In key mode the animation is baked again after the puppet is added.
        if (project.keyMode) KeyAnim.bake(project)
    }
    touchAll(); message = trf("Stick Nodes figürü eklendi: %d kemik", fig.nodes.size)
}
