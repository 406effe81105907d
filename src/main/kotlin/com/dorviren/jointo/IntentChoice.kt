package com.dorviren.jointo

/** Bir eylemin seçim listesindeki tek satır: etiket, alt metin ve seçilince çalışan [run]. */
internal class IntentChoice(val label: String, val sub: String, val run: () -> Unit)
