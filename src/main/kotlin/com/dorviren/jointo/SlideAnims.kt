package com.dorviren.jointo

/** Animationseinträge der Folien (SlideMeta.anims), je Element über dessen id. */
object SlideAnims {
    fun of(d: DocProject, elementId: String): SlideEntry? {
        val p = d.element(elementId)?.first ?: return null
        return p.slide?.anims?.firstOrNull { it.id == elementId }
    }

    /** Legt eine Slide-Animation an oder ersetzt die mit gleicher id. null → keine Änderung. */
    fun set(p: DocPage, a: com.dorviren.jointo.SlideEntry?) {
        val m = p.meta
        val idx = m.anims.indexOfFirst { it.id == a?.id }
        if (a == null) return
        // Replacing at the found index keeps the entry's place in the animation order.
        if (idx >= 0) m.anims[idx] = a else m.anims.add(a)
    }

    fun remove(p: DocPage, id: String) { p.slide?.anims?.removeAll { it.id == id } }

    /** Stitch-Wachstum eines Elements an/aus. Beim Ausschalten wird nur ein STITCH-Eintrag entfernt. */
    fun setGrow(d: DocProject, id: String, on: Boolean, dur: Float) {
        val p = d.element(id)?.first ?: return
        val cur = p.slide?.anims?.firstOrNull { it.id == id }
        if (on) {
            // An existing entry is reused and keeps its trigger; only a new entry starts with
            // WITH.
            val e = cur ?: com.dorviren.jointo.SlideEntry(id, AnimPreset.STITCH, dur, trigger = AnimTrigger.WITH)
            e.preset = AnimPreset.STITCH; e.dur = dur; set(p, e)
        } else if (cur?.preset == AnimPreset.STITCH) remove(p, id)
    }

    fun prune(p: DocPage) {
        val ids = p.elements.map { it.id }.toSet()
        // Drops entries whose element id no longer exists on this page.
        p.slide?.anims?.removeAll { it.id !in ids }
    }
}
