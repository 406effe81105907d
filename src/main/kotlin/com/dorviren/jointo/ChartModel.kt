package com.dorviren.jointo

import java.util.Locale

/** Eksen etiketi biçimi — deseni koru, ondalık hanesi izin verilenle sınırlı. */
fun chartAxisLabel(spec: ChartSpec, v: Double, step: Double): String {
    // Step 0.25 gives one decimal and 0.05 gives two; zero or whole steps give none.
    val d = if (step >= 1 || step == 0.0) 0 else if (step >= 0.1) 1 else 2
    val f = spec.fmt
    val nd = NumFmt(if (f.decimals >= 0) minOf(f.decimals, d) else d, f.prefix, f.suffix, f.percent, f.group)
    return nd.format(v, spec.lang)
}

fun ChartSpec.locale(): Locale = Locale.forLanguageTag(lang)
