/*
 * Holds at most one active presentation session and turns keyboard events into session actions.
 * start builds a session only when none exists, and end stops recording and the remote before
 * clearing it. onKey handles Alt and the modifier and tool shortcuts itself, then passes other
 * keys to the session by the names keyName gives them.
 */
package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Aktif sunum durumu ve sunum klavye kısayolları. */
object PresentUi {
    /**
     * Compose state, so UI reading it recomposes when a presentation starts or ends; null means
     * none is running.
     */
    var session by mutableStateOf<PresentSession?>(null)

    fun start(doc: DocProject, page: Int = -1, record: Boolean = false, remote: Boolean = false) {
        // A second start while one runs is ignored rather than replacing it.
        if (session != null) return
        // A failing constructor is logged, shown on the editor if one exists, and leaves session
        // null.
        session = runCatching { PresentSession(doc.copy(), page, record) }.getOrElse {
            System.err.println("Jointo: sunum ba\u015flat\u0131lamad\u0131: $it")
            DocNav.editor?.message = td("Sunum ba\u015flat\u0131lamad\u0131")
            null
        }
        // The remote turns on from the flag or the variable set to exactly "1", and only if a
        // session was created.
        if (remote || System.getenv("JOINTO_PRESENT_REMOTE") == "1") session?.toggleRemote()
    }

    fun end() {
        val s = session ?: return
        // Recording stops while the session is still set, before the remote and state are cleared.
        if (s.recorder != null) s.stopRecording()
        PresentRemote.stop()
        session = null
    }

    /**
     * Top-row and numpad digits share a name, so Key.NumPad3 and Key.Three both give "3"; unlisted
     * keys give null.
     */
    fun keyName(key: Key): String? = when (key) {
        Key.DirectionRight -> "Right"; Key.DirectionLeft -> "Left"
        Key.DirectionUp -> "Up"; Key.DirectionDown -> "Down"
        Key.Spacebar -> "Space"
        Key.PageDown -> "PageDown"; Key.PageUp -> "PageUp"
        Key.Enter -> "Enter"; Key.NumPadEnter -> "NumPadEnter"
        Key.Backspace -> "Backspace"
        Key.MoveHome -> "Home"; Key.MoveEnd -> "End"
        Key.Escape -> "Escape"
        Key.B -> "B"; Key.W -> "W"
        Key.Period -> "Period"; Key.Comma -> "Comma"
        Key.N -> "N"; Key.P -> "P"
        Key.Zero, Key.NumPad0 -> "0"; Key.One, Key.NumPad1 -> "1"
        Key.Two, Key.NumPad2 -> "2"; Key.Three, Key.NumPad3 -> "3"
        Key.Four, Key.NumPad4 -> "4"; Key.Five, Key.NumPad5 -> "5"
        Key.Six, Key.NumPad6 -> "6"; Key.Seven, Key.NumPad7 -> "7"
        Key.Eight, Key.NumPad8 -> "8"; Key.Nine, Key.NumPad9 -> "9"
        else -> null
    }

    fun onKey(s: PresentSession, event: KeyEvent): Boolean {
        // Only key-down acts; an Alt release is still reported handled, other releases are not.
        if (event.type != KeyEventType.KeyDown) {
            // Alt bırakılınca olay yutulur
            return event.key == Key.AltLeft || event.key == Key.AltRight
        }
        // Ctrl and Meta count alike, so each shortcut works with either.
        val cmd = event.isCtrlPressed || event.isMetaPressed
        // Alt, notlar overlay'ini açıp kapatır
        if (event.key == Key.AltLeft || event.key == Key.AltRight) {
            s.notesOverlay = !s.notesOverlay
            return true
        }
        if (cmd && event.key == Key.L) {
            s.tool = if (s.tool == PresentTool.LASER) PresentTool.NONE else PresentTool.LASER; return true
        }
        if (cmd && event.key == Key.P) {
            s.tool = if (s.tool == PresentTool.PEN) PresentTool.NONE else PresentTool.PEN; return true
        }
        if (cmd && event.key == Key.A) { s.tool = PresentTool.NONE; return true } // imleç
        if (!cmd && event.key == Key.E) { s.clearInk(); return true } // çizimi sil
        if (!cmd && event.key == Key.Q) { s.toggleRemote(); return true } // uzaktan kumanda
        if (cmd && event.key == Key.R) { // kaydı başlat / durdur
            if (s.recorder == null) s.startRecording() else s.stopRecording()
            return true
        }
        // Other modifier combinations stay unhandled, so the plain-key mappings below run only
        // without Ctrl or Meta.
        if (cmd) return false
        // Escape first drops an active tool; with none active it reaches session.key as "Escape".
        if (event.key == Key.Escape && s.tool != PresentTool.NONE) {
            s.tool = PresentTool.NONE; return true // önce araçtan çık
        }
        // Unmapped keys return false.
        return keyName(event.key)?.let { s.key(it) } ?: false
    }
}
