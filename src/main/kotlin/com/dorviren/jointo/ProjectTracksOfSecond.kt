/*
 * Works like ProjectTracksOf: it passes the held project and the given lane to tracksOf.
 */
package com.dorviren.jointo

class ProjectTracksOfSecond(private val project: Project): (Lane) -> List<Track> {
    override fun invoke(p0: Lane): List<Track> = tracksOf(project, p0)
}
