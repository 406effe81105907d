package com.dorviren.jointo

/** The chosen uses ([Personas.selected]) as one line for the settings, or "not chosen". */
fun personaSummary(): String =
    Personas.selected.sortedBy { it.ordinal }.joinToString(", ") { it.label }.ifEmpty { tr("Seçilmedi") }
