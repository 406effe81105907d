package com.dorviren.jointo

/** Çizim bağlamı: belge + toplamlar + o anki sayfa/sayfa sayısı + editör
 *  görünümü mü (düzenleme tutamaçları çizilsin) + hangi öğe düzenleniyor
 *  (editör, içeriğini canlı çizebilsin diye — önizleme statik kalsın). */
class DocCtx(val doc: DocProject, val totals: DocTotals, var page: Int = 1, var pages: Int = 1,
             val editor: Boolean = false, val editing: String? = null)
