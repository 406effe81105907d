package com.dorviren.jointo

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * The editor's own keys, after [Shortcuts] has filtered them: Space plays and pauses (held, it
 * also marks [SpaceKey] for panning), Delete removes the selection, Escape clears it, and the
 * arrows step through frames; in path mode Enter applies the path and Escape leaves it, and so
 * for a 3D walk path being drawn.
 */
internal fun editorKey(s: EditorState, e: KeyEvent): Boolean {
    if (e.key == Key.Spacebar) {
        if (e.type == KeyEventType.KeyDown) SpaceKey.held = true
        // A release whose press went to a text field (the shortcuts let only the release through
        // while one has focus) is a typed space, not the play key.
        else { if (SpaceKey.held && !SpaceKey.panned) s.playing = !s.playing; SpaceKey.held = false; SpaceKey.panned = false }
        return true
    }
    if (e.type != KeyEventType.KeyDown) return false
    // Path mode: Enter applies the path, Esc leaves path mode (as its hints say).
    if (s.pathEdit != null && (e.key == Key.Enter || e.key == Key.Escape)) {
        if (e.key == Key.Enter) s.applyPathEdit() else s.cancelPathMode()
        return true
    }
    // A 3D walk path being drawn: Enter finishes it, Esc drops it (as its hint says).
    if (s.is3dActive && s.s3.pathDraft != null && (e.key == Key.Enter || e.key == Key.Escape)) {
        if (e.key == Key.Enter) s.s3FinishPath() else s.s3.pathDraft = null
        return true
    }
    return when (e.key) {
        Key.Delete, Key.Backspace -> if (s.selection.isNotEmpty()) { s.deleteSelected(); true } else false
        Key.Escape -> { s.clearAllSelection(); true }
        Key.DirectionLeft -> { s.seek(s.frameIndex - 1); true }
        Key.DirectionRight -> { s.seek(s.frameIndex + 1); true }
        else -> false
    }
}
