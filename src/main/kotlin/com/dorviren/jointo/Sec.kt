package com.dorviren.jointo

/** Seconds with one decimal in the active language, e.g. TR "1,5 sn", EN "1.5 s". */
fun sec(v: Float): String = trf("%.1f sn", v)
