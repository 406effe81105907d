/*
 * Binds ed and film into a callback that forwards each Shot to addShot.
 */
package com.dorviren.jointo

fun shotAdder(ed: FilmEditor, film: Film): (Shot) -> Unit = { shot -> addShot(ed, film, shot) }
