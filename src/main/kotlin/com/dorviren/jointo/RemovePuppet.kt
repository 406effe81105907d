package com.dorviren.jointo

/**
 * Removes puppet [g]: its parts on every frame, its bones (the bones after it are renumbered, see
 * [removeBones]), and its motion paths, camera follows and lip-sync clips. A layer that held its
 * parts and is left empty on every frame goes too (the last layer stays). One undo step.
 */
fun EditorState.removePuppet(g: Int) {
    val p = project
    val grp = p.rig.puppets.getOrNull(g) ?: return
    opUndo(tr("Kukla sil")) {
        val held = HashSet<Int>()
        for (f in p.frames) f.layers.forEachIndexed { li, l ->
            if (l.removeAll { grp.contains(it.bone) }) held += li
        }
        // Without groups the puppet is the rig's implicit first figure; naming it in a group
        // lets removeBones drop its paths and follows like any other.
        if (p.rig.groups.isEmpty()) p.rig.groups += grp
        removeBones(p, (grp.start until grp.start + grp.count).toSet())
        for (li in held.sortedDescending()) {
            if (p.layers.size <= 1) break
            if (p.frames.any { f -> f.layers.getOrNull(li)?.isNotEmpty() == true }) continue
            val id = p.layers[li].id
            for (f in p.frames) if (li < f.layers.size) f.layers.removeAt(li)
            p.layers.removeAt(li)
            p.tracks.removeAll { it.layer == id }
            if (p.scene3d?.layer == id) p.scene3d = null
        }
        layerIndex = layerIndex.coerceIn(0, p.layers.size - 1)
        if (motionPuppet >= p.rig.puppets.size) motionPuppet = (p.rig.puppets.size - 1).coerceAtLeast(0)
        selection = emptyList(); selectedText = null
    }
}
