/*
 * Marks a DocProject as a slide deck and queries or reshapes its pages. create fills the project
 * fields and theme, then adds a first slide through addSlide. addSlide sizes the new page from the
 * first existing page, builds its content, inserts it and paints it with the theme. setAspect
 * rescales every non-PDF page and its elements to a new slide size.
 */
package com.dorviren.jointo

object SlideDoc {
    const val KIND = "slides"

    /**
     * A null project counts as not slides.
     */
    fun isSlides(d: DocProject?) = d != null && d.kind == KIND

    /** Sunumda gösterilen (gizli olmayan) sayfa indeksleri. */
    fun visible(d: DocProject) = d.pages.indices.filter { d.pages[it].slide?.hidden != true }

    /** Bölüm başlıkları: (sayfa indeksi → başlık). */
    fun sections(d: DocProject) = d.pages.mapIndexedNotNull { i, p ->
        p.slide?.section?.let { i to it }
    }

    /**
     * Only the first page decides the aspect. WIDE is returned when there are no pages or when
     * match yields null.
     */
    fun aspect(d: DocProject) = d.pages.firstOrNull()?.let { SlideAspect.match(it.wMm, it.hMm) }
        ?: SlideAspect.WIDE

    /** Yeni sunum — varsayılan temayla. */
    fun create(
        name: String,
        aspect: SlideAspect = SlideAspect.WIDE,
        theme: SlideTheme = SlideTheme.default(),
        lang: String = I18n.lang.code,
        firstLayout: SlideLayout? = SlideLayout.TITLE,
    ): DocProject {
        val d = DocProject(name = name)
        d.kind = KIND
        d.lang = lang
        d.margins = DocMargins(10f, 12f, 8f, 12f)
        d.accent = theme.accent
        // If the company lookup fails, the author is left as an empty string.
        d.author = runCatching { BusinessProfile.company().name }.getOrDefault("")
        theme.store(d)
        // A null firstLayout gives a deck with no pages.
        if (firstLayout != null) {
            addSlide(d, firstLayout, SlideContent(name, dl(lang, "Alt başlık ya da sunucu adı")))
        }
        return d
    }

    /** Yeni slayt ekle — düzen kalıbından, temayla boyanmış. `at` konumuna. */
    fun addSlide(
        d: DocProject,
        layout: SlideLayout,
        c: SlideContent = SlideContent(),
        at: Int = d.pages.size,
    ): DocPage {
        val a = if (d.pages.isNotEmpty()) aspect(d) else SlideAspect.WIDE
        // The size comes from the first page when there is one, so a matters only for an empty
        // deck.
        val p = DocPage(d.pages.firstOrNull()?.wMm ?: a.wMm, d.pages.firstOrNull()?.hMm ?: a.hMm)
        p.meta.layout = layout.key
        SlideLayouts.build(d, p, layout, c)
        // at is clamped, so -1 inserts at the front and a value past the end appends. The theme is
        // applied after insertion.
        d.pages.add(at.coerceIn(0, d.pages.size), p)
        SlideTheme.of(d).applyPage(d, p)
        return p
    }

    /** Slayt en/boyutunu değiştir (tüm öğeler orantılı ölçeklenir). */
    fun setAspect(d: DocProject, a: SlideAspect) {
        for (p in d.pages) {
            // PDF pages keep their size and elements unchanged.
            if (p.isPdf) continue
            val kx = a.wMm / p.wMm
            val ky = a.hMm / p.hMm
            val ks = minOf(kx, ky) // stil boyutları en-boy oranını korusun
            for (e in p.elements) {
                // konumları orantılı, boyutları oranı koruyarak ölçekle
                val cx = (e.x + e.w / 2) * kx
                val cy = (e.y + e.h / 2) * ky
                e.w = e.w * ks; e.h = e.h * ks
                e.x = cx - e.w / 2; e.y = cy - e.h / 2
                SlideScale.scaleStyle(e, ks)
            }
            p.wMm = a.wMm; p.hMm = a.hMm
        }
    }

}
