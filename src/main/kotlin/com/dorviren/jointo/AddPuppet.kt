package com.dorviren.jointo

/** Adds a built-in puppet of [kind] as a new layer and rig group, ready to pose. */
fun EditorState.addPuppet(kind: PuppetKind) = addFigure(kind.label) { Puppets.build(kind, project) }
