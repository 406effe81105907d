package com.dorviren.jointo

/**
 * True for a line or an arrow: the shape runs corner to corner of its box, so it gets end-point
 * handles, a wider hit band and no aspect lock.
 */
internal fun isLine(e: DocElement?): Boolean =
    e is DocShape && (e.kind == DocShapeKind.LINE || e.kind == DocShapeKind.ARROW)
