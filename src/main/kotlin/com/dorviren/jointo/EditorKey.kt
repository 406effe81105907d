package com.dorviren.jointo

import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint

/**
 * The editor's own keys, after [Shortcuts] has filtered them: Space plays and pauses (held, it
 * also marks [SpaceKey] for panning), Delete removes the selection, Escape clears it; Ctrl/⌘+[ ]
 * and the [arrangeShortcut] keys arrange the selection, [ and ] step the brush size, the
 * timeline keys of [timelineKey] step, hold and key frames, and I / O / Alt+I set the loop range,
 * as the menus show; in path mode Enter applies the path and Escape leaves it, and so for a 3D
 * walk path being drawn.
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
    val cmd = e.isCtrlPressed || e.isMetaPressed
    val shift = e.isShiftPressed; val alt = e.isAltPressed
    val awt = e.awtEventOrNull
    // Arranging keys leave a focused text field alone, as the menu's group item does.
    if (!Shortcuts.typing) {
        val (raw, scan) = nativeKeyCodes(awt)
        arrangeKeyStep(e.key, raw, scan, AppDirs.isMac, cmd, shift, alt)?.let { st ->
            StudioMenu.once("arrange") { s.arrange(st) }; return true
        }
        if (arrangeShortcut(s, e.key, cmd, shift, alt)) return true
    }
    val ch = typedChar(e.utf16CodePoint)
    // [ and ] typed into a text field (AltGr arrives as Ctrl+Alt, which passes while typing) stay text.
    val step = if (Shortcuts.typing) 0f else brushSizeStep(e.key, ch, shift, cmd, alt, awt?.isAltGraphDown == true)
    if (step != 0f) {
        // The eraser has its own size; the brush size keeps to its slider's range.
        if (s.tool == Tool.ERASER) s.eraserSize = (s.eraserSize + step).coerceIn(1f, 600f)
        else s.size = (s.size + step).coerceIn(1f, 120f)
        return true
    }
    if (s.timelineKey(e.key, cmd, shift, alt, ch)) return true
    if (cmd) return false
    return when (e.key) {
        Key.Delete, Key.Backspace -> if (s.selection.isNotEmpty()) { s.deleteSelected(); true } else false
        Key.Escape -> { s.clearAllSelection(); true }
        // The Loop menu's keys: I sets the start, O the end (Shift+O is the onion skin), Alt+I clears.
        Key.I -> if (!shift) { if (alt) s.clearLoop() else s.setLoopIn(); true } else false
        Key.O -> if (!shift && !alt) { s.setLoopOut(); true } else false
        else -> false
    }
}
