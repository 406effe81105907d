/*
 * Disposal hook that reports the editor closing to Cloud once its effect ends.
 */
package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult

/** Editör kapandı → donmuş değilse buluta bildir. */
internal class EditorClosedNotifier(
    private val state: EditorState,
    private val project: Project,
    private val store: ProjectStore,
) : DisposableEffectResult {
    override fun dispose() {
        // The edited flag is read at dispose time, and the report is skipped while frozen.
        if (!state.frozen) Cloud.editorClosed(project, store, state.edited)
    }
}
