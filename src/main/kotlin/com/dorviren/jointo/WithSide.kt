package com.dorviren.jointo

/**
 * [l] with the slots of column [side] replaced by [slots], matched by panel. Column slots that
 * [slots] leaves out (collapsed panels) keep their place and weight.
 */
fun withSide(l: DeskLayout, side: DockSide, slots: List<DockSlot>): DeskLayout {
    val byPanel = slots.associateBy { it.panel }
    val col = l.column(side).map { byPanel[it.panel] ?: it }
    return if (side == DockSide.LEFT) l.copy(left = col) else l.copy(right = col)
}
