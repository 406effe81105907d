/*
 * Binds editor state and project, so a time value alone is enough to call seekTo.
 */
package com.dorviren.jointo

class SeekToRef(private val state: EditorState, private val project: Project): (Float) -> Unit {
    override fun invoke(t: Float) { seekTo(state, project, t) }
}
