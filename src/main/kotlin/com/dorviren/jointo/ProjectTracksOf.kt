/*
 * Binds a project, so a lane alone returns tracksOf's track list for that lane.
 */
package com.dorviren.jointo

class ProjectTracksOf(private val project: Project): (Lane) -> List<Track> {
    override fun invoke(p0: Lane): List<Track> = tracksOf(project, p0)
}
