package com.dorviren.jointo

/** Üst çalışma alanı seçimi. */
enum class Workspace(private val tl: String) { DRAW("Çizim"), ANIMATE("Animasyon"), EFFECTS("Efekt");
    /**
     * Translated on every read, like WorkKind.label.
     */
    val label: String get() = tr(tl) }
