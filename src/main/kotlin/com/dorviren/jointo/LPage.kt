package com.dorviren.jointo

/** One layout result for a [DocPage]: recorded draw ops plus hit, redaction, span and text data. */
class LPage(val w: Float, val h: Float, val src: Int, val cont: Int, val page: DocPage) {
    val ops = ArrayList<DOp>()
    val hits = ArrayList<LHit>()
    val redacts = ArrayList<FloatArray>()
    val spans = ArrayList<LSpan>()
    val texts = HashMap<String, LText>()
    /**
     * Only the first layout piece, where cont is 0, of a PDF page reports pdf.
     */
    val pdf: Boolean get() = cont == 0 && page.isPdf
    /**
     * Ops replay in recorded order.
     */
    fun play(s: DocSink) { for (o in ops) o.play(s) }
}
