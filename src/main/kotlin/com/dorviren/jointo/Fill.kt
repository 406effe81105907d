package com.dorviren.jointo

/** Renkli dolgu öğesi. */
class Fill(
    var spans: IntArray,
    var cell: Int,
    var color: Int,
    override var bone: Int = -1,   // -1 = kemiğe bağlı değil
) : Element() {
    /**
     * spans is copied, so editing the copy leaves the original unchanged.
     */
    override fun copyElement(): Fill = Fill(spans.copyOf(), cell, color, bone).meta(this)
}
