/*
 * Handles desktop key events for the slide editor and returns true only when it consumes a key.
 * Only key-down events get through, and only while no sheet is open and no presentation session
 * exists. Text editing gets the first chance at each key. Remaining keys map to DocEditorState
 * actions, slide navigation, starting a presentation and saving. Modifier combinations that are
 * not listed are returned as unhandled.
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

/** Masaüstü kısayol işleyici. Escape kademeli davranır:
 * edit > tool > selection > close (nav). */
internal class SlideKeyHandler(private val st: DocEditorState) : ((KeyEvent) -> Boolean) {
    override fun invoke(ev: KeyEvent): Boolean {
        val k = ev.key
        if (ev.type != KeyEventType.KeyDown) return false
        // While any sheet is open, every key is left unhandled.
        if (SheetStack.open > 0) return false
        if (PresentUi.session != null) return false
        // Text editing gets the key first.
        if (DocTextOps.key(st, ev)) return true
        val mod = ev.isCtrlPressed || ev.isMetaPressed
        // This is the arrow nudge amount: 5 with Shift held, otherwise 0.5.
        val step = if (ev.isShiftPressed) 5f else 0.5f
        fun slideIdx(): Int = slideIndex(st)
        when {
            // Shift+F5 passes the current slide index, while plain F5 passes -1.
            k == Key.F5 -> PresentUi.start(st.doc, if (ev.isShiftPressed) slideIdx() else -1)
            mod && k == Key.Enter && ev.isShiftPressed -> PresentUi.start(st.doc, -1)
            mod && k == Key.Enter -> PresentUi.start(st.doc, slideIdx())
            // The when takes the first branch that matches, so each Shift variant must come before
            // its plain form.
            mod && k == Key.Z && ev.isShiftPressed -> st.redo()
            mod && k == Key.Z -> st.undo()
            mod && k == Key.Y -> st.redo()
            mod && k == Key.C -> st.copySel()
            mod && k == Key.X -> { st.copySel(); st.deleteSel() }
            mod && k == Key.V -> st.paste()
            // When nothing is selected, this duplicates the current slide instead of the
            // selection.
            mod && k == Key.D -> if (st.sel.isEmpty()) SlideOps.duplicate(st, slideIdx()) else st.duplicateSel()
            mod && k == Key.M -> SlideOps.add(st, SlideLayout.CONTENT)
            mod && k == Key.G && ev.isShiftPressed -> st.ungroupSel()
            mod && k == Key.G -> st.groupSel()
            mod && k == Key.A -> { st.sel.clear(); st.doc.pages.getOrNull(slideIdx())?.elements?.forEach { st.sel.add(it.id) } }
            mod && k == Key.S -> { DocStore.save(st.doc); st.saved = true; st.message = td("Kaydedildi") }
            // Other Ctrl or Meta combinations stop here, so none of the plain-key branches below
            // ever sees a modifier.
            mod -> return false
            k == Key.PageDown -> goSlide(st, slideIdx() + 1)
            k == Key.PageUp -> goSlide(st, slideIdx() - 1)
            k == Key.Delete || k == Key.Backspace -> {
                // Only consume the key when something is deleted.
                if (st.sel.isEmpty()) return false
                st.deleteSel()
                // After deleting, the current page, if its index is in range, is passed to
                // SlideAnims.prune.
                st.doc.pages.getOrNull(slideIdx())?.let(SlideAnims::prune)
            }
            k == Key.DirectionLeft -> st.nudge(-step, 0f)
            k == Key.DirectionRight -> st.nudge(step, 0f)
            k == Key.DirectionUp -> {
                // Up and Down change slide when nothing is selected, whereas Left and Right always
                // nudge.
                if (st.sel.isEmpty()) goSlide(st, slideIdx() - 1) else st.nudge(0f, -step)
            }
            k == Key.DirectionDown -> {
                if (st.sel.isEmpty()) goSlide(st, slideIdx() + 1) else st.nudge(0f, step)
            }
            k == Key.Escape -> {
                // Each press clears only the first level that is active. Clearing the selection
                // also resets cell.
                if (st.edit != null) DocTextOps.end(st)
                else if (st.tool != null) st.tool = null
                else if (st.sel.isNotEmpty()) { st.sel.clear(); st.cell = null }
                else DocNav.close()
            }
            else -> return false
        }
        // Every branch that reaches this point counts as consumed, even when its action changed
        // nothing.
        return true
    }
}
