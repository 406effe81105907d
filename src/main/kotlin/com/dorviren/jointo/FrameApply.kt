package com.dorviren.jointo

object FrameApply {

    /** Resolve which frames to apply to, ALWAYS excluding [source]. */
    fun targets(frameCount: Int, source: Int, selected: Collection<Int>, target: ApplyTarget): List<Int> =
        when (target) {
            // Out-of-range and duplicate selections are dropped, and the result is ascending.
            ApplyTarget.SELECTED -> selected.filter { it in 0 until frameCount && it != source }.distinct().sorted()
            ApplyTarget.NEXT -> (source + 1 until frameCount).toList()
            ApplyTarget.ALL -> (0 until frameCount).filter { it != source }
        }

    /**
     * Copy source frame [source]'s layers into [targets], skipping locked/isStatic target
     * layers. Bumps each written frame's .rev. [mode]=REPLACE overwrites, UNDER merges beneath.
     * If [layer] >= 0, only that layer index. Returns number of frames written.
     */
    fun apply(p: Project, source: Int, targets: List<Int>, mode: ApplyMode, layer: Int = -1): Int {
        val src = p.frames.getOrNull(source) ?: return 0
        val lis = (if (layer >= 0) listOf(layer) else p.layers.indices.toList())
            .filter { li -> p.layers.getOrNull(li)?.let { !it.locked && !it.isStatic } == true }
        if (lis.isEmpty()) return 0
        var n = 0
        for (t in targets) {
            val f = p.frames.getOrNull(t) ?: continue
            // Identity check still skips the source if its index appears in targets.
            if (f === src) continue
            for (li in lis) {
                // Target frames with fewer layer lists are padded with empty ones so index li
                // exists.
                while (f.layers.size <= li) f.layers.add(mutableListOf())
                // Copied per target, so frames never share element instances.
                val els = (src.layers.getOrNull(li) ?: emptyList<Element>()).map { it.copyElement() }
                when (mode) {
                    ApplyMode.REPLACE -> { f.layers[li].clear(); f.layers[li].addAll(els) }
                    // UNDER inserts at index 0, placing source elements before the target's own.
                    ApplyMode.UNDER -> f.layers[li].addAll(0, els)
                }
            }
            // rev bumps once per frame written, even when the source layers were empty.
            f.rev++
            n++
        }
        return n
    }
}
