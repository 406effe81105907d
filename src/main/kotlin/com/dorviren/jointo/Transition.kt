/*
 * Names the kinds of overlap transition; each label passes through tr.
 */
package com.dorviren.jointo

/** Bindirmeli geçişin türü. */
enum class Transition(private val tl: String) { CUT("Kesme"), FADE("Kararma"), DISSOLVE("Geçiş"), SLIDE("Kaydırma"), WIPE("Silme");
    val label get() = tr(tl) }
