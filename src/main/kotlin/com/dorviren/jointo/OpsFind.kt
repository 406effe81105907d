package com.dorviren.jointo

/** Find-by-id lookups over a [Project]. */
object OpsFind {
    /** Each `(fi, li, ei)` for every element carrying [id], in frame/layer/element order. Empty when absent. */
    fun elements(p: Project, id: String): List<Triple<Int, Int, Int>> {
        // Every match is kept, so an id repeated across frames or layers yields several positions.
        val out = ArrayList<Triple<Int, Int, Int>>()
        p.frames.forEachIndexed { fi, f ->
            f.layers.forEachIndexed { li, els -> els.forEachIndexed { ei, e -> if (e.id == id) out.add(Triple(fi, li, ei)) } }
        }
        return out
    }

}
