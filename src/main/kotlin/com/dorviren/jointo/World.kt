/*
 * Editor-state extensions that change the project's world rectangle, per-layer depth, background
 * mode and parallax layers. Each one wraps its change in studioEdit or studioAction and then calls
 * touchAll.
 */
package com.dorviren.jointo

import java.io.File

/**
 * Dünya dikdörtgenini kur/güncelle + parallax zemin katmanı yardımcıları.
 * (setWorld/setWorldMult/setLayerDepth/setBgMode/addParallaxLayer)
 */

fun EditorState.setWorld(r: WorldRect?) {
    // Unchanged rectangles are skipped through WorldRect value equality. A copy is stored so that
    // later edits to r cannot alter the project.
    if (r == project.world) return
    studioEdit("world") { project.world = r?.copyRect() }
    touchAll()
}

fun EditorState.setWorldMult(wm: Float, hm: Float) {
    setWorld(SceneWorld.preset(project.width, project.height, wm, hm))
}

fun EditorState.setLayerDepth(key: String, f: Float) {
    val v = f.coerceIn(0f, 1f)
    studioEdit("depth:$key") {
        // Depth is rounded to two decimals, so 0.456 is stored as 0.46. A value of 0.999 or more
        // removes the key instead.
        if (v >= 0.999f) project.depth.remove(key)
        else project.depth[key] = (Math.round(v * 100f) / 100f)
    }
    touchAll()
}

fun EditorState.setBgMode(mode: String, tileW: Float = project.bgTileW) {
    val m = if (mode in BgMode.ALL) mode else "cover"
    if (m == project.bgMode && tileW == project.bgTileW) return
    studioAction { project.bgMode = m; project.bgTileW = tileW.coerceAtLeast(0f) }
    touchAll()
}

fun EditorState.addParallaxLayer(file: File, depth: Float = 0.5f): Boolean {
    val img = OpsHub.store.importImage(file, project.id)
    if (img == null) { message = tr("Görsel açılamadı"); return false }
    val (r, iw, ih) = img
    studioAction { layerIndex = Parallax.addLayer(project, r, iw, ih, depth, trf("Zemin · %s", file.nameWithoutExtension.take(24))) }
    touchAll()
    return true
}
