package com.dorviren.jointo

/**
 * Adds an imported [shot] to [film] as one undoable edit of [ed] and selects it. Like a library
 * card added without dragging, the shot goes to the end of the shot row.
 */
fun addShot(ed: FilmEditor, film: Film, shot: Shot) {
    ed.edit { film.shots.add(shot) }
    ed.sel = FilmSel.Clip(shot.id)
    ed.message = tr("Eklendi")
}
