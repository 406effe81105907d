package com.dorviren.jointo

/** Yazı tipi kategorileri: etiket çeviriden gelir, fallback kategorinin
 *  yedek TextFont değeridir. */
enum class FontCat(private val textKey: String, val fallback: TextFont) {
    /**
     * SANS and DISPLAY share the ROUND fallback.
     */
    SANS("Yalın", TextFont.ROUND),
    SERIF("Tırnaklı", TextFont.SERIF),
    DISPLAY("Gösterişli", TextFont.ROUND),
    HAND("El yazısı", TextFont.HAND),
    MONO("Daktilo", TextFont.MONO);

    /**
     * The label is fetched on each read and is not stored when the object is built.
     */
    val label get() = tr(textKey)
}
