package com.dorviren.jointo

import com.dorviren.jointo.scene3d.ClipModel

/** Orders clips by their start time. */
internal class ClipStartComparator : Comparator<ClipModel> {
    /**
     * Equal start times compare as 0, so a stable sort keeps such clips in their existing order.
     */
    override fun compare(a: ClipModel, b: ClipModel) = a.start.compareTo(b.start)
}
