/*
 * Maps keyboard events to editor actions and reports whether each event was consumed. Pad keys
 * play their pad on key down and release it on key up, tracked through the shared held set. Other
 * keys act only on key down, and Ctrl or Meta selects the shortcut group. While any sheet is open,
 * every key is passed on.
 */
package com.dorviren.jointo

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * held must outlive single events, because it is how a key up is matched to its earlier key down.
 */
internal class MusicKeyHandler(
    val st: MusicEditorState,
    val held: HashSet<Key>,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // A sheet is open (globally or in the editor): leave every key to it.
        if (SheetStack.open > 0 || st.sheet != null) return false
        val ctrl = e.isCtrlPressed || e.isMetaPressed
        // Pad keys sound while held; Shift plays them softer.
        val padIdx = PAD_KEYS.indexOf(e.key)
        // A pad key pressed with Ctrl falls through to the shortcuts unless it is already held, so
        // a pad still releases if Ctrl goes down mid-hold.
        if (padIdx >= 0 && (!ctrl || e.key in held)) {
            when (e.type) {
                // add returns false for auto-repeat key downs, so holding a key does not retrigger
                // the pad.
                KeyEventType.KeyDown -> if (held.add(e.key)) {
                    MusicPlayer.padOn(padIdx, if (e.isShiftPressed) 0.55f else 1f)
                    st.selPad = padIdx
                }
                KeyEventType.KeyUp -> {
                    held.remove(e.key)
                    MusicPlayer.padOff(padIdx)
                }
                else -> {}
            }
            return true
        }
        // Key ups of non-pad keys are left unconsumed.
        if (e.type != KeyEventType.KeyDown) return false
        return when {
            // Ctrl+Shift+Z is tested before plain Ctrl+Z, which would otherwise match it first.
            ctrl && e.key == Key.Z && e.isShiftPressed -> { st.redo(); true }
            ctrl && e.key == Key.Z -> { st.undo(); true }
            ctrl && e.key == Key.Y -> { st.redo(); true }
            ctrl && e.key == Key.D -> { st.duplicateSel(); true }
            ctrl && e.key == Key.T -> { st.splitAtPlayhead(); true }
            ctrl && e.key == Key.S -> { st.save(); st.message = td("Kaydedildi"); true }
            ctrl && e.key == Key.E -> { st.sheet = "export"; true }
            ctrl && e.key == Key.R -> { toggleRec(st); true }
            // Unknown Ctrl combinations go unconsumed and never reach plain-key branches such as L
            // or M.
            ctrl -> false
            e.key == Key.Spacebar -> { togglePlay(st); true }
            e.key == Key.Enter || e.key == Key.MoveHome -> {
                MusicPlayer.seek(0.0); st.playhead = 0f; st.scrollX = 0f; true
            }
            e.key == Key.Delete || e.key == Key.Backspace -> {
                // Piano roll: Del/Backspace removes the selected notes,
                // not timeline clips.
                if (st.tab == "notes" && st.selNotes.isNotEmpty()) {
                    st.rollTarget()?.let { (_, voice) ->
                        val idxs = st.selNotes.toList()
                        st.change(td("Notaları sil")) { MusicOps.deleteNotes(it, voice.id, NoteSel(idxs)) }
                        st.selNotes = emptySet()
                        st.message = td("Notaları sil")
                    }
                } else st.deleteSel()
                true
            }
            e.key == Key.L -> { st.change(td("Döngü bölgesi")) { it.loopOn = !it.loopOn }; true }
            e.key == Key.M -> { st.change(td("Metronom")) { it.metronome = !it.metronome }; true }
            e.key == Key.DirectionLeft -> { seekBars(st, -1); true }
            e.key == Key.DirectionRight -> { seekBars(st, 1); true }
            // Escape first clears the clip selection; only a press with no clip selected closes
            // the editor.
            e.key == Key.Escape -> { if (st.selClip != null) st.selClip = null else MusicNav.close(); true }
            else -> false
        }
    }
}
