package com.dorviren.jointo

/** Folienansicht eines Projekts: die Layout-Seiten mit cont == 0, eine je Folie. */
class SlideDeck(val doc: DocProject) {
    /** Layout-Hauptseiten, in Layout-Reihenfolge. */
    val pages: List<LPage> = DocLayout.layout(doc).filter { it.cont == 0 }
    private val steps = HashMap<Int, SlideSteps>()

    fun lp(page: Int): LPage? = pages.firstOrNull { it.src == page }
    fun steps(page: Int): SlideSteps =
        steps.getOrPut(page) {
            doc.pages.getOrNull(page)?.let { SlideTimeline.steps(it) }
                ?: SlideSteps(emptyList(), 0, floatArrayOf(0f))
        }

    // Ohne Seiten: Standardformat, mm → pt
    val wPt: Float get() = pages.firstOrNull()?.w ?: SlideAspect.WIDE.wMm * MM_PT
    val hPt: Float get() = pages.firstOrNull()?.h ?: SlideAspect.WIDE.hMm * MM_PT
}
