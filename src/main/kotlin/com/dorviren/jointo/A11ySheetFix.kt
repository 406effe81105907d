package com.dorviren.jointo

/**
 * The accessibility sheet's "Düzelt": applies the fixes of [findings] to the open project as one
 * undo step and returns how many took.
 */
internal fun a11ySheetFix(state: EditorState, findings: List<A11yFinding>, aaa: Boolean): Int {
    var n = 0
    state.opUndo(tr("Düzeltildi")) {
        findings.forEach { f -> if (f.fix != null && A11yCheck.applyFix(state.project, f, aaa)) n++ }
    }
    // Nothing changed: the step is dropped again.
    if (n == 0) state.dropUndoStep()
    return n
}
