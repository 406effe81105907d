package com.dorviren.jointo

/**
 * Sets the project's background music to [src] (a file path or a "res:" key) under [name], as
 * one undo step; null removes the music and its name.
 */
fun EditorState.setMusic(src: String?, name: String? = null) = studioAction {
    project.music = src
    project.musicName = if (src == null) null else name
}
