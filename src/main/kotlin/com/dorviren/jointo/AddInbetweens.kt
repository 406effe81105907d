package com.dorviren.jointo

/**
 * Inserts [n] frames between the current frame and the next one (frame mode). Each in-between
 * copies the current frame's content and gets the puppet pose interpolated between the two
 * frames' poses, spaced by [ease] (linear = even steps, smooth = slow out / slow in). Static
 * layers stay shared. Needs a skeleton and a next frame. One undo step; the new frames become the
 * frame selection.
 */
fun EditorState.addInbetweens(n: Int, ease: Ease = Ease.LINEAR) {
    val p = project
    if (p.keyMode) { message = tr("Anahtar modunda kare sayısı süreden gelir; ⏱ ile süreyi değiştir"); return }
    if (p.rig.bones.isEmpty()) { message = tr("Önce bir kukla ekle"); return }
    val i = frameIndex
    if (n < 1 || i + 1 !in p.frames.indices) { message = tr("Ara kare için sonraki bir kare gerekli"); return }
    commitTextEdit()
    pushUndo()
    val a = p.frames[i]; val b = p.frames[i + 1]
    val fresh = (1..n).map { k ->
        a.deepCopy().also { it.pose = Pose.lerp(a.pose, b.pose, ease.apply(k / (n + 1f))) }
    }
    p.frames.addAll(i + 1, fresh)
    p.relinkStatic(i)
    selection = emptyList(); selectedText = null
    frameSel = (i + 1..i + n).toSet(); frameAnchor = i + 1
    touchAll()
}
