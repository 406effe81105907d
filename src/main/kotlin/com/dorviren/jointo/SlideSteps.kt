/*
 * Bundles timed animations with click data; of() returns the first animation whose entry id
 * matches, else null.
 */
package com.dorviren.jointo

/** Etkin zamanlamalar + tıklama adımları. */
class SlideSteps(val timed: List<TimedAnim>, val clicks: Int, val groupEnd: FloatArray) {
    fun of(id: String) = timed.firstOrNull { it.entry.id == id }
}
