package com.dorviren.jointo

/** [PresentNav.stepAt] marker: the step is already fully on screen, nothing replays. */
private const val NEVER = Long.MIN_VALUE / 4

/**
 * The live-presentation state machine: page + click-step + blank/end/digit-goto
 * + the transition overlay state. Pure model: the host drives it through key
 * navigation and redraws when [rev] moves. Navigation is limited to [order]
 * (the visible slides).
 */
class PresentNav(
    doc: DocProject,
    deck: SlideDeck,
    /** Where to begin (−1 = the first visible slide). */
    start: Int = -1,
    private val clock: () -> Long = System::nanoTime,
) {
    /** The current deck — replaceable mid-show (live editing) via [replaceDeck]. */
    var doc: DocProject = doc
        private set
    var deck: SlideDeck = deck
        private set
    /** Page-navigation order — the visible slides. */
    var order: List<Int> = SlideDoc.visible(doc).ifEmpty { doc.pages.indices.toList() }
        private set

    /**
     * A start outside the pages falls back to the first visible slide, or 0 when there are no
     * pages. A valid start is kept even if that page is hidden.
     */
    var page = if (start in doc.pages.indices) start else order.firstOrNull() ?: 0
        private set
    var step = 0
        private set
    var stepAt = clock()
        private set
    var from: SlideState? = null
        private set
    var transAt = stepAt
        private set
    var transition = SlideTransition.NONE
        private set
    var transDur = 0f
        private set
    var blank: Int? = null
        private set
    var ended = false
        private set
    /** Escape with nothing to back out of: the host exits the show. */
    var exit = false
        private set
    /** Digits being typed for a goto. */
    val typed = StringBuilder()
    /** Bumped on any visible change — the host redraws when it moves. */
    var rev = 0
        private set

    /** The timestamped history of changes, recorded while [logClock] is set. */
    val log = ArrayList<PresentEvent>()
    /** The recording's timeline clock, or null — set by [PresentRecorder.start], cleared at stop. */
    var logClock: (() -> Double)? = null

    init {
        // Opening the show never plays a transition. This also sets step 0 and the start times.
        enterPage(page, false)
    }

    /** 1-based position of the current page among the visible slides. */
    val position get() = order.indexOfLast { it <= page }.coerceAtLeast(0) + 1
    val clicks get() = deck.steps(page).clicks

    private fun changed() {
        // Only changes made through here are logged while recording. Changes that only bump rev
        // are not logged.
        rev++
        logClock?.let { clock ->
            log += PresentEvent(clock(), page, step, from != null && transitionActive(), blank, ended)
        }
    }

    private fun enterPage(p: Int, transition: Boolean, prevPage: Int? = null) {
        val now = clock()
        val slide = doc.pages.getOrNull(p)
        this.transition = if (transition) slide?.slide?.transition ?: SlideTransition.NONE
        else SlideTransition.NONE
        transDur = if (this.transition == SlideTransition.NONE) 0f
        else SlideRender.transitionDur(slide)
        // The outgoing page is drawn fully built, and only when a transition really plays.
        from = if (transition && prevPage != null && this.transition != SlideTransition.NONE)
            SlideState.done(prevPage, deck.steps(prevPage).clicks) else null
        page = p
        step = 0
        stepAt = now
        transAt = now
    }

    /** Swap in a new deck mid-show (live editing). Keeps page + step when they
     *  still exist; no transition is started. */
    fun replaceDeck(newDoc: DocProject, newDeck: SlideDeck) {
        doc = newDoc
        deck = newDeck
        order = SlideDoc.visible(newDoc).ifEmpty { newDoc.pages.indices.toList() }
        if (page !in newDoc.pages.indices)
            // A page that no longer exists falls back to the nearest earlier visible slide, then
            // the first one. It is then clamped into range.
            page = (order.lastOrNull { it <= page } ?: order.firstOrNull() ?: 0)
                .coerceIn(0, (newDoc.pages.size - 1).coerceAtLeast(0))
        // This runs after the page fix, so clicks reads the new deck's count for the final page.
        step = step.coerceAtMost(clicks)
        from = null
        rev++
    }

    /** True while a page transition is mid-dissolve. */
    fun transitionActive(now: Long = clock()) =
        from != null && (now - transAt) / 1e9f < transDur

    fun next() {
        typed.clear()
        // While blanked, a forward key only lifts the blank; at the end it asks the host to exit.
        if (blank != null) { blank = null; changed(); return }
        if (ended) { exit = true; changed(); return }
        if (step < clicks) {
            // Advancing a step cuts any running dissolve short.
            step++; stepAt = clock(); from = null; changed()
        } else {
            val nxt = order.firstOrNull { it > page }
            // Past the last visible slide the page stays put and the end screen shows.
            if (nxt == null) { ended = true; changed() }
            else { enterPage(nxt, true, page); changed() }
        }
    }

    fun prev() {
        typed.clear()
        if (blank != null) { blank = null; changed(); return }
        if (ended) { ended = false; changed(); return }
        // Stepping back shows the step at once, with no replay.
        if (step > 0) { step--; stepAt = NEVER; from = null; changed() }
        else {
            // At the first visible slide nothing changes, not even rev.
            val prv = order.lastOrNull { it < page } ?: return
            enterPage(prv, false)
            // This must follow enterPage, which resets step to 0. The previous page arrives fully
            // built.
            step = clicks
            stepAt = NEVER // everything already on screen: no replay
            changed()
        }
    }

    /** Jump to a 1-based page number. */
    fun goto(n: Int): Boolean {
        typed.clear()
        val p = n - 1
        // An out-of-range number still bumps rev, because the typed digits were cleared.
        if (p !in doc.pages.indices) { changed(); return false }
        ended = false; blank = null
        // Any page in range can be reached, hidden ones too, without a transition.
        enterPage(p, false)
        changed()
        return true
    }

    /** Jump to the first visible slide (Home). */
    fun first() = goto((order.firstOrNull() ?: 0) + 1)
    /** Jump to the last visible slide (End). */
    fun last() = goto((order.lastOrNull() ?: 0) + 1)

    fun toggleBlank(color: Int) {
        // Pressing the same colour again unblanks; a different colour switches to it.
        blank = if (blank == color) null else color
        changed()
    }

    /** Route one key. Returns whether it was a navigation key (swallow it). */
    fun key(k: String): Boolean {
        when {
            // digit goto
            k.length == 1 && k[0].isDigit() -> { typed.append(k); rev++ }
            k == "Enter" || k == "NumPadEnter" -> if (typed.isNotEmpty()) {
                // A number too large for Int is dropped without jumping.
                val n = typed.toString().toIntOrNull(); typed.clear(); if (n != null) goto(n)
            } else next()
            k in setOf("Right", "Down", "Space", "PageDown", "N") -> next()
            k in setOf("Left", "Up", "PageUp", "Backspace", "P") -> {
                // Backspace removes a typed digit before it acts as "previous".
                if (k == "Backspace" && typed.isNotEmpty()) { typed.setLength(typed.length - 1); rev++ }
                else prev()
            }
            k == "Home" -> first()
            k == "End" -> last()
            // As ARGB, -0x1000000 is opaque black and -1 is opaque white.
            k == "B" || k == "Period" -> toggleBlank(-0x1000000)
            k == "W" || k == "Comma" -> toggleBlank(-1)
            // Escape first discards a half-typed number, and only then exits.
            k == "Escape" -> if (typed.isNotEmpty()) { typed.clear(); rev++ } else { exit = true; changed() }
            else -> return false
        }
        return true
    }

    /** The state to render at [now]. */
    fun frame(now: Long = clock()): SlideFrame {
        if (ended) return SlideFrame(SlideState.done(page, clicks), null, 0f, SlideTransition.NONE, -0x1000000)
        blank?.let { return SlideFrame(SlideState.done(page, clicks), null, 0f, SlideTransition.NONE, it) }
        val tau = if (stepAt == NEVER) Float.MAX_VALUE else ((now - stepAt) / 1e9).toFloat()
        // On step 0 the build waits out the incoming transition.
        val intro = if (step == 0) transDur else 0f
        val to = SlideState(page, step, tau, intro)
        val f = from
        if (f != null && transDur > 0) {
            // Fraction of the dissolve elapsed. Example: 0.25 s into a 0.5 s transition gives 0.5.
            val p = ((now - transAt) / 1e9f / transDur).coerceIn(0f, 1f)
            if (p < 1f) return SlideFrame(to, f, p, transition)
        }
        return SlideFrame(to)
    }

    /** Whether [frame] still has motion pending (the host keeps ticking). */
    fun animating(now: Long = clock()): Boolean {
        if (transitionActive(now)) return true
        if (stepAt == NEVER) return false
        val st = deck.steps(page)
        // Example: groupEnd 1.2 s on step 0 with a 0.5 s transition keeps ticking until 1.75 s,
        // with the 0.05 s margin.
        val end = (st.groupEnd.getOrElse(step) { 0f }) + (if (step == 0) transDur else 0f)
        return (now - stepAt) / 1e9f < end + 0.05f
    }

    /** The next state to come, fully shown; null when there is none (off the end). */
    fun upcoming(): SlideState? {
        if (ended) return null
        return if (step < clicks) SlideState(page, step + 1, Float.MAX_VALUE)
        else {
            val nxt = order.firstOrNull { it > page } ?: return null
            SlideState(nxt, 0, Float.MAX_VALUE)
        }
    }

    fun notes() = doc.pages.getOrNull(page)?.slide?.notes ?: ""
}
