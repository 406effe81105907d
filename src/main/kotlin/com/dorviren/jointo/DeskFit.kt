package com.dorviren.jointo

// Which side panes are shown and how wide they are, plus the timeline's
// visibility and height.
class DeskFit(
    val showLeft: Boolean,
    val showRight: Boolean,
    val leftW: Float,
    val rightW: Float,
    val timeline: Boolean,
    val timelineH: Float,
) {
    /**
     * Every side other than LEFT reads the right pane's values.
     */
    fun width(s: DockSide) = if (s == DockSide.LEFT) leftW else rightW
    fun shows(s: DockSide) = if (s == DockSide.LEFT) showLeft else showRight
}
