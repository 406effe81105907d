package com.dorviren.jointo

/** Ana Sayfa için örnek içerik tohumlar: şablon motorundan üretilen gerçek
 *  projeler ve (film deposu verilirse) bir örnek film. */
object HomeDemo {

    /** Beş örnek proje kaydeder, güncelleme zamanlarını geriye dağıtır ve
     *  son dosyalara ekler. @return tohumlanan projeler. */
    fun seed(store: ProjectStore, films: FilmStore?, now: Long = System.currentTimeMillis()): List<Project> {
        // Passed unchanged as the fifth argument to every template below.
        val w = -1
        val ps = listOf(
            Templates.create(TemplateKind.PITIR, tr("Benim animasyonum"), Aspect.LANDSCAPE,
                8, w, Scene.MEADOW.res),
            Templates.create(TemplateKind.CAT, tr("Mırmır yürüyor"), Aspect.LANDSCAPE,
                8, w, Scene.CITY.res),
            Templates.create(TemplateKind.ROBO, tr("Robo el sallıyor"), Aspect.LANDSCAPE,
                8, w, Scene.SPACE.res),
            Templates.create(TemplateKind.BALL, tr("Zıplayan top"), Aspect.SQUARE,
                8, w, Scene.SEA.res),
            Templates.create(TemplateKind.WALKER, tr("Yürüyen çöp adam"), Aspect.SQUARE,
                8, w, Scene.FOREST.res),
        )
        // Geriye dönük damgalar (saat önce) — projeler aynı "şimdi"yi almasın.
        val ago = listOf(2L, 5L, 26L, 50L, 74L).map { now - it * 3_600_000L }
        // ago is indexed by position, so it must have at least as many entries as ps. Example: 2
        // hours gives now - 7_200_000.
        ps.forEachIndexed { i, p ->
            p.updatedAt = ago[i]
            store.save(p, false)
        }
        if (films != null) {
            // Any failure in film creation or re-stamping is swallowed; the seeded projects are
            // already saved by then.
            runCatching {
                FilmDemo.create(store, films, tr("İlk filmim"))
                // Tohum dışındaki tüm projeleri 100 saat öncesine çek.
                val demoIds = ps.map { it.id }.toSet()
                // 100 hours is older than the oldest seed (74), so every seed stays newer than the
                // film's projects and any earlier ones.
                store.list().filter { it.id !in demoIds }.forEach {
                    it.updatedAt = now - 100 * 3_600_000L
                    store.save(it, false)
                }
            }
        }  // Film üretilemezse sessizce geç
        // Noted from oldest to newest, after the film block, each with its own timestamp.
        ps.indices.reversed().forEach { i -> Recents.note(ps[i].id, false, ago[i]) }
        return ps
    }

}
