/*
 * Exercises EditorState's undo and redo history on a small 64 by 48 Project. One test checks that
 * undoing an inserted frame restores the project exactly, comparing JSON snapshots. The other
 * checks that opening a text element and committing it unchanged does not clear a pending redo.
 */
package com.dorviren.jointo

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class EditorStateTest {
    @Test
    fun undoBringsTheProjectBackAfterAnEdit() {
        val p = Project("editorstate-test", "t", 64, 48)
        val st = EditorState(p, ProjectStore()).also { it.frozen = true }
        // The JSON text snapshot makes the undo check a full equality test, not only a frame
        // count.
        val before = Json.toJson(st.project).toString()

        // The timeline's own operation: insert an empty frame after the first one.
        assertTrue(st.insertFrameAt(1))
        assertEquals(2, st.project.frames.size)
        assertTrue(st.canUndo)

        st.undo()
        assertEquals(1, st.project.frames.size)
        assertEquals(before, Json.toJson(st.project).toString())
        // Undoing the only edit empties the undo side and moves that edit to the redo side.
        assertFalse(st.canUndo)
        assertTrue(st.canRedo)
    }

    @Test
    fun leavingATextUnchangedKeepsRedo() {
        val p = Project("editorstate-redo-test", "t", 64, 48)
        val st = EditorState(p, ProjectStore()).also { it.frozen = true }
        val e = Bubbles.create(20f, 20f, 1f, 0xFF000000.toInt(), TextFont.ROUND, Bubble.NONE)
        e.text = "Merhaba"; Bubbles.resolve(e, st.project)
        // The text element is added straight to the layer, outside any undoable operation, so the
        // only history entry is the frame insert.
        st.frame.layers[0].add(e)
        assertTrue(st.insertFrameAt(1))
        // After this undo, the redo side holds the frame insert that must survive the text edit.
        st.undo()
        assertTrue(st.canRedo)

        // The text is opened for editing and left as it was: its undo step is dropped, redo stays.
        val t = st.frame.layers[0].filterIsInstance<TextEl>().single()
        st.startTextEdit(t); st.commitTextEdit()
        assertTrue(st.canRedo)
        // Redo still reapplies the frame insert, which brings the frame count back to two.
        st.redo()
        assertEquals(2, st.project.frames.size)
    }
}
