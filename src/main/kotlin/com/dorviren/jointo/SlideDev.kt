/*
 * Opens a seeded slide deck at startup when the JOINTO_SLIDES environment variable is set, then
 * applies the other JOINTO_* variables in a fixed order. The deck is built and saved, opened
 * through DocNav, and only then is the editor read to set the tab, page, selection and sheet. A
 * presentation may start after a short wait.
 */
package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Geliştirme kancası — JOINTO_SLIDES ile tohumlu sunumu açar. */
object SlideDev {
    /**
     * Process-wide flag that keeps the setup to one run even if Hook re-enters composition. It is
     * set before the variable is checked, so a run with no variable also blocks later runs.
     */
    private var done = false

    @Composable
    fun Hook() {
        LaunchedEffect(Unit) {
            if (done) return@LaunchedEffect
            done = true
            val kind = System.getenv("JOINTO_SLIDES") ?: return@LaunchedEffect
            // The deck is built and saved off the UI thread. Any exception is printed, and the
            // hook then stops with nothing opened.
            val d = withContext(Dispatchers.IO) {
                runCatching { demo(kind) }
                    .onFailure { System.err.println("Jointo: JOINTO_SLIDES: $it") }.getOrNull()
            } ?: return@LaunchedEffect
            DocNav.open(d)
            SlideTab.entries.firstOrNull {
                it.name.equals(System.getenv("JOINTO_SLIDES_TAB"), true)
            }?.let { SlideUi.tab = it }
            // This is read only after DocNav.open(d). When it is null, the page, selection and
            // sheet steps do nothing.
            val ed = DocNav.editor
            // The page number is 1-based, so JOINTO_SLIDES_PAGE=3 moves to index 2. The layout
            // cache is filled before goSlide is called.
            System.getenv("JOINTO_SLIDES_PAGE")?.toIntOrNull()?.let { n ->
                ed?.layoutCache = DocLayout.layout(d, true)
                ed?.let { goSlide(it, n - 1) }
            }
            // JOINTO_SLIDES_SELECT=rol → geçerli slaytta o roldeki öğeyi seç
            System.getenv("JOINTO_SLIDES_SELECT")?.let { role ->
                d.pages.getOrNull(ed?.let { slideIndex(it) } ?: 0)
                    ?.elements?.firstOrNull { it.role == role }
                    ?.let { ed?.sel?.add(it.id) }
            }
            System.getenv("JOINTO_SLIDES_SHEET")?.let { ed?.sheet = it }
            if (System.getenv("JOINTO_PRESENT") == "1") {
                // biraz bekle, sonra sunumu aç
                kotlinx.coroutines.delay(1500)
                // JOINTO_PRESENT_PAGE is also 1-based. When it is missing or not a number, -1 is
                // passed.
                PresentUi.start(
                    d, System.getenv("JOINTO_PRESENT_PAGE")?.toIntOrNull()?.minus(1) ?: -1,
                )
            }
        }
    }

    fun demo(kind: String): DocProject {
        // "blank" gives an empty titled deck. Any other kind that SlideTemplates.byId does not
        // find falls back to the "company" template.
        val d = if (kind == "blank") SlideDoc.create(td("Yeni sunum"))
        else SlideTemplates.create(SlideTemplates.byId(kind)?.id ?: "company", I18n.lang.code)
        DocStore.save(d)
        return d
    }
}
