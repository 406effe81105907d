/*
 * Reads a Pivot .stk file and adds it as a new puppet, refusing once four exist. Parse errors are
 * shown as a message.
 */
@file:JvmName("PivotImportKt")

package com.dorviren.jointo

import java.io.File

/** Pivot Animator figürünü (.stk) projeye yeni kukla olarak ekler. */
fun EditorState.importPivotFigure(f: File) {
  if (project.rig.puppets.size >= 4) {
    setMessage(tr("Bir projede en fazla 4 kukla olabilir")); return
  }
  val figOrErr = runCatching { PivotImport.parseStk(f.readBytes()) }
  figOrErr.onSuccess { fig ->
    studioAction {
      // For "man.stk.bak", nameWithoutExtension gives "man.stk" and substringBefore trims it to
      // "man".
      val g = StickNodesImport.addToProject(project, fig, f.nameWithoutExtension.substringBefore(".stk"))
      setMotionPuppet(g)
      setLayerIndex(project.layers.size - 1)
      // Key mode needs a re-bake for the new puppet.
      if (project.keyMode) KeyAnim.bake(project)
    }
    touchAll()
    setMessage(trf("Pivot figürü eklendi: %d parça", fig.nodes.size))
  }.onFailure { e ->
    setMessage(trf("Pivot figürü açılamadı: %s", e.message ?: ""))
  }
}
