/*
 * Turns a slide's animation list into timed steps. Each CLICK opens a new click group, and every
 * other start time is derived from the previous animation's start or end.
 */
package com.dorviren.jointo

/**
 * Animasyonların tetikleyici ve gecikmelerini tıklama gruplarına ve
 * mutlak başlangıç zamanlarına çevirir.
 */
object SlideTimeline {
    fun steps(p: DocPage): SlideSteps {
        val ids = p.elements.map { it.id }.toSet()
        // Animations whose id matches no element on the page are dropped, and a slide without data
        // yields none.
        val list = p.slide?.anims?.filter { it.id in ids } ?: emptyList()
        val out = ArrayList<TimedAnim>()
        var group = 0
        var prevStart = 0f
        var prevEnd = 0f
        val ends = arrayListOf(0f)               // tıklama grubu başına bitiş zamanı
        for (a in list) {
            val start = when (a.trigger) {
                // A CLICK restarts timing at its own delay; e.g. CLICK delay 0.2 starts at 0.2,
                // then a following WITH delay 0.1 starts at 0.3.
                AnimTrigger.CLICK -> { group++; ends.add(0f); a.delay }
                AnimTrigger.WITH  -> prevStart + a.delay
                AnimTrigger.AFTER -> prevEnd + a.delay
            }
            val t = TimedAnim(a, group, start)
            out.add(t)
            prevStart = start; prevEnd = t.end
            // ends keeps the latest end time of each group, and index 0 covers animations that
            // come before any click.
            ends[group] = maxOf(ends[group], t.end)
        }
        return SlideSteps(out, group, ends.toFloatArray())
    }
}
