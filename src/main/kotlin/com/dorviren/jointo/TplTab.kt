/*
 * Template window tabs; each label is looked up through tr on every read.
 */
package com.dorviren.jointo

/** Şablonlar penceresinin sekmeleri. */
enum class TplTab(private val tl: String) {
    ANIM("Animasyon"), VIDEO("Video"), SLIDES("Sunum"), DOCS("Belge");
    val label get() = tr(tl)
}
