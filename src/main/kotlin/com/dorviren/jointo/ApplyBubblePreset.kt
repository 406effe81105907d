package com.dorviren.jointo

/** Seçili balona hazır stili uygular; biçim diğer karelerdeki ikizlerine de gider (tek geri-al adımı). */
fun EditorState.applyBubblePreset(p: Bubbles.Preset) {
    if (selectedText == null) return
    editBubble(null) { Bubbles.applyPreset(it, p, 1f) }
    message = p.label
}
