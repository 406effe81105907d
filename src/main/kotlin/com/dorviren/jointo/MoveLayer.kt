package com.dorviren.jointo

/** Moves layer [i] [dir] steps (+1 = one step to the front, -1 = one step back). */
fun EditorState.moveLayer(i: Int, dir: Int): Boolean = moveLayerTo(i, i + dir)
