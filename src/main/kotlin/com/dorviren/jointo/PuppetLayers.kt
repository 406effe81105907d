package com.dorviren.jointo

/** [g] kuklasının katmanları: herhangi bir karede kuklanın bir kemiğine bağlı öğe taşıyanlar. */
fun EditorState.puppetLayers(g: Int): Set<Int> {
    val grp = project.rig.puppets.getOrNull(g) ?: return emptySet()
    return project.layers.indices.filter { li ->
        project.frames.any { f -> f.layers.getOrNull(li)?.any { grp.contains(it.bone) } == true }
    }.toSet()
}
