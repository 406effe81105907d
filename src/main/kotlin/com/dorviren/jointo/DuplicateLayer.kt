package com.dorviren.jointo

import java.util.IdentityHashMap

/**
 * Copies layer [i] right above it: its settings, its content on every frame (new element
 * objects; a static layer's copy shares one list again) and its motion keys. The copy becomes
 * the current layer. One undo step.
 */
fun EditorState.duplicateLayer(i: Int) {
    val p = project
    val src = p.layers.getOrNull(i) ?: return
    pushUndo()
    val copy = Layer(trf("%s kopya", src.name), src.visible, false, src.opacity, src.blend,
        px = src.px, py = src.py)
    copy.isStatic = src.isStatic
    copy.anim = src.anim?.copy()
    copy.extra = src.extra?.let { org.json.JSONObject(it.toString()) }
    p.layers.add(i + 1, copy)
    // Frames that share one list (a static layer) get one shared copy.
    val copies = IdentityHashMap<List<Element>, MutableList<Element>>()
    for (f in p.frames) {
        val l = f.layers.getOrNull(i) ?: mutableListOf()
        val c = copies.getOrPut(l) { l.map { it.copyElement() }.toMutableList() }
        f.layers.add((i + 1).coerceAtMost(f.layers.size), c)
    }
    p.tracks.filter { it.layer == src.id }.forEach {
        p.tracks.add(Track(it.bone, it.keys.map { k -> k.copyKey() }.toMutableList(), copy.id))
    }
    layerIndex = i + 1
    touchAll()
}
