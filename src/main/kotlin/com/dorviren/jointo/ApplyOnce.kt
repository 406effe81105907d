package com.dorviren.jointo

/**
 * Sets the active layout to [f] applied to [start] (the layout captured when a drag began), not
 * to the live one, so repeated drag steps never compound. Like [DeskLayouts.update] it does not
 * persist; the drag's end calls [DeskLayouts.persist].
 */
fun DeskLayouts.applyOnce(start: DeskLayout, f: (DeskLayout) -> DeskLayout) {
    active = f(start)
}
