package com.dorviren.jointo

/** The hit's own box as x, y, w, h (page points, before rotation), the form [DocXf] takes. */
internal fun box(h: LHit): FloatArray = floatArrayOf(h.x, h.y, h.w, h.h)
