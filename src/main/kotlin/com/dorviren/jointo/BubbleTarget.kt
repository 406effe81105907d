package com.dorviren.jointo

/**
 * The text box whose handles the canvas shows and takes: the selected text while it is on the
 * current frame, on a visible unlocked layer, and not locked itself; null otherwise.
 */
val EditorState.bubbleTarget: TextEl?
    get() {
        val t = selectedText ?: return null
        if (t.locked) return null
        val li = frame.layers.indexOfFirst { l -> l.any { it === t } }
        return t.takeIf { li >= 0 && layerUsable(li) }
    }
