package com.dorviren.jointo

/** A length in metres with two decimals in the active locale, e.g. EN "1.75 m", TR "1,75 m". */
fun meters(v: Float): String = fmt("%.2f m", v)
