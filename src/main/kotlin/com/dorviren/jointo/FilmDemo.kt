/*
 * Creates two template projects and saves them, so the scene shots can refer to their ids. It then
 * builds a four-shot film: an opening title with the given name, each project repeated twice, and
 * a teal closing title. It saves the film before returning it.
 */
package com.dorviren.jointo

import java.util.UUID

internal object FilmDemo {
    fun create(store: ProjectStore, films: FilmStore, name: String): Film {
        val pitir = Templates.create(TemplateKind.PITIR, tr("Pıtır dans ediyor"), Aspect.PORTRAIT, fps = 8, bg = -1, bgImage = null)
        val mirmir = Templates.create(TemplateKind.CAT, tr("Mırmır yürüyor"), Aspect.PORTRAIT, fps = 8, bg = -1, bgImage = null)
        store.save(pitir)
        store.save(mirmir)
        return Film(UUID.randomUUID().toString(), name, 720, 1280, mutableListOf(
            Shot(kind = "title", title = name),
            Shot(kind = "scene", projectId = pitir.id, repeat = 2, transition = Transition.DISSOLVE),
            Shot(kind = "scene", projectId = mirmir.id, repeat = 2, transition = Transition.SLIDE),
            Shot(kind = "title", title = tr("Son"), subtitle = tr("Jointo ile yapıldı"), transition = Transition.FADE, color = 0xFF00C2A8.toInt()),
        ), music = MusicTrack.HAPPY.res).also { films.save(it) }
    }
}
