package com.dorviren.jointo

/** Menu label of an aspect: its name in the active language and its ratio, e.g. "Dikey (9:16)". */
fun aspectName(a: Aspect): String {
    val name = when (a) {
        Aspect.SQUARE -> tr("Kare")
        Aspect.PORTRAIT -> tr("Dikey")
        Aspect.LANDSCAPE -> tr("Yatay")
        Aspect.CLASSIC -> tr("Klasik")
        Aspect.CINEMA -> tr("Sinema")
        Aspect.FEED -> tr("Akış")
    }
    return "$name (${a.label})"
}
