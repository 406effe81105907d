package com.dorviren.jointo

/** Undo/redo state and actions exposed by an owner of a history stack. */
interface UndoDelegate {
    val canUndo: Boolean
    val canRedo: Boolean

    /**
     * Callers can check canUndo before calling this.
     */
    fun undo()

    fun redo()
}
