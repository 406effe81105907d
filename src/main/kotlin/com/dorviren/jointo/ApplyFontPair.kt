package com.dorviren.jointo

/**
 * Applies font [pair] to every text of the project: texts at least 3/4 the size of the largest
 * text get the heading family, the rest the body family (all copies alike). One undo step.
 * Returns the number of text elements changed.
 */
fun applyFontPair(state: EditorState, pair: FontPair): Int {
    val p = state.project
    val texts = p.frames.flatMap { f -> f.layers.flatten() }.filterIsInstance<TextEl>().distinct()
    if (texts.isEmpty()) return 0
    val big = texts.maxOf { it.size } * 0.75f
    var n = 0
    state.opUndo(trf("Yazı tipi eşleştirmesi: %s", pair.label)) {
        for (t in texts) {
            FontLib.setFont(t, "lib:" + if (t.size >= big) pair.heading else pair.body)
            Bubbles.resolve(t, p)
            n++
        }
    }
    return n
}
