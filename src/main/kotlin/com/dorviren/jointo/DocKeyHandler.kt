/*
 * Maps key-down events to actions on a shared DocEditorState and returns true when a key is
 * consumed. Each event goes first to text editing, then to Ctrl/Cmd shortcuts, then to plain keys
 * for delete, arrow nudging and Escape.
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

class DocKeyHandler(private val st: DocEditorState) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent) : Boolean {

        // Only key-down events are handled, and none while SheetStack.open is above zero, so keys
        // pass through unhandled whenever a sheet is open.
        if (event.type != KeyEventType.KeyDown || SheetStack.open > 0) return false
        // Text editing gets the key first.
        if (DocTextOps.key(st, event)) return true
        // Ctrl and Meta count alike, so each shortcut works with either modifier.
        val cmd = event.isCtrlPressed || event.isMetaPressed
        // Arrow nudge step is 5 units with Shift held and 0.5 otherwise.
        val big = if (event.isShiftPressed) 5f else 0.5f
        when {
            // Shift+Z must be tested before plain Z, because the when takes the first matching
            // branch.
            cmd && event.key == Key.Z && event.isShiftPressed -> st.redo()
            cmd && event.key == Key.Z -> st.undo()
            cmd && event.key == Key.Y -> st.redo()
            cmd && event.key == Key.C -> st.copySel()
            cmd && event.key == Key.X -> { st.copySel(); st.deleteSel() }
            cmd && event.key == Key.V -> st.paste()
            cmd && event.key == Key.D -> st.duplicateSel()
            cmd && event.key == Key.G && event.isShiftPressed -> st.ungroupSel()
            cmd && event.key == Key.G -> st.groupSel()
            // Locks the selection if any selected element is unlocked, and unlocks only when all
            // are already locked.
            cmd && event.key == Key.L -> st.lockSel(st.selected().any { !it.second.locked })
            // Selects every element of the current model page except DocFieldBox ones; a missing
            // page leaves the selection empty.
            cmd && event.key == Key.A -> {
                st.sel.clear()
                st.doc.pages.getOrNull(st.modelPage())?.elements
                    ?.filter { it !is DocFieldBox }
                    ?.forEach { st.sel.add(it.id) }
            }
            cmd && event.key == Key.S -> {
                DocStore.save(st.doc)
                st.saved = true
                st.message = td("Kaydedildi")
            }
            cmd && event.key == Key.P -> st.sheet = "export"
            // Each press scales zoom by 1.15 (for example, 1.0 becomes 1.15) and clamps the result
            // to DocZoom.MAX.
            cmd && (event.key == Key.Equals || event.key == Key.Plus) -> st.zoom = (st.zoom * 1.15f).coerceAtMost(DocZoom.MAX)
            cmd && event.key == Key.Minus -> st.zoom = (st.zoom / 1.15f).coerceAtLeast(DocZoom.MIN)
            // Unmatched modifier chords return unconsumed instead of falling through to the
            // plain-key branches.
            cmd -> return false
            event.key == Key.Delete || event.key == Key.Backspace -> st.deleteSel()
            event.key == Key.DirectionLeft -> st.nudge(-big, 0f)
            event.key == Key.DirectionRight -> st.nudge(big, 0f)
            event.key == Key.DirectionUp -> st.nudge(0f, -big)
            event.key == Key.DirectionDown -> st.nudge(0f, big)
            // Escape unwinds one level per press: text edit, then tool, then selection and cell;
            // only when all are clear does it close through DocNav.
            event.key == Key.Escape -> when {
                st.edit != null -> DocTextOps.end(st)
                st.tool != null -> st.tool = null
                st.sel.isNotEmpty() -> { st.sel.clear(); st.cell = null }
                else -> DocNav.close()
            }
            else -> return false
        }
        return true
    }
}
