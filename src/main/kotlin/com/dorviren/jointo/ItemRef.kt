package com.dorviren.jointo

/** Bir kaleme başvuru: `i` index, `sig` imza. */
class ItemRef(val i: Int, val sig: String)
