package com.dorviren.jointo

/** State of a drag in progress. */
private class MainDrag(
    val id: String,        // id of the dragged item
    var x: Float,          // current position
    val grab: Float,       // offset at which the item was grabbed
    val len: Float,        // length of the dragged item
)
