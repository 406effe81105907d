/*
 * Names the six alignment operations that Align.align handles, each with a translated label.
 */
package com.dorviren.jointo

enum class AlignOp(private val tl: String) { LEFT("Sola hizala"), HCENTER("Yatay ortala"),
    RIGHT("Sağa hizala"), TOP("Üste hizala"), VCENTER("Dikey ortala"), BOTTOM("Alta hizala");
    val label get() = tr(tl) }
