package com.dorviren.jointo

/** An angle in whole degrees with the degree sign, e.g. 44.6 shows "45°". */
fun deg(v: Float): String = fmt("%.0f\u00b0", v)
