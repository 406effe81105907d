@file:JvmName("MovieClipsKt")

package com.dorviren.jointo

/**
 * Başka bir projeden (kaynak) bir kopya gömer; hedef ekranda ortada başlar.
 */
fun EditorState.addMovieClip(source: Project) {
    val mc = MovieClips.create(project, source, time)
    studioAction { project.mclips.add(mc) }
    touchAll()
    message = trf("Hareketli klip eklendi: %s", source.name)
}

/** Projede hâlâ varsa bir kopyayı düzenler. */
fun EditorState.editMovieClip(mc: MovieClip, key: String, change: MovieClip.() -> Unit) {
    // The check uses identity, so a clip reference that is no longer in the list is ignored.
    if (project.mclips.none { it === mc }) return
    // The edit key combines the clip id and the field.
    studioEdit("mc:" + mc.id + ":" + key) { mc.change() }
    touchAll()
}

/** Projede varsa bir kopyayı kaldırır. */
fun EditorState.removeMovieClip(mc: MovieClip) {
    if (project.mclips.none { it === mc }) return
    studioAction { project.mclips.removeAll { it === mc } }
    touchAll()
}
