/*
 * Extensions on EditorState that pick an animation target from the current selection, read its
 * animation, and apply undoable edits to it, plus whole-project auto-animate and clear. editAnim
 * first records undo through animUndo, then writes a changed copy into the target, then calls
 * touchAll. Rapid edits that share a key form one undo step through editKey and editAt.
 */
package com.dorviren.jointo

val TileFelt = 0xFF8B6CF7.toInt()

/** Efekt renkleri (ARGB). */
private val FxColors: List<Int> = listOf(
    0xFF1F1B2E, 0xFFFFFFFF, 0xFF6C4DF5, 0xFFFF5CAA, 0xFF00C2A8,
    0xFFFFD84D, 0xFFE23B3B, 0xFF4D8EF5, 0x73000000L,
).map { it.toInt() }

/** Seçime göre animasyon hedefi: karedeki öğeler, seçili metin, oyuncak veya katman. */
fun EditorState.animTarget(): AnimTarget? {
    // Keeps only selected items found by identity in the current frame's layers, so stale
    // selections are ignored.
    val sel = selection.filter { s -> frame.layers.any { l -> l.any { it === s } } }
    if (sel.isNotEmpty()) return AnimTarget.Elements(sel)
    val txt = selectedText
    if (txt != null) return AnimTarget.Elements(listOf(txt))
    val pi = selectedPuppet
    // A puppet counts only while puppetFramed is set and its index is in range.
    if (puppetFramed && pi != null && pi in project.rig.puppets.indices) return AnimTarget.Puppet(pi)
    if (tool == Tool.TRANSFORM && layerIndex in project.layers.indices) return AnimTarget.LayerT(layerIndex)
    return null
}

fun EditorState.animOf(t: AnimTarget): ElemAnim? = when (t) {
    is AnimTarget.Elements -> t.els.firstOrNull()?.anim
    is AnimTarget.Puppet -> project.rig.puppets.getOrNull(t.g)?.anim
    is AnimTarget.LayerT -> project.layers.getOrNull(t.li)?.anim
}

fun EditorState.animObjects(t: AnimTarget): List<Any> = when (t) {
    is AnimTarget.Elements -> t.els
    is AnimTarget.Puppet -> listOfNotNull(project.rig.puppets.getOrNull(t.g))
    is AnimTarget.LayerT -> listOfNotNull(project.layers.getOrNull(t.li))
}

private fun EditorState.animUndo(key: String?) {
    val now = System.currentTimeMillis()
    // Same key within 900 ms skips a new undo snapshot. Edits at 0, 500 and 1300 ms give one step,
    // since editAt moves on each edit. A null key always pushes.
    val coalesce = key != null && editKey == "anim:$key" && now - editAt <= 900
    if (!coalesce) pushUndo()
    editKey = key?.let { "anim:$it" }
    editAt = now
}

/** Hedefin TÜMÜNE animasyon değişikliği uygula — undo'lu (aynı anahtarla art arda düzenleme tek adım). */
fun EditorState.editAnim(t: AnimTarget, key: String? = null, change: (ElemAnim) -> Unit) {
    // Mevcut animasyonun kopyası (yoksa yenisi) üzerinde değişikliği uygular
    fun next(cur: ElemAnim?): ElemAnim? {
        // change gets a copy of cur, or a fresh ElemAnim, so cur itself is not handed to change.
        val a = cur?.copy() ?: ElemAnim()
        change(a)
        return a
    }
    animUndo(key)
    when (t) {
        is AnimTarget.Elements -> for (e in t.els) {
            val layerIdx = frame.layers.indexOfFirst { l -> l.any { it === e } }
            if (layerIdx >= 0) {
                val n = next(e.anim)
                // frameIndex is clamped to 0..frames.size-1, and each twin gets its own copy of n.
                for (twin in ElementAnim.twins(project, frameIndex.coerceIn(0, project.frames.size - 1), layerIdx, e)) {
                    twin.anim = n?.copy()
                }
            }
        }
        is AnimTarget.Puppet -> {
            // An empty groups list is filled from puppets before indexing by t.g.
            if (project.rig.groups.isEmpty()) project.rig.groups.addAll(project.rig.puppets)
            project.rig.groups.getOrNull(t.g)?.let { it.anim = next(it.anim) }
        }
        is AnimTarget.LayerT -> {
            project.layers.getOrNull(t.li)?.let { it.anim = next(it.anim) }
        }
    }
    touchAll()
}

// ---------- Otomatik animasyon ----------

fun EditorState.autoAnimate(style: AnimStyle) {
    pushUndo()
    editKey = null
    val n = AutoAnimate.apply(project, style, frameIndex)
    // Stores the style per project id; clearAnimations removes it.
    AnimLive.lastStyle[project.id] = style
    touchAll()
    message = if (n == 0) tr("Canlandırılacak öğe yok: önce sahneye bir şey ekle")
    else trf("%s stili uygulandı · %d hedef", style.label, n)
    // Playback restarts from frame 0 only when at least one target was animated.
    if (n > 0) { seek(0); playing = true }
}

fun EditorState.clearAnimations() {
    pushUndo()
    editKey = null
    val n = AutoAnimate.clear(project)
    AnimLive.lastStyle.remove(project.id)
    touchAll()
    message = trn(n, "Bir animasyon kaldırıldı", "%d animasyon kaldırıldı")
}
